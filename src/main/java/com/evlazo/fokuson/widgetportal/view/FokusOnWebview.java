package com.evlazo.fokuson.widgetportal.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView of the widget portal. It lets the page pick files to upload (the host starts the chooser
 * intent and hands the result back through onActivityResult) and reports page load errors to the
 * OnFokusOnWebViewListener, whatever WebViewClient the host sets.
 */
public class FokusOnWebview extends WebView {

    private static final int REQUEST_CODE_FILE_CHOOSER = 10100;

    private OnFokusOnWebViewListener mOnFokusOnWebViewListener;

    /**
     * Accepted mime types, separated by '|', e.g. "image/*|video/*".
     */
    private String mUploadableFileTypes = "*/*";

    /**
     * The page's pending file request, answered in onActivityResult.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    public interface OnFokusOnWebViewListener {
        void fokusOnWebViewOpenFileChooser(int requestCode, Intent fileChooserIntent);

        void fokusOnWebViewOnReceivedError(int errorCode, String failingUrl);
    }

    public FokusOnWebview(Context context) {
        super(context);
        init();
    }

    public FokusOnWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (mOnFokusOnWebViewListener == null) {
                    return false;
                }
                // Only one request is pending at a time; an older one is answered with nothing.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mUploadableFileTypes.split("\\|"));
                mOnFokusOnWebViewListener.fokusOnWebViewOpenFileChooser(REQUEST_CODE_FILE_CHOOSER, intent);
                return true;
            }
        });
    }

    public void setOnFokusWebViewListener(OnFokusOnWebViewListener listener) {
        mOnFokusOnWebViewListener = listener;
    }

    public void removeOnFokusWebViewListener() {
        mOnFokusOnWebViewListener = null;
    }

    public void setUploadableFileTypes(String uploadableFileTypes) {
        mUploadableFileTypes = uploadableFileTypes;
    }

    /**
     * Hands the result of the file chooser to the page. Other request codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_FILE_CHOOSER && mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            mFilePathCallback = null;
        }
    }

    /**
     * The host's client is wrapped, so that load errors also reach the listener.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client != null ? new ErrorReportingWebViewClient(client) : null);
    }

    private void reportError(int errorCode, String failingUrl) {
        if (mOnFokusOnWebViewListener != null) {
            mOnFokusOnWebViewListener.fokusOnWebViewOnReceivedError(errorCode, failingUrl);
        }
    }

    /**
     * Forwards to the host's client the calls the portal clients handle, and reports errors of the
     * main page.
     */
    private class ErrorReportingWebViewClient extends WebViewClient {
        private final WebViewClient mClient;

        ErrorReportingWebViewClient(WebViewClient client) {
            mClient = client;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return mClient.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mClient.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mClient.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                reportError(error.getErrorCode(), request.getUrl().toString());
            }
            mClient.onReceivedError(view, request, error);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            reportError(errorCode, failingUrl);
            mClient.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
