package com.seldevia.xforms.engine.cache;

import com.seldevia.xforms.web.layout.LayoutDocumentImpl;
import com.seldevia.xforms.web.layout.LayoutSubControlElement;
import com.seldevia.xforms.web.layout.WIDGET;
import com.seldevia.xforms.web.layout.WidgetBean;
import com.seldevia.xforms.web.layout.WidgetElement;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * <code>LayoutWidgetMap</code> contains the entries transformed from layout document.
 * 
 * @see LayoutDocumentImpl
 */
public class LayoutWidgetMap
{
	/**
	 * Hashtable rejects null keys and values, so every widget needs a UI control name. A duplicate
	 * name keeps the widget put last.
	 */
	private Map<String, WidgetBean> widgetBeanMap = new Hashtable<String, WidgetBean>();
	private String rootWidgetName;
	
	/**
	 * Creates the LayoutWidgetMap instance.
	 * 
	 * @param layoutDocument - A xml layout document.
	 */
	public LayoutWidgetMap(Document layoutDocument)
	{
        // The document must be a LayoutDocumentImpl, otherwise the cast throws ClassCastException.
        LayoutDocumentImpl layoutDocImpl = (LayoutDocumentImpl)layoutDocument;
        // Get root widget.
        WidgetElement rootWidgetEle = layoutDocImpl.getRootWidgetElement();
        // The root is put before its descendants, so a descendant with the same name replaces it
        // in the map while rootWidgetName still holds that name.
        rootWidgetName = rootWidgetEle.getUIControlName(); 
        // Transform the root widget element
        WidgetBean rootWidgetItem = createWidgetItem(rootWidgetEle);
        // Add the mapping to the map
        widgetBeanMap.put(rootWidgetName, rootWidgetItem);
        // Transform remaining widget elements
        transformWidgetBean(rootWidgetEle, rootWidgetItem);
	}
	
    /**
	 * Find a WidgetBean by ui control name.
	 *
	 * @param uiControlName the ui control name
	 * @return the widget item found in the map by the name, otherwise null
	 */
	public WidgetBean getWidgetBean(String uiControlName)
	{
		return widgetBeanMap.get(uiControlName);
	}
	
	/**
	 * Get the full widget bean map.
	 *
	 * @return - the widget bean map.
	 */
	public Map<String, WidgetBean> getWidgetBeanMap()
	{
		return widgetBeanMap;
	}
	
	/** 
	 * Get root widget name.
	 *
	 * @return - the root element name.
	 */
	public String getRootWidgetName()
	{
		return rootWidgetName;
	}
	
	/**
	 * Recursively transform WidgetElement to WidgetBean.
	 * 
	 * @param widgetElement - the xml element
	 * @param parentWidgetItem - the parent node
	 */
	private void transformWidgetBean(WidgetElement widgetElement, WidgetBean parentWidgetItem)
	{
		// Depth-first, preorder: each child is linked to its parent and mapped before its own
		// children are walked.
		List<WidgetElement> childWidgetElements = widgetElement.getChildWidgetElements();
		int childCount = childWidgetElements.size();
		
		for (int i = 0; i < childCount; i++) 
		{
			WidgetElement childWidgetElement = childWidgetElements.get(i);
			// Create Widget Item.
	        WidgetBean childWidgetItem = createWidgetItem(childWidgetElement);
	        // Set parent node
	        childWidgetItem.setParentWidgetBean(parentWidgetItem);
	        // Set child node
	        parentWidgetItem.addChildWidgetBean(childWidgetItem);
	        // Add the mapping to the map
	        widgetBeanMap.put(childWidgetElement.getUIControlName(), childWidgetItem);
	        
	        // if there are child widget, continue
	        if((childWidgetElement.getChildWidgetCount()) > 0)
	        	transformWidgetBean(childWidgetElement, childWidgetItem);
		}
	}
	
	/**
	 * Create the widget item. 
	 *
	 * @param widgetElement - the WidgetElement 
	 * @return the widget item
	 */
	private WidgetBean createWidgetItem(WidgetElement widgetElement)
	{
        String uiControlName = widgetElement.getUIControlName();
        WIDGET widgetType = widgetElement.getWidget();
        
        // Create WidgetItem for the element.
        String widgetCssStyle = widgetElement.getCssStyle();
        String widgetCssClass = widgetElement.getCssClasses();
        String contraints = widgetElement.getAttribute("constraints");
        // Init caption item
        String labelCssStyle = widgetElement.getLabelCssStyle();
        String labelCssClasses = widgetElement.getLabelCssClasses();
        String labelOrientation = widgetElement.getLabelOrientation();
        // Init subControls item 
        String subcontrolsCssStyle = widgetElement.getSubControlsCssStyle();
        String subcontrolsCssClasses = widgetElement.getSubControlsCssClasses();
        
        WidgetBean widgetItem = new WidgetBean(uiControlName, widgetType, widgetCssStyle, widgetCssClass, contraints);
        widgetItem.setCaptionBean(labelOrientation, labelCssStyle, labelCssClasses);
        // The sub-controls bean is created here because the loop below appends to it.
        widgetItem.setSubContorlsBean(subcontrolsCssStyle, subcontrolsCssClasses);

        // One sub-control bean per sub-control element, in element order.
        for(Iterator<?> it = widgetElement.getSubControlElements().iterator(); it.hasNext();)
        {
            LayoutSubControlElement subControlElement = (LayoutSubControlElement)it.next();
            
            String scContraints = subControlElement.getAttribute("constraints");
            String scCssStyle = subControlElement.getCssStyle();
            String scCssClasses = subControlElement.getCssClasses();
        	
            widgetItem.getSubControlsBean().addSubControlBean(scContraints, scCssStyle, scCssClasses);
        }
        
        return widgetItem;
	}
}
