package com.seldevia.xforms.engine;

import com.seldevia.xforms.engine.cache.LayoutWidgetMap;
import com.seldevia.xforms.engine.chiba.XFormsDependencyGraph;
import com.seldevia.xforms.engine.schema.Schema;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/*
 * Represents an XForms document. Holds XForms document
 * attributes. 
 *
 */

public class DefaultXFormsDocument implements XFormsDocument {

	private String id = null;
	private Document templateContent = null;
	private Schema schema = null;		
	private Document m_layoutDoc = null;
	
	private String m_languageCode;
	
	private int m_resourceVersionStamp;  
	private int m_schemaVersionStamp;  

	/**
	 * instanceId and layoutDoc may be null; templateContent and schema are required.
	 */
	public DefaultXFormsDocument(String instanceId,
						  		 Document templateContent,
						  		 Schema schema,
						  		 Document layoutDoc) {
		if (templateContent == null) {
			// The message "content" refers to the templateContent argument.
			throw new NullPointerException("content");
		}
		if (schema == null) {
			throw new NullPointerException("schema");
		}
	 	this.id = instanceId;
		this.templateContent = templateContent;
		this.schema = schema;
		this.m_layoutDoc = layoutDoc;
		
		m_languageCode = null;
		
		// Both stamps hold -1 until their setters run.
		m_resourceVersionStamp = -1;		
		m_schemaVersionStamp = -1;
	}


	/**
	 * Get form document instance ID
	 *
	 * @return String	Document instance ID
	 */
 	public String getInstanceId() {
 		return id;
 	}
	

	/**
	 * Get form document template content
	 *
	 * @return Document Template content object
     * @exception	XFormsProcessorException 
	 */
	public Document getContent() throws XFormsProcessorException {
		return templateContent;
	}

	
	/**
	 * Get the schema document
	 *
	 * @return Schema Schema document content object
     * @exception	XFormsProcessorException 
	 */
	public Schema getSchema() throws XFormsProcessorException {
		return schema;
	}

	
	/**
	 * Get the layout document (the user layout)
	 *
	 * @return Document Layout document content object
     * @exception	XFormsProcessorException 
	 */
	public Document getLayoutDocument() throws XFormsProcessorException {
		return m_layoutDoc;
	}


	/**
	 * Get the cached layout Widget Map
	 *
	 * @return Layout widget map
     * @exception	XFormsProcessorException 
	 */
	public LayoutWidgetMap getLayoutWidgetMap() throws XFormsProcessorException {
		// No widget map is kept here, so callers must handle null.
		return null;
	}	

	
	/**
	 * Get the data dynamic model id map
	 *
	 * @return An empty map
	 */
	public Map<String, String> getDataDynamicModelIdMap() {
		// Each call returns a new empty map, so entries put into it are not kept.
		return new Hashtable<String, String>();
	}	


	/**
	 * Get document locale
	 *
	 * @return String The xml:lang of the document element, or "en" if it is empty
     * @exception	XFormsProcessorException 
	 */
	public String getLocale() throws XFormsProcessorException {
        // DOM getAttribute returns "" when the attribute is absent, so the length check is what
        // applies. For example, xml:lang="fr" gives "fr", and no attribute gives "en".
        String locale = this.getContent().getDocumentElement().getAttribute("xml:lang");
        if (locale == null || locale.length() == 0) {
            locale = "en";
        }
        return locale;
	}


	/**
	 * Get the XForms Dependency Graph that was constructed during
	 * form processing.
	 *
	 * @return XFormsDependencyGraph
	 */
	public XFormsDependencyGraph getXFormsDependencyGraph() {
		// Always null, because setXFormsDependencyGraph discards its argument.
		return null;
	}
	
	
	public void setXFormsDependencyGraph(XFormsDependencyGraph graph) {
	}

	
	public void setXPathToBindIdMap(Map<String, List<String>> map) {
		// no-op
	}


	public Map<String, List<String>> getXPathToBindIdMap() {
		// A new empty map on every call, since setXPathToBindIdMap ignores its argument.
		return new Hashtable<String, List<String>>();
	}


	public int getResourceVersionStamp() {
		return m_resourceVersionStamp;
	}


	public void setResourceVersionStamp(int resourceVersionStamp) {
		m_resourceVersionStamp = resourceVersionStamp;
	}


	public String getLanguageCode() {
		return m_languageCode;
	}


	public void setLanguageCode(String languageCode) {
		m_languageCode = languageCode;
	}


	public int getSchemaVersionStamp() {
		return m_schemaVersionStamp;
	}


	public void setSchemaVersionStamp(int schemaVersionStamp) {
		m_schemaVersionStamp = schemaVersionStamp;
	}
}
