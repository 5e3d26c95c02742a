/*
 * Wraps a Chiba XForms bean so that one form can be initialized, driven by requests and rendered.
 * The constructor builds the bean from the form document, a config file and a property map that it
 * hands to the bean as its context. For new forms it may first fill the instance through an
 * initializer adaptor; it then registers this object as listener for submit, reset and
 * value-change events and builds an XSLT UI generator. A request goes through processImpl, which
 * maps prefixed request aliases (recorded by getExternalName) back to bound elements, writes their
 * values, sets repeat indexes, then dispatches the trigger as DOMActivate. handleEvent updates the
 * shared currentStatus and dirty fields that processImpl, isValid and isDirty read, and render
 * streams the bean's live DOM through the generator.
 */
package com.seldevia.xforms.engine.chiba;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.AdaptorSpec;
import com.seldevia.tools.adaptor.AdaptorSpecBuilder;
import com.seldevia.tools.util.DOMUtility;
import com.seldevia.tools.xml.FormsXMLUtil;
import com.seldevia.xforms.engine.AbstractXFormsProcessor;
import com.seldevia.xforms.engine.Status;
import com.seldevia.xforms.engine.StatusError;
import com.seldevia.xforms.engine.XFormsContext;
import com.seldevia.xforms.engine.XFormsDocument;
import com.seldevia.xforms.engine.XFormsProcessorException;
import com.seldevia.xforms.engine.XFormsRequest;
import com.seldevia.xforms.engine.adaptor.AdaptorInfo;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorDebugLogging;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorErrorLogging;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorInfoLoggingItems;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorLogging;
import com.seldevia.xforms.engine.adaptor.processor.DocumentProcessorExecutor;
import com.seldevia.xforms.engine.cache.LayoutWidgetMap;
import com.seldevia.xforms.engine.chiba.constraints.DctmValidationRule;
import com.seldevia.xforms.engine.chiba.constraints.DctmValidator;
import com.seldevia.xforms.engine.docbase.DocbaseXFormsContext;
import com.seldevia.xforms.ui.ContextAwareTrigger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.jxpath.Pointer;
import org.apache.log4j.Logger;
import org.chiba.tools.xslt.StylesheetLoader;
import org.chiba.tools.xslt.UIGenerator;
import org.chiba.tools.xslt.XSLTGenerator;
import org.chiba.xml.xforms.ChibaBean;
import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.events.XFormsEvent;
import org.chiba.xml.xforms.exception.XFormsException;
import org.chiba.xml.xforms.ui.AbstractFormControl;
import org.chiba.xml.xforms.ui.BoundElement;
import org.chiba.xml.xforms.ui.Repeat;
import org.chiba.xml.xforms.ui.Trigger;
import org.exolab.castor.xml.schema.ElementDecl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Performs the purpose of an XForms processor in the Docbase technology.
 *
 */
