package com.seldevia.xforms.engine.cache;

import com.seldevia.tools.datamodel.IDataModel;
import com.seldevia.tools.xforms.KeyValuePair;
import com.seldevia.xforms.engine.XFormsProcessorException;
import com.seldevia.xforms.engine.chiba.XFormsDependencyGraph;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * This interface holds all properties which have to be defined in the cache.
 * 
 * @see IXFormsCacheValue
 */
public interface IXFormsTemplateCacheValue extends IXFormsCacheValue
{
	public Document getTemplateDoc(Locale locale, boolean fallbackToEnLocale);
	
	public Map<String, String> getDynamicModelIdMap();
	
    public KeyValuePair getTemplateResourceInfo(Locale locale, boolean fallbackToEnglishLocale);
    
    /**
     * Each XPath maps to a list because several bind ids can share one XPath.
     */
    public Map<String, List<String>> getXPathToBindIdMap();
    
    public void setXPathToBindIdMap(Map<String, List<String>> xPathToBindIdMap);
    
    public void setDependencyGraph(XFormsDependencyGraph graph);
    
	public XFormsDependencyGraph getDependencyGraph();
	
	public LayoutWidgetMap getLayoutWidgetMap();
	
	/**
	 * Get the i_vstamp of the primary schema for a xform template.
	 * 
	 * @return 
	 * 		1) -1 means no primary schema has been found 
	 * 		2) the i_vstamp
	 */
	public int getSchemaIVStamp();

	/**
	 * Whether the instance has to be validated against the schema.
	 */
	public boolean isSchemaValidationRequired();
	
	/**
	 * Get the xml schema stream
	 * 
	 * @return the schema stream or return null
	 *         if there is not a primary schema			
	 * @throws XFormsProcessorException on errors in getting the schema content as a stream
	 */
	public InputStream getSchemaAsInputStream() throws XFormsProcessorException;
	
	/**
	 * Get the dynamic data model.
	 * 
	 * @return the dynamic data model
	 */
	public IDataModel getDataModel();
}
