package com.seldevia.xforms.engine.datasource.configuration;

import com.seldevia.xforms.engine.datasource.ParameterInfo;

import java.util.Properties;

import org.exolab.castor.xml.schema.ElementDecl;

/**
 * An instance of this interface is maintained within the ChibaInstance for 
 * each instance of an Adaptor specified in the processor.xml configuration
 * file. 
 * 
 * 
 * <pre>
 * 
 *         &lt;adaptor id=&quot;getOriginalIds&quot; type=&quot;single&quot; description=&quot;retrieves ids of the given object's original versions&quot;
 *                 implementation=&quot;com.seldevia.tools.adaptor.impl.DQLAdaptor&quot;&gt;
 *                 &lt;initParam name=&quot;DQLSelect&quot; value=&quot;select r_object_id from dmr_content where full_format='msw12'&quot; /&gt;
 *                 &lt;initParam name=&quot;propertyClass&quot; value=&quot;com.seldevia.tools.adaptor.impl.OutputXMLProperties&quot; /&gt;
 *                 &lt;initParam name=&quot;keyMapping&quot; value=&quot;/ids/&quot; /&gt;
 *         &lt;/adaptor&gt;
 * 
 * </pre>
 */

public interface Adaptor
{

    /**
     * Returns the implementation of this adaptor.
     * <p>
     * @return The implementation of this adaptor.
     */
    public String getImplementation();

    /**
     * Returns the unique id.
     * <p>
     * @return The unique id of this adaptor.
     */
    public String getId();

    /**
     * Returns the type of this adaptor.
     * <p>
     * @return The type string.
     */
    public String getType();

    /**
     * Returns the description.
     * <p>
     * @return The description of this adaptor.
     */
    public String getDescription();

    /**
     * Returns the initialization parameters which initialize this adaptor.
      * <p>
     * @return The initialization parameters of this adaptor.
     */
    public Properties getInitParams();

    /**
     * Returns the input parameters for executing this adaptor.
     * <p>
     * @return The inputParameters of this adaptor.
     */
    public ParameterInfo[] getInputParameters();
    


    /**
     * Returns the ElementDecl for output.
     * @return The ElementDecl of this adaptor.
     */
    public ElementDecl getElementDecl();

   

}
