package com.seldevia.xforms.engine.schema;

import org.apache.xerces.parsers.DOMParser;

import org.w3c.dom.Node;

/*
 * DOM parser that exposes the node currently being built, for error reporting.
 */
class ValidatorParser extends DOMParser {
    /**
     * Returns the node the parser is currently positioned at.
     * 
     * @return the current node
     */
    Node getCurrentNode() {
        // Exposes the parser's protected field so errors can be mapped to an XPath during parsing.
        return fCurrentNode;
    }
}
