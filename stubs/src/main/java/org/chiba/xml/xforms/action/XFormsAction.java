// Stand-in for the XForms engine (org.chiba): an XForms action.
package org.chiba.xml.xforms.action;

import org.chiba.xml.xforms.exception.XFormsException;

public interface XFormsAction
{
	boolean perform() throws XFormsException;
}
