package stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the start command's web-view stand-in: Robolectric's web view runs no page, so this
 * shadow keeps every URL the app loads into it (the portal page and each javascript: call the app
 * sends back into the page) for the page-script replay to print, and the web views a page was loaded
 * into, for the start command to let that page finish loading.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<String> LOADED = new CopyOnWriteArrayList<>();
    /** The web views a page (not a javascript: call) was loaded into, in order. */
    public static final List<WebView> PAGES = new CopyOnWriteArrayList<>();

    @RealObject
    private WebView mWebView;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        LOADED.add(url);
        if (!url.startsWith("javascript:")) PAGES.add(mWebView);
        super.loadUrl(url);
    }
}
