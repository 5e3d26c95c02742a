package com.seldevia.tools.datamodel.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.exolab.castor.xml.schema.Annotated;
import org.exolab.castor.xml.schema.AttributeDecl;
import org.exolab.castor.xml.schema.ComplexType;
import org.exolab.castor.xml.schema.ContentModelGroup;
import org.exolab.castor.xml.schema.ElementDecl;
import org.exolab.castor.xml.schema.Group;
import org.exolab.castor.xml.schema.IdentityConstraint;
import org.exolab.castor.xml.schema.Schema;
import org.exolab.castor.xml.schema.SimpleType;
import org.exolab.castor.xml.schema.Union;
import org.exolab.castor.xml.schema.XMLType;
import org.exolab.castor.xml.schema.reader.SchemaReader;
import org.exolab.castor.xml.schema.writer.SchemaWriter;
import org.xml.sax.InputSource;

/**
 * Reads form schemas and maps them to the instance paths they declare.
 */
public final class SchemaUtility
{
	private SchemaUtility()
	{
	}

	public static Schema getSchema(InputStream in) throws IOException
	{
		return new SchemaReader(new InputSource(in)).read();
	}

	public static void writeSchema(Schema schema, OutputStream out) throws Exception
	{
		// Castor's own choice of serializer is the JDK's internal one, which Java 17 does not export.
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		// The output format names UTF-8, as the writer does, so the declared encoding matches the
		// bytes.
		new SchemaWriter(new XMLSerializer(writer, new OutputFormat("xml", "UTF-8", true))).write(schema);
		// Only the writer is flushed; out stays open and remains the caller's to close.
		writer.flush();
	}

	/**
	 * Every element and attribute the schema declares, keyed by its instance path without
	 * predicates ("/order", "/order/item", "/order/item/@id"), depth first in declaration order,
	 * so each global element comes before its content.
	 */
	public static Map<String, Annotated> getXPaths(Schema schema)
	{
		// Keeps the depth-first order documented above. A path met twice keeps its first position
		// but maps to the later declaration.
		Map<String, Annotated> xpaths = new LinkedHashMap<String, Annotated>();
		if (schema != null)
		{
			for (ElementDecl elementDecl : schema.getElementDecls())
			{
				// Each global element starts with its own empty set of open types, so a type is
				// expanded again under each root.
				addXPaths(elementDecl, "/" + elementDecl.getName(), xpaths, true, new HashSet<XMLType>());
			}
		}
		return xpaths;
	}

	/**
	 * The element and its descendant elements, keyed as getXPaths(Schema) does with the element as
	 * root.
	 */
	public static Map<String, ElementDecl> getXPaths(ElementDecl elementDecl)
	{
		Map<String, ElementDecl> xpaths = new LinkedHashMap<String, ElementDecl>();
		if (elementDecl != null)
		{
			// Without attributes every value is an ElementDecl, which the raw Map in addXPaths
			// cannot check.
			addXPaths(elementDecl, "/" + elementDecl.getName(), xpaths, false, new HashSet<XMLType>());
		}
		return xpaths;
	}

	private static void addXPaths(ElementDecl elementDecl, String path, Map xpaths, boolean withAttributes, Set<XMLType> open)
	{
		// The element is recorded even when its type is simple or already open, so a recursive
		// path ends at its first repeat. Example: "tree" holding "node", whose type holds "node",
		// gives "/tree/node" and "/tree/node/node", and nothing deeper.
		xpaths.put(path, elementDecl);
		XMLType type = elementDecl.getType();
		// A type that is already open further up the path is recursive; its content is not listed again.
		if (!(type instanceof ComplexType) || !open.add(type))
		{
			return;
		}
		if (withAttributes)
		{
			Enumeration attributes = ((ComplexType) type).getAttributeDecls();
			while (attributes.hasMoreElements())
			{
				AttributeDecl attributeDecl = (AttributeDecl) attributes.nextElement();
				xpaths.put(path + "/@" + attributeDecl.getName(), attributeDecl);
			}
		}
		for (ElementDecl child : getChildElementDecls(elementDecl))
		{
			addXPaths(child, path + "/" + child.getName(), xpaths, withAttributes, open);
		}
		// Removing the type on the way out lets it expand again on a sibling path; only a repeat
		// among ancestors stops descent.
		open.remove(type);
	}

	/**
	 * The child element declarations of the element's complex type, groups flattened; empty for a
	 * simple type.
	 */
	public static List<ElementDecl> getChildElementDecls(ElementDecl elementDecl)
	{
		List<ElementDecl> children = new ArrayList<ElementDecl>();
		XMLType type = elementDecl.getType();
		if (type instanceof ComplexType)
		{
			addElementDecls((ComplexType) type, children);
		}
		return children;
	}

	private static void addElementDecls(ContentModelGroup group, List<ElementDecl> children)
	{
		// A nested group's elements are inserted where the group stands. Particles that are
		// neither elements nor groups are skipped.
		Enumeration particles = group.enumerate();
		while (particles.hasMoreElements())
		{
			Object particle = particles.nextElement();
			if (particle instanceof ElementDecl)
			{
				children.add((ElementDecl) particle);
			}
			else if (particle instanceof Group)
			{
				addElementDecls((Group) particle, children);
			}
		}
	}

	/**
	 * The name of the type, or of its nearest named base type for an anonymous type, e.g. "date"
	 * for an anonymous restriction of xs:date.
	 */
	public static String getSimpleTypeName(SimpleType simpleType)
	{
		XMLType type = simpleType;
		// Climbs base types until one has a name; null when no type in the chain is named.
		while (type != null && type.getName() == null)
		{
			type = type.getBaseType();
		}
		return (type == null) ? null : type.getName();
	}

	/**
	 * The type name of the union member that is not a plain enumeration, as in a union of xs:date
	 * and an empty string that lets a date be blank; null when every member is an enumeration.
	 */
	public static String getOpenSimpleTypeBuiltInTypeName(Union union)
	{
		Enumeration members = union.getMemberTypes();
		while (members.hasMoreElements())
		{
			SimpleType member = (SimpleType) members.nextElement();
			// Members are checked in declared order and the first without an enumeration facet
			// wins. A member with both a pattern and an enumeration counts as an enumeration.
			if (!member.hasFacet("enumeration"))
			{
				return getSimpleTypeName(member);
			}
		}
		return null;
	}

	/**
	 * Drops the identity constraints (key, keyref, unique) of the element and its descendants.
	 */
	public static void removeConstraintsFromElementDecl(ElementDecl elementDecl)
	{
		for (ElementDecl decl : getXPaths(elementDecl).values())
		{
			// Constraints are copied out first, so the enumeration is not walked while the element
			// is being changed.
			List<IdentityConstraint> constraints = new ArrayList<IdentityConstraint>();
			Enumeration enumeration = decl.getIdentityConstraints();
			while (enumeration.hasMoreElements())
			{
				constraints.add((IdentityConstraint) enumeration.nextElement());
			}
			for (IdentityConstraint constraint : constraints)
			{
				decl.removeIdentityConstraint(constraint);
			}
		}
	}
}
