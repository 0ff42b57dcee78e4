package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the content CDN: serves the files under stubs/content (a small DASH stream and a
 * plain cover picture) on this machine. Unknown paths answer 404. Keeps the paths it was asked for.
 */
public class ContentServer {
    private final HttpServer mServer;
    private final File mRoot;
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public ContentServer(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            File file = new File(mRoot, path).getCanonicalFile();
            byte[] body = null;
            if (file.getPath().startsWith(mRoot.getCanonicalPath()) && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", contentType(path));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            }
            exchange.close();
        });
        mServer.start();
    }

    private static String contentType(String path) {
        if (path.endsWith(".mpd")) return "application/dash+xml";
        if (path.endsWith(".m4s")) return "video/iso.segment";
        if (path.endsWith(".vtt")) return "text/vtt";
        if (path.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    /** Base URL without a trailing slash, e.g. http://127.0.0.1:41234 */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }
}
