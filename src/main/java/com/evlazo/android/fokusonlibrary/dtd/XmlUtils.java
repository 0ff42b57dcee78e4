package com.evlazo.android.fokusonlibrary.dtd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Static DOM and XPath helpers. Checked XML exceptions are rethrown wrapped in RuntimeException,
 * keeping the cause.
 */
public class XmlUtils {
    /** Creates a DOM from a file. */
    public static Document dom(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            // Parse and I/O errors surface as RuntimeException.
            return builderFactory()
                .newDocumentBuilder()
                .parse(in);
        } catch (
            IOException | SAXException | ParserConfigurationException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Evaluates an Xpath expression relative from a node.
     * @param node a node to start traversal
     * @param expression an Xpath expression
     */
    public static NodeList nodeList(Node node, XPath xpath, String expression) {
        // The expression is compiled again on every call. A compile or evaluation failure becomes
        // a RuntimeException naming the expression.
        try {
            return (NodeList) xpath
                .compile(expression)
                .evaluate(node, XPathConstants.NODESET);

        } catch (XPathExpressionException ee) {
            throw new RuntimeException(
                String.format("Xpath evaluation failed: %s", expression),
                ee);
        }
    }

    /**
     * Evaluates an Xpath expression relative from a node and returns a
     * list of elements. Fails if xpath expression points to nodes that
     * are not elements.
     * @param node a node to start traversal
     * @param expression an Xpath expression
     */
    public static List<Element> elements(
        Node node,
        XPath xpath,
        String expression)
    {
        // No match gives an empty list. A matched attribute or text node makes the cast throw
        // ClassCastException.
        final NodeList nodes = nodeList(node, xpath, expression);
        final List<Element> elements = new ArrayList<>();
        for (int ii=0; ii<nodes.getLength(); ++ii) {
            elements.add((Element) nodes.item(ii));
        }
        return elements;
    }

    /**
     * Evaluates an Xpath expression relative from a node and returns the first
     * found element. Fails if xpath expression points to a node that
     * is not an element.
     * @param node a node to start traversal
     * @param expression an Xpath expression
     */
    public static Optional<Element> element(
        Node node,
        XPath xpath,
        String expression)
    {
        final NodeList nodes = nodeList(node, xpath, expression);
        // Only the first match in document order is returned, and empty when nothing matches.
        return nodes.getLength() > 0
            ? Optional.of((Element) nodes.item(0))
            : Optional.empty();
    }

    private static DocumentBuilderFactory builderFactory() {
        // The function does not declare checked exceptions since it calls
        // standard factory methods that are very unlikely to throw an
        // exception at runtime.
        try {
            final DocumentBuilderFactory f =
                DocumentBuilderFactory.newInstance();
            // Namespace-unaware parsing lets the unprefixed names in paths such as /MPD/Period
            // match elements.
            f.setNamespaceAware(false);
            f.setValidating(false);
            // Entity references are not expanded, and external entities and the external DTD are
            // not loaded, so parsing does no extra file or network access for them.
            f.setExpandEntityReferences(false);
            disableFeature(f, "http://xml.org/sax/features/external-general-entities");
            disableFeature(f, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(f, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            return f;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A parser that does not know a feature throws. That is ignored so the same factory setup
     * works across parser implementations.
     */
    private static void disableFeature(DocumentBuilderFactory f, String feature) {
        try {
            f.setFeature(feature, false);
        } catch (ParserConfigurationException e) {
            // The parser implementation does not know this feature.
        }
    }

    /**
     * An identity transformer serializes the DOM unchanged with default output settings. The
     * caller owns out and must close it.
     */
    public static void write(Document doc, OutputStream out) {
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(new DOMSource(doc), new StreamResult(out));

        } catch (TransformerException ex) {
            throw new RuntimeException("Writing of manifest failed", ex);
        }
    }
}
