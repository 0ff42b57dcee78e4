/*
 * Hosts a web portal in a FokusOnWebview, bridges it to native code, and pushes native events into
 * the page as `javascript:` URLs. The host activity must implement OnWidgetPortalFragmentListener;
 * it is captured on attach and cleared on detach. onCreateView builds the WebView, exposes
 * MultiscreenJsAPI to the page as "Android", and loads the portal URL from the arguments. The page
 * calls back through MultiscreenJsAPICallback to mark itself loaded and to set its properties.
 * Most event pushes are dropped until the page reports it has loaded.
 */
package com.evlazo.fokuson.widgetportal.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.evlazo.android.fokusonlibrary.model.CastingConnectionState;
import com.evlazo.android.fokusonlibrary.model.CastingDevice;
import com.evlazo.android.fokusonlibrary.model.CastingSession;
import com.evlazo.android.fokusonlibrary.model.ConnectionType;
import com.evlazo.android.fokusonlibrary.model.Download;
import com.evlazo.android.fokusonlibrary.model.WidgetPortalProperties;
import com.evlazo.android.fokusonlibrary.service.CastingUtil;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle;
import com.evlazo.fokuson.widgetportal.jsapi.MultiscreenJsAPI;
import com.evlazo.fokuson.widgetportal.jsapi.MultiscreenJsAPICallback;
import com.evlazo.fokuson.widgetportal.model.JsResponse;
import com.evlazo.fokuson.widgetportal.service.OnWidgetPortalFragmentListener;
import com.evlazo.fokuson.widgetportal.view.FokusOnWebview;
import com.evlazo.fokusonlibrary.android.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WidgetPortalMultiscreenFragment extends Fragment implements FokusOnWebview.OnFokusOnWebViewListener, View.OnTouchListener, MultiscreenJsAPICallback {
	private static final String TAG = "WidgetPortalMultiscreenFragment";
	/**
	 * Shared for serialising subtitles, device lists and string literals that are embedded into
	 * generated JavaScript.
	 */
	private static final Gson GSON = new Gson();

	private static final String INTENT_KEY_WIDGET_PORTALURL = "INTENT_KEY_WIDGET_PORTALURL";
	private static final String INTENT_KEY_PORTAL_CALLBACK_AVAILABLE = "INTENT_KEY_PORTAL_CALLBACK_AVAILABLE";

	private FokusOnWebview mWidgetPortalWebView;
	private ViewGroup mWidgetPortalRoot;
	private String mWidgetPortalUrl = "";
	/**
	 * Set true only by onJsOnPortalLoaded and reset to false on view creation and reloadPortal.
	 * Network, subtitle, playback-state and back events check it. It is volatile because the JS
	 * bridge callback may run off the UI thread.
	 */
	private volatile boolean mWidgetPortalBootstrapped = false;

	private WidgetPortalWebViewClient mWebViewClient;

	private OnWidgetPortalFragmentListener mOnWidgetPortalFragmentListener;

	/**
	 * Starts empty, so the request interceptor serves nothing until setDownloadList supplies
	 * entries.
	 */
	private List<Download> mDownLoadList = new ArrayList<>();

	public WidgetPortalMultiscreenFragment() {}

  	private WidgetPortalProperties mWidgetPortalProperties;

	/**
	 * Packs the portal URL and callback flag into the arguments bundle so they survive fragment
	 * recreation. Only the URL is read back, in onCreateView.
	 */
	public static WidgetPortalMultiscreenFragment newInstance(String portalUrl, boolean isPortalCallbackAvailable) {
		WidgetPortalMultiscreenFragment fragment = new WidgetPortalMultiscreenFragment();
		Bundle args = new Bundle();
		args.putString(INTENT_KEY_WIDGET_PORTALURL, portalUrl);
		args.putBoolean(INTENT_KEY_PORTAL_CALLBACK_AVAILABLE, isPortalCallbackAvailable);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		onAttachToContext(context);
	}

	/*
	 * Deprecated on API 23
	 * Use onAttachToContext instead
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		// On API 23+ onAttach(Context) runs and its super call also invokes this overload. The
		// version guard keeps the listener cast from running twice. Older platforms only call this
		// overload.
		super.onAttach(activity);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			onAttachToContext(activity);
		}
	}

	/**
	 * Called when the fragment attaches to the context
	 */
	private void onAttachToContext(Context context) {
		//This makes sure that the container activity has implemented
		//the callback interface. If not, it throws an exception
		try {
			// A host that does not implement the listener fails fast at attach time with
			// IllegalArgumentException, rather than failing later on a null listener.
			mOnWidgetPortalFragmentListener = (OnWidgetPortalFragmentListener) context;
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(context.toString() + " does not implement the WidgetPortalFragmentService interface");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mOnWidgetPortalFragmentListener = null;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_widget_portal_multiscreen, container, false);
		Bundle args = getArguments();
		// Each new view starts un-bootstrapped with native back handling and the HLS detail player
		// off. The portal can enable them later through onJsPropertiesSet.
		mWidgetPortalBootstrapped = false;

		mWidgetPortalProperties = new WidgetPortalProperties();
		mWidgetPortalProperties.setNativeBackEventSupport(false);
		mWidgetPortalProperties.setTypeDetailHlsPlayer(false);

		if (args != null) {
			mWidgetPortalUrl = args.getString(INTENT_KEY_WIDGET_PORTALURL);
		}

		mWidgetPortalRoot = (ViewGroup) view.findViewById(R.id.fragment_widgetportal_container);
		initWebview();

		if (mOnWidgetPortalFragmentListener != null) {
			// Subtitles are switched off at creation and again on reloadPortal, until the page
			// asks otherwise.
			mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSubtitleEnable(false);
		}
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult " + requestCode);
		// Completes the file-chooser round trip started in fokusOnWebViewOpenFileChooser; the same
		// request code is handed back to the WebView.
		mWidgetPortalWebView.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		mWidgetPortalWebView.onResume();
		mWidgetPortalWebView.requestFocus();
		// The listener is attached on resume and removed on pause, so file-chooser and error
		// callbacks only reach this fragment while it is in the foreground.
		mWidgetPortalWebView.setOnFokusWebViewListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mWidgetPortalWebView.onPause();
		mWidgetPortalWebView.removeOnFokusWebViewListener();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mWidgetPortalWebView.setWebChromeClient(null);
		mWidgetPortalWebView.addJavascriptInterface(null, "");
		mWidgetPortalWebView.setWebViewClient(null);
		mWidgetPortalRoot.removeAllViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reads the orientation from the current resources rather than newConfig and forwards it
		// through the same path the JS API uses.
		int orientation = getResources().getConfiguration().orientation;
		onJsPostRotationEvent(orientation);
	}

	@SuppressLint({ "SetJavaScriptEnabled" })
	private void initWebview() {
		// Clearing the container first means repeated calls, such as loadUrl with toReload,
		// replace the old WebView instead of stacking a second one.
		mWidgetPortalRoot.removeAllViews();
		mWidgetPortalWebView = new FokusOnWebview(getActivity());
		mWidgetPortalWebView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mWidgetPortalWebView.setOnTouchListener(this);

		// On KitKat only images are offered for upload; every other API level also allows video.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			mWidgetPortalWebView.setUploadableFileTypes("image/*");
		} else {
			mWidgetPortalWebView.setUploadableFileTypes("image/*|video/*");
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mWidgetPortalWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		mWebViewClient = new WidgetPortalWebViewClient();
		mWidgetPortalWebView.setWebViewClient(mWebViewClient);
		mWidgetPortalWebView.getSettings().setJavaScriptEnabled(true);
		mWidgetPortalWebView.getSettings().setSupportZoom(false);
		mWidgetPortalWebView.getSettings().setLoadsImagesAutomatically(true);
		String cacheDir = getActivity().getCacheDir().getAbsolutePath();
		mWidgetPortalWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWidgetPortalWebView.getSettings().setDomStorageEnabled(true);

		// The page reaches native code through the global object "Android". This fragment is
		// passed as the callback, which is how onJsOnPortalLoaded and onJsPropertiesSet reach it.
		MultiscreenJsAPI jsApi = new MultiscreenJsAPI(getActivity(), mOnWidgetPortalFragmentListener, this);
		mWidgetPortalWebView.addJavascriptInterface(jsApi, "Android");

		// An empty URL skips the initial load. The view is still built so that a later loadUrl can
		// use it.
		if (!mWidgetPortalUrl.equals("")) {
			Log.d(TAG, "Loading url 1: " + mWidgetPortalUrl);
			mWidgetPortalWebView.loadUrl(mWidgetPortalUrl);
		}

		mWidgetPortalWebView.setBackgroundColor(0x00000000);

		// WebView debugging is a process-wide switch, turned on only when the host reports a debug
		// build and the API level is KitKat or newer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mOnWidgetPortalFragmentListener != null && mOnWidgetPortalFragmentListener.onWidgetPortalIsDebug()) {
			FokusOnWebview.setWebContentsDebuggingEnabled(true);
		}

		mWidgetPortalRoot.addView(mWidgetPortalWebView);

		mWidgetPortalWebView.setOnFokusWebViewListener(this);
	}

	public void reloadPortal() {
		// Clearing the flag before reloading stops events from being pushed into the page until
		// the reloaded portal calls onJsOnPortalLoaded again.
		mWidgetPortalBootstrapped = false;
		if (mWidgetPortalWebView != null) {
			mWidgetPortalWebView.loadUrl(mWidgetPortalUrl);

			if (mOnWidgetPortalFragmentListener != null) {
				mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSubtitleEnable(false);
			}
		}
	}

	public void reload() {
		if (mWidgetPortalWebView != null) {
			mWidgetPortalWebView.reload();
		}
	}

	public void loadUrl(final String url, boolean toForce, boolean toReload) {
		// With toReload the WebView is rebuilt, which reloads the portal URL. The requested URL is
		// then posted, so it is loaded after that.
		if (toReload) {
			initWebview();
		}
		if (mWidgetPortalWebView != null) {
			// Posting runs the load on the view's UI thread. The second null check is repeated
			// inside the runnable.
			mWidgetPortalWebView.post(() -> {
				if (mWidgetPortalWebView != null) {
					Log.d(TAG, "Loading url 2: " + url);
					mWidgetPortalWebView.loadUrl(url);
				}
			});
		}
	}

	public void loadUrl(final String url) {
		if (mWidgetPortalWebView != null) {
			// Every JavaScript push in this class goes through this method, so callers on any
			// thread end up loading on the UI thread.
			mWidgetPortalWebView.post(() -> {
				if (mWidgetPortalWebView != null) {
					Log.d(TAG, "Loading url 3: " + url);
					mWidgetPortalWebView.loadUrl(url);
				}
			});
		}
	}

	public void pauseWebviewTimers() {
		if (mWidgetPortalWebView != null) {
			mWidgetPortalWebView.pauseTimers();
		}
	}

	public void resumeWebviewTimers() {
		if (mWidgetPortalWebView != null) {
			Log.d(TAG, "Resume js timers");
			mWidgetPortalWebView.resumeTimers();
		}
	}

	public void backPressed() {
		// Native back events go to the page only when it has loaded and has enabled native back
		// support. Otherwise the host activity is asked to finish. With the defaults from
		// onCreateView, back finishes the activity until the portal opts in.
		if (mWidgetPortalBootstrapped && mWidgetPortalProperties.isNativeBackEventSupport()) {
			String js = "javascript:if(typeof fokusEnv!=='undefined'&&fokusEnv.widgetManager){fokusEnv.widgetManager.fireBackEvent();}else{console.log('From Android native code: fokusEnv or widgetmanager not initialized!')}";
			loadUrl(js);
		} else {
			if (mOnWidgetPortalFragmentListener != null) {
				mOnWidgetPortalFragmentListener.onWidgetPortalFragmentFinishActivity();
			}
		}
	}


	public void onStateChanged(int type, long totalDuration, long currentTime, String internalErrorDescription) {
		if (mWidgetPortalBootstrapped) {
			Log.d(TAG, "onStateChanged: " + type);
			// The numbers are inlined as-is and the error text is turned into a quoted literal. If
			// the page has not defined nativeTablet, the script does nothing.
			loadUrl("javascript:if(typeof nativeTablet !== \"undefined\"){nativeTablet.onStateChanged(" + type + "," + totalDuration + "," + currentTime + "," + toJsStringLiteral(internalErrorDescription) + ");}");
		}
	}

	private static String toJsStringLiteral(String value) {
		return GSON.toJson(String.valueOf(value)).replace("%", "\\u0025");
	}

	public void fireJsEvent(String type, String data, int priority, String service) {
    String factoryApi = String.format("fokusEnv.%s" , service);
    // The service names a property of fokusEnv and data is placed raw inside array brackets, so it
    // must be JavaScript or empty. Example: service "device", type "x", data "{}", priority 1
    // gives `fokusEnv.device.fireEvent("x", [{}], 1)`.
    String js = "javascript:if(typeof fokusEnv!=='undefined'&&" + factoryApi + "&&" + factoryApi + ".fireEvent){" + factoryApi + ".fireEvent(\"" + type + "\", [" + data + "], " + priority + ");}";
    loadUrl(js);
  }

  public void fireJsEventOnNativeTablet(String type, String data, int priority) {
    String js = "javascript:if(typeof nativeTablet !== \"undefined\"&&nativeTablet.fireEvent){nativeTablet.fireEvent(\"" + type + "\", [" + data + "], " + priority + ");}";
    loadUrl(js);
  }

	public void onNetworkChangedEvent(boolean isConnected, ConnectionType type) {

		if (mWidgetPortalBootstrapped) {
			Log.d(TAG, "onNetworkChangedEvent: " + isConnected + " " + type);
			// type must be non-null because its enum name is written into the payload, for example
			// `{"state": "UP", "type": "<enum name>"}`.
			String status = isConnected ? "UP" : "DOWN";

			String typeJson = "{\"state\": \"" + status + "\", \"type\": \"" + type.name() + "\"}";
			String service = "device";
			int priority = 1;
			fireJsEvent("onConnectionStateChanged", typeJson, priority, service);
		}
	}

	public void onSubtitlesUpdatedEvent(List<FoMediaPlayerSubtitle> subtitles) {
		if (mWidgetPortalBootstrapped) {
			String subtitleJson = GSON.toJson(subtitles);
			int priority = 200;
			fireJsEventOnNativeTablet("onSubtitlesUpdated", subtitleJson, priority);
		}
	}

	//TODO: Casting: Refactor casting into support service
	public void onCastStateChanged(CastingConnectionState currentState, CastingDevice currentCastingDevice, CastingSession session) {
		// Cast events are not gated on the bootstrapped flag. The generated script checks for
		// fokusEnv.device itself.
		String castStateChangedString = CastingUtil.getCastStateChangedJsonString(currentState, currentCastingDevice, session);
		String service = "device";
    String event = "onNativeCastSenderStateChanged";
    int priority = 1;
    fireJsEvent(event, castStateChangedString, priority, service);
  }

  public void onMetaDataRequested() {
    String service = "device";
    String event = "onNativeCastSenderMetadataRequest";
    // Empty data yields an empty argument array in the fired event.
    String data ="";
    int priority = 1;
    fireJsEvent(event, data, priority, service);
  }

  public void onCastDeviceListChanged(List<CastingDevice> devices) {
		String js = GSON.toJson(devices);
    String service = "device";
    String event = "onNativeCastReceiverDeviceListChanged";
    int priority = 1;
    fireJsEvent(event, js, priority, service);
  }

	public void setDownloadList(List<Download> list) {
		// Stores the caller's list reference, so later changes to that list affect which URLs the
		// interceptor serves.
		mDownLoadList = list;
	}

	public void sendJsResponse(JsResponse jsResponse) {
		onJsResponseAsync(jsResponse.getId(), jsResponse.isSuccess(), jsResponse.getData());
	}

	@Override
	public void onJsPostRotationEvent(int orientation) {
		// Portrait maps to 1 and every other orientation, landscape included, maps to 3.
		int orientationValue = orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 3;
		final Handler myHandler = new Handler();
		// The Handler binds to the calling thread's looper. The 100 ms delay happens before
		// loadUrl posts to the WebView.
		myHandler.postDelayed(() -> loadUrl("javascript:if(typeof nativeTablet !== \"undefined\"){nativeTablet.onOrientationChanged('" + orientationValue + "');}"), 100);
	}

	@Override
	public void onJsResponseAsync(String id, boolean success, String dataJson) {
		// id and dataJson are inserted unquoted, so they must already be valid JavaScript. A null
		// dataJson becomes null. Success is sent as 1 and failure as -1.
		loadUrl("javascript:if(typeof nativeTablet !== \"undefined\"&&nativeTablet.responseAsync){nativeTablet.responseAsync(" + id + ", " + (success ? 1 : -1) + ", " + String.valueOf(dataJson).replace("%", "\\u0025") + ")}");
	}

	@Override
	public void onJsOnPortalLoaded() {
		mWidgetPortalBootstrapped = true;
	}

	@Override
	public void onJsPropertiesSet(WidgetPortalProperties widgetPortalProperties) {
		// The page's properties replace the defaults wholesale; backPressed reads native back
		// support from them.
		mWidgetPortalProperties = widgetPortalProperties;
	}

	//region - FokusOnWebview.OnFokusOnWebViewListener implementation

	@Override
	public void fokusOnWebViewOpenFileChooser(final int requestCode, final Intent fileChooserIntent) {
		Log.d(TAG, "onFokusOnWebViewFileChooser");
		if (getActivity() != null) {
			// The chooser is started on the UI thread, and only while a host listener is attached.
			getActivity().runOnUiThread(() -> {
				if (mOnWidgetPortalFragmentListener != null) {
					startActivityForResult(Intent.createChooser(fileChooserIntent, "Choose file"), requestCode);
				}
			});
		}
	}

	@Override
	public void fokusOnWebViewOnReceivedError(final int errorCode, final String failingUrl) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(() -> {
				if (mOnWidgetPortalFragmentListener != null) {
					mOnWidgetPortalFragmentListener.onWidgetPortalFragmentError(errorCode, failingUrl);
 		 		 }
			});
		}
	}

	//Forward touch events to the listener
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mOnWidgetPortalFragmentListener != null) {
			// The listener's return value decides whether the touch is consumed. With no listener
			// it returns false, so the WebView handles it normally.
			return mOnWidgetPortalFragmentListener.onWidgetPortalFragmentOnTouch(v, event);
		} else {
			return false;
		}
	}

	//endregion - FokusOnWebview.OnFokusOnWebViewListener implementation

	private class WidgetPortalWebViewClient extends WebViewClient {
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			String url = request.getUrl().toString();
			// Only requests on the androidplatform.net prefix that contain the app's package name
			// and exactly match a download's asset URL are intercepted. Anything else returns
			// null, and the WebView loads it normally.
			if (url != null && url.contains(getActivity().getPackageName()) && url.contains("http://androidplatform.net") && downloadExist(url)) {
				WebResourceResponse res = null;
				int lastIndex = url.lastIndexOf(".");
				// The extension is everything after the last dot and is used only to pick the MIME
				// type. Example: `.../img.JPG` gives "jpg".
				String extension = lastIndex >= 0 ? url.substring(lastIndex+1) : null;
				Bitmap.CompressFormat c = Bitmap.CompressFormat.PNG;
				if (extension != null) {
					extension = extension.toLowerCase(Locale.ROOT);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					Bitmap bitmap = BitmapFactory.decodeFile(url.replace("http://androidplatform.net", ""));
					if (bitmap != null && bitmap.compress(c, 0, stream)) {
						ByteArrayInputStream is = new ByteArrayInputStream(stream.toByteArray());
						Log.d(TAG, "DTD: " + MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
						res = new WebResourceResponse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension), "utf-8", is);
					}
				}
				// A null result means no extension or a failed decode or compress; the request
				// then falls through to a normal load.
				return res;
			}
			return null;
		}
	}

	/**
	 * Linear exact-match search over the download list's asset URLs; an empty list always returns
	 * false.
	 */
	private boolean downloadExist(String url) {
		boolean exist = false;
		for (Download item : mDownLoadList) {
			if (url.equals(item.getAssetUrl())) {
				exist = true;
				break;
			}
		}
		return exist;
	}
}
