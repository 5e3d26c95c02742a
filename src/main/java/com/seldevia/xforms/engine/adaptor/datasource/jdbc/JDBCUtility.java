/*
 * Static helpers for JDBC adaptors. getConnection opens a connection in one of two ways: through
 * the DataSource bound under the JNDI name in dataSourceName, or through DriverManager using the
 * url, driver, user and password properties. getTestSQL builds a probe query that returns no rows
 * from the first table of a statement, and checkConnection runs that probe, closing the connection
 * if it fails. closeStatement and closeConnection swallow SQL errors, so cleanup code can call
 * them without extra handling. getConnection trims user and password and writes them back into the
 * caller's Properties, so the object passed in is changed.
 */
package com.seldevia.xforms.engine.adaptor.datasource.jdbc;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.tools.RegistryPasswordUtils;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.AdaptorFailureType;
import com.seldevia.tools.common.LocaleService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

class JDBCUtility
{
    static final String URL = "url";

    static final String DSN = "dataSourceName";

    private static final String DRIVER = "driver";

    private static final String USER = "user";

    private static final String PASSWORD = "password";

    /**
     * Logs under the JDBCDataSourceAdaptor class category rather than this class, so debug output
     * follows that adaptor's log4j level.
     */
    private static final Logger logger = Logger.getLogger( JDBCDataSourceAdaptor.class );

    private JDBCUtility()
    {
    }

    /**
     * Treats null, empty and all-whitespace strings alike; for example " \t " trims to length zero
     * and counts as empty.
     */
    static boolean isEmpty( String value )
    {
        return value == null || value.trim().length() <= 0;
    }

