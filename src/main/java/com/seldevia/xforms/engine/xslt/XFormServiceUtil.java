package com.seldevia.xforms.engine.xslt;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfId;
import com.seldevia.tools.common.LocaleService;
import com.seldevia.tools.util.DOMUtility;
import com.seldevia.tools.util.StringUtility;
import com.seldevia.tools.util.XMLUtility;
import com.seldevia.tools.xforms.KeyValuePair;
import com.seldevia.tools.xforms.ResourceUtility;
import com.seldevia.tools.xml.FormsXMLUtil;
import com.seldevia.xforms.docbase.IDctmForm;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * WebForm service utility.
 */
public class XFormServiceUtil

{

    /** The docbase name. */
    private String docbaseName;

    /** The session manager. */
    private IDfSessionManager sessionManager;

    /** The Constant TYPE_DM_XFM_RESOURCE. */
    private static final String TYPE_DM_XFM_RESOURCE = "dm_xfm_resource";

    /** The Constant TYPE_DM_XFM_FORM. */
    private static final String TYPE_DM_XFM_FORM = "dm_xfm_form";

    /** The Constant INSTANCE. */
    private static final String INSTANCE = "instance";

    /** The Constant ID_ATTRIBUTE. */
    private static final String ID_ATTRIBUTE = "id";

    /** The Constant LAYOUT_DOES_NOT_EXIST. */
    public static final String LAYOUT_DOES_NOT_EXIST = "LayoutDoesNotExist";

    /** The xforms service cache. */
    private static Map<String, XFormServiceUtil> xformsServiceCache = new HashMap<String, XFormServiceUtil>();

    /**
     * Gets the WebForm service util.
     * 
     * @param docbaseName
     *            the docbase name
     * 
     * @return the WebForm service util
     */
    public static XFormServiceUtil getXFormsServiceUtil(String docbaseName)

    {
        // Returns null when no instance has been registered for this docbase through
        // newXFormServiceUtil.
        return xformsServiceCache.get(docbaseName);
    }

    /**
     * New WebForm service util.
     * 
     * @param docbaseName
     *            the docbase name
     * @param sessionManager
     *            the session manager
     * 
     * @return the WebForm service util
     */
    public static XFormServiceUtil newXFormServiceUtil(String docbaseName,
            IDfSessionManager sessionManager)

    {
        // Each call builds a fresh instance and replaces any instance already cached under the
        // same docbase name, so earlier references no longer match the cache.
        XFormServiceUtil xformservice = new XFormServiceUtil(docbaseName,
                sessionManager);

        xformsServiceCache.put(docbaseName, xformservice);
        return xformservice;
    }

    /**
     * Removes the WebForm service util.
     * 
     * @param docbaseName
     *            the docbase name
     */
    public static void removeXFormsServiceUtil(String docbaseName)

    {
        xformsServiceCache.remove(docbaseName);
    }

    /**
     * Instantiates a new WebForm service util.
     * 
     * @param docbaseName
     *            the docbase name
     * @param sessionManager
     *            the session manager
     */
    public XFormServiceUtil(String docbaseName, IDfSessionManager sessionManager)

    {
        this.docbaseName = docbaseName;
        this.sessionManager = sessionManager;
    }

    /**
     * Gets the form id by name.
     * 
     * @param formName
     *            the form name
     * 
     * @return the form id by name
     * 
     * @exception DfException
     *                the df exception
     */
    public String getFormIdByName(String formName) throws DfException

    {
        // Every session taken here is released in the finally block, including on the not-found
        // return and when the query throws.
        IDfSession session = sessionManager.getSession(docbaseName);

        // The match is case-insensitive: the stored name is upper-cased in DQL and the argument in
        // Java with the configured locale. The value is escaped because it is placed inside a
        // quoted DQL literal.
        String dql = XFormServiceUtil.TYPE_DM_XFM_FORM
                + " WHERE UPPER(object_name) ='"
                + DfUtil.escapeQuotedString(formName.toUpperCase(LocaleService
                        .getLocale())) + "'";

        try

        {
            IDfSysObject formSysObj = (IDfSysObject) session
                    .getObjectByQualification(dql);

            // A missing form yields null rather than an exception.
            if (formSysObj == null)
                return null;
            IDfId formId = formSysObj.getObjectId();
            return formId.getId();
        }

        finally {
            sessionManager.release(session);
        }
    }

