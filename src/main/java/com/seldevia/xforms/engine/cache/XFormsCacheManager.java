package com.seldevia.xforms.engine.cache;

import com.seldevia.bpm.utils.Configuration;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Process-wide holder for cache settings, shared properties and per-docbase form template errors.
 */
public class XFormsCacheManager
{
    public static final String CACHE_NAME_FROMS_PROCESSOR_CACHE = "XFormsProcessorCache";
    
    public static final String CACHE_NAME_FORMS_TEMPLATE_CACHE = "XFormsTemplateCache";
    
    public static final String CACHE_NAME_FORMS_TEMPLATE_ID_CACHE = "XFormsTemplateIdCache";
    
    public static final String CACHE_NAME_FORMS_APAPTOR_INFO_CACHE = "XFormsAdaptorInfoCache";
    
    public static final String CACHE_NAME_FORMS_DEFAULT_INSTANCE_CACHE = "XFormsDefaultInstanceCache";
    
    // singleton variable
    private static XFormsCacheManager m_instance = null;
    
    // number of times the forms processor cache was requested
    private long m_processorCacheCount;
    
    // package cache size
    private int m_packageSize;
    
    // processor cache size
    private int m_processorSize;
    
    // temp map used for sharing variable values 
    private Map<Object, Object> m_properties = new HashMap<Object, Object>();
    
    // cache flush time stamp
    private long m_cacheFlushTimeStamp;
    
    /* Holds the errors per form template id, separately for each docbase:
     * docbase -> (template id -> list of errors).
     */
    private Map<String,Map<String,List<Throwable>>> m_docbaseFormsTemplateIdErrorCacheMap;
            
    // Cache initialization 
    private XFormsCacheManager()
    {
        m_processorCacheCount = 0;
        
        m_packageSize = 0;
        
        m_processorSize = 0;
        
        m_cacheFlushTimeStamp = -1;
                
        m_docbaseFormsTemplateIdErrorCacheMap = new Hashtable<String,Map<String, List<Throwable>>>();
    }
    
    // Returns cache manager instance
    public static synchronized XFormsCacheManager getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new XFormsCacheManager();
        }

        return m_instance;
    }
    
    // Returns true if processor cache is enabled
    public boolean isFormsProcessorCacheAvailable()
    {
        // The processor cache counts as enabled only when BPM caching is supported and a positive
        // size was set.
        return Configuration.isBPMCacheSupported() && m_processorSize > 0;
    }
    
    // Returns true if template cache is enabled
    public boolean isFormsTemplateCacheAvailable()
    {
        return Configuration.isBPMCacheSupported() && m_packageSize > 0;
    }
    
    // Set common cache related properties
    public void setCommonCacheProperties(Integer packageSize, Integer processorSize)
    {
        // A null size becomes 0, which disables the matching cache.
        m_packageSize = packageSize != null ? packageSize.intValue() : 0;
        
        m_processorSize = processorSize != null ? processorSize.intValue() : 0; 
    }
    
    // Returns number of times cache is requested
    public synchronized long getProcessorCacheCount()
    {
        // Increments before returning, so the first call returns 1.
        return ++m_processorCacheCount;
    }
    
    // Set properties in cache map
    public synchronized void setProperty(Object key, Object value)
    {
        m_properties.put(key, value);
    }
    
    // Returns property from cache map
    public synchronized Object getProperty(Object key)
    {
        return m_properties.get(key);
    }
    
    // Returns cache flush time stamp
    public long getCacheFlushTimeStamp(){
        return m_cacheFlushTimeStamp;
    }

    // Set cache flush time stamp
    public void setCacheFlushTimeStamp(long m_cacheFlushTimeStamp){
        this.m_cacheFlushTimeStamp = m_cacheFlushTimeStamp;
    }
    
    // Set errors for form template id for a particular docbase
    public synchronized void setError(String docbase, String formTemplateId, Throwable error)
    {
        // A new inner map or list is stored only when a non-null error is added. A null error
        // therefore leaves no trace.
        Map<String, List<Throwable>> map = m_docbaseFormsTemplateIdErrorCacheMap.get(docbase); 
        if(map == null)
        {            
            map = new Hashtable<String, List<Throwable>>();
        }
                
        List<Throwable> errorList = map.get(formTemplateId);
        if(errorList == null)
        {
            errorList = new LinkedList<Throwable>();
        }

        if(error != null)
        {
            errorList.add(error);
            map.put(formTemplateId, errorList);
            m_docbaseFormsTemplateIdErrorCacheMap.put(docbase, map);
        }
    }

    // Clear errors for form template id for a particular docbase
    public synchronized void clearErrors(String docbase, String formTemplateId)
    {
        Map<String, List<Throwable>> map = m_docbaseFormsTemplateIdErrorCacheMap.get(docbase); 
        if(map != null)
        {            
            List<Throwable> errorList = map.get(formTemplateId);
            if(errorList != null)
            {
                // The emptied list stays in the map, so later getErrors calls return that same
                // empty list.
                errorList.clear();
            }
        }
    }

    // Returns error list for form template id for a particular docbase
    public synchronized List<Throwable> getErrors(String docbase, String formTemplateId)
    {
        // This fresh list is returned when no errors are recorded for the template id.
        List<Throwable> errorList = new LinkedList<Throwable>(); 
        
        // check if docbase is already inserted in global error map
        Map<String, List<Throwable>> map = m_docbaseFormsTemplateIdErrorCacheMap.get(docbase);
        // An unknown docbase gets a map holding an empty list for this template id. A later
        // setError for the same id then adds to that returned list.
        if(map == null)
        {
            // no info available for this docbase so create a new map
            map = new Hashtable<String, List<Throwable>>(); 
            
            // add form template id to newly created map
            map.put(formTemplateId, errorList );
            
            // Add docbase and map to global docbase error map
            m_docbaseFormsTemplateIdErrorCacheMap.put(docbase, map);  
        }
        else
        {
            // The stored list itself is returned, not a copy, so callers share the same list
            // object.
            errorList = (map.get(formTemplateId) == null) ? errorList : map.get(formTemplateId);            
        }
        
        return errorList;
    }
}
