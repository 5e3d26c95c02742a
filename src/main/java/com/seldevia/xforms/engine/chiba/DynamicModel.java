/*
 * Connects a data-source adaptor to a Chiba XForms model. The constructor derives a model id from
 * the kind of adaptor spec, and createModel or setModelElement supplies the model element. init
 * must run next, since it creates or reuses the Chiba Model, stores the submission instance and
 * builds the executor that bindControl, bindDependent, execute and getDependentControls rely on.
 * execute runs the adaptor, logs the request and the timed result, and replaces the target
 * instance's content with the returned document; a failure becomes an error on the shared Status,
 * which the next successful run clears. bindDependent makes handleEvent re-run the adaptor when a
 * control feeding a RefParameter changes, and isNotToExecute suppresses both load-time and
 * event-driven runs.
 */
package com.seldevia.xforms.engine.chiba;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.AdaptorFailureType;
import com.seldevia.tools.adaptor.AdaptorSpec;
import com.seldevia.tools.adaptor.DataSourceDataItemSpec;
import com.seldevia.tools.adaptor.DataSourceUIItemSpec;
import com.seldevia.tools.adaptor.IAdaptorParameter;
import com.seldevia.tools.util.DOMUtility;
import com.seldevia.tools.util.StringUtility;
import com.seldevia.tools.util.XPathUtility;
import org.apache.xerces.dom.ElementImpl;
import com.seldevia.xforms.engine.Status;
import com.seldevia.xforms.engine.StatusError;
import com.seldevia.xforms.engine.XFormsContext;
import com.seldevia.xforms.engine.adaptor.AdaptorInfo;
import com.seldevia.xforms.engine.adaptor.datasource.DataSourceAdaptorExecutor;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorDebugLogging;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorErrorLogging;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorInfoLoggingItems;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorLogging;
import com.seldevia.xforms.engine.docbase.DocbaseXFormsContext;
import com.seldevia.xforms.engine.util.XFormsUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;
import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.core.ModelItem;
import org.chiba.xml.xforms.exception.XFormsComputeException;
import org.chiba.xml.xforms.exception.XFormsException;
import org.chiba.xml.xforms.ui.AbstractFormControl;
import org.chiba.xml.xforms.ui.Itemset;
import org.chiba.xml.xforms.ui.Selector;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Represents an Chiba Model that includes an Adaptor to retrieve dynamic data.
 */
public class DynamicModel implements EventListener
{

    private static Logger logger = Logger.getLogger(DynamicModel.class);

    private AdaptorInfo adaptorInfo;
    /**
     * Instance that bound controls are looked up in and that RefParameters read from; it stays
     * null until init sets it.
     */
    private org.chiba.xml.xforms.Instance submissionInstance;
    private Model model;
    /**
     * For ui type adaptor, modelId is set from adaptor, for the data and choices type, it is generated
     */
    private String modelId;
    /**
     * This is the relative xpath including the instanceId
     */  
    private String xpath;
    private AdaptorSpec adaptorSpec;
    private Element modelElement;   //model element in the forms document for this dynamic model
    private DataSourceAdaptorExecutor executor;
    /**
     * Shared status that execute updates: it adds an error under errorId on failure and removes
     * that error on success.
     */
    private Status status;
    
    private Document doc = null; //temporary store the document from adaptor execution for error logging
    /**
     * Set from a DocbaseXFormsContext in init and used only in log entries; it stays null for
     * other contexts.
     */
    private String instanceId = null;
    private String templateName = null;
    
	/**
	 * The is a flag indicating this DynamicModel is to be executed or not.
	 */
	private boolean isNotToExecute = false;	
	
	public static final String MODEL_ID_PREFIX = "dynamicModel";

    /**
     * The model id depends on the spec type. For a data item spec with xpath "/a/b", the id is
     * "dynamicModel" followed by the decimal hash of that string, so the same xpath always gives
     * the same id. A UI item spec supplies its own id. Any other spec gets a random suffix.
     */
    public DynamicModel(AdaptorSpec anAdaptorSpec, String anXPath,
            AdaptorInfo adaptorInfo, Status status)
    {
        super();
        adaptorSpec = anAdaptorSpec;
        this.adaptorInfo = adaptorInfo;
        this.xpath = anXPath;
        this.status = status;
        if (adaptorSpec instanceof DataSourceDataItemSpec)
        {
        	modelId = MODEL_ID_PREFIX;
            if (!StringUtility.isEmpty(anXPath))
            {
                // String.hashCode may be negative, so the id can contain a minus sign, as in
                // "dynamicModel-42". A null or empty xpath leaves just the prefix.
                modelId+=anXPath.hashCode();
            }
        }
        else if (adaptorSpec instanceof DataSourceUIItemSpec)
        {
            modelId = adaptorSpec.getModelId();
        }
        else
        {
            // nextInt(10000) yields 0 to 9999, so this id changes from one construction to the
            // next.
            modelId = MODEL_ID_PREFIX + new Random().nextInt(10000);
        }
    }

