// Stand-in for the XForms engine (org.chiba): the xforms:setindex action.
package org.chiba.xml.xforms.action;

import org.chiba.xml.xforms.Instance;
import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.chiba.xml.xforms.exception.XFormsBindingException;
import org.chiba.xml.xforms.exception.XFormsException;
import org.chiba.xml.xforms.ui.Repeat;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SetIndexAction extends AbstractAction
{
	public SetIndexAction(Element element, Model model)
	{
		super(element, model);
	}

	public boolean perform() throws XFormsException
	{
		XFormsElement repeat = getTargetObject("repeat");
		if (!(repeat instanceof Repeat))
		{
			throw new XFormsBindingException("No repeat with id '" + getXFormsAttribute("repeat") + "' at " + this, this.target, getXFormsAttribute("repeat"));
		}
		Node context = getContextNode();
		((Repeat) repeat).setIndex((int) Double.parseDouble(Instance.of(context).getModelItem(context).evaluateString(getXFormsAttribute("index"))));
		this.model.setDeferredRefresh(true);
		return true;
	}
}
