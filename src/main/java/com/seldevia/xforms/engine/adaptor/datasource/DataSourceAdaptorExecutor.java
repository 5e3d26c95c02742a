/*
 * Wraps a configured adaptor implementation and runs it to produce an XML document. The
 * constructor builds one parameter per input of the adaptor spec and then checks that every
 * required parameter is among them, so construction fails early when a required input is absent.
 * execute() first hands the session manager and docbase name to the implementation according to
 * the interfaces it implements. It then dispatches on its kind: DataSourceAdaptor,
 * ISetValueAdaptor or IDataSourceAdaptor. A null result becomes an empty document, and for data
 * item specs the root, display and value paths are created when they do not exist yet.
 */
package com.seldevia.xforms.engine.adaptor.datasource;

import com.seldevia.fc.client.DfService;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.AdaptorInput;
import com.seldevia.tools.adaptor.AdaptorParameterInfoImpl;
import com.seldevia.tools.adaptor.AdaptorSpec;
import com.seldevia.tools.adaptor.DataSourceDataItemSpec;
import com.seldevia.tools.adaptor.DataSourceUIItemSpec;
import com.seldevia.tools.adaptor.IAdaptorParameter;
import com.seldevia.tools.adaptor.IAdaptorParameterBuilder;
import com.seldevia.tools.adaptor.IAdaptorParameterInfo;
import com.seldevia.tools.common.LocaleService;
import com.seldevia.tools.datamodel.util.DataUtility;
import com.seldevia.tools.datamodel.util.SchemaUtility;
import com.seldevia.tools.util.StringUtility;
import com.seldevia.tools.util.XMLUtility;
import com.seldevia.tools.util.XPathUtility;
import com.seldevia.tools.xml.FormsXMLUtil;
import com.seldevia.xforms.engine.XFormsContext;
import com.seldevia.xforms.engine.adaptor.AdaptorExecutor;
import com.seldevia.xforms.engine.adaptor.AdaptorInfo;
import com.seldevia.xforms.engine.adaptor.IDocbaseAdaptor;
import com.seldevia.xforms.engine.adaptor.IServiceAdaptor;
import com.seldevia.xforms.engine.datasource.DataSourceAdaptor;
import com.seldevia.xforms.engine.datasource.Parameter;
import com.seldevia.xforms.engine.datasource.ParameterImpl;
import com.seldevia.xforms.engine.docbase.DocbaseXFormsContext;
import com.seldevia.xforms.engine.schema.SchemaElementFactory;