    /**
     * Gets the form i v stamp by id.
     * 
     * @param formId
     *            the form id
     * 
     * @return the form i v stamp by id
     * 
     * @exception DfException
     *                the df exception
     */
    public int getFormIVStampById(String formId) throws DfException

    {
        IDfSession session = sessionManager.getSession(docbaseName);
        String dql = XFormServiceUtil.TYPE_DM_XFM_FORM + " WHERE r_object_id ='"
                + DfUtil.escapeQuotedString(formId) + "'";

        try

        {
            IDfSysObject formSysObj = (IDfSysObject) session
                    .getObjectByQualification(dql);

            // A missing form yields 0, so callers cannot tell it apart from a stored stamp of 0.
            if (formSysObj == null)
                return 0;
            return formSysObj.getInt("i_vstamp");
        }

        finally {
            sessionManager.release(session);
        }
    }

    /**
     * Gets the form document.
     * 
     * @param formIs
     *            the form is
     * @param stringsIs
     *            the strings is
     * @param layoutIs
     *            the layout is
     * 
     * @return the form document
     * 
     * @throws Exception
     *             the exception
     */
    private static Document getFormDocument(ByteArrayInputStream formIs,
            ByteArrayInputStream stringsIs, ByteArrayInputStream layoutIs)
            throws Exception

    {
        Document formDoc = DOMUtility.loadDocument(formIs);

        // The strings document replaces the children of the instance with id "strings", or becomes
        // a new instance of that id. This happens before the layout is attached. A form without
        // resources keeps its own strings.
        if (stringsIs != null)
            XFormServiceUtil.updateNonDefaultInstance(formDoc,
                    "strings", FormsXMLUtil
                            .parseDocument(stringsIs));

        Document layoutDoc = DOMUtility.loadDocument(layoutIs);

        // The layout root comes from another DOM document, so it must be imported before it can be
        // appended to the form.
        Node layoutNode = formDoc.importNode(layoutDoc.getDocumentElement(),
                true);
        NodeList bodyNodeList = formDoc.getElementsByTagNameNS(
                "http://www.w3.org/2002/06/xhtml2", "body");

        // The layout is attached only when exactly one XHTML2 body exists. With no body or several
        // bodies, the layout is left out without any error.
        if (bodyNodeList.getLength() == 1) {
            Node bodyNode = bodyNodeList.item(0);

            bodyNode.appendChild(layoutNode);
        }
        XMLUtility.setDefaultNamespace(formDoc);
        return formDoc;
    }

    /**
     * Builds the preview document of a form from its content, layout and
     * localized resources.
     * 
     * @param formId
     *            the form id
     * @param locale
     *            the locale
     * 
     * @return the preview document, or null if the form does not exist
     * 
     * @throws Exception
     *             the exception
     */
    public PreviewDocumentCache getPreviewDocument(IDfId formId,
            Locale locale) throws Exception

    {
        String name = null;
        int ivStamp = -1;
        ByteArrayInputStream formIs = null;
        ByteArrayInputStream layoutIs = null;
        ByteArrayInputStream stringsIs = null;
        PreviewDocumentCache pdm = null;
        // The session is held across all repository reads below and released in the finally block,
        // even when the missing-layout exception is thrown.
        IDfSession session = sessionManager.getSession(docbaseName);

        try {
            IDfSysObject formSysObj = (IDfSysObject) session.getObject(formId);

            // A form that the session cannot return produces a null result rather than an
            // exception.
            if (formSysObj != null) {
                formIs = formSysObj.getContent();
                name = formSysObj.getString("object_name");

                IDctmForm ctmForm = (IDctmForm) formSysObj;
                IDfId layoutId = ctmForm.getFormLayoutId();

                // A form without a layout fails with the LAYOUT_DOES_NOT_EXIST message, which
                // callers can match against the public constant.
                if ((layoutId == null) || (layoutId.isNull()))

                {
                    throw new Exception(LAYOUT_DOES_NOT_EXIST);
                }

                IDfSysObject layoutSysObj = (IDfSysObject) session
                        .getObject(layoutId);

                layoutIs = layoutSysObj.getContent();
                ivStamp = ctmForm.getIVStamp();
                stringsIs = getFormResourceContent(formId, locale, session);

                Document formDoc = getFormDocument(formIs, stringsIs, layoutIs);

                pdm = new PreviewDocumentCache(
                        name, formId.getId(), ivStamp, null, formDoc);
            }
        }

        finally {
            sessionManager.release(session);
        }
        return pdm;
    }

