/*
 * Runs a configured SQL query over JDBC and turns the result set into an XML document. init reads
 * the adaptor configuration: parseOuputType takes the root, row and column element names from the
 * declared output schema, and parseSQLString turns ${name} markers into bind markers after
 * checking that each name is a declared input. getConnectionProperties then picks the connection
 * settings from the init params or from a classpath properties file. execute opens a connection,
 * binds the parameters, runs the query and builds the document with getDocument, retrying up to
 * three times when an SQL failure comes with a stale connection. init must run before execute,
 * which relies on the parsed SQL and the connection properties.
 */
package com.seldevia.xforms.engine.adaptor.datasource.jdbc;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.AdaptorFailureType;
import com.seldevia.tools.adaptor.IAdaptorParameter;
import com.seldevia.tools.adaptor.IAdaptorParameterInfo;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;
import com.seldevia.tools.common.LocaleService;
import com.seldevia.tools.datamodel.util.DataUtility;
import com.seldevia.tools.util.XMLUtility;
import com.seldevia.tools.xml.FormsXMLUtil;
import com.seldevia.xforms.engine.adaptor.datasource.IDataSourceAdaptor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.exolab.castor.xml.schema.ComplexType;
import org.exolab.castor.xml.schema.ElementDecl;
import org.exolab.castor.xml.schema.Group;
import org.exolab.castor.xml.schema.SimpleType;
import org.exolab.castor.xml.schema.SimpleTypesFactory;
import org.exolab.castor.xml.schema.XMLType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * Data source adaptor that runs a parameterized SQL query over JDBC.
 * </p>
 * 
 */
public class JDBCDataSourceAdaptor implements IDataSourceAdaptor {

    private static final Logger logger = Logger
            .getLogger(JDBCDataSourceAdaptor.class);
    private static final String SQL = "sql";
    private static final String CONNECTION = "connection";

    /**
     * The SQL after parseSQLString, with each ${name} replaced by ?.
     */
    private String sql = null;
    /**
     * Held across attempts within one execute; it is closed and cleared after a successful query
     * and after an adaptor error, and destroy closes it.
     */
    private Connection conn = null;
    private Properties connectionProperties = null;
    /**
     * Default element names, replaced by parseOuputType when the output schema declares them.
     */
    private String root = "data";

    private String row = "item";

    /**
     * Column element declarations of the row element, kept in schema order; getDocument uses that
     * order for the empty placeholder row.
     */
    private Map<String, ElementDecl> elements = new LinkedHashMap<String, ElementDecl>();
    /**
     * Maps each lower-cased column element name to its declared spelling, so result set labels in
     * any case resolve to the schema name.
     */
    private HashMap columnsLowerCase = new HashMap();
    private IAdaptorConfiguration adaptor = null;
    /**
     * Derived from the SQL by JDBCUtility.getTestSQL; when null, checkConnection treats every SQL
     * failure as a stale connection.
     */
    private String testSQL = null;

    public JDBCDataSourceAdaptor() {
    }

    /**
     * adaptor must be set first, because each later step reads the configuration through it.
     */
    public void init(IAdaptorConfiguration config) throws AdaptorException {
        adaptor = config;
        parseOuputType();
        sql = parseSQLString(JDBCUtility.getRequiredProperty(config.getInitParams(), SQL));
        testSQL = JDBCUtility.getTestSQL(sql);
        connectionProperties = getConnectionProperties();

    }

