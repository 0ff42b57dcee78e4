package stubs;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Stand-in for the portal page (the service's own web front end, which can't be had): replays a
 * script of bridge calls on the object the app registered in its web view, the way the page calls
 * window.Android (or window.androidstb), and prints each return value and each javascript: call the
 * app sends back into the page.
 *
 * Script lines: {@code method(arg, ...)} with JSON arguments (an object or array argument is passed
 * as its JSON text, as the page passes JSON strings); {@code wait <ms>} lets that much time pass;
 * {@code # ...} is a comment. ${NAME} is replaced by the value given for NAME (the stand-in URLs).
 * Numbers are passed as the page passes them: a request id 7 reaches a String parameter as "7".
 */
public class PortalReplay {
    /** The host's part between the page's calls: time passing, and what it shows meanwhile. */
    public interface Host {
        void afterCall() throws Exception;

        void passTime(long ms) throws Exception;
    }

    private static final HandlerThread BRIDGE = new HandlerThread("JavaBridge");
    static {
        BRIDGE.start();
    }
    private final WebView mWebView;
    private final Object mBridge;
    private final String mBridgeName;
    private final Host mHost;
    private int mPrinted;

    /** A host whose only part is time passing on the main looper. */
    public PortalReplay(WebView webView, String bridgeName) {
        this(webView, bridgeName, new Host() {
            @Override
            public void afterCall() {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }

            @Override
            public void passTime(long ms) throws InterruptedException {
                // the app's own threads (player, downloads) get real time too: a fifth of the wait
                for (long step = 0; step < ms; step += 10) {
                    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - step)));
                    Thread.sleep(2);
                }
            }
        });
    }

    public PortalReplay(WebView webView, String bridgeName, Host host) {
        mWebView = webView;
        mBridgeName = bridgeName;
        mHost = host;
        mBridge = Shadows.shadowOf(webView).getJavascriptInterface(bridgeName);
        if (mBridge == null) throw new IllegalStateException("no object registered as " + bridgeName);
        mPrinted = RecordingWebView.LOADED.size();
    }

    public void run(File script, Map<String, String> values) throws Exception {
        List<String> lines = Files.readAllLines(script.toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            line = line.trim();
            for (Map.Entry<String, String> v : values.entrySet()) line = line.replace("${" + v.getKey() + "}", v.getValue());
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("wait ")) {
                long ms = Long.parseLong(line.substring(5).trim());
                System.out.println("PAGE   waits " + ms + " ms");
                mHost.passTime(ms);
                printAppCalls();
                continue;
            }
            call(line);
            mHost.afterCall();
            printAppCalls();
        }
    }

    /** Calls one bridge method as the page would, on the web view's bridge thread (a looper thread), while the main looper runs. */
    public Object call(String line) throws Exception {
        int open = line.indexOf('(');
        String name = line.substring(0, open).trim();
        JsonArray args = JsonParser.parseString("[" + line.substring(open + 1, line.lastIndexOf(')')) + "]").getAsJsonArray();
        Method method = find(name, args.size());
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) values[i] = convert(args.get(i), method.getParameterTypes()[i]);
        AtomicReference<Object> result = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        new Handler(BRIDGE.getLooper()).post(() -> {
            try {
                result.set(method.invoke(mBridge, values));
            } catch (Throwable t) {
                error.set(t.getCause() != null ? t.getCause() : t);
            }
            done.countDown();
        });
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        String shown = method.getReturnType() == void.class ? "" : " = " + result.get();
        if (error.get() != null) shown = " threw " + error.get();
        System.out.println("PAGE   " + mBridgeName + "." + name + "(" + line.substring(open + 1, line.lastIndexOf(')')) + ")" + shown);
        printAppCalls();
        return result.get();
    }

    public void printAppCalls() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<String> loaded = RecordingWebView.LOADED;
        for (; mPrinted < loaded.size(); mPrinted++) {
            System.out.println("APP    -> page: " + loaded.get(mPrinted));
        }
    }

    private Method find(String name, int arity) {
        for (Method m : mBridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == arity && m.isAnnotationPresent(JavascriptInterface.class)) {
                return m;
            }
        }
        throw new IllegalArgumentException("window." + mBridgeName + " has no method " + name + " with " + arity + " arguments");
    }

    private static Object convert(JsonElement e, Class<?> type) {
        if (e.isJsonNull()) return null;
        if (type == String.class) return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        if (type == int.class || type == Integer.class) return e.getAsInt();
        if (type == long.class || type == Long.class) return e.getAsLong();
        if (type == boolean.class || type == Boolean.class) return e.getAsBoolean();
        if (type == double.class || type == Double.class) return e.getAsDouble();
        throw new IllegalArgumentException("unsupported parameter type " + type);
    }
}