    /**
     * Gets the form resource content.
     * 
     * @param formId
     *            the form id
     * @param locale
     *            the locale
     * @param session
     *            the session
     * 
     * @return the form resource content
     * 
     * @exception DfException
     *                the df exception
     */
    public ByteArrayInputStream getFormResourceContent(IDfId formId,
            Locale locale, IDfSession session) throws DfException

    {
        ByteArrayInputStream resourceIs = null;
        boolean bContainsVariants = true;

        // When the dm_xfm_resource type does not exist in this docbase, no query runs and the
        // method returns null.
        IDfId typeId = session
                .getIdByQualification("dm_type where name='dm_xfm_resource'");

        if ((typeId != null) && (!typeId.isNull())) {
            // The query fetches at most three language variants related to the form: the exact
            // locale string (for example "fr_FR"), "en_US" and "en".
            String resourceDql = "select r_object_id, language_code from "
                    + TYPE_DM_XFM_RESOURCE
                    + " WHERE language_code in('"
                    + DfUtil.escapeQuotedString(locale.toString())
                    + "','en_US', 'en')"
                    + " and r_object_id in (select parent_id from dm_relation where relation_name='"
                    + "dm_xfm_resource_form"
                    + "' and child_id='" + formId.toString() + "')";
            IDfCollection resources = null;
            ByteArrayInputStream bIs = null;
            ByteArrayInputStream backupIs = null;

            try

            {
                IDfQuery query = new DfQuery();

                query.setDQL(resourceDql);
                resources = query.execute(session, IDfQuery.DF_READ_QUERY);

                while (resources.next()) {
                    String languageCode = resources.getString("language_code");
                    IDfSysObject resourceObj = (IDfSysObject) session
                            .getObject(resources.getId("r_object_id"));

                    if (resourceObj != null)

                    {
                        // An exact locale match always goes to bIs, even when the locale is en_US,
                        // so it is never also taken as the backup.
                        if (languageCode.equals(locale.toString())) {
                            bIs = resourceObj.getContent();
                        } else {
                        	// When both "en_US" and "en" rows are returned, whichever the
                        	// collection yields last becomes the backup.
                        	if (bContainsVariants && (languageCode.equals("en_US") || languageCode.equals("en")))

                            {
                                backupIs = resourceObj.getContent();
                            }
                        }
                    }
                }

                // The backup is used only if it has bytes available. Without an exact match it
                // stands in as the current content, and the identity check in the two-argument
                // builder then skips the merge.
                if ((bContainsVariants) && (backupIs != null)
                        && (backupIs.available() > 0)) {
                    if (bIs == null) bIs = backupIs;
                    if (bIs != null)
                        resourceIs = buildResourceXMLInputStream(bIs, backupIs);

                } else {
                    // With no usable backup, the exact match alone is converted. If there is no
                    // exact match either, the result stays null.
                    if (bIs != null)
                        resourceIs = buildResourceXMLInputStream(bIs);
                }
            }
            finally {
                // The collection is closed even if reading content fails. The session itself
                // belongs to the caller and is not released here.
                if (resources != null) resources.close();
            }
        }

        return resourceIs;
    }

    /**
     * Builds the resource xml input stream.
     * 
     * @param is
     *            the is
     * 
     * @return the byte array input stream
     */
    private ByteArrayInputStream buildResourceXMLInputStream(
            ByteArrayInputStream is)

    {
        // A null stream yields null instead of an empty resource document.
        return is != null ? buildResourceXMLInputStream(is, null) : null;
    }

    /**
     * Builds the resource xml input stream.
     * 
     * @param curis
     *            the curis
     * @param backupis
     *            the backupis
     * 
     * @return the byte array input stream
     */
    private ByteArrayInputStream buildResourceXMLInputStream(ByteArrayInputStream curis, ByteArrayInputStream backupis)

