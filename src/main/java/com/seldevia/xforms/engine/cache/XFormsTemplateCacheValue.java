/*
 * Holds everything cached for one form template: the parsed schema and its version stamp, the data
 * model, an optional layout widget map, and a default template document plus per-locale template
 * copies. Locale entries are keyed by a full locale string or a language code and are created on
 * demand by the two locale setters. Lookups for a locale try the full locale, then the language,
 * then "en_US" or "en" when English fallback is allowed. The schema stream is buffered once and
 * served as fresh streams. The dynamic model ids, dependency graph and XPath-to-bind map are reset
 * together before dynamic models are rebuilt.
 */
package com.seldevia.xforms.engine.cache;

import com.seldevia.tools.datamodel.IDataModel;
import com.seldevia.tools.xforms.KeyValuePair;
import com.seldevia.xforms.engine.XFormsProcessorException;
import com.seldevia.xforms.engine.chiba.XFormsDependencyGraph;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;

class XFormsTemplateCacheValue implements IXFormsTemplateCacheValue
{
  /**
   * Zero until set; XFormsTemplateCache.updateElement rebuilds the whole value when the repository
   * reports a greater stamp than this one.
   */
  private int m_schemaIVStamp;
  private Document m_defaultTemplateDoc;

  private LayoutWidgetMap m_layoutWidgetMap;
  private InputStream m_layoutStream;

  private IDataModel m_dataModel;
  private InputStream m_schemaStream;
  private volatile ByteArrayOutputStream m_schemaOutputStream;
  
  /**
   * One entry per locale key, pairing a localized template document with the version stamp of the
   * resource used for it; m_resourceVStamp is read directly by
   * XFormsTemplateCache.getResourceIVStamp.
   */
  class FormTemplateEntry
  {
    protected int m_resourceVStamp;
    private Document m_templateDoc;
  }

  /**
   * Keys are strings such as "fr_CA", "fr", "en_US" or "en"; as a Hashtable it rejects null keys
   * and values.
   */
  private Map<String, FormTemplateEntry> m_templateEntries = new Hashtable<String, FormTemplateEntry>();
   
  private XFormsDependencyGraph m_dependencyGraph;

  private boolean m_isSchemaValidationRequired;

  // Dynamic model Id map
  private Map<String, String> m_dynamicModelIdMap = new Hashtable<String, String>();

  // Map that holds the Xpath as the key and list of bind ids as value
  private Map<String, List<String>> m_xpathToBindIdMap = new Hashtable<String, List<String>>();

  public Object getObject()
  {
    return this;
  }

  /**
   * Always -1, since no docbase stamp is kept here.
   */
  public int getDocbaseIVStamp()
  {
    return -1;
  }

  public int getSchemaIVStamp()
  {
    return m_schemaIVStamp;
  }

  public void setSchemaIVStamp(int schemaVStamp)
  {
    m_schemaIVStamp = schemaVStamp;
  }

  /**
   * Returns the live map, so changes made through it change the cached entries.
   */
  public Map<String, FormTemplateEntry> getResources()
  {
    return m_templateEntries;
  }
  
  protected void setDefaultTemplateDoc(Document defaultTemplateDoc)
  {
    m_defaultTemplateDoc = defaultTemplateDoc;
  }

  protected Document getDefaultTemplateDoc()
  {
    return m_defaultTemplateDoc;
  }

  public void setIsSchemaValidationRequired(boolean validate)
  {
    m_isSchemaValidationRequired = validate;
  }

  public void setSchema(InputStream schema)
  {
    m_schemaStream = schema;
  }

  public void setDataModel(IDataModel dataModel)
  {
    m_dataModel = dataModel;
  }

  public void setLayoutStream(InputStream layout)
  {
    m_layoutStream = layout;
  }

  /**
   * Resets only the state that dynamic model construction fills; locale entries and the default
   * document are kept.
   */
  public void clearCachedIds()
  {
    m_dynamicModelIdMap.clear();
    m_dependencyGraph = null;
    m_xpathToBindIdMap.clear();
  }

  public LayoutWidgetMap getLayoutWidgetMap()
  {
    return m_layoutWidgetMap;
  }

  public void setLayoutWidgetMap(LayoutWidgetMap map)
  {
    m_layoutWidgetMap = map;
  }

  public synchronized IDataModel getDataModel()
  {
    return m_dataModel;
  }

  /**
   * Uses the lookup order full locale, language, "en_US", "en". A match, or else the default
   * document, is returned as a deep clone, so callers may edit it.
   */
  public synchronized Document getTemplateDoc(Locale locale, boolean returnEnglishResourceIfNoMatch)
  {
    // Example: for fr_CA with entries "fr" and "en_US", "fr_CA" is missing and "fr" matches, so
    // the French copy is used; with no French entry and fallback on, "en_US" wins and "en" is
    // tried only if "en_US" is absent.
    Document rtnDoc=null;
    if (m_templateEntries.get(locale.toString())!=null)
      rtnDoc=m_templateEntries.get(locale.toString()).m_templateDoc;
    else if (m_templateEntries.get(locale.getLanguage())!=null)
      rtnDoc=m_templateEntries.get(locale.getLanguage()).m_templateDoc;
    if(rtnDoc==null && returnEnglishResourceIfNoMatch && m_templateEntries.get("en_US")!=null)    
    {
      rtnDoc=m_templateEntries.get("en_US").m_templateDoc;          
    }
    else if(rtnDoc==null && returnEnglishResourceIfNoMatch && m_templateEntries.get("en")!=null)
    {
      rtnDoc=m_templateEntries.get("en").m_templateDoc;
    }
    // With no match the default document is cloned, so it must have been set before any lookup.
    if(rtnDoc!=null)
      return (Document)rtnDoc.cloneNode(true);
    else
      return (Document)m_defaultTemplateDoc.cloneNode(true);
  }

