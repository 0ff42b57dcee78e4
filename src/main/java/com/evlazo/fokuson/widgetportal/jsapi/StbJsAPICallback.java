/*
 * Callback contract whose first two signatures match the multiscreen callback, plus one method
 * that carries an app id string.
 */
package com.evlazo.fokuson.widgetportal.jsapi;

import com.evlazo.android.fokusonlibrary.model.WidgetPortalProperties;

public interface StbJsAPICallback {

    void onJsResponseAsync(String id, boolean success, String data);

    void onJsPropertiesSet(WidgetPortalProperties widgetPortalProperties);

    void onJsDeleteAppId(String appId);
}
