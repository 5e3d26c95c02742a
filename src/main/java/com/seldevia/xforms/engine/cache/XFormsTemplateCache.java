package com.seldevia.xforms.engine.cache;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfId;
import com.seldevia.tools.datamodel.DataException;
import com.seldevia.tools.datamodel.IDataModel;
import com.seldevia.tools.datamodel.impl.DataModelImpl;
import com.seldevia.tools.datamodel.util.SchemaUtility;
import com.seldevia.tools.util.DOMUtility;
import com.seldevia.tools.xforms.KeyValuePair;
import com.seldevia.tools.xforms.ResourceUtility;
import com.seldevia.xforms.docbase.IDctmForm;
import com.seldevia.xforms.engine.XFormsProcessorException;
import com.seldevia.xforms.engine.adaptor.AdaptorContext;
import com.seldevia.xforms.engine.adaptor.CachedAdaptorContext;
import com.seldevia.xforms.engine.util.XFormsContextUtility;
import com.seldevia.xforms.engine.xslt.XFormServiceUtil;
import com.seldevia.xforms.web.layout.LayoutDocumentLoader;
import com.emc.documentum.bpm.infra.cache.Cache;
import com.emc.documentum.bpm.infra.cache.CacheElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Caches one parsed form template per key, with its schema data model, layout widgets, dynamic
 * model ids and one localized copy of the template per resource language.
 */
public class XFormsTemplateCache extends AbstractXFormsTemplateCache
{
  private Logger logger = Logger.getLogger(XFormsTemplateCache.class);

  public XFormsTemplateCache(Cache cache)
  {
    super(cache);
  }

