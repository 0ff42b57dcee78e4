package stubs;

import com.lannebex.vdc.AESCryptoUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Lannebex monitor server (the back end the com.lannebex.vdc SDK reports to, which
 * can't be had), on this machine. It speaks what the SDK speaks: login and logout (me.pl), the
 * configuration file (XML, one element per key under the root), event posts (sigevent.pl), device
 * strings (devicestring.cgi) and the debug log (/debug/{device}?message=), answering in the forms the
 * SDK's parsers read. It keeps what it receives, one readable line per request: events are decoded
 * into their id and name, data and registers; the login's ids are decrypted with the SDK's default
 * (legacy) privacy key, the key a server shares with a device that has not registered.
 */
public class MonitorServer {
    /** Event ids and names as the SDK's EventsFactory numbers them; after ":" what a session event tells. */
    private static final String EVENT_NAMES = "21 checkpoint,24 application_status,25 crash_reset,82 heartbeat,70 secondary_heartbeat,"
            + "83 config_loaded,90 location_info,116 dev_mem_util,127 video_started,128 audio_started,"
            + "129 video_resolution,130 audio_language_change,160 channel_start:request,"
            + "162 channel_started:started,163 channel_start_slow,161 channel_stop:stopped,"
            + "164 channel_quality,165 channel_errors,254 vod_started:started,253 vod_start_slow,"
            + "255 vod_quality,258 vod_server,256 vod_errors,251 vod_start:request,"
            + "252 vod_stop:stopped,187 av_stalled,188 av_resume,141 data_started,142 data_complete,"
            + "143 data_underrun,144 data_overflow,145 data_error,147 data_load_complete,"
            + "293 channel_restored:started (restored),291 video_restored,292 audio_restored,"
            + "294 no_service,295 vod_restored:started (restored),190 net_traffic,194 net_tx_traffic,"
            + "325 stream_info1,326 stream_info2:progress: bitrates,"
            + "327 stream_info3:progress: frame rates,309 mcast_rec_ser_setup,310 mcast_rec_started,"
            + "311 mcast_rec_stop,125 consumption_method,307 pvr_started:started,"
            + "308 pvr_restored:started (restored),401 pvr_quality,402 pvr_errors,400 pvr_stop:stopped,"
            + "304 pvr_start:request,391 pvr_start_slow,393 dvb_rec_started,394 dvb_rec_stop,"
            + "392 dvb_rec_ser_setup,80 load_average,369 svr_pause:paused,373 svr_resume:resumed,"
            + "374 svr_fastforward,375 svr_fastback,376 svr_skip_absolute,377 plat_software_ver,"
            + "396 svc_error_single,397 svr_error_persists,398 svr_error_cleared,"
            + "480 content_ready_to_play,418 nic_active,419 device_status1,551 media_offset_update,"
            + "420 generic_attribute";
    private static final String CONFIG_PATH = "/config/device.xml";

    private final HttpServer mServer;
    private final Map<String, String> mEventNames = new HashMap<>();
    private final AtomicInteger mSessions = new AtomicInteger();
    /** One line per request received, oldest first, e.g. "event 162 channel_started (started) df=50000 d=[..] r=[..] m=ME1". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** Keys laid over the SDK's defaults by the configuration file. */
    public final Map<String, String> config = new LinkedHashMap<>();
    /** While true, event posts are refused (HTTP 503), as by a server that is down. */
    public volatile boolean refuseEvents;
    /** The number of logins still to answer with result Failure. */
    public final AtomicInteger refuseLogins = new AtomicInteger();
    private volatile long mLastRequest = System.nanoTime();

    public MonitorServer() throws IOException {
        for (String entry : EVENT_NAMES.split(",")) {
            mEventNames.put(entry.substring(0, entry.indexOf(' ')), entry.substring(entry.indexOf(' ') + 1));
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        config.put("configuration_version", "1");
        config.put("heartbeat_interval", "60000");
        config.put("debug_active", "true");
        config.put("debug_server", url() + "/debug");
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        mLastRequest = System.nanoTime();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        int code = 200;
        String body;
        if (path.endsWith("/cgi-bin/me.pl") && "login".equals(q.get("a")) && refuseLogins.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
            received.add("login refused");
            body = "<mirimon><result>Failure</result></mirimon>";
        } else if (path.endsWith("/cgi-bin/me.pl") && "login".equals(q.get("a"))) {
            String id = "ME" + mSessions.incrementAndGet();
            received.add("login " + id + " sid=" + decrypt(q.get("sid")) + " user_id=" + decrypt(q.get("user_id"))
                    + " user_type=" + q.get("user_type") + " app_id=" + q.get("app_id") + " app_version=" + q.get("app_version")
                    + " player=" + q.get("player_type") + " " + q.get("player_version") + " agent=" + q.get("agent_version"));
            body = "<mirimon><result>Success</result><id>" + id + "</id><config>" + CONFIG_PATH + "</config></mirimon>";
        } else if (path.endsWith("/cgi-bin/me.pl") && "logout".equals(q.get("a"))) {
            received.add("logout " + q.get("m"));
            body = "<mirimon><result>Success</result></mirimon>";
        } else if (path.equals("/mirimon" + CONFIG_PATH)) {
            received.add("config " + CONFIG_PATH);
            StringBuilder xml = new StringBuilder("<config>");
            for (Map.Entry<String, String> e : config.entrySet()) {
                xml.append('<').append(e.getKey()).append('>').append(e.getValue()).append("</").append(e.getKey()).append('>');
            }
            body = xml.append("</config>").toString();
        } else if (path.endsWith("/cgi-bin/sigevent.pl")) {
            String name = mEventNames.getOrDefault(q.get("di"), "direct_event");
            String event = "event " + q.get("di") + " " + name.replaceFirst(":(.*)", " ($1)")
                    + " df=" + q.get("df") + " d=" + values(q, "d") + " r=" + values(q, "r") + " m=" + q.get("m");
            if (refuseEvents) {
                received.add("refused " + event);
                code = 503;
                body = "";
            } else {
                received.add(event);
                body = "<mirimon status=\"success\" version=\"1\" status_code=\"0\"/>";
            }
        } else if (path.endsWith("/cgi-bin/devicestring.cgi")) {
            received.add("devicestring type=" + q.get("type") + " content=" + q.get("content") + " me=" + q.get("me"));
            body = "";
        } else if (path.startsWith("/debug/")) {
            received.add("debug " + q.get("message"));
            body = "";
        } else {
            received.add("unknown " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            code = 404;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
        exchange.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** d0..d3 or r0..r3: 8 hex digits each, the low 32 bits of a signed value. */
    private static String values(Map<String, String> q, String prefix) {
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < 4; i++) {
            String hex = q.get(prefix + i);
            text.append(i > 0 ? "," : "").append(hex == null ? "-" : String.valueOf((int) Long.parseLong(hex, 16)));
        }
        return text.append("]").toString();
    }

    /** The SDK encrypts sid and user_id with the device's privacy key, by default the legacy one. */
    private static String decrypt(String value) {
        if (value == null) return null;
        try {
            String plain = new AESCryptoUtils(AESCryptoUtils.getKey().getBytes(), AESCryptoUtils.getIV().getBytes()).decode(value);
            return plain != null ? plain : "(encrypted)";
        } catch (Exception e) {
            return "(encrypted)";
        }
    }

    /** The received lines that start with the given word, e.g. "event". */
    public List<String> received(String kind) {
        List<String> lines = new CopyOnWriteArrayList<>();
        for (String line : received) {
            if (line.startsWith(kind + " ")) lines.add(line);
        }
        return lines;
    }

    /** Waits (real time, up to maxMs) until no request has come for quietMs. */
    public void awaitQuiet(long quietMs, long maxMs) throws InterruptedException {
        long end = System.nanoTime() + maxMs * 1_000_000;
        while (System.nanoTime() < end && System.nanoTime() - mLastRequest < quietMs * 1_000_000) {
            Thread.sleep(50);
        }
    }

    /** Base URL without a trailing slash, e.g. http://127.0.0.1:41234 */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }
}
