package com.seldevia.tools.adaptor;

import com.seldevia.tools.util.DOMUtility;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.exolab.castor.types.AnyNode;
import org.exolab.castor.xml.schema.Annotation;
import org.exolab.castor.xml.schema.AppInfo;
import org.exolab.castor.xml.schema.ElementDecl;
import org.w3c.dom.Element;

/**
 * Builds adaptor specs from the adaptor annotations of a form. All annotation elements are in the
 * namespace http://www.seldevia.com/schemas/xforms (prefix dmxfm here); their attributes have no
 * namespace.
 *
 * A form control names its data sources in its xforms:extension. Each datasource gives one spec;
 * modelId is the xforms:model the result goes to (created when missing), instanceId its instance,
 * root and value the paths a set-value adaptor writes its single value to:
 *
 *   <xforms:select1 id="state" ref="/order/state">
 *     <xforms:extension>
 *       <dmxfm:adaptor>
 *         <dmxfm:datasource adaptor="states" modelId="stateModel" instanceId="stateList"
 *                           root="/data" value="/data/item" executionType="onload">
 *           <dmxfm:input name="country" ref="/order/country"/>
 *           <dmxfm:input name="language" value="$locale$"/>
 *         </dmxfm:datasource>
 *       </dmxfm:adaptor>
 *     </xforms:extension>
 *   </xforms:select1>
 *
 * An element of the form's schema names its adaptors in xs:annotation/xs:appinfo. A datasource
 * fills the element's choices: root is the absolute path of the rows in the adaptor output,
 * display and value the absolute paths of each row's label and value. An initializer or a
 * validator on the root element works on the whole document, on any other element on that item.
 * The pre- and post-submission processors sit on the root element:
 *
 *   <xs:element name="country" type="xs:string">
 *     <xs:annotation>
 *       <xs:appinfo>
 *         <dmxfm:datasource adaptor="countries" root="/data/item" display="/data/item/display"
 *                           value="/data/item/key">
 *           <dmxfm:input name="context" value="europe"/>
 *         </dmxfm:datasource>
 *         <dmxfm:initializer adaptor="defaultCountry"/>
 *         <dmxfm:validator adaptor="knownCountry"/>
 *         <dmxfm:presubmission adaptor="..."/>
 *         <dmxfm:postsubmission adaptor="..."/>
 *       </xs:appinfo>
 *     </xs:annotation>
 *   </xs:element>
 *
 * Every slot takes dmxfm:input children: an input with ref takes its value from that absolute
 * instance path, an input with value is a literal ("$locale$" stands for the user's language).
 * A slot without an adaptor attribute is ignored, as is a control datasource without modelId.
 */
public final class AdaptorSpecBuilder
{
	/**
	 * Annotation elements are matched by this namespace and their local name; the prefix in the
	 * document does not matter.
	 */
	private static final String NAMESPACE = "http://www.seldevia.com/schemas/xforms";
	private static final String XFORMS_NAMESPACE = "http://www.w3.org/2002/xforms";

	private AdaptorSpecBuilder()
	{
	}

	public static DataSourceDataItemSpec getDataSourceItemSpec(ElementDecl elementDecl)
	{
		AnyNode node = findAnnotation(elementDecl, "datasource");
		if (node == null || getAttribute(node, "adaptor") == null)
		{
			return null;
		}
		// root, display and value are null wherever the annotation leaves them out or empty.
		return new DataSourceDataItemSpec(getAttribute(node, "adaptor"), getInputs(node), getAttribute(node, "root"),
				getAttribute(node, "display"), getAttribute(node, "value"));
	}

	public static List<DataSourceUIItemSpec> getUIDataSourceItemSpec(Element control)
	{
		List<DataSourceUIItemSpec> specs = new ArrayList<DataSourceUIItemSpec>();
		// Only a direct xforms:extension child and its direct dmxfm:adaptor child are looked at.
		Element extension = DOMUtility.getChild(control, XFORMS_NAMESPACE, "extension");
		Element adaptor = (extension == null) ? null : DOMUtility.getChild(extension, NAMESPACE, "adaptor");
		if (adaptor == null)
		{
			return specs;
		}
		for (Element dataSource : DOMUtility.getChildren(adaptor, NAMESPACE, "datasource"))
		{
			Map<String, AdaptorInput> inputs = new LinkedHashMap<String, AdaptorInput>();
			// Inputs of a control datasource must be in the dmxfm namespace, unlike inputs of a
			// schema annotation, which match by local name only.
			for (Element input : DOMUtility.getChildren(dataSource, NAMESPACE, "input"))
			{
				addInput(inputs, getAttribute(input, "name"), getAttribute(input, "ref"), getAttribute(input, "value"));
			}
			String adaptorName = getAttribute(dataSource, "adaptor");
			String modelId = getAttribute(dataSource, "modelId");
			// A datasource lacking either attribute is skipped without notice. instanceId, root,
			// value and executionType may each be null.
			if (adaptorName != null && modelId != null)
			{
				specs.add(new DataSourceUIItemSpec(adaptorName, inputs, modelId, getAttribute(dataSource, "instanceId"),
						getAttribute(dataSource, "root"), getAttribute(dataSource, "value"),
						getAttribute(dataSource, "executionType")));
			}
		}
		return specs;
	}