  /**
   * Builds the whole cache value from the repository and stores it. Errors in the data model,
   * layout or dynamic models are recorded per template and do not stop the build; any other
   * failure is rethrown as DfException and nothing is stored.
   */
  protected synchronized void createValue(Serializable key) throws DfException
  {
    long start = System.currentTimeMillis();
    if (logger.isDebugEnabled())
      logger.debug("createValue starts for the key[" + key + "]");
    XFormsCacheKey tempKey = (XFormsCacheKey)key;
    XFormsTemplateCacheValue value = new XFormsTemplateCacheValue();

    IDfSession session = null;
    IDfSessionManager srvSessionManager = getSessionManager();
    String docbaseName = getDocbase();
    String templateId = tempKey.getTemplateId();
    // Errors from an earlier build of this template are cleared first, so only errors from this
    // run remain recorded.
    XFormsCacheManager.getInstance().clearErrors(docbaseName, templateId);

    try
    {
      // getting serverSessionManager and establishing session
      session = srvSessionManager.getSession(getDocbase());

      long startGetTemplate = System.currentTimeMillis();
      // getting template from the docbase
      IDctmForm template = (IDctmForm)session.getObject(new DfId(tempKey
        .getTemplateId()));

      if (logger.isDebugEnabled())
      {
        logger.debug("Get template[" + templateId + "] from docbase[" + docbaseName + "] in "
          + (System.currentTimeMillis() - startGetTemplate) + " ms.");
      }
      // parsing template content to DOM document
      Document templateDOM = DOMUtility.loadDocument(template.getContent());

      value.setIsSchemaValidationRequired(template.isSchemaValidationRequired());

      // setting schema in value object
      IDfId schemaId = template.getSchemaId();
      long startGetSchema = System.currentTimeMillis();
      IDfSysObject schema = (IDfSysObject)session.getObject(schemaId);

      if (logger.isDebugEnabled())
      {
        logger.debug("Get schema[" + schemaId + "] from docbase[" + docbaseName + "] in "
          + (System.currentTimeMillis() - startGetSchema) + " ms.");
      }
      // The same schema stream is kept by the value and also parsed just below;
      // getSchemaAsInputStream resets it before reading, so that parse does not leave the stored
      // copy unusable.
      ByteArrayInputStream schemaAsStream = schema.getContent();
      value.setSchema(schemaAsStream);

      // setting data model for the form template
      IDataModel dataModel = null;
      try
      {
        dataModel = new DataModelImpl(SchemaUtility.getSchema(schemaAsStream));
        SchemaUtility.removeConstraintsFromElementDecl(dataModel.getDataRootControl());
        value.setDataModel(dataModel);

        // update the schemaIVStamp
        value.setSchemaIVStamp(schema.getVStamp());
      }
      catch (DataException ex)
      {
        StringBuilder msg = new StringBuilder();
        msg.append("XFormsTemplateCache creates DataModel for ").append(schema.getObjectName());
        msg.append("[").append(schemaId).append("]");
        XFormsCacheManager.getInstance().setError(docbaseName, templateId,
          new Exception(msg.toString(), ex));
      }
      catch (IOException ex)
      {
        StringBuilder msg = new StringBuilder();
        msg.append("XFormsTemplateCache creates DataModel for ").append(schema.getObjectName());
        msg.append("[").append(schemaId).append("]");
        XFormsCacheManager.getInstance().setError(docbaseName, templateId,
          new Exception(msg.toString(), ex));
      }

      // set the fully qualified schema object id on the model element of the
      // template document.
      updateModel(schemaId.toString(), templateDOM);

      // setting layout for the template
      IDfId layoutId = template.getFormLayoutId();
      if (layoutId != null)
      {
        long startGetLayout = System.currentTimeMillis();
        IDfSysObject layoutObj = (IDfSysObject)session.getObject(layoutId);
        if (logger.isDebugEnabled())
        {
          logger.debug("Get layout[" + layoutId + "] from docbase[" + docbaseName + "] in "
            + (System.currentTimeMillis() - startGetLayout) + " ms.");
        }
        // Need to check whether object is not null
        if (layoutObj != null && "xml".equals(layoutObj.getContentType()))
        {
          try
          {
            // setting layout as DOM document
            LayoutDocumentLoader loader = new LayoutDocumentLoader();
            Document layoutDoc = loader.openDocument(layoutObj.getContent());
            value.setLayoutWidgetMap(new LayoutWidgetMap(layoutDoc));
          }
          catch (Exception ex)
          {
            // we should allow formplayer to run without the layout
            StringBuilder msg = new StringBuilder();
            msg.append("XFormsTemplateCache creates layout document for ");
            msg.append(layoutObj.getObjectName()).append("[").append(layoutId).append("]");
            XFormsCacheManager.getInstance().setError(docbaseName, templateId,
              new Exception(msg.toString(), ex));
          }
        }
      }

      // clean up the cached ids
      value.clearCachedIds();

      // adaptor context for the form template
      AdaptorContext context = new CachedAdaptorContext(getSessionManager(), getDocbase());
      context.setFormTemplateId(tempKey.getTemplateId());

      // get the dynamic model id map
      Map<String, String> modelIdMap = value.getDynamicModelIdMap();

      try
      {
        // extract relevant data model and construct Dynamic models.
        constructDynamicModels(dataModel, templateDOM, context, modelIdMap);
      }
      catch (Exception e)
      {
        // we should allow formplayer to run without the dynamicmodels
        StringBuilder msg = new StringBuilder();
        msg.append("XFormsTemplateCache construct dynamic models for ").append(
          template.getObjectName());
        msg.append("[").append(templateId).append("]");
        XFormsCacheManager.getInstance().setError(docbaseName, templateId,
          new Exception(msg.toString(), e));
      }

      // Must come before updateXFormsResource, which clones this document to make the localized
      // copy.
      value.setDefaultTemplateDoc(templateDOM);

      updateXFormsResource(value, session, tempKey);

      cache.putNonSerializedValue(tempKey, value);
      if (logger.isDebugEnabled())
        logger.debug("createValue is done for the key[" + key + "] in "
          + (System.currentTimeMillis() - start) + " ms.");
    }
    catch (Exception e)
    {
      throw new DfException(e);
    }
    finally
    {
      if (session != null)
        srvSessionManager.release(session);
    }
  }

