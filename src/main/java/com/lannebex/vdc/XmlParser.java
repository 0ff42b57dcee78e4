/*
 * Turns server response strings into small result objects. Three XML responses are read with a
 * pull parser from createParser, stepping through events until the end of the document. The login,
 * logout and code responses keep the latest text event and store it when a wanted end tag arrives,
 * while the event-send response reads the attributes of one start tag. The URL response is plain
 * key=value pairs separated by semicolons. Each parse method returns its result object even on bad
 * input: errors are logged, and fields not found keep their defaults.
 */
package com.lannebex.vdc;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

final class XmlParser {
    public static final String TAG = XmlParser.class.getSimpleName();

    private XmlParser() {
    }

    /**
     * Fills result, id and config from elements of those names. If parsing throws, the fields
     * already set are kept and the rest stay at their defaults: result "Failure" and success
     * false. httpCode is left at 0.
     */
    static LoginResponseParcelable parseLoginResponse(final String responseStr) {
        LoginResponseParcelable loginResponse = new LoginResponseParcelable();

        try {
            XmlPullParser xpp = createParser(responseStr);
            // Holds the text of the latest TEXT event, so at an element's end tag it is that
            // element's text; for example, <id>7</id> gives "7".
            String currentTag = null;
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for text and document events, so the name checks below simply
                // fail for those events.
                String tagName = xpp.getName();

                switch(eventType) {
                    case XmlPullParser.END_TAG:
                        if ("result".equals(tagName)) {
                            loginResponse.result = currentTag;
                            // The match ignores case, so "SUCCESS" also sets success. Any other
                            // text still goes into result but leaves success false.
                            if(currentTag!=null && "Success".equalsIgnoreCase(currentTag)) {
                                loginResponse.success = true;
                            }
                        } else if ("id".equals(tagName)) {
                            loginResponse.id = currentTag;
                        } else if ("config".equals(tagName)) {
                            loginResponse.config = currentTag;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        currentTag = xpp.getText();
                        break;
                }
                // The loop ends at END_DOCUMENT or when next throws on malformed input, which the
                // catch block below absorbs.
                eventType = xpp.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "parseLoginResponse: Error while parsing XML", e);
        }

        return loginResponse;
    }

    /**
     * Uses the same text-tracking walk as the login parser but reads only the result element.
     */
    static LogoutResponse parseLogoutResponse(final String responseStr) {
        LogoutResponse logoutResponse = new LogoutResponse();

        try {
            XmlPullParser xpp = createParser(responseStr);
            String currentTag = null;
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = xpp.getName();

                switch(eventType) {
                    case XmlPullParser.END_TAG:
                        if ("result".equals(tagName)) {
                            logoutResponse.result = currentTag;
                            if(currentTag!=null && "Success".equalsIgnoreCase(currentTag)) {
                                logoutResponse.success = true;
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        currentTag = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "parseLogoutResponse: Error while parsing XML", e);
        }

        return logoutResponse;
    }

    static EventSendResponse parseEventSendResponse(final String responseStr) {
        EventSendResponse eventSendResponse = new EventSendResponse();

        try {
            XmlPullParser xpp = createParser(responseStr);

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = xpp.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Only attributes of the start tag with this name are read; its text and
                        // children are ignored. Unknown attribute names are skipped, and a
                        // repeated name keeps its last value.
                        if ("mirimon".equals(tagName)) {
                            // iterate over the attributes of tag
                            for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                if ("status".equals(xpp.getAttributeName(i))) {
                                    eventSendResponse.status = xpp.getAttributeValue(i);
                                } else if ("version".equals(xpp.getAttributeName(i))) {
                                    eventSendResponse.version = xpp.getAttributeValue(i);
                                } else if ("status_code".equals(xpp.getAttributeName(i))) {
                                    eventSendResponse.statusCode = xpp.getAttributeValue(i);
                                }
                            }
                        }
                        break;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "parseEventSendResponse: Error while parsing XML", e);
        }

        return eventSendResponse;
    }

