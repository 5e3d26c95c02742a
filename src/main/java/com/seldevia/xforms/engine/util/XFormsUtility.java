/*
 * Static helpers that build and edit XForms DOM elements and walk the runtime element tree. The
 * builders make itemset and model/instance elements in the XForms namespace. findSubmissionModel
 * locates the first model holding a submission, which XFormsContextUtility uses as the anchor for
 * new models. The update methods replace the first instance's content, replace the "context"
 * instance, and rewrite submission actions to "docbase:" plus an instance id. Tree helpers climb
 * parent objects to read appearance or choose an event target, and two methods find the template
 * id and name through a docbase session.
 */
package com.seldevia.xforms.engine.util;

import com.seldevia.com.DfClientX;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.tools.util.DOMUtility;
import com.seldevia.tools.util.XMLUtility;
import com.seldevia.tools.xforms.IXFormsConstants;
import com.seldevia.tools.xforms.NodeFilterFactory;
import org.apache.xerces.dom.ElementImpl;
import com.seldevia.xforms.engine.XFormsProcessorException;
import com.seldevia.xforms.engine.docbase.DocbaseXFormsContext;
import com.seldevia.xforms.engine.xslt.XFormServiceUtil;
import com.seldevia.xforms.ui.ContextAwareCase;
import com.seldevia.xforms.ui.ContextAwareGroup;

import java.util.ArrayList;
import java.util.List;

