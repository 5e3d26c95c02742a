/*
 * Caches XForms processor values for each docbase and keeps a side registry from template id to
 * the keys stored for that template, so lookups can match keys approximately and invalidation can
 * drop entries by template. putNonSerializedValue registers a key and stores its value;
 * getNonSerializedValue scans the template's key list, returns the first live match and takes it
 * out of the cache, pruning dead keys as it goes. updateElement reads the current schema and
 * resource stamps through a repository session, compares them with the stamps saved in a cached
 * value and removes stale entries. removeAll clears the cache and records the flush time with
 * XFormsCacheManager.
 */
package com.seldevia.xforms.engine.cache;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.tools.xforms.KeyValuePair;
import com.emc.documentum.bpm.infra.cache.Cache;
import com.emc.documentum.bpm.infra.cache.CacheElement;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class XFormsProcessorCache extends AbstractXFormsTemplateCache
{   
    public XFormsProcessorCache(Cache cache)
    {
        super(cache);
    }

    /**
     * Has an empty body, so no value is built when this hook is called.
     */
    protected void createValue(Serializable key)throws DfException
    {
        
    }

    /**
     * Checks one cached element against the repository and evicts what is stale; the session comes
     * from the session manager for the current docbase and is released in the finally block even
     * when a query or the stamp parse throws.
     */
    protected void updateElement(CacheElement element, Serializable key)throws DfException
    {
        long ltime = System.currentTimeMillis();
        if (logger.isDebugEnabled())
        {
    	    logger.debug("updateElement starts for the key[" + key + "]");
        }
        
        IDfSession session = null;
        IDfSessionManager sessMgr = getSessionManager();
        XFormsCacheKey cacheKey = (XFormsCacheKey)key;
        try
        {
            // get the session and clean up the cache if possible.
            session = sessMgr.getSession(getDocbase());
            
            // The stored value is a SoftReference; a null reference, or one the collector has
            // cleared, means nothing is cached and no check is made.
            SoftReference softRef = (SoftReference)element.getValue();
            XFormsProcessorCacheValue cachedVal = softRef != null ? (XFormsProcessorCacheValue)softRef.get() : null;
            if (cachedVal != null)
            {
                // if the schema has changed since the value was cached,
                // remove all the cached elements relating to the template.
                int curSchemaIVStamp = querySchemaIVStamp(session, cacheKey);
                // Only a strictly newer schema stamp evicts: with a cached stamp of 3, a current
                // stamp of 4 drops every key of the template, while a current stamp of 3 keeps the
                // entry and moves on to the resource check.
                if (curSchemaIVStamp > cachedVal.getSchemaIVStamp())
                {
                    removeCachePerTemplate(cacheKey);
                }
                else
                {
                    // check whether there are resources specific to the language.
                    KeyValuePair resIVStamp = queryResourceIVStamp(session, cacheKey);
                    
                    // A null result means no language-specific resource stamp was found, so the
                    // entry is kept.
                    if (resIVStamp != null)
                    {
                        String curLangCode = resIVStamp.getKey();
                        // The stamp arrives as a string; a null value maps to -1, and a
                        // non-numeric one makes parseInt throw NumberFormatException out of this
                        // method after the session is released.
                        int curResIVStamp = resIVStamp.getValue() != null ? 
                                    Integer.parseInt(resIVStamp.getValue()) : -1;
                        String cachedLanguageCode = cachedVal.getLanguageCode();
                        int cachedResIVStamp = cachedVal.getResourceIVStamp();
                        // A different language code or a different resource stamp evicts, for
                        // example a cached stamp of 2 against a current 5, but only keys
                        // approximately equal to this one are removed and the template's other
                        // entries stay.
                        if (!curLangCode.equals(cachedLanguageCode) || curResIVStamp != cachedResIVStamp)
                        {
                            removeCache(cacheKey);
                        }
                    }
                }
            }
        }
        finally
        {
            if (session != null)
            {
                sessMgr.release(session);
            }
        }
        
        if (logger.isDebugEnabled())
        {
            long delta = System.currentTimeMillis() - ltime;
    	    logger.debug("updateElement is done for the key[" + key + "] in " + delta + " ms.");
        }
    }
    
    /**
     * Removes from the cache every key registered for the key's template in the current docbase,
     * whatever their other fields, and returns quietly when the docbase or template has no
     * registered keys. The key list itself is not changed here; a key whose lookup later finds no
     * value is dropped from it in getNonSerializedValue.
     */
    private void removeCachePerTemplate(XFormsCacheKey cacheKey)
    {
        Map keyMap = m_cacheKeys.get(getDocbase());
        if(keyMap == null)
        {
            return;
        }
        
        List keyList = (List)keyMap.get(cacheKey.getTemplateId());
        if(keyList == null)
        {
            return;
        }
        
        // remove all value relating to the template 
        Iterator iterator = keyList.iterator();
        while(iterator.hasNext())
        {
            XFormsCacheKey oldKey = (XFormsCacheKey)iterator.next();
            remove(oldKey);
            if(logger.isDebugEnabled())
            {
                logger.debug("remove object from cache for the key[" + oldKey + "]");
            }
        }
    }
    
    /**
     * Works like removeCachePerTemplate but removes only the template's keys for which the given
     * key's approximatelyEquals is true.
     */
    private void removeCache(XFormsCacheKey cacheKey)
    {        
        Map keyMap = m_cacheKeys.get(getDocbase());
        if(keyMap == null)
        {
            return;
        }
        
        List keyList = (List)keyMap.get(cacheKey.getTemplateId());
        if(keyList == null)
        {
            return;
        }
        
        // remove all values whose keys approximately match the given key.
        Iterator iterator = keyList.iterator();
        while(iterator.hasNext())
        {
            XFormsCacheKey oldKey = (XFormsCacheKey)iterator.next();
            if(cacheKey.approximatelyEquals(oldKey))
            {
                remove(oldKey);
                if(logger.isDebugEnabled())
                {
                    logger.debug("remove object from cache for the key[" + oldKey + "]");
                }
            }
        }
    }
    
    /**
     * Synchronized together with getNonSerializedValue, so a lookup never sees a key registered
     * whose value is not yet stored. The key is appended to its template's list under the current
     * docbase, with the map and list created on first use; storing the same key twice lists it
     * twice.
     */
    public synchronized void putNonSerializedValue(Serializable key, Object value)
    {
        // put the key into keyMap
        XFormsCacheKey cacheKey = (XFormsCacheKey)key;
        // This changes the caller's key object, which therefore carries the manager's processor
        // cache count as it was when the value was stored.
        cacheKey.setIndex(XFormsCacheManager.getInstance().getProcessorCacheCount());
        Map keyMap = m_cacheKeys.get(getDocbase());
        if (keyMap == null)
        {
            keyMap = new Hashtable();
        }
        List keyList = (List)keyMap.get(cacheKey.getTemplateId());
        if (keyList == null)
        {
            keyList = new Vector();
        }
        keyList.add(cacheKey);
        keyMap.put(cacheKey.getTemplateId(), keyList);
        // The map and list are put back even when they already existed, which is also what stores
        // them the first time they are created.
        m_cacheKeys.put(getDocbase(), keyMap);
        // put the value into the cache
        super.putNonSerializedValue(cacheKey, value);
        if (logger.isDebugEnabled())
        {
            logger.debug("put non-serialized value into the cache for the key[" + key + "]");
        }
    }
    
    /**
     * Returns the first value whose registered key approximately matches the given key and takes
     * it out: the hit is removed from both the cache and the key list, so a stored value is handed
     * out at most once. Matching keys whose value is gone are pruned from the list, while
     * non-matching keys and keys after the hit are left alone. Returns null when nothing live
     * matches.
     */
    public synchronized Object getNonSerializedValue(Serializable key)
    {
        Object value = null;
        XFormsCacheKey cacheKey = (XFormsCacheKey)key;
        
        Map keyMap = m_cacheKeys.get(getDocbase());
        if (keyMap == null)
        {
            if (logger.isDebugEnabled())
            {
    	        logger.debug("non-serialized value for the key[" + key + 
    	                     "] has not been found in the cache because keyMap is empty.");
            }
            return null;
        }
        
        List keyList = (List)keyMap.get(cacheKey.getTemplateId());
        if(keyList == null)
        {
            if (logger.isDebugEnabled() && value == null)
            {
                logger.debug("non-serialized value for the key[" + key +
                             "] has not been found in the cache becuase key list for this template is empty.");
            }
            return null;
        }
        
        // Deletions are collected and applied after the loop, because removing from keyList while
        // its iterator is in use would make the iterator throw ConcurrentModificationException.
        Vector list2Del = new Vector();
        Iterator iterator = keyList.iterator();
        while(iterator.hasNext())
        {
            XFormsCacheKey oldKey = (XFormsCacheKey)iterator.next();
            // Here the stored key's approximatelyEquals is asked about the requested key, the
            // reverse direction of the call in removeCache.
            if(oldKey.approximatelyEquals(key))
            {
                value = super.getNonSerializedValue(oldKey);
                if (value != null)
                {
                    if (logger.isDebugEnabled())
                    {
                	    logger.debug("get non-serialized value from the cache for the key[" + key + "] successes.");
                    }
                    remove(oldKey);
                    list2Del.add(oldKey);
                    break;
                }
                else
                {
                    list2Del.add(oldKey);
                }
            }
        }
        
        for (int i = 0; i < list2Del.size(); i++)
        {
            keyList.remove((XFormsCacheKey)list2Del.get(i));
        }
        
        if (logger.isDebugEnabled() && value == null)
        {
            logger.debug("non-serialized value for the key[" + key + 
            			 "] has not been found in the cache.");
        }
        
        return value;
    }
    
    public void removeAll()
    {
    	super.removeAll();
    	// The flush time is taken after the underlying cache has been cleared.
    	XFormsCacheManager.getInstance().setCacheFlushTimeStamp(System.currentTimeMillis());
    	
        if (logger.isDebugEnabled())
        {
            logger.debug("All cached values have been removed from " + getName());
        }
    }
    
    private Logger logger = Logger.getLogger(XFormsProcessorCache.class);
    /**
     * Registry of docbase name to template id to the keys stored for that template. Keys are added
     * only in putNonSerializedValue and removed only in getNonSerializedValue.
     */
    private Map<String, Map<String, List<XFormsCacheKey>>> m_cacheKeys = new Hashtable<String, Map<String, List<XFormsCacheKey>>>();
}
