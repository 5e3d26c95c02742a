package com.seldevia.xforms.engine.chiba.constraints;

import org.chiba.xml.xforms.constraints.Validator;
import org.chiba.xml.xforms.core.ModelItem;
import org.chiba.xml.xforms.exception.XFormsException;

/**
 * The validator of context-aware models. Under the "Required" rule an empty item that is required
 * and relevant is invalid as well.
 */
public class DctmValidator extends Validator
{
	private DctmValidationRule m_rule;

	public void setValidationRule(DctmValidationRule rule)
	{
		this.m_rule = rule;
	}

	public void validate(ModelItem item) throws XFormsException
	{
		// Base validation runs first, and the check below can only mark the item invalid. It never
		// makes an item valid again.
		super.validate(item);

		// With no rule set, the extra check is skipped. A value holding only whitespace counts as
		// empty.
		if (this.m_rule != null && this.m_rule.isRequiredRule() && item.isRequired() && item.isEnabled()
				&& item.getValue().trim().length() == 0)
		{
			item.setValid(false);
		}
	}
}
