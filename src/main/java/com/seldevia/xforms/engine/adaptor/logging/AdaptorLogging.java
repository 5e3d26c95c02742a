package com.seldevia.xforms.engine.adaptor.logging;

import com.seldevia.tools.util.StringUtility;

/**
 * Super class for customized logging item.
 */
abstract public class AdaptorLogging
{

   // Key of a logging item
   public static final String ID = "ID";

   public static final String ERROR_MESSAGE = "Error Message";

   public static final String SUGGESTED_ACTION = "Suggested Action";

   public static final String FORM_TEMPLATE_NAME = "Form Template Name";

   public static final String FORM_INSTANCE_ID = "Form Instance ID";

   public static final String CONTROL_XPATH = "Control";

   public static final String ADAPTOR_INFO = "Adaptor Info";

   public static final String EXCEPTION = "Exception";

   public static final String STACK_TRACE = "Stack Trace";

   public static final String MESSAGE = "Message";

   public static final String EXECUTION_TIME = "Execution Time";

   public static final String OUTPUT_DATA = "Output Data";

   public static final String IMPLEMENTATION = "Implementation";

   public static final String IMPLEMENTATION_TYPE = "Implementation Type";

   public static final String INIT_PARAMS = "Init Params";

   public static final String INPUT_PARAMS = "Input Params";

   public static final String ADAPTOR_TYPE = "Adaptor Type";

   public static final String EXECUTION_TYPE = "Execution Type";

   public static final String INPUT = "Input";

   public static final String OUTPUT_SCHEMA = "Output Schema";

   public static final String OUTPUT = "Output";

   public static final String ADAPTOR_LOGGING_LOG4J_CONFIG = "com.seldevia.xforms.adaptor";

   protected String id = null;

   protected AdaptorLoggingItems loggingItems;

   /**
    * Constructor.
    */
   public AdaptorLogging()
   {
      loggingItems = new AdaptorLoggingItems();
   }

   /**
    * Get the id attribute of this class.
    * 
    * @return The id.
    */
   public String getId()
   {
      return id;
   }

   /**
    * Set the id of this class.
    * 
    * @param id The id.
    */
   public void setId(String id)
   {
      this.id = id;
      // Also overwrites the ID item; a key already present keeps its original print position.
      this.loggingItems.setValue(ID, id);
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString()
   {
      // The leading newline starts every entry on its own line below the log prefix.
      return "\n" + this.generateTitle() + loggingItems.toString();
   }

   /**
    * Generate the ID of the Class.
    * 
    * @return The ID.
    */
   protected String generateId()
   {
      // Millisecond resolution, so two entries of the same kind made in the same millisecond get
      // the same id, e.g. "E<1700000000000>".
      return this.generateIdPrefix() + "<" + System.currentTimeMillis() + ">";
   }

   /**
    * get the prefix of the id.
    * 
    * @return The prefix.
    */
   abstract protected String generateIdPrefix();

   /**
    * get the title of the logging.
    * 
    * @return The title.
    */
   abstract protected String generateTitle();

   /**
    * Build the logging message.
    */
   protected void buildLoggingMessage()
   {
      // Subclasses that assign id before calling this keep their value; otherwise one is generated
      // here.
      if (StringUtility.isEmptyOrNull(this.id))
      {
         this.id = generateId();
      }
      this.loggingItems.setValue(ID, id);
   }

}
