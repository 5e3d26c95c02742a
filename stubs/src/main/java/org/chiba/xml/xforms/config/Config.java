// Stand-in for the XForms engine (org.chiba): the engine configuration (element factory, connectors, custom elements).
package org.chiba.xml.xforms.config;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the engine's own plain config format:
 * <pre>
 * &lt;chiba-config&gt;
 *   &lt;element-factory class="..."/&gt;
 *   &lt;connector scheme="docbase" class="..."/&gt;
 *   &lt;custom-control namespace="..." name="table" class="..."/&gt;
 *   &lt;custom-action namespace="..." name="validateAll" class="..."/&gt;
 * &lt;/chiba-config&gt;
 * </pre>
 * The last config loaded is the one {@link #getInstance()} returns.
 */
public class Config
{
	private static Config instance = new Config();

	private String elementFactory;
	private Map<String, String> connectors = new HashMap<String, String>();
	private Map<String, String> customControls = new HashMap<String, String>();
	private Map<String, String> customActions = new HashMap<String, String>();
	private Set<String> customElements = new HashSet<String>();

	public static Config getInstance()
	{
		return instance;
	}

	public static Config load(InputStream stream) throws XFormsException
	{
		Config config = new Config();
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder().parse(stream).getDocumentElement();
			for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
			{
				if (node.getNodeType() != Node.ELEMENT_NODE)
				{
					continue;
				}
				Element entry = (Element) node;
				String kind = entry.getLocalName();
				String className = entry.getAttribute("class");
				if ("element-factory".equals(kind))
				{
					config.elementFactory = className;
				}
				else if ("connector".equals(kind))
				{
					config.connectors.put(entry.getAttribute("scheme"), className);
				}
				else if ("custom-control".equals(kind) || "custom-action".equals(kind))
				{
					String name = entry.getAttribute("name");
					("custom-control".equals(kind) ? config.customControls : config.customActions).put(name, className);
					config.customElements.add(entry.getAttribute("namespace") + " " + name);
				}
			}
		}
		catch (Exception e)
		{
			throw new XFormsException("Unable to read the engine config: " + e.getMessage(), e);
		}
		instance = config;
		return config;
	}

	public String getElementFactory()
	{
		return this.elementFactory;
	}

	public String getConnector(String scheme)
	{
		return this.connectors.get(scheme);
	}

	public String getCustomXFormsControl(String name)
	{
		return this.customControls.get(name);
	}

	public String getCustomAction(String name)
	{
		return this.customActions.get(name);
	}

	/**
	 * Tells whether the element with the given namespace and local name is a configured custom
	 * control or action.
	 */
	public boolean isCustomElement(String namespace, String name)
	{
		return this.customElements.contains(namespace + " " + name);
	}

	public boolean isCustomAction(String namespace, String name)
	{
		return isCustomElement(namespace, name) && this.customActions.containsKey(name);
	}
}