    /**
     * This response is not XML, so no parser is used. For example, "a=1;b=;c" maps a to "1" and
     * both b and c to "". In "k=v=w" only "v" is kept, and a repeated key keeps its later value.
     */
    static CtsServerByUrlResponse parseCtsServerByUrlResponse(String response) {
        CtsServerByUrlResponse result = new CtsServerByUrlResponse();
        if (!TextUtils.isEmpty(response)) {
            String[] metadataTokens = response.split(";");
            for (String metadataToken : metadataTokens) {
                String[] metadata = metadataToken.split("=");
                result.metadata.put(metadata[0], metadata.length > 1 ? metadata[1] : "");
            }
        }
        return result;
    }

    /**
     * Only the id element is read. An id that is missing or not numeric leaves -1, and an empty
     * response returns the defaults without parsing.
     */
    static CtsServerByCodeResponse parseCtsServerByCodeResponse(String response) {
        CtsServerByCodeResponse result = new CtsServerByCodeResponse();
        if (!TextUtils.isEmpty(response)) {
            try {
                XmlPullParser xpp = createParser(response);
                String currentTag = null;
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String tagName = xpp.getName();
                    switch(eventType) {
                        case XmlPullParser.END_TAG:
                            if ("id".equals(tagName)) {
                                // For example, "42" gives 42, while "x" or no text at all gives
                                // -1.
                                result.id = parseLong(currentTag, -1);
                            }
                            break;
                        case XmlPullParser.TEXT:
                            currentTag = xpp.getText();
                            break;
                    }
                    eventType = xpp.next();
                }
            } catch (Exception e) {
                Log.e(TAG, "parseCtsServerByCodeResponse: Error while parsing XML", e);
            }
        }
        return result;
    }

    /**
     * A new factory and parser are made on each call. With namespace processing off, tag names are
     * compared as written, including any prefix.
     */
    public static XmlPullParser createParser(final String responseStr) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        xpp.setInput(new StringReader(responseStr));
        return xpp;
    }

    /**
     * A null value also returns defValue, since Long.parseLong throws NumberFormatException for
     * null.
     */
    public static long parseLong(String value, long defValue) {
        long result = defValue;
        try {
            result = Long.parseLong(value);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error while parsing long " + value, e);
        }
        return result;
    }

    /**
     * Its fields are package-private and are filled in directly by parseLoginResponse. Parcelable
     * lets the result travel inside an Intent or Bundle.
     */
    static class LoginResponseParcelable implements Parcelable {

        String result = "Failure";
        String config;
        String id;
        boolean success = false;
        int httpCode;

        public LoginResponseParcelable() {

        }

        /**
         * The read order must match writeToParcel exactly (config, id, result, success, httpCode),
         * or fields would receive each other's values.
         */
        protected LoginResponseParcelable(Parcel p) {
            config = p.readString();
            id = p.readString();
            result = p.readString();
            success = p.readByte()!=0;
            httpCode = p.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(config);
            parcel.writeString(id);
            parcel.writeString(result);
            // A parcel has no boolean writer, so success is stored as byte 1 or 0 and read back as
            // nonzero.
            parcel.writeByte(success? (byte)1 : 0);
            parcel.writeInt(httpCode);
        }

        public static final Creator<LoginResponseParcelable> CREATOR = new Creator<LoginResponseParcelable>() {
            @Override
            public LoginResponseParcelable createFromParcel(Parcel p) {
                return new LoginResponseParcelable(p);
            }

            @Override
            public LoginResponseParcelable[] newArray(int i) {
                return new LoginResponseParcelable[i];
            }
        };
    }

    static class LogoutResponse {
        String result = "Failure";
        boolean success = false;
    }

    /**
     * status defaults to "failure" and stays that way when the response lacks the status
     * attribute.
     */
    static class EventSendResponse {
        String status = "failure";
        String version;

        String statusCode;
    }

    /**
     * Starts empty and is filled with one entry per semicolon-separated token.
     */
    static class CtsServerByUrlResponse {
        Map<String, String> metadata = new HashMap<>();
    }

    static class CtsServerByCodeResponse {
        boolean success = false;
        long id = -1;
    }
}
