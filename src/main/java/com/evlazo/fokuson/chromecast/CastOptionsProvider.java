package com.evlazo.fokuson.chromecast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.evlazo.android.fokusonlibrary.api.SettingController;

import java.util.List;

/**
 * Options the Cast SDK reads through the manifest meta-data OPTIONS_PROVIDER_CLASS_NAME when the
 * CastContext is created. The receiver application id is the one from the settings, the same one
 * ChromecastPlayerFragment builds its route selector with.
 */
public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder()
                .setReceiverApplicationId(SettingController.getInstance(context).getSetting().getChromecastId())
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
