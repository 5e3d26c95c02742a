/*
 * Turns an adaptor input into a parameter: reference inputs become RefParameter objects tied to
 * the Chiba instance given at construction, and literal values are wrapped as they are, apart from
 * one marker.
 */
package com.seldevia.xforms.engine.chiba;

import com.seldevia.tools.adaptor.AdaptorInput;
import com.seldevia.tools.adaptor.AdaptorParameterImpl;
import com.seldevia.tools.adaptor.IAdaptorParameter;
import com.seldevia.tools.adaptor.IAdaptorParameterBuilder;
import com.seldevia.tools.adaptor.IAdaptorParameterInfo;

import java.util.Locale;

public class ChibaParameterBuilder implements IAdaptorParameterBuilder
{
    private org.chiba.xml.xforms.Instance instance = null;
    
    public ChibaParameterBuilder(org.chiba.xml.xforms.Instance instance)
    {
    	this.instance = instance;
    }
    
    public IAdaptorParameter buildParamter(IAdaptorParameterInfo pi,
                                           AdaptorInput in, 
                                           Locale locale)
    {
        AdaptorParameterImpl param = null;
        
        if (in.isReference()) 
        {
        	// The input value is passed as the reference, together with this builder's instance.
        	param = new RefParameter(pi, this.instance, in.getValue());
        }
        else
        {
            String value = in.getValue();
            // The "$locale$" marker is replaced by the locale's language code, so a French-France
            // locale gives "fr"; with a null locale the marker is kept as literal text.
            if (in.getValue().equals("$locale$") && //$NON-NLS-1$
                    locale != null)
            {
                value = locale.getLanguage();
            }
            param = new AdaptorParameterImpl(pi, value);
        }
        return param;    
    }
}
