// Stand-in for the XForms engine (org.chiba): the vertex of a calculate expression.
package org.chiba.xml.xforms.constraints;

import org.chiba.xml.xforms.core.ModelItem;

public class CalculateVertex extends Vertex
{
	public CalculateVertex(ModelItem modelItem, String expression)
	{
		super(modelItem, "calculate", expression);
	}
}