    static void closeStatement( PreparedStatement ps )
    {
        if( ps != null )
        {
            try
            {
                ps.close();
            }
            catch( SQLException e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports two distinct failures: an absent key gives INIT_PARAM_MISSING, while a key holding
     * only whitespace gives INIT_PARAM_VALUE_MISSING. A returned value is not trimmed, so
     * surrounding spaces are left for the caller to strip.
     */
    static String getRequiredProperty( Properties properties, String name )
            throws AdaptorException
    {
        String property = properties.getProperty( name );
        if( property == null )
            throw new AdaptorException( "Required property: " + name
                    + " not found.",
                    AdaptorFailureType.INIT_PARAM_MISSING, new Object[]
                    { name }, new Object[]
                    { name } );
        if( property.trim().length() <= 0 )
            throw new AdaptorException( "Required property: " + name
                    + " not found.",
                    AdaptorFailureType.INIT_PARAM_VALUE_MISSING, new Object[]
                    { name }, new Object[]
                    { name } );

        return property;
    }

    /**
     * Tries to close the jdbc connection,any SQL exceptions are caught and not
     * rethrown.
     * 
     * @param con
     *            the connection to close.
     */
    static void closeConnection( Connection con )
    {
        if( con != null ) // just to be safe
        {
            try
            {
                con.close();
                // from the java doc: close() method has no effect
                // if the connection is already closed.
                if( con.isClosed() )
                    logger.debug( "CONNECTION IS CLOSED" );
                else
                    logger.debug( "CONNECTION IS NOT CLOSED" );
            }
            catch( SQLException ex )
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs testSQL as a query on the given connection and reports whether it succeeded. Any
     * exception closes the connection, so after false the caller must obtain a new one.
     */
    static boolean checkConnection( Connection connection, String testSQL )
    {
        try
        {
            PreparedStatement ps = connection.prepareStatement( testSQL );
            ps.executeQuery();
            closeStatement( ps );
            return true;
        }
        catch( Exception e )
        {
            closeConnection( connection ); // this connection is useless
            return false;
        }
    }

    static Connection getConnection( Properties properties )
            throws AdaptorException
    {
        String dsn = null;
        Connection con = null;

        dsn = properties.getProperty( DSN );
        // A non-blank dataSourceName takes precedence, and url, driver, user and password are then
        // ignored.
        if( !isEmpty( dsn ) )
        {
            try
            {
                InitialContext context;
                context = new InitialContext();
                DataSource ds = ( DataSource ) context.lookup( dsn );

                con = ds.getConnection();
            }
            catch( Exception e )
            {
                // A failed lookup, a bound object that is not a DataSource (ClassCastException)
                // and a failed getConnection all become JDBC_CONNECTION_ERROR.
                throw new AdaptorException( e,
                        AdaptorFailureType.JDBC_CONNECTION_ERROR, null, null );
            }
        }
        else
        {
            // get url
            String url = JDBCUtility.getRequiredProperty( properties, URL );
            if( url != null )
            {
                url = url.trim();
            }

            // get driver class name from properties
            String driverClass = JDBCUtility.getRequiredProperty( properties,
                    DRIVER );
            if( driverClass != null )
            {
                driverClass = driverClass.trim();
            }

            // User is optional; writing the trimmed value back means the driver receives it
            // through the same Properties later passed to DriverManager.
            String user = properties.getProperty( USER );
            if( user != null )
            {
                user = user.trim();
                properties.setProperty( USER, user );
            }

            String password = null;
            String decryptedPassword = null;
            // The password is read only when a user is present; with no user,
            // DriverManager.getConnection(url) is used and no credentials are sent.
            if( !isEmpty( user ) )
            {
                password = properties.getProperty( PASSWORD );
                if( password != null )
                {
                    password = password.trim();
                    properties.setProperty( PASSWORD, password );
                    try
                    {
                        // Decryption is tried up front. A DfException just leaves
                        // decryptedPassword null, which later disables the second connection
                        // attempt.
                        decryptedPassword = RegistryPasswordUtils
                                .decrypt( password );

                    }
                    catch( DfException e )
                    {
                        decryptedPassword = null;
                    }
                }
            }

            try
            {
                // Loading the class lets the driver register itself with DriverManager before
                // getConnection looks for a driver that accepts the url.
                Class.forName( driverClass );
            }
            catch( ClassNotFoundException e )
            {
                throw new AdaptorException( "Driver class not found:"
                        + driverClass,
                        AdaptorFailureType.JDBC_CONNECTION_ERROR, null, null );
            }

            try
            {
                if( isEmpty( user ) )
                {
                    con = DriverManager.getConnection( url );
                }
                else
                {
                    SQLException saveException = null;
                    // we will try to connect with encrypted password values if failure
                    // it's quite possisble that we connecting to source with empty
                    // password
                    try
                    {
                        // The first attempt sends the password exactly as stored (trimmed),
                        // together with every other key in properties, such as url and driver.
                        con = DriverManager.getConnection( url, properties );
                    }
                    catch( SQLException e )
                    {
                        saveException = e;
                    }
                    // With no decrypted form to fall back on, the first SQLException is rethrown
                    // and wrapped by the outer catch.
                    if( con == null && decryptedPassword == null )
                        throw saveException;

                    if( con == null )
                    {
                        // The retry replaces the stored password with its decrypted form in the
                        // caller's Properties, and that change remains after return. A failure
                        // here is wrapped, and the first exception is dropped.
                        properties.setProperty( PASSWORD, decryptedPassword );
                        con = DriverManager.getConnection( url, properties );
                    }
                }
            }
            catch( SQLException e )
            {
                throw new AdaptorException( e,
                        AdaptorFailureType.JDBC_CONNECTION_ERROR, null, null );
            }
        }

        return con;
    }

    /**
     * Returns the upper-cased token after the first "FROM " found at an index above zero, ending
     * at the first space or comma; for "SELECT * FROM abctable i, abc h ..." that is "ABCTABLE".
     * Returns null when "FROM " is absent or starts the string; "SELECT * FROM" has no trailing
     * space and so gives null.
     */
    private static String getFirstTable( String sql )
    {
        String table = null;
        String upperSql = sql.toUpperCase( LocaleService.getLocale() );
        int startIndex = upperSql.indexOf( "FROM " );
        if( startIndex > 0 )
        {
            table = upperSql.substring( startIndex + "FROM ".length() );
            // remove the leading white space
            while( table.length() > 0 && table.startsWith( " " ) )
            {
                table = table.substring( 1 );
            }

            // Only spaces and commas end the name, so a tab or newline after the table name stays
            // part of the returned token.
            int endIndex = table.indexOf( ' ' );
            int endIndex2 = table.indexOf( ',' );
            if( ( endIndex2 != -1 ) && ( endIndex == -1 || endIndex2 < endIndex ) )
            {
                endIndex = endIndex2;
            }
            if( endIndex == -1 )
            {
                endIndex = table.length();
            }
            table = table.substring( 0, endIndex );
        }
        return table;
    }

    static String getTestSQL( String sql ) throws AdaptorException
    {
        // Any occurrence of "exec" in the lower-cased text, even inside a longer word, counts as a
        // stored-procedure call and returns null, so no probe is built.
        if( sql.toLowerCase( LocaleService.getLocale() ).indexOf( "exec" ) != -1 )
        {
            // it is a runproc, so no test query at all so simple return
            return null;
        }
        String firstTable = getFirstTable( sql );
        if( firstTable == null )

        {
            throw new AdaptorException( "Invalid sql statement: " + sql,
                    AdaptorFailureType.QUERY_ERROR, null, null );
        }
        // The condition 0 = 1 is never true, so the probe reaches the table without fetching rows;
        // for "SELECT UNIQUE ihc_project_id FROM ihc" it yields "SELECT * FROM IHC WHERE 0 = 1".
        return "SELECT * FROM " + firstTable + " WHERE 0 = 1";
    }

    /**
     * Runs getTestSQL on sample statements and prints only the failures. The last two, "SELECT *
     * FROM" and one with no FROM keyword, raise QUERY_ERROR.
     */
    public static void main( String[] args )
    {
        String[] query = new String[]
        { "SELECT UNIQUE ihc_project_id FROM ihc",
                "SELECT * FROM abctable i, abc h where i.id=h.id",
                "SELECT * FROM table where object_name like '%abc%'",
                "SELECT * FROM   spacetest where object_name like '%abc%'",
                "SELECT * FROM",
                "S1ELECT id ForM abc" };
        for( int i = 0; i < query.length; i++ )
        {
            try
            {
                getTestSQL( query[i] );
            }
            catch( AdaptorException e )
            {
                System.out.println( e.getMessage() );
            }
        }
    }
}
