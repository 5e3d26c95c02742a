/*
 * Wraps the Chiba default instance of a form's submission model and adds adaptor-driven behaviour
 * on top of it. The constructor finds the submission model and listens for xforms-ready. It also
 * builds dynamic models for data-source adaptors declared on schema elements and for UI adaptors
 * declared on control elements, reusing or appending an xforms model element for each. On
 * xforms-ready or xforms-insert, handleEvent fetches the Chiba instance, runs item initializers on
 * new forms, initializes the dynamic models, binds controls to model items and attaches
 * value-changed actions; in editable runtime Docbase contexts it also builds a graph of which UI
 * element ids must refresh when others change. validate then runs schema, item-adaptor,
 * document-adaptor and Chiba checks, all reporting into the shared Status under string keys, and
 * it and the lookup methods need handleEvent to have run first.
 */
package com.seldevia.xforms.engine.chiba;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.AdaptorInput;
import com.seldevia.tools.adaptor.AdaptorSpec;
import com.seldevia.tools.adaptor.AdaptorSpecBuilder;
import com.seldevia.tools.adaptor.DataSourceUIItemSpec;
import com.seldevia.tools.datamodel.util.SchemaUtility;
import com.seldevia.tools.nls.NlsResourceBundle;
import com.seldevia.tools.util.DOMUtility;
import com.seldevia.tools.util.StringUtility;
import com.seldevia.tools.util.XPathUtility;
import com.seldevia.tools.xforms.IXFormsConstants;
import org.apache.xerces.dom.ElementImpl;
import org.apache.xerces.dom.NodeImpl;
import com.seldevia.xforms.engine.Status;
import com.seldevia.xforms.engine.StatusError;
import com.seldevia.xforms.engine.XFormsContext;
import com.seldevia.xforms.engine.XFormsDocument;
import com.seldevia.xforms.engine.XFormsProcessorException;
import com.seldevia.xforms.engine.adaptor.AdaptorContext;
import com.seldevia.xforms.engine.adaptor.AdaptorInfo;
import com.seldevia.xforms.engine.adaptor.datasource.DataSourceAdaptorExecutor;
import com.seldevia.xforms.engine.adaptor.initializer.InitializerExecutor;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorDebugLogging;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorErrorLogging;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorInfoLoggingItems;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorLogging;
import com.seldevia.xforms.engine.adaptor.validator.DocumentValidatorExecutor;
import com.seldevia.xforms.engine.adaptor.validator.ValidatorExecutor;
import com.seldevia.xforms.engine.chiba.constraints.DctmValidationRule;
import com.seldevia.xforms.engine.docbase.DocbaseSchema;
import com.seldevia.xforms.engine.docbase.DocbaseXFormsContext;
import com.seldevia.xforms.engine.schema.Schema;
import com.seldevia.xforms.engine.schema.ValidatorError;
import com.seldevia.xforms.engine.util.XFormsUtility;
import com.seldevia.xforms.ui.ContextAwareCase;
import com.seldevia.xforms.ui.ContextAwareInvocator;
import com.seldevia.xforms.ui.IContextAwareControl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;
import org.apache.log4j.Category;
import org.chiba.xml.xforms.Bind;
import org.chiba.xml.xforms.Container;
import org.chiba.xml.xforms.Initializer;
import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.chiba.xml.xforms.constraints.CalculateVertex;
import org.chiba.xml.xforms.constraints.MainDependencyGraph;
import org.chiba.xml.xforms.constraints.Vertex;
import org.chiba.xml.xforms.core.ModelItem;
import org.chiba.xml.xforms.exception.XFormsException;
import org.chiba.xml.xforms.ui.AbstractFormControl;
import org.chiba.xml.xforms.ui.AbstractUIElement;
import org.chiba.xml.xforms.ui.BoundElement;
import org.chiba.xml.xforms.ui.Repeat;
import org.chiba.xml.xforms.ui.RepeatItem;
import org.chiba.xml.xforms.ui.Trigger;
import org.exolab.castor.types.DateTime;
import org.exolab.castor.xml.schema.ElementDecl;
import org.exolab.castor.xml.schema.SimpleType;
import org.exolab.castor.xml.schema.Union;
import org.exolab.castor.xml.schema.XMLType;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * This class is a wrapper of chiba's INSTANCE object.
 */
@SuppressWarnings({
    "JavaDoc", "RedundantCast", "unchecked", "UnnecessaryLocalVariable", "StringBufferReplaceableByString", "DuplicateStringLiteralInspection", "AssignmentToCollectionOrArrayFieldFromParameter", "UnusedReturnValue",
    "UnusedCatchParameter", "UnusedDeclaration"
})
public class Instance implements EventListener
{
    private static final Category LOGGER = Category.getInstance(Instance.class);

    // Message bundle read only by doDocumentAdaptorValidation, for the text reported when a
    // document validator adaptor throws.
    static private NlsResourceBundle s_resourceBundle = new NlsResourceBundle("com.seldevia.xforms.engine.chiba.InstanceNlsProp");

    // Chiba's default instance of the submission model. It stays null until initDynamicModels runs
    // on the first xforms-ready event, so validation, initializers and binding all require that
    // event to have happened.
    private org.chiba.xml.xforms.Instance submissionInstance;

    // The xforms model element found in the submitted document. Its Xerces user data holds the
    // Chiba Model, which is how the default instance and the main dependency graph are reached.
    private Element submissionModel;

    // Shared error list. Every step adds a StatusError under a string key on failure and removes
    // that same key on success, so a key must be built the same way in both places for a later
    // success to clear an earlier failure.
    private Status status;

    // Set from the XFormsDocument while data dynamic models are constructed. It stays null when
    // the context has no document or no adaptor context, and the validation and initializer steps
    // read it without a null check.
    private Schema schema;
    private XFormsContext context;
    // Filled at the start of buildDependencyGraph and used afterwards for id lookups of binds and
    // repeat items.
    private Container container = null;

    /**
     * maps between modelId and a DynamicModel for data adaptors
     */
    private DynamicModelMap dataDynamicModelMap = new DynamicModelMap();
    /**
     * maps between modelId and a DynamicModel for UI adaptors
     */
    private DynamicModelMap uiDynamicModelMap = new DynamicModelMap();
    /**
     * maps between ModelItem and FormControl bounding to the ModelItem
     */
    private BoundFormControlMap boundFormControls = new BoundFormControlMap();

    /**
     * add this to make a FormControl a dependent control for Chiba's recalculation
     * not all FormControls are in this list. Only those FormControls dependent on a DynamicModel added.
     */
    private Hashtable<String, AbstractFormControl> dependentFormControls = new Hashtable<String, AbstractFormControl>();

    // Graph of UI element id to UI element id edges, rebuilt from scratch on each xforms-ready or
    // xforms-insert in editable runtime Docbase contexts and then stored on the XFormsDocument.
    private XFormsDependencyGraph m_XFormsDependencyGraph;
    // Only control elements, keyed by the same ids the container uses; filled by getUIControls.
    private Map<String, AbstractUIElement> m_uiControlMap;
    // Bind id to the bound UI elements that use that bind, with no duplicates per list.
    private Map<String, List<AbstractUIElement>> m_bindIdToUIElementMap;
    // Bind location path to every bind id declared on that path across all models of the
    // container.
    private Map<String, List<String>> m_xpathToBindIdMap;

    // Set by resetStatus and clearCache and consumed by preValidate, which binds the controls
    // again before the next validation and then clears it.
    private boolean rebuildRequired = false;

    // Both are filled only for Docbase contexts and are otherwise passed as null into every
    // adaptor log record.
    private String instanceId = null;
    private String templateName = null;

    // When false, rebuildDependentControls ignores Chiba calculate vertices, so controls that only
    // feed calculations get no value-changed action.
    private boolean renderInlineForCalculation = true;

    // The order matters: the listener is registered before the dynamic models are built, but it
    // only fires later, once Chiba raises xforms-ready, by which time both model maps are
    // complete.
    Instance(Document submissionModel, XFormsContext context, Status status)
            throws XFormsProcessorException
    {
        this.status = status;
        this.context = context;
        // Replaces the document with the submission model element inside it; every later DOM
        // lookup goes through this element's owner document.
        this.submissionModel = XFormsUtility.findSubmissionModel(submissionModel);
        // Register self as listener for xForm ready & insert event.
        // Event handler takes care of initializing here
        ((EventTarget) this.submissionModel).addEventListener("xforms-ready", this, false);

        if (context instanceof DocbaseXFormsContext)
        {
            this.templateName = ((DocbaseXFormsContext) context).getTemplateName();
            this.instanceId = ((DocbaseXFormsContext) context).getInstanceIdAsString();
        }

        // Without an adaptor context no dynamic models are built, so both maps stay empty and the
        // init steps return at once.
        AdaptorContext ctx = context.getAdaptorContext();

        if (ctx != null)
        {
            constructDataDynamicModels(ctx);
            constructUIDynamicModels(ctx);
        }
    }

    // Returns null for a model id that was never registered or was dropped because its
    // initialization produced no executor.
    public DynamicModel getUIDynamicModel(String modelId)
    {
        return this.uiDynamicModelMap.getDynamicModelByModelId(modelId);
    }

