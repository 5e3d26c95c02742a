package com.seldevia.xforms.web.layout;

/**
 * The kinds of form control a layout widget can lay out.
 */
public enum WIDGET
{
	INPUT, SECRET, TEXTAREA, OUTPUT, UPLOAD, RANGE, TRIGGER, SUBMIT, SELECT, SELECT1, GROUP, SWITCH, CASE, REPEAT, TABLE, UNKNOWN;

	/**
	 * The widget of a type name in any case; UNKNOWN for a missing or unknown name.
	 */
	public static WIDGET forName(String name)
	{
		for (WIDGET widget : values())
		{
			// A null name matches nothing and falls through to UNKNOWN. "select1" matches SELECT1,
			// never SELECT.
			if (widget.name().equalsIgnoreCase(name))
			{
				return widget;
			}
		}
		return UNKNOWN;
	}
}