import java.text.Collator;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.log4j.Logger;
import org.exolab.castor.xml.schema.SimpleType;
import org.exolab.castor.xml.schema.XMLType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataSourceAdaptorExecutor extends AdaptorExecutor
{
   private static Logger logger = Logger
         .getLogger(DataSourceAdaptorExecutor.class);

   /**
    * Null until the constructor runs buildParams; afterwards it has one entry per spec input, in
    * the iteration order of the input map's values, and is shared by checkRequiredParameters,
    * getParameters and execute.
    */
   protected IAdaptorParameter[] parameters = null;

   public DataSourceAdaptorExecutor(AdaptorInfo adaptorInfo,
         AdaptorSpec adaptorSpec, IAdaptorParameterBuilder parameterBuilder,
         XFormsContext context) throws AdaptorException
   {
      // buildParams must run before checkRequiredParameters, because the check scans the
      // parameters array it fills.
      super(adaptorInfo, adaptorSpec, parameterBuilder, context);
      buildParams();
      checkRequiredParameters();
   }

   /**
    * For each required entry of parameterInfoMap, scans the built parameters linearly for an
    * exact, case-sensitive name match; the first unmatched one aborts. Example: required "id" with
    * spec inputs only "name" throws "Required parameter: id not found.".
    */
   private void checkRequiredParameters() throws AdaptorException
   {
      Collection parameterInfos = parameterInfoMap.values();
      Iterator iterator = parameterInfos.iterator();
      while (iterator.hasNext())
      {
         IAdaptorParameterInfo parameterInfo = (IAdaptorParameterInfo) iterator
               .next();
         if (parameterInfo.isRequired())
         {
            boolean found = false;
            int i = 0;
            // Stops at the first match; an empty parameters array means no required parameter can
            // be found.
            while (!found && (i < parameters.length))
            {
               found = parameters[i].getParameterInfo().getName().equals(
                     parameterInfo.getName());
               i++;
            }
            if (!found)
            {
               throw new AdaptorException("Required parameter: "
                     + parameterInfo.getName() + " not found.");
            }
         }
      }
   }

   /**
    * Returns the field itself, so callers share the same array the adaptor is executed with.
    */
   public IAdaptorParameter[] getParameters()
   {
      return parameters;
   }

   public Document execute() throws Exception
   {
      Document doc = null;

      Object implInst = adaptorInfo.getImplementation();

      // The context must be a DocbaseXFormsContext on these branches, or the casts throw
      // ClassCastException.
      if (implInst instanceof DfService)
      {
         ((DfService) implInst).setSessionManager(((DocbaseXFormsContext) context)
               .getSessionManager());
         // A DfService gets the docbase name only when it is also an IServiceAdaptor; a plain
         // IDocbaseAdaptor gets both the name and the session manager in the else branch.
         if (implInst instanceof IServiceAdaptor)
         {
            ((IServiceAdaptor) implInst).setDocbaseName(((DocbaseXFormsContext) context)
                  .getDocbaseName());
         }
      }
      else if (implInst instanceof IDocbaseAdaptor)
      {
         ((IDocbaseAdaptor) implInst).setDocbaseName(((DocbaseXFormsContext) context)
               .getDocbaseName());
         ((IDocbaseAdaptor) implInst).setSessionManager(((DocbaseXFormsContext) context)
               .getSessionManager());
      }

      if (implInst instanceof DataSourceAdaptor)
      {
         // DataSourceAdaptor works on Parameter objects, so each built parameter is converted
         // one-for-one, keeping order and length.
         Parameter[] params = new Parameter[parameters.length];
         for (int i = 0; i < parameters.length; i++)
         {
            params[i] = ParameterImpl.cloneParameter(parameters[i]);
         }
         doc = ((DataSourceAdaptor) implInst).execute(params);
      }
      else
      {
         if (implInst instanceof ISetValueAdaptor)
         {
            // With any other spec type the set-value adaptor is not run, doc stays null and
            // becomes an empty document below.
            if (adaptorSpec instanceof DataSourceUIItemSpec)
            {
               DataSourceUIItemSpec sourceUIItemSpec = (DataSourceUIItemSpec) adaptorSpec;
               String base = sourceUIItemSpec.getRoot();
               String name = sourceUIItemSpec.getValue();
               // Strips the root text out of the value path so that what is left names the leaf
               // element.
               name = StringUtility.replace(name, base, "");

               // Only the leading slash is removed, so a nested root such as "/a/b" keeps its steps.
               if ((base != null) && base.startsWith("/"))
               {
                  base = base.substring(1);
               }
               // A leftover leading slash means the value sat under the root, e.g. "/amount"
               // becomes "amount".
               if ((name != null) && name.startsWith("/"))
               {
                  name = StringUtility.replace(name, "/", "");
               }

               Object result = ((ISetValueAdaptor) implInst)
                     .execute(parameters);

               if (result != null)
               {
                  // Dates are turned into text according to the simple type of the configured
                  // element declaration; other results keep their own toString form.
                  XMLType xmlType = adaptorInfo.getConfiguration()
                        .getElementDecl().getType();
                  if (xmlType.isSimpleType())
                  {
                     String simpleType = SchemaUtility
                           .getSimpleTypeName((SimpleType) xmlType);
                     Collator collator = Collator.getInstance(LocaleService.getLocale());
                     // SECONDARY strength ignores case differences, so a schema type named
                     // "dateTime" matches "datetime" and "Date" matches "date".
                     collator.setStrength(Collator.SECONDARY);
                     if ((collator.compare(simpleType, "date") == 0)
                           && (result instanceof Date))
                     {
                        result = DataUtility.formatToGMTTimeZone((Date) result,
                              "yyyy-MM-dd");
                     }
                     else if ((collator.compare(simpleType, "datetime") == 0)
                           && (result instanceof Date))
                     {
                        result = DataUtility.formatToGMTTimeZone((Date) result,
                              "yyyy-MM-dd'T'HH:mm:ssXXX");
                     }
                  }
               }

               // Builds one nested element per step of the root path and puts the value into a
               // CDATA child named by the leaf. Example: root "/data/item" and value
               // "/data/item/amount" give data/item/amount.
               doc = FormsXMLUtil.newDocument();
               Element parent = null;
               for (String step : XPathUtility.getSteps(base))
               {
                  parent = (parent == null) ? XMLUtility.createElement(doc, step) : XMLUtility.createElement(parent, step);
               }
               // A null adaptor result is written as empty text, so the element is always present.
               XMLUtility.createCDATAElement(parent, name, (result == null)
                     ? ""
                     : result.toString());
            }
         }
         else
         {
            // Any implementation that is neither a DataSourceAdaptor nor an ISetValueAdaptor must
            // be an IDataSourceAdaptor, or this cast throws ClassCastException.
            doc = ((IDataSourceAdaptor) implInst).execute(parameters);
         }
      }

      // Callers never receive null, even when the adaptor returned nothing.
      if (doc == null)
      {
         doc = FormsXMLUtil.newDocument();
      }

      // Makes sure the root, display and value paths exist, so bindings find nodes even in an
      // empty result; the factory creates missing elements from the configured schema. Failures
      // here are only logged and the document is still returned.
      if (adaptorSpec instanceof DataSourceDataItemSpec)
      {
         try
         {
            JXPathContext jxpathContext = JXPathContext.newContext(doc);
            jxpathContext.setFactory(new SchemaElementFactory(adaptorInfo
                  .getConfiguration().getElementDecl().getSchema()));
            DataSourceDataItemSpec dataItemSpec = (DataSourceDataItemSpec) adaptorSpec;

            checkPath(dataItemSpec.getRoot(), jxpathContext);
            checkPath(dataItemSpec.getDisplay(), jxpathContext);
            checkPath(dataItemSpec.getValue(), jxpathContext);
         }
         catch (Exception e)
         {
            logger.error(e.getMessage(), e);
         }
      }

      return doc;
   }

   /**
    * Sizes the array to the input count and fills it in iteration order. Inputs without declared
    * parameter info still get a parameter through getParameterInfo's fallback.
    */
   private void buildParams()
   {
      Map inputs = adaptorSpec.getInputs();
      this.parameters = new IAdaptorParameter[inputs.size()];

      int pidx = 0;

      // The context locale is passed to the builder together with each input.
      Locale locale = context.getLocale();
      Collection collection = inputs.values();
      Iterator iterator = collection.iterator();

      while (iterator.hasNext())
      {
         AdaptorInput input = (AdaptorInput) iterator.next();

         IAdaptorParameterInfo pinfo = getParameterInfo(input.getName());

         IAdaptorParameter adaptorParameter = parameterBuilder.buildParamter(
               pinfo, input, locale);

         parameters[pidx] = adaptorParameter;
         pidx++;
      }
   }

   /**
    * Unknown names fall back to an optional parameter of type "string", so undeclared inputs are
    * still built and never fail the required check.
    */
   private IAdaptorParameterInfo getParameterInfo(String name)
   {
      IAdaptorParameterInfo p = null;
      if (parameterInfoMap.containsKey(name))
      {
         p = (IAdaptorParameterInfo) parameterInfoMap.get(name);
      }
      else
      {
         p = new AdaptorParameterInfoImpl(name, "string", false);
      }
      return p;
   }

   // Creates the path in the document when no node matches it yet
   private static void checkPath(String path, JXPathContext jxpathContext)
   {
      // Counts the nodes matching the path. Only a count of zero triggers createPath, so existing
      // nodes are left untouched; for example, "/data/item" on an empty document is created.
      int i = ((Integer) jxpathContext.getValue("count(" + path + ")",
            Integer.class)).intValue();
      if (i == 0)
      {
         jxpathContext.createPath(path);
      }
   }

}
