package com.evlazo.android.fokusonlibrary.dtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evlazo.android.fokusonlibrary.service.DtdService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The bitrate choice and the manifest rewriting of a stream download, as DtdService runs them on
 * the manifest it fetched: DashBitrateSelector and BitrateHelper pick the bitrates,
 * OfflineManifestGenerator slims the manifest (ContentSlimmer) and collects the segment URLs while
 * pointing the manifest at the local files (ContentOfflinizer).
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineManifestGeneratorTest {

    private static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT8S\">\n"
            + " <Location>http://cdn.invalid/vod/movie/manifest.mpd?token=1</Location>\n"
            + " <Period id=\"p0\">\n"
            + "  <AdaptationSet mimeType=\"video/mp4\">\n"
            + "   <Representation id=\"v3\" bandwidth=\"3000000\"><SegmentTemplate timescale=\"1000\" initialization=\"v/$RepresentationID$/init.mp4\" media=\"v/$RepresentationID$/$Time$.m4s\"><SegmentTimeline><S t=\"0\" d=\"4000\" r=\"1\"/></SegmentTimeline></SegmentTemplate></Representation>\n"
            + "   <Representation id=\"v1\" bandwidth=\"500000\"><SegmentTemplate timescale=\"1000\" initialization=\"v/$RepresentationID$/init.mp4\" media=\"v/$RepresentationID$/$Time$.m4s\"><SegmentTimeline><S t=\"0\" d=\"4000\" r=\"1\"/></SegmentTimeline></SegmentTemplate></Representation>\n"
            + "   <Representation id=\"v2\" bandwidth=\"1000000\"><SegmentTemplate timescale=\"1000\" initialization=\"v/$RepresentationID$/init.mp4\" media=\"v/$RepresentationID$/$Time$.m4s\"><SegmentTimeline><S t=\"0\" d=\"4000\" r=\"1\"/></SegmentTimeline></SegmentTemplate></Representation>\n"
            + "  </AdaptationSet>\n"
            + "  <AdaptationSet contentType=\"audio\" lang=\"nor\">\n"
            + "   <Representation id=\"a1\" bandwidth=\"64000\"><SegmentTemplate initialization=\"a-$RepresentationID$-init.mp4\" media=\"a-$RepresentationID$-$Number$.m4s\" startNumber=\"1\"><SegmentTimeline><S d=\"4000\"/><S d=\"4000\"/></SegmentTimeline></SegmentTemplate></Representation>\n"
            + "   <Representation id=\"a2\" bandwidth=\"128000\"><SegmentTemplate initialization=\"a-$RepresentationID$-init.mp4\" media=\"a-$RepresentationID$-$Number$.m4s\"><SegmentTimeline><S d=\"4000\"/><S d=\"4000\"/></SegmentTimeline></SegmentTemplate></Representation>\n"
            + "  </AdaptationSet>\n"
            + "  <AdaptationSet contentType=\"text\" mimeType=\"text/vtt\" lang=\"nor\">\n"
            + "   <Representation id=\"t1\" bandwidth=\"200\"><BaseURL>text/nor.vtt</BaseURL></Representation>\n"
            + "  </AdaptationSet>\n"
            + " </Period>\n"
            + "</MPD>\n";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void theBitratesClosestToThePreferredOnesAreChosen() throws Exception {
        Bitrates bitrates = new DashBitrateSelector().find(manifest());

        assertEquals(new TreeSet<>(Arrays.asList(500000, 1000000, 3000000)), bitrates.videoBitrates());
        assertEquals(new TreeSet<>(Arrays.asList(64000, 128000)), bitrates.audioBitrates());
        assertEquals(3000000, BitrateHelper.getClosestBitrate(2500000, bitrates.videoBitrates()));
        assertEquals(1000000, BitrateHelper.getClosestBitrate(1200000, bitrates.videoBitrates()));
        // a tie goes to the lower bitrate, nothing preferred gives the lowest
        assertEquals(500000, BitrateHelper.getClosestBitrate(750000, bitrates.videoBitrates()));
        assertEquals(64000, BitrateHelper.getClosestBitrate(0, bitrates.audioBitrates()));
        Set<Integer> none = new TreeSet<>();
        assertEquals(96000, BitrateHelper.getClosestBitrate(96000, none));
    }

    @Test
    public void theOfflineManifestKeepsTheChosenRepresentationsAndNamesTheLocalFiles() throws Exception {
        Document document = manifest();
        OfflineManifest offline = new OfflineManifestGenerator(new ContentSlimmer(), new ContentOfflinizer())
                .generate(document, "http://cdn.invalid/other/manifest.mpd", new Bitrates.Selection(1000000, 128000));

        // segments of the chosen representations, from the manifest's Location; a2 has no startNumber, so
        // its numbers start at the DASH default 1
        String base = "http://cdn.invalid/vod/movie/";
        assertEquals(List.of(base + "v/v2/init.mp4", base + "v/v2/0.m4s", base + "v/v2/4000.m4s",
                base + "a-a2-init.mp4", base + "a-a2-1.m4s", base + "a-a2-2.m4s",
                base + "text/nor.vtt"), offline.contentUrls());

        String xml = DtdService.getStringFromDoc(offline.document());
        for (String gone : new String[] {"\"v1\"", "\"v3\"", "\"a1\"", "<Location>", "v/$RepresentationID$", "text/nor.vtt"}) {
            assertFalse(gone + " in " + xml, xml.contains(gone));
        }
        assertEquals(List.of("init.mp4", "$Time$.m4s", "a-$RepresentationID$-init.mp4", "a-$RepresentationID$-$Number$.m4s"),
                List.of(attribute(xml, "initialization", 0), attribute(xml, "media", 0), attribute(xml, "initialization", 1), attribute(xml, "media", 1)));
        assertEquals(1, xml.split("<BaseURL>nor.vtt</BaseURL>", -1).length - 1);
    }

    @Test
    public void aTemplateOfFixedDurationListsEverySegmentOfThePresentation() throws Exception {
        Document document = manifest("<MPD mediaPresentationDuration=\"PT9S\"><Period><AdaptationSet><Representation id=\"v\">"
                + "<SegmentTemplate timescale=\"1000\" duration=\"4000\" startNumber=\"5\" initialization=\"$RepresentationID$-init.mp4\""
                + " media=\"$RepresentationID$-$Number$.m4s\"/></Representation></AdaptationSet></Period></MPD>");

        String base = "http://cdn.invalid/vod/";
        assertEquals(List.of(base + "v-init.mp4", base + "v-5.m4s", base + "v-6.m4s", base + "v-7.m4s"),
                ContentOfflinizer.extractUrls(document, base + "manifest.mpd"));
    }

    private Document manifest() throws Exception {
        return manifest(MANIFEST);
    }

    private Document manifest(String text) throws Exception {
        File file = mFolder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return XmlUtils.dom(file);
    }

    private static String attribute(String xml, String name, int index) {
        int at = -1;
        for (int i = 0; i <= index; i++) at = xml.indexOf(name + "=\"", at + 1);
        int start = at + name.length() + 2;
        return xml.substring(start, xml.indexOf('"', start));
    }
}
