// Stand-in for the XForms engine (org.chiba): an XForms event, dispatched synchronously through the Xerces DOM.
package org.chiba.xml.xforms.events;

import java.util.HashMap;
import java.util.Map;

import org.apache.xerces.dom.events.EventImpl;

public class XFormsEvent extends EventImpl
{
	private Map contextInfo = new HashMap();

	public void initXFormsEvent(String type, boolean bubbles, boolean cancelable, Map contextInfo)
	{
		initEvent(type, bubbles, cancelable);
		if (contextInfo != null)
		{
			this.contextInfo = contextInfo;
		}
	}

	public Map getContextInfo()
	{
		return this.contextInfo;
	}

	public Object getContextInfo(String key)
	{
		return this.contextInfo.get(key);
	}

	public boolean isDefaultPrevented()
	{
		return this.preventDefault;
	}
}
