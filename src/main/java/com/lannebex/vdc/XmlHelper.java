/*
 * Builds the XML metadata import document for one media item from a key/value map.
 * hashtableToXmlString picks the root element from the media type and writes an export_metadata
 * block stamped with the current time. It then fills either a vod body or a channel_group body,
 * and both bodies call addSourceOptionally to add source and protocol elements taken from a URL
 * entry. getParam reads the named fields by their all-lowercase or all-uppercase key and escapes
 * the value.
 */
package com.lannebex.vdc;

import android.text.TextUtils;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Set;

final class XmlHelper {
    public static final String TAG = XmlHelper.class.getSimpleName();

    /**
     * Only static methods are offered, so the private constructor keeps the class from being
     * instantiated.
     */
    private XmlHelper() {
    }

    /**
     * Returns an empty string when the map is null or empty. ON_DEMAND produces a <vods> document.
     * LINEAR_CHANNEL and BROADCAST_CHANNEL produce a <channels> document with a channel_group
     * body. Values are appended as escaped element text.
     */
    static String hashtableToXmlString(Configuration vmxConfig, Map<String,String> metaDataHashtable, Monitor.MediaType type, Monitor.IdentifiedType identifiedType) {

        // Stays empty when the map is null or has no entries, so callers get "" rather than a
        // document with only a header.
        StringBuilder sb = new StringBuilder();
        //generates xml only when metadata is available.
        if (metaDataHashtable != null && metaDataHashtable.size() > 0) {
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            // Only ON_DEMAND gets a vods root. BROADCAST_CHANNEL, LINEAR_CHANNEL, PVR and
            // NETWORK_PVR share one channels root, and any other type gets no root element at all.
            switch(type) {
                case ON_DEMAND:
                    sb.append("<vods");
                    sb.append(" xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'");
                    sb.append(" xmlns='http://vrt-home.myverspective.com'");
                    sb.append(" xsi:schemaLocation='http://vrt-home.myverspective.com vod_import.xsd'");
                    sb.append(" schemaVersion=\"0.5.0\"");
                    sb.append(" os=\"android\"");
                    // The agent version and the app id and version from the configuration are
                    // written as root attributes, so each document records which build produced
                    // it.
                    sb.append(" sdkVer=\"").append(MonitorUtils.getAgentVersion()).append("\"");
                    sb.append(" appId=\"").append(vmxConfig.getAppId()).append("\"");
                    sb.append(" appVer=\"").append(vmxConfig.getAppVersion()).append("\"");
                    sb.append(">");
                    break;
                case BROADCAST_CHANNEL:
                case LINEAR_CHANNEL:
                case PVR:
                case NETWORK_PVR:
                    sb.append("<channels");
                    sb.append(" xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'");
                    sb.append(" xmlns='http://vrt-home.myverspective.com'");
                    sb.append(" xsi:schemaLocation='http://vrt-home.myverspective.com channel_import.xsd'");
                    sb.append(" schemaVersion=\"0.5.0\"");
                    sb.append(" os=\"android\"");
                    sb.append(" sdkVer=\"").append(MonitorUtils.getAgentVersion()).append("\"");
                    sb.append(" appId=\"").append(vmxConfig.getAppId()).append("\"");
                    sb.append(" appVer=\"").append(vmxConfig.getAppVersion()).append("\"");
                    sb.append(">");
                    break;
                default:
                    break;
            }

            // The time is read once, so the generation and effective-from epochs below always
            // match.
            long currentTimeMillis = System.currentTimeMillis();
            sb.append("<export_metadata>");
            sb.append("<file_generation_system>v2API</file_generation_system>");
            // Whole seconds are kept by integer division, so 5999 ms gives 5.
            long currentTimeUtcEpochSeconds = currentTimeMillis / 1000;
            sb.append("<file_generation_utc_epoch>" + currentTimeUtcEpochSeconds + "</file_generation_utc_epoch>");
            GregorianCalendar gc = new GregorianCalendar();
            // getRawOffset is the default zone's standard offset in milliseconds, not counting
            // daylight saving, so 3600000 gives 3600 seconds.
            int timeZoneOffsetSeconds = gc.getTimeZone().getRawOffset() / 1000;
            sb.append("<file_generation_tz_offset>" + timeZoneOffsetSeconds + "</file_generation_tz_offset>");
            sb.append("<effective_from_utc_epoch>" + currentTimeUtcEpochSeconds + "</effective_from_utc_epoch>");
            sb.append("<import_type>COMPLETE_KEEP_HISTORY</import_type>");
            sb.append("</export_metadata>");

            if(type == Monitor.MediaType.ON_DEMAND) {

                sb.append("<vod>");

                // This element is written before the loop, so it is always the first child of vod.
                // The loop below therefore skips this key so that it is not written twice.
                sb.append("<external_programme_ref>" + getParam("external_programme_ref", metaDataHashtable) + "</external_programme_ref>");

                Set<Map.Entry<String, String>> entrySet = metaDataHashtable.entrySet();
                // These four parts are collected during the loop and joined into one label
                // afterwards, so they must not be emitted as generic elements.
                String track = null;
                String album = null;
                String artist = null;
                String trackNo = null;
                String programmeLabel = null;
                boolean programmeLabelAdded = false;

                StringBuilder otherSB = new StringBuilder();
                for (Map.Entry<String,String> entry: entrySet) {
                    // String.valueOf turns a null key or value into the text "null". The value is
                    // escaped as element text.
                    String key = String.valueOf(entry.getKey());
                    String value = TextUtils.htmlEncode(String.valueOf(entry.getValue()));
                    if ("external_programme_ref".equalsIgnoreCase(key)) {
                        continue;
                    } else if (Monitor.MetadataType1.URL.toString().equals(key)) {
                        continue;
                    } else if (Monitor.MetadataType1.ARTIST.toString().equalsIgnoreCase(key)) {
                        artist = value;
                    } else if (Monitor.MetadataType1.ALBUM.toString().equalsIgnoreCase(key)) {
                        album = value;
                    } else if (Monitor.MetadataType1.TRACK.toString().equalsIgnoreCase(key)) {
                        track = value;
                    } else if (Monitor.MetadataType1.TRACK_NUMBER.toString().equalsIgnoreCase(key)) {
                        trackNo = value;
                    } else if (Monitor.MetadataType1.PROGRAMME_LABEL.toString().equalsIgnoreCase(key)){
                        programmeLabel = value;
                    } else {
                        // Any key without a dedicated role becomes an element named by the
                        // lowercased key, holding the escaped value. For example, Genre=Rock gives
                        // <genre>Rock</genre>. These elements follow the map's iteration order.
                        otherSB.append("<");
                        otherSB.append(key.toLowerCase());
                        otherSB.append(">");
                        otherSB.append(value);
                        otherSB.append("</");
                        otherSB.append(key.toLowerCase());
                        otherSB.append(">");
                    }
                }

                // The combined label needs all four parts. Hyphens inside each part become
                // underscores, so " - " stays an unambiguous separator. For example, X-Y, Live, 3
                // and Intro give "X_Y - Live - 3 - Intro".
                if (track != null && album != null && artist != null && trackNo != null) {
                    sb.append("<programme_label>");
                    sb.append(artist.replace("-", "_"));
                    sb.append(" - ");
                    sb.append(album.replace("-", "_"));
                    sb.append(" - ");
                    sb.append(trackNo.replace("-", "_"));
                    sb.append(" - ");
                    sb.append(track.replace("-", "_"));
                    sb.append("</programme_label>");
                    programmeLabelAdded = true;
                } else if(programmeLabel!=null) {
                    sb.append("<programme_label>");
                    sb.append(programmeLabel);
                    sb.append("</programme_label>");
                    programmeLabelAdded = true;
                }

                // add the rest of the metadata
                sb.append(otherSB);

                if(!programmeLabelAdded && metaDataHashtable.containsKey(Monitor.MetadataType1.PROGRAMME_LABEL.toString())) {
                    programmeLabel = getParam(Monitor.MetadataType1.PROGRAMME_LABEL.toString(), metaDataHashtable);
                    sb.append("<programme_label>");
                    sb.append(programmeLabel);
                    sb.append("</programme_label>");
                }

                // The source is placed last inside vod, after the generic elements.
                addSourceOptionally(metaDataHashtable, identifiedType, sb);
                sb.append("</vod>");
                sb.append("</vods>");
            } else if(type == Monitor.MediaType.LINEAR_CHANNEL || type == Monitor.MediaType.BROADCAST_CHANNEL) {
                // One channel reference fills all four *_channel_ref elements of the single
                // variant.
                String channelRef = getParam("external_channel_ref", metaDataHashtable);
                // The full and short labels appear twice, once on the group and again on the
                // variant, each looked up separately through getParam.
                sb.append("<channel_group>")
                    .append("<full_label>").append(getParam(Monitor.MetadataType2.FULL_LABEL.toString(), metaDataHashtable)).append("</full_label>")
                    .append("<short_label>").append(getParam(Monitor.MetadataType2.SHORT_LABEL.toString(), metaDataHashtable)).append("</short_label>")
                    .append("<channel_variants>")
                        .append("<channel_variant>")
                        .append("<consumption_channel_ref>").append(channelRef).append("</consumption_channel_ref>")
                        .append("<ad_schedule_channel_ref>").append(channelRef).append("</ad_schedule_channel_ref>")
                        .append("<schedule_channel_ref>").append(channelRef).append("</schedule_channel_ref>")
                        .append("<packages_channel_ref>").append(channelRef).append("</packages_channel_ref>")
                        .append("<full_label>").append(getParam(Monitor.MetadataType2.FULL_LABEL.toString(), metaDataHashtable)).append("</full_label>")
                        .append("<short_label>").append(getParam(Monitor.MetadataType2.SHORT_LABEL.toString(), metaDataHashtable)).append("</short_label>")
                        .append("<epg_digits>").append(getParam(Monitor.MetadataType2.EPG_DIGITS.toString(), metaDataHashtable)).append("</epg_digits>");

                // For channels, source and protocol go inside the channel_variant, before it is
                // closed.
                addSourceOptionally(metaDataHashtable, identifiedType, sb);

                sb.append("</channel_variant>")
                    .append("</channel_variants>")
                .append("</channel_group>");

                sb.append("</channels>");
            } else if(type == Monitor.MediaType.PVR || type == Monitor.MediaType.NETWORK_PVR) {
                sb.append("</channels>");
            }
        }
        return sb.toString();
    }

