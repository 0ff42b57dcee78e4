package com.evlazo.fokuson.widgetportal.jsapi;

import com.evlazo.android.fokusonlibrary.model.WidgetPortalProperties;

public interface MultiscreenJsAPICallback {

    void onJsPropertiesSet(WidgetPortalProperties widgerPortalproperties);

    void onJsPostRotationEvent(int requestOrientation);

    /**
     * Same signature as StbJsAPICallback.onJsResponseAsync, so a class implementing both
     * interfaces needs only one method.
     */
    void onJsResponseAsync(String name, boolean postToWp, String message);

    void onJsOnPortalLoaded();
}