	public static AdaptorSpec getInitializerItemSpec(ElementDecl elementDecl)
	{
		return getSpec(elementDecl, "initializer");
	}

	public static AdaptorSpec getInitializerDocumentSpec(ElementDecl elementDecl)
	{
		// This is the same lookup as for the item spec; the caller decides which applies by
		// passing the root element or another one.
		return getSpec(elementDecl, "initializer");
	}

	public static AdaptorSpec getValidatorItemSpec(ElementDecl elementDecl)
	{
		return getSpec(elementDecl, "validator");
	}

	public static AdaptorSpec getValidatorDocumentSpec(ElementDecl elementDecl)
	{
		return getSpec(elementDecl, "validator");
	}

	public static AdaptorSpec getPreSubmissionSpec(ElementDecl elementDecl)
	{
		return getSpec(elementDecl, "presubmission");
	}

	public static AdaptorSpec getPostSubmissionSpec(ElementDecl elementDecl)
	{
		return getSpec(elementDecl, "postsubmission");
	}

	private static AdaptorSpec getSpec(ElementDecl elementDecl, String kind)
	{
		AnyNode node = findAnnotation(elementDecl, kind);
		if (node == null || getAttribute(node, "adaptor") == null)
		{
			return null;
		}
		return new AdaptorSpec(kind, getAttribute(node, "adaptor"), getInputs(node));
	}

	/**
	 * The first annotation element of that name in the appinfo of the declaration, or of the
	 * declaration it refers to.
	 */
	private static AnyNode findAnnotation(ElementDecl elementDecl, String localName)
	{
		// The declaration's own annotations are searched first, in order. The first match anywhere
		// inside an appinfo object wins, however deeply nested.
		Enumeration<Annotation> annotations = elementDecl.getAnnotations();
		while (annotations.hasMoreElements())
		{
			Enumeration<AppInfo> appInfos = annotations.nextElement().getAppInfo();
			while (appInfos.hasMoreElements())
			{
				Enumeration objects = appInfos.nextElement().getObjects();
				while (objects.hasMoreElements())
				{
					Object object = objects.nextElement();
					AnyNode found = (object instanceof AnyNode) ? find((AnyNode) object, localName) : null;
					if (found != null)
					{
						return found;
					}
				}
			}
		}
		// The referenced declaration is searched only when this one has no match, so a local
		// annotation of that name hides the referenced one.
		return elementDecl.isReference() ? findAnnotation(elementDecl.getReference(), localName) : null;
	}

	private static AnyNode find(AnyNode node, String localName)
	{
		// Text and other non-element nodes never match and are not descended into.
		if (node.getNodeType() != AnyNode.ELEMENT)
		{
			return null;
		}
		if (localName.equals(node.getLocalName()) && NAMESPACE.equals(node.getNamespaceURI()))
		{
			return node;
		}
		for (AnyNode child = node.getFirstChild(); child != null; child = child.getNextSibling())
		{
			AnyNode found = find(child, localName);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	private static Map<String, AdaptorInput> getInputs(AnyNode node)
	{
		Map<String, AdaptorInput> inputs = new LinkedHashMap<String, AdaptorInput>();
		for (AnyNode child = node.getFirstChild(); child != null; child = child.getNextSibling())
		{
			// Only direct children count here, matched by local name in any namespace.
			if (child.getNodeType() == AnyNode.ELEMENT && "input".equals(child.getLocalName()))
			{
				addInput(inputs, getAttribute(child, "name"), getAttribute(child, "ref"), getAttribute(child, "value"));
			}
		}
		return inputs;
	}

	private static void addInput(Map<String, AdaptorInput> inputs, String name, String ref, String value)
	{
		// Inputs without a name are dropped.
		if (name == null)
		{
			return;
		}
		// ref wins when both ref and value are given, and a missing value becomes the literal "".
		// A repeated name replaces the earlier input but keeps the first one's position in the
		// map.
		if (ref != null)
		{
			inputs.put(name, new AdaptorInput(name, ref, true));
		}
		else
		{
			inputs.put(name, new AdaptorInput(name, (value == null) ? "" : value, false));
		}
	}

	private static String getAttribute(AnyNode node, String name)
	{
		// Attributes are matched by local name in any namespace.
		for (AnyNode attribute = node.getFirstAttribute(); attribute != null; attribute = attribute.getNextSibling())
		{
			if (name.equals(attribute.getLocalName()))
			{
				return empty(attribute.getStringValue());
			}
		}
		return null;
	}

	private static String getAttribute(Element element, String name)
	{
		// DOM gives "" for a missing attribute, so absent and empty attributes both come back as
		// null.
		return empty(element.getAttribute(name));
	}

	private static String empty(String value)
	{
		return (value == null || value.length() == 0) ? null : value;
	}
}
