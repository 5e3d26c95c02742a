// Stand-in for the XForms engine (org.chiba): the xforms:select and select1 controls.
package org.chiba.xml.xforms.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.chiba.xml.xforms.Model;
import org.w3c.dom.Element;

public class Selector extends AbstractFormControl
{
	private boolean multiple;

	public Selector(Element element, Model model)
	{
		super(element, model);
		this.multiple = "select".equals(element.getLocalName());
	}

	public void setMultiple(boolean multiple)
	{
		this.multiple = multiple;
	}

	/**
	 * The selected values: the whole value for a single selection, else its parts between
	 * delimiters.
	 */
	public List<String> getSelectedValues()
	{
		String value = getValue();
		if (value == null || value.length() == 0)
		{
			return new ArrayList<String>();
		}
		if (!this.multiple)
		{
			return Arrays.asList(new String[] { value });
		}
		String delimiter = getDelimiter();
		return Arrays.asList(" ".equals(delimiter) ? value.trim().split("\\s+") : value.split(java.util.regex.Pattern.quote(delimiter)));
	}
}
