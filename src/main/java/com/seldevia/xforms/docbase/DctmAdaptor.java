/*
 * Stores an adaptor's configuration as attributes of the repository document it extends. Scalar
 * settings map to single-valued attributes, the description maps to the title, and the output
 * schema is the document content. Input parameters and init parameters are kept as parallel
 * repeating attributes, where index i of each list belongs to one entry. Their setters clear every
 * related list and then append, and their getters walk indices up to the value count of the name
 * list. The version comes from a resource bundle named after this class.
 */
package com.seldevia.xforms.docbase;

import com.seldevia.fc.client.DfDocument;
import com.seldevia.fc.common.DfException;
import com.seldevia.tools.adaptor.AdaptorParameterInfoImpl;
import com.seldevia.tools.adaptor.IAdaptorParameterInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

public class DctmAdaptor
    extends DfDocument
    implements IDctmAdaptor
{
  /**
   * Attribute names passed to the inherited get, set, append and remove calls.
   */
  public static final String PROPERTIES_ADAPTOR_TYPE = "adaptor_type";
  public static final String PROPERTIES_IMPL_CLASS = "impl_class";
  public static final String PROPERTIES_IMPL_TYPE = "impl_type";
  public static final String PROPERTIES_PARAM_NAME = "param_name";
  public static final String PROPERTIES_PARAM_VALUE = "param_value";
  public static final String PROPERTIES_INPUT_NAME = "input_name";
  public static final String PROPERTIES_INPUT_TYPE = "input_type";
  public static final String PROPERTIES_INPUT_ISREQUIRED = "input_required";
  public static final String PROPERTIES_DESCRIPTION = "description";
  public static final String PROPERTIES_OUTPUT_TYPE = "output_type";
  public static final String PROPERTIES_IS_PUBLIC = "is_public";


  public static final String OBJECT_NAME = "object_name";
  public static final String VENDOR_STRING = "Copyright 2006, Sample Vendor, Inc";
  /**
   * Key looked up in the resource bundle, not the version itself.
   */
  private static final String VERSION = "TBO_VERSION";


  /**
   * The bundle is loaded once during class initialization, so a missing bundle fails class
   * loading, while a missing key throws MissingResourceException here.
   */
  public String getVersion()
  {
    return s_resourceBundle.getString(VERSION);
  }


  public String getVendorString()
  {
    return VENDOR_STRING;
  }


  /**
   * Exact, case-sensitive match against the bundle version; a null argument yields false.
   */
  public boolean isCompatible(String version)
  {
    return getVersion().equals(version);
  }


  /**
   * Returns false for every feature name.
   */
  public boolean supportsFeature(String feature)
  {
    return false;
  }


  /**
   * The content type is set before the content, so the stored bytes are labelled as xsd.
   */
  public void setOutputSchema(ByteArrayOutputStream dataOutputStream) throws DfException
  {
    setContentType("xsd");
    setContent(dataOutputStream);
  }


  /**
   * Returns whatever content was last stored, normally the schema written by setOutputSchema.
   */
  public ByteArrayInputStream getOutputSchema() throws DfException
  {
    return getContent();
  }


  public void setInputParameters(Map<String,IAdaptorParameterInfo> inputParams) throws DfException
  {
    // For resetting the list of Input Parameters and 
    // re-adding them with their new config (if applicable).
    
    removeAll(PROPERTIES_INPUT_NAME);
    // All three lists are cleared together so the lists rebuilt below keep matching indices.
    removeAll(PROPERTIES_INPUT_TYPE);
    removeAll(PROPERTIES_INPUT_ISREQUIRED);
    
    if (inputParams != null)
    {
      // Map keys are ignored; the stored name comes from the parameter itself, in the map's
      // iteration order.
      for (IAdaptorParameterInfo param : inputParams.values())
      {
        // A null entry is skipped entirely, so none of the three lists gets an element for it and
        // the indices stay aligned.
        if (param != null)
        {
          appendString(PROPERTIES_INPUT_NAME, param.getName());
          appendString(PROPERTIES_INPUT_TYPE, param.getType());
          appendBoolean(PROPERTIES_INPUT_ISREQUIRED, param.isRequired());
        }
      }
    }    
  }


  public Map<String,IAdaptorParameterInfo> getInputParameters() throws DfException
  {
    // For reading all properties of the Input Params from the Object,
    // creating individual params objects and adding them to the map.
    
    Map<String,IAdaptorParameterInfo> inputParams = new LinkedHashMap<String,IAdaptorParameterInfo>();
    
    // Only the name list is counted, and the type and required lists are read at the same indices.
    int numValues = getValueCount(PROPERTIES_INPUT_NAME);
    if (numValues > 0) // If values exist
    {
      for (int inc = 0; inc < numValues; inc++)
      {
        String name = getRepeatingString(PROPERTIES_INPUT_NAME, inc);
        String type = getRepeatingString(PROPERTIES_INPUT_TYPE, inc);
        boolean isRequired = getRepeatingBoolean(PROPERTIES_INPUT_ISREQUIRED, inc);
                
        IAdaptorParameterInfo paramInfo = new AdaptorParameterInfoImpl(name, type, isRequired);
        // With stored names [a, b, a], the third entry replaces the first under key a, but the
        // LinkedHashMap keeps a in first position, giving order a, b.
        inputParams.put(name, paramInfo);
      }
    }
    return inputParams;
  }


  public void setInitParams(Properties initParameters) throws DfException
  {
    // For resetting the list of basic key/value pairs used for initializing this
    // adaptor
    
    removeAll(PROPERTIES_PARAM_NAME);
    // Both lists are cleared so that names and values stay paired by index.
    removeAll(PROPERTIES_PARAM_VALUE);
    
    if (initParameters != null)
    {
      // propertyNames also includes keys from the Properties defaults, and getProperty resolves
      // their values, so default entries get stored as well.
      Enumeration propNames = initParameters.propertyNames();
      while (propNames != null && propNames.hasMoreElements())
      {
        String nextProp = (String)propNames.nextElement();
        String propValue = initParameters.getProperty(nextProp);
        
        // Add data to the repeating list
        appendString(PROPERTIES_PARAM_NAME, nextProp);
        // The value is appended at the same index as its name.
        appendString(PROPERTIES_PARAM_VALUE, propValue);
      }
    }
  }


  public Properties getInitParams() throws DfException
  {
    // For reading the basic key/value pairs used for initializing this adaptor     
    Properties initParameters = new Properties();

    int numValues = getValueCount(PROPERTIES_PARAM_NAME);
    for (int inc = 0; inc < numValues; inc++)
    {
      // Read the corresponding param_name and param_value at the given index for
      // the object and add it to the properties
      String name = getRepeatingString(PROPERTIES_PARAM_NAME, inc);
      String value = getRepeatingString(PROPERTIES_PARAM_VALUE, inc);

      // A repeated name overwrites the earlier value, so the last index wins.
      initParameters.setProperty(name, value);
    }

    return initParameters;
  }


  public void setIsPublicAdaptor(boolean isPublic) throws DfException
  {
    setBoolean(PROPERTIES_IS_PUBLIC, isPublic);
  }


  public boolean IsPublicAdaptor() throws DfException
  {
    return getBoolean(PROPERTIES_IS_PUBLIC);
  }


  public void setImplType(String implType) throws DfException
  {
    setString(PROPERTIES_IMPL_TYPE, implType);
  }


  public String getImplType() throws DfException
  {
    return getString(PROPERTIES_IMPL_TYPE);
  }


  public void setImplementation(String implClass) throws DfException
  {
    setString(PROPERTIES_IMPL_CLASS, implClass);
  }


  public String getImplementation() throws DfException
  {
    return getString(PROPERTIES_IMPL_CLASS);
  }


  public void setAdaptorType(String adaptorType) throws DfException
  {
    setString(PROPERTIES_ADAPTOR_TYPE, adaptorType);
  }


  public String getAdaptorType() throws DfException
  {
    return getString(PROPERTIES_ADAPTOR_TYPE);
  }


  /**
   * The description is kept in the document title, which is what getDescription reads back.
   */
  public void setDescription(String description) throws DfException
  {
    setTitle(description);
  }


  public void setOutputType(String outputType) throws DfException
  {
    setString(PROPERTIES_OUTPUT_TYPE, outputType);
  }


  public String getOutputType() throws DfException
  {
    return getString(PROPERTIES_OUTPUT_TYPE);
  }


  public String getDescription() throws DfException
  {
    return getTitle();
  }
  
  /**
   * Anything other than the seven scalar names, compared case-insensitively, counts as complex:
   * "Date" gives false, while "xsd:string" gives true. A null argument throws
   * NullPointerException.
   */
  public static boolean isComplexOutputType (String outputType) 
  {
    boolean isComplex = false;
    
    if (
         !outputType.equalsIgnoreCase("string") &&
         !outputType.equalsIgnoreCase("long") &&
         !outputType.equalsIgnoreCase("int") &&
         !outputType.equalsIgnoreCase("float") &&
         !outputType.equalsIgnoreCase("double") &&
         !outputType.equalsIgnoreCase("date") &&
         !outputType.equalsIgnoreCase("boolean")
         )
    {
      isComplex = true;
    }
    
    return isComplex;
    
  }


  // Private Members
  private static ResourceBundle s_resourceBundle = ResourceBundle.getBundle(DctmAdaptor.class.getName());
}
