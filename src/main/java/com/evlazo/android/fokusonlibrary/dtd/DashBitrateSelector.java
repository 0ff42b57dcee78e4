/*
 * Collects the distinct bandwidth values of a DASH manifest's audio and video Representation
 * elements into two sorted sets and returns them together as a Bitrates object. Each XPath
 * constant selects Representations under AdaptationSets of one media kind, and XmlUtils.elements
 * turns the matches into a list of elements.
 */
package com.evlazo.android.fokusonlibrary.dtd;

import static java.util.stream.Collectors.toCollection;

import java.util.Set;
import java.util.TreeSet;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DashBitrateSelector {
    public static final String ATTRIBUTE_FOR_SELECTION = "bandwidth";

    /**
     * An AdaptationSet matches if either attribute contains the text, so mimeType 'video/mp4' or
     * contentType 'video' both select its Representations.
     */
    public static final String XPATH_VIDEO =
        "/MPD/Period/AdaptationSet[contains(@mimeType,'video/') or contains(@contentType,'video')]" +
            "/Representation";
    public static final String XPATH_AUDIO =
        "/MPD/Period/AdaptationSet[contains(@mimeType,'audio/') or contains(@contentType,'audio')]" +
            "/Representation";

    public Bitrates find(Document doc) {
        XPath xp = XPathFactory.newInstance().newXPath();

        // The audio set is the first argument and the video set the second.
        return new Bitrates(
            audioBitrates(doc, xp),
            videoBitrates(doc, xp));
    }

    private static Set<Integer> audioBitrates(Document doc, XPath xp) {
        // A TreeSet drops duplicates and sorts ascending, so bandwidths 128000, 64000, 128000
        // become [64000, 128000]; a missing attribute gives an empty string, which
        // Integer.parseInt rejects with NumberFormatException.
        return XmlUtils.elements(doc, xp, XPATH_AUDIO).stream()
            .map(el -> el.getAttribute("bandwidth"))
            .map(Integer::parseInt)
            .collect(toCollection(TreeSet::new));
    }

    private static Set<Integer> videoBitrates(Document doc, XPath xp) {
        return XmlUtils.elements(doc, xp, XPATH_VIDEO).stream()
            .map(el -> el.getAttribute(ATTRIBUTE_FOR_SELECTION))
            .map(Integer::parseInt)
            .collect(toCollection(TreeSet::new));
    }
}
