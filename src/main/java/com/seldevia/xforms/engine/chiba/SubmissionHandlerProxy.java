/*
 * Runs the Chiba submission for a form. Unless the form context is read-only, it runs a
 * pre-submission adaptor on the submitted document, serializes the result and passes it to the
 * context's submission handler to save, then runs a post-submission adaptor. The adaptors come
 * from the annotations of the schema's root-level element. A failure in any stage is recorded as a
 * submission StatusError on the instance status and rethrown as an XFormsException, which ends the
 * remaining stages. The message prefix is a static field set by the constructor and read by all
 * three error handlers.
 */
package com.seldevia.xforms.engine.chiba;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.AdaptorSpec;
import com.seldevia.tools.adaptor.AdaptorSpecBuilder;
import com.seldevia.tools.nls.NlsResourceBundle;
import com.seldevia.xforms.engine.StatusError;
import com.seldevia.xforms.engine.XFormsContext;
import com.seldevia.xforms.engine.adaptor.AdaptorInfo;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorDebugLogging;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorErrorLogging;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorInfoLoggingItems;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorLogging;
import com.seldevia.xforms.engine.adaptor.processor.DocumentProcessorExecutor;
import com.seldevia.xforms.engine.docbase.DocbaseXFormsContext;
import com.seldevia.xforms.storage.FormAspectException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.chiba.xml.xforms.Submission;
import org.chiba.xml.xforms.connector.AbstractConnector;
import org.chiba.xml.xforms.connector.SubmissionHandler;
import org.chiba.xml.xforms.connector.serializer.XMLSerializer;
import org.chiba.xml.xforms.core.ModelItem;
import org.chiba.xml.xforms.exception.XFormsException;
import org.exolab.castor.xml.schema.ElementDecl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * SubmissionHandlerProxy implementation for the Chiba engine. This proxy is used to manage submissions to the specified
 * connector.
 *
 */

