package com.seldevia.xforms.docbase;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * A stored form template (repository type dm_xfm_form).
 */
public interface IDctmForm extends IDfSysObject
{
	/**
	 * Whether instances of the form are validated against its schema.
	 */
	public boolean isSchemaValidationRequired() throws DfException;

	/**
	 * The schema related to the form (relation dm_xfm_form_schema, the form is the parent), or
	 * null.
	 */
	public IDfId getSchemaId() throws DfException;

	/**
	 * The layout related to the form (relation dm_xfm_layout_form, the form is the child), or null.
	 */
	public IDfId getFormLayoutId() throws DfException;

	/**
	 * The default instance related to the form (relation dm_xfm_instance_form, the form is the
	 * child, the instance has is_default set), or null.
	 */
	public IDfId getDefaultInstanceId() throws DfException;

	/**
	 * DctmForm returns the object's getVStamp().
	 */
	public int getIVStamp() throws DfException;
}
