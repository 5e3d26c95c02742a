package com.seldevia.xforms.engine.schema;

import com.seldevia.tools.util.XMLUtility;
import com.seldevia.tools.util.XPathUtility;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.jxpath.AbstractFactory;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;
import org.apache.log4j.Logger;
import org.exolab.castor.xml.schema.ComplexType;
import org.exolab.castor.xml.schema.ElementDecl;
import org.exolab.castor.xml.schema.Group;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of {@link org.apache.commons.jxpath.AbstractFactory} for use
 * with the JXPath library.
 * 
 * This allows the XML document to be mutated outside the XML schema. This
 * class adds or inserts elements directly into the XML document source. The
 * "correct" position is determined by looking at the other elements defined by
 * the XML schema.
 */
public class SchemaElementFactory extends AbstractFactory {

    /**
     * Logging.
     */
    private static final Logger LOGGER = Logger.getLogger(SchemaElementFactory.class);

    /**
     * XML schema. This is the schema that defines the document structure for
     * the XML source.
     */
    private org.exolab.castor.xml.schema.Schema schema = null;

    /**
     * Class constructor.
     * 
     * @param schema
     *            the schema for this element factory
     */
    public SchemaElementFactory(final org.exolab.castor.xml.schema.Schema schema) {
        super();
        // Fails at construction rather than later when the schema is first consulted.
        if (schema == null)
            throw new NullPointerException("schema");
        this.schema = schema;
    }

    /**
     * Provides the dynamic ability to add elements to the XML source, using an
     * XML schema if necessary to add the element in the correct spot.
     * 
     * @param context
     *            the JXPath context
     * @param pointer
     *            the JXPath pointer
     * @param parentObject
     *            the current parent object within the context
     * @param qname
     *            the element name to be added
     * @param position
     *            the position of the element to be added
     * @return boolean true if the element was added successfully
     * @see Element
     * @see org.apache.commons.jxpath.AbstractFactory#createObject(org.apache.commons.jxpath.JXPathContext,org.apache.commons.jxpath.Pointer,java.lang.Object,java.lang.String,int)
     */
    public boolean createObject(final JXPathContext context,
                                final Pointer pointer,
                                final Object parentObject,
                                final String qname,
                                final int position) {
        boolean success = false;
        Element parent = null;

        if (parentObject instanceof Element) {
            // more complex
            parent = (Element)parentObject;
            success = createChildElement(context, pointer, parent, qname, position);
        } else if (parentObject instanceof Document) {
            // simple. just add a root element.
            success = createRootElement((Document)parentObject, qname);
        } else {
            // A null parent would throw NullPointerException here rather than logging.
            LOGGER.error("wrong object model: " + parentObject.getClass().getName());
        }

        return success;
    }

    /**
     * Creates an XML source root element for the given document.
     * 
     * @param document
     *            the XMLSource into which the element is to be added
     * @param qname
     *            the element name to be added
     * @see Element
     */
    private static boolean createRootElement(final Document document,
                                             final String qname) {
        boolean success = true;
        // The result of createElement is not checked, so this always reports success.
        XMLUtility.createElement(document, qname);
        return success;
    }

    /**
     * Creates an XML source child element for the given parent element.
     * 
     * @param context
     *            the JXPath context
     * @param pointer
     *            the JXPath pointer
     * @param parent
     *            the parent element
     * @param qname
     *            the element name to be added
     * @param position
     *            position where the element is to be added
     * @return boolean true if add was successful
     * @see Element
     */
    private boolean createChildElement(final JXPathContext context,
                                       final Pointer pointer,
                                       final Element parent,
                                       final String qname,
                                       final int position) {
        boolean success = true;
        String prefix;

        // Position equal to the child count is allowed and means append; the check counts all
        // child nodes, including text and comments.
        if (position > parent.getChildNodes().getLength()) {
            // Elements can only be added up to the end of the child list.
            LOGGER.error("child position too big: " + (position + 1));
            return false; // Instance Node not created
        }

        // check for correct namespace
        int nsi = qname.indexOf(':');
        // Only prefixed names are checked; an unprefixed name is created with no namespace.
        if (-1 < nsi) {
            // element name is qualified
            prefix = qname.substring(0, nsi);

            // check for valid prefix
            String uri = getNamespaceURI(parent, prefix);
            if (null == uri) {
                LOGGER.error("namespace prefix unknown: " + prefix);
                return false; // cannot be associated with namespace
            }
        }

        // The new element is created with createElement, not createElementNS, so it carries no
        // namespace URI even when a prefix was validated.
        createElement(qname, parent, getInsertPoint(context, pointer.asPath(), qname));

        return success;
    }