  /**
   * Refreshes a cached value. A newer schema vstamp rebuilds everything; otherwise only the
   * localized resource is reloaded when its language or vstamp differs from the repository.
   */
  protected void updateElement(CacheElement cachedElement, Serializable key)
    throws DfException
  {
    long start = System.currentTimeMillis();
    if (logger.isDebugEnabled())
      logger.debug("updateElement starts for the key[" + key + "]");
    IDfSession session = null;
    IDfSessionManager srvSessionManager = getSessionManager();
    XFormsCacheKey formKey = (XFormsCacheKey)key;
    try
    {
      // getting serverSessionManager and establishing session
      session = srvSessionManager.getSession(getDocbase());

      XFormsTemplateCacheValue cachedValue = (XFormsTemplateCacheValue)cachedElement
        .getValue();

      // createValue is synchronized but this method is not, so a rebuild holds the lock only while
      // it runs.
      if (querySchemaIVStamp(session, formKey) > cachedValue
        .getSchemaIVStamp())
      {
        // recreate value object if schemaIVStamp is greater
        createValue(formKey);
      }
      else
      {
        KeyValuePair formIVStamp = queryResourceIVStamp(session, formKey);
        KeyValuePair pair = getResourceIVStamp(cachedValue, formKey);

        // When either side has no resource entry, nothing is refreshed.
        if ((formIVStamp != null) && (pair != null))
        {
          String docLanguage = formIVStamp.getKey();
          // A missing vstamp counts as -1 on both sides, so two missing stamps compare equal.
          int versionStamp = (formIVStamp.getValue() != null) ? Integer
            .parseInt(formIVStamp.getValue()) : -1;

          String cachedLanguage = pair.getKey();
          int cachedVersionStamp = (pair.getValue() != null) ? Integer
            .parseInt(pair.getValue()) : -1;

          // Check whether the cached document's locale and version is same as
          // as the checkin document, if not update the cached document
          if (!docLanguage.equals(cachedLanguage)
            || versionStamp != cachedVersionStamp)
          {
            updateXFormsResource(cachedValue, session, formKey);
            cache.putNonSerializedValue(formKey, cachedValue);
          }
        }
      }
    }
    finally
    {
      if (session != null)
        srvSessionManager.release(session);
    }
    if (logger.isDebugEnabled())
      logger.debug("updateElement is done for the key[" + key + "] in "
        + (System.currentTimeMillis() - start) + " ms.");
  }

  /**
   * Clones the default template and fills its "strings" instance with the resource text for the
   * key's locale. When no resource document is found, the value is left unchanged.
   */
  private void updateXFormsResource(XFormsTemplateCacheValue value,
    IDfSession session, XFormsCacheKey key) throws DfException
  {
    long start = System.currentTimeMillis();
    if (logger.isDebugEnabled())
      logger.debug("updateXFormsResource starts for the key[" + key + "]");
    try
    {
      // copy default document to a specific instance
      Document templateDoc = null;
      Document cachedDefaultDoc = value.getDefaultTemplateDoc();
      Vector<String> localeInfo = new Vector<String>();
      Document stringDoc = getResourceDocument(session, key.getTemplateId(), key.getLocale(),
        key.isFallbackToEnglishLocale(), localeInfo);
      if (stringDoc != null)
      {
        templateDoc = (Document)cachedDefaultDoc.cloneNode(true);
        XFormServiceUtil.updateNonDefaultInstance(templateDoc, "strings",
          stringDoc);

        // localeInfo always holds [language, vstamp] when stringDoc is not null, because each
        // branch that sets the stream that builds stringDoc also fills it.
        value.setTemplateDoc(localeInfo.get(0), templateDoc);
        value.setResourceIVStamp(localeInfo.get(0), Integer
          .parseInt(localeInfo.get(1)));
      }
    }
    catch (Exception e)
    {
      throw new DfException(e);
    }
    if (logger.isDebugEnabled())
      logger.debug("updateXFormsResource is done for the key[" + key
        + "] in " + (System.currentTimeMillis() - start) + " ms.");
  }

