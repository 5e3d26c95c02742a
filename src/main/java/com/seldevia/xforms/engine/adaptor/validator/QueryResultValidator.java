package com.seldevia.xforms.engine.adaptor.validator;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;

import java.util.Properties;
import java.util.ResourceBundle;

/**
 * <code>QueryResultValidator</code> is the orignal reference string validator(documented as a simple sample) in case we
 * extend this class comes to run in an AS server (using app server credentials): <blockquote>
 * 
 * <pre>
 *        &lt;?adaptor-configuration 
 *            pluginType="DfServiceAdaptorPlugin" 
 *            name="com.seldevia.xforms.engine.adaptor.validator.QueryResultValidator"
 *            className="com.seldevia.xforms.engine.adaptor.validator.QueryResultValidator" 
 *            displayName="QueryResultValidator"
 *            docbaseName="sampledocbase"&gt;
 *            
 *            &lt;init-params&gt;
 *               &lt;param name="dql" value="select r_object_id from dm_format where NAME LIKE \'a%'"
 *            &lt;/init-params&gt;
 *        &lt;/adaptor-configuration&gt;
 * </pre>
 * 
 * Another sample using the RPC service adaptor plugin: <blockquote>
 * 
 * <pre>
 *        &lt;?adaptor-configuration 
 *            pluginType="RpcServiceAdaptorPlugin" 
 *            name="com.seldevia.xforms.engine.adaptor.validator.QueryResultValidator"
 *            className="com.seldevia.xforms.engine.adaptor.validator.QueryResultValidator" 
 *            displayName="QueryResultValidator"
 *            docbaseName="sampledocbase"&gt;
 *            
 *            &lt;service-loader&gt;
 *              &lt;descriptor
 *                 scope-type="APPLICATION"&gt;/&lt;name&gt;DFSName&lt;/name&gt;&lt;scope&gt;
 *                 &lt;session-manager&gt;
 *                   &lt;creation-params&gt;
 *                   &lt;param name="username" value=""/&gt;
 *                   &lt;param name="password" value="&lt;password&gt;" encrypted="true"/&gt;
 *                   &lt;param name="locale" value="en"/&gt;
 *                   &lt;param name="docbase" value="sampledocbase"/&gt;
 *                   &lt;/creation-params&gt;
 *                 &lt;/session-manager&gt;
 *              &lt;/descriptor&gt;
 *           
 *          &lt;/service-loader&gt;
 *          
 *            &lt;init-params&gt;
 *               &lt;param name="dql" value="select r_object_id from dm_format where NAME LIKE \'a%'"
 *            &lt;/init-params&gt;
 *        &lt;/adaptor-configuration&gt;
 * </pre>
 * 
 * @see IStringValidator
 * @see ItemServiceValidator
 */
public class QueryResultValidator extends ItemServiceValidator implements IStringValidator, IQueryResultValidator
{
    /**
     * Set through setDocbaseName and passed to the session manager on each validation.
     */
    private String docbaseName = null;

    /**
     * DQL taken from the "dql" init parameter; stays null when the parameter is absent.
     */
    private String dql = null;

    private static final String strCOPYRIGHT = "Copyright (c) Documentum, Inc., 2004";

    private static final String SBO_VERSION = "SBO_VERSION";

    private static ResourceBundle s_resourceBundle = ResourceBundle.getBundle(QueryResultValidator.class.getName());
    
    public QueryResultValidator()
    {
        super();
    }

    public void init(IAdaptorConfiguration config) throws AdaptorException
    {
        Properties props = config.getInitParams();

        // Only overwritten when the parameter is present, so a configuration without it keeps the
        // current value.
        if (null != props.getProperty("dql"))
        {
            this.dql = props.getProperty("dql");
        }
    }

    public void destroy() throws AdaptorException
    {
        
    }
    
    public void setDocbaseName(String docbase)
    {
        this.docbaseName = docbase;
    }

    /**
     * Runs the configured query and returns true only if the first column of some row equals the
     * value exactly, case-sensitive. An empty result gives false. DfException is wrapped in
     * AdaptorException.
     */
    public boolean validateString(String value) throws AdaptorException
    {
        boolean result = false;

        IDfSession session = null;
        
        IDfCollection collection = null;
        try
        {
            session = getSessionManager().getSession(docbaseName);

            IDfClientX clientx = new DfClientX();

            IDfQuery query = clientx.getQuery();
            query.setDQL(this.dql);
            collection = query.execute(session, IDfQuery.DF_READ_QUERY);

            while (collection.next())
            {
                // The column name is read from the row itself, so the query may select any column.
                // Only column 0 is compared.
                String rstring = collection.getString(collection.getAttr(0).getName());

                // The value is the receiver here, so it must be non-null whenever the query
                // returns rows.
                if (value.equals(rstring))
                {
                    result = true;
                    break;
                }
            }
        }
        catch (DfException e)
        {
            throw new AdaptorException(e);
        }
        finally
        {
            // Closed and released in finally so the collection and the session go back on both
            // success and DfException.
            if (collection != null)
            {
                collection.close();
            }
            releaseSession(session);
        }

        return result;

    }

    /**
     * Read from the resource bundle named after this class; a missing key throws
     * MissingResourceException.
     */
    public String getVersion()
    {
        return s_resourceBundle.getString(SBO_VERSION);
    }

    public String getVendorString()
    {
        return strCOPYRIGHT;
    }

    /**
     * Accepts every version string.
     */
    public boolean isCompatible(String _version)
    {

        return true;
    }
}
