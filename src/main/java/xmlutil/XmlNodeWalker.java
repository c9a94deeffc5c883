/*
 * Steps through a DOM node's element children only, so callers can loop with firstChildElement,
 * then nextSiblingElement, until null.
 */
package xmlutil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Walks the element children of a DOM node, skipping text and comment nodes.
 */
public class XmlNodeWalker {

    /** The first child of the node that is an element, or null. */
    public static Element firstChildElement(Node parent) {
        // A null parent throws NullPointerException.
        return elementFrom(parent.getFirstChild());
    }

    /** The next sibling of the element that is an element, or null. */
    public static Element nextSiblingElement(Element element) {
        return elementFrom(element.getNextSibling());
    }

    private static Element elementFrom(Node node) {
        // Skips every non-element node (text, comments, CDATA and processing instructions alike),
        // moving along siblings only and never descending.
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        // Casting a null node is allowed and returns null.
        return (Element) node;
    }
}
