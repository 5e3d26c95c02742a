/*
 * Keys cached form data by template id, locale and an English-fallback flag, plus a mutable index.
 * equals and hashCode include the index, but approximatelyEquals ignores it. Locales compare
 * loosely by language, and the hash uses only the language, so loosely equal keys still hash
 * alike.
 */
package com.seldevia.xforms.engine.cache;

import java.io.Serializable;
import java.util.Locale;

public class XFormsCacheKey implements Serializable
{
	private final String m_templateId;
	
	private final Locale m_locale;
	
	private final boolean m_fallbackToEnglishLocale;
	
	/**
	 * Defaults to 0; changing it after the key is placed in a hash-based map changes both its hash
	 * and its equality.
	 */
	private long m_index = 0;
	
	public XFormsCacheKey(String templateId, Locale locale, boolean fallbackToEnglishLocale)
	{
		m_templateId = templateId;
		
		m_fallbackToEnglishLocale = fallbackToEnglishLocale;
		
		m_locale = locale;
	}
	
	/**
	 * Protected, so only this package and subclasses can change the index.
	 */
	protected void setIndex(long index)
	{
		m_index = index;
	}
	
	protected long getIndex()
	{
		return m_index;
	}
	
	public String getTemplateId()
	{
		return m_templateId;
	}
	
    public Locale getLocale() {
        return m_locale;
    }
	
	public boolean isFallbackToEnglishLocale()
	{
		return m_fallbackToEnglishLocale;
	}
	
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null || obj.getClass() != getClass())
        {
            return false;
        }

        XFormsCacheKey castedObj = (XFormsCacheKey)obj;
        
        // Locales match if they are the same object, or their full strings are equal, or their
        // languages are equal. So en_US equals en_GB here, and the hash code takes only the
        // language. A null template id or null locale on this side throws a NullPointerException.
        return m_index == castedObj.getIndex() && m_templateId.equals(castedObj.getTemplateId())
               && m_fallbackToEnglishLocale == castedObj.isFallbackToEnglishLocale() &&
               (m_locale == castedObj.getLocale() ||
               (m_locale != null && (m_locale.toString() != null && m_locale.toString().equals(castedObj.getLocale().toString()) 
                                     || (m_locale.getLanguage() != null && (m_locale.getLanguage().equals(castedObj.getLocale().getLanguage()))))));
    }
    
    public int hashCode()
    {
        // There are no separators: template "t1", locale en_US, fallback true and index 2 hash the
        // string "t1entrue2". A null locale throws here.
        return 31 * (m_templateId + m_locale.getLanguage() + m_fallbackToEnglishLocale + m_index).hashCode();
    }    
    
    public String toString()
    {
        // Uses the full locale string, unlike hashCode, so the same key prints as "t1en_UStrue2"
        // and two equal keys can print differently.
        StringBuilder sb = new StringBuilder();
    	
    	sb.append(m_templateId)
    	  .append(m_locale.toString() == null ? m_locale.getLanguage() : m_locale.toString())
    	  .append(m_fallbackToEnglishLocale)
    	  .append(m_index);
    	
    	return sb.toString();
    }
    
    // Same as equals, but ignores the index
    public boolean approximatelyEquals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null || obj.getClass() != getClass())
       {
            return false;
        }

        XFormsCacheKey castedObj = (XFormsCacheKey)obj;
        
        // Keys for en_US and en_GB with indexes 0 and 3 match here but not in equals.
        return m_templateId.equals(castedObj.getTemplateId()) && m_fallbackToEnglishLocale == castedObj.isFallbackToEnglishLocale() &&
        (m_locale == castedObj.getLocale() ||
                (m_locale != null && (m_locale.toString() != null && m_locale.toString().equals(castedObj.getLocale().toString()) 
                                      || (m_locale.getLanguage() != null && (m_locale.getLanguage().equals(castedObj.getLocale().getLanguage()))))));
    }    
}
