package com.seldevia.xforms.engine.schema;

import com.seldevia.tools.util.DOMUtility;
import com.seldevia.tools.util.XPathUtility;
import com.seldevia.tools.xml.FormsXMLUtil;
import org.apache.xerces.impl.Version;
import com.seldevia.xforms.engine.XFormsProcessorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;
import org.apache.log4j.Logger;
import org.exolab.castor.xml.schema.Annotated;
import org.exolab.castor.xml.schema.ElementDecl;
import org.exolab.castor.xml.schema.SimpleType;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Validates an XML document.
 */
public class SchemaValidator implements ErrorHandler, EntityResolver {

    /**
     * Logging.
     */
    private static final Logger LOGGER = Logger.getLogger(SchemaValidator.class);

    /**
     * Parser for validation only. Only validate mode is enabled.
     */
    private ValidatorParser parser;

    /**
     * Set of errors generated.
     */
    private Set<ValidatorError> invalidNodes;

    /**
     * Content of the schema to resolve.
     */
    private SchemaContent schema = null;

    /**
     * Contstant for schema system identifier prefix.
     */
    private static final String DELIM = "docbase:";

    /**
     * Constructs a validator for the given schema. This validator collects the
     * errors reported while validating.
     * @param schema
     * @throws XFormsProcessorException
     *             - if any error occurs
     */
    public SchemaValidator(final SchemaContent schema) throws XFormsProcessorException {
        super();
        this.schema = schema;
        createParser();
    }

    /**
     * Validates the XML source contained within the given document.
     * 
     * @param source
     *            the source containing the XML document to be validated
     * @return set of errors
     * @throws XFormsProcessorException
     *             - if any error occurs
     */
    public Set<ValidatorError> validate(final Document source) throws XFormsProcessorException {
    	// A fresh set per call; the error handler adds to it during parsing, so validate is not
    	// safe to run concurrently on one instance.
    	invalidNodes = new HashSet<ValidatorError>();
        // Validation runs on a copy so that removing xmlns and adding the schema location never
        // alter the caller's document.
        Document doc = copyDocument(source);
        validateByParsing(doc);
        validateRequired(doc);

        return invalidNodes;
    }

    /**
     * Copies given document and returns a new copy with the proper schema declaration for this validator.
     * @param source
     *            the document to copy
     * @return Document
     */

    private Document copyDocument(final Document source) {
        Document doc = FormsXMLUtil.newDocument();

        doc.appendChild(doc.importNode(source.getDocumentElement(), true));
        if (doc.getDocumentElement().hasAttribute("xmlns")) {
            // A default namespace would stop noNamespaceSchemaLocation from matching the root
            // element.
            doc.getDocumentElement().removeAttribute("xmlns");
        }
        // The docbase:ID location is what resolveEntity later recognizes to supply the schema
        // content.
        doc.getDocumentElement().setAttribute("xsi:noNamespaceSchemaLocation",
                                              this.getSystemIdentifierSuffix());

        return doc;
    }

