package com.seldevia.xforms.docbase;

import com.seldevia.fc.client.DfDocument;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * The repository object of a form template (type dm_xfm_form). The schema, layout and default
 * instance are found through the form's relations.
 */
public class DctmForm extends DfDocument implements IDctmForm
{
	public static final String PROPERTIES_SCHEMA_VALIDATION = "schema_validation";

	public boolean isSchemaValidationRequired() throws DfException
	{
		return getBoolean(PROPERTIES_SCHEMA_VALIDATION);
	}

	public IDfId getSchemaId() throws DfException
	{
		// In dm_xfm_form_schema the form is the parent, so the schema is at the child_id end. In
		// the layout and instance relations the form is the child.
		return firstRelative(getChildRelatives("dm_xfm_form_schema"), "child_id", false);
	}

	public IDfId getFormLayoutId() throws DfException
	{
		return firstRelative(getParentRelatives("dm_xfm_layout_form"), "parent_id", false);
	}

	public IDfId getDefaultInstanceId() throws DfException
	{
		return firstRelative(getParentRelatives("dm_xfm_instance_form"), "parent_id", true);
	}

	public int getIVStamp() throws DfException
	{
		return getVStamp();
	}

	/**
	 * The related id of the first relation row, or of the first whose object has is_default set.
	 */
	private IDfId firstRelative(IDfCollection relations, String end, boolean isDefault) throws DfException
	{
		try
		{
			while (relations.next())
			{
				IDfId id = relations.getId(end);
				// For the default instance each related object is fetched. If none has is_default
				// set, the result is null even when instances exist.
				if (!isDefault || getSession().getObject(id).getBoolean("is_default"))
				{
					return id;
				}
			}
			return null;
		}
		finally
		{
			// Closed on every path, including the early return.
			relations.close();
		}
	}
}
