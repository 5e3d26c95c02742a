/*
 * Adaptor parameter whose values come from a Chiba instance at an XPath. The constructor takes a
 * snapshot of the values. getValue, getValues and getModelItem query the instance again on each
 * call, and DynamicModel matches parameters to controls through the ModelItem this returns.
 */
package com.seldevia.xforms.engine.chiba;

import com.seldevia.tools.adaptor.AdaptorParameterImpl;
import com.seldevia.tools.adaptor.IAdaptorParameterInfo;

import java.util.Iterator;

import org.apache.commons.jxpath.Pointer;
import org.chiba.xml.xforms.core.ModelItem;

/**
 * A convenience class to retrieve data values from Chiba
 */

class RefParameter extends AdaptorParameterImpl
{

    RefParameter(IAdaptorParameterInfo param,
            org.chiba.xml.xforms.Instance instance, String xpath)
    {
        // The superclass receives null values; the array is filled below from the instance.
        super(param, null);
        this.instance = instance;
        this.location = xpath;        
        // The array is sized from the current node count, and the loop also stops at that size if
        // the iterator yields more pointers.
        values = new String[instance.countNodeset(xpath)];
        Iterator pointers = instance.getPointerIterator(xpath);
        int index = 0;
        for (; pointers.hasNext() && index < values.length;)
        {
            Pointer pointer = (Pointer) pointers.next();
            // Each pointer is turned into its own path, so every matching node's value is read
            // separately.
            String p = pointer.asPath();
            String val = instance.getNodeValue(p);
            values[index++] = val;
        }
    }

    public String getValue()
    {
        return instance.getNodeValue(location);
    }

    public String[] getValues()
    {
        // Rebuilds the inherited array on every call, replacing the constructor's snapshot with
        // current values.
        values = new String[instance.countNodeset(location)];
        Iterator pointers = instance.getPointerIterator(location);
        int index = 0;
        for (; pointers.hasNext() && index < values.length;)
        {
            Pointer pointer = (Pointer) pointers.next();
            String p = pointer.asPath();
            String val = instance.getNodeValue(p);
            values[index++] = val;
        }
        return values;
    }

    ModelItem getModelItem()
    {
        return instance.getModelItem(location);
    }

    private org.chiba.xml.xforms.Instance instance = null;
    private String location = null;

}
