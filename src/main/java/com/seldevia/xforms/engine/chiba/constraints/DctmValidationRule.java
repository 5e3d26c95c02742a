package com.seldevia.xforms.engine.chiba.constraints;

import org.chiba.xml.xforms.events.XFormsEvent;

/**
 * Names the validation to run: a rule such as "Required", or the event that asked for it.
 */
public class DctmValidationRule
{
	public static final String REQUIRED = "Required";

	private String m_name;

	public DctmValidationRule()
	{
	}

	/**
	 * The name is compared case-sensitively with REQUIRED, so only the exact string "Required"
	 * enables the required check.
	 */
	public DctmValidationRule(String name)
	{
		this.m_name = name;
	}

	public DctmValidationRule(XFormsEvent event)
	{
		// The event type string becomes the rule name, so an event rule is a required rule only if
		// its type is exactly "Required".
		this.m_name = event.getType();
	}

	public String getName()
	{
		return this.m_name;
	}

	/**
	 * Checks whether the rule asks that required items hold a value.
	 */
	public boolean isRequiredRule()
	{
		// The constant comes first, so a rule made by the no-argument constructor has a null name
		// and returns false instead of throwing.
		return REQUIRED.equals(this.m_name);
	}
}