    {
        Document resrcdoc = null;

        // The reference comparison (not equals) detects the case where the backup was substituted
        // as the current stream. In that case one stream is parsed alone instead of being merged
        // with itself.
        if ((backupis != null) && (curis != backupis)) {
            // Each stream is read by one conversion only. The same stream cannot be parsed twice
            // because its bytes are consumed by the first read.
            Map<String, KeyValuePair> map = fallBackLanguageTo(curis, backupis);

            resrcdoc = ResourceUtility.convertKeyValuePairsToDOM(map);
        }else{
        	  Map<String, KeyValuePair> map = ResourceUtility.convertToKeyValuePairs(curis);
           resrcdoc = ResourceUtility.convertKeyValuePairsToDOM(map);
        }
        try {
            return StringUtility.getInputStream(DOMUtility
                    .getByteArrayOutputStream(resrcdoc));
        } catch (Exception e) {
            // A serialization failure is reported as a null stream, the same result as "no
            // resources".
            return null;
        }
    }

    /**
     * Fall back language to.
     * 
     * @param curis
     *            the curis
     * @param backupis
     *            the backupis
     * 
     * @return the map
     */
    private Map<String, KeyValuePair> fallBackLanguageTo(
            ByteArrayInputStream curis, ByteArrayInputStream backupis)

    {
        Map<String, KeyValuePair> currentMap = ResourceUtility
                .convertToKeyValuePairs(curis);
        Map<String, KeyValuePair> backupMap = ResourceUtility
                .convertToKeyValuePairs(backupis);
        // Both parsed maps go to ResourceUtility.fallbackTo with the flag set to true, and the
        // returned map becomes the resource document.
        return ResourceUtility.fallbackTo(
                currentMap, backupMap, true);
    }

    /**
     * Update non default instance.
     * 
     * @param doc
     *            the doc
     * @param instanceId
     *            the instance id
     * @param otherDoc
     *            the other doc
     */
    public static void updateNonDefaultInstance(Document doc,
            String instanceId, Document otherDoc)

	{
        Element otherDocElem = otherDoc.getDocumentElement();
        Element otherDocNode = (Element) doc.importNode(otherDocElem, true);
        NodeList instanceNodeList = doc.getElementsByTagNameNS(
                "http://www.w3.org/2002/xforms",
                "instance");
        int instanceLen = instanceNodeList.getLength();
        Element instanceNode = null;

        // The instance is looked up in the XForms namespace, and only elements with an exact "id"
        // attribute match are chosen. The first match wins.
        if (instanceLen > 0) {
            for (int i = 0; i < instanceLen; i++) {
                Element n = (Element) instanceNodeList.item(i);

                if (n.hasAttribute("id")) {
                    String id = n.getAttribute("id");

                    if ((id != null) && (id.equals(instanceId))) {
                        instanceNode = n;
                        break;
                    }
                }
            }
        }
        // A new instance is created only if the form already has at least one instance. It is
        // appended to the parent of the first one, so it sits beside the existing model instances.
        // A form with no instances is left unchanged.
        if ((instanceNode == null) && (instanceLen > 0)) {
            instanceNode = doc.createElementNS(
                    "http://www.w3.org/2002/xforms", "xforms:instance");
            instanceNode.setAttribute("id", instanceId);
            // Setting an empty default namespace declaration stops the form's default namespace
            // from applying to the unprefixed elements of the inserted document.
            instanceNode.setAttributeNS("http://www.w3.org/2000/xmlns/",
                    "xmlns", "");
            instanceNodeList.item(0).getParentNode().appendChild(
                    instanceNode);
        }
        if (instanceNode != null) {
            if (!instanceNode.hasAttribute("xmlns")) {
                instanceNode.setAttributeNS("http://www.w3.org/2000/xmlns/",
                        "xmlns", "");
            }
            // Any existing content of the instance is removed first, so the instance holds exactly
            // one root: the imported document element.
            DOMUtility.removeChildren(instanceNode);
            instanceNode.appendChild(otherDocNode);
        }
    }
}
