/*
 * Exposes a properties file as a flat key/display list. init resolves the location init parameter
 * as a classpath resource and loads it into the properties field. Each execute call turns those
 * entries, optionally filtered by a context prefix, into a data document of item elements. init
 * must run before execute, which reads the loaded properties; destroy leaves them in place.
 */
package com.seldevia.xforms.engine.adaptor.datasource.prop;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.AdaptorFailureType;
import com.seldevia.tools.adaptor.IAdaptorParameter;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;
import com.seldevia.tools.util.XMLUtility;
import com.seldevia.tools.xml.FormsXMLUtil;
import com.seldevia.xforms.engine.adaptor.datasource.IDataSourceAdaptor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Properties adaptor implementation. This adaptor takes one required init param: <i>location </i>. The <i>location </i>
 * parameter is then assumed to correspond to the location of a <i>properties</i> file. The parameter should correspond
 * to a resource recognizable by the Java <b>getResource </b> call. This would typically be file on the classpath.
 */
public class PropertiesDataSourceAdaptor implements IDataSourceAdaptor {
    private static final String LOCATION_KEY = "location";

    private Properties properties = null;

    public PropertiesDataSourceAdaptor() {
    }

    public void init(IAdaptorConfiguration config) throws AdaptorException {
        String location = config.getInitParams().getProperty(LOCATION_KEY);
        if (location == null) {
            throw new AdaptorException(
                    "Location init parameter not defined.",
                    AdaptorFailureType.INIT_PARAM_MISSING, new Object[]{LOCATION_KEY}, new Object[]{LOCATION_KEY});
        }

        // Class.getResource resolves a name without a leading slash relative to this class's
        // package, so a file at the classpath root needs a leading "/".
        URL url = PropertiesDataSourceAdaptor.class.getResource(location);
        if (url == null) {
            throw new AdaptorException(
                    "Properties file not found at " + location,
                    AdaptorFailureType.PROPERTIES_FILE_NOT_FOUND, new Object[]{location}, null);
        }

        properties = new Properties();
        InputStream is = null;
        // The inner finally closes the stream whether or not loading fails. The outer catch turns
        // read and close errors alike into AdaptorException.
        try {
            try {
                is = url.openStream();
                properties.load(is);
            }
            finally {
                if (is != null) {
                    is.close();
                }
            }
        }
        catch (IOException ex) {
            throw new AdaptorException(ex);
        }
    }

    public Document execute(IAdaptorParameter[] parameters) throws AdaptorException {
        String context = null;

        // If several parameters are named context, the last non-empty one wins; empty values are
        // ignored, leaving no filter.
        for (int i = 0; i < parameters.length; i++) {
            IAdaptorParameter parameter = parameters[i];
            if (parameter.getParameterInfo().getName().equals("context") && parameter.getValue() != null && parameter.getValue().length() > 0) {
                context = parameter.getValue();
            }
        }

        Document document = FormsXMLUtil.newDocument();
        Element element = XMLUtility.createElement(document, "data");

        Enumeration names = properties.propertyNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            String value = properties.getProperty(name);
            // With context "colors", only names starting "colors." pass, so "colors.red" is kept
            // but "colorsX" and "colors" itself are skipped.
            if (context != null && !name.startsWith(context + '.')) {
                continue;
            }
            Element itemElement = XMLUtility.createElement(element, "item");
            String suffixName = name;
            // The key is the text after the last dot, so "colors.dark.red" gives "red"; a name
            // with no dot, or with only a leading dot, is used whole. Items follow the Properties
            // enumeration order, not file order.
            int dotIdx = name.lastIndexOf(".");
            if (dotIdx > 0) {
                suffixName = name.substring(dotIdx + 1);
            }
            XMLUtility.createCDATAElement(itemElement, "key", suffixName);
            XMLUtility.createCDATAElement(itemElement, "display", value);
        }
        return document;
    }

    public void destroy() throws AdaptorException {
    }
}
