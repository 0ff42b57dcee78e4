/*
 * Concrete multiscreen activity that reports casting support from Google Play services
 * availability and turns on offline downloads. It builds the media player's JSON configuration
 * from stored system properties plus a fixed correction value, and logs events from an analytics
 * SDK callback. The two playback overrides only delegate to the superclass.
 */
package com.evlazo.android.activity.hybridviews;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.nielsen.app.sdk.IAppNotifier;

import org.json.JSONException;
import org.json.JSONObject;

public class MainHybridMultiscreenActivity extends AbstractMultiscreenActivity implements IAppNotifier {
	
	private final static String TAG = MainHybridMultiscreenActivity.class.getSimpleName();
	
	// The media player configuration constants
	private static final String KEY_PAUSELIVE_DESCREPANCY_CORRECTION = "pauseLiveDescrepancyCorrection";
	private final int VALUE_PAUSELIVE_DESCREPANCY_CORRECTION = 24000;
	
	@Override
	public boolean supportsChromecast() {
		boolean supportsChromecast = false;
		// Only ConnectionResult.SUCCESS enables casting. Any other status, such as missing or
		// outdated services, returns false.
		switch (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)) {
	        case ConnectionResult.SUCCESS:
		        supportsChromecast = true;
	        	break;
    	}

		return supportsChromecast;
	}

	/**
	 * The error screen offers the offline portal with the downloads.
	 */
	@Override
	protected boolean supportsOfflineDownloads() {
		return true;
	}

    @Override
    public void onWidgetPortalFragmentPlay(String url) {
        super.onWidgetPortalFragmentPlay(url);
    }

    @Override
    public void onWidgetPortalFragmentPlay(String url, String assetType) {
        super.onWidgetPortalFragmentPlay(url, assetType);
    }

	@Override
	public String getFoMediaPlayerCustomConfiguration() {
		JSONObject props = new JSONObject();
		try {
			// A null or empty stored value skips the copying, so the output holds only the
			// correction entry.
			String systemProperties = mApplicationController.getString("KEY_SYSTEM_PROPERTIES", "");
			if (systemProperties != null && !systemProperties.equals("")) {
				JSONObject systemPropertiesJson = new JSONObject(systemProperties);

				// Each of the five known keys is copied only when present, read with getString, so
				// a numeric agamaPort of 8080 is written as the string "8080".
				if (systemPropertiesJson.has("customerId")) {
					props.put("customerId", systemPropertiesJson.getString("customerId"));
				}
				if (systemPropertiesJson.has("fokusOnVersion")) {
					props.put("fokusOnVersion", systemPropertiesJson.getString("fokusOnVersion"));
				}
				if (systemPropertiesJson.has("agamaUrl")) {
					props.put("agamaUrl", systemPropertiesJson.getString("agamaUrl"));
				}
				if (systemPropertiesJson.has("agamaPort")) {
					props.put("agamaPort", systemPropertiesJson.getString("agamaPort"));
				}
				if (systemPropertiesJson.has("agamaOperatorId")) {
					props.put("agamaOperatorId", systemPropertiesJson.getString("agamaOperatorId"));
				}
			}
			
			// Added after the copying. If the stored JSON fails to parse, the catch skips this
			// line and the result is "{}".
			props.put(KEY_PAUSELIVE_DESCREPANCY_CORRECTION, VALUE_PAUSELIVE_DESCREPANCY_CORRECTION);
		}
		catch (JSONException e) {
			// ignore
		}
		
		// For example, stored {"customerId":"c1"} yields
		// {"customerId":"c1","pauseLiveDescrepancyCorrection":24000}.
		return props.toString();
	}
	
	// /////////////// start IAppNotifier implementation /////////////////////////
    @Override
    public void onAppSdkEvent(long l, int i, String s) {
        // SDK events are only logged and cause no other action.
        Log.d(TAG, "onAppSdkEvent, l: " + l + ", i: " + i + ", s: " + s);
    }
    // //////////// start IAppNotifier implementation end ////////////////////////
}