    /**
     * Appends to the given builder only when the map has a non-empty URL value and identifiedType
     * is URL; otherwise the builder is left unchanged. The value arrives already escaped by
     * getParam.
     */
    static void addSourceOptionally(Map<String,String> metaDataHashtable, Monitor.IdentifiedType identifiedType, StringBuilder urlStringBuilder) {

        String metaUrlReference = getParam(Monitor.MetadataType1.URL.toString(), metaDataHashtable);
        if(!TextUtils.isEmpty(metaUrlReference) && Monitor.IdentifiedType.URL == identifiedType) {
            // These are the fallbacks for a value that is not a valid URL: the whole string
            // becomes the address, the protocol is "reference", and no port is written.
            String protocol = "reference";
            String address=metaUrlReference;
            String port = "";

            try {
                URL url = new URL(metaUrlReference);
                address = url.getHost();
                // getPort is -1 when the URL names no port, so the port element appears only for
                // an explicit one. For example, scheme http, host h and port 8080 give address h,
                // <port>8080</port> and protocol HTTP.
                if (url.getPort()>0) {
                    port = "<port>"+url.getPort()+"</port>";
                }
                protocol = url.getProtocol().toUpperCase();
            } catch (MalformedURLException e) {
                Log.i(TAG,"Create url from metadata CVP failed using reference in xml : " + metaUrlReference);
            }

            // Protocol is written as a sibling after the closing source tag, not inside it.
            urlStringBuilder.append("<source>")
                    .append("<address>").append(address).append("</address>")
                    .append(port)
                    .append("</source>")
                    .append("<protocol>").append(protocol).append("</protocol>");
        }
    }

    //Parameters with only lower-case or only upper-case letters are supported
    private static String getParam(String param, Map<String,String> params) {
        // Tries the all-lowercase key, then the all-uppercase one. Null means neither is present;
        // a value is returned escaped as element text.
        String result = params.get(param.toLowerCase());

        // A key stored in mixed case, such as Full_Label, is found by neither lookup.
        if (result ==null) {
            result = params.get(param.toUpperCase());
        }

        return result == null ? null : TextUtils.htmlEncode(result);
    }
}
