/*
 * Runs a configured query on a repository session and turns the result rows into an XML document.
 * init() must come first: it stores the configuration, derives the root, row and column element
 * names from the output schema, and reads the required "dql" init parameter. setDocbaseName() must
 * also be called before execute(), which uses the name to get a session. execute() fills the
 * ${name} placeholders of the query with parameter values, runs it as a read query and builds
 * root, then one row element per result, then one element per column. The schema-derived fields
 * root, row and elements are written once by parseOuputType and read by getDocument.
 */
package com.seldevia.xforms.engine.adaptor.datasource.docbase;

import com.seldevia.com.DfClientX;
import com.seldevia.fc.client.DfService;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.AdaptorFailureType;
import com.seldevia.tools.adaptor.IAdaptorParameter;
import com.seldevia.tools.adaptor.IAdaptorParameterInfo;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;
import com.seldevia.tools.datamodel.util.DataUtility;
import com.seldevia.tools.datamodel.util.SchemaUtility;
import com.seldevia.tools.util.StringUtility;
import com.seldevia.tools.util.XMLUtility;
import com.seldevia.tools.xml.FormsXMLUtil;
import com.seldevia.xforms.engine.adaptor.datasource.IDataSourceAdaptorService;

import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.exolab.castor.xml.schema.ComplexType;
import org.exolab.castor.xml.schema.ElementDecl;
import org.exolab.castor.xml.schema.Group;
import org.exolab.castor.xml.schema.SimpleType;
import org.exolab.castor.xml.schema.SimpleTypesFactory;
import org.exolab.castor.xml.schema.XMLType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DocbaseDataSourceAdaptorService extends DfService implements
      IDataSourceAdaptorService
{
   /**
    * Set by init; supplies the element declaration, the init parameters and the declared input
    * parameters.
    */
   private IAdaptorConfiguration adaptor = null;

   /**
    * Stays "data" unless the output element has a complex type, in which case it takes that
    * element's name.
    */
   private String root = "data";

   /**
    * Stays "item" unless parseOuputType finds the single row-level element.
    */
   private String row = "item";

   /**
    * Column declarations of the row element keyed by name; insertion order keeps schema order for
    * the placeholder row written when a query returns nothing.
    */
   private Map<String,ElementDecl> elements = new LinkedHashMap<String,ElementDecl>();

   /**
    * Key of the init parameter that holds the query template.
    */
   private static String DQL = "dql";

   /**
    * Query template with ${name} placeholders, read in init.
    */
   private String dql = null;

   private String docbaseName = null;

   private static final String strCOPYRIGHT =
         "Copyright (c) Documentum, Inc., 2005";

   private static final String SBO_VERSION = "SBO_VERSION";

   /**
    * Loaded when the class initializes, with the class name as base name; a missing bundle makes
    * class initialization fail.
    */
   private static ResourceBundle s_resourceBundle =
         ResourceBundle.getBundle(DocbaseDataSourceAdaptorService.class
               .getName());

   public DocbaseDataSourceAdaptorService()
   {
   }

   public void init(IAdaptorConfiguration adaptor) throws AdaptorException
   {
      // parseOuputType runs before the query is read, so a bad output schema is reported first;
      // either step can throw.
      this.adaptor = adaptor;
      parseOuputType();
      this.dql = getRequiredProperty(adaptor.getInitParams(), DQL);
   }

   public Document execute(IAdaptorParameter[] params) throws AdaptorException
   {

      // A null from bindParameters means a single null value was bound, and the query is then
      // skipped entirely.
      String dql = bindParameters(params, this.dql);
      if (dql == null)
      {
         return null;
      }
      IDfSession session = null;
      IDfQuery query = null;
      IDfCollection collection = null;
      try
      {
         // A session is taken per call and released in finally, even when the query fails; an
         // exception from releaseSession replaces any exception already in flight.
         session = getSessionManager().getSession(this.docbaseName);
         query = new DfClientX().getQuery();
         query.setDQL(dql);
         collection = query.execute(session, IDfQuery.DF_READ_QUERY);
         // getDocument closes the collection itself.
         return getDocument(collection);
      }
      catch (DfException e)
      {
         throw new AdaptorException(e);
      }
      catch (ParserConfigurationException e)
      {
         throw new AdaptorException(e,
                  AdaptorFailureType.RETURN_DOC_CREATING_ERROR,
                  new Object[] {e}, null);
      }
      finally
      {
         try
         {
            releaseSession(session);
         }
         catch (DfException e)
         {
            throw new AdaptorException(e);
         }
      }
   }

   @Override
   public void destroy() throws AdaptorException
   {
   }

   /**
    * Only a complex output type changes root, row and elements; otherwise the defaults stay.
    * Element declarations are counted at the top level and one level into groups, and exactly one
    * is required. Example: a sequence holding only item sets row to "item"; a sequence holding a
    * and b gives count 2 and throws OUTPUT_SCHEMA_NOT_EXPECTED.
    */
   private void parseOuputType() throws AdaptorException
   {
      if (this.adaptor.getElementDecl() != null)
      {
         XMLType xmlType = this.adaptor.getElementDecl().getType();

         if (xmlType != null && xmlType instanceof ComplexType)
         {
            this.root = this.adaptor.getElementDecl().getName();
            Enumeration enumFirst =  ((ComplexType) xmlType).enumerate();
            int count = 0;
            ElementDecl element = null;
            while (enumFirst.hasMoreElements())
            {
               Object first = enumFirst.nextElement();
               if (first instanceof Group)
               {
                  Enumeration enumGroup = ((Group) first).enumerate();
                  while (enumGroup.hasMoreElements())
                  {
                     Object second = enumGroup.nextElement();
                     if (second instanceof ElementDecl)
                     {
                        element = (ElementDecl) second;
                        count ++;
                     }
                  }
               }
               else if (first instanceof ElementDecl)
               {
                  element = (ElementDecl) first;
                  count ++;
               }
            }

            if (count != 1)
            {
               throw new AdaptorException(
                        "Only 1 row level element expected, found: " + count,
                        AdaptorFailureType.OUTPUT_SCHEMA_NOT_EXPECTED, null,
                        null);
            }

            this.row = element.getName();
            // Children of the row element become the expected columns; a repeated name keeps its
            // first position and its latest declaration.
            List<ElementDecl> children = SchemaUtility
                  .getChildElementDecls(element);
            Iterator<ElementDecl> iterator = children.iterator();
            while (iterator.hasNext())
            {
               ElementDecl childElement = iterator.next();
               elements.put(childElement.getName(), childElement);
            }
         }
      }
   }

   /**
    * Tells a missing property (INIT_PARAM_MISSING) apart from a blank one such as "   "
    * (INIT_PARAM_VALUE_MISSING); otherwise returns the value untrimmed.
    */
   static String getRequiredProperty(Properties props, String propName)
         throws AdaptorException
   {
      String value = props.getProperty(propName);
      if (value == null)
      {
         throw new AdaptorException("Required property: " + propName
               + " not found.", AdaptorFailureType.INIT_PARAM_MISSING,
               new Object[] {propName}, new Object[] {propName});
      }
      else if (value.trim().length() <= 0)
      {
         throw new AdaptorException("Required property: " + propName
               + " not found.", AdaptorFailureType.INIT_PARAM_VALUE_MISSING,
               new Object[] {propName}, new Object[] {propName});
      }
      return value;
   }

   /**
    * Binds only parameters that are both declared in the configuration and passed in; placeholders
    * left without a match stay in the text. Quoting depends on the character before the first
    * occurrence. Example: "id = '${id}'" escapes the values and joins them with "', '", while "n
    * in (${ids})" writes unquoted literals joined by ", ".
    */
   private String bindParameters(IAdaptorParameter[] params, String dql)
   {
      String filledDql = dql;
      IAdaptorParameterInfo[] paramInfos = adaptor.getInputParameters();
      for (int i = 0; i < paramInfos.length; i++)
      {
         String paramName = paramInfos[i].getName();
         for (int j = 0; j < params.length; j++)
         {
            IAdaptorParameter p = params[j];
            if (paramName.equals(p.getParameterInfo().getName()))
            {
               String target = "${" + paramName + "}";
               int idx = filledDql.indexOf(target);
               if (idx != -1)
               {
                  char escapeChar = '\'';
                  boolean withEscape = idx > 0
                        && escapeChar == filledDql.charAt(idx - 1);
                  // A null value here aborts the whole binding, so execute returns null.
                  String strValue = getParameterObjectValues(p, withEscape);
                  if (strValue == null)
                  {
                     return null;
                  }
                  filledDql = StringUtility.replace(filledDql, target,
                        strValue);
               }
            }
         }
      }
      return filledDql;
   }

   /**
    * Empty or null objects give "", which empties the placeholder. A single null value gives null,
    * while nulls among several values are skipped. Dates are formatted date-only for a "date"
    * parameter type and with the time otherwise.
    */
   private String getParameterObjectValues(IAdaptorParameter param,
         boolean withEscape)
   {
      Object[] objects = param.getObjects();
      StringBuffer buf = new StringBuffer(128);
      if (null == objects || objects.length == 0)
      {
         return "";
      }
      for (int i = 0; i < objects.length; i++)
      {
         String oValue = null;
         if (objects[i] instanceof Date)
         {
            if ("date".equals(param.getParameterInfo()
                  .getType()))
            {
               oValue = new DfTime((Date) objects[i])
                     .asString("mm/dd/yyyy");
            }
            else
            {
               oValue = new DfTime((Date) objects[i])
                     .asString("mm/dd/yyyy hh:mi:ss");
            }
         }
         else
         {
            if (objects[i] != null)
            {
               oValue = objects[i].toString();
            }
            else
            {
               if (objects.length == 1)
               {
                  return null; // Return null instead of empty String
               }
            }
         }

         if (oValue != null)
         {
            if (buf.length() > 0)
            {
               if (withEscape)
               {
                  // The template supplies the outer quotes, so values a and b inside '${x}' come
                  // out as 'a', 'b'.
                  buf.append("', '");
               }
               else
               {
                  buf.append(", ");
               }
            }
            if (withEscape)
            {
               buf.append(DfUtil.escapeQuotedString(oValue));
            }
            else
            {
               // Outside quotes, each value is turned into a literal by toUnquotedLiteral.
               buf.append(toUnquotedLiteral(oValue));
            }
         }
      }

      return buf.toString();
   }

   /**
    * Booleans and anything BigDecimal can parse pass through trimmed; everything else is escaped
    * and quoted. Example: " 42 " becomes 42, "1e3" stays 1e3, "abc" becomes 'abc'; the quoted form
    * uses the untrimmed value.
    */
   private static String toUnquotedLiteral(String value)
   {
      String trimmed = value.trim();
      if ("true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed))
      {
         return trimmed;
      }
      try
      {
         new java.math.BigDecimal(trimmed);
         return trimmed;
      }
      catch (NumberFormatException e)
      {
         return "'" + DfUtil.escapeQuotedString(value) + "'";
      }
   }

   private Document getDocument(IDfCollection collection) throws DfException,
         ParserConfigurationException
   {
      Document doc = new FormsXMLUtil().createDocument();
      Element root = XMLUtility.createElementWithDocument(doc, this.root);
      try
      {
         // The column count is read once; every row gets one child per column, in collection
         // order.
         int acnt = collection.getAttrCount();

         boolean hasData = false;

         while (collection.next())
         {
            hasData = true;

            Element virtualChild = XMLUtility.createElementWithElement(root,
                  this.row);

            for (int i = 0; i < acnt; i++)
            {
               IDfAttr attr = collection.getAttr(i);

               String name = attr.getName();

               String value = collection.getString(name);

               // Time columns are reformatted only when the schema declares that column as a date
               // or datetime; otherwise the string form from the collection is kept.
               if (collection.getAttrDataType(name) == IDfAttr.DM_TIME)
               {
                  ElementDecl elDecl = elements.get(name);
                  if (elDecl != null)
                  {
                     XMLType xmlType = elDecl.getType();
                     if (xmlType != null && xmlType.isSimpleType())
                     {
                        if (((SimpleType) xmlType).getTypeCode() == SimpleTypesFactory.DATETIME_TYPE)
                        {

                           // use UTC time instead of local time
                           Date date = collection.getTime(name).getDate();

                           if (date != null)
                           {
                              value = DataUtility.formatToGMTTimeZone(date,
                                    "yyyy-MM-dd'T'HH:mm:ssXXX");
                           }
                           else
                           {
                              value = null;
                           }
                        }
                        else if (((SimpleType) xmlType).getTypeCode() == SimpleTypesFactory.DATE_TYPE)
                        {
                           // use UTC time instead of local time
                           Date date = collection.getTime(name).getDate();

                           if (date != null)
                           {
                              value = DataUtility.formatToGMTTimeZone(date,
                                    "yyyy-MM-dd");
                           }
                           else
                           {
                              value = null;
                           }
                        }
                     }
                  }
               }

               // Non-null values are trimmed into CDATA; a null gives an empty element with no
               // text node.
               if (value != null)
               {
                  XMLUtility.createCDATAElement(virtualChild, name, value
                        .trim());
               }
               else
               {
                  XMLUtility.createElement(virtualChild, name);
               }
            }
         }

         // With no rows, one placeholder row holds an empty CDATA child for each schema column;
         // with no declared columns that row is empty.
         if (!hasData)
         {
            Element virtualChild = XMLUtility.createElementWithElement(root,
                  this.row);
            Set names = elements.keySet();
            Iterator iterator = names.iterator();
            while (iterator.hasNext())
            {
               String name = (String) iterator.next();
               XMLUtility.createCDATAElement(virtualChild, name, "");
            }
         }
      }
      finally
      {
         // The collection is closed even when building the document fails.
         collection.close();
      }

      return doc;
   }

   /**
    * execute uses this name to get the session, so it must be set beforehand.
    */
   public void setDocbaseName(String name)
   {
      this.docbaseName = name;
   }

   public String getVersion()
   {
      // Throws MissingResourceException if the bundle lacks the SBO_VERSION key.
      return s_resourceBundle.getString(SBO_VERSION);
   }

   public String getVendorString()
   {
      return strCOPYRIGHT;
   }

   public boolean isCompatible(String api_version)
   {
      // Any API version is accepted.
      return true;
   }

}