    /**
     * When a complex output type is declared, the root type must hold exactly one element, either
     * directly or inside one level of Group, and that element becomes the row; its child elements,
     * found the same way, become the columns. Elements nested more deeply are not seen.
     */
    private void parseOuputType() throws AdaptorException {
        if (adaptor.getElementDecl() != null) {
            XMLType type = adaptor.getElementDecl().getType();
            if (type != null && type instanceof ComplexType) {
                root = adaptor.getElementDecl().getName();
                Enumeration e = ((ComplexType) type).enumerate();
                int count = 0;
                ElementDecl decl = null;
                while (e.hasMoreElements()) {
                    Object obj = e.nextElement();
                    if (obj instanceof Group) {
                        Enumeration childs = ((Group) obj).enumerate();
                        while (childs.hasMoreElements()) {
                            obj = childs.nextElement();
                            if (obj instanceof ElementDecl) {
                                decl = (ElementDecl) obj;
                                count++;
                            }
                        }
                    } else if (obj instanceof ElementDecl) {
                        decl = (ElementDecl) obj;
                        count++;
                    }
                }
                // Zero or several row candidates fail init; for example a root with two child
                // elements reports found: 2.
                if (count != 1) {
                    throw new AdaptorException(
                            "Only 1 row level element expected, found: " + count,
                            AdaptorFailureType.OUTPUT_SCHEMA_NOT_EXPECTED, null, null);
                }

                // decl is the last element counted, which is the single row element once the count
                // check has passed.
                row = decl.getName();
                type = decl.getType();
                if (type != null && type instanceof ComplexType) {
                    e = ((ComplexType) type).enumerate();
                    decl = null;
                    while (e.hasMoreElements()) {
                        Object obj = e.nextElement();
                        if (obj instanceof Group) {
                            Enumeration childs = ((Group) obj).enumerate();
                            while (childs.hasMoreElements()) {
                                obj = childs.nextElement();
                                if (obj instanceof ElementDecl) {
                                    decl = (ElementDecl) obj;
                                    columnsLowerCase.put(decl.getName().toLowerCase(), decl
                                            .getName());
                                    elements.put(decl.getName(), decl);
                                }
                            }
                        } else if (obj instanceof ElementDecl) {
                            decl = (ElementDecl) obj;
                            columnsLowerCase.put(decl.getName().toLowerCase(), decl
                                    .getName());
                            elements.put(decl.getName(), decl);
                        }
                    }
                }
            }
        }
    }