    /**
     * Creates the element.
     * 
     * @param qname
     *            qualified name
     * @param parent
     *            the node to add the element to
     * @param insertPoint
     *            the child to insert before, or null to append
     * @return Element
     */
    private static Element createElement(final String qname, final Node parent, final Node insertPoint) {
        Element child = parent.getOwnerDocument().createElement(qname);

        if (null == insertPoint)
            // Adding an ELEMENT_NODE as a child to the END of the list.
            parent.appendChild(child);
        else
            // Insert before the existing following sibling.
            parent.insertBefore(child, insertPoint);

        return child;
    }

    /**
     * Determines the insert point for an element being added. This traverses
     * the schema looking for a sibling of the element being added that already
     * exists. If so, then the element being added is to be inserted before that
     * element.
     * 
     * @param context
     *            the JXPath context
     * @param parentxPath
     *            xpath of parent
     * @param qname
     *            qualified name of element being added
     * @return Node insertion point before which the new element should be added
     *         or null if the element is to be added last
     */
    private Node getInsertPoint(final JXPathContext context,
                                final String parentxPath,
                                final String qname) {
        Node insertPoint = null;

        List followingSiblings = getFollowingSiblings(parentxPath, qname);

        // Stops at the first schema-declared following sibling that already exists, so the new
        // element lands just before it and schema order is kept.
        for (Iterator it = followingSiblings.iterator();
             it.hasNext()
             && null == insertPoint;) {
            String followingSibling = (String)it.next();
            // For parent /a and sibling c this tests /a/c; if no later sibling exists the element
            // is appended.
            String followingSiblingPath = parentxPath + "/" + followingSibling;

            if (existsNode(context, followingSiblingPath))
                // Exists. This is the correct place to insert
                // the element being added.
                insertPoint = (Node)context.getPointer(followingSiblingPath).getNode();
        }

        return insertPoint;
    }

    /**
     * Tests existence of a node in a DOM document with the specified XPath.
     * 
     * @param context
     *            the JXPath context
     * @param xpath
     *            the xpath identifying the nodeset to count
     * @return boolean true if the specified nodeset exists, else false
     */

    private static boolean existsNode(final JXPathContext context, final String xpath) {
        return countNodeset(context, xpath) > 0;
    }

    /**
     * Counts nodeset given xpath.
     * 
     * @param context
     *            the JXPath context
     * @param xpath
     *            the xpath identifying the nodeset to count
     * @return count of nodes in the specified nodeset
     */
    private static int countNodeset(final JXPathContext context, final String xpath) {
        // JXPath returns the count converted to Integer; the xpath is spliced unescaped into the
        // expression.
        return ((Integer)context.getValue("count(" + xpath + ")", Integer.class)).intValue();
    }

    /**
     * Returns the first declared element in given enumeration with given
     * name, searching nested groups.
     * 
     * @param enumeration
     *            the enumeration to search for the given name
     * @param name
     *            the element name to look for
     * @return the matching ElementDecl or null if none found
     */
    private static ElementDecl getElementDecl(final Enumeration enumeration, final String name) {
        ElementDecl elementdecl = null;

        Object next; // either ElementDecl or Group
        // Depth-first search: a nested group is fully searched before later declarations, and the
        // first match wins.
        while (enumeration.hasMoreElements() && null == elementdecl) {
            next = enumeration.nextElement();
            if (next instanceof ElementDecl) {
                ElementDecl current = (ElementDecl)next;
                if (current.getName().equals(name))
                    elementdecl = current;
            } else if (next instanceof Group) {
                // A group with no match returns null, which leaves the loop running over the
                // remaining entries.
                elementdecl = getElementDecl(((Group)next).enumerate(), name);
            }
        }

        return elementdecl;
    }