    public String getModelId()
    {
        return modelId;
    }

    public String getXPath()
    {
        return xpath;
    }

    public AdaptorSpec getAdaptorSpec()
    {    	
        return adaptorSpec;
    }

    /**
     * Requires modelElement to be set first, by createModel or setModelElement. The returned
     * executor is returned even when no execution took place.
     */
    public DataSourceAdaptorExecutor init(
    	org.chiba.xml.xforms.Instance submissionInstance,
        XFormsContext context, boolean invokeOnLoad) throws AdaptorException
    {           
        // The Chiba Model is cached as DOM user data on the element, so every DynamicModel sharing
        // one model element shares one Model. The cast requires a Xerces DOM element.
        model = (Model) ((ElementImpl)modelElement).getUserData();
        if (model == null)
        {
        	model = new Model(modelElement);
        	((ElementImpl)modelElement).setUserData(model);
        }        
        this.submissionInstance = submissionInstance;
        if(context instanceof DocbaseXFormsContext){
        	templateName = ((DocbaseXFormsContext)context).getTemplateName();
        	instanceId = ((DocbaseXFormsContext)context).getInstanceIdAsString();
        }
        
        // UI item specs write into their own named instance, which is created when the model lacks
        // it. A Chiba failure here is rethrown as an AdaptorException.
        if (adaptorSpec instanceof DataSourceUIItemSpec)
        {
            String uiInstanceId = ((DataSourceUIItemSpec) adaptorSpec)
                    .getInstanceId();
            try
            {
                if (model.getInstance(uiInstanceId) == null)
                {                    
                    model.addInstance(uiInstanceId);
                }            
            }
            catch (XFormsException e)
            {
                throw new AdaptorException(e);
            }
        }        
        executor = new DataSourceAdaptorExecutor(adaptorInfo, adaptorSpec,
                new ChibaParameterBuilder(submissionInstance), context);        
        // An executeAtInit init parameter of exactly "true" forces a run even when the caller
        // passed false. Any other value, or a missing one, leaves the caller's choice unchanged.
        String sDoInit = adaptorInfo.getConfiguration().getInitParams()
                .getProperty("executeAtInit");
        if ("true".equals(sDoInit))
            invokeOnLoad = true;
        
        if (invokeOnLoad)
        {
        	// The context is flagged even when isNotToExecute then suppresses the run.
        	if(context instanceof DocbaseXFormsContext){
        		((DocbaseXFormsContext)context).setHasAdaptorExecutionOnXFormsReady(true);        			
        	}
        	if (!isNotToExecute){
        		execute();	
        	}
        }        
        return executor;
    }

    /**
     * Package-level helper: builds the model element for the given instance id through
     * XFormsUtility and keeps it for init.
     */
    Element createModel(Document doc, String instanceId)
    {        
        modelElement = XFormsUtility.createModel(doc, instanceId);
        return modelElement;
    }       

