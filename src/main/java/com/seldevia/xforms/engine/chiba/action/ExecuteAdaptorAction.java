/*
 * Runs a configured dynamic model and then the inherited nested-action behaviour for the nearest
 * enclosing control or model, reporting failures on the processor status rather than throwing
 * them. The constructor resolves modelId. perform climbs the DOM through findBelongedXFormsElement
 * to pick the target. It executes the UI dynamic model named by modelId, runs super.perform, and
 * then records or clears a shared adaptor error. A bound control is handled only if its bound node
 * exists; a model target needs no such check.
 */
package com.seldevia.xforms.engine.chiba.action;

import com.seldevia.fc.common.DfLogger;
import org.apache.xerces.dom.ElementImpl;
import com.seldevia.xforms.engine.StatusError;
import com.seldevia.xforms.engine.chiba.ChibaProcessor;
import com.seldevia.xforms.engine.chiba.DctmXFormsElementFactory;
import com.seldevia.xforms.engine.chiba.DynamicModel;

import org.apache.commons.jxpath.JXPathException;
import org.apache.log4j.Category;
import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.chiba.xml.xforms.action.AbstractAction;
import org.chiba.xml.xforms.action.ActionAction;
import org.chiba.xml.xforms.action.XFormsAction;
import org.chiba.xml.xforms.exception.XFormsComputeException;
import org.chiba.xml.xforms.exception.XFormsException;
import org.chiba.xml.xforms.ui.BoundElement;
import org.w3c.dom.Element;

public class ExecuteAdaptorAction extends ActionAction
{

    private static Category LOGGER = Category.getInstance(ExecuteAdaptorAction.class);
    private String modelId;

    /**
     * Creates a new action element.
     * 
     * @param element
     * @param container
     */
    public ExecuteAdaptorAction(Element element, Model container)
    {
        super(element, container);
        // The namespaced attribute wins; DOM returns an empty string when it is absent, so the
        // unqualified modelId attribute is used as a fallback.
        modelId = this.element.getAttributeNS("http://www.seldevia.com/schemas/xforms",
                "modelId");
        if(modelId == null || modelId.equals(""))
        {
            modelId=this.element.getAttribute("modelId");
        }
    }

    /**
     * Return the logger for this element.
     * 
     * @return logger.
     */
    protected Category getLogger()
    {
        return LOGGER;
    }

    /**
     * Resolves the XFormsElement stored as user data on each parent DOM node, which needs the
     * parent to be a Xerces ElementImpl. For an action, enclosing actions are skipped recursively.
     * The climb stops at the first control element or Model, and returns null once a parent
     * carries no XFormsElement.
     */
    private XFormsElement findBelongedXFormsElement(XFormsElement elem)
    {
    	// walk up all the way to an xforms control or model element
        if (elem instanceof AbstractAction)
        {
        	XFormsElement tmp = (XFormsElement)(((ElementImpl)elem.getElement().getParentNode()).getUserData());
        	if (tmp instanceof XFormsAction){
        		
        		return findBelongedXFormsElement((AbstractAction)tmp);
        	}
        }

        XFormsElement tmp = (XFormsElement)(((ElementImpl)elem.getElement().getParentNode()).getUserData());

    	if(tmp!=null)
        {
    		if (DctmXFormsElementFactory.isControlElement(tmp.getElement())){
    			return tmp;
    		} else if (tmp instanceof Model) {
    			return tmp;
    		}
    		return findBelongedXFormsElement(tmp);
        } else {
        	return null;
        }
    }