    /**
     * Checks that every non-nillable element of a simple type has a value.
     * @param domDoc
     *            the document to validate
     * @throws XFormsProcessorException
     *             - if any error occurues
     */
    private void validateRequired(final Document domDoc) throws XFormsProcessorException {
        JXPathContext context = JXPathContext.newContext(domDoc);
        // Every element, including the root, is checked against the schema's nillable and type
        // rules.
        Iterator mustEvalIt = context.iteratePointers("/descendant-or-self::*");
        while (mustEvalIt.hasNext()) {
            Pointer pointer = (Pointer)mustEvalIt.next();
            String nodeName = pointer.asPath();
            if (!this.schema.isNillable(nodeName)) {
                // Paths are normalized so that indexed paths such as /a[2]/b match the schema's
                // XPath keys.
                Annotated schemaObject = schema.getXPaths().get(XPathUtility.normalizePath(nodeName));
                if (schemaObject instanceof ElementDecl) {
                	ElementDecl elementDecl = (ElementDecl)schemaObject;
                    if (elementDecl.getType() instanceof SimpleType) {
            			String nodeValue = (String)pointer.getValue();
                    	// Empty or whitespace-free missing values both count as absent, but
                    	// whitespace-only text is accepted.
                    	if ((null == nodeValue) || (0 == nodeValue.length())) {
                        	invalidNodes.add(new ValidatorError(nodeName, new XFormsProcessorException("The item in " + nodeName + " is mandatory.\n")));
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses document for schema validation.
     * @param source
     *            the document to validate
     * @throws XFormsProcessorException
     *             - if any error occurs
     */
    private void validateByParsing(final Document source) throws XFormsProcessorException {
        try {

			ByteArrayOutputStream s = new ByteArrayOutputStream();
			// The document is serialized and reparsed because the parser validates only while
			// parsing.
			DOMUtility.prettyPrintDOM(source, s);
			byte [] byteArray = s.toByteArray();
			ByteArrayInputStream byteStream	= new ByteArrayInputStream(byteArray);
        	InputSource in = new InputSource(byteStream);
        	in.setEncoding("UTF-8");
        	parser.parse(in);
        	// The parsed result is discarded; only the errors collected by the handler matter.
        	parser.getDocument();
        } catch (IOException e) {
            throw new XFormsProcessorException(e);
        } catch (SAXException e) {
            throw new XFormsProcessorException(e);
        }
    }

    /**
     * Creates a parser for validation only. This parser is not used for parsing
     * the XML source, only for validation.
     * 
     * @throws XFormsProcessorException
     *             - if parser cannot be created or configured
     */
    private void createParser() throws XFormsProcessorException {
        try {
            String version = Version.getVersion();
            LOGGER.debug("XForms Validator: " + version);
            parser = new ValidatorParser();

            parser.setErrorHandler(this);
            parser.setEntityResolver(this);

            // Set configurable features
            parser.setFeature("http://xml.org/sax/features/validation",
                              true);
            parser.setFeature("http://xml.org/sax/features/namespaces",
                              true);
            // Without these three features together, XML Schema validation does not run.
            parser.setFeature("http://apache.org/xml/features/validation/schema",
                              true);
            // Eager node expansion keeps the current node available to handleError while parsing.
            parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion",
                              false);
            // Keep collecting errors after fatal ones.
            parser.setFeature("http://apache.org/xml/features/continue-after-fatal-error",
                              true);
        } catch (Exception e) {
            throw new XFormsProcessorException(e);
        }
    }

    /**
     * Error Handler
     * 
     * @param e
     *            the error
     */
    public void error(final SAXParseException e) {
        handleError(e);
    }

    /**
     * Error Handler
     * 
     * @param e
     *            the error
     */
    public void fatalError(final SAXParseException e) {
        handleError(e);
    }

    /**
     * Error Handler
     * 
     * @param e
     *            the error
     */
    public void warning(final SAXParseException e) {
        handleError(e);
    }

    /**
     * Records the error together with the XPath of the node being parsed,
     * instead of throwing it.
     * 
     * @param e
     *            the error
     */
    private synchronized void handleError(final SAXParseException e) {
        try {
            // Errors are tied to the node being built, which may differ from the exact spot of the
            // error.
            String xPath = XPathUtility.getXPath(parser.getCurrentNode());
            ValidatorError ve = new ValidatorError(xPath, e);
            invalidNodes.add(ve);
        } catch (Throwable t) {
        	LOGGER.error("ERROR in SchemaValidator.handleError ", t);
        }
    }

    /**
     * This method only resolves system identifiers that end with the docbase
     * system identifier of this validator's schema.
     */
    public InputSource resolveEntity(final String publicId, final String systemId) {
        InputSource in = null;

        if (systemId != null && systemId.length() > 0) {
            try {
                // Any other system identifier returns null, leaving the parser to its default
                // resolution.
                if (!systemId.endsWith(this.getSystemIdentifierSuffix()))
                    return null;

                in = new InputSource(this.schema.getContent());
                in.setEncoding("UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
            }
        }

        return in;
    }

    private String getSystemIdentifierSuffix() {
        // For schema ID x this gives docbase:x.
        return DELIM + schema.getId();
    }

}
