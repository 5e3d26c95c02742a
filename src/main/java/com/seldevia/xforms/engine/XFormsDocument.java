package com.seldevia.xforms.engine;

import com.seldevia.xforms.engine.cache.LayoutWidgetMap;
import com.seldevia.xforms.engine.chiba.XFormsDependencyGraph;
import com.seldevia.xforms.engine.schema.Schema;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * This interface is used to retrieve an XForms document and any of its properties.
 */

public interface XFormsDocument
{
    /**
     * Get template (XForms XML document). This is the root document
     * with instance data removed.
     *
     * @return Document Template for initializing the familiar form document
     * @exception XFormsProcessorException
     */
    public Document getContent() throws XFormsProcessorException;

    /**
     * Get the XML schema document.
     *
     * @return Schema Grammar definition
     * @exception XFormsProcessorException
     */
    public Schema getSchema() throws XFormsProcessorException;

    /**
     * Get the cached layout widget map
     *
     * @return LayoutWidgetMap Layout widget map for the form document
     * @exception XFormsProcessorException
     */
    public LayoutWidgetMap getLayoutWidgetMap() throws XFormsProcessorException;

    /**
     * DefaultXFormsDocument returns a new empty map on each call, so changes made to the result
     * are not kept there.
     */
    public Map<String, String> getDataDynamicModelIdMap();

    /**
     * Get the XForm Dependancy Graph that was created and
     * modified during the process of this form. This will be re-used to
     * "remember" the form state when closing and then resuming a form.
     */
    public XFormsDependencyGraph getXFormsDependencyGraph();

    /**
     * Set the XForm Dependancy Graph that was modifed and stored during the
     * process of this form. This will be re-used to "remember" the form state
     * when closing and then resuming a form.
     *
     * @param xFormsDependencyGraph The XForm Dependancy Graph to be stored.
     */
    public void setXFormsDependencyGraph(XFormsDependencyGraph xFormsDependencyGraph);

    /**
     * DefaultXFormsDocument ignores the map passed here.
     */
    public void setXPathToBindIdMap(Map<String, List<String>> map);

    /**
     * DefaultXFormsDocument returns a new empty map on every call, whatever was set before.
     */
    public Map<String, List<String>> getXPathToBindIdMap();

    /**
     * Get the language code.
     *
     * @return String Document's language code.
     */
    public String getLanguageCode();
	
    /**
     * Set the language code.
     *
     * @param languageCode - The document's language code.
     */
    public void setLanguageCode(String languageCode);
	
    /**
     * Get the resource version stamp
     *
     * @return Serial number of the latest I18N resources bundle that this instance
     * of the form is synchronized against
     */	
    public int getResourceVersionStamp();
	
    /**
     * Set the resource version stamp
     *
     * @param resourceVersionStamp - The serial number of the latest I18N resources
     * bundle that this instance of the form is synchronized against
     */
    public void setResourceVersionStamp(int resourceVersionStamp);

    /**
     * Get the schema version stamp
     *
     * @return Serial number of the latest schema document that this instance
     * of the form is synchronized against
     */	
    public int getSchemaVersionStamp();
	
    /**
     * Set the schema version stamp
     *
     * @param schemaVersionStamp - The serial number of the latest schema document that
     * this instance of the form is synchronized against
     */
    public void setSchemaVersionStamp(int schemaVersionStamp);	
}
