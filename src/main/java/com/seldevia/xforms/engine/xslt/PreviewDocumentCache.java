/*
 * Value holder for one rendered form preview: the form's name, id, version stamp, rendered HTML
 * and source DOM. Equality and hashing use only the id and stamp, so a key-only instance from the
 * two-argument constructor matches a fully populated one for the same form version.
 */
package com.seldevia.xforms.engine.xslt;

import org.w3c.dom.Document;

public class PreviewDocumentCache {
    private String formName;

    private String formID;      

    private int ivStamp;     
     
    private String html;    

    private Document document;  

    PreviewDocumentCache(String formName, String formID, int ivStamp, String html, Document doc)
    {
        this.formName = formName;
        this.formID = formID;
        this.ivStamp = ivStamp;
        this.html = html;
        this.document = doc;
    }
    
    PreviewDocumentCache(String formName, String formID, int ivStamp, String html)
    {
        this(formName, formID, ivStamp,  html, null);
    }

    PreviewDocumentCache(String formID, int ivStamp)
    {
        this(null, formID, ivStamp,  null, null);
    }
   
    @Override
    public boolean equals(Object  obj)
    {
        // Two entries are equal when their form ids and stamps match; name, HTML and document are
        // ignored.
        if(obj instanceof PreviewDocumentCache && obj != null)
        {
            if(((PreviewDocumentCache)obj).formID.equals(this.formID)
                    &&((PreviewDocumentCache)obj).ivStamp == this.ivStamp)
                return true;
            else 
                return false;
        }
        else
        {
            return false;
        }
    }
    
    
    @Override
    public int hashCode()
    {
        // Built from the same fields as equals, so id "f1" with stamp 3 hashes the string "f1.3";
        // a null id hashes as the empty string.
        String myHashCode = (this.formID==null?"":(this.formID + "." + this.ivStamp));
        return myHashCode.hashCode();
    }
    
    public String getFormName()
    {
        return formName;
    }
    
    public void setFormName(String formName)
    {
        this.formName = formName;
    }
    
    public String getFormID()
    {
        return formID;
    }
    
    public void setFormID(String formID)
    {
        this.formID = formID;
    }
    
    public int getIvStamp()
    {
        return ivStamp;
    }
    
    public void setIvStamp(int ivStamp)
    {
        this.ivStamp = ivStamp;
    }
    
    public String getHtml()
    {
        return html;
    }
    
    public void setHtml(String html)
    {
        this.html = html;
    }
    
    public Document getDocument()
    {
        return document;
    }
    
    public void setDocument(Document document)
    {
        this.document = document;
    }
    
    
}