public class ChibaProcessor
        extends AbstractXFormsProcessor
        implements EventListener
{
    /*
    * Represents the processing status of the Chiba processor.
    */
    private static class ProcessStatus
    {
        /**
         * Each constant is a distinct instance with no fields and is compared with ==;
         * currentStatus holds one of them, or null until the first processing or event sets it.
         */
        public static final ProcessStatus SUBMITTING = new ProcessStatus();
        public static final ProcessStatus SUBMIT_DONE = new ProcessStatus();
        public static final ProcessStatus SUBMIT_ERROR = new ProcessStatus();
        public static final ProcessStatus INITIALIZED = new ProcessStatus();

        public static final ProcessStatus RESET = new ProcessStatus();
    }


    private static final Logger LOGGER = Logger.getLogger(ChibaProcessor.class);

    /**
     * getConfigFile and getStylesheetRoot remove their keys from the attribute map, so those two
     * never reach the stylesheet parameters that createUIGenerator copies from the same map; the
     * render-inline key is only read, so it stays in the map and is also passed on as a stylesheet
     * parameter.
     */
    static final String CONFIG_FILE_KEY = "configFile";
    static final String RENDER_INLINE_REQUEST_FOR_CALCULATION_KEY = "render-inline-request-for-calculation";
    static final String STYLESHEET_ROOT_KEY = "stylesheetRoot";

    // naming prefixes
    private static final String DATA_PREFIX = "d_";
    /**
     * getExternalName gives triggers a t_ alias and other bound elements a d_ alias, and
     * processUrlencodedRequest routes each request alias by this prefix; s_ is followed by a
     * repeat id and is handed to the stylesheet as "selector-prefix".
     */
    private static final String TRIGGER_PREFIX = "t_";
    protected static final String SELECTOR_PREFIX = "s_";
    /**
     * Local name of the xsi:nil attribute; updateNilAttribute pairs it with the XMLSchema-instance
     * namespace.
     */
    private static final String NIL_ATTRIBUTE = "nil";

    /**
     * Maps each generated alias to its BoundElement; getExternalName fills it during rendering,
     * and handleData and handleTrigger read it to map request parameters back to form controls.
     */
    private Map parameterNames;

    // state
    protected ChibaBean chibaBean;
    /**
     * Created once in the constructor; parameters set later by render(Writer, Map) are set on this
     * same object, so they apply to every later render as well.
     */
    protected UIGenerator generator;
    private AliasGenerator aliasGenerator;
    /**
     * The same map object is passed to the bean as its context, so entries added here after
     * setContext are added to the map the bean holds; getProperties exposes it directly.
     */
    private Map properties;
    /**
     * Set by xforms-value-changed events and cleared by xforms-submit-done, xforms-reset and the
     * save trigger in process.
     */
    private boolean dirty;
    private Instance instance;
    /**
     * Collects StatusErrors keyed by ids such as "processComplete-<trigger>" or "instanceSubmit";
     * each operation adds its error on failure and removes the same id on success.
     */
    private Status status;
    /**
     * Written by processImpl (INITIALIZED) and by handleEvent for submit and reset events; isValid
     * and processImpl test it for SUBMIT_ERROR.
     */
    private ProcessStatus currentStatus;

    // layout
    protected LayoutWidgetMap m_layoutWidgetMap ;

    /**
     * Creates a new XFormsProcessor for the given attributes.
     *
     * @param context         the context within which the XForms form was created
     * @param attributes      the processor attributes
     * @param defaultGenerator the generator for parameter names to use in the form
     */
    protected ChibaProcessor(XFormsContext context,
                                  Map attributes,
                                  AliasGenerator defaultGenerator)
            throws XFormsProcessorException
    {
        super(context);

        this.parameterNames = new HashMap();


        // Fields start out null so that destroy(), which may run from the catch blocks below, can
        // tell whether the bean was ever created.
        this.chibaBean = null;
        this.generator = null;
        this.aliasGenerator = null;
        this.properties = new HashMap();
        this.dirty = false;
        this.instance = null;
        this.status = null;
        this.currentStatus = null;

        // parameter check
        if (defaultGenerator == null)
        {
            // Both arguments are checked before any work is done; the generator argument is
            // reported under the name "aliasGenerator".
            throw new NullPointerException("aliasGenerator");
        }
        if (attributes == null)
        {
            throw new NullPointerException("attributes");
        }

        // Used only for the debug timing message at the end of construction.
        long startTime = System.currentTimeMillis();

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Begin to create a chiba processor.");
        }

        // build the processor
        Object configFile = getConfigFile(attributes);
        // getConfigFile above runs outside this try, so a missing or invalid config entry throws
        // its NullPointerException or IllegalArgumentException directly, without destroy() being
        // called.
        try
        {
            // set up generator
            this.aliasGenerator = defaultGenerator;

            // create and configure Chiba bean
            setProperty("elementFactory", context.getXFormsDocument().getSchema().getElementFactory());

            this.chibaBean = new ChibaBean();
            this.chibaBean.setBaseURI(null);

            // A File is passed as its absolute path; any other value was accepted by getConfigFile
            // unchecked and is cast to InputStream here, so another type fails the cast and is
            // wrapped by the generic catch below.
            if (configFile != null)
            {
                if (configFile instanceof File)
                {
                    this.chibaBean.setConfig(((File)configFile).getAbsolutePath());
                }
                else
                {
                    this.chibaBean.setConfig((InputStream)configFile);
                }
            }

            // The processor registers itself in the property map before the map is handed to the
            // bean as context.
            setProperty("chibaProcessor", this);
            this.chibaBean.setContext(this.properties);

            Document xformsDocument = context.getXFormsDocument().getContent();

            // In runtime mode the search/go buttons and filtersets are rewritten in the form
            // document before the bean receives it, so the bean only sees the rewritten form.
            if (context.isRuntimeMode())
            {
                ChibaProcessHelper.migrateSearchAndGoButtons(xformsDocument);
                ChibaProcessHelper.migrateFilterset(xformsDocument);
            }

            this.chibaBean.setXMLContainer(xformsDocument);
            this.chibaBean.getContainer().setDataModel(getXFormsDocument().getSchema().getDataModel());


            // Status and Instance are both built on the bean's container, and the instance reports
            // into this same status object.
            this.status = new Status("STATUS", this.chibaBean.getXMLContainer());
            this.instance = new Instance(this.chibaBean.getXMLContainer(), context, this.status);
            // Only a Boolean TRUE enables inline rendering; a String "true" or a missing entry
            // gives false.
            Object object = attributes.get(RENDER_INLINE_REQUEST_FOR_CALCULATION_KEY);
            this.instance.setRenderInlineForCalculation(object instanceof Boolean && ((Boolean)object).booleanValue());

            // Must run before chibaBean.init(): initializeInstance may replace the content of the
            // first xforms:instance with adaptor output, and the bean is then initialized from
            // that data.
            if (context.isNew())
            {
                initializeInstance(this.chibaBean.getXMLContainer(), context);
            }

            // Listeners are added only after init, so events dispatched while init runs reach no
            // listener of this processor.
            chibaBean.init();
            addEventListeners(this.chibaBean);

            // checking if there are any layout document defined.
            m_layoutWidgetMap = context.getXFormsDocument().getLayoutWidgetMap() ;
            // The layout flag is false when the document has no layout widget map or the map holds
            // no widget beans, otherwise true.
            if ((m_layoutWidgetMap == null) || (m_layoutWidgetMap.getWidgetBeanMap().size() == 0))
            {
                setProperty("__HAS_LAYOUT_DOCUMENT",false);
            }
            else
            {
                setProperty("__HAS_LAYOUT_DOCUMENT",true);
            }

            setProperty("__SYSTEM_TIMEZONE", TimeZone.getDefault());
            // createUIGenerator removes the stylesheet root entry and copies the remaining
            // attributes into the generator as parameters.
            this.generator = createUIGenerator(attributes, context.isReadOnly());

            // Replace validation rule of models.
            List containerModels = chibaBean.getContainer().getModels();

            // Only models whose validator is a DctmValidator get the "Required" validation rule;
            // other models keep their validator unchanged.
            if (containerModels != null)
            {
                for (int i = 0; i < containerModels.size(); ++i)
                {
                    Model model = (Model)containerModels.get(i);
                    if (model.getValidator() instanceof DctmValidator)
                    {
                        ((DctmValidator)model.getValidator()).setValidationRule(
                                new DctmValidationRule("Required"));
                    }
                }
            }

            if (LOGGER.isDebugEnabled())
            {
                long endTime = System.currentTimeMillis();
                LOGGER.debug("ChibaProcessor.<init> takes " + (endTime - startTime) + " ms.");
            }
        }
        catch (XFormsProcessorException e)
        {
            // Both handlers shut the bean down via destroy() before rethrowing; an
            // XFormsProcessorException is rethrown as is, and anything else is wrapped.
            e.printStackTrace();
            destroy();
            throw e;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            destroy();
            throw new XFormsProcessorException(e);
        }
    }


    /**
     * Deep-imports the given document's root into the form document, removes every child of the
     * first xforms:instance element and appends the imported root in their place; a form without
     * an xforms:instance element is left unchanged, and later instance elements are never touched.
     */
    private static void updateInstance(Document xformsDocument, Document instanceDocument)
    {
        Node instance = instanceDocument.getDocumentElement();
        Node importedInstance = xformsDocument.importNode(instance, true);
        NodeList instanceElements = xformsDocument.getElementsByTagNameNS("http://www.w3.org/2002/xforms", "instance");
        if (instanceElements.getLength() > 0)
        {
            Element instanceElement = (Element)instanceElements.item(0);
            while (instanceElement.hasChildNodes())
            {
                Node toBeRemoved = instanceElement.getFirstChild();
                instanceElement.removeChild(toBeRemoved);
            }
            instanceElement.appendChild(importedInstance);
        }
    }

    /**
     * Builds a namespace-aware, non-validating document whose class is set through the parser's
     * document-class-name property to Chiba's InstanceDocument, then appends a deep copy of root
     * and normalizes its text nodes; a null root gives an empty document, and any failure is
     * wrapped in XFormsProcessorException.
     */
    private Document createInstanceDocument(Element root) throws XFormsProcessorException
    {
        try
        {
            final DocumentBuilderFactory dbf = FormsXMLUtil.getDocumentBuilderFactory();
            dbf.setNamespaceAware(true);
            dbf.setValidating(false);
            // todo We should not use internal implementation classes -> create XPath Node Pointer individually.
            dbf.setAttribute("http://apache.org/xml/properties/dom/document-class-name",
                    "org.chiba.xml.xforms.InstanceDocument");
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.newDocument();

            if (root != null)
            {
                // Append the local copy of the root node.
                Node importedNode = document.importNode(root.cloneNode(true), true);
                document.appendChild(importedNode);

                // Normalize text representation.
                document.getDocumentElement().normalize();
            }
            return document;
        }
        catch (Exception e)
        {
            throw new XFormsProcessorException(e);
        }
    }

    /**
     * Returns null at once for a form that is not new. Otherwise it copies the first element child
     * of the first xforms:instance into a fresh instance document; if that instance element holds
     * no element child, the copy is an empty document, and without an instance element the value
     * stays null. With an adaptor context, at most one initializer adaptor runs on that document,
     * and its result replaces the form's instance and is returned.
     */
    public Document initializeInstance(Document xformsDocument, XFormsContext context)
        throws XFormsProcessorException
    {
        Document upstreamInstanceDocument = null;
        if (!context.isNew())
        {
            return upstreamInstanceDocument;
        }

        NodeList instanceElements = xformsDocument.getElementsByTagNameNS("http://www.w3.org/2002/xforms", "instance");
        if (instanceElements.getLength() > 0)
        {
            Element instanceElement = (Element)instanceElements.item(0);

            if (instanceElement.hasChildNodes())
            {
                Node instanceRoot = instanceElement.getFirstChild();
                while (instanceRoot != null && instanceRoot.getNodeType() != Node.ELEMENT_NODE)
                {
                    instanceRoot = instanceRoot.getNextSibling();
                }

                upstreamInstanceDocument = createInstanceDocument((Element)instanceRoot);
            }
        }

        // Template name and instance id are only known for Docbase contexts and are used only for
        // log records; for other contexts they stay null.
        if (context.getAdaptorContext() != null)
        {
            String templateName = null;
            String xformsDocumentId = null;
            if (context instanceof DocbaseXFormsContext)
            {
                templateName = ((DocbaseXFormsContext)context).getTemplateName();
                xformsDocumentId = ((DocbaseXFormsContext)context).getInstanceIdAsString();
            }

            // only root elements (xpaths with a single leading slash) can carry an initializer adaptor
            final Map rootElements = context.getXFormsDocument().getSchema().getXPaths();
            // The loop breaks after the first root xpath whose element has an initializer spec, so
            // at most one adaptor runs, and the map's iteration order decides which one; for
            // example "/order" qualifies, while "/order/item" is skipped because its last slash is
            // not at index 0.
            for (Iterator iterator = rootElements.keySet().iterator(); iterator.hasNext();)
            {
                String xPath = (String)iterator.next();
                if (xPath.lastIndexOf("/") == 0)
                {
                    try
                    {
                        final ElementDecl elementDecl = (ElementDecl)rootElements.get(xPath);
                        final AdaptorSpec adaptorSpec = AdaptorSpecBuilder.getInitializerDocumentSpec(elementDecl);
                        if (adaptorSpec != null)
                        {
                            AdaptorInfo adaptorInfo;
                            try
                            {
                                adaptorInfo = context.getAdaptorContext().getAdaptor(adaptorSpec.getAdaptor());
                            }
                            catch (AdaptorException ae)
                            {
                                // A failed adaptor lookup is logged with only the adaptor
                                // configuration and then rethrown, to be wrapped by the outer
                                // catch.
                                final AdaptorInfoLoggingItems loggingItems = new AdaptorInfoLoggingItems(
                                        context.getAdaptorContext().getAdaptorConfiguration(adaptorSpec.getAdaptor()), null, null, null);
                                DfLogger.error("com.seldevia.xforms.adaptor",
                                               new AdaptorErrorLogging(ae, templateName, xformsDocumentId, xPath, loggingItems).toString(),
                                               null, null);
                                throw ae;
                            }

                            DocumentProcessorExecutor dpe = new DocumentProcessorExecutor(
                                    adaptorInfo, adaptorSpec, new ChibaParameterBuilder(null), context);

                            final AdaptorInfoLoggingItems loggingItems = new AdaptorInfoLoggingItems(
                                    adaptorInfo.getConfiguration(), adaptorSpec, upstreamInstanceDocument, null);
                            try
                            {
                                final AdaptorLogging beforeDebugLogging = new AdaptorDebugLogging(
                                        templateName, xformsDocumentId, xPath, loggingItems);
                                // The "before" record is built before execution but logged after
                                // it, next to the "after" record that shares its id so both can be
                                // matched.
                                final String beforeLog = beforeDebugLogging.toString();
                                final long startTime = System.currentTimeMillis();
                                // Tells a Docbase context that an adaptor ran while the form was
                                // becoming ready.
                                if (context instanceof DocbaseXFormsContext)
                                {
                                    ((DocbaseXFormsContext)context).setHasAdaptorExecutionOnXFormsReady(true);
                                }
                                // The adaptor receives the copied instance, which may be null or
                                // empty, and its returned document becomes the upstream instance.
                                upstreamInstanceDocument = dpe.execute(upstreamInstanceDocument);
                                final long endTime = System.currentTimeMillis();

                                DfLogger.debug("com.seldevia.xforms.adaptor", beforeLog, null, null);
                                final AdaptorLogging afterDebugLogging = new AdaptorDebugLogging(
                                        Long.valueOf(endTime - startTime), upstreamInstanceDocument);
                                afterDebugLogging.setId(beforeDebugLogging.getId());
                                DfLogger.debug("com.seldevia.xforms.adaptor", afterDebugLogging.toString(), null, null);
                            }
                            catch (Exception e)
                            {
                                // Execution failures are logged with the full request details and
                                // rethrown, then wrapped by the outer catch into
                                // XFormsProcessorException.
                                DfLogger.error("com.seldevia.xforms.adaptor",
                                                new AdaptorErrorLogging(e, templateName, xformsDocumentId, xPath, loggingItems).toString(),
                                                null, null);
                                throw e;
                            }

                            // The adaptor output is written back into the form document, which the
                            // constructor then hands to chibaBean.init().
                            updateInstance(xformsDocument, upstreamInstanceDocument);
                            break;
                        }
                    }
                    catch (Exception e)
                    {
                        throw new XFormsProcessorException(e);
                    }
                }
            }
        }

        // return the document selected for upstream processing
        return upstreamInstanceDocument;
    }

    /**
     * Gets the configFile attribute value from the given attribute map.
     *
     * @param attributes the processor attributes
     *
     * @return the configFile attribute value (a File or an InputStream)
     */
    private static Object getConfigFile(Map attributes)
    {
        // Removes the entry so it is not forwarded to the stylesheet; a missing entry throws
        // NullPointerException, and a File must exist and must not be a directory, while any other
        // object is returned without checks.
        Object configFile = attributes.remove(CONFIG_FILE_KEY);
        if (configFile == null)
        {
            throw new NullPointerException(CONFIG_FILE_KEY);
        }
        if (configFile instanceof File)
        {
            File file = (File)configFile;
            if (!file.exists() || file.isDirectory())
            {
                throw new IllegalArgumentException(CONFIG_FILE_KEY);
            }
        }
        return configFile;
    }

    private static File getStylesheetRoot(Map attributes)
    {
        // Removes the entry so it is not forwarded to the stylesheet; the value must be a File
        // naming an existing directory, otherwise IllegalArgumentException, and a missing entry
        // throws NullPointerException.
        Object stylesheetRoot = attributes.remove(STYLESHEET_ROOT_KEY);
        if (stylesheetRoot == null)
        {
            throw new NullPointerException(STYLESHEET_ROOT_KEY);
        }

        if (!(stylesheetRoot instanceof File))
        {
            throw new IllegalArgumentException(STYLESHEET_ROOT_KEY);
        }

        File _directory = (File)stylesheetRoot;
        if (!(_directory.exists() && _directory.isDirectory()))
        {
            throw new IllegalArgumentException(STYLESHEET_ROOT_KEY);
        }
        return _directory;
    }

    /**
     * Performs the cleanup for this form.
     */
    public void destroy()
    {
        // Can be called from the constructor's catch blocks even when the bean was never created;
        // shutdown failures are logged and not rethrown.
        if (this.chibaBean != null)
        {
            try
            {
                this.chibaBean.shutdown();
            }
            catch (XFormsException exception)
            {
                LOGGER.error("Error shutting down the chiba bean", exception);
            }
        }
    }

    /**
     * Performs the action named by the trigger id within the context of the
     * given request.
     *
     * @param triggerId  the trigger id
     * @param request    the request
     * @return the processed trigger id, or null if the submission failed
     */
    protected String processImpl(String triggerId, XFormsRequest request) throws XFormsProcessorException
    {
        // Errors of this call are recorded under the trigger-specific id; a null trigger gives
        // "processComplete-null".
        String errId = "processComplete-" + triggerId;
        try
        {
            // this should make sure that there is no residue error in the status
            // between trigger process...
            // setting the form status
            currentStatus = ProcessStatus.INITIALIZED;
            // Resetting the status and clearing errors first keeps errors from an earlier request
            // out of the result of this one.
            status.clear();

            //---------- Check for triggerId in the urlencoded request
            if (triggerId == null)
            {
                // Request values are always applied; when no trigger was named, the first trigger
                // alias found in the request is used instead.
                triggerId = processUrlencodedRequest(request);
            }
            else
            {
                processUrlencodedRequest(request);
            }

            // ---------------------------------------------

            if (triggerId != null)
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("triggerId '" + triggerId + "'");
                }

                // check if a trigger with the given id exists
                org.w3c.dom.events.EventTarget xformsTrigger = (EventTarget)chibaBean.getContainer().getRootContext().getPointer("//*[@id=" + toXPathLiteral(triggerId) + "]").getNode();

                // The id is quoted by toXPathLiteral so ids containing quotes still form a valid
                // XPath; a null node means no element has this id.
                if (xformsTrigger == null)
                {
                    throw new XFormsProcessorException("Unable to perform action because the trigger id, " + triggerId + ", is not in the form.");
                }
                // activate the trigger
                chibaBean.dispatch(triggerId, "DOMActivate");

                //---------- Check chiba layer processing status.
                if (currentStatus == ProcessStatus.SUBMIT_ERROR)
                {
                    triggerId = null;
                }
            }
        }
        catch (Exception e)
        {
            // A blank message is replaced with the class name, e.g. a NullPointerException with no
            // message becomes "Unspecified error in Processor: java.lang.NullPointerException".
            String errorMessage = e.getMessage();
            if (errorMessage == null || errorMessage.trim().length() == 0)
            {
                errorMessage = "Unspecified error in Processor: " + e.getClass().getName();
            }

            StatusError err = new StatusError(StatusError.ErrorType.validation, errId, errorMessage);
            status.addError(err);
            throw new XFormsProcessorException(e);
        }
        status.removeError(errId);

        return triggerId;
    }

    protected String processImpl(XFormsRequest request) throws XFormsProcessorException
    {
        // Passing null makes the first trigger alias in the request the trigger.
        return processImpl(null, request);
    }

    protected String processImpl(String triggerId) throws XFormsProcessorException
    {
        // Unlike the request variant, this one applies no request values, does not clear the
        // status or reset currentStatus, and returns the trigger id even if a submission fails; a
        // null trigger does nothing and returns null.
        String errId = "processSimple-" + triggerId;

        try
        {
            //---------- Check for valid triggerId
            if (triggerId != null)
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("triggerId '" + triggerId + "'");
                }

                // check if a trigger with the given id exists
                org.w3c.dom.events.EventTarget xformsTrigger = (EventTarget)chibaBean.getContainer().getRootContext().getPointer("//*[@id=" + toXPathLiteral(triggerId) + "]").getNode();
                if (xformsTrigger == null)
                {
                    throw new XFormsProcessorException("Unable to perform action because the trigger id, " + triggerId + ", is not in the form.");
                }

                // activate the trigger
                chibaBean.dispatch(triggerId, "DOMActivate");
            }
        }
        catch (Exception e)
        {
            String errorMessage = e.getMessage();
            if (errorMessage == null || errorMessage.trim().length() == 0)
            {
                errorMessage = "Unspecified error in Processor: " + e.getClass().getName();
            }

            StatusError err = new StatusError(StatusError.ErrorType.validation, errId, errorMessage);
            status.addError(err);
            throw new XFormsProcessorException(e);
        }
        status.removeError(errId);

        return triggerId;
    }

    /**
     * Renders the form for this processor to the given writer with the
     * given properties.
     *
     * @param writer the writer
     * @param properties the properties
     *
     */
    public void render(Writer writer, Map properties)
            throws XFormsProcessorException
    {
        // Each entry becomes a generator parameter, so keys must be Strings; the parameters stay
        // on the shared generator for later renders too.
        if (properties != null)
        {
            Iterator i = properties.keySet().iterator();
            while (i.hasNext())
            {
                String key = (String)i.next();
                this.generator.setParameter(key, properties.get(key));
            }
        }

        // render the form
        render(writer);
    }

    /**
     * Renders the form for this processor to the given writer with the
     * default properties.
     *
     * @param writer the writer
     *
     */
    protected void render(Writer writer) throws XFormsProcessorException
    {
        try
        {
            // Pretty-printing the whole DOM is costly, so it is only done when debug logging is
            // on.
            if (LOGGER.isDebugEnabled())
            {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                DOMUtility.prettyPrintDOM(this.chibaBean.getXMLContainer(), output);
                LOGGER.debug("chiba DOM " + output);
            }
            // The generator reads the bean's live container document, so each render reflects the
            // current form state.
            this.generator.setInputNode(this.chibaBean.getXMLContainer());
            this.generator.setOutput(writer);
            this.generator.generate();
        }
        catch (XFormsException xfe)
        {
            throw new XFormsProcessorException(xfe);
        }
    }

    /**
     * Returns the external name for the given bound element.
     *
     * @return the external name
     */
    public String getExternalName(BoundElement boundElement)
    {
        // Calls the alias generator again while the generated name is already registered, so each
        // registered alias maps to exactly one bound element; triggers get the t_ prefix, every
        // other bound element d_.
        String externalName = null;

        while (externalName == null || this.parameterNames.containsKey(externalName))
        {
            if (boundElement instanceof Trigger)
            {
                externalName = this.aliasGenerator.generate(TRIGGER_PREFIX, boundElement.getElement()) ;
            }
            else
            {
                externalName = this.aliasGenerator.generate(DATA_PREFIX, boundElement.getElement()) ;
            }
        }

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("mapped " + boundElement + " to '" + externalName + "' ...");
        }

        // The alias is recorded so that handleData and handleTrigger can map the request parameter
        // of this name back to the element.
        this.parameterNames.put(externalName, boundElement);
        return externalName;
    }

    /**
     * Handles the events coming down from the Chiba bean.
     * <br>
     * Events coming from Chiba, e.g. validation or submission, must be caught and
     * reported back so it can be reflected to the UI.
     *
     * @param event The current event.
     */
    public void handleEvent(Event event)
    {
        // handle submission in a special way
        if (event instanceof XFormsEvent && "xforms-submit".equals(event.getType()))
        {
            // Errors raised by submit validation are recorded under this fixed id, so a later
            // successful submit removes them.
            final String errId = "instanceSubmit";

            boolean hasError = false;
            // A validation failure is only logged and recorded in status; currentStatus becomes
            // SUBMIT_ERROR only through an xforms-submit-error event.
            currentStatus = ProcessStatus.SUBMITTING;
            try
            {
                this.instance.validate(new DctmValidationRule((XFormsEvent)event));
            }
            catch (XFormsProcessorException e)
            {
                LOGGER.error(e.getMessage(), e);

                StatusError err = new StatusError(StatusError.ErrorType.validation,
                        errId,
                        e.getMessage());
                status.addError(err);
                hasError = true;
            }

            if (!hasError)
            {
                status.removeError(errId);
            }
        }
        // propagate all relevant events
        else if (event instanceof XFormsEvent && "xforms-submit-error".equals(event.getType()))
        {
            // A failed submission leaves SUBMIT_ERROR, which makes processImpl return null and
            // isValid return false; dirty stays as it was.
            this.instance.processChibaLayerErrors(true);
            currentStatus = ProcessStatus.SUBMIT_ERROR;
        }
        else if (event instanceof XFormsEvent && "xforms-submit-done".equals(event.getType()))
        {
            this.instance.processChibaLayerErrors(false);
            currentStatus = ProcessStatus.SUBMIT_DONE;

            // A completed submission counts as saved, so the form is no longer dirty.
            this.dirty = false;
        }
        else if (event instanceof XFormsEvent && "xforms-reset".equals(event.getType()))
        {
            this.instance.resetStatus();

            currentStatus = ProcessStatus.RESET;

            // After a reset the data equals its initial state, so the dirty flag is cleared.
            this.dirty = false;
        }

        else if (event instanceof XFormsEvent && "xforms-value-changed".equals(event.getType()))
        {
            this.dirty = true;
        }
    }

    /**
     * Processes an urlencoded request.
     *
     * @param request the request
     * @return the id of the first trigger found in the request (if any)
     */
    private String processUrlencodedRequest(XFormsRequest request) throws XFormsException, XFormsProcessorException
    {
        // todo Modify the algorithm to remove the triggerId return parameter.

        // search the request parameter map for values to set and/or triggers to handle
        String triggerId = null;
        // Each alias starts with at most one of the three prefixes, so each alias is acted on by
        // at most one handler. The trigger is only found here, not activated; processImpl
        // activates it after every value from the request is written.
        Iterator aliasIterator = request.getAliases();
        while (aliasIterator.hasNext())
        {
            String aliasKey = aliasIterator.next().toString();
            // set data with this name

            // todo set default selector values for repeat entries
            // set selector
            handleData(aliasKey, request);
            handleSelector(aliasKey, request);

            // handle trigger
            triggerId = handleTrigger(triggerId, aliasKey);
        }
        return triggerId;
    }

    private void handleSelector(String aliasKey, XFormsRequest request) throws XFormsException
    {
        if (aliasKey.startsWith(SELECTOR_PREFIX))
        {
            // For alias "s_repeat1" with value "3" the repeat "repeat1" gets index 3; only the
            // first value is used, a non-numeric value throws NumberFormatException, and an
            // unknown repeat id is ignored.
            String repeatId = aliasKey.substring(SELECTOR_PREFIX.length());
            String[] newSelectedIndex = request.getValues(aliasKey);
            if (newSelectedIndex != null)
            {
                int selectedIndex = Integer.valueOf(newSelectedIndex[0]).intValue();

                Repeat repeat = (Repeat)chibaBean.lookup(repeatId);

                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("selecting '" + repeatId + "' repeat entry " + selectedIndex);
                }

                if (repeat != null)
                {
                    repeat.setIndex(selectedIndex);
                }
            }
        }
    }

    private String handleTrigger(String triggerId, String aliasKey)
    {
        // Once a trigger is found, later trigger aliases are ignored, so only the first one in the
        // request's alias order counts.
        if (triggerId == null && aliasKey.startsWith(TRIGGER_PREFIX))
        {
            // look for 'x' or 'y' coords appended to the name
            String key = aliasKey;
            // Image buttons send their name with ".x" and ".y" suffixes, e.g. "t_5.x" and "t_5.y";
            // cutting at the suffix gives the registered alias "t_5".
            int index = key.lastIndexOf(".x");
            int index2 = key.lastIndexOf(".y");

            // remove if 'x' or 'y' was appended to the name
            if (index > -1)
            {
                key = key.substring(0, index);
            }

            if (index2 > -1)
            {
                key = key.substring(0, index2);
            }

            // key the id we need
            triggerId = ((BoundElement)this.parameterNames.get(key)).getId();
        }
        return triggerId;
    }

    private void handleData(String aliasKey, XFormsRequest request) throws XFormsException, XFormsProcessorException
    {
        if (aliasKey.startsWith(DATA_PREFIX))
        {
            // For a single select only the first submitted value is used; several values are
            // joined with the element's delimiter and trimmed, e.g. "a" and "b" with delimiter " "
            // give "a b"; a single value is used untrimmed.
            BoundElement boundElement = (BoundElement)this.parameterNames.get(aliasKey);

            final String[] _paramValues = request.getValues(aliasKey);

            String value = null;
            // handle select1
            if (boundElement instanceof SingleSelect)
            {
               value = _paramValues[0];
            }
            // handle select
            else if (_paramValues.length > 1)
            {
                // concatenate values
                String delimiter = getDelimiter(boundElement);
                StringBuffer s = new StringBuffer(_paramValues[0]);

                for (int i = 1; i < _paramValues.length; i++)
                {
                    s.append(delimiter).append(_paramValues[i]);
                }

                value = s.toString().trim();
            }
            // handle normal case
            else
            {
                value = _paramValues[0];
            }

            // set data with this name
            this.chibaBean.updateControlValue(boundElement.getId(), value);
            // add nil attribute if needed
            this.updateNilAttribute(boundElement);

        }
    }

    /**
     * Applies only to schema-nillable paths: each node the path matches in the submission instance
     * gets xsi:nil="true" when its value is null or empty, and loses an existing xsi:nil once it
     * holds text, e.g. clearing a nillable date sets the flag and typing a date removes it.
     */
    private void updateNilAttribute(BoundElement boundElement) throws XFormsProcessorException
    {
        XFormsDocument xformsDocument = getContext().getXFormsDocument();
        String xpath = boundElement.getLocationPath();
        if (xformsDocument.getSchema().isNillable(xpath))
        {
            Iterator it = this.instance.getSubmissionInstance().getPointerIterator(xpath);
            while (it.hasNext())
            {
                Pointer pointer = (Pointer)it.next();
                Element element = (Element)pointer.getNode();
                String value = (String)pointer.getValue();
                if (value == null || value.length() == 0)
                {
                    element.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
                                           "xsi:" + NIL_ATTRIBUTE,
                                           "true");
                }
                else
                {
                    if (element.hasAttributeNS("http://www.w3.org/2001/XMLSchema-instance", NIL_ATTRIBUTE))
                    {
                        element.removeAttributeNS("http://www.w3.org/2001/XMLSchema-instance", NIL_ATTRIBUTE);
                    }
                }
            }
        }
    }

    private static String getDelimiter(BoundElement boundElement)
    {
        return boundElement.getDelimiter();
    }

    /**
     * Returns the given value as an XPath string literal.
     *
     * @param value the value
     * @return the XPath expression yielding the value
     */
    private static String toXPathLiteral(String value)
    {
        // Produces a literal without escaping: abc gives 'abc', it's gives "it's", and a value
        // holding both quote kinds is split on ' and rebuilt with concat, e.g. a'b"c gives
        // concat('a', "'", 'b"c').
        if (value.indexOf('\'') < 0)
        {
            return "'" + value + "'";
        }
        if (value.indexOf('"') < 0)
        {
            return "\"" + value + "\"";
        }
        // The limit -1 keeps trailing empty parts, so a value ending in ' such as a"b' gives
        // concat('a"b', "'", '') and the last quote is kept.
        String[] parts = value.split("'", -1);
        StringBuffer literal = new StringBuffer("concat(");
        for (int i = 0; i < parts.length; i++)
        {
            if (i > 0)
            {
                literal.append(", \"'\", ");
            }
            literal.append('\'').append(parts[i]).append('\'');
        }
        literal.append(')');
        return literal.toString();
    }

    /**
     * Adds event listeners to the given Chiba bean.
     *
     * @param chibaBean the Chiba bean
     */
    private void addEventListeners(ChibaBean chibaBean) throws XFormsException
    {
        // All listeners sit on the document element: the two submit events in the capture phase,
        // so they are seen before the target handles them, and the others in the bubbling phase,
        // so they are seen only when they target the root or bubble up to it.
        org.w3c.dom.events.EventTarget eventTarget = (org.w3c.dom.events.EventTarget)
                chibaBean.getXMLContainer().getDocumentElement();

        eventTarget.addEventListener("xforms-submit", this, true);
        eventTarget.addEventListener("xforms-submit-error", this, true);
        eventTarget.addEventListener("xforms-submit-done", this, false);
        eventTarget.addEventListener("xforms-value-changed", this, false);
        eventTarget.addEventListener("xforms-reset", this, false);
    }

    /**
     * Creates a UIGenerator for the given processor attributes.
     *
     * @param attributes   the processor attributes
     * @param isReadOnly   whether the form is read-only
     * @return the UI generator
     */
    protected UIGenerator createUIGenerator(Map attributes, boolean isReadOnly) throws XFormsException
    {
        // The stylesheet root is removed from the attributes first; the fixed parameters are then
        // set, and each remaining non-null attribute is copied after them, so an attribute named
        // like a fixed parameter, e.g. "phase", replaces its value.
        File selectDirectory = getStylesheetRoot(attributes);
        StylesheetLoader stylesheetLoader = new StylesheetLoader(selectDirectory.getPath());
        UIGenerator generator = new XSLTGenerator(stylesheetLoader);
        generator.setParameter("debug-enabled", String.valueOf(LOGGER.isDebugEnabled()));
        generator.setParameter("selector-prefix", SELECTOR_PREFIX);
        generator.setParameter("phase", "init"); // todo create symbolic constants for the phases.
        generator.setParameter("global-read-only", String.valueOf(isReadOnly));

        Iterator a = attributes.keySet().iterator();
        while (a.hasNext())
        {
            String key = (String)a.next();
            Object value = attributes.get(key);
            if (value != null)
            {
                generator.setParameter(key, value);
            }
        }

        return generator;
    }

    /**
     * Sets the property with the given name to the given value.
     *
     * @param key   the property name
     * @param value the property value
     */
    public void setProperty(String key, Object value)
    {
        // Writes into the map that was handed to the bean as context.
        this.properties.put(key, value);
    }

    /**
     * Returns the object with the given property name.
     *
     * @param key the property name
     * @return the object (or null if the property is not set)
     */
    public Object getProperty(String key)
    {
        return this.properties.get(key);
    }

    public Map getProperties()
    {
        // Returns the live map rather than a copy, so changes made by callers also change the
        // bean's context map.
        return this.properties;
    }

    /**
     * Returns true if the form has been changed.
     *
     * @return a boolean
     */
    public boolean isDirty()
    {
        return this.dirty;
    }

    /**
     * Returns the XForms document for this processor.
     */
    public XFormsDocument getXFormsDocument()
    {
        return getContext().getXFormsDocument();
    }

    /**
     * Process the given trigger id with the given request
     *
     * @param triggerId, the name of the button which is pressed
     * @param request,   details of the request.
     *
     */
    public String process(String triggerId, XFormsRequest request) throws XFormsProcessorException
    {
        // The runtime event is read from the control before processing, because only a
        // ContextAwareTrigger carries one; for other controls it stays null.
        AbstractFormControl control = (AbstractFormControl)getChibaBean().lookup(triggerId);
        String runtimeEvent = null;
        if (control != null && control instanceof ContextAwareTrigger)
        {
            runtimeEvent = ((ContextAwareTrigger)control).getRuntimeEvent();
        }

        String newTriggerId = super.process(triggerId, request);
        // The dirty flag is cleared for the save trigger even when processing returned null.
        if ("save-trigger".equals(triggerId) || "onClickSave".equals(runtimeEvent))
        {
            this.dirty = false;
        }

        if (newTriggerId != null)
        {
            notifyTriggerListeners(triggerId, runtimeEvent);
        }
        return newTriggerId;
    }

    public void processReadOnlyTask(String triggerId)
    {
        // Notifies trigger listeners without processing any request or dispatching events; a null
        // trigger id does nothing.
        if (triggerId == null)
        {
            return;
        }
        AbstractFormControl control = (AbstractFormControl)getChibaBean().lookup(triggerId);
        String runtimeEvent = null;
        if (control != null && control instanceof ContextAwareTrigger)
        {
            runtimeEvent = ((ContextAwareTrigger)control).getRuntimeEvent();
        }

        notifyTriggerListeners(triggerId, runtimeEvent);
    }

    /**
     * Returns true if the form contains no errors.
     */
    public boolean isValid()
    {
        // Reflects only whether the last submission raised xforms-submit-error; validation errors
        // in status do not change it, and before any submission it returns true.
        return currentStatus != ProcessStatus.SUBMIT_ERROR;
    }


    public ChibaBean getChibaBean()
    {
        return this.chibaBean;
    }


    public Instance getInstance()
    {
        return this.instance;
    }



    public Status getStatus()
    {
        return this.status;
    }

    public String getSubmissionElementId() throws XFormsProcessorException
    {
        String errId = "getSubmissionElementID";
        String submissionId = null;

        try
        {
            // Finds the first element whose xforms:submission attribute is "save" and takes the id
            // of that element's grandparent, trying a plain id attribute before the
            // XForms-namespaced one; any missing step leaves the result null.
            final Pointer pointer = this.chibaBean.getContainer().getRootContext().getPointer("//*[@xforms:submission='save']");
            if (pointer != null)
            {
                Object value = pointer.getNode();
                if (value != null)
                {
                    final Node node = ((Node)value).getParentNode();
                    if (node != null)
                    {
                        final Node element = node.getParentNode();
                        if (element != null)
                        {
                            Node idNode = element.getAttributes().getNamedItem("id");
                            if (idNode == null)
                            {
                                idNode = element.getAttributes().getNamedItemNS("http://www.w3.org/2002/xforms", "id");
                            }
                            if (idNode != null)
                            {
                                submissionId = idNode.getNodeValue();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            String errorMessage = e.getMessage();
            if (errorMessage == null || errorMessage.trim().length() == 0)
            {
                errorMessage = "Unspecified error in Processor: " + e.getClass().getName();
            }

            // Failures are recorded as initialization errors under a fixed id, so a later
            // successful call removes them.
            StatusError err = new StatusError(StatusError.ErrorType.initialization, errId, errorMessage);
            status.addError(err);
            throw new XFormsProcessorException(e);
        }
        status.removeError(errId);

        return submissionId;
    }

    public Document getInstanceDocument() throws XFormsProcessorException
    {
        // Returns null when no Instance exists; otherwise the document comes from the submission
        // instance.
        return this.instance == null ? null : this.instance.getSubmissionInstance().getInstanceDocument();
    }

    public List<String> getDependentControlIds(String targetItemId)
    {
        // Control ids are returned in breadth-first dependency order from the dependency graph;
        // without a graph a new empty list is returned.
        if (this.instance.getXFormsDependencyGraph() != null)
        {
            return this.instance.getXFormsDependencyGraph().getDependencyByBreadthFirst(targetItemId);
        }

        return new LinkedList<String>();
    }
}