    /**
     * Acts only on Selector controls whose node exists in the submission instance and whose
     * normalized ref equals this model's xpath. It then assumes the spec is a
     * DataSourceDataItemSpec.
     */
    void bindControl(AbstractFormControl abstractFormControl)
    {
        if (abstractFormControl instanceof Selector)
        {
            String ref = abstractFormControl.getLocationPath();
            ModelItem node = submissionInstance.getModelItem(ref);
            if (node != null && xpath.equals(XPathUtility.normalizePath(ref)))
            {
                // Existing xforms itemset children are removed first, so binding the same control
                // again does not stack itemsets.
                DOMUtility.removeChildren(abstractFormControl.getElement(),
                        "http://www.w3.org/2002/xforms", "itemset");
                // Display and value paths are made relative to the root by cutting the root plus
                // one separator character. For example, root "/items/item" with display
                // "/items/item/label" yields "label".
                Element itemset = XFormsUtility.createItemSetElement(model
                        .getContainer().getDocument(), model.getId(),
                        ((DataSourceDataItemSpec) adaptorSpec).getRoot(),
                        ((DataSourceDataItemSpec) adaptorSpec).getDisplay()
                                .substring(
                                        ((DataSourceDataItemSpec) adaptorSpec)
                                                .getRoot().length() + 1),
                        ((DataSourceDataItemSpec) adaptorSpec).getValue()
                                .substring(
                                        ((DataSourceDataItemSpec) adaptorSpec)
                                                .getRoot().length() + 1));
                abstractFormControl.getElement().appendChild(itemset);
                // The Itemset control is cached as user data on its element, the same way init
                // caches the Model.
                Itemset itemsetControl = new Itemset(itemset, model);
                ((ElementImpl) itemset).setUserData(itemsetControl);
            }
        }
    }

    /**
     * For each RefParameter bound to the same ModelItem as the control, this registers the object
     * as an xforms-value-changed listener. It also ensures the control has an xforms action child
     * for that event.
     */
    void bindDependent(AbstractFormControl abstractFormControl)
    {
        ModelItem node = submissionInstance
                .getModelItem(abstractFormControl.getLocationPath());
        if (node != null)
        {
            for (int i = 0; i < executor.getParameters().length; i++)
            {
                IAdaptorParameter param = executor.getParameters()[i];
                if (param instanceof RefParameter
                        && node == (((RefParameter) param).getModelItem()))
                {
                    ElementImpl element = (ElementImpl) abstractFormControl
                            .getElement();
                    element.addEventListener(
                            "xforms-value-changed", this, false);
                    Element action = DOMUtility.getChild(element,
                            "http://www.w3.org/2002/xforms", "action");
                    if (action != null)
                    {
                        // The event name is read from the XML Events namespaced attribute first,
                        // then from a plain event attribute.
                        String event = action.getAttributeNS(
                                "http://www.w3.org/2001/xml-events",
                                "event");
                        if (event == null || event.length() == 0)
                            event = action
                                    .getAttribute("event");
                        // An existing action for any other event is ignored, and a new action for
                        // value changes is appended next to it.
                        if (event == null
                                || !event.equals("xforms-value-changed"))
                        {
                            action = null;
                        }
                    }
                    if (action == null)
                    {
                        action = element.getOwnerDocument().createElementNS(
                                "http://www.w3.org/2002/xforms", "action");
                        action.setAttribute("event",
                                "xforms-value-changed");
                        element.appendChild(action);
                    }
                }
            }
        }
    }

    /**
     * Synchronized so that value-change events run execute on this object one at a time.
     */
    public synchronized void handleEvent(Event event)
    {
    	if (!isNotToExecute){
    		execute();
    	}        
    }

    public void execute()
    {
        boolean hasError = false;
        // For a configuration id "lookup" and model id "dynamicModel42", this gives
        // "adaptorExecute-lookup-dynamicModel42". The same id is later used to add or remove the
        // error.
        String errorId = "adaptorExecute-" + adaptorInfo.getConfiguration().getId() + "-" + modelId;        
        // Built before the run, so the document slot is null. buildAdaptorLogging later includes
        // the stored doc.
        AdaptorInfoLoggingItems loggingItems = new AdaptorInfoLoggingItems(adaptorInfo.getConfiguration(),adaptorSpec,executor.getParameters(),null); 
        try
        {            
        	long beforeRequest = System.currentTimeMillis();
            doc = executor.execute();                           
        	long afterRequest = System.currentTimeMillis();
            
            AdaptorLogging debugLogging = new AdaptorDebugLogging(templateName,instanceId,xpath,loggingItems);
            DfLogger.debug("com.seldevia.xforms.adaptor",debugLogging.toString(),null,null);
            AdaptorLogging resultLogging = new AdaptorDebugLogging(Long.valueOf(afterRequest-beforeRequest),doc);
            // The result entry shares the request entry's id, so both log lines can be matched.
            resultLogging.setId(debugLogging.getId());
            DfLogger.debug("com.seldevia.xforms.adaptor",resultLogging.toString(),null,null);
                        
            String uiInstanceId = null;
            // Only UI item specs name a target instance. Other specs pass null through to Chiba's
            // getInstance and addInstance.
            if (adaptorSpec instanceof DataSourceUIItemSpec)
            {
                uiInstanceId = ((DataSourceUIItemSpec) adaptorSpec).getInstanceId();
            }
            setNewInstance(doc, uiInstanceId);
        }
        catch (Exception e)
        {
            // This catch also covers failures in setNewInstance. The user-facing message adds the
            // adaptor's id, its description and the exception message to the error logged here.
            AdaptorLogging errorLogging = new AdaptorErrorLogging(e,templateName,instanceId,xpath,loggingItems);
            DfLogger.error("com.seldevia.xforms.adaptor",errorLogging.toString(),null,null);            
            
            hasError=true;
            String message = "Error executing adaptor: "
                    + adaptorInfo.getConfiguration().getId()
                    + "("+ adaptorInfo.getConfiguration().getDescription() + ") " 
                    + e.getMessage() + ". ";

            message+= "Please contact your administrator or see the server logs for more information.";
                         
            StatusError error = new StatusError(StatusError.ErrorType.adaptor, errorId, message);
            status.addError(error);
        }
        // A successful run clears any error left by an earlier failure with the same id.
        if(!hasError){
        	status.removeError(errorId);
        }        
    }