public class SubmissionHandlerProxy
    extends AbstractConnector
    implements SubmissionHandler
{
    /**
     * Not used; adaptor logging goes through DfLogger under the "com.seldevia.xforms.adaptor"
     * category.
     */
    private static final Logger LOGGER = Logger.getLogger(SubmissionHandlerProxy.class);

    /**
     * Localized messages for this class; only the submission error prefix is read from it.
     */
    private static NlsResourceBundle s_resourceBundle = new NlsResourceBundle(
        "com.seldevia.xforms.engine.chiba.SubmissionHandlerProxyNlsProp");

    /**
     * Static, so it is shared by all instances and overwritten by each constructor call; it is
     * null until the first instance is built.
     */
    private static String submissionErrMsgPrefix;

    /**
     * Constructs an <code>SubmissionHandlerProxy</code>. Registers an XML serializer for "docbase" submissions and
     * loads the localized submission error message prefix.
     *
     */
    public SubmissionHandlerProxy()
        throws XFormsException
    {
        // Serialize form data as XML for "docbase" post submissions.
        registerSerializer("docbase", "post", "*", new XMLSerializer());

        // Looked up with the JVM default locale, not the locale of the form user.
        submissionErrMsgPrefix = s_resourceBundle.getString("MSG_ERROR_OCCURRED_PROCESSING_SUBMISSION", Locale
            .getDefault());
    }

    public Map submit(Submission submission, Node node)
        throws XFormsException
    {
        // Never assigned below, so submit always returns null.
        Map result = null;
        String instanceId = null;
        String templateName = null;

        // The Chiba container's context map holds this engine's processor under the
        // "chibaProcessor" key; the cast fails with a ClassCastException if another type is stored
        // there.
        ChibaProcessor processor = (ChibaProcessor) submission.getContainerObject().getProcessor().
            getContext().get("chibaProcessor");

        XFormsContext context = processor.getContext();

        // Set Id for logging.
        if (context instanceof DocbaseXFormsContext)
        {
            // Only a Docbase context supplies a template name and instance id; for other contexts
            // both stay null in every log entry below.
            templateName = ((DocbaseXFormsContext) context).getTemplateName();
            instanceId = ((DocbaseXFormsContext) context).getInstanceIdAsString();
        }

        // When read-only, no adaptor runs and nothing is saved, but stale submission errors are
        // still cleared at the end.
        boolean isReadOnly = processor.getContext().isReadOnly();
        // Skip if readonly
        if (!isReadOnly)
        {
            // Any exception from the pre-submission adaptor goes to handlePreSubmissionError. That
            // method always throws, so serialization and saving never run after a pre-submission
            // failure.
            try
            {
                // Retrieve the schema xpaths.
                Map schemaXpaths = processor.getInstance().getSchema().getXPaths();
                // Order follows the schema's map, which decides the first root-level key handled.
                Set<String> keys = schemaXpaths.keySet();

                // for every xpath
                // 1. get annotation from schema
                // 2. execute adaptor model
                for (String key : keys)
                {
                    // root level
                    if (key.lastIndexOf("/") == 0)
                    {
                        // root node
                        Object objectNode = schemaXpaths.get(key);
                        // A root-level key that is not an element declaration runs no adaptor but
                        // still reaches the model refresh and the break.
                        if (objectNode instanceof ElementDecl)
                        {
                            // Get adaptor spec from element's annotation if available.
                            AdaptorSpec adaptorSpec = AdaptorSpecBuilder
                                .getPreSubmissionSpec((ElementDecl) objectNode);
                            // If adaptor itself is not there, it's not necessary to proceed.
                            if (adaptorSpec == null)
                            {
                                // Skips the refresh and the break below, so the loop goes on to
                                // test any further root-level xpath.
                                continue;
                            }

                            // Kept outside the try so the executor and logging below can use it
                            // once loading succeeds.
                            AdaptorInfo adaptorInfo;
                            try
                            {
                                // Retrieves whole "adaptor" object along with configuration, script, etc.
                                adaptorInfo = context.getAdaptorContext().getAdaptor(adaptorSpec.getAdaptor());
                            }
                            catch (AdaptorException e)
                            {
                                // Failed to load adaptor configuration
                                AdaptorInfoLoggingItems adaptorInfoLoggingItems = new AdaptorInfoLoggingItems(
                                    context.getAdaptorContext().getAdaptorConfiguration(adaptorSpec.getAdaptor()),
                                    null, null, null);
                                // Only the adaptor configuration is logged here, because the
                                // adaptor itself could not be loaded.
                                DfLogger.error("com.seldevia.xforms.adaptor", new AdaptorErrorLogging(e,
                                    templateName, instanceId, key, adaptorInfoLoggingItems).toString(), null, null);
                                // Rethrown so the outer catch records the pre-submission error.
                                throw e;
                            }

                            // Executes adaptor scripts to perform data transformation.
                            DocumentProcessorExecutor adaptorModelExecutor = new DocumentProcessorExecutor(adaptorInfo,
                                adaptorSpec, new ChibaParameterBuilder(processor.getInstance().getSubmissionInstance()),
                                processor.getContext());

                            // Shared by the debug and error logging below.
                            AdaptorInfoLoggingItems adaptorInfoLoggingItems = new AdaptorInfoLoggingItems(adaptorInfo
                                .getConfiguration(), adaptorSpec, (Document) node, null);

                            // Debug log - before data transformation.
                            try
                            {
                                // The items object refers to the submitted document, so the entry
                                // is rendered on the next line, before execute can change that
                                // document.
                                AdaptorLogging logOne = new AdaptorDebugLogging(templateName, instanceId, key,
                                    adaptorInfoLoggingItems);
                                // The text is rendered now but written only after execute
                                // succeeds, so a failing run logs just the error entry.
                                String beforeLog = logOne.toString();
                                // The elapsed time is afterTime minus beforeTime; for example,
                                // 1000 and 1250 give 250 ms.
                                long beforeTime = System.currentTimeMillis();

                                // Executes adaptor scripts.
                                node = adaptorModelExecutor.execute((Document) node);

                                // Debug log - after data transformation.
                                long afterTime = System.currentTimeMillis();

                                // Written at debug level under the shared adaptor category, as are
                                // all the entries below.
                                DfLogger.debug("com.seldevia.xforms.adaptor", beforeLog, null, null);

                                // The after entry records the duration and the transformed
                                // document that replaces node for serialization.
                                AdaptorLogging logTwo = new AdaptorDebugLogging(Long.valueOf(afterTime - beforeTime),
                                    (Document) node);
                                // Gives the before and after entries the same id so the two can be
                                // paired in the log.
                                logTwo.setId(logOne.getId());

                                DfLogger.debug("com.seldevia.xforms.adaptor", logTwo.toString(), null, null);
                            }
                            catch (Exception e)
                            {
                                // Logs with the same items as the debug entry, so the adaptor,
                                // spec and input document appear with the error.
                                DfLogger.error("com.seldevia.xforms.adaptor", new AdaptorErrorLogging(e,
                                    templateName, instanceId, key, adaptorInfoLoggingItems).toString(), null, null);
                                // Rethrown so the outer catch records the pre-submission error.
                                throw e;
                            }
                        }
                        // Update changed values to the instance document.
                        submission.getModel().refresh();
                        // Only the first root-level xpath that gets here is processed.
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                // Handles adaptor exception
                handlePreSubmissionError(processor, e);
            }

            // serialize node and submit it
            try
            {
                // Serialize process.
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // Uses the serializer that AbstractConnector picks for this submission; the
                // constructor registers the XML serializer for docbase post.
                serialize(submission, node, os);
                // The serialized bytes are wrapped as a stream, the form the context's submission
                // handler takes.
                ByteArrayInputStream modifyContent = new ByteArrayInputStream(os.toByteArray());

                // Do save instance.
                processor.getContext().getSubmissionHandler().submit(submission.getElement(), modifyContent);
            }
            catch (Exception e)
            {
                // This throws in every case except an unattached aspect whose attributes are all
                // filtered out; that case returns, and the post-submission adaptor still runs.
                handleSubmissionError(processor, e);
            }

            // Any exception from the post-submission adaptor goes to handlePostSubmissionError.
            try
            {
                // The xpaths are fetched again, and the root-level key is chosen by the same rules
                // as the pre-submission loop.
                Map schemaXpaths = processor.getInstance().getSchema().getXPaths();
                Set<String> keys = schemaXpaths.keySet();

                // for every xpath
                for (String key : keys)
                {
                    if (key.lastIndexOf("/") == 0)
                    {
                        // root node
                        Object objectNode = schemaXpaths.get(key);
                        if (objectNode instanceof ElementDecl)
                        {
                            // Get adaptor spec from element's annotation if available.
                            AdaptorSpec adaptorSpec = AdaptorSpecBuilder
                                .getPostSubmissionSpec((ElementDecl) objectNode);
                            // If adaptor itself is not there, it's not necessary to proceed.
                            if (adaptorSpec == null)
                            {
                                // Goes on to test any further root-level key, skipping the break,
                                // the same as the pre-submission loop.
                                continue;
                            }

                            // The adaptor is looked up from its name in the post-submission spec.
                            AdaptorInfo adaptorInfo;
                            try
                            {
                                // Retrieves whole "adaptor" object along with configuration, script, etc.
                                adaptorInfo = processor.getContext().getAdaptorContext().getAdaptor(
                                    adaptorSpec.getAdaptor());
                            }
                            catch (AdaptorException e)
                            {

                                // Failed to load adaptor configuration
                                AdaptorInfoLoggingItems adaptorInfoLoggingItems = new AdaptorInfoLoggingItems(
                                    context.getAdaptorContext().getAdaptorConfiguration(adaptorSpec.getAdaptor()),
                                    null, null, null);
                                // Only the configuration is logged because the adaptor could not
                                // be loaded.
                                DfLogger.error("com.seldevia.xforms.adaptor", new AdaptorErrorLogging(e,
                                    templateName, instanceId, key, adaptorInfoLoggingItems).toString(), null, null);
                                // Rethrown so the outer catch records the post-submission error.
                                throw e;
                            }

                            // Executes adaptor scripts to perform data transformation.
                            DocumentProcessorExecutor adaptorModelExecutor = new DocumentProcessorExecutor(adaptorInfo,
                                adaptorSpec, new ChibaParameterBuilder(processor.getInstance().getSubmissionInstance()),
                                processor.getContext());

                            // Shared by the debug and error logging below.
                            AdaptorInfoLoggingItems adaptorInfoLoggingItems = new AdaptorInfoLoggingItems(adaptorInfo
                                .getConfiguration(), adaptorSpec, (Document) node, null);
                            // Debug log - before data transformation.

                            try
                            {
                                // The before entry is rendered first from the document that was
                                // already saved.
                                AdaptorLogging logOne = new AdaptorDebugLogging(templateName, instanceId, key,
                                    adaptorInfoLoggingItems);
                                String beforeLog = logOne.toString();
                                // The elapsed time is measured the same way as in the
                                // pre-submission loop.
                                long beforeTime = System.currentTimeMillis();

                                // Executes adaptor scripts.
                                Document resultNode = adaptorModelExecutor.execute((Document) node);

                                // Debug log - after data transformation.
                                long afterTime = System.currentTimeMillis();

                                DfLogger.debug("com.seldevia.xforms.adaptor", beforeLog, null, null);

                                // The result is used only for this log entry; node is not replaced
                                // and nothing is saved again.
                                AdaptorLogging logTwo = new AdaptorDebugLogging(Long
                                    .valueOf(afterTime - beforeTime), resultNode);
                                // Shares the id so the before and after entries can be paired.
                                logTwo.setId(logOne.getId());

                                DfLogger.debug("com.seldevia.xforms.adaptor", logTwo.toString(), null, null);
                            }
                            catch (Exception e)
                            {
                                // Logs the adaptor, spec and document that were used before the
                                // error.
                                DfLogger.error("com.seldevia.xforms.adaptor", new AdaptorErrorLogging(e,
                                    templateName, instanceId, key, adaptorInfoLoggingItems).toString(), null, null);
                                // Rethrown so the outer catch records the post-submission error.
                                throw e;
                            }
                        }
                        // only process root
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                // Handles adaptor exception
                handlePostSubmissionError(processor, e);
            }
        }
        // Submission finished: clear any previous submission errors.
        processor.getInstance().getStatus().removeError(StatusError.ErrorType.submission);
        // Reached only when no handler threw; at that point no submission error is left on the
        // status, and the return value is null.
        return result;
    }

    /**
     * Records the failure, then always throws, so submit stops after the pre-submission stage.
     */
    private void handlePreSubmissionError(ChibaProcessor processor, Exception e)
        throws XFormsException
    {
        // Carries the localized prefix and the original exception under the pre-submission message
        // id.
        StatusError error = new StatusError(StatusError.ErrorType.submission, "FORM_E_PRE_SUBMISSION",
            submissionErrMsgPrefix, e);
        processor.getInstance().getStatus().addError(error);
        // Only the message is kept; the original exception is not attached as the cause.
        throw new XFormsException(e.getMessage());
    }

    /**
     * Records the failure, then always throws; by this point the save has already happened.
     */
    private void handlePostSubmissionError(ChibaProcessor processor, Exception e)
        throws XFormsException
    {
        // Uses the post-submission message id so the status shows which stage failed.
        StatusError error = new StatusError(StatusError.ErrorType.submission, "FORM_E_POST_SUBMISSION",
            submissionErrMsgPrefix, e);
        processor.getInstance().getStatus().addError(error);
        // Only the message of the exception is passed on.
        throw new XFormsException(e.getMessage());
    }

    /**
     * Builds the status error and the thrown message from the failure. For a cause reporting an
     * unattached aspect, it first drops attributes the user could not have edited and returns
     * without error if none remain.
     */
    private void handleSubmissionError(ChibaProcessor processor, Exception e)
        throws XFormsException
    {
        XFormsContext context = processor.getContext();
        StringBuilder builder = new StringBuilder();
        StatusError error;

        // Only the cause is checked, not the exception itself; a cause of another type goes to the
        // generic branch.
        Throwable t = e.getCause();
        if (t instanceof FormAspectException)
        {
            // Other message ids from a FormAspectException take the generic branch at the inner
            // else.
            if ("FORM_E_ASPECT_NOT_ATTACHED".equals(((DfException) t).getMessageId()))
            {
                Map aspectAttrMap = ((FormAspectException) t).getAspectAttrMap();
                // With no attributes named, there is nothing to report, so the failure is ignored.
                if (aspectAttrMap == null || aspectAttrMap.size() == 0)
                {
                    return;
                }

                // Ignore aspect attributes whose bound fields are disabled or read-only, since the user could not
                // have changed them.
                List keys = new ArrayList(aspectAttrMap.keySet());
                // Bound fields are resolved against the default instance of the default model.
                org.chiba.xml.xforms.Instance defaultInstance = processor.chibaBean.getContainer().getDefaultModel()
                    .getDefaultInstance();
                // Iterates over a copy of the keys so removing entries from the map does not
                // disturb the loop.
                for (Iterator iter = keys.iterator(); iter.hasNext();)
                {
                    String key = (String) iter.next();
                    // The map value is the reference to the field bound to that aspect attribute.
                    String ref = (String) aspectAttrMap.get(key);

                    // A reference can match several model items; if any one is disabled or
                    // read-only, the attribute is dropped.
                    Iterator iterator = defaultInstance.iterateModelItems(ref);
                    while (iterator.hasNext())
                    {
                        ModelItem modelItem = (ModelItem) iterator.next();
                        // if the item is disabled or readonly, the aspect change does not imply the form user's
                        // intent to make a change.
                        if (modelItem.isEnabled() == false || modelItem.isReadonly() == true)
                        {
                            // A repeated removal for the same key has no further effect.
                            aspectAttrMap.remove(key);
                        }

                    }
                }

                // If every attribute was dropped, the failure is treated as success.
                if (aspectAttrMap == null || aspectAttrMap.size() == 0)
                {
                    return;
                }

                // Collect the names of the aspects that were not attached.
                List unattachedAspects = new ArrayList();
                Iterator iter = aspectAttrMap.keySet().iterator();
                while (iter.hasNext())
                {
                    // Keys have the form aspect.attribute; a key without a dot makes indexOf
                    // return -1, and substring then throws.
                    String aspectName = (String) iter.next();
                    // e.g., aspectsName = "aspectA.attrA"
                    aspectName = aspectName.substring(0, aspectName.indexOf("."));
                    // Removes duplicates, so "aspectA.attrA" and "aspectA.attrB" yield the single
                    // entry [aspectA].
                    if (unattachedAspects.contains(aspectName) == false)
                    {
                        unattachedAspects.add(aspectName);
                    }
                }

                // This detailed text goes only into the thrown exception; the status error below
                // carries a generic message.
                builder.append("Form attempted to save data to the aspect ").append(unattachedAspects).append(
                    " that had not been attached.").append("\n");
                builder
                    .append(
                        "    Suggested Action: Form designer should ensure that all aspect-related controls are read-only if the aspect has not been attached.")
                    .append("\n");

                // No exception is attached here, unlike in the other branches.
                error = new StatusError(StatusError.ErrorType.submission, "FORM_E_SUBMISSION", submissionErrMsgPrefix
                    + "could not save form data"
                    + ", please ask your administrator to check the logs for more information.");
            }
            else
            {
                // A FormAspectException with another message id is reported with the exception's
                // own message.
                error = new StatusError(StatusError.ErrorType.submission, "FORM_E_SUBMISSION", submissionErrMsgPrefix,
                    e);
                builder.append(e.getMessage()).append("\n");
            }
        }
        else
        {
            // Any cause other than a FormAspectException takes this path.
            error = new StatusError(StatusError.ErrorType.submission, "FORM_E_SUBMISSION", submissionErrMsgPrefix, e);
            builder.append(e.getMessage()).append("\n");
        }
        // Template and instance lines are added only for a Docbase context and only when
        // non-empty.
        if (context instanceof DocbaseXFormsContext)
        {
            String templateName = ((DocbaseXFormsContext) context).getTemplateName();
            String xmlInstanceId = ((DocbaseXFormsContext) context).getInstanceIdAsString();
            if (templateName != null && templateName.length() > 0)
            {
                builder.append("    Form Template Name: <").append(templateName).append(">").append("\n");
            }
            if (xmlInstanceId != null && xmlInstanceId.length() > 0)
            {
                builder.append("    Form Instance Id: <").append(xmlInstanceId).append(">").append("\n");
            }
        }

        // The error is recorded before throwing, so callers can read it from the instance status.
        processor.getInstance().getStatus().addError(error);

        // The thrown message is the full built text, including any template and instance lines.
        throw new XFormsException(builder.toString());

    }
}
