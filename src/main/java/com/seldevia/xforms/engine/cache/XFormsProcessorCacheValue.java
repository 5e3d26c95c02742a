/*
 * Holds what a cached processor is validated against, namely the schema stamp and the language
 * code with its resource stamp, together with the processor itself. The cache compares these
 * stamps and the language with current repository values when it checks an element, and the
 * handler returns the processor.
 */
package com.seldevia.xforms.engine.cache;

import com.seldevia.xforms.engine.XFormsProcessor;

class XFormsProcessorCacheValue implements IXFormsProcessorCacheValue
{
    XFormsProcessorCacheValue(int schemaIVStamp, String langCode, int resIVStamp, 
                              XFormsProcessor xformsProcessor)
    {
        m_schemaIVStamp = schemaIVStamp;
        m_languageCode = langCode;
        m_resourceIVStamp = resIVStamp;
        m_processor = xformsProcessor;
    }
    
    /**
     * Returns the holder itself rather than the processor, which is reached through getProcessor.
     */
    public Object getObject()
    {
        return this;
    }
    
    /**
     * Always -1, because this value keeps no docbase stamp.
     */
    public int getDocbaseIVStamp()
    {
        return -1;
    }

    public int getSchemaIVStamp() 
    {
        return m_schemaIVStamp;
    }
    
    public void setSchemaIVStamp(int schemaIVStamp)
    {
        m_schemaIVStamp = schemaIVStamp;
    }
    
    public String getLanguageCode()
    {
        return m_languageCode;
    }
    
    public void setLanguageCode(String languageCode)
    {
        m_languageCode = languageCode;
    }
    
    public int getResourceIVStamp()
    {
        return m_resourceIVStamp;
    }
    
    public void setResourceIVStamp(int resourceIVStamp)
    {
        m_resourceIVStamp = resourceIVStamp;
    }
    
    public XFormsProcessor getProcessor()
    {
        return m_processor;
    }
    
    public void setProcessor(XFormsProcessor processor)
    {
        m_processor = processor;
    }
    
    private int m_schemaIVStamp;
    private String m_languageCode;
    private int m_resourceIVStamp;
    private XFormsProcessor m_processor;
}
