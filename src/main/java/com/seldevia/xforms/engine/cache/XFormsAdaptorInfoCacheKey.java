/*
 * Identifies an adaptor configuration by adaptor id and an optional template id; two keys are
 * equal only when both ids match, with null matching null.
 */
package com.seldevia.xforms.engine.cache;

import java.io.Serializable;

public class XFormsAdaptorInfoCacheKey implements Serializable
{
	private static final long serialVersionUID = -2269853651223002992L;

	private final String m_templateId;
    
    private final String m_adaptorId;
    
    public XFormsAdaptorInfoCacheKey(String adaptorId)
    {
        this(null, adaptorId);
    }

    public XFormsAdaptorInfoCacheKey(String templateId, String adaptorId)
    {
        m_templateId = templateId;
        
        m_adaptorId = adaptorId;
    }

    public String getTemplateId() {
        return m_templateId;
    }
    
    public String getAdaptorId() {
        return m_adaptorId;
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

        XFormsAdaptorInfoCacheKey castedObj = (XFormsAdaptorInfoCacheKey)obj;

        return (m_templateId == null && castedObj.getTemplateId() == null || m_templateId != null
                && m_templateId.equals(castedObj.getTemplateId()))
                && (m_adaptorId == null && castedObj.getAdaptorId() == null || m_adaptorId != null
                    && m_adaptorId.equals(castedObj.getAdaptorId()));
    }

	/**
	 * The hash comes from toString: the template id when one is set, otherwise the adaptor id. So
	 * keys that share a template id but differ in adaptor id share a hash. Equal keys give equal
	 * strings, which keeps the hash consistent with equals.
	 */
	public int hashCode()
	{
		return 31 * this.toString().hashCode();
	}

	public String toString()
	{
        return (m_templateId != null ? m_templateId : "" + m_adaptorId);
	}
}