  /**
   * Looks up the cached resource stamp in the same order as getTemplateDoc: full locale, then
   * language, then "en_US" and "en" when fallback is on. Returns null when no entry matches.
   */
  private KeyValuePair getResourceIVStamp(
    XFormsTemplateCacheValue objTemplateInfo, XFormsCacheKey key)
  {
    KeyValuePair returnKeyValue = null;
    String localeKey= null;
    XFormsTemplateCacheValue.FormTemplateEntry objFormTemplateEntry=null;
    if (objTemplateInfo != null)
    {
      Map objHashTable=objTemplateInfo.getResources();    
      // Both the locale key and the language key are used to identify the
      // resource of the specified locale
      localeKey=key.getLocale().toString();
      objFormTemplateEntry=(XFormsTemplateCacheValue.FormTemplateEntry)objHashTable.get(localeKey);
      if(objFormTemplateEntry==null)
      {
        // In case of any resource doc is not found with specified locale key search for with language key      
        localeKey=key.getLocale().getLanguage();
        objFormTemplateEntry=(XFormsTemplateCacheValue.FormTemplateEntry)objHashTable.get(localeKey);
      }
      if (objFormTemplateEntry==null && key.isFallbackToEnglishLocale())
      {
        // In case of any resource doc is not found in case specified for with language key,
        // search for "en_US"
        localeKey = "en_US";
        objFormTemplateEntry= (XFormsTemplateCacheValue.FormTemplateEntry)objHashTable.get(localeKey);
      }   
      if (objFormTemplateEntry==null && key.isFallbackToEnglishLocale())
      {
        // In case of any resource doc is not found in case of "en_US" key,
        // search for "en"
        localeKey = "en";
        objFormTemplateEntry= (XFormsTemplateCacheValue.FormTemplateEntry)objHashTable.get(localeKey);
      }           
      if(objFormTemplateEntry!=null)
        returnKeyValue = new KeyValuePair(localeKey, String
          .valueOf(objFormTemplateEntry.m_resourceVStamp));    
    }
    return returnKeyValue;
  }
  /**
   * Get the resource document from a repository.
   * 
   * @param session -
   *          session
   * @param xfmFormId -
   *          template id
   * @param locale -
   *          user locale string
   * @param returnEnglishResourceIfNoMatch -
   *          whether use the English resource if it does not match the locale
   * @param vctLocale -
   *          receives the locale key and the version stamp of the used resource
   * @return the resource document, or null if none is found
   * @throws DfException
   */
  private Document getResourceDocument(IDfSession session, String xfmFormId,
      Locale locale, boolean returnEnglishResourceIfNoMatch, Vector<String>vctLocale) throws DfException
  {
    Document stringDoc = null;

    // check if resources type has been loaded in the docbase
    if (session.getType("dm_xfm_resource") != null)
    { 
      // build a query string.
      StringBuilder queryString = new StringBuilder();
      queryString.append("select s.r_object_id, s.language_code, s.i_vstamp from dm_xfm_resource (all) s,");
      queryString.append(" dm_relation r, dm_xfm_form (all) f ");
      queryString.append(" WHERE language_code in(");
      // Locale parts are quote-escaped because they are placed directly inside DQL string
      // literals.
      queryString.append("'").append(DfUtil.escapeQuotedString(locale.toString())).append("'");
      queryString.append(", '").append(DfUtil.escapeQuotedString(locale.getLanguage())).append("'");
      queryString.append(",'en_US'");
      queryString.append(", 'en'");
      queryString.append(") and s.r_object_id = r.parent_id");
      queryString.append(" AND relation_name='").append("dm_xfm_resource_form").append("'");
      queryString.append(" and child_id=f.r_object_id");
      queryString.append(" AND f.r_object_id = '").append(DfUtil.escapeQuotedString(xfmFormId)).append("'");

      IDfCollection coll = null;

      IDfId resourceId = null;
      ByteArrayInputStream useinputstream = null;
      ByteArrayInputStream languagefallbackinputstream = null;
      ByteArrayInputStream englishfallbackinputstream = null;
      String objEnglishFallBackLanguage=null;
      String useLanguage=null;
      int languageFallBackVstamp=0;
      int englishFallBackVstamp=0;
      try
      {
        long startGetItem=System.currentTimeMillis();
        IDfQuery query = new DfQuery();
        query.setDQL(queryString.toString());
        coll = query.execute(session, DfQuery.DF_READ_QUERY);
        IDfSysObject resourceObject = null;
        // The rows come in no set order. When several rows share a language, the last one read
        // wins.
        while (coll.next())
        {
          String language = coll.getString("language_code");
          int vstamp = coll.getInt("i_vstamp");
          resourceId = coll.getId("r_object_id");
          resourceObject = (IDfSysObject) session.getObject(resourceId);
          if (logger.isDebugEnabled())
          {
            logger.debug("Get resource[" + resourceId + "] from docbase["
              + session.getDocbaseName() + "] in "
              + (System.currentTimeMillis() - startGetItem) + " ms.");
          }
          if (resourceObject != null)
          {
            if (language.equals(locale.toString()))
            {
              useinputstream = resourceObject.getContent();
              vctLocale.clear();
              vctLocale.add(locale.toString());
              vctLocale.add(Integer.toString(vstamp));
            } 
            else if (language.equals(locale.getLanguage()))
            {
              languagefallbackinputstream = resourceObject.getContent();
              useLanguage = locale.getLanguage();
              languageFallBackVstamp = vstamp;
            }                        
              // This is a separate if, not an else. An "en_US" or "en" row can be both the user's
              // own match and the English fallback.
              if (returnEnglishResourceIfNoMatch && (language.equals("en_US") || language.equals("en")))
              {
                englishfallbackinputstream = resourceObject.getContent();
                objEnglishFallBackLanguage=language;
                englishFallBackVstamp=vstamp;           
              }            
          }
        }
        
        // A fallback stream is used only when it has bytes; an empty language resource is skipped.
        if (useinputstream == null && languagefallbackinputstream != null
          && languagefallbackinputstream.available() > 0)
        {
          useinputstream = languagefallbackinputstream;
          vctLocale.clear();
          vctLocale.add(useLanguage);
          vctLocale.add(Integer.toString(languageFallBackVstamp));
        }
       
        // The English stream is also passed as the default for merging, so keys missing from the
        // chosen resource take their English text. When the English stream is itself the chosen
        // one, buildResourceXMLDoc skips the merge.
        if (returnEnglishResourceIfNoMatch && englishfallbackinputstream != null
          && englishfallbackinputstream.available() > 0)
        {
          if(useinputstream == null)
          {
            useinputstream = englishfallbackinputstream;
            // set locale to useEnglishLocale so that user got the key=value pairs
            // in English resource as default for those keys that are not found
            // in user's locale resource.
            vctLocale.clear();
            // When English is chosen, its language is always set here, so localeInfo gets two
            // entries.
            if(objEnglishFallBackLanguage!=null)
            {
              vctLocale.add(objEnglishFallBackLanguage);
              vctLocale.add(Integer.toString(englishFallBackVstamp));
            }            
          }
          if (useinputstream != null)
            stringDoc = buildResourceXMLDoc(useinputstream, englishfallbackinputstream);
        }
        else if(useinputstream!=null)
          stringDoc = buildResourceXMLDoc(useinputstream, null);
      }
      finally
      {
        if (coll != null)
        {
          coll.close();
        }
      }
    }
    return stringDoc;
  }    