    public boolean perform() throws XFormsException
    {

        XFormsElement targetObject=null;
        targetObject=findBelongedXFormsElement(this);

        // Null means no enclosing control or model was found, so nothing runs.
        if (targetObject==null)
        {
            getLogger().warn(this + " perform: does not exist");

            return false;
        }
        

        if (targetObject instanceof BoundElement)
        {

	        BoundElement boundElement = (BoundElement)targetObject;
	        // The location path and instance id let the existence check run against the control's
	        // own model, not this action's model.
	        String xpath=boundElement.getLocationPath();
	        String instanceId= boundElement.getInstanceId();
	        
	        // The instance is looked up in the model the control is bound to.
	        if(boundElement.getModel().getInstance(instanceId).existsNode(xpath)){
	
	        	// The processor comes from the context map under "chibaProcessor"; if that entry
	        	// is absent, the instanceof test skips the dynamic model step.
	        	ChibaProcessor processor = (ChibaProcessor) this.model.getContainer().getProcessor().getContext().get("chibaProcessor");
	        	DynamicModel uiModel = null;
	        	if (processor instanceof ChibaProcessor){
		        	uiModel = processor.getInstance().getUIDynamicModel(modelId);
		        	if (uiModel!=null){
		        		// Runs before super.perform, so the dynamic model executes even when the
		        		// later step fails.
		        		uiModel.execute();
		        	}
	        	}
	        	
	        	boolean errorFlag = false;
	        	// A fixed id shared by both branches means one successful run clears an adaptor
	        	// error left by any earlier failed run.
	        	String errorId = "ExecuteAdaptorAction";
	        	
	            try{
	            	// run adaptor
	            	super.perform();
	            	
	            }catch(XFormsComputeException xce){

	            	// Only process it for Adaptor UE. 
	        		if (uiModel!=null&& xce.getCause() instanceof JXPathException)
	        		{
	        			// Just log out the exception for UE, no need to throw it.
	        			DfLogger.error("com.seldevia.xforms.adaptor", uiModel.buildAdaptorLogging(xce).toString(), null, null);
	        		}

	            	// Give an error message on the status bar.
	            	String errorMessage = "Error executing adaptor. Please check the adaptor setup and requirements.";
	            	// The cause's message replaces the exception's own only when there is a cause and
	            	// the exception's own message is empty.
	            	String exceptionMessage = xce.getMessage();
	            	// Example: if the exception message is "" and the cause says "bad path", the
	            	// status text ends with " [bad path]"; with no cause it stays " []".
	            	if (xce.getCause()!=null&&(exceptionMessage==null||exceptionMessage.length()==0))
	            		exceptionMessage = xce.getCause().getMessage();
	            	errorMessage += " [" + exceptionMessage + "]";
	            	processor.getInstance().getStatus().addError(new StatusError(StatusError.ErrorType.adaptor,errorId,errorMessage));
	            	
	            	errorFlag = true;
	            }
	            
	            // The error is removed only after a clean run, so a failure's message stays
	            // visible until the next success.
	            if (!errorFlag)
	            	processor.getInstance().getStatus().removeError(errorId);
	
	            // Returns true even after a caught compute error, because the failure is reported
	            // through the status instead.
	            return true;
	        }
        } else {
        	
            // Same flow as the bound branch, except that there is no node existence check and the
            // status text carries no exception detail.
            if (targetObject instanceof Model) {
	            	ChibaProcessor processor = (ChibaProcessor) this.model.getContainer().getProcessor().getContext().get("chibaProcessor");
	            	DynamicModel uiModel = null;
	            	if (processor instanceof ChibaProcessor) {
	                   	uiModel = processor.getInstance().getUIDynamicModel(modelId);
	                  	if (uiModel!=null)
	                   			uiModel.execute();
	            	}
	            	
		        	boolean errorFlag = false;
		        	String errorId = "ExecuteAdaptorAction";
		        	
		            try{
		            	// run adaptor
		            	super.perform();
		            	
		            }catch(XFormsComputeException xce){

		            	// Only process it for Adaptor UE. 
		        		if (uiModel!=null&& xce.getCause() instanceof JXPathException)
		        		{
		        			// Just log out the exception for UE, no need to throw it.
		        			DfLogger.error("com.seldevia.xforms.adaptor", uiModel.buildAdaptorLogging(xce).toString(), null, null);
		        		}

		            	String errorMessage = "Error executing adaptor. Please check the adaptor setup and requirements.";
		            	
		            	processor.getInstance().getStatus().addError(new StatusError(StatusError.ErrorType.adaptor,errorId,errorMessage));
		            	
		            	errorFlag = true;
		            }
		            
		            if (!errorFlag)
		            	processor.getInstance().getStatus().removeError(errorId);
		
		            return true;
            }
        }
        // Reached when the bound node is missing or when the target is neither a bound element nor
        // a model.
        getLogger().warn(this + " perform: failed");
        return false;

    }

}