  /**
   * Creates the entry if absent and keeps any version stamp already stored for that key.
   */
  protected void setTemplateDoc(String iLocale,Document templateDoc)
  { 
    if(m_templateEntries.get(iLocale)==null)
    {
      m_templateEntries.put(iLocale, new FormTemplateEntry());
    }
    FormTemplateEntry objFormTemplateEntry = m_templateEntries.get(iLocale);
    objFormTemplateEntry.m_templateDoc = templateDoc;   
  }

  public synchronized XFormsDependencyGraph getDependencyGraph()
  {
    return m_dependencyGraph;
  }

  public synchronized void setDependencyGraph(XFormsDependencyGraph graph)
  {
    m_dependencyGraph = graph;
  }

  public Map<String, List<String>> getXPathToBindIdMap()
  {
    return m_xpathToBindIdMap;
  }

  /**
   * Replaces the map reference, so clearCachedIds later clears whichever map is current.
   */
  public void setXPathToBindIdMap(Map<String, List<String>> xpBindIdMap)
  {
    m_xpathToBindIdMap = xpBindIdMap;
  }

  /**
   * Shares the entry with setTemplateDoc, so the document and the stamp for one key end up
   * together whichever setter runs first.
   */
  public void setResourceIVStamp(String iLocale, int iVersionStamp)
  {
    if(m_templateEntries.get(iLocale)==null)
    {
      m_templateEntries.put(iLocale, new FormTemplateEntry());
    }
    FormTemplateEntry objFormTemplateEntry = m_templateEntries.get(iLocale);
    objFormTemplateEntry.m_resourceVStamp = iVersionStamp;    
  }

  /**
   * Follows the same lookup order as getTemplateDoc and returns the matched key with its stamp as
   * a string, e.g. ("fr", "3"), or null when nothing matches.
   */
  public KeyValuePair getTemplateResourceInfo(Locale locale, boolean returnEnglishResourceIfNoMatch)
  {
    KeyValuePair returnKeyValue=null;
    String localelanguagecountrycode=null;
    int resorurceVStamp = -1;
    if (m_templateEntries.get(locale.toString()) != null)
    {
      localelanguagecountrycode = locale.toString();
      resorurceVStamp = m_templateEntries.get(localelanguagecountrycode).m_resourceVStamp;
    } 
    else if (m_templateEntries.get(locale.getLanguage()) != null)
    {
      localelanguagecountrycode = locale.getLanguage();
      resorurceVStamp = m_templateEntries.get(localelanguagecountrycode).m_resourceVStamp;
    }
    if (localelanguagecountrycode == null && returnEnglishResourceIfNoMatch
        && m_templateEntries.get("en_US") != null)
    {
      localelanguagecountrycode = "en_US";
      resorurceVStamp = m_templateEntries.get(localelanguagecountrycode).m_resourceVStamp;
    } 
    else if (localelanguagecountrycode == null && returnEnglishResourceIfNoMatch
        && m_templateEntries.get("en") != null)
    {
      localelanguagecountrycode = "en";
      resorurceVStamp = m_templateEntries.get(localelanguagecountrycode).m_resourceVStamp;
    }    
    if(localelanguagecountrycode!=null)
      returnKeyValue = new KeyValuePair(localelanguagecountrycode, String.valueOf(resorurceVStamp));
    return returnKeyValue;    
  }

  public InputStream getSchemaAsInputStream() throws XFormsProcessorException
  {
    try
    {
      // The bytes are read once and then served as fresh streams. The buffer is published only
      // once it is filled, and a thread that waited for the lock finds it there.
      if (m_schemaOutputStream == null)
      {
        // Locks on the original stream, so setSchema must have been called with a non-null stream.
        synchronized (m_schemaStream)
        {
          if (m_schemaOutputStream == null)
          {
            // Rewinds first because the stream may already have been consumed when
            // XFormsTemplateCache built the data model from it.
            m_schemaStream.reset();
            ByteArrayOutputStream schemaOutputStream = new ByteArrayOutputStream();
            // Copies one byte at a time until read returns -1 at the end of the stream.
            for (int by = m_schemaStream.read(); by > -1; by = m_schemaStream
                .read())
            {
              schemaOutputStream.write(by);
            }
            m_schemaOutputStream = schemaOutputStream;
          }
        }
      }
      // Each caller gets its own stream over a fresh copy of the bytes, so reads never interfere.
      return new ByteArrayInputStream(m_schemaOutputStream.toByteArray());
    } catch (IOException ex)
    {
      // Read or reset failures are rethrown as the processor's own exception type.
      throw new XFormsProcessorException(ex);
    }
  }

  public boolean isSchemaValidationRequired()
  {
    return m_isSchemaValidationRequired;
  }

  public Map<String, String> getDynamicModelIdMap()
  {
    return m_dynamicModelIdMap;
  }   
}
