package com.seldevia.xforms;

import com.seldevia.xforms.engine.chiba.constraints.DctmValidator;
import com.seldevia.xforms.ui.IContextAwareControl;

import java.util.ArrayList;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.chiba.xml.xforms.constraints.Validator;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Element;

/**
 * A model that validates with a DctmValidator and, on every refresh, recomputes the hidden and
 * readonly states of its context-aware controls.
 */
public class ContextAwareModel extends Model
{
	public ContextAwareModel(Element element)
	{
		super(element);
	}

	protected Validator createValidator()
	{
		return new DctmValidator();
	}

	/**
	 * Revalidates now, whatever revalidation is pending, and refreshes.
	 */
	public void forceRevalidate() throws XFormsException
	{
		// Revalidation comes first so that the refresh shows the new validity.
		revalidate();
		refresh();
	}

	public void refresh() throws XFormsException
	{
		// The base refresh runs first, and compute works on the states it leaves.
		super.refresh();

		// A copy is walked, so a compute that changes the UI elements does not break the loop.
		// Controls of other models are left to their own model.
		for (Object element : new ArrayList(getContainer().getUIElements().values()))
		{
			if (element instanceof IContextAwareControl && ((XFormsElement) element).getModel() == this)
			{
				((IContextAwareControl) element).compute();
			}
		}
	}
}
