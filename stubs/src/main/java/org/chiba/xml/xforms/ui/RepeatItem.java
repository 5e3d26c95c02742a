// Stand-in for the XForms engine (org.chiba): one item of a repeat; its content is evaluated from the item's node.
package org.chiba.xml.xforms.ui;

import org.chiba.xml.xforms.Model;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RepeatItem extends AbstractUIElement
{
	private Repeat repeat;
	private int position;

	public RepeatItem(Element element, Model model)
	{
		super(element, model);
	}

	public void setRepeat(Repeat repeat, int position)
	{
		this.repeat = repeat;
		this.position = position;
	}

	public Repeat getRepeat()
	{
		return this.repeat;
	}

	/**
	 * The position of this item in its repeat, from 1.
	 */
	public int getPosition()
	{
		return this.position;
	}

	public Node getBoundNode()
	{
		return this.repeat == null || this.position > this.repeat.getNodes().size() ? null : this.repeat.getNodes().get(this.position - 1);
	}
}
