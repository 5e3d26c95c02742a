package com.seldevia.xforms.engine.datasource.configuration;

import com.seldevia.tools.adaptor.IAdaptorParameterInfo;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;
import com.seldevia.xforms.engine.datasource.ParameterInfo;
import com.seldevia.xforms.engine.datasource.ParameterInfoImpl;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.exolab.castor.xml.schema.ElementDecl;

/**
 * A data transfer class which maintains the attributes of an adaptor element
 * configured in the processor.xml file.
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

public class AdaptorImpl implements com.seldevia.xforms.engine.datasource.configuration.Adaptor
{
    private String id = null;
    private String type = null;
    private String description = null;
    private String implementation = null;
    /**
     * Defaults are an empty Properties and an empty array, so getters never return null for these
     * two.
     */
    private Properties initParams = new Properties();
    private ParameterInfo[] inputParameters = new ParameterInfo[0];
    private ElementDecl elementDecl = null;

    /**
     * Creates a new adaptor.
     * <p>
     * @param id The unique id of this adaptor.
     * @param type The type of this adaptor.
     * @param description The description of this adaptor.
     * @param implementation The implementation of this adaptor.
     * @param initParams The initialization parameters of this adaptor.
     * @param inputParameters The inputParameters of this adaptor.
     * @param elementDecl The ElementDecl for output of this adaptor.
     */
    public AdaptorImpl(String id, String type, String description, String implementation, Properties initParams,
            ParameterInfo[] inputParameters, ElementDecl elementDecl)
    {
        super();

        // id, type and implementation are required because equals and hashCode dereference them;
        // description may be null.
        if (id == null)
            throw new NullPointerException("id");
        if (type == null)
            throw new NullPointerException("type");
        if (implementation == null)
            throw new NullPointerException("implementation");

        this.id = id;
        this.type = type;
        this.description = description;
        this.implementation = implementation;
        if (initParams != null)
            this.initParams.putAll(initParams);
        if (inputParameters != null)
        {
            // Copies the array and rejects null entries, naming the bad index, e.g.
            // "inputParameters[2]".
            this.inputParameters = new ParameterInfo[inputParameters.length];
            for (int i = 0; i < inputParameters.length; i++)
            {
                if (inputParameters[i] == null)
                    throw new NullPointerException("inputParameters[" + i + ']');
                this.inputParameters[i] = inputParameters[i];
            }
        }
        this.elementDecl = elementDecl;
        
    }

    /**
     * Returns the implementation of this adaptor.
     * <p>
     * @return The implementation of this adaptor.
     */
    public String getImplementation()
    {
        return this.implementation;
    }

    /**
     * Returns the unique id.
     * <p>
     * @return The unique id of this adaptor.
     */
    public String getId()
    {
        return this.id;
    }

    /**
     * Returns the type of this adaptor.
     * <p>
     * @return The type string.
     */
    public String getType()
    {
        return this.type;
    }

    /**
     * Returns the description.
     * <p>
     * @return The description of this adaptor.
     */
    public String getDescription()
    {
        return this.description;
    }

    /**
     * Returns the initialization parameters which initialize this adaptor.
     * <p>
     * @return The initialization parameters of this adaptor.
     */
    public Properties getInitParams()
    {
        return this.initParams;
    }

    /**
     * Returns the input parameters for executing this adaptor.
     * <p>
     * @return The inputParameters of this adaptor.
     */
    public ParameterInfo[] getInputParameters()
    {
        return this.inputParameters;
    }

    /**
     * Returns the ElementDecl for output.
     * @return The ElementDecl of this adaptor.
     */
    public ElementDecl getElementDecl()
    {
        return elementDecl;
    }

   

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // Hashes on id alone; equal adaptors always share an id, so this stays consistent with
        // equals.
        return this.id.hashCode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Adaptor:\n");
        buffer.append("  id     = " +  this.getId() + "\n");
        buffer.append("  type     = " +  this.getType() + "\n");
        buffer.append("  description = " +  this.getDescription() + "\n");
        buffer.append("  implementation = " +  this.getImplementation() + "\n");
        buffer.append("  initParams = " +  this.getInitParams() + "\n");
         buffer.append("  inputParamters = " +   this.getInputParametersAsString() + "\n");
        buffer.append("  elementDecl  = " +  this.getElementDecl() + "\n");

        return buffer.toString();
        
    }
    private String getInputParametersAsString() {
        String ret="";
        ParameterInfo[] infos=this.getInputParameters();
         int i, n=infos.length;
         for (i=0; i<n; i++)
         {
             if (i>0)
                 ret += ", ";
             ret+=infos[i].toString();
         }
         return ret;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj)
    {
        if(obj == null) return(false);
        if(obj == this) return(true);

        if(!(obj instanceof Adaptor)) return(false);
        Adaptor castObj = (Adaptor)obj;

        // description is optional and may be null
        boolean ok=this.getId().equals(castObj.getId()) &&
			this.getType().equals(castObj.getType()) &&
			(this.getDescription() == null ? castObj.getDescription() == null
					: this.getDescription().equals(castObj.getDescription())) &&
			this.getImplementation().equals(castObj.getImplementation()) &&
			this.getInitParams().equals(castObj.getInitParams());

        // Input parameters are compared as sets, so order and duplicates are ignored: [a, b, a]
        // equals [b, a].
        Set set1=new HashSet();
        for (int i=0; i<this.inputParameters.length;i++)
        {
            set1.add(this.inputParameters[i]);
        }

        Set set2=new HashSet();
        ParameterInfo[] pinfos=castObj.getInputParameters();

        for (int i=0; i<pinfos.length;i++)
        {
            set2.add(pinfos[i]);
        }

        ok=ok && set1.equals(set2);
        return ok && equalsWithNullOK(this.getElementDecl(),castObj.getElementDecl());

    }

    /**
     * Two declarations match when both are null or both have equal names; other declaration
     * content is not compared.
     */
    private static boolean equalsWithNullOK(ElementDecl ed1, ElementDecl ed2) {
        boolean ok=true;
        if (ed1==null && ed2==null)
            ok=true;
        else if (ed1==null || ed2==null)
            ok=false;
        else
            ok=ed1.getName().equals(ed2.getName());
        return ok;
    }

    /**
     * Builds an AdaptorImpl from an external configuration, cloning each parameter info; the same
     * null checks apply to the source's id, type and implementation.
     */
    public static Adaptor cloneAdadptorConfiguration(IAdaptorConfiguration adaptorCfg) {
        IAdaptorParameterInfo[] infos=adaptorCfg.getInputParameters();
        ParameterInfo[] cloneInfos=new ParameterInfo[infos.length];
        for (int i=0; i<infos.length; i++)
        {
            cloneInfos[i]=ParameterInfoImpl.cloneParameterInfo(infos[i]);
        }
        return new AdaptorImpl(adaptorCfg.getId(),adaptorCfg.getType(),adaptorCfg.getDescription(),
                adaptorCfg.getImplementation(), adaptorCfg.getInitParams(), cloneInfos,
                adaptorCfg.getElementDecl()
                );
    }



}
