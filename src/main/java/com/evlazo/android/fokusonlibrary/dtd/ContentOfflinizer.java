/*
 * Walks a parsed DASH manifest and collects the absolute URL of every file its representations
 * need, in period order, while rewriting the same DOM to point at local file names. extractUrls
 * resolves one base URL, then hands each Period's AdaptationSet/Representation elements to
 * processRepresentation. That method chooses the first addressing scheme present: a
 * SegmentTemplate on the AdaptationSet, one on the Representation, a SegmentList, a SegmentBase,
 * or a bare BaseURL. Location and period BaseURL elements are removed, and template attributes and
 * representation BaseURL text are replaced with bare file names. Original template patterns are
 * kept as DOM user data, so a template shared by several representations is expanded from its
 * original each time.
 */
package com.evlazo.android.fokusonlibrary.dtd;

import android.util.Log;

import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContentOfflinizer {

    private static final String TAG = "ContentOfflinizer";

    /**
     * Extracts the urls for all segments in the manifest.
     *
     * @param document the manifest to produce the list for.
     * @param absolutePathToManifest the url of the manifest.
     * @return a list of urls for all segments in the manifest.
     */
    public static List<String> extractUrls(final Document document, final String absolutePathToManifest) {

        final List<String> mediaFileDownloadUrls = new ArrayList<>();

        // One XPath instance is created per call and passed to every helper.
        XPathFactory factory = XPathFactory.newInstance();
        XPath xPath = factory.newXPath();

        // The manifest base is resolved once, before any period is visited, because resolving it
        // removes the Location element from the document.
        final String baseUrlFromManifest = manifestBaseUrl(document, xPath, absolutePathToManifest);
        Log.d(TAG,"DTD: Manifestbaseurl: "+baseUrlFromManifest);

        for (final Element period : XmlUtils.elements(document, xPath, "MPD/Period")) {
            List<String> items = processPeriod(period, xPath, baseUrlFromManifest);
            mediaFileDownloadUrls.addAll(items);
        }
        return mediaFileDownloadUrls;
    }

    private static String manifestBaseUrl(Document document, XPath xPath, String absolutePathToManifest) {
        // The Location text becomes the base and the element is removed, so the rewritten manifest
        // no longer points at the remote location.
        Optional<Element> baseElement = XmlUtils.element(document, xPath, "/MPD/Location");
        if(baseElement.isPresent()){
            String location = baseElement.get().getTextContent();
            baseElement.get().getParentNode().removeChild(baseElement.get());
            return baseUrl(location);
        }
        else{
            return baseUrl(absolutePathToManifest);
        }
    }

    /**
     * Extracts the baseUrl from the URL of the manifest.
     * @param mpdUrl the url fetched from.
     * @return the base url.
     */
    public static String baseUrl(String mpdUrl) {
        // The query string is dropped and everything up to the last slash is kept, so
        // "a/b/manifest.mpd?x=1" gives "a/b/". A URL with no slash gives the empty string.
        String url = mpdUrl.split("[?]")[0];
        return url.substring(0, url.lastIndexOf("/") + 1);
    }

    public static String filename(String absolutePath){
        // Keeps only what follows the last slash, with the query string removed, so
        // "a/b/seg_1.m4s?x=1" gives "seg_1.m4s".
        String fileName = absolutePath.split("[?]")[0];
        return fileName.substring(fileName.lastIndexOf("/")+1,fileName.length());
    }

    private static List<String> processPeriod(final Element period, final XPath xPath, final String baseUrlFromManifest) {

        String periodBaseUrl = periodBaseUrl(period, xPath, baseUrlFromManifest);
        // A period BaseURL of exactly "dash/" is treated as empty. Template-based representations
        // whose AdaptationSet has a Role then fall back to the manifest base in
        // processRepresentation.
        if (periodBaseUrl.equals("dash/")) {
            periodBaseUrl = "";
        }

        List<String> items = new ArrayList<String>();
        for (final Element representation : XmlUtils.elements(period, xPath, "AdaptationSet/Representation")) {
            items.addAll(processRepresentation(representation, xPath, periodBaseUrl, baseUrlFromManifest));
        }

        return items;
    }

    private static List<String> processRepresentation(final Element representation, final XPath xPath, final String baseUrl, String baseUrlFromManifest) {

        // "../SegmentTemplate" reads the parent AdaptationSet's template, which all its
        // representations share. It takes precedence over a template inside the representation.
        final Optional<Element> segmentTemplate = XmlUtils.element(representation, xPath, "../SegmentTemplate");
        if (segmentTemplate.isPresent()) {
            Log.d(TAG, "DTD: processRepresentation: processSegmentationTemplate 1");
            // When the AdaptationSet has a Role and the period base is empty, the manifest base is
            // used. Otherwise the period base is used, even when it is empty.
            if(XmlUtils.element(representation, xPath, "../Role").isPresent() && baseUrl.equals("")){
               return processSegmentationTemplate(representation, xPath, segmentTemplate, baseUrlFromManifest);
            }
            else{
                return processSegmentationTemplate(representation, xPath, segmentTemplate, baseUrl);
            }
        } else if (XmlUtils.element(representation, xPath,"SegmentTemplate").isPresent()){
            Log.d(TAG,"DTD: processRepresentation: processSegmentationTemplate 2");
            return processSegmentationTemplate(representation, xPath, XmlUtils.element(representation, xPath,"SegmentTemplate"), baseUrl);
        } else if (XmlUtils.element(representation, xPath, "SegmentList").isPresent()) {
            Log.d(TAG, "DTD: processRepresentation: SegmentList");
            return processSegmentList(XmlUtils.element(representation, xPath, "SegmentList").get(), xPath, baseUrl);
        } else if(XmlUtils.element(representation, xPath, "SegmentBase").isPresent()){
            Log.d(TAG, "DTD: processRepresentation: Collections.singletonList");
            // A SegmentBase representation is one file named by its BaseURL, which must be present
            // because get() throws otherwise. Unlike the next branch, this one leaves the BaseURL
            // text unchanged.
            return Collections.singletonList(baseUrl + XmlUtils.element(representation, xPath, "BaseURL").get().getTextContent());
        }
        else if(XmlUtils.element(representation, xPath, "BaseURL").isPresent()){
            Log.d(TAG, "DTD: processRepresentation: BaseURL segmentTemplate.isPresent() not present");
            Element baseUrlElement = XmlUtils.element(representation, xPath, "BaseURL").get();
            // The full remote URL is returned for download, while the element's text becomes the
            // bare file name so the offline manifest refers to the local copy.
            String absoluteUrl = (baseUrl + XmlUtils.element(representation, xPath, "BaseURL").get().getTextContent());
            String fileName = filename(absoluteUrl);
            baseUrlElement.setTextContent(fileName);
            return Collections.singletonList(absoluteUrl);
        }
        else{
            // Any representation with none of these schemes aborts the whole extraction.
            throw new UnsupportedOperationException("No segment list, template or segment base in the manifest.");
        }
    }

    private static List<String> processSegmentationTemplate(final Element representation,
                                                            final XPath xPath,
                                                            final Optional<Element> segmentTemplate,
                                                            final String baseUrl) {
        final List<String> items = new ArrayList<>();
        // This id replaces $RepresentationID$ in the initialization and media patterns.
        final String representationId = representation.getAttribute("id");

        // The first visit stores the original pattern as user data. Later visits to the same
        // shared template read it back, because by then the attribute already holds a file name.
        Object savedInitialization = segmentTemplate.get().getUserData("initialization");
        String initialization = savedInitialization != null ? (String) savedInitialization : segmentTemplate.get().getAttribute("initialization");
        segmentTemplate.get().setUserData("initialization", initialization, null);
        // Only the last path part of the pattern is kept, with any placeholders intact. For
        // example, "v/$RepresentationID$-init.mp4" becomes "$RepresentationID$-init.mp4".
        String initializationFilename = filename(baseUrl + initialization);
        segmentTemplate.get().setAttribute("initialization", initializationFilename);
        items.add(baseUrl+ initialization.replace("$RepresentationID$", representationId));

        Object savedMedia = segmentTemplate.get().getUserData("media");
        String media = savedMedia != null ? (String) savedMedia : segmentTemplate.get().getAttribute("media");
        segmentTemplate.get().setUserData("media", media, null);
        String mediaFilename = filename(baseUrl + media);
        segmentTemplate.get().setAttribute("media", mediaFilename);
        // $Time$ and $Number$ are filled in separately for each segment below.
        media = media.replace("$RepresentationID$", representationId);

        String startNumberParse = segmentTemplate.get().getAttribute("startNumber");
        // Without startNumber, $Number$ counts from 1 here.
        int number = 1;
        if (startNumberParse != null && !startNumberParse.isEmpty()) {
            number = Integer.parseInt(startNumberParse);
        }

        long time = 0;
        // Without a SegmentTimeline, the segments follow from the template's fixed duration below.
        final List<Element> segments = XmlUtils.elements(segmentTemplate.get(), xPath, "SegmentTimeline/S");
        for (final Element segment : segments) {
            // A t attribute resets the timeline. Without one, the segment starts where the
            // previous one ended.
            if(!segment.getAttribute("t").equals("")){
                time = Long.parseLong(segment.getAttribute("t"));
            }
            final long duration = Long.parseLong(segment.getAttribute("d"));
            // Example: S t=0 d=2000 r=2 with startNumber 1 gives times 0, 2000 and 4000 with
            // numbers 1, 2 and 3, because r adds that many further segments.
            items.add(baseUrl + media.replace("$Time$", time + "").replace("$Number$", number + ""));
            time += duration;
            number++;
            if(!segment.getAttribute("r").equals("")){
                // A negative r makes the loop run zero times, so only the single segment above is
                // added.
                int repeat = Integer.parseInt(segment.getAttribute("r"));
                for (int i=1; i<=repeat; i++){
                    items.add(baseUrl + media.replace("$Time$", time + "").replace("$Number$", number + ""));
                    time += duration;
                    number++;
                }
            }
        }
        // A fixed duration repeats through the period: its own duration, or else the presentation's.
        final String fixedDuration = segmentTemplate.get().getAttribute("duration");
        if (segments.isEmpty() && !fixedDuration.isEmpty()) {
            final String timescale = segmentTemplate.get().getAttribute("timescale");
            // The period is taken to be the representation's grandparent (Representation, then
            // AdaptationSet, then Period).
            final Element period = (Element) representation.getParentNode().getParentNode();
            final String periodDuration = period.getAttribute("duration").isEmpty()
                    ? period.getOwnerDocument().getDocumentElement().getAttribute("mediaPresentationDuration") : period.getAttribute("duration");
            // The period duration in milliseconds is converted to seconds, scaled to timescale
            // ticks, divided by the segment duration and rounded up. For example, PT60S with
            // timescale 1000 and duration 4000 gives 15 segments, and PT61S gives 16.
            final long count = (long) Math.ceil(Util.parseXsDuration(periodDuration) / 1000.0
                    * (timescale.isEmpty() ? 1 : Long.parseLong(timescale)) / Long.parseLong(fixedDuration));
            for (long i = 0; i < count; i++) {
                items.add(baseUrl + media.replace("$Time$", time + "").replace("$Number$", number + ""));
                time += Long.parseLong(fixedDuration);
                number++;
            }
        }
        return items;
    }

    private static List<String> processSegmentList(
            final Element segmentList,
            final XPath xPath,
            final String baseUrl) {

        final List<String> list = new ArrayList<>();

        final Optional<Element> initialisation = XmlUtils.element(segmentList, xPath, "Initialization");
        if (initialisation.isPresent()) {
            // The initialization URL comes first, then each SegmentURL media value in document
            // order. None of these attributes are rewritten.
            list.add(baseUrl+ initialisation.get().getAttribute("sourceURL"));
        }

        List<Element> segments = XmlUtils.elements(segmentList, xPath, "SegmentURL");
        for (final Element element : segments) {
            list.add(baseUrl+ element.getAttribute("media"));
        }
        return list;
    }

    private static String periodBaseUrl(final Element period, final XPath xPath, final String baseUrlFromManifest) {

        // A period BaseURL replaces the manifest base as is, without being joined to it, and is
        // removed from the document.
        final Optional<Element> baseUrlInPeriod = XmlUtils.element(period, xPath, "BaseURL");
        if (baseUrlInPeriod.isPresent()) {
           String url = baseUrlInPeriod.get().getTextContent();
           baseUrlInPeriod.get().getParentNode().removeChild(baseUrlInPeriod.get());
           Log.d(TAG,"DTD: periodBaseUrl - found: "+url);
           return url;
        }
        Log.d(TAG,"DTD: periodBaseUrl - not found. Using manifestBaseUrl: "+baseUrlFromManifest);
        return baseUrlFromManifest;
    }
}