  /**
   * Build a resource DOM document from the given inputstream, it will fallback
   * to defaultInputStream for the keys not found in the first one.
   * 
   * @param inputstream -
   *          resource inputstream
   * @param defaultInputStream -
   *          fallback inputstream
   * @return the resource document
   */
  private Document buildResourceXMLDoc(ByteArrayInputStream inputstream,
    ByteArrayInputStream defaultInputStream)
  {
    Map<String, KeyValuePair> resourceMap = null;

    // Identity check: merging a stream with itself would read it twice, so a single parse is done
    // instead.
    if (defaultInputStream != null && inputstream != defaultInputStream)
    {
      resourceMap = fallBackLanguageTo(inputstream, defaultInputStream);
    } 
    else
    {
      resourceMap = ResourceUtility.convertToKeyValuePairs(inputstream);
    }
    return ResourceUtility.convertKeyValuePairsToDOM(resourceMap);
  }

  /**
   * Fallback to the specified language.
   * 
   * @param inputstream -
   *          the original resource inputstream
   * @param defaultInputStream -
   *          fallback resource inputstream
   * @return the merged key value pairs
   */
  private Map<String, KeyValuePair> fallBackLanguageTo(ByteArrayInputStream inputstream,
      ByteArrayInputStream defaultInputStream)
  {
    Map<String, KeyValuePair> resourceMap = ResourceUtility.convertToKeyValuePairs(inputstream);
    Map<String, KeyValuePair> fallBackMap = ResourceUtility.convertToKeyValuePairs(defaultInputStream);
    return ResourceUtility.fallbackTo(resourceMap, fallBackMap, true);
  }

  
  /**
   * Only the first xforms model element is changed. Both the unqualified and the xforms-namespace
   * schemaId attributes are removed, so the dmxfm attribute is the only one left.
   */
  private void updateModel(String schemaId, Document doc)
  {
    NodeList list = doc.getElementsByTagNameNS("http://www.w3.org/2002/xforms",
      "model");
    // find the model node
    if (list.getLength() > 0)
    {
      Element modelElem = (Element)list.item(0);
      if (modelElem.hasAttribute("schemaId"))
      {
        modelElem.removeAttribute("schemaId");
      }
      if (modelElem.hasAttributeNS("http://www.w3.org/2002/xforms", "schemaId"))
      {
        modelElem.removeAttributeNS("http://www.w3.org/2002/xforms", "schemaId");
      }
      String schamaURN = "docbase:" + schemaId;
      modelElem.setAttributeNS("http://www.seldevia.com/schemas/xforms", "dmxfm:schemaId", schamaURN);
    }
  }  

  private void constructDynamicModels(IDataModel aDataModel,
    Document templateDOM, AdaptorContext context, Map<String, String> modelIdMapTable) throws XFormsProcessorException
  {
    XFormsContextUtility.constructDynamicModels(context, aDataModel,
      templateDOM, modelIdMapTable);
  }
}
