/*
 * Rewrites parts of an XForms DOM from runtime state and adds extra models for data-source
 * adaptors. updateContextAwareContents runs three steps in order. It puts the retrieval handler's
 * instance into the first instance element, rebuilds the "context" instance from the external
 * context (plus aspect flags for docbase contexts), and points known submissions at the current
 * instance id. constructDynamicModels first walks schema xpaths, appending one model per distinct
 * adaptor-and-inputs combination and recording its id in the caller's controlBindMap. It then
 * walks control elements and appends a model for each UI data-source model id not yet present.
 * Every new model is appended to the parent of the first model that holds a submission.
 */
package com.seldevia.xforms.engine.util;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfId;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.AdaptorSpec;
import com.seldevia.tools.adaptor.AdaptorSpecBuilder;
import com.seldevia.tools.adaptor.DataSourceUIItemSpec;
import com.seldevia.tools.context.ExternalContext;
import com.seldevia.tools.datamodel.IDataModel;
import com.seldevia.tools.datamodel.util.SchemaUtility;
import com.seldevia.tools.util.DOMUtility;
import com.seldevia.tools.util.StringUtility;
import com.seldevia.tools.xforms.IXFormsConstants;
import com.seldevia.xforms.engine.XFormsContext;
import com.seldevia.xforms.engine.XFormsProcessorException;
import com.seldevia.xforms.engine.adaptor.AdaptorContext;
import com.seldevia.xforms.engine.docbase.DocbaseXFormsContext;
import com.seldevia.xml.jaxp.DfDocumentBuilderFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.exolab.castor.xml.schema.ElementDecl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public final class XFormsContextUtility
{
   private static final Logger logger = Logger.getLogger(XFormsContextUtility.class);

   /**
    * Steps run in this fixed order on the same document and context; if either of the first two
    * throws, the submission step never runs.
    */
   public static void updateContextAwareContents(Document document, XFormsContext xformsContext) throws XFormsProcessorException
   {
      refreshInstance(document, xformsContext);

      refreshContextInstance(document, xformsContext);

      refreshSubmission(document, xformsContext);
   }

   /**
    * Refresh the instance of XForms document with newly retrieved instance.
    */
   public static Document refreshInstance(Document document, XFormsContext xformsContext) throws XFormsProcessorException
   {
      // updateInstance deep-imports this handler instance into document and then returns the
      // handler instance itself, not the XForms document.
      Document instance = xformsContext.getRetrievalHandler().getInstance();

      return XFormsUtility.updateInstance(document, instance);
   }

   /**
    * Refresh context instance and return the context document.
    */
   public static Document refreshContextInstance(Document document, XFormsContext xformsContext) throws XFormsProcessorException
   {
      // getContextAsDocument builds a fresh document rooted at a "context" element, or returns
      // null when the context has no external context; the result is passed on unchanged.
      Document contextDocument = getContextAsDocument(document, xformsContext);

      XFormsUtility.updateContextInstance(document, contextDocument);

      return contextDocument;
   }

   /**
    * Refresh the submission URL in the XForms document to reflect the current
    * docbase instance
    */
   public static void refreshSubmission(Document document, XFormsContext xformsContext)
   {
      // Kept as-is for non-docbase contexts and for docbase contexts whose instance id is null;
      // updateSubmission prefixes whichever id is chosen with "docbase:".
      String id = "0000000000000000";

      if (xformsContext instanceof DocbaseXFormsContext)
      {
     	 DocbaseXFormsContext docbaseXformsContext = (DocbaseXFormsContext)xformsContext;
         IDfId instanceId =  docbaseXformsContext.getInstanceId();
         if(instanceId != null)
         {
        	 id = instanceId.getId();
         }
      }

      XFormsUtility.updateSubmission(document, id);
   }

   /**
    * Append all the aspects to context instance. Aspects attached to the
    * instance object are set to true
    */
   private static void updateContextInstanceWithAspect(Document document, Document contextDocument, DocbaseXFormsContext xFormsContext)
   {
	   // Only the aspect elements of the XForms document decide which aspects are reported; with
	   // none, no session is opened and contextDocument is left untouched.
	   NodeList aspectNodeList = document.getElementsByTagName("aspect"); //$NON-NLS-1$
	   int length = aspectNodeList.getLength();

	   if (length == 0)
	   {
		   return;
	   }

	   IDfSession session = null;
	   try
	   {
		   // Maps each aspect name from the form to whether the stored instance carries it; every
		   // entry starts FALSE and duplicate names collapse into one key.
		   Map<String, Boolean> accessAspectNames = new HashMap<String, Boolean>();
		   for (int i = 0; i < length; i++)
		   {
			   Element aspectNode = (Element)aspectNodeList.item(i);

			   if (aspectNode.hasAttribute("name")) //$NON-NLS-1$
			   {
				   String aspectName = aspectNode.getAttribute("name"); //$NON-NLS-1$

				   // getAttribute gives an empty string for a missing value, so blank names are
				   // dropped here as well.
				   if (aspectName != null && aspectName.length() > 0)
				   {
					   accessAspectNames.put(aspectName, Boolean.FALSE);
				   }
			   }
		   }

		   // A session is acquired only when at least one usable name was collected; the finally
		   // block releases it even if the object lookup throws.
		   if (accessAspectNames.size() > 0)
		   {
			   session = xFormsContext.getSessionManager().getSession(xFormsContext.getDocbaseName());
			   IDfPersistentObject instance = session.getObject(xFormsContext.getInstanceId());

			   // r_aspect_name is repeating, and each value that matches a collected name flips
			   // its flag; instance aspects not named in the form are ignored. Example: the form
			   // names a and b and the instance has b and c, which gives a=false and b=true.
			   int aspectCount = instance.getValueCount("r_aspect_name"); //$NON-NLS-1$

			   for (int i = 0; i < aspectCount; i++)
			   {
				   String aspectName = instance.getRepeatingString("r_aspect_name", i); //$NON-NLS-1$

				   if (aspectName != null && aspectName.length() > 0)
				   {
					   if (accessAspectNames.containsKey(aspectName))
					   {
						   accessAspectNames.put(aspectName, Boolean.TRUE);
					   }
                  }
			   }

			   // One aspect element per key is appended under the context root, with the flag as
			   // CDATA text "true" or "false"; HashMap iteration sets their order, so it is not
			   // fixed.
			   for(String aspectName: accessAspectNames.keySet())
			   {
				   Element accessAspect = contextDocument.createElement("aspect"); //$NON-NLS-1$
				   contextDocument.getDocumentElement().appendChild(accessAspect);
				   accessAspect.setAttribute("name", aspectName); //$NON-NLS-1$
				   DOMUtility.setCDATAContent(accessAspect, accessAspectNames.get(aspectName).toString());
			   }

		   }
      }
      catch(Exception e)
      {
         // Any failure is only logged, so the context document is returned with some or all aspect
         // elements missing.
         DfLogger.warn(null, e.getMessage(), null, null);
      }
      finally
      {
         if ( session != null)
         {
            xFormsContext.getSessionManager().release(session);
         }
      }
   }

   /**
    * Get a DOM <code>Document</code> representation of the external context
    */
   private static Document getContextAsDocument(Document document, XFormsContext xFormsContext) throws XFormsProcessorException
   {
      // Stays null when there is no external context.
      Document contextDocument = null;
      try
      {
         ExternalContext externalContext = xFormsContext.getExternalContext();

         if (externalContext != null)
         {
            // create context instance
            DocumentBuilderFactory documentBuilderFactory = DfDocumentBuilderFactory
                  .newInstance();
            documentBuilderFactory.setNamespaceAware(true);
            documentBuilderFactory.setValidating(false);

            contextDocument = documentBuilderFactory.newDocumentBuilder()
                  .newDocument();
            Element contextElement = contextDocument.createElement("context"); //$NON-NLS-1$
            contextDocument.appendChild(contextElement);

            Iterator<?> contextNames = externalContext.getContextNames();
            Object val;
            while (contextNames.hasNext())
            {
               String contextName = (String) contextNames.next();
               val = externalContext.get(contextName);
               // A multi-valued entry gives one sibling element per value in array order, so name
               // x with values {"1","2"} yields two x children; any other value is cast to String,
               // so it must be a String or null.
               if (val instanceof String[])
               {
                  String[] contextValues = (String[]) val;

                  for (String contextValue: contextValues)
                  {
                     Element element = contextDocument.createElement(contextName);
                     DOMUtility.setCDATAContent(element, contextValue);
                     contextElement.appendChild(element);
                  }
               }
               else
               {
                  String contextValue = (String) val;
                  Element element = contextDocument.createElement(contextName);
                  DOMUtility.setCDATAContent(element, contextValue);
                  contextElement.appendChild(element);
               }
            }
         }

         // Aspect elements are added after the external-context children, so they come last under
         // the context root.
         if(xFormsContext instanceof DocbaseXFormsContext)
         {
        	 updateContextInstanceWithAspect(document, contextDocument, (DocbaseXFormsContext)xFormsContext);
         }
      }
      catch (ParserConfigurationException e)
      {
         throw new XFormsProcessorException(e);
      }

      return contextDocument;
   }

   /**
    * Construct model for controls having dynamic data source.
    */
   public static void constructDynamicModels(AdaptorContext adaptorContext, IDataModel dataModel, Document document, Map<String, String>controlBindMap) throws XFormsProcessorException
   {
      // Schema data-source models are built before UI data-source models; both passes append to
      // the same parent as the submission model.
      constructDataDynamicModels(adaptorContext, dataModel, document, controlBindMap);
      constructUIDynamicModels(adaptorContext, document);
   }

   /**
    * Construct dynamic models for schema elements having a data source adaptor
    */
   private static void constructDataDynamicModels(AdaptorContext adaptorContext, IDataModel dataModel, Document document, Map<String, String> controlBindMap) throws XFormsProcessorException
   {
      long start = System.currentTimeMillis();

      if(logger.isDebugEnabled())
      {
         logger.debug("constructDataDynamicModels starts.");
      }

      // Maps each xpath to a schema object; only ElementDecl values are considered below.
      Map<String, ?> boundElements = SchemaUtility.getXPaths(dataModel.getSchema());

      // only when elements are found
      if (boundElements != null)
      {
         // Model ids for new data models are random longs from a generator seeded with the current
         // time.
         Random random = new Random(System.currentTimeMillis());
         Map<String, AdaptorSpec> adaptorSpecs = new HashMap<String, AdaptorSpec>();

         for (String xpath : boundElements.keySet())
         {
            Object boundElement = boundElements.get(xpath);
            if (!(boundElement instanceof ElementDecl))
            {
               continue;
            }

            AdaptorSpec adaptorSpec = AdaptorSpecBuilder.getDataSourceItemSpec((ElementDecl) boundElement);

            if (adaptorSpec == null)
            {
               continue;
            }

            try
            {
               // Specs whose adaptor name is not registered in adaptorContext are skipped, so
               // neither a model nor a map entry is made for them.
               if (adaptorContext.getAdaptor(adaptorSpec.getAdaptor()) == null)
               {
                  continue;
               }

               Element modelGroupElement = XFormsUtility.findSubmissionModel(document);
               // Looks for an earlier spec with the same adaptor and inputs. Keys are the adaptor
               // name concatenated with the xpath, so adaptor "A" at "/r/x" gives "A/r/x".
               String adaptorInputsKey = getAdaptorInputsKey(adaptorSpecs, adaptorSpec);

               // First spec with these adaptor inputs: a new model with a fresh id is appended
               // next to the submission model, and this key is mapped to that id.
               if (adaptorInputsKey == null)
               {
                  String modelId = Long.toString(random.nextLong());
                  Element modelElement = XFormsUtility.createModel(document, modelId);
                  modelGroupElement.getParentNode().appendChild(modelElement);
                  controlBindMap.put(adaptorSpec.getAdaptor() + xpath, modelId);
               }
               else
               {
                  // A matching spec exists, so this key reuses that spec's model id; fields fed by
                  // the same adaptor and inputs bind to one model.
                  controlBindMap.put(adaptorSpec.getAdaptor() + xpath, controlBindMap.get(adaptorInputsKey));
               }

               // Recorded after the lookup so later xpaths can match this spec; an equal key
               // overwrites the earlier entry.
               adaptorSpecs.put((adaptorSpec.getAdaptor() + xpath), adaptorSpec);
            }
            catch (AdaptorException e)
            {
               throw new XFormsProcessorException(e);
            }
         }
      }

      if(logger.isDebugEnabled())
      {
         logger.debug("constructDataDynamicModels is done in " + (System.currentTimeMillis() - start) + " ms.");
      }
   }

   /**
    * Linear scan that returns the first key whose spec has the same adaptor and inputs, or null;
    * with n recorded specs the whole loop does on the order of n squared comparisons.
    */
   private static String getAdaptorInputsKey(Map<String, AdaptorSpec> adaptorSpecs, AdaptorSpec adaptorSpec)
   {
      for (String key : adaptorSpecs.keySet())
      {
        AdaptorSpec specInKey = adaptorSpecs.get(key);
        boolean isSame = adaptorSpec.hasSameAdaptorAndInputs(specInKey);

        if (isSame)
        {
           return key;
        }
      }

      return null;
   }

   /**
    * Construct dynamic model related to ui so that it is available
    */
   private static void constructUIDynamicModels(AdaptorContext adaptorContext, Document document) throws XFormsProcessorException
   {
      long start = System.currentTimeMillis();

      if(logger.isDebugEnabled())
      {
         logger.debug("constructUIDynamicModels starts.");
      }

      NodeIterator nodeIterator = getNodeIterator(document);

      if (nodeIterator != null)
      {
         Element element = null;
         // Only control elements pass the filter, and each one may yield several UI data-source
         // specs.
         while ((element = (Element) nodeIterator.nextNode()) != null)
         {
            List<DataSourceUIItemSpec> dataSourceUIItemSpecs = AdaptorSpecBuilder.getUIDataSourceItemSpec(element);
            if ((dataSourceUIItemSpecs == null) || (dataSourceUIItemSpecs.size() == 0))
            {
               continue;
            }

            for (DataSourceUIItemSpec dataSourceUIItemSpec : dataSourceUIItemSpecs)
            {

               try
               {
                  // Unregistered adaptors are skipped, so no model is made for them.
                  if (adaptorContext.getAdaptor(dataSourceUIItemSpec.getAdaptor()) == null)
                  {
                     continue;
                  }

                  String modelId = dataSourceUIItemSpec.getModelId();
                  String instanceId = dataSourceUIItemSpec.getInstanceId();
                  Element modelGroupElement = XFormsUtility.findSubmissionModel(document);
                  // Check if model id exist already in document
                  if (DOMUtility.getElementsById(modelGroupElement.getOwnerDocument(), modelId).size() == 0)
                  {
                     Element modelElement = XFormsUtility.createModel(document, modelId, instanceId);
                     modelGroupElement.getParentNode().appendChild(modelElement);
                  }
               }
               catch (AdaptorException e)
               {
                  throw new XFormsProcessorException(e);
               }
            }
         }
      }

      if(logger.isDebugEnabled())
      {
         logger.debug("constructUIDynamicModels is done in " + (System.currentTimeMillis() - start) + " ms.");
      }
   }

   private static NodeIterator getNodeIterator(Document document)
   {
      // Accept only control elements
      NodeFilter filter = new NodeFilter()
      {
         public short acceptNode(Node node)
         {
            // FILTER_REJECT for a NodeIterator only skips the node itself, so controls nested
            // inside rejected elements are still reached.
            int rtn = NodeFilter.FILTER_REJECT;

            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
               String localName = node.getLocalName();
               // Only the local name is tested against ALL_ELEMENT_CONTROL_SET, and the namespace
               // is ignored, unlike XFormsUtility.isXFormsControl.
               if (!StringUtility.isEmpty(localName) && IXFormsConstants.ALL_ELEMENT_CONTROL_SET.contains(localName))
               {
                  rtn = NodeFilter.FILTER_ACCEPT;
               }
            }
            return (short)rtn;
         }
      };

      // The cast needs a DOM implementation that supports traversal; iteration starts at the root
      // element and expands entity references.
      return ((DocumentTraversal)document).createNodeIterator(document.getDocumentElement(), NodeFilter.SHOW_ELEMENT, filter, true);
   }
}
