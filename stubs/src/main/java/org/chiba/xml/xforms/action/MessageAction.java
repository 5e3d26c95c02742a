// Stand-in for the XForms engine (org.chiba): the xforms:message action; showing a message is the browser's part, so it is only logged here.
package org.chiba.xml.xforms.action;

import org.apache.log4j.Logger;
import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Element;

public class MessageAction extends AbstractAction
{
	private static final Logger LOGGER = Logger.getLogger(MessageAction.class);

	public MessageAction(Element element, Model model)
	{
		super(element, model);
	}

	public boolean perform() throws XFormsException
	{
		LOGGER.info(this.element.getTextContent().trim());
		return true;
	}
}