    /**
     * Empties the instance's root element and places a deep copy of the adaptor document's root
     * under it, then re-initializes the instance. importNode is needed because the result belongs
     * to a different Document.
     */
    private org.chiba.xml.xforms.Instance setNewInstance(Document doc,
            String instanceId) throws XFormsException
    {
        org.chiba.xml.xforms.Instance instance = model.getInstance(instanceId);
        if (instance == null)
            instance = model.addInstance(instanceId);
        Element oldElement = instance.getElement();
        DOMUtility.removeAllChildren(oldElement);
        Element newElement = (Element) oldElement.getOwnerDocument().importNode(
                doc.getDocumentElement(), true);
        oldElement.appendChild(newElement);        
        instance.init();
        instance.setReplaceInstance(true);
        return instance;
    }

    /**
     * Collects the controls bound to the model item of each RefParameter, using the map. A control
     * appears once for each parameter that refers to its item.
     */
    public List<AbstractFormControl> getDependentControls(
            Instance.BoundFormControlMap boundFormControlMap)
    {
        List<AbstractFormControl> dependentControls = new ArrayList<AbstractFormControl>();
        for (int i = 0; i < executor.getParameters().length; i++)
        {
            IAdaptorParameter param = executor.getParameters()[i];
            if (param instanceof RefParameter)
            {
                ModelItem item = ((RefParameter) param).getModelItem();
                if (boundFormControlMap.containsKey(item))
                    dependentControls.addAll(boundFormControlMap
                            .getFormControlSet(item));
            }
        }
        return dependentControls;
    }

    /****
     * 
     * Getters and Setters
     * 
     ***/
 
    public void setModelElement(Element modelElement)
    {
        this.modelElement = modelElement;
    }

    public Element getModelElement()
    {
        return modelElement;
    }

    /**
     * Wraps a compute exception as an XPATH_NOT_FOUND adaptor failure carrying the exception's
     * context info. The log includes the document from the last execute, or null if there is none.
     */
    public AdaptorLogging buildAdaptorLogging(XFormsComputeException e)
    {
        AdaptorInfoLoggingItems loggingItems = new AdaptorInfoLoggingItems(adaptorInfo.getConfiguration(),adaptorSpec,executor.getParameters(),doc);     
    	AdaptorException ae = new AdaptorException(e,AdaptorFailureType.XPATH_NOT_FOUND,new Object[]{e.getContextInfo()},null);
    	return new AdaptorErrorLogging(ae,templateName,instanceId,xpath,loggingItems);
    }    

	/**
	 * @param xFormsContext the context to pass to the executor, if any
	 */
	public void setXFormsContext(XFormsContext xFormsContext) {
		// Before init the executor is null, so the call has no effect.
		if(executor!=null)
			executor.setXFormsContext(xFormsContext);
	}

	/**
	 * @return the model
	 */
	public Model getChibaModel() {
		return model;
	}

	/**
	 * @param isNotToExecute the isNotToExecute to set
	 */
	public void setIsNotToExecute(boolean isNotToExecute) {
		// The flag is checked by init and handleEvent each time they run, so changing it takes
		// effect from the next call.
		this.isNotToExecute = isNotToExecute;
	}


}
