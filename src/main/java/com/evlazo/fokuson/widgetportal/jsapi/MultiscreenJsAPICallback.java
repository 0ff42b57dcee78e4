/*
 * Callback contract passing a properties object, an int orientation, an id-keyed async response,
 * and a no-argument load signal.
 */
package com.evlazo.fokuson.widgetportal.jsapi;

import com.evlazo.android.fokusonlibrary.model.WidgetPortalProperties;

public interface MultiscreenJsAPICallback {

    void onJsPropertiesSet(WidgetPortalProperties widgetPortalProperties);

    void onJsPostRotationEvent(int requestOrientation);

    void onJsResponseAsync(String id, boolean success, String data);

    void onJsOnPortalLoaded();
}