    /**
     * When neither url nor dataSourceName is given, the settings come wholly from a classpath
     * properties file; otherwise the init params themselves serve as the connection properties.
     */
    private Properties getConnectionProperties() throws AdaptorException {
        // check if url defined in init param
        if (JDBCUtility.isEmpty(adaptor.getInitParams().getProperty("url"))
                && JDBCUtility.isEmpty(adaptor.getInitParams().getProperty(
                        "dataSourceName"))) {
            // no url defined, then load the connection properties file from the classpath
            URL url = getConnectionPropertyURL();
            InputStream is = null;

            try {
                Properties prop = new Properties();
                is = url.openConnection().getInputStream();
                prop.load(is);
                return prop;
            } catch (IOException e) {
                throw new AdaptorException(e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // A close failure is only printed, so a property set that loaded
                        // successfully is still returned.
                        e.printStackTrace();
                    }
                }
            }
        }
        return adaptor.getInitParams();
    }

    /**
     * Search order is the connection init param, then /jdbc_<adaptor id>.properties, then
     * /jdbc.properties, each tried only when the earlier resource is not found. A leading slash is
     * stripped and then added back, so 'conf/db.properties' and '/conf/db.properties' both resolve
     * to '/conf/db.properties'.
     */
    private URL getConnectionPropertyURL() throws AdaptorException {
        URL url = null;
        String value = adaptor.getInitParams().getProperty(CONNECTION);
        if (!JDBCUtility.isEmpty(value)) {
            if (value.startsWith("/")) {
                value = value.substring(1);
            }

            url = this.getClass().getResource("/" + value);
        }

        if (url == null) {
            url = this.getClass().getResource("/jdbc_" + adaptor.getId() + ".properties");
        }

        if (url == null) {
            url = this.getClass().getResource("/jdbc.properties");
        }

        if (url == null) {
            throw new AdaptorException("JDBC Connection information not provided.");
        }

        return url;
    }

    /**
     * Example: a=${id} AND b='$$x' becomes a=? AND b='$x'. A trailing lone $ is kept, and a $
     * followed by any other character is copied along with that character. A ${ with no closing }
     * fails init with a query error.
     */
    private String parseSQLString(String sql) throws AdaptorException {
        StringBuffer sb = new StringBuffer();
        int i = 0, start = 0;

        // ${name} becomes a bind marker, $$ becomes a literal $
        while ((i = sql.indexOf("$", start)) >= 0) {
            if (i > 0) {
                sb.append(sql.substring(start, i));
            }

            if (i == sql.length() - 1) {
                sb.append("$");
                start = i + 1;
            } else if (sql.charAt(i + 1) == '{') {
                int j = sql.indexOf('}', i);
                if (j < 0) {
                    throw new AdaptorException("Syntax error in sql: " + sql,
                            AdaptorFailureType.QUERY_ERROR, null, null);
                } else {
                    // The name is everything between ${ and the first } after it, and it must
                    // match a declared input parameter exactly.
                    String name = sql.substring(i + 2, j);
                    sb.append("?");
                    start = j + 1;
                    validateSqlProperty(name);
                }
            } else if (sql.charAt(i + 1) == '$') {
                sb.append("$");
                start = i + 2;
            } else {
                sb.append(sql.substring(i, i + 2));
                start = i + 2;
            }
        }

        // Copies the text after the last marker; start equals the length when the SQL ends with a
        // marker.
        if (start < sql.length()) {
            sb.append(sql.substring(start));
        }

        return sb.toString();
    }

    /**
     * Names are compared with equals, so case matters: 'Id' does not match a declared 'id'.
     */
    private void validateSqlProperty(String name) throws AdaptorException {
        boolean exists = false;
        IAdaptorParameterInfo[] infos = adaptor.getInputParameters();
        for (int i = 0; i < infos.length && !exists; i++) {
            if (infos[i].getName().equals(name)) {
                exists = true;
            }
        }

        if (!exists) {
            throw new AdaptorException("Required input parameter: " + name
                    + " not declared.");
        }
    }

    public Document execute(IAdaptorParameter[] parameters) throws AdaptorException {
        Exception exception = null;
        int i = 0;
        boolean needCloseConnection = false;
        // i is incremented before the body runs, so the retry log messages number the attempts 1,
        // 2 and 3.
        while (i++ < 3) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                logger.debug("JDBC DataSource Adaptor executed SQL is: " + sql);
                // A retry goes on with the connection that checkConnection opened again.
                if (conn == null)
                    conn = JDBCUtility.getConnection(connectionProperties);
                if (conn != null) {
                    logger.debug("JDBC CONNECTION IS CREATED");
                }
                stmt = conn.prepareStatement(sql);
                bindParameters(parameters, stmt);
                rs = stmt.executeQuery();
                Document doc = getDocument(rs);
                // The connection is closed after a successful read or an adaptor error; on SQL
                // failure it is kept so checkConnection can test it.
                needCloseConnection = true;
                return doc;
            } catch (SQLException se) {
                // checkConnection either returns the error after reopening, so the loop tries
                // again, or throws when the connection tested fine; in the second case
                // needCloseConnection is still false, so the connection stays open.
                exception = checkConnection(i, se);
            } catch (AdaptorException e) {
                // Connection errors get the adaptor id as suggestion arguments for the failure
                // message.
                if (AdaptorFailureType.JDBC_CONNECTION_ERROR.equals(e.getFailureType())) {
                    e.setSugArgs(new Object[]{adaptor.getId()});
                }
                needCloseConnection = true;
                throw e;
            } finally {
                JDBCUtility.closeStatement(stmt);
                if (needCloseConnection) {
                    logger.debug("JDBC DataSource Adaptor executed "
                            + needCloseConnection);
                    JDBCUtility.closeConnection(conn);
                    logger.debug("CONNECTION OBJECT BEING MADE NULL");
                    conn = null;
                }
            }
        }

        // Reached only after three SQL failures that each looked like a stale connection; the last
        // SQLException becomes the cause.
        JDBCUtility.closeConnection(conn);
        conn = null;
        throw new AdaptorException(exception);
    }

    /**
     * Returns the SQLException to signal a retry. A reconnect failure is only logged, so the next
     * attempt runs with whatever conn then holds.
     */
    private Exception checkConnection(int i, SQLException e) throws AdaptorException {
        if (testSQL == null || !JDBCUtility.checkConnection(conn, testSQL)) {
            logger.warn(getRetryStat(i) + ", connection is stale: " + e.getMessage());
            JDBCUtility.closeConnection(conn);
            try {
                conn = JDBCUtility.getConnection(connectionProperties);
                logger.warn(getRetryStat(i) + ", reconnected!");
            } catch (AdaptorException ex) {
                logger.warn(getRetryStat(i) + ", failed to reconnect: " + ex.getMessage());
            }
        } else {
            logger.debug(getRetryStat(i) + " Connection is ok. ");
            throw new AdaptorException(e);
        }

        return e;
    }

    /**
     * For example, an adaptor with id orders on its second attempt gives 'Adaptor(orders), Retry
     * 2'.
     */
    private String getRetryStat(int retry) {
        return "Adaptor(" + adaptor.getId() + "), Retry " + retry;
    }

    /**
     * Binding follows declaration order: the j-th declared input parameter goes to the (j+1)-th ?
     * whatever name its marker carries, so ${...} markers must appear in declared order. Supplied
     * parameters with undeclared names are ignored, and a declared parameter that is not supplied
     * is left unbound.
     */
    private void bindParameters(IAdaptorParameter[] parameters, PreparedStatement stmt)
            throws SQLException, AdaptorException {
        IAdaptorParameterInfo[] infos = adaptor.getInputParameters();
        for (int j = 0; j < infos.length; j++) {
            IAdaptorParameterInfo info = infos[j];
            for (int i = 0; i < parameters.length; i++) {
                IAdaptorParameter parameter = parameters[i];

                if (info.getName().equals(parameter.getParameterInfo().getName())) {
                    Object obj = parameter.getObject();
                    // A required parameter fails when it is null, or when it is declared as type
                    // string and equals the empty string; a single space passes.
                    if (info.isRequired()) {
                        if (obj == null
                                || ("string".equals(info.getType()) && ("")
                                        .equals(obj))) {
                            throw new AdaptorException("The input parameter "
                                    + info.getName() + " is required.");
                        }
                    }
                    stmt.setObject(j + 1, obj);
                }
            }
        }
    }

    /**
     * Each result row becomes a row element with one child per column, in result set column order,
     * named by the column label.
     */
    private Document getDocument(ResultSet rs) throws SQLException {
        // Start Root XML Doc
        Document doc = FormsXMLUtil.newDocument();

        // Create root element.
        Element rootEl = XMLUtility.createElement(doc, root);
        // Create each row element.
        boolean hasData = false;

        ResultSetMetaData metaData = rs.getMetaData();
        while (rs.next()) {
            hasData = true;
            Element rowEl = XMLUtility.createElement(rootEl, row);
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                createElement(rowEl, rs, i, metaData.getColumnLabel(i));
            }
        }

        rs.close();

        // With no rows, one row element is still written, holding an empty child for every
        // declared column, so the output keeps the schema's shape; without a schema there are no
        // declared columns and the row stays empty.
        if (!hasData) {
            Element rowEl = XMLUtility.createElement(rootEl, row);
            String col = null;
            for (Iterator<String> iter = elements.keySet().iterator(); iter.hasNext();) {
                col = iter.next();
                if (col != null && col.length() > 0) {
                    XMLUtility.createCDATAElement(rowEl, col, "");
                }
            }
        }

        return doc;
    }

    private void createElement(Element rowEl, ResultSet rs, int i, String columnName)
            throws SQLException {
        // SQL NULL becomes the empty string.
        Object obj = rs.getObject(i);
        String columnValue = "";
        if (obj != null) {
            columnValue = obj.toString();
        }

        // if column type is datetime and defined in element as date or dateTime, then
        // format the return value accordingly.
        String columnType = rs.getMetaData().getColumnTypeName(i);
        // Only the column type name "datetime" is reformatted; an xs:dateTime element is written as a
        // GMT date-time and an xs:date element as yyyy-MM-dd.
        if ("datetime".equals(columnType)) {
            // Resolves the label case-insensitively to the declared element; a column that is not
            // in the schema keeps its raw toString value.
            ElementDecl decl = elements.get(columnsLowerCase.get(columnName.toLowerCase()));
            if (decl != null) {
                XMLType type = decl.getType();
                if (type != null && type.isSimpleType()
                        && ((SimpleType) type).getTypeCode() == SimpleTypesFactory.DATETIME_TYPE) {
                    if (obj instanceof Timestamp) {
                        // Only Timestamp values are reformatted; the XXX pattern writes the zone
                        // as an ISO offset.
                        columnValue = DataUtility.formatToGMTTimeZone(new Date(
                                ((Timestamp) obj).getTime()), "yyyy-MM-dd'T'HH:mm:ssXXX");
                    }
                } else if (type != null && type.isSimpleType()
                        && ((SimpleType) type).getTypeCode() == SimpleTypesFactory.DATE_TYPE) {
                    java.sql.Date date = rs.getDate(i);
                    if (date != null) {
                        // a date column's value is local midnight, so it is written in local time
                        columnValue = date.toString();
                    }
                }
            }
        }
        // fetch the column name as declared in the element declaration from
        // columnsLowerCase
        String column = columnName.toLowerCase(LocaleService.getLocale());
        // For example a label CUSTOMER_ID becomes customerId when the schema declares that name;
        // unknown labels keep their result set spelling.
        if (columnsLowerCase.containsKey(column)) {
            columnName = (String) columnsLowerCase.get(column);
        }
        // The value is trimmed, so leading and trailing spaces in column data are dropped.
        XMLUtility.createCDATAElement(rowEl, columnName, columnValue.trim());
    }

    /**
     * Closes a connection left open by execute, for instance after an SQL error that
     * checkConnection judged not stale.
     */
    public void destroy() throws AdaptorException {
        JDBCUtility.closeConnection(conn);
    }
}