    /**
     * Construct dynamic model objects from schema definition for data adaptors.
     */
    private void constructDataDynamicModels(AdaptorContext aCtx)
    {
        // For every schema element declaration that carries a data-source adaptor spec, builds a
        // DynamicModel and gives it a model element. It reuses the element of an earlier model
        // with the same adaptor and inputs, or one whose id the document recorded, and otherwise
        // creates and appends a new one. Failures are recorded per adaptor and xpath in status.
        boolean error = false;

        XFormsDocument doc = context.getXFormsDocument();

        // No document means no schema, so schema keeps its previous value and no data models are
        // built.
        if (doc == null)
        {
            return;
        }

        // Recorded model ids, keyed by adaptor name directly followed by xpath, e.g. adaptor
        // "lookup" at "/root/a" gives the key "lookup/root/a".
        Map dataDynamicModelIdMap = doc.getDataDynamicModelIdMap();

        // add schema error if any
        Map schemaMap = null;
        // A schema failure is reported under the adaptor context's string form and leaves
        // schemaMap null, so the loop below is skipped.
        try
        {
            schema = doc.getSchema();
            if (schema != null)
            {
                schemaMap = schema.getXPaths();
            }
        }
        catch (XFormsProcessorException xfpe)
        {
            LOGGER.error(xfpe);
            StatusError se =
                    new StatusError(StatusError.ErrorType.adaptor, aCtx.toString(), xfpe.getMessage());

            status.addError(se);
            error = true;
        }

        // Clears an error left under the same key by an earlier construction.
        if (!error)
        {
            status.removeError(aCtx.toString());
        }

        if (schemaMap != null)
        {
            Set<String> keys = schemaMap.keySet();
            Iterator<String> it = keys.iterator();

            Element modelElement;
            AdaptorInfo adaptor;
            DynamicModel dynamicModel;
            while (it.hasNext())
            {
                // Reset for each xpath so a failure on one declaration does not block clearing the
                // status of the next.
                error = false;
                String xpath = it.next();
                // Only element declarations can carry adaptor specs here; any other entry in the
                // xpath map is passed over.
                if (schemaMap.get(xpath) instanceof ElementDecl)
                {
                    ElementDecl elementDecl = (ElementDecl) schemaMap.get(xpath);

                    // Builds the spec from schema, adaptor specs are dctm element
                    AdaptorSpec as = AdaptorSpecBuilder.getDataSourceItemSpec(elementDecl);

                    if (as == null)
                    {
                        // no data adaptor
                        continue;
                    }

                    // Status key per adaptor and location, e.g. adaptor "countries" at
                    // "/root/country" gives "countries at /root/country".
                    String errorKey = as.getAdaptor() + " at " + xpath;

                    StatusError se;
                    modelElement = null;
                    try
                    {
                        // now get the adaptor named in the xform spec
                        adaptor = aCtx.getAdaptor(as.getAdaptor());

                        // An adaptor name the context does not know is skipped without any status
                        // entry.
                        if (adaptor != null)
                        {
                            dynamicModel = new DynamicModel(as, xpath, adaptor, status);
                        }
                        else
                        {
                            continue;
                        }

                        // A model already in the map with the same adaptor and inputs supplies its
                        // model element. The new model is then flagged not to execute, so the
                        // shared adaptor call is not repeated.
                        Element m = getSameModelElement(as);

                        if (m == null)
                        {
                            // Only Docbase contexts look for a model element already saved in the
                            // form, which happens when an existing document is opened or rebuilt.
                            if (context instanceof DocbaseXFormsContext)
                            {
                                String modelId =
                                        (String) dataDynamicModelIdMap
                                                .get(as.getAdaptor() + xpath);

                                // check all the model elements to see if the model element exist
                                // in the xform xml. It will happen when open an existing document or reconstruct
                                NodeList modelNodeList =
                                        submissionModel
                                                .getOwnerDocument()
                                                .getElementsByTagNameNS(
                                                        "http://www.w3.org/2002/xforms",
                                                        "model");

                                // The first xforms model whose id equals the recorded id is taken.
                                // A null recorded id never matches, which leads to a new element
                                // being created.
                                for (int i = 0, len = modelNodeList.getLength(); i < len; i++)
                                {
                                    Element me = (Element) modelNodeList.item(i);
                                    if ((modelId != null)
                                            && modelId.equals(me.getAttribute("id")))
                                    {
                                        modelElement = me;
                                        break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            dynamicModel.setIsNotToExecute(true);
                            modelElement = m;
                        }

                        // if modelElement is null then we need to simulate an instance item action loading
                        if (modelElement != null)
                        {
                            dynamicModel.setModelElement(modelElement);
                        }
                        else
                        {
                            // we're creating one from scratch
                            Random rnd = new Random();
                            // The new model id is a random long in decimal form and may start with
                            // a minus sign.
                            long modelId = rnd.nextLong();

                            Element newModelElement =
                                    dynamicModel.createModel(submissionModel.getOwnerDocument(),
                                            Long.toString(modelId));
                            // The new model element becomes a sibling of the submission model,
                            // under the same parent.
                            submissionModel.getParentNode().appendChild(newModelElement);
                        }

                        // add it to the map
                        dataDynamicModelMap.addDynamicModel(dynamicModel);
                    }
                    catch (AdaptorException e)
                    {
                        // The adaptor's configuration is logged with the exception before the
                        // failure is recorded against the adaptor-and-xpath key.
                        AdaptorInfoLoggingItems info = new AdaptorInfoLoggingItems(aCtx.getAdaptorConfiguration(as.getAdaptor()), null, null, null);
                        DfLogger.error("com.seldevia.xforms.adaptor", new AdaptorErrorLogging(e, this.templateName, this.instanceId, xpath, info).toString(), null, null);

                        se = new StatusError(StatusError.ErrorType.adaptor, errorKey,
                                "Failed to construct adaptor " + as.getAdaptor() + " at xpath \"" + xpath + "\": ", e);
                        status.addError(se);
                        error = true;
                    }

                    // Only a successful construction removes a stale error for this adaptor and
                    // xpath.
                    if (!error)
                    {
                        status.removeError(errorKey);
                    }
                }
            }
        }
    }

    // Returns the model element of the first data dynamic model whose spec has the same adaptor
    // and inputs, or null. Hashtable iteration order is unspecified, so when several models match,
    // which one is found is not fixed.
    private Element getSameModelElement(AdaptorSpec as)
    {
        Iterator it = dataDynamicModelMap.getDynamicModelIterator();

        while (it.hasNext())
        {
            DynamicModel model = (DynamicModel) it.next();
            if (as.hasSameAdaptorAndInputs(model.getAdaptorSpec()))
            {
                return model.getModelElement();
            }
        }
        return null;
    }

    // Walks every control element in the document and, for each UI data-source spec it declares,
    // builds a DynamicModel keyed by the spec's model id. It reuses a model element with that id
    // when a Docbase context finds one, or else appends a new one. Errors are keyed "construct-"
    // plus the adaptor name.
    private void constructUIDynamicModels(AdaptorContext aCtx)
    {
        NodeIterator nodeIterator = getNodeIterator();
        Element uiElement;
        AdaptorInfo adaptor;
        boolean error;
        if (nodeIterator != null)
        {
            // The iterator covers the whole document, so nested controls inside groups and repeats
            // are visited too.
            while ((uiElement = (Element) nodeIterator.nextNode()) != null)
            {
                error = false;
                List listAdaptorSpecs = AdaptorSpecBuilder.getUIDataSourceItemSpec(uiElement);

                if ((listAdaptorSpecs != null) && (listAdaptorSpecs.size() != 0))
                {
                    Iterator it = listAdaptorSpecs.iterator();
                    while (it.hasNext())
                    {
                        DataSourceUIItemSpec as = (DataSourceUIItemSpec) it.next();
                        // The key depends only on the adaptor name, so a later successful
                        // construction with the same adaptor, on any element, clears an earlier
                        // failure.
                        String errorKey = "construct-" + as.getAdaptor();
                        StatusError se;
                        try
                        {
                            // now get the adaptor named in the xform spec
                            adaptor = aCtx.getAdaptor(as.getAdaptor());
                            if (adaptor == null)
                            {
                                // Unknown adaptor names are skipped with no status entry.
                                continue;
                            }

                            String modelId = as.getModelId();

                            // no duplication of model id
                            if (!uiDynamicModelMap.containsModelId(modelId))
                            {
                                // UI models are keyed to the owning control's id instead of an
                                // xpath.
                                DynamicModel dynamicModel =
                                        new DynamicModel(as, uiElement.getAttribute("id"), adaptor, status);
                                Element modelElement = null;

                                if (context instanceof DocbaseXFormsContext)
                                {
                                    // check all the model elements to see if the model element exist
                                    // in the xform xml. It will happen when open an existing document or reconstruct
                                    NodeList modelNodeList = submissionModel.getOwnerDocument()
                                            .getElementsByTagNameNS("http://www.w3.org/2002/xforms",
                                                    "model");

                                    // A model element already present in the form keeps its
                                    // content; only when none has the spec's id is a fresh one
                                    // created with that id.
                                    for (int i = 0, len = modelNodeList.getLength(); i < len; i++)
                                    {
                                        Element me = (Element) modelNodeList.item(i);
                                        if (modelId.equals(me.getAttribute("id")))
                                        {
                                            modelElement = me;
                                            break;
                                        }
                                    }
                                }
                                if (modelElement != null)
                                {
                                    dynamicModel.setModelElement(modelElement);
                                }
                                else
                                {
                                    Element m = dynamicModel.createModel(submissionModel
                                            .getOwnerDocument(), modelId);
                                    submissionModel.getParentNode().appendChild(m);
                                }

                                // add it to the map
                                uiDynamicModelMap.addDynamicModel(dynamicModel);
                            }
                        }
                        catch (AdaptorException e)
                        {
                            // The control id stands in for the xpath in the error log record.
                            AdaptorInfoLoggingItems info = new AdaptorInfoLoggingItems(aCtx.getAdaptorConfiguration(as.getAdaptor()), null, null, null);
                            DfLogger.error("com.seldevia.xforms.adaptor", new AdaptorErrorLogging(e, this.templateName, this.instanceId, uiElement.getAttribute("id"), info).toString(), null, null);

                            se = new StatusError(StatusError.ErrorType.adaptor, errorKey,
                                    "Failed to construct adaptor " + as.getAdaptor() + " at element " + uiElement.getLocalName() + "(id=\"" + uiElement.getAttribute("id") + "\"): ", e);
                            status.addError(se);
                            error = true;
                        }
                        if (!error)
                        {
                            status.removeError(errorKey);
                        }
                    }
                }
            }
        }
    }

    // Runs for xforms-ready on the submission model and for xforms-insert on the instance element.
    // Each time it initializes the dynamic models, rebuilds the dependent control list and, where
    // allowed, the dependency graph. Any exception becomes one adaptor-type status error keyed
    // "handleEvent-" plus the event type.
    public void handleEvent(Event evt)
    {
        // The event type is added inside the try, e.g. "handleEvent-xforms-insert", so a failure
        // while reading the type still leaves the prefix as the key.
        String errorKey = "handleEvent-";
        boolean error = false;
        try
        {
            errorKey += evt.getType();
            if (evt.getType().equals("xforms-ready") || evt.getType().equals("xforms-insert"))
            {
                initDynamicModels();
                rebuildDependentControls();
                // The graph is built only in runtime mode, not read-only, and with a Docbase
                // context. buildDependencyGraph assigns a fresh graph to the field, and that graph
                // is stored back on the document with the xpath-to-bind map.
                if (context.isRuntimeMode() && !context.isReadOnly())
                {
                    if (context instanceof DocbaseXFormsContext)
                    {
                        XFormsDocument doc = context.getXFormsDocument();
                        m_XFormsDependencyGraph = doc.getXFormsDependencyGraph();
                        buildDependencyGraph();
                        doc.setXFormsDependencyGraph(m_XFormsDependencyGraph);
                        doc.setXPathToBindIdMap(m_xpathToBindIdMap);
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.error(e.getMessage(), e);
            StatusError se =
                    new StatusError(StatusError.ErrorType.adaptor, errorKey, e.getMessage());
            status.addError(se);
            error = true;
        }

        if (!error)
        {
            status.removeError(errorKey);
        }
    }

    // Marks the control bindings for rebuilding before the next validation and drops every
    // recorded error.
    void resetStatus()
    {
        this.rebuildRequired = true;
        status.removeAllErrors();
    }

    // Rebuilds the set of controls that need an xforms-value-changed action. It takes the controls
    // each dynamic model depends on, every dependency xpath of Chiba's main graph vertices
    // (skipping calculate vertices unless rendered inline) and the instance's own dependency
    // xpaths. Each xpath is handled once, through addValueChangedActionToControl.
    private void rebuildDependentControls()
    {
        this.dependentFormControls.clear();

        List formControls = new ArrayList();

        Iterator it = dataDynamicModelMap.getDynamicModelIterator();
        DynamicModel model;
        while (it.hasNext())
        {
            model = (DynamicModel) it.next();
            // Each model reports its dependent controls using the current model-item-to-control
            // bindings, so binding must have run first, as initDynamicModels ensures.
            formControls.addAll(model.getDependentControls(this.boundFormControls));
        }

        it = uiDynamicModelMap.getDynamicModelIterator();
        while (it.hasNext())
        {
            model = (DynamicModel) it.next();
            formControls.addAll(model.getDependentControls(this.boundFormControls));
        }

        AbstractFormControl formControl;
        // Keyed by control id, so a control reported by several models is stored once.
        for (Object o : formControls)
        {
            formControl = (AbstractFormControl) o;
            this.dependentFormControls.put(formControl.getId(), formControl);
        }

        formControls.clear();

        // now we need to add to the dependent list the xpaths that have rebuild, recalculate, and such
        List<String> dependentXPaths = new ArrayList<String>();
        String xPath;

        MainDependencyGraph md;
        Vector vertices;
        Vertex vertex;

        // Chiba's main dependency graph is reached through the Model kept as user data on the
        // submission model element.
        md =  ((Model)  ((ElementImpl) submissionModel).getUserData()).getMainGraph();
        if (md != null)
        {
            vertices = md.getVertices();
            for (int i = 0; i < vertices.size(); i++)
            {
                vertex = (Vertex) vertices.get(i);
                // calculate vertices are only skipped when calculations are not rendered inline
                if (vertex != null && (renderInlineForCalculation || !(vertex instanceof CalculateVertex)))
                {
                    Enumeration xpaths = vertex.getDepXPaths();
                    while (xpaths.hasMoreElements())
                    {
                        xPath = (String) xpaths.nextElement();
                        // A bare "." refers to the vertex's own node and adds no extra dependency.
                        if (xPath.equals("."))
                        {
                            continue;     // don't do anything.
                        }

                        if (dependentXPaths.contains(xPath))
                        {
                            continue;   // already handle
                        }
                        // Relative paths are resolved against the vertex's JXPath context into
                        // absolute ones. If no pointer is found the relative text is kept, and its
                        // model item lookup can then report it as missing.
                        if (xPath.startsWith("."))
                        {
                            Pointer p = vertex.getRelativeContext().getPointer(xPath);
                            if (p != null)
                            {
                                xPath = p.asPath();
                            }
                        }
                        addValueChangedActionToControl(xPath);
                        dependentXPaths.add(xPath);
                    }
                }
            }
        }

        // Chiba's own list of dependency xpaths is merged in, skipping any already handled through
        // the vertices.
        Iterator i = this.getSubmissionInstance().getAllDependencyXPaths();

        while (i.hasNext())
        {
            xPath = (String) i.next();
            if (!dependentXPaths.contains(xPath))
            {
                addValueChangedActionToControl(xPath);
                dependentXPaths.add(xPath);
            }
        }
        dependentXPaths.clear();
    }

    // Fetches the Chiba instance first, since every later step reads it. It runs item initializers
    // only for a new form and listens for xforms-insert on the instance element. It then
    // initializes data models before UI models and binds controls last, after failed models have
    // been removed from their maps.
    private void initDynamicModels()
    {
        submissionInstance = ((Model) ((ElementImpl)submissionModel).getUserData()).getDefaultInstance();

        // when we have a new xform we run the item initializers the first time
        if (context.isNew())
        {
            // Initializers run before the models are initialized, so adaptor-supplied starting
            // values are already in the instance when data sources first see it.
            executeItemInitializer(context.getAdaptorContext());
        }

        //handle this event so we can refresh our structures to support the new element
        ((EventTarget) submissionInstance.getElement()).addEventListener("xforms-insert", this, false);

        // init all models so they can monitor the controls
        initDataDynamicModels();

        // UI models are initialized without the data flag that data models pass, so the two kinds
        // go through different paths in DynamicModel.init.
        initUIDynamicModels();

        bindDataDynamicModelToControl();
    }

    // Calls init on every UI dynamic model with the data flag false. Models whose init throws an
    // AdaptorException or returns no executor are removed from the map through the iterator, so
    // later binding and graph steps never see them. Errors are keyed "initUIDynamicModels-" plus
    // the model id.
    private void initUIDynamicModels()
    {
        if (!uiDynamicModelMap.hasAnyDynamicModel())
        {
            return;
        }

        DataSourceAdaptorExecutor executor = null;
        DynamicModel model = null;
        Iterator it = uiDynamicModelMap.getDynamicModelIterator();

        boolean error = false;
        StatusError se;
        String errorKey = "";

        while (it.hasNext())
        {
            try
            {
                // Cleared before each call so the executor from the previous model cannot keep a
                // failed model in the map.
                executor = null;
                model = (DynamicModel) it.next();
                errorKey = "initUIDynamicModels-" + model.getModelId();

                executor = model.init(submissionInstance, context, false);
            }
            catch (AdaptorException e)
            {
                LOGGER.error(e);
                se = new StatusError(StatusError.ErrorType.adaptor, errorKey, e.getMessage());
                status.addError(se);
                error = true;
            }
            finally
            {
                // Removing through the values iterator also removes the entry from the backing
                // Hashtable.
                if (executor == null && model != null)
                {
                    it.remove();
                }
                if (!error)
                {
                    status.removeError(errorKey);
                }
                // Reset so one failure does not stop later models from clearing their own keys.
                error = false;
            }
        }
    }

    // Same pattern as the UI variant, but with the data flag true and keys
    // "initDataDynamicModels-" plus the model id. Data models left in the map are the ones later
    // bound to controls.
    private void initDataDynamicModels()
    {
        if (!dataDynamicModelMap.hasAnyDynamicModel())
        {
            return;
        }

        DataSourceAdaptorExecutor executor = null;
        DynamicModel model = null;
        Iterator it = dataDynamicModelMap.getDynamicModelIterator();

        boolean error = false;
        StatusError se;
        String errorKey = "";

        while (it.hasNext())
        {
            try
            {
                executor = null;
                model = (DynamicModel) it.next();
                errorKey = "initDataDynamicModels-" + model.getModelId();

                executor = model.init(submissionInstance, context, true);
            }
            catch (AdaptorException e)
            {
                LOGGER.error(e);
                se = new StatusError(StatusError.ErrorType.adaptor, errorKey, e.getMessage());
                status.addError(se);
                error = true;
            }
            finally
            {
                if (executor == null && model != null)
                {
                    it.remove();
                }
                if (!error)
                {
                    status.removeError(errorKey);
                }
                error = false;
            }
        }
    }

    // execute initializers when the instance new object is loaded.
    private void executeItemInitializer(AdaptorContext aCtx)
    {
        boolean error = false;
        String errorKey = "executeItemInitializer-";

        try
        {
            if (aCtx != null)
            {

                errorKey += aCtx.toString();
                Map xpaths = schema.getXPaths();

                Set keys = xpaths.keySet();
                Iterator it = keys.iterator();
                AdaptorInfo adaptor;

                while (it.hasNext())
                {
                    String xpath = (String) it.next();
                    // The root has its only slash at index 0, e.g. "/root" is skipped while
                    // "/root/a" (last slash at 5) is processed.
                    if (xpath.lastIndexOf("/") == 0)
                    {
                        continue;   // skip the root element
                    }
                    if (!(xpaths.get(xpath) instanceof ElementDecl))
                    {
                        continue;
                    }

                    try
                    {
                        AdaptorSpec as =
                                AdaptorSpecBuilder.getInitializerItemSpec((ElementDecl) xpaths.get(xpath));

                        if (as == null)
                        {
                            continue;
                        }

                        InitializerExecutor executor;

                        try
                        {
                            // now get the adaptor named in the spec
                           adaptor = aCtx.getAdaptor(as.getAdaptor());

                        }
                        catch (AdaptorException e)
                        {
                            AdaptorInfoLoggingItems info = new AdaptorInfoLoggingItems(aCtx.getAdaptorConfiguration(as.getAdaptor()), null, null, null);
                            DfLogger.error("com.seldevia.xforms.adaptor", new AdaptorErrorLogging(e, templateName, instanceId, xpath, info).toString(), null, null);
                            // Rethrown so the outer catch turns it into XFormsProcessorException
                            // and stops all remaining initializers.
                            throw e;
                        }

                        executor =
                                new InitializerExecutor(adaptor, as, new ChibaParameterBuilder(
                                        submissionInstance), this.context);

                        // The model item's declared datatype is handed to the executor with the
                        // values.
                        String datatype =
                                submissionInstance.getModelItem(xpath).getDeclarationView().getDatatype();
                        // More than one matching node gives one parameter per node, in the pointer
                        // iterator's order; zero or one node gives exactly one parameter, the node
                        // value at the xpath.
                        int count = submissionInstance.countNodeset(xpath);
                        Vector params = new Vector();

                        // repeating element
                        if (count > 1)
                        {
                            // we take everything
                            Iterator nodes = submissionInstance.getPointerIterator(xpath);
                            while (nodes.hasNext())
                            {
                                Pointer p = (Pointer) nodes.next();
                                if (p != null)
                                {
                                    params.add(p.getValue());
                                }
                            }
                        }
                        else
                        {
                            // just get one single value
                            params.add(submissionInstance.getNodeValue(xpath));
                        }

                        List result;
                        AdaptorInfoLoggingItems info = new AdaptorInfoLoggingItems(adaptor.getConfiguration(), as, params, null);
                        try
                        {
                            long s = System.currentTimeMillis();
                            // Tells a Docbase context that an adaptor ran during xforms-ready,
                            // before the call is made.
                            if(this.context instanceof DocbaseXFormsContext){
                                ((DocbaseXFormsContext)this.context).setHasAdaptorExecutionOnXFormsReady(true);                
                            }
                            // The request and the timed result are logged as two debug records
                            // sharing one id, so they can be paired in the log.
                            result = executor.execute(params, datatype);
                            long e = System.currentTimeMillis();
                            AdaptorLogging log = new AdaptorDebugLogging(this.templateName, instanceId, xpath, info);
                            DfLogger.debug("com.seldevia.xforms.adaptor", log.toString(), null, null);
                            AdaptorLogging log1 = new AdaptorDebugLogging(e - s, result);
                            log1.setId(log.getId());
                            DfLogger.debug("com.seldevia.xforms.adaptor", log1.toString(), null, null);
                        }
                        catch (Exception e)
                        {
                            AdaptorErrorLogging log = new AdaptorErrorLogging(e, this.templateName, instanceId, xpath, info);
                            DfLogger.error("com.seldevia.xforms.adaptor", log.toString(), null, null);
                            throw e;
                        }

                        int size = result.size();

                        if (size == 0)
                        {
                            // An empty result leaves this xpath as it is; the later xpaths are
                            // still initialized.
                            continue;
                        }

                        // Only controls whose location path equals this xpath string receive the
                        // result; controls bound through a differently written path are not
                        // matched.
                        List formControls = getFormControls(xpath);

                        for (Object o : formControls)
                        {
                            AbstractFormControl formControl = (AbstractFormControl) o;
                            // A single result sets each control directly. Several results are
                            // joined with "||" for ExpandedSelect, e.g. ["a","b","c"] becomes
                            // "a||b||c", while any other control receives only the first value.
                            if (size == 1)
                            {
                                formControl.setValue((String) result.get(0));
                            }
                            else
                            {
                                if (formControl instanceof ExpandedSelect)
                                {
                                    StringBuffer sb = new StringBuffer();

                                    for (int j = 0; j < size; j++)
                                    {
                                        if (sb.length() > 0)
                                        {
                                            sb.append("||");
                                        }
                                        sb.append(result.get(j));
                                    }
                                    formControl.setValue(sb.toString());
                                }
                                else
                                {
                                    formControl.setValue((String) result.get(0));
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // we'll stop at initializers error
                        throw new XFormsProcessorException(e);
                    }
                }
            }
        }
        catch (XFormsProcessorException e)
        {
            LOGGER.error(e.getMessage(), e);
            StatusError se = new StatusError(StatusError.ErrorType.initialization, errorKey, e.getMessage());
            status.addError(se);
            error = true;
        }

        if (!error)
        {
            status.removeError(errorKey);
        }
    }

    // Walks every element whose user data is a bound form control. It records the control under
    // its model item and offers the control to every data dynamic model for binding and as a
    // dependent. It runs from initDynamicModels and again from preValidate after a reset, adding
    // to whatever map is current.
    private void bindDataDynamicModelToControl()
    {
        NodeIterator nodeIterator = getDataBoundControlIterator();

        Node n;
        AbstractFormControl formControl;
        ModelItem modelItem;
        while ((n = nodeIterator.nextNode()) != null)
        {
            Object userData = ((NodeImpl) n).getUserData();

            formControl = (AbstractFormControl) userData;

            // A control whose path resolves to no model item is still offered to the dynamic
            // models but is not recorded, so it gets no validation messages.
            modelItem = submissionInstance.getModelItem(formControl.getLocationPath());

            if (modelItem != null)
            {
                boundFormControls.addControl(modelItem, formControl);
            }

            Iterator it = dataDynamicModelMap.getDynamicModelIterator();
            while (it.hasNext())
            {
                DynamicModel model = (DynamicModel) it.next();
                model.bindControl(formControl);
                model.bindDependent(formControl);
            }
        }
    }

    // Iterates every element in the document whose local name is in the XForms control set. For a
    // NodeIterator, FILTER_REJECT acts like skip, so children of rejected elements are still
    // visited.
    private NodeIterator getNodeIterator()
    {
        NodeFilter filter = new NodeFilter()
        {
            public short acceptNode(Node node)
            {
                int ret = NodeFilter.FILTER_REJECT;

                if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    String tag = node.getLocalName();

                    if (!StringUtility.isEmpty(tag) && (IXFormsConstants.ALL_ELEMENT_CONTROL_SET.contains(tag)))
                    {
                        ret = NodeFilter.FILTER_ACCEPT;
                    }
                }
                return (short) ret;
            }
        };

        Document document = submissionModel.getOwnerDocument();
        DocumentTraversal dt = (DocumentTraversal) document;
        // Starting at the document element lets the walk reach controls anywhere, not only those
        // below the submission model.
        return dt.createNodeIterator(document.getDocumentElement(),
                        NodeFilter.SHOW_ELEMENT, filter, true);
    }

    // Iterates elements whose Xerces user data is a bound AbstractFormControl. The NodeImpl cast
    // requires the document to be built on the Xerces DOM.
    private NodeIterator getDataBoundControlIterator()
    {
        NodeFilter filter = new NodeFilter()
        {
            public short acceptNode(Node node)
            {
                int ret = NodeFilter.FILTER_REJECT;

                Object userData = ((NodeImpl) node).getUserData();

                if ((userData instanceof AbstractFormControl)
                        && (((AbstractFormControl) userData).isBound()))
                {
                    ret = NodeFilter.FILTER_ACCEPT;
                }

                return (short) ret;
            }
        };

        Document document = submissionModel.getOwnerDocument();
        DocumentTraversal dt = (DocumentTraversal) document;
        return dt.createNodeIterator(document.getDocumentElement(),
                        NodeFilter.SHOW_ELEMENT, filter, true);
    }

    // Null until the first xforms-ready has been handled.
    public org.chiba.xml.xforms.Instance getSubmissionInstance()
    {
        return this.submissionInstance;
    }

    // Resets the item-level validator flag on every model item and removes every error from
    // status. The logic-valid flag set by schema validation is not touched here.
    public void resetValidation()
    {
        // clean up the item level validation
        Iterator it = submissionInstance.iterateModelItems();
        ModelItem item;

        while (it.hasNext())
        {
            item = (ModelItem) it.next();

            if (!item.getLocalUpdateView().isDctmItemValidatorValid())
            {
                item.getLocalUpdateView().setDctmItemValidatorValid(true);
            }
        }

        status.removeAllErrors();
    }

    public void validate()
            throws XFormsProcessorException
    {
        validate(new DctmValidationRule());
    }

    // this method validates the whole instance
    public void validate(DctmValidationRule rule)
            throws XFormsProcessorException
    {
        long s = System.currentTimeMillis();
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Instance[" + this.instanceId + "] validation starts.");
        }

        preValidate();

        processSchemaValidation();                  // handles xformsSchemaValidation

        if (context.getAdaptorContext() != null)
        {
            doItemAdaptorValidation();              // handles documentumItemValidation
            doDocumentAdaptorValidation();      // does Document Adaptor validation
        }

        processChibaLayerErrors(true);

        long e = System.currentTimeMillis();
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Instance[" + this.instanceId + "] validation is done in " + (e - s) + " ms.");
        }
    }

    // Binds controls again only once per reset; the flag is cleared so later validations reuse the
    // bindings.
    private void preValidate()
    {
        if (this.rebuildRequired)
        {
            this.bindDataDynamicModelToControl();
            this.rebuildRequired = false;
        }
    }

    // Runs every non-root item validator adaptor against the current values at its xpath. On
    // success it clears errors under the xpath and the adaptor id. On failure it marks the item
    // invalid and, for bound controls whose logic is still valid, records a message. Any exception
    // other than one from the adaptor's execute aborts the whole validation.
    private void doItemAdaptorValidation()
            throws XFormsProcessorException
    {
        long s = System.currentTimeMillis();

        // Root xpaths, e.g. "/root", are left to doDocumentAdaptorValidation; "/root/a" and deeper
        // are handled here.
        Map xpaths = schema.getXPaths();
        Set keys = xpaths.keySet();
        AdaptorInfo adaptor;

        for (Object key : keys)
        {
            String xpath = (String) key;
            if (xpath.lastIndexOf("/") == 0)
            {
                continue;   // skip the root element
            }
            if (!(xpaths.get(xpath) instanceof ElementDecl))
            {
                continue;
            }

            try
            {
                AdaptorSpec as = AdaptorSpecBuilder.getValidatorItemSpec((ElementDecl) xpaths.get(xpath));

                if (as == null)
                {
                    continue;
                }
                ValidatorExecutor executor;

                String adaptorName = as.getAdaptor();

                try
                {
                    // now get the adaptor named in the spec
                    adaptor = context.getAdaptorContext().getAdaptor(adaptorName);
                }
                catch (AdaptorException e)
                {
                    AdaptorInfoLoggingItems info = new AdaptorInfoLoggingItems(context.getAdaptorContext().getAdaptorConfiguration(adaptorName), null, null, null);
                    DfLogger.error("com.seldevia.xforms.adaptor", new AdaptorErrorLogging(e, templateName, instanceId, xpath, info).toString(), null, null);
                    // Rethrown to the outer catch, which flags the item and wraps it, ending
                    // validation.
                    throw e;
                }

                executor =
                        new ValidatorExecutor(adaptor, as, new ChibaParameterBuilder(
                                submissionInstance), context);

                String datatype = submissionInstance.getModelItem(xpath).getDeclarationView().getDatatype();

                Vector params;
                // Parameters are collected exactly as for initializers: all node values when the
                // xpath matches several nodes, else the single node value.
                int count = submissionInstance.countNodeset(xpath);
                params = new Vector();

                // repeating element
                if (count > 1)
                {
                    // we take everything
                    Iterator nodes = submissionInstance.getPointerIterator(xpath);
                    while (nodes.hasNext())
                    {
                        Pointer p = (Pointer) nodes.next();
                        if (p != null)
                        {
                            params.add(p.getValue());
                        }
                    }
                }
                else
                {
                    // just get one single value
                    params.add(submissionInstance.getNodeValue(xpath));
                }

                boolean valid = false;
                AdaptorException exception = null;
                AdaptorInfoLoggingItems info = new AdaptorInfoLoggingItems(adaptor.getConfiguration(), as, params, null);
                try
                {
                    long ss = System.currentTimeMillis();
                    valid = executor.execute(params, datatype);
                    long ee = System.currentTimeMillis();
                    AdaptorLogging log = new AdaptorDebugLogging(this.templateName, instanceId, xpath, info);
                    DfLogger.debug("com.seldevia.xforms.adaptor", log.toString(), null, null);
                    AdaptorLogging log1 = new AdaptorDebugLogging(ee - ss, valid);
                    log1.setId(log.getId());
                    DfLogger.debug("com.seldevia.xforms.adaptor", log1.toString(), null, null);
                }
                catch (AdaptorException e)
                {
                    // An execution failure is kept rather than thrown, so the loop moves on to the
                    // next xpath after reporting it.
                    exception = e;
                    AdaptorErrorLogging log = new AdaptorErrorLogging(e, this.templateName, instanceId, xpath, info);
                    DfLogger.error("com.seldevia.xforms.adaptor", log.toString(), null, null);
                }

                if ((exception == null) && valid)
                {
                    // Both possible keys are cleared: the xpath for a value message and the
                    // adaptor id for an execution message.
                    status.removeError(xpath);
                    status.removeError(adaptor.getConfiguration().getId());

                    ModelItem item = submissionInstance.getModelItem(xpath);

                    if (item != null)
                    {
                        item.getLocalUpdateView().setDctmItemValidatorValid(true);
                    }
                }
                else
                {
                    ModelItem item;
                    item = submissionInstance.getModelItem(xpath);

                    // Validation error is only pertinent if the logic is valid
                    if ((item != null) && (item.getLocalUpdateView().isDctmLogicValid()))
                    {
                        boolean error = false;
                        item.getLocalUpdateView().setDctmItemValidatorValid(false);

                        // if control bound to the model, the error will show on the UI
                        if (boundFormControls.containsKey(item))
                        {
                            // get correspond FormControl Object, ui just retrieve attributes for display.
                            String displayName = getUIDisplayName(item);

                            if (exception != null)
                            {
                                // Execution failures are keyed by adaptor configuration id, so one
                                // failing adaptor used at several xpaths leaves a single entry
                                // holding the last message.
                                String msg = "There is an error at \"" + (displayName == null ? xpath : displayName) + "\" : " + exception.getMessage() + ". ";
                                msg += ("Unable to execute adaptor <" + adaptor.getConfiguration().getId() + ">. ");
                                msg += "Please contact your administrator or see the server logs for more information.";

                                StatusError se = new StatusError(StatusError.ErrorType.adaptor, adaptor.getConfiguration().getId(), msg);
                                status.addError(se);
                            }
                            else
                            {
                                // Values are shown to the user in display form: date as
                                // dd.MM.yyyy, dateTime as dd.MM.yyyy HH:mm:ss.
                                if (datatype.equals("date"))
                                {
                                    params = changeDateFormat(params, xpath);
                                }
                                if (datatype.equals("dateTime"))
                                {
                                    params = convertXMLDateTimeToClient(params, xpath);
                                }

                                String errorString;
                                if (displayName == null)
                                {
                                    errorString = "Data item, xpath = " + xpath + ", with value, " + params.toString() + " is invalid.";
                                }
                                else
                                {
                                    errorString = "The data in \"" + displayName + "\"" + " with value," + params.toString() + " is invalid.";
                                }

                                // Value errors are control-type and keyed by xpath, so the next
                                // successful run at this xpath removes them.
                                StatusError se = new StatusError(StatusError.ErrorType.control, xpath, errorString);
                                status.addError(se);

                                error = true;
                            }
                        }

                        // With an execution failure or an unbound item, no value message was
                        // added, so any old xpath error is removed.
                        if (!error)
                        {
                            status.removeError(xpath);
                        }

                        // Clears an execution error left by an earlier run of this adaptor when
                        // this run executed without throwing.
                        if (exception == null)
                        {
                            status.removeError(adaptor.getConfiguration().getId());        // just in case the adaptor throws error before
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Before wrapping, the item is flagged invalid unless schema validation already
                // marked its logic invalid.
                ModelItem item = submissionInstance.getModelItem(xpath);
                if ((item != null) && (item.getLocalUpdateView().isDctmLogicValid()))
                {
                    item.getLocalUpdateView().setDctmItemValidatorValid(false);
                }
                throw new XFormsProcessorException(e);
            }
        }

        long e = System.currentTimeMillis();

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("doItemAdaptorValidation takes " + (e - s) + " ms.");
        }
    }

    // converts an xml date value into the client display format
    private Vector changeDateFormat(Vector params, String xPath)
            throws ParseException
    {
        String paramVal = (String) params.get(0);
        // The "nulldate" marker and missing values are passed through untouched, as
        // convertXMLDateTimeToClient does.
        if (paramVal == null || paramVal.length() == 0 || "nulldate".equals(paramVal))
        {
            return params;
        }

        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date dt = sdf.parse(paramVal);

        sdf.applyPattern("dd.MM.yyyy");
        // The entry removed is the one equal to the node's current value, and the formatted value
        // goes to the end. For the single-value case this amounts to replacing the only parameter.
        params.remove(submissionInstance.getNodeValue(xPath));
        params.add(sdf.format(dt));

        return params;
    }

    // Converts the first parameter to dd.MM.yyyy HH:mm:ss. A 'T' after the first character selects
    // Castor's DateTime parser; anything else goes through Castor's Date. The entry equal to the
    // node's current value is removed and the formatted one appended.
    private Vector convertXMLDateTimeToClient(Vector params, String xPath)
    {
        String paramVal = (String) params.get(0);
        // Unlike changeDateFormat, an empty string is not returned here; it reaches the parsers,
        // and any exception from them leaves the list as it was.
        if (paramVal == null || "nulldate".equals(paramVal))
        {
            return params;
        }

        try
        {
            Date dt = null;
            if (paramVal.indexOf('T') > 0)
            {
                DateTime dateTime = new DateTime(paramVal);
                dt = dateTime.toDate();
            }
            else
            {
                org.exolab.castor.types.Date date = new org.exolab.castor.types.Date(paramVal);
                dt = date.toDate();
            }

            if (dt == null)
            {
                return params;
            }

            SimpleDateFormat sdf;
            sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            params.remove(submissionInstance.getNodeValue(xPath));
            params.add(sdf.format(dt));
        }
        catch (Exception e)
        {
            // unparsable values are left unchanged
        }

        return params;
    }

    // Runs the document validator adaptor declared on the root element, passing the whole instance
    // document. The outcome is recorded under the single key "document" and mirrored on the root
    // model item's validator flag. Only the first root-level xpath found is considered. Exceptions
    // other than one from execute are wrapped and end validation.
    private void doDocumentAdaptorValidation()
            throws XFormsProcessorException
    {
        long s = System.currentTimeMillis();

        Map xpaths = schema.getXPaths();
        Set keys = xpaths.keySet();
        AdaptorInfo adaptor;

        for (Object key : keys)
        {
            String xpath = (String) key;
            // Only a path whose single slash is at index 0, such as "/root", is a root element.
            if (xpath.lastIndexOf("/") != 0)
            {
                continue;   // only the root element is validated
            }
            if (!(xpaths.get(xpath) instanceof ElementDecl))
            {
                // A root entry that is not an element declaration ends the search without
                // validating anything.
                break;
            }

            try
            {
                AdaptorSpec as = AdaptorSpecBuilder.getValidatorDocumentSpec((ElementDecl) xpaths.get(xpath));

                if (as == null)
                {
                    continue;
                }

                DocumentValidatorExecutor executor;

                try
                {
                    // now get the adaptor named in the spec
                    adaptor = context.getAdaptorContext().getAdaptor(as.getAdaptor());
                }
                catch (AdaptorException e)
                {
                    AdaptorInfoLoggingItems info = new AdaptorInfoLoggingItems(context.getAdaptorContext().getAdaptorConfiguration(as.getAdaptor()), null, null, null);
                    DfLogger.error("com.seldevia.xforms.adaptor", new AdaptorErrorLogging(e, templateName, instanceId, xpath, info).toString(), null, null);
                    throw e;
                }

                executor = new DocumentValidatorExecutor(adaptor, as, new ChibaParameterBuilder(submissionInstance), context);

                boolean valid = false;
                Exception exception = null;
                String errorKey = "document";
                AdaptorInfoLoggingItems info = new AdaptorInfoLoggingItems(adaptor.getConfiguration(), as, submissionInstance.getInstanceDocument(), null);
                try
                {
                    long ss = System.currentTimeMillis();
                    // Unlike item validation, any exception from execute is caught here and turned
                    // into a validation message.
                    valid = executor.execute(submissionInstance.getInstanceDocument());
                    long ee = System.currentTimeMillis();
                    AdaptorLogging log = new AdaptorDebugLogging(this.templateName, instanceId, xpath, info);
                    DfLogger.debug("com.seldevia.xforms.adaptor", log.toString(), null, null);
                    AdaptorLogging log1 = new AdaptorDebugLogging(ee - ss, valid);
                    log1.setId(log.getId());
                    DfLogger.debug("com.seldevia.xforms.adaptor", log1.toString(), null, null);
                }
                catch (Exception e)
                {
                    exception = e;
                    AdaptorErrorLogging log = new AdaptorErrorLogging(e, this.templateName, instanceId, xpath, info);
                    DfLogger.error("com.seldevia.xforms.adaptor", log.toString(), null, null);
                }

                if (valid && (exception == null))
                {
                    status.removeError(errorKey);

                    ModelItem item = submissionInstance.getModelItem(xpath);
                    if (item != null)
                    {
                        item.getLocalUpdateView().setDctmItemValidatorValid(true);
                    }
                }
                else
                {
                    String errorString;
                    if (exception != null)
                    {
                        // The bundle message takes the adaptor id and the exception text, using
                        // the JVM default locale.
                        errorString = s_resourceBundle.getString("MSG_ERROR_DOCUMENT_VALIDATOR", Locale.getDefault(), new Object[]{adaptor.getConfiguration().getId(), exception.getMessage()});
                    }
                    else
                    {
                        errorString = "The document is invalid.";
                    }

                    StatusError se = new StatusError(StatusError.ErrorType.validation, errorKey, errorString);
                    // HTML escaping is turned off for this message when it is displayed.
                    se.setEscapeHTMLText(false);
                    status.addError(se);

                    ModelItem item = submissionInstance.getModelItem(xpath);
                    if (item != null)
                    {
                        item.getLocalUpdateView().setDctmItemValidatorValid(false);
                    }
                }
            }
            catch (Exception e)
            {
                ModelItem item = submissionInstance.getModelItem(xpath);
                if (item != null)
                {
                    item.getLocalUpdateView().setDctmItemValidatorValid(false);
                }
                throw new XFormsProcessorException(e);
            }
            // Reached after the first root entry with a validator spec has been handled, so at
            // most one document validation runs.
            break;
        }

        long e = System.currentTimeMillis();
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("doDocumentAdaptorValidation takes " + (e - s) + " ms.");
        }
    }

    // Validates a deep copy of the instance against the schema, so marker rewriting and xsi:nil
    // edits never reach the live instance. Each error at an xpath whose model item is bound and
    // still logic-valid marks that item's logic invalid with the error text. A separate message is
    // added only when the item is not relevant, because Chiba reports errors on visible controls
    // itself.
    private void processSchemaValidation()
            throws XFormsProcessorException
    {
        long s = System.currentTimeMillis();

        // handle empty date & datetime values
        Document newDocument = (Document) (submissionInstance.getInstanceDocument().cloneNode(true));

        // This JXPath context shadows the XFormsContext field for the rest of the method; every
        // xpath here is evaluated against the copy.
        JXPathContext context = JXPathContext.newContext(newDocument);

        String xPath;
        for (Object o : schema.getXPaths().keySet())
        {
            xPath = (String) o;
            // Only nillable schema paths get marker handling and xsi:nil adjustment; other
            // elements go to the validator unchanged.
            if (schema.isNillable(xPath))
            {
                // Each schema xpath can match several nodes, e.g. a repeating element, and every
                // matched element is adjusted on its own.
                Iterator it = context.iteratePointers(xPath);
                while (it.hasNext())
                {
                    Pointer pointer = (Pointer) it.next();
                    Object node = pointer.getNode();

                    if (node instanceof Element)
                    {
                        Element element = (Element) node;
                        String value = (String) pointer.getValue();

                        // Only these two marker strings are rewritten, and only when the declared
                        // built-in type matches: "nulldate" for date and dateTime, the
                        // sixteen-zero value for attachment.
                        if ("nulldate".equals(value) || "0000000000000000".equals(value))
                        {
                            String nonPredXPath = XPathUtility.normalizePath(xPath);
                            // The declaration is looked up under the normalized form of the xpath,
                            // since the raw xpath may not be a key in the schema map.
                            ElementDecl elementDecl = (ElementDecl) schema.getXPaths().get(nonPredXPath);

                            if (elementDecl != null)
                            {
                                XMLType xmlType = elementDecl.getType();
                                if (xmlType.isSimpleType())
                                {
                                    SimpleType simpleType = (SimpleType) xmlType;
                                    String simpleTypeBuiltInTypeName;

                                    // union types are resolved to their open built-in type name
                                    if (simpleType instanceof Union)
                                    {
                                        // A union is reduced to a single built-in type name
                                        // through SchemaUtility before the comparisons below.
                                        simpleTypeBuiltInTypeName = SchemaUtility.getOpenSimpleTypeBuiltInTypeName((Union) simpleType);
                                    }
                                    else
                                    {
                                        simpleTypeBuiltInTypeName = SchemaUtility.getSimpleTypeName(simpleType);
                                    }

                                    if ("dateTime".equals(simpleTypeBuiltInTypeName) || "date".equals(simpleTypeBuiltInTypeName))
                                    {
                                        if ("nulldate".equals(value))
                                        {
                                            // treat nulldate as blank date value
                                            pointer.setValue("");
                                            value = "";
                                        }
                                    }
                                    else if ("attachment".equals(simpleTypeBuiltInTypeName))
                                    {
                                        if ("0000000000000000".equals(value))
                                        {
                                            pointer.setValue("");
                                            value = "";
                                        }
                                    }
                                }
                            }
                        }

                        // xsi:nil should be true for blank date, attachment and repeating attribute
                        if (value == null || value.length() == 0)
                        {
                            // Java allows to set any attributes without namespace definition.
                            element.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:nil", "true");
                        }
                        else
                        {
                            if (element.hasAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))
                            {
                                // xsi:nil should not exist when there is value on the repeating attribute
                                // Java allows to remove any attributes without namespace definition.
                                element.removeAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil");
                            }
                        }
                    }
                }
            }
        }

        // Validation is against the adjusted copy, so the error xpaths name nodes by their place
        // in the instance, which is why they can be used to look up live model items.
        Set errors = schema.validate(newDocument);

        ModelItem item;
        ValidatorError ve;

        for (Object error : errors)
        {
            ve = (ValidatorError) error;

            if ((ve.getXPath() != null) && (ve.getXPath().length() > 0))
            {
                item = submissionInstance.getModelItem(ve.getXPath());
                // Errors on unbound items, or on items already logic-invalid, are dropped without
                // changing any flag.
                if ((item != null) && (item.getLocalUpdateView().isDctmLogicValid() && (boundFormControls.containsKey(item))))
                {
                    // The validator's exception text becomes the item's logic error, which the
                    // control displays.
                    invalidateDctmLogic(item, ve.getException().getMessage());

                    if (!item.getLocalUpdateView().isLocalRelevant())
                    {
                        // model item not relevant means UIControl not visible, in this case,
                        // add error here. Otherwise, the error added by chiba processor will
                        // take care of error on visible controls because the control have
                        // reference to @model item@
                        String displayName = getUIDisplayName(item);

                        if (displayName == null)
                        {
                            // Without a bound control label or id, the node name is used, e.g. an
                            // element named amount gives "The value for "amount" ...".
                            displayName = item.getNode().getNodeName();
                        }
                        String errorString =
                                "The value for \"" + displayName + "\" is not visible and is invalid.";

                        // Keyed by the error xpath, so the next run where that xpath passes
                        // validation leaves the error to be cleared by another step using the same
                        // key.
                        StatusError se =
                                new StatusError(StatusError.ErrorType.control, ve.getXPath(),
                                        errorString);
                        status.addError(se);
                    }
                }
            }
        }

        errors.clear();
        errors = null;

        long e = System.currentTimeMillis();
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("processSchemaValidation takes " + (e - s) + " ms.");
        }
    }

    // Returns the label of one control bound to the item, falling back to its id when the label is
    // empty, or null when no control is bound. The set is a HashSet, so with several bound
    // controls which one supplies the name is not fixed.
    private String getUIDisplayName(ModelItem item)
    {
        String displayName = null;

        Set set = boundFormControls.getFormControlSet(item);

        if ((set != null) && (set.size() != 0))
        {
            AbstractFormControl fc = (AbstractFormControl) set.iterator().next();
            displayName = fc.getLabel();
            if ((displayName == null) || (displayName.length() == 0))
            {
                displayName = fc.getId();
            }
        }
        return displayName;
    }

    // With any set, adds one control error keyed and worded "MSG_ERR_FORM_INVALID" as soon as the
    // first invalid model item is found, and returns. Otherwise, and whenever any is false, the
    // key is removed, so callers can clear the form-level error without scanning.
    void processChibaLayerErrors(boolean any)
    {
        String key = "MSG_ERR_FORM_INVALID";

        if (any)
        {
            Iterator it = submissionInstance.iterateModelItems();
            ModelItem item;
            while (it.hasNext())
            {
                item = (ModelItem) it.next();
                if (!item.isValid())
                {
                    StatusError se =
                            new StatusError(StatusError.ErrorType.control, key, key);
                    status.addError(se);
                    return;
                }
            }
        }
        status.removeError(key);
    }

    // Marks the item's logic invalid and stores the text shown for it. Item adaptor validation
    // then skips this item, because it reports only while logic is valid.
    private void invalidateDctmLogic(ModelItem item, String errorText)
    {
        if (item != null)
        {
            item.getLocalUpdateView().setDctmLogicValid(false);
            item.setDctmLogicError(errorText);
        }
    }

    public Schema getSchema()
    {
        return schema;
    }

    public Status getStatus()
    {
        return status;
    }

    // monitor the bound node change then modify the control value.
    // the modification will be caught by the control's event listener.
    // trigger & trigger structure related controls are treated differently
    // keep an internal list to prevent any duplicate firing
    private void addValueChangedActionToControl(String xpath)
    {
        // Null or empty xpaths are ignored, so callers may pass unresolved dependency strings.
        if ((xpath == null) || (xpath.length() <= 0))
        {
            return;
        }

        ModelItem item = submissionInstance.getModelItem(xpath);

        if (item == null)
        {
            StatusError err = new StatusError(StatusError.ErrorType.control, xpath, xpath + " doesn't exist!");
            status.addError(err);
            return;
        }
        status.removeError(xpath);

        // No bound control means the item only feeds calculations; nothing is attached and no
        // error is recorded.
        Set set = boundFormControls.getFormControlSet(item);
        if (set != null)
        {
            Object o;
            Iterator it = set.iterator();
            while (it.hasNext())
            {
                o = it.next();
                try
                {
                    addValueChangedActionToControl((AbstractFormControl) o);
                }
                catch (XFormsException e)
                {
                    LOGGER.error(e);
                }
            }
        }
    }

    // Walks the whole document for bound controls each time and returns those whose location path
    // equals the xpath string. An empty or null xpath returns an empty list without walking.
    private List<AbstractFormControl> getFormControls(String xpath)
    {
        List formControls = new ArrayList();

        if ((xpath == null) || (xpath.length() <= 0))
        {
            return formControls;
        }

        NodeIterator nodeIterator = getDataBoundControlIterator();

        Node n;
        AbstractFormControl formControl;
        while ((n = nodeIterator.nextNode()) != null)
        {
            Object userData = ((NodeImpl) n).getUserData();
            formControl = (AbstractFormControl) userData;
            if (xpath.equals(formControl.getLocationPath())) {
                formControls.add(formControl);
            }
        }
        return formControls;
    }

    // Registers the control as dependent and makes sure it carries an xforms:action that fires on
    // xforms-value-changed. When the control already declares that event, its existing action
    // child is reused; otherwise a new one is appended and Chiba initializes it so it becomes
    // live. Repeated controls also get a copy in the repeat prototype so later repeat items carry
    // it.
    private void addValueChangedActionToControl(AbstractFormControl formControl)
            throws XFormsException
    {
        this.dependentFormControls.put(formControl.getId(), formControl);
        ElementImpl formControlElement = (ElementImpl) formControl.getElement();

        Element actionElement;

        String event = formControl.getAction();

        if ((event != null) && event.equals("xforms-value-changed"))
        {
            // action element already exists
            actionElement =
                    DOMUtility.getChild(formControlElement, "http://www.w3.org/2002/xforms",
                            "action");
        }
        else
        {
            Document document = formControlElement.getOwnerDocument();
            actionElement =
                    document.createElementNS("http://www.w3.org/2002/xforms",
                            "action");
            // The event attribute goes in the XML Events namespace with the "ev" prefix, which is
            // how the XForms action element is tied to the event.
            actionElement.setAttributeNS("http://www.w3.org/2001/xml-events",
                    "ev:event",
                    "xforms-value-changed");
            formControlElement.appendChild(actionElement);

            // Without this call the appended element would be plain DOM and Chiba would never run
            // it.
            Initializer.initializeActionElements(formControl.getModel(), formControlElement, null);
        }

        // repeated element, need to add to the template
        if (formControl.isRepeated())
        {
            // get RepeatItem
            RepeatItem currRepeatItem =
                    (RepeatItem) formControl.getModel().getContainer().lookup(
                            formControl.getRepeatItemId());

            if (currRepeatItem != null)
            {
                Repeat currRepeat = currRepeatItem.getRepeat();

                Element prototypeElement = currRepeat.getPrototype();
                NodeList nodeList = prototypeElement.getChildNodes();

                // Only direct children of the prototype are searched, and the first element whose
                // id equals the control's original id receives the copy.
                int len = nodeList.getLength();

                int i = 0;
                Node node;
                Element element;
                Attr attr;
                String id;
                while (i < len)
                {
                    node = nodeList.item(i);
                    i++;

                    if (node.getNodeType() != Node.ELEMENT_NODE)
                    {
                        continue;
                    }

                    element = (Element) node;

                    attr = element.getAttributeNode("id");
                    if (attr != null)
                    {
                        id = attr.getNodeValue();

                        if ((id != null) && id.equals(formControl.getOriginalId()))
                        {
                            // add action
                            element.appendChild(actionElement.cloneNode(true));

                            break;
                        }
                    }
                }
            }
        }
    }

    // Ids of controls marked dependent. The set is a live view of the Hashtable keys, so it
    // changes on the next rebuild.
    public Set<String> getDependencyControlIdSet()
    {
        return this.dependentFormControls.keySet();
    }

    // Holds model item to bound control sets. A control bound to the same item twice appears once,
    // and the same control can sit under several items.
    class BoundFormControlMap
    {
        /**
         * maps between ModelItem and Set (FormControl bounding to the ModelItem)
         */
        private Map<ModelItem, Set<AbstractFormControl>> controlMap;

        public BoundFormControlMap()
        {
            controlMap = new Hashtable<ModelItem, Set<AbstractFormControl>>();
        }

        public void addControl(ModelItem modelItem, AbstractFormControl formControl)
        {
            if (controlMap.containsKey(modelItem))
            {
                Set set = controlMap.get(modelItem);

                if (!set.contains(formControl))
                {
                    set.add(formControl);
                }
            }
            else
            {
                Set set = new HashSet();
                controlMap.put(modelItem, set);
                set.add(formControl);
            }
        }

        /**
         * Returns the live set held in the map, or null when the item has no bound control.
         */
        public Set<AbstractFormControl> getFormControlSet(ModelItem modelItem)
        {
            if (controlMap.containsKey(modelItem))
            {
                return controlMap.get(modelItem);
            }
            else
            {
                return null;
            }
        }

        public boolean containsKey(ModelItem modelItem)
        {
            // The null guard is needed because Hashtable.containsKey throws NullPointerException
            // for a null key.
            if (modelItem == null)
            {
                return false;
            }

            return controlMap.containsKey(modelItem);
        }
    }

    // Holds dynamic models by model id. The first model added under an id is kept and later ones
    // with the same id are ignored. Iteration order is unspecified.
    class DynamicModelMap
    {
        /**
         * maps between modelId and DynamicModel element
         */
        private Map<String, DynamicModel> modelMap;

        public DynamicModelMap()
        {
            modelMap = new Hashtable<String, DynamicModel>();
        }

        /**
         * A duplicate id is silently dropped, so the caller's model is then not in the map.
         */
        public void addDynamicModel(DynamicModel model)
        {
            if (!modelMap.containsKey(model.getModelId()))
            {
                modelMap.put(model.getModelId(), model);
            }
        }

        public void removeDynamicModel(DynamicModel model)
        {
            if (modelMap.containsKey(model.getModelId()))
            {
                modelMap.remove(model.getModelId());
            }
        }

        public DynamicModel getDynamicModelByModelId(String modelId)
        {
            if (modelMap.containsKey(modelId))
            {
                return modelMap.get(modelId);
            }
            else
            {
                return null;
            }
        }

        public boolean hasAnyDynamicModel()
        {
            return modelMap.size() > 0;
        }

        public boolean containsModelId(String modelId)
        {
            return modelMap.containsKey(modelId);
        }

        public boolean containsModel(DynamicModel model)
        {
            return modelMap.containsValue(model);
        }

        /**
         * Removing through this iterator removes the model from the map, which the init methods
         * rely on to drop failed models.
         */
        public Iterator<DynamicModel> getDynamicModelIterator()
        {
            return modelMap.values().iterator();
        }
    }

    /************
     * logic for building dependency graph
     ************/

    private void buildDependencyGraph()
            throws XFormsProcessorException
    {
        this.container = this.submissionInstance.getContainerObject();

        m_XFormsDependencyGraph = new XFormsDependencyGraph();

        // get all UI controls from container;
        Map<String,AbstractUIElement> uiElements = container.getUIElements();
        m_uiControlMap = this.getUIControls(uiElements);

        m_bindIdToUIElementMap = this.buildBindIdToUIControlMap(m_uiControlMap);

        // The two lookup maps must exist before the per-control loop, since every helper below
        // resolves xpaths through bind ids to UI elements.
        m_xpathToBindIdMap = this.buildXPathToBindIdMap();

        AbstractUIElement control;
        for (Object o : m_uiControlMap.keySet()) {
            control = m_uiControlMap.get(o);

            if (control instanceof Trigger)
            {
                // build dependencies between Trigger/Trigger structure control and boundless controls
                buildDependencyOnTriggers(control);
            }

            if (control instanceof IContextAwareControl)
            {
                // build dependencies between any boundless controls and TABLE/TR.
                buildDependencyOnBoundlessElements(control);
            }

            // build dependencies between UI adaptors and controls
            buildDependencyOnUIAdaptors(control);

            // These three cases exclude each other; the trigger, context-aware and UI-adaptor
            // steps above apply to every control regardless.
            if (control instanceof ContextAwareInvocator)
            {
                // build dependencies between the invocator and the controls its inputs and scopes refer to
                buildDependencyOnInvocator((ContextAwareInvocator) control);
            }
            else if ((control instanceof AttachmentControl) || (control instanceof TaskAttachmentList) || (control instanceof TaskCommentsControl))
            {
                // Attachment, task attachment list and task comments controls get an edge to
                // themselves.
                m_XFormsDependencyGraph.addEdge(control.getId(), control.getId());
            }
            else if (control instanceof BoundElement)
            {
                buildDependencyOnDataAdaptors((BoundElement) control);
            }
        }

        // build dependencies among bound elements like group/repeat/bind
        buildDependencyOnBoundElements();

        // graph is completed
        if (LOGGER.isDebugEnabled())
        {
            m_XFormsDependencyGraph.printGraph();
        }
    }

    // Each input and scope whose value is a reference is resolved to the form controls bound at
    // that xpath, and each such control gets an edge into the invocator. Literal parameters add
    // nothing.
    private void buildDependencyOnInvocator(ContextAwareInvocator invocator)
    {
        List<ContextAwareInvocator.InputParameter> inputs = invocator.getInputs();
        Set<AbstractFormControl> controls;
        for (ContextAwareInvocator.InputParameter param : inputs) {
            if (param.isReferredValue())
            {
                controls = this.getControlSetByXPath(param.getValue());
                for (AbstractFormControl c : controls) {
                    m_XFormsDependencyGraph.addEdge(c.getId(), invocator.getId());
                }
            }
        }

        List<ContextAwareInvocator.Parameter> scopes = invocator.getScopes();
        for (ContextAwareInvocator.Parameter scope : scopes) {
            if (scope.isReferredValue())
            {
                controls = this.getControlSetByXPath(scope.getValue());
                for (AbstractFormControl c : controls) {
                    m_XFormsDependencyGraph.addEdge(c.getId(), invocator.getId());
                }
            }
        }
    }

    // Adds an edge from the control to the id found by getEventTargetControl; any exception is
    // logged and no edge is added.
    private void buildDependencyOnTarget(AbstractUIElement control)
    {
        try
        {
            String target = getEventTargetControl(control);
            m_XFormsDependencyGraph.addEdge(control.getId(), target);
        }
        catch (Exception e)
        {
            LOGGER.error("Error occurs during buildGraphOnTaskList() ", e);
        }
    }

    // Keeps only entries whose element the factory recognizes as a control element, under the same
    // keys as the container map.
    private Map<String, AbstractUIElement> getUIControls(Map<String, AbstractUIElement> controls)
    {
        Map<String, AbstractUIElement> uiControls = new Hashtable<String, AbstractUIElement>();

        AbstractUIElement uiElement;
        Element element;
        for (Object o : controls.keySet()) {
            uiElement = controls.get(o);
            element = uiElement.getElement();
            if (DctmXFormsElementFactory.isControlElement(element))
            {
                uiControls.put((String) o, uiElement);
            }
        }
        return uiControls;
    }

    // For a bound element whose schema declaration has a data-source spec, each reference input
    // xpath is mapped through bind ids to the UI elements bound there, and edges point from them
    // to the element's table parent, or to the element itself when it has none. A bind id with no
    // UI elements becomes the source itself. Exceptions are logged and stop this element only.
    private void buildDependencyOnDataAdaptors(BoundElement bElement)
    {
        XFormsElement tableParent = XFormsUtility.getTableParent(bElement);

        try
        {
            if ((bElement != null) && bElement.isBound())
            {
                Map xpaths = this.schema.getXPaths();

                String xPath = bElement.getLocationPath();

                if (xPath != null)
                {
                    // Declarations are looked up under the normalized path, so a location path
                    // with positions still finds the element's declaration.
                    ElementDecl elementDecl = (ElementDecl) xpaths.get(XPathUtility.normalizePath(xPath));

                    if (elementDecl != null)
                    {
                        AdaptorSpec as = AdaptorSpecBuilder.getDataSourceItemSpec(elementDecl);
                        if (as != null)
                        {
                            Map<String, AdaptorInput> inputMap = as.getInputs();

                            Collection<AdaptorInput> adaptorInputs = inputMap.values();

                            for (AdaptorInput adaptorInput : adaptorInputs) {
                                String name = adaptorInput.getValue();

                                if ((adaptorInput.isReference()) && (name != null) && (name.length() != 0))
                                {
                                    List bindIds = this.m_xpathToBindIdMap.get(name);
                                    if (bindIds != null)
                                    {
                                        for (Object id : bindIds) {
                                            String bindId = (String) id;
                                            if (bindId != null)
                                            {
                                                List<AbstractUIElement> al = m_bindIdToUIElementMap.get(bindId);
                                                if (al != null)
                                                {
                                                    for (AbstractUIElement btmp : al) {
                                                        m_XFormsDependencyGraph.addEdge(btmp.getId(), tableParent != null
                                                                ? tableParent.getId() : bElement.getId());
                                                    }
                                                }
                                                else
                                                {
                                                    m_XFormsDependencyGraph.addEdge(bindId, tableParent != null
                                                            ? tableParent.getId() : bElement.getId());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Error occurs during buildGraphOnDataAdaptors() ", e);
        }
    }

    // group and repeats can be bounded one way or another.
    // if for UI rendering purpose, not necessarily need to check group/repeat -- so far, we don't build them into graph.
    private void buildDependencyOnBoundElements()
    {
        try
        {
            Vector vertices;

            MainDependencyGraph md = ((Model) ((ElementImpl) submissionModel).getUserData()).getMainGraph();

            if (md != null)
            {
                vertices = md.getVertices();

                Vertex vertex;
                List filterList;
                for (Object o : vertices) {
                    vertex = (Vertex) o;

                    // The vertex's instance node is turned into an xpath and normalized so it
                    // matches bind location paths.
                    String xPath = XPathUtility.normalizePath(XPathUtility.getXPath(vertex.getInstanceNode()));

                    List bindIds = m_xpathToBindIdMap.get(xPath);

                    if (bindIds != null)
                    {
                        for (Object id : bindIds) {
                            String bindId = (String) id;
                            if (bindId != null)
                            {
                                filterList = m_bindIdToUIElementMap.get(bindId);

                                if (filterList != null)
                                {
                                    buildGraph(filterList, vertex.getDepList());
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Error occurs during buildGraphOnBoundElements() ", e);
        }
    }

    // Reads the control's direct action and setvalue children. Insert or delete points to the
    // table parent, or else to the first Repeat bound to the insert or delete bind. Recalculate
    // points to every UI element bound through a bind with a calculate. setvalue points to every
    // element bound through its bind, or their table parents.
    private void buildDependencyOnTriggers(AbstractUIElement control)
    {
        try
        {
            Element element = control.getElement();

            Element action =
                    DOMUtility.getChild(element, "http://www.w3.org/2002/xforms",
                            "action");

            Element setvalue =
                    DOMUtility.getChild(element, "http://www.w3.org/2002/xforms",
                            "setvalue");

            if (action != null)
            {
                Element insertElement =
                        DOMUtility.getChild(action, "http://www.w3.org/2002/xforms",
                                "insert");
                Element deleteElement =
                        DOMUtility.getChild(action, "http://www.w3.org/2002/xforms",
                                "delete");

                DOMUtility.getChild(action, "http://www.w3.org/2002/xforms",
                        "toggle");

                Element recalculateElement =
                        DOMUtility.getChild(action, "http://www.w3.org/2002/xforms",
                                "recalculate");

                if ((insertElement != null) || (deleteElement != null))
                {
                    // When both are present, insert is used and delete is ignored.
                    Element insertOrDeleteElement = insertElement != null ? insertElement : deleteElement;
                    XFormsElement tableParent = XFormsUtility.getTableParent(control);

                    if (tableParent != null)
                    {
                        m_XFormsDependencyGraph.addEdge(control.getId(), tableParent.getId());
                    }
                    else
                    {
                        // getAttributeNS returns an empty string when the attribute is absent, so
                        // the length check covers a missing bind.
                        String bindId =
                                insertOrDeleteElement.getAttributeNS("http://www.w3.org/2002/xforms",
                                        "bind");

                        if ((bindId != null) && (bindId.length() != 0))
                        {
                            List filterList = m_bindIdToUIElementMap.get(bindId);

                            if (filterList != null)
                            {
                                AbstractUIElement afc;
                                for (Object o : filterList) {
                                    afc = (AbstractUIElement) o;
                                    if ((afc != null) && (afc instanceof Repeat))
                                    {
                                        // only the first repeat is linked
                                        m_XFormsDependencyGraph.addEdge(control.getId(), afc.getId());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // recalculate will update all elements which have bind on the form
                // there is no way to specify the specific node.
                if (recalculateElement != null)
                {
                    // Recalculate names no node, so every bind that has UI elements is checked and
                    // only those with a calculate contribute edges.
                    Iterator it = m_bindIdToUIElementMap.keySet().iterator();
                    String bindId;
                    while (it.hasNext())
                    {
                        bindId = (String) it.next();
                        XFormsElement xe = container.lookup(bindId);

                        List filterList = m_bindIdToUIElementMap.get(bindId);

                        if ((xe != null) && (xe instanceof Bind) && (filterList != null))
                        {
                            if (((Bind) xe).hasCalculate())
                            {
                                for (int i = 0; i < filterList.size(); i++)
                                {
                                    AbstractUIElement afc = (AbstractUIElement) filterList.get(i);
                                    XFormsElement p = XFormsUtility.getTableParent(afc);

                                    m_XFormsDependencyGraph.addEdge(control.getId(), p != null ? p.getId() : afc
                                            .getId());
                                }
                            }
                        }
                    }
                }
            }

            if (setvalue != null)
            {
                String bindId =
                        setvalue.getAttributeNS("http://www.w3.org/2002/xforms",
                                "bind");

                if ((bindId != null) && (bindId.length() != 0))
                {
                    List filterList = m_bindIdToUIElementMap.get(bindId);

                    if (filterList != null)
                    {
                        AbstractUIElement afc;
                        for (Object o : filterList) {
                            afc = (AbstractUIElement) o;
                            XFormsElement tableParent = XFormsUtility.getTableParent(afc);
                            m_XFormsDependencyGraph.addEdge(control.getId(), tableParent != null
                                    ? tableParent.getId() : afc.getId());
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Error occurs during buildGraphOnTriggers() ", e);
        }
    }

    // Collects the ref xpaths of the control's adaptor inputs and maps them through bind ids to
    // the UI elements bound there. Each such element gets an edge into the control's table parent
    // or the control. A bind id with no UI elements becomes the edge source itself.
    private void buildDependencyOnUIAdaptors(AbstractUIElement control)
    {
        try
        {
            XFormsElement tableParent = XFormsUtility.getTableParent(control);

            List<String> xPaths = this.getXPathForAdaptorInputs(control);

            for (String xPath : xPaths) {
                List bindIds = this.m_xpathToBindIdMap.get(xPath);

                if (bindIds != null)
                {
                    for (Object id : bindIds) {
                        String bindId = (String) id;
                        if (bindId != null)
                        {
                            List filterList = this.m_bindIdToUIElementMap.get(bindId);
                            if (filterList != null)
                            {
                                for (Object o : filterList) {
                                    AbstractUIElement uiElement = (AbstractUIElement) o;
                                    this.m_XFormsDependencyGraph.addEdge(uiElement.getId(), tableParent != null
                                            ? tableParent.getId() : control.getId());
                                }
                            }
                            else
                            {
                                this.m_XFormsDependencyGraph.addEdge(bindId, tableParent != null ? tableParent.getId() : control.getId());
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Error occurs during buildGraphOnUIAdaptors() ", e);
        }
    }

    // Collects the UI elements bound at every xpath referenced by the hidden and readonly
    // expressions, and points each into the container that must refresh. A ContextAwareCase uses
    // its parent object; other controls use their table parent, or the control itself when there
    // is none. Literal "true" or "false" expressions reference nothing and are skipped.
    private void buildDependencyOnBoundlessElements(AbstractUIElement control)
    {
        try
        {
            XFormsElement tableParent;
            List<AbstractUIElement> filterList = new Vector<AbstractUIElement>();

            // a context aware case depends on its parent object instead of a table parent
            if (control instanceof ContextAwareCase)
            {
                tableParent = control.getParentObject();
            }
            else
            {
                tableParent = XFormsUtility.getTableParent(control);
            }

            String hiddenExpr = ((IContextAwareControl) control).getHiddenExpression();
            String disabledExpr = ((IContextAwareControl) control).getReadonlyExpression();

            if ((hiddenExpr != null) && !hiddenExpr.equals("true") && !hiddenExpr.equals("false"))
            {
                // The xpaths referenced by the expression are extracted with Chiba's graph helper
                // and then resolved like bind locations.
                List hiddenxPaths = MainDependencyGraph.getXPathRefXPaths(hiddenExpr);

                for (Object o : hiddenxPaths) {
                    String hiddenxPath = (String) o;
                    List bindIds = m_xpathToBindIdMap.get(hiddenxPath);
                    if (bindIds != null)
                    {
                        for (Object id : bindIds) {
                            String bindId = (String) id;
                            if (bindId != null)
                            {
                                List filters = m_bindIdToUIElementMap.get(bindId);
                                if (filters != null)
                                {
                                    filterList.addAll(filters);
                                }
                            }
                        }
                    }
                }
            }

            if ((disabledExpr != null) && !disabledExpr.equals("true") && !disabledExpr.equals("false"))
            {
                List disabledxPaths = MainDependencyGraph.getXPathRefXPaths(disabledExpr);

                for (Object o : disabledxPaths) {
                    String disabledxPath = (String) o;
                    List bindIds = m_xpathToBindIdMap.get(disabledxPath);
                    if (bindIds != null)
                    {
                        for (Object id : bindIds) {
                            String bindId = (String) id;
                            if (bindId != null)
                            {
                                List filters = m_bindIdToUIElementMap.get(bindId);
                                if (filters != null)
                                {
                                    filterList.addAll(filters);
                                }
                            }
                        }
                    }
                }
            }

            // An element referenced by both expressions appears twice in the list and so gets its
            // edge added twice.
            for (AbstractUIElement afc : filterList) {
                m_XFormsDependencyGraph.addEdge(afc.getId(), tableParent != null ? tableParent.getId()
                        : control.getId());
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Error occurs during buildGraphOnBoundlessElements() ", e);
        }
    }

    // Returns the ref attribute of every input element under each datasource of the adaptor
    // element inside the control's xforms:extension. Empty refs are omitted. Without an extension
    // the list is empty, and an exception returns whatever was gathered so far.
    private List<String> getXPathForAdaptorInputs(AbstractUIElement control)
    {
        Vector<String> xpaths = new Vector<String>();
        Element controlElement = control.getElement();

        try
        {
            NodeList inputs;
            Node n;
            int length;
            Element dataSource;
            List dataSources;
            Element adaptorNode;
            Element extensionElement;

            extensionElement = DOMUtility.getChild(controlElement,
                            "http://www.w3.org/2002/xforms",
                            "extension");

            if (extensionElement == null)
            {
                return xpaths;
            }

            adaptorNode = DOMUtility.getChild(extensionElement,
                            "http://www.seldevia.com/schemas/xforms",
                            "adaptor");

            if (adaptorNode != null)
            {
                dataSources = DOMUtility.getChildren(adaptorNode,
                                "http://www.seldevia.com/schemas/xforms",
                                "datasource");

                for (Object o : dataSources) {
                    dataSource = (Element) o;
                    // getElementsByTagNameNS finds input elements at any depth under the
                    // datasource, not only direct children.
                    inputs =
                            dataSource.getElementsByTagNameNS(
                                    "http://www.seldevia.com/schemas/xforms",
                                    "input");

                    length = inputs.getLength();
                    for (int j = 0; j < length; j++)
                    {
                        n = inputs.item(j);
                        if (n.getNodeType() == Node.ELEMENT_NODE)
                        {
                            String ref = ((Element) n).getAttribute("ref");

                            if ((ref != null) && (ref.length() != 0))
                            {
                                xpaths.add(ref);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // ignored, the xpaths collected so far are returned
        }
        return xpaths;
    }

    // For each source element and each vertex, the vertex node's bind ids give target UI elements,
    // and an edge goes from the source to each target or its table parent. Nested binds under that
    // bind are followed through buildGraphOnBind. When the vertex has its own dependents, the walk
    // repeats with the targets as new sources, so edges follow dependency chains to their end.
    private void buildGraph(List filterList, Vector vertices)
    {
        for (Object filter : filterList) {
            AbstractUIElement first = (AbstractUIElement) filter;

            Enumeration e = vertices.elements();
            while (e.hasMoreElements())
            {
                Vertex vertex = (Vertex) e.nextElement();

                Vector depList = vertex.getDepList();

                String xPath = XPathUtility.normalizePath(XPathUtility.getXPath(vertex.getInstanceNode()));

                List bindIds = m_xpathToBindIdMap.get(xPath);
                if (bindIds != null)
                {
                    for (Object id : bindIds) {
                        String bindId = (String) id;
                        if (bindId != null)
                        {
                            List<AbstractUIElement> al = m_bindIdToUIElementMap.get(bindId);
                            if (al != null)
                            {
                                for (AbstractUIElement second : al) {
                                    XFormsElement p = XFormsUtility.getTableParent(second);
                                    m_XFormsDependencyGraph.addEdge(first.getId(), p != null ? p.getId() : second
                                            .getId());
                                }

                                // Child binds inherit the targets as their sources, so controls
                                // bound through nested binds are linked as well.
                                XFormsElement bElement = container.lookup(bindId);
                                if (bElement != null)
                                {
                                    List children = DOMUtility.getChildren(bElement.getElement(),
                                            "http://www.w3.org/2002/xforms", "bind");

                                    if (children != null)
                                    {
                                        for (Object child : children) {
                                            Element c = (Element) child;
                                            buildGraphOnBind(al, c.getAttribute("id"));
                                        }
                                    }
                                }
                            }

                            // The recursion goes one dependency level deeper, using the UI
                            // elements of this bind as sources.
                            if (depList.size() != 0)
                            {
                                List l = m_bindIdToUIElementMap.get(bindId);

                                if (l != null)
                                {
                                    buildGraph(l, depList);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Links the given sources to the UI elements of a bind and then walks its child binds. A bind
    // with its own UI elements becomes the source for its children; one without passes the sources
    // down unchanged. E.g. sources [x], bind B with [y], and child C with [z] give x→y and then
    // y→z.
    private void buildGraphOnBind(List<AbstractUIElement> filterList, String bindId)
    {
        // Blank bind ids, as from a child bind without an id attribute, end the walk for that
        // branch.
        if ((bindId == null) || (bindId.length() == 0) || (filterList == null))
        {
            return;
        }

        XFormsElement bElement = container.lookup(bindId);

        if (bElement == null)
        {
            return;
        }

        List children = DOMUtility.getChildren(bElement.getElement(), "http://www.w3.org/2002/xforms", "bind");

        List bindFilterList = m_bindIdToUIElementMap.get(bindId);

        if ((bindFilterList != null) && (!bindFilterList.isEmpty()))
        {
            for (Object o : bindFilterList) {
                AbstractUIElement element = (AbstractUIElement) o;
                XFormsElement p = XFormsUtility.getTableParent(element);

                for (int j = 0; j < filterList.size(); j++)
                {
                    AbstractUIElement first = filterList.get(j);
                    m_XFormsDependencyGraph.addEdge(first.getId(), p != null ? p.getId() : element.getId());
                }
            }

            if (children != null)
            {
                for (Object child : children) {
                    Element c = (Element) child;
                    buildGraphOnBind(bindFilterList, c.getAttribute("id"));
                }
            }
        }
        else
        {
            if (children != null)
            {
                for (Object child : children) {
                    Element c = (Element) child;
                    buildGraphOnBind(filterList, c.getAttribute("id"));
                }
            }
        }
    }

    // Groups bound UI elements by binding id, keeping each element once per id. Elements without a
    // binding id, and unbound UI elements, are left out.
    private Map<String, List<AbstractUIElement>> buildBindIdToUIControlMap(Map<String, AbstractUIElement> uiControlMap)
    {
        BoundElement control;
        String bindId;

        Map<String, List<AbstractUIElement>> map = new Hashtable<String, List<AbstractUIElement>>();

        for (Object o : uiControlMap.values()) {
            AbstractUIElement uiElement = (AbstractUIElement) o;
            if (uiElement instanceof BoundElement)
            {
                control = (BoundElement) uiElement;

                bindId = control.getBindingId();

                if (bindId != null)
                {
                    if (!map.containsKey(bindId))
                    {
                        Vector<AbstractUIElement> v = new Vector<AbstractUIElement>();
                        v.add(uiElement);
                        map.put(bindId, v);
                    }
                    else if (!map.get(bindId).contains(uiElement))
                    {
                        map.get(bindId).add(uiElement);
                    }
                }
            }
        }
        return map;
    }

    // Maps each bind location path to the ids of the binds declared on it, across every model of
    // the container, without duplicates. E.g. binds "b1" and "b2" both on "/data/x" give "/data/x"
    // → ["b1","b2"].
    private Map<String, List<String>> buildXPathToBindIdMap()
    {
        Hashtable<String, List<String>> xpathToBindIdMap = new Hashtable<String, List<String>>();

        List bindings;
        List<String> l;
        Iterator itB;
        Iterator it = container.getModels().iterator();
        while (it.hasNext())
        {
            Model model = (Model) it.next();

            bindings = model.getBindings();

            itB = bindings.iterator();

            while (itB.hasNext())
            {

                Bind bind = (Bind) itB.next();

                String locationPath = bind.getLocationPath();

                String bindId = bind.getId();

                if ((locationPath != null) && (bindId != null))
                {
                    l = xpathToBindIdMap.get(locationPath);
                    if (l == null)
                    {
                        l = new ArrayList<String>();
                        l.add(bindId);
                    }
                    else
                    {
                        if (!l.contains(bindId))
                        {
                            l.add(bindId);
                        }
                    }
                    // The same list object is stored again for a known path, so the put only
                    // matters the first time a path is seen.
                    xpathToBindIdMap.put(locationPath, l);
                }
            }
        }
        return xpathToBindIdMap;
    }

    // Gives the id to refresh when the element acts: its table parent's id, or for a
    // ContextAwareCase its parent object's id. With neither, it reads the xforms target attribute
    // of the dispatch inside the element's xforms:action. The result is null when there is no
    // action child.
    public static String getEventTargetControl(AbstractUIElement uiElement)
    {
        String target = null;
        XFormsElement tableParent;

        // a context aware case uses its parent object instead of a table parent
        if (uiElement instanceof ContextAwareCase)
        {
            tableParent = uiElement.getParentObject();
        }
        else
        {
            tableParent = XFormsUtility.getTableParent(uiElement);
        }

        if (tableParent == null)
        {
            Element d_el;
            Element a_el =
                    DOMUtility.getChild(uiElement.getElement(), "http://www.w3.org/2002/xforms",
                            "action");

            if (a_el != null)
            {
                d_el =
                        DOMUtility.getChild(a_el, "http://www.w3.org/2002/xforms", "dispatch");
                target =
                        d_el.getAttributeNS("http://www.w3.org/2002/xforms",
                                "target");
            }
        }
        else
        {
            target = tableParent.getId();
        }
        return target;
    }

    public XFormsDependencyGraph getXFormsDependencyGraph()
    {
        return m_XFormsDependencyGraph;
    }

    // Resolves an xpath through its bind ids to the form controls bound there; other UI elements
    // are left out. The map fields are only filled by buildDependencyGraph, so this works only
    // after that has run.
    public Set<AbstractFormControl> getControlSetByXPath(String xpath)
    {
        Set<AbstractFormControl> controlSet = new HashSet<AbstractFormControl>();

        if (m_xpathToBindIdMap.containsKey(xpath))
        {
            List<String> bindIds = m_xpathToBindIdMap.get(xpath);

            for (String bindId : bindIds) {
                if (m_bindIdToUIElementMap.containsKey(bindId))
                {
                    List<AbstractUIElement> uiElements = m_bindIdToUIElementMap.get(bindId);

                    for (AbstractUIElement uiElement : uiElements) {
                        if (uiElement instanceof AbstractFormControl)
                        {
                            controlSet.add((AbstractFormControl) uiElement);
                        }
                    }
                }
            }
        }
        return controlSet;
    }

    // Passes the new context to the schema, but only for a DocbaseSchema with a Docbase or null
    // context, and to every data and UI dynamic model. A null context is passed through as well,
    // which clearCache uses to detach them all.
    public void setContext(XFormsContext contextObj)
    {
        this.context = contextObj;

        if ((this.schema != null) && (this.schema instanceof DocbaseSchema) && ((this.context instanceof DocbaseXFormsContext) || (this.context == null)))
        {
            ((DocbaseSchema) this.schema).setContext((DocbaseXFormsContext) this.context);
        }

        Iterator it = dataDynamicModelMap.getDynamicModelIterator();
        DynamicModel model;
        while (it.hasNext())
        {
            model = (DynamicModel) it.next();
            model.setXFormsContext(this.context);
        }


        it = uiDynamicModelMap.getDynamicModelIterator();
        while (it.hasNext())
        {
            model = (DynamicModel) it.next();
            model.setXFormsContext(this.context);
        }
    }

    // Read by the next rebuildDependentControls, so it should be set before xforms-ready or
    // xforms-insert is handled.
    public void setRenderInlineForCalculation(boolean renderInline)
    {
        renderInlineForCalculation = renderInline;
    }

    // This drops all control bindings and detaches every context. The next validation binds the
    // controls again.
    public void clearCache()
            throws XFormsException
    {
        this.rebuildRequired = true;
        // A new map replaces the old one, so sets returned earlier by getFormControlSet keep their
        // old contents.
        this.boundFormControls = new BoundFormControlMap();
        this.setContext(null);
    }

    // Iterates the live map; removing through it drops the model from this instance.
    public Iterator<DynamicModel> getDataDynamicModels()
    {
        return this.dataDynamicModelMap.getDynamicModelIterator();
    }

}
