/*
 * Builds the log entry for a failed adaptor run. The constructor stores the exception and its
 * context, then buildLoggingMessage records the ID through the superclass, followed by the error
 * message and suggested action, the form and control context, the adaptor info, and last the
 * exception with its stack trace. AdaptorLoggingItems prints keys in the order they were first
 * set, so the order of the setValue calls is the order of the printed output.
 */
package com.seldevia.xforms.engine.adaptor.logging;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.AdaptorFailureType;
import com.seldevia.tools.util.StringUtility;

/**
 * Customized logging item for report the error in adaptor.
 */
public class AdaptorErrorLogging extends AdaptorLogging
{
   private Exception exception;

   private String templateName;

   private String instanceId;

   private String xpath;

   private AdaptorInfoLoggingItems adaptorInfo;

   /**
    * Constructor.
    * 
    * @param exception The exception occurred during execution of the adaptor.
    * @param templateName The form template name.
    * @param instanceId The form instance id.
    * @param xpath The control xPath.
    * @param adaptorInfo The adaptor Info.
    */
   public AdaptorErrorLogging(Exception exception, String templateName, String instanceId, String xpath,
            AdaptorInfoLoggingItems adaptorInfo)
   {
      super();
      // Setting the ID before buildLoggingMessage runs makes the superclass step keep this
      // "E<millis>" value instead of generating a second one.
      this.id = super.generateId();
      this.exception = exception;
      this.templateName = templateName;
      this.instanceId = instanceId;
      this.xpath = xpath;
      this.adaptorInfo = adaptorInfo;
      // This must be the last step because it reads every field assigned above.
      this.buildLoggingMessage();
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.seldevia.xforms.engine.adaptor.logging.AdaptorLogging#generateIdPrefix()
    */
   @Override
   protected String generateIdPrefix()
   {
      return "E";
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.seldevia.xforms.engine.adaptor.logging.AdaptorLogging#generateTitle()
    */
   @Override
   protected String generateTitle()
   {
      return "[Adaptor Error.]";
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.seldevia.xforms.engine.adaptor.logging.AdaptorLogging#buildLoggingMessage()
    */
   @Override
   protected void buildLoggingMessage()
   {
      super.buildLoggingMessage();

      if (exception != null)
      {
         String errorMessage = null;
         String suggestedAction = null;
         if (exception instanceof AdaptorException)
         {
            errorMessage = ((AdaptorException) exception).getErrorMessage();
            suggestedAction = ((AdaptorException) exception).getSuggestedAction();
         }
         // The generic ADAPTOR_THREW_EXCEPTION text is a fallback. It is used only when an
         // AdaptorException supplied neither text, or the exception is of another type, and only
         // when adaptor info exists to supply the adaptor ID for the message.
         if (StringUtility.isEmptyOrNull(errorMessage) && StringUtility.isEmptyOrNull(suggestedAction)
                  && adaptorInfo != null)
         {
            errorMessage = AdaptorFailureType.ADAPTOR_THREW_EXCEPTION.getErrorMessage(new Object[] {
                     adaptorInfo.getValue(ID), exception });
            suggestedAction = AdaptorFailureType.ADAPTOR_THREW_EXCEPTION.getSuggestedAction(null);
         }
         // Null or empty texts are skipped, so the output never contains blank items.
         if (!StringUtility.isEmptyOrNull(errorMessage))
         {
            loggingItems.setValue(ERROR_MESSAGE, errorMessage);
         }
         if (!StringUtility.isEmptyOrNull(suggestedAction))
         {
            loggingItems.setValue(SUGGESTED_ACTION, suggestedAction);
         }
      }

      if (!StringUtility.isEmptyOrNull(templateName))
      {
         loggingItems.setValue(FORM_TEMPLATE_NAME, templateName);
      }

      if (!StringUtility.isEmptyOrNull(instanceId))
      {
         loggingItems.setValue(FORM_INSTANCE_ID, instanceId);
      }

      if (!StringUtility.isEmptyOrNull(xpath))
      {
         loggingItems.setValue(CONTROL_XPATH, xpath);
      }

      if (adaptorInfo != null)
      {
         loggingItems.setValue(ADAPTOR_INFO, adaptorInfo);
      }

      // These are set last so they print after the context. AdaptorLoggingItems renders the
      // StackTraceElement array as one indented "at" line per frame.
      if (exception != null)
      {
         loggingItems.setValue(EXCEPTION, exception);
         loggingItems.setValue(STACK_TRACE, exception.getStackTrace());
      }
   }
}
