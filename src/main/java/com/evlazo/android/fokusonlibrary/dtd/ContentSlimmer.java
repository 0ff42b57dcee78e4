package com.evlazo.android.fokusonlibrary.dtd;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Prunes representations in place, keeping one video and one audio bandwidth.
 */
public class ContentSlimmer {

    public ContentSlimmer(){}

    /**
     * Takes an xml document representing a manifest and removes all representations not matching the selection.
     * @param document the xml document representing the manifest
     * @param bitrates the selected video and audio bitrates
     */
    public void diet(final Document document, final Bitrates.Selection bitrates) {

        // Adaptation sets are matched by either mimeType or contentType, and the same Selection
        // drives both calls.
        removeNotRelevantBitrates(document,"/MPD/Period/AdaptationSet[contains(@mimeType,'video/') or contains(@contentType,'video')]/Representation", bitrates, bitrates.videoBitrates);
        removeNotRelevantBitrates(document,"/MPD/Period/AdaptationSet[contains(@mimeType,'audio/') or contains(@contentType,'audio')]/Representation", bitrates, bitrates.audioBitrate);
    }

    private static void others(final Document document, final String xpathQuery) {
        XPathFactory factory = XPathFactory.newInstance();
        XPath xPath = factory.newXPath();

        final NodeList adaptationSets = XmlUtils.nodeList(document, xPath, xpathQuery);
        for (int i = 0; i < adaptationSets.getLength(); i++) {

            final Element adaptationSet = (Element) adaptationSets.item(i);
            final String mimetype = adaptationSet.getAttribute("mimeType");

            if (mimetype.startsWith("video") || mimetype.startsWith("audio")) {
                continue;
            } else {
                adaptationSet.getParentNode().removeChild(adaptationSet);
            }
        }
    }

    /**
     * Removes from the document the representations not matching the selection.
     * @param document the document representing the manifest.
     * @param query the xpath query selecting the representations to process.
     * @param relevantBitrates the selection to keep.
     * @param selectedBitrate the bitrate to keep when the selection is neither highest nor lowest.
     */
    private static void removeNotRelevantBitrates(final Document document, final String query, final Bitrates.Selection relevantBitrates, int selectedBitrate) {

        XPathFactory factory = XPathFactory.newInstance();
        XPath xPath = factory.newXPath();
        final NodeList nodeList = XmlUtils.nodeList(document, xPath, query);

        // Representations in the manifest are not necessarily ordered by bandwidth, so sort them by it.
        SortedMap<Integer, List<Element>> nodes = new TreeMap<>();

        // Representations sharing a bandwidth are grouped under one key, so they are kept or
        // removed together.
        for (int i = nodeList.getLength() - 1; i >= 0; i--) {
            final Element node = (Element)nodeList.item(i);
            // bandwidth must parse as an integer. A missing attribute gives "" and throws
            // NumberFormatException.
            final Integer bandwidth = new Integer(node.getAttribute("bandwidth"));
            if (!nodes.containsKey(bandwidth)) {
                nodes.put(bandwidth, new ArrayList<Element>());
            }
            nodes.get(bandwidth).add(node);
        }

        if (nodes.isEmpty()) {
            return;
        }

        // Reference comparison: only the LOWEST and HIGHEST constants take these branches.
        if(relevantBitrates == Bitrates.HIGHEST){
            // lastKey and firstKey throw NoSuchElementException when the query matched no
            // representation.
            nodes.remove(nodes.lastKey());
        } else if(relevantBitrates == Bitrates.LOWEST){
            nodes.remove(nodes.firstKey());
        } else{
            // The key must equal a bandwidth exactly. If none matches, nothing is kept out of the
            // map and every representation is deleted.
            nodes.remove(selectedBitrate);
        }

        // Whatever remains in the map is deleted. The key removed above holds the representations that
        // survive.
        for (List<Element> group : nodes.values()) {
            for (Element n : group) {
                n.getParentNode().removeChild(n);
            }
        }
    }
}