    /**
     * Returns list of element names in given enumeration.
     * 
     * @param enumeration
     *            the enumeration within which the elements will be found
     * @return list of element names
     */
    private static List getElements(final Enumeration enumeration) {
        List elements = new ArrayList();

        Object next; // either ElementDecl or Group
        while (enumeration.hasMoreElements()) {
            next = enumeration.nextElement();
            if (next instanceof ElementDecl) {
                elements.add(((ElementDecl)next).getName());
            } else if (next instanceof Group) {
                // Nested groups are flattened in declaration order, which is the order used to
                // place new elements.
                elements.addAll(getElements(((Group)next).enumerate()));
            }
        }

        return elements;
    }

    /**
     * Returns the following siblings of the given element.
     * 
     * @param xpath
     *            the XPath of the parent element
     * @param qname
     *            the element to searched
     * @return list of sibling elements that follow given element
     */
    private List getFollowingSiblings(final String xpath, final String qname) {
        boolean foundself = false;
        List siblings = getSiblings(xpath);

        Iterator it = siblings.iterator();
        // Removes every name up to and including qname; for siblings a,b,c and qname b only c
        // remains. If qname is absent the list ends up empty and the element is appended.
        while (it.hasNext() && !foundself) {
            if (((String)it.next()).equals(qname))
                foundself = true;

            it.remove();
        }

        return siblings;
    }

    /**
     * Traverses the schema looking for the delineated element named within that
     * handle.
     * 
     * @param xpath
     *            the XPath that identifies the element whose sibling elements
     *            will be returned.
     * @return a list of sibling element names
     */
    private List getSiblings(final String xpath) {

        String path = XPathUtility.normalizePath(xpath);

        List steps = XPathUtility.getSteps(path);
        // The first step must name a global element declaration in the schema.
        String elementname = (String)steps.remove(0);
        ElementDecl workingdecl = null;
        ComplexType workingtype = null;

        workingdecl = schema.getElementDecl(elementname);

        while (!steps.isEmpty()) {
            // Drill down to the needed element.

            elementname = (String)steps.remove(0);

            // Every step on the path must be declared with a complex type; otherwise a
            // ClassCastException or NullPointerException follows.
            workingtype = (ComplexType)workingdecl.getType();
            workingdecl = getElementDecl(workingtype.enumerate(), elementname);
        }

        workingtype = (ComplexType)workingdecl.getType();

        return getElements(workingtype.enumerate());
    }

    /**
     * Gets namespace for a prefix. Namespace is determined by looking through
     * element and ancestor elements for namespace declaration with given prefix.
     * 
     * @param element
     *            the element to check
     * @param prefix
     *            prefix for element name
     * @return name space or null if not defined
     */
    public static String getNamespaceURI(final Element element, final String prefix) {
        // If the prefix is associated with the namespace in the element,
        // then the prefix is a valid namespacePrefix. Otherwise we
        // will check the prefixes associated with all of its
        // parents, all the way to the root.

        String uri = null;

        NamedNodeMap attributes = element.getAttributes();
        int attributeCount = attributes.getLength();
        Node namespaceNode;
        for (int i = 0; i < attributeCount; i++) {
            namespaceNode = attributes.item(i);
            // Is this a namespace declaration attribute?
            if ("http://www.w3.org/2000/xmlns/".equals(namespaceNode.getNamespaceURI())) {
                // An xmlns attribute has no prefix, so it answers only a null or empty prefix
                // lookup.
                if (null == namespaceNode.getPrefix()
                    && (null == prefix || 0 == prefix.length()))
                    // Default namespace declaration for an empty prefix.
                    return namespaceNode.getNodeValue();
                else if ("xmlns".equals(namespaceNode.getPrefix())) {
                    if (namespaceNode.getLocalName().equals(prefix))
                        return namespaceNode.getNodeValue();
                }
            }
        }

        // Recursion climbs element ancestors only; the document node ends the search with null.
        Node parent = element.getParentNode();
        if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
            uri = getNamespaceURI((Element)parent, prefix);
        }

        return uri;
    }

}
