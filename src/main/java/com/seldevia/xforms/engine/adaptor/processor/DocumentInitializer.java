package com.seldevia.xforms.engine.adaptor.processor;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;
import com.seldevia.tools.util.DOMUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**  IAdaptor implementation to modify the source document passed.
 */
public class DocumentInitializer implements IDocumentProcessor
{
	/** @see IAdaptor#init(IAdaptorConfiguration) **/
    public void init(IAdaptorConfiguration conf) throws AdaptorException  {
        
    }
    
    public void destroy() throws AdaptorException {
        
    }
    
    public Document execute(Document doc) throws AdaptorException {
        
        // this adaptor is used to initialize a form. The one thing we
        // know about these forms is that the root node is the first
        // node. Simplest way to do this, is to just interact w/ the
        // Document object directly
        // Only the document's direct children are scanned, and the first non-null one is treated
        // as the root; the method returns after it whether or not an element child was found.
        NodeList nodes = doc.getChildNodes();
        int count = nodes.getLength();
        for (int i=0; i < count; i++)
        {
            Node node = nodes.item(i);
            if (node != null)
            {
                NodeList rootNodes = node.getChildNodes();
                int rootCount = rootNodes.getLength();
                for (int j=0; j < rootCount; j++)
                {
                    Node dataNode = rootNodes.item(j);
                    // Text and comment nodes are skipped, so only the first element child under
                    // the root is changed.
                    if (dataNode instanceof Element)
                    {
                        String value = DOMUtility.getContent(dataNode);
                        // The element's content is replaced by a CDATA section holding its text
                        // twice, so "ab" becomes "abab"; any later sibling elements stay
                        // unchanged.
                        DOMUtility.setCDATAContent(dataNode, value + value);
                        return doc;
                    }                
                }
                return doc;
            }
        }
        return doc;
    }
}
