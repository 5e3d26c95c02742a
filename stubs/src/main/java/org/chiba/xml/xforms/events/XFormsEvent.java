// Stand-in for the XForms engine (org.chiba): an XForms event, dispatched synchronously through the Xerces DOM.
package org.chiba.xml.xforms.events;

import org.apache.xerces.dom.events.EventImpl;

public class XFormsEvent extends EventImpl
{
	public boolean isDefaultPrevented()
	{
		return this.preventDefault;
	}
}
