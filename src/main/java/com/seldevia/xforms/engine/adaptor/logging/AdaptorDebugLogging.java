package com.seldevia.xforms.engine.adaptor.logging;

import com.seldevia.tools.util.StringUtility;

/**
 * Customized logging item for debug in adaptor.
 */
public class AdaptorDebugLogging extends AdaptorLogging
{
   private String templateName;

   private String instanceId;

   private String xpath;

   private AdaptorInfoLoggingItems adaptorInfo;

   private Long executionTime;

   private Object outputData;

   public static final String DEBUG_MESSAGE = "Adaptor executed successfully";

   /**
    * Constructor.
    *
    * @param templateName The form template name.
    * @param instanceId The form instance id.
    * @param xpath The control xPath.
    * @param adaptorInfo The adaptor Info.
    * @param executionTime The execution time of the adaptor
    * @param outputData The output data
    */
   public AdaptorDebugLogging(String templateName, String instanceId, String xpath, AdaptorInfoLoggingItems adaptorInfo,
            Long executionTime, Object outputData)
   {
      super();
      // The id is set before buildLoggingMessage runs, so the base class keeps this "D<millis>"
      // value instead of generating another one.
      this.id = super.generateId();
      this.templateName = templateName;
      this.instanceId = instanceId;
      this.xpath = xpath;
      this.adaptorInfo = adaptorInfo;
      this.executionTime = executionTime;
      this.outputData = outputData;
      // Items are written once here; changing a field afterwards does not update the logged
      // output.
      this.buildLoggingMessage();
   }

   /**
    * Constructor.
    *
    * @param templateName The form template name.
    * @param instanceId The form instance id.
    * @param xpath The control xPath.
    * @param adaptorInfo The adaptor Info.
    */
   public AdaptorDebugLogging(String templateName, String instanceId, String xpath, AdaptorInfoLoggingItems adaptorInfo)
   {
      this(templateName, instanceId, xpath, adaptorInfo, null, null);
   }

   /**
    * Constructor.
    *
    * @param executionTime The execution time of the adaptor
    * @param outputData The output data
    */
   public AdaptorDebugLogging(Long executionTime, Object outputData)
   {
      // With every context field null, the message holds only ID, Message, Execution Time and
      // Output Data.
      this(null, null, null, null, executionTime, outputData);
   }

   /*
    * (non-Javadoc)
    *
    * @see com.seldevia.xforms.engine.adaptor.logging.AdaptorLogging#generateIdPrefix()
    */
   @Override
   protected String generateIdPrefix()
   {
      return "D";
   }

   /*
    * (non-Javadoc)
    *
    * @see com.seldevia.xforms.engine.adaptor.logging.AdaptorLogging#generateTitle()
    */
   @Override
   protected String generateTitle()
   {
      return "[Adaptor Debug Message]";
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
      // Message is written right after ID, so it always comes second in the output, ahead of any
      // context item.
      loggingItems.setValue(MESSAGE, DEBUG_MESSAGE);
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

      if (executionTime != null)
      {
         // A time of 42 is shown as "<42> ms".
         String executionTimeText = "<" + executionTime + "> ms";
         loggingItems.setValue(EXECUTION_TIME, executionTimeText);
      }

      if (outputData != null)
      {
         loggingItems.setValue(OUTPUT_DATA, outputData);
      }
   }
}
