package com.seldevia.xforms.engine.adaptor.logging;

import com.seldevia.tools.adaptor.AdaptorSpec;
import com.seldevia.tools.adaptor.DataSourceUIItemSpec;
import com.seldevia.tools.adaptor.IAdaptorParameterInfo;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;

/**
 * To store the infomation of the adaptor for logging.
 * 
 */
public class AdaptorInfoLoggingItems extends AdaptorLoggingItems
{

   private IAdaptorConfiguration adaptorConfiguration;

   private AdaptorSpec adaptorSpec;

   private Object input;

   private Object output;

   /**
    * Constructor.
    * 
    * @param adaptorConfiguration The adaptor configuration.
    * @param adaptorSpec The adaptor spec.
    * @param input The input data of the adaptor.
    * @param output The output data of the adaptor.
    */
   public AdaptorInfoLoggingItems(IAdaptorConfiguration adaptorConfiguration, AdaptorSpec adaptorSpec, Object input,
            Object output)
   {
      super();
      this.adaptorConfiguration = adaptorConfiguration;
      this.adaptorSpec = adaptorSpec;
      this.input = input;
      this.output = output;
      // Built once in the constructor; the fields are never read again afterwards.
      this.buildInfoLoggingItems();
   }

   /**
    * Build the logging items based on the attributes of this class. Notice that the sequence of the log items
    * is controlled via the logic in this method.
    */
   private void buildInfoLoggingItems()
   {
      if (adaptorConfiguration != null)
      {
         this.setValue(AdaptorLogging.ID, adaptorConfiguration.getId());
         this.setValue(AdaptorLogging.IMPLEMENTATION, adaptorConfiguration.getImplementation());
         this.setValue(AdaptorLogging.IMPLEMENTATION_TYPE, adaptorConfiguration.getType());
         this.setValue(AdaptorLogging.INIT_PARAMS, adaptorConfiguration.getInitParams());
         // Declared input parameters are logged only when no actual input was given, so both are
         // never shown together.
         if (input == null)
         {
            IAdaptorParameterInfo[] inputParameters = adaptorConfiguration.getInputParameters();
            // getInputParameters must not return null here; an empty array adds no item.
            if (inputParameters.length > 0)
            {
               this.setValue(AdaptorLogging.INPUT_PARAMS, inputParameters);
            }
         }
      }

      if (adaptorSpec != null)
      {
         this.setValue(AdaptorLogging.ADAPTOR_TYPE, adaptorSpec.getAdaptorType());
         if (adaptorSpec instanceof DataSourceUIItemSpec)
         {
            this.setValue(AdaptorLogging.EXECUTION_TYPE, ((DataSourceUIItemSpec) adaptorSpec).getExecutionType());
         }
      }

      if (input != null)
      {
         this.setValue(AdaptorLogging.INPUT, input);
      }

      // getElementDecl is called twice, so it should return the same object each time.
      if (adaptorConfiguration != null && adaptorConfiguration.getElementDecl() != null)
      {
         this.setValue(AdaptorLogging.OUTPUT_SCHEMA, adaptorConfiguration.getElementDecl().getSchema());
      }

      if (output != null)
      {
         this.setValue(AdaptorLogging.OUTPUT, output);
      }
   }
}