import org.chiba.xml.xforms.XFormsElement;
import org.chiba.xml.xforms.ui.AbstractUIElement;
import org.chiba.xml.xforms.ui.Case;
import org.chiba.xml.xforms.ui.Group;
import org.chiba.xml.xforms.ui.Repeat;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public class XFormsUtility
{
   private XFormsUtility()
   {
   }

   public static Element createItemSetElement(Document document, String model, String nodeSet, String label, String value)
   {
      // All three elements and every attribute set on them are namespace-qualified in the XForms
      // namespace.
      Element itemSetElement = document.createElementNS("http://www.w3.org/2002/xforms", "itemset");
      Element labelElement = document.createElementNS("http://www.w3.org/2002/xforms", "label");
      Element valueElement = document.createElementNS("http://www.w3.org/2002/xforms", "value");

      itemSetElement.setAttributeNS("http://www.w3.org/2002/xforms", "model", model);
      itemSetElement.setAttributeNS("http://www.w3.org/2002/xforms", "nodeset", nodeSet);

      labelElement.setAttributeNS("http://www.w3.org/2002/xforms", "ref", label);

      valueElement.setAttributeNS("http://www.w3.org/2002/xforms", "ref", value);

      itemSetElement.appendChild(labelElement);
      itemSetElement.appendChild(valueElement);

      return itemSetElement;
   }

   public static Element findSubmissionModel(Document document) throws XFormsProcessorException
   {
      // Models are scanned in document order and the first with any descendant submission wins;
      // having none throws. The cast means the document must be a Xerces DOM.
      NodeList modelNodeList = document.getElementsByTagNameNS("http://www.w3.org/2002/xforms", "model");
      int modelNodeListLength = modelNodeList.getLength();

      for (int i = 0; i < modelNodeListLength; i++)
      {
         ElementImpl modelElement = (ElementImpl)modelNodeList.item(i);
         NodeList submissionNodeList = modelElement.getElementsByTagNameNS("http://www.w3.org/2002/xforms", "submission");

         if (submissionNodeList.getLength() > 0)
         {
            return modelElement;
         }
      }

      throw new XFormsProcessorException("No submission model found");
   }

   public static Element createModel(Document document, String id)
   {
      return createModel(document, id, null);
   }

   public static Element createModel(Document document, String id, String contextId)
   {
      // create model element
      Element modelElement = document.createElementNS("http://www.w3.org/2002/xforms", "xforms:model"); //$NON-NLS-1$
      // A null or empty id leaves the model without an id attribute; contextId follows the same
      // rule for the instance.
      if (id != null && id.length() > 0)
         modelElement.setAttributeNS("http://www.w3.org/2002/xforms", "id", id); //$NON-NLS-1$

      // create instance element
      Element instanceElement = modelElement.getOwnerDocument().createElementNS("http://www.w3.org/2002/xforms", "instance"); //$NON-NLS-1$
      // Declares an empty default namespace on the instance, so unprefixed data nodes placed
      // inside it are in no namespace.
      instanceElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", ""); //$NON-NLS-1$ //$NON-NLS-2$

      if (contextId != null && contextId.length() > 0)
         instanceElement.setAttributeNS("http://www.w3.org/2002/xforms", "id", contextId); //$NON-NLS-1$

      modelElement.appendChild(instanceElement);

      return modelElement;
   }

   /**
    * Get appearance attribute of immediate parent group
    */
   public static String getParentAppearance(XFormsElement element)
   {

      XFormsElement parentElement = element.getParentObject();
      // A Case parent short-circuits to "full"; otherwise the group search starts at the parent
      // itself.
      if (parentElement != null && parentElement instanceof Case)
      {
         return "full";
      }
      // find immediate group element
      XFormsElement groupElement = getImmediateGroup(parentElement);
      if (groupElement != null)
      {
         // Gives an empty string when the group has neither form of appearance; null comes back
         // only when no Group or Repeat encloses the element.
         return getAppearance(groupElement.getElement());
      }

      return null;
   }

   /**
    * Find immediate group element of the element without using getEnclosingGroup
    */
   private static XFormsElement getImmediateGroup(XFormsElement element)
   {
      // Recurses up getParentObject until it reaches a Group or a Repeat, or runs out of parents.
      if (element == null)
         return null;
      else if ((element instanceof Group) || (element instanceof Repeat))
      {
         return element;
      }
      else
      {
         return getImmediateGroup(element.getParentObject());
      }
   }

   /**
    * Get appearance attribute for a given XForms element
    */
   public static String getAppearance(XFormsElement xFormsElement)
   {
      return getAppearance(xFormsElement.getElement());
   }

   /**
    * Get appearance attribute for a given element
    */
   private static String getAppearance(Element element)
   {
      String appearance = element.getAttribute("appearance"); //$NON-NLS-1$

      // The plain attribute wins, and the namespaced one is read only when the plain one is empty.
      if (appearance.length() == 0)
      {
         appearance = element.getAttributeNS("http://www.w3.org/2002/xforms", "appearance"); //$NON-NLS-1$
      }

      return appearance;
   }

   /**
    * Check if a node is an XForms UI element
    */
   public static boolean isXFormsControl(Node node)
   {
      // check node type
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
         final Element element = (Element)node;
         String nsURI = element.getNamespaceURI();
         String localName = element.getLocalName();

         // check by name
         if (("http://www.w3.org/2002/xforms".equals(nsURI) || "http://www.seldevia.com/schemas/xforms".equals(nsURI)) && IXFormsConstants.ALL_ELEMENT_CONTROL_SET.contains(localName))
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Get a contextAwareGroup up in the hierarchy which is a table
    */
   public static XFormsElement getTableParent(XFormsElement element)
   {
      try
      {
         // Climbs parents until it finds a table ContextAwareGroup. When the chain ends,
         // getParentObject is called on null, and the caught exception turns that into a null
         // result.
         if (element instanceof ContextAwareGroup)
         {
            if (((ContextAwareGroup)element).isTableGroup())
               return element;
         }
         return getTableParent(element.getParentObject());
      }
      catch (Exception e)
      {
         return null;
      }
   }

   /**
    * Get all control ids under an XForms element
    */
   public static List<String> getContainedFormControlIds(Element element)
   {
      List<String> ids = new ArrayList<String>();
      // Entity references are not expanded. The start element is included when it passes the
      // filter, and a control without an id adds an empty string.
      NodeIterator iter = ((DocumentTraversal)element.getOwnerDocument()).createNodeIterator(element, NodeFilter.SHOW_ELEMENT, NodeFilterFactory.getAllControlFilter(), false);

      Node node;
      while ((node = iter.nextNode()) != null)
      {
         ids.add(((Element)node).getAttribute("id"));
      }

      return ids;
   }

   /**
    * Get the template object id
    */
   public static IDfId getTemplateId(DocbaseXFormsContext xFormsContext) throws DfException
   {
      // An explicit template id on the context wins; otherwise the template service derives one
      // from the instance id.
      IDfId templateId = xFormsContext.getTemplateId();
      if (templateId == null)
      {
         templateId = xFormsContext.getWebFormTemplateService().getFormTemplateIdFromInstance(xFormsContext.getInstanceId(), xFormsContext.getDocbaseName());
      }
      return templateId;
   }

   /**
    * Get the template name
    */
   public static String getTemplateName(DocbaseXFormsContext xFormsContext) throws DfException
   {

      IDfId templateId = getTemplateId(xFormsContext);
      if (templateId == null)
      {
         return null;
      }

      String templateName = null;
      IDfCollection rsIds = null;

      IDfSession session = xFormsContext.getSessionManager().getSession(xFormsContext.getDocbaseName());
      IDfQuery query = new DfClientX().getQuery();

      // Queries by the template's object id; no row leaves the name null, and with several rows
      // the last one's name is kept.
      query.setDQL("select object_name from dm_xfm_form" + " where r_object_id='" + templateId.getId() + "'");
      try
      {
         rsIds = query.execute(session, IDfQuery.DF_READ_QUERY);

         while (rsIds.next())
         {
            templateName = rsIds.getString("object_name");
         }
      }
      finally
      {
         // The collection is closed before the session is released back to the manager.
         if (rsIds != null)
         {
            rsIds.close();
         }

         if (session != null)
         {
            xFormsContext.getSessionManager().release(session);
         }
      }
      return templateName;
   }

   /**
    * Update context instance
    */
   public static void updateContextInstance(Document document, Document contextRoot)
   {
      XFormServiceUtil.updateNonDefaultInstance(document, "context", contextRoot); //$NON-NLS-1$
   }

   /**
    * Update instance for XForm
    */
   public static Document updateInstance(Document document, Document instance) throws XFormsProcessorException
   {
      // Sets the default namespace, then deep-imports the instance root. Only the first XForms
      // instance element is emptied and refilled; with none, the imported copy stays unattached.
      XMLUtility.setDefaultNamespace(document);
      Element instanceRoot = (Element)document.importNode(instance.getDocumentElement(), true);
      NodeList instanceNodes = document.getElementsByTagNameNS("http://www.w3.org/2002/xforms", "instance");
      if (instanceNodes.getLength() > 0)
      {
         Element instanceNode = (Element)instanceNodes.item(0);
         while (instanceNode.hasChildNodes())
         {
            instanceNode.removeChild(instanceNode.getFirstChild());
         }
         instanceNode.appendChild(instanceRoot);
      }

      return instance;
   }

   /**
    * Update submission action in order to set the instance id in side the
    * submission
    */
   public static void updateSubmission(Document doc, String instanceId)
   {
      // update submission
      NodeList submissions = doc.getElementsByTagNameNS("http://www.w3.org/2002/xforms", "submission");

      int submissionCount = submissions.getLength();

      for (int i = 0; i < submissionCount; i++)
      {
         Element submission = (Element)submissions.item(i);

         String id = null;

         // check whether either attributeNS or attribute based is id or not
         if (submission.hasAttributeNS("http://www.w3.org/2002/xforms", "id"))
         {
            id = submission.getAttributeNS("http://www.w3.org/2002/xforms", "id");
         }
         else if (submission.hasAttribute("id"))
         {
            id = submission.getAttribute("id");
         }

         // The namespaced id takes precedence over the plain one. Only ids listed in
         // SUBMISSION_IDS get a new action, so instance id "123" gives action "docbase:123".
         if (id != null && IXFormsConstants.SUBMISSION_IDS.contains(id))
         {
            String action = "docbase:" + instanceId;
            // An existing action is removed in whichever form it has, so only the namespaced one
            // set next remains.
            if (submission.hasAttributeNS("http://www.w3.org/2002/xforms", "action"))
            {
               submission.removeAttributeNS("http://www.w3.org/2002/xforms", "action");
            }
            else if (submission.hasAttribute("action"))
            {
               submission.removeAttribute("action");
            }

            submission.setAttributeNS("http://www.w3.org/2002/xforms", "action", action);
         }

         // Every submission, matching or not, gets indent set to "false".
         submission.setAttributeNS("http://www.w3.org/2002/xforms", "indent", "false");
      }
   }

   public static String getEventTargetControl(AbstractUIElement uiElement)
   {
      String targetControl = null;

      // A ContextAwareCase uses its direct parent, and any other element uses the nearest table
      // group.
      XFormsElement parentObject = (uiElement instanceof ContextAwareCase) ? uiElement.getParentObject() : getTableParent(uiElement);

      if (parentObject == null)
      {
         // Without such a parent, the target is read from the element's own action/dispatch child,
         // and stays null if either child is missing.
         Element actionElement = DOMUtility.getChild(uiElement.getElement(), "http://www.w3.org/2002/xforms", "action");
         if (actionElement != null && (actionElement = DOMUtility.getChild(actionElement, "http://www.w3.org/2002/xforms", "dispatch")) != null)
         {
            targetControl = actionElement.getAttributeNS("http://www.w3.org/2002/xforms", "target");
         }
      }
      else
      {
         targetControl = parentObject.getId();
      }
      return targetControl;
   }
}
