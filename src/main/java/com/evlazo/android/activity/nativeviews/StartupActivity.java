package com.evlazo.android.activity.nativeviews;

import android.Manifest;
import android.os.Build;

import com.evlazo.android.activity.hybridviews.AbstractStartupActivity;

public class StartupActivity extends AbstractStartupActivity {

    /**
     * @return The required permissions to start the app.
     */
    @Override
    protected String[] getRequiredPermissions() {
        // Get the right runtime permissions based on the sdk version
        String[] permissions = new String[0];
        // Below Android 12 no runtime permission is requested and the empty array is returned;
        // from Android 12 on only BLUETOOTH_CONNECT is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            permissions = new String[]{Manifest.permission.BLUETOOTH_CONNECT};
        return permissions;
    }
}
