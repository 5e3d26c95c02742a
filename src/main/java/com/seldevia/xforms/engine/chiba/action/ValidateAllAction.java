/*
 * Revalidates one model, chosen by the xforms model attribute or else the default model, and then
 * runs processor-wide validation. A validation status error keyed to this action is recorded on
 * failure or cleared on success.
 */
package com.seldevia.xforms.engine.chiba.action;

import com.seldevia.xforms.ContextAwareModel;
import com.seldevia.xforms.engine.StatusError;
import com.seldevia.xforms.engine.XFormsProcessorException;
import com.seldevia.xforms.engine.chiba.ChibaProcessor;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.chiba.xml.xforms.action.RevalidateAction;
import org.chiba.xml.xforms.exception.XFormsBindingException;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Element;

public class ValidateAllAction extends RevalidateAction {

	private String modelAttribute;

	public ValidateAllAction(Element element, Model default_model) {
		super(element, default_model);
	}

	@Override
	public void init() throws XFormsException {
		// super.init runs first so the inherited element and default model are set before the
		// model id is read.
		super.init();
		if (element.hasAttributeNS("http://www.w3.org/2002/xforms", "model")) {
			modelAttribute = element.getAttributeNS("http://www.w3.org/2002/xforms",
					"model");
		} else {
			modelAttribute = model.getId();
		}
	}

	public boolean perform() throws XFormsException {
	
	    // The local variable hides the inherited model field; the target is looked up by id in the
	    // container.
	    XFormsElement model = this.container.lookup(modelAttribute);
	    // Any id that is unknown or not a ContextAwareModel falls to the binding exception below.
	    if (model != null && model instanceof ContextAwareModel) {
	    	
			ChibaProcessor processor = (ChibaProcessor)((ContextAwareModel)model).getContainer().getProcessor().getContext().get("chibaProcessor");
			((ContextAwareModel) model).forceRevalidate();

			// A hash-code key lets a later successful run of this same action remove the error its
			// failure added.
			String errorId = String.valueOf(this.hashCode());
			
    		try {
    			processor.getInstance().validate();
    			processor.getStatus().removeError(errorId);
			} catch (XFormsProcessorException e) {
				String eMsg = e.getMessage();
				// A blank message is replaced with the exception class name, so the status never
				// shows empty text.
				if (eMsg == null || eMsg.trim().length() == 0)
					eMsg = "Unspecified error in : " + e.getClass().getName();
				StatusError error = new StatusError(StatusError.ErrorType.validation, errorId, eMsg); 
				processor.getStatus().addError(error);
			}
	
	        this.setDeferredRevalidate(modelAttribute, false);
	        return true;
	    } else {
	        throw new XFormsBindingException("invalid model id at " + this,
	                this.target, this.modelAttribute);
	    }
	}
}
