package com.evlazo.android.fokusonlibrary.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.evlazo.android.fokusonlibrary.api.SettingController;
import com.evlazo.android.fokusonlibrary.model.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StbExampleHost;

/**
 * ADB commands to the set-top-box host, as `adb shell am broadcast` sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class AdbCommandStbBroadcastReceiverTest {

    @Test
    public void changePortalDomainStoresTheNewPortalUrlAndIgnoresOneThatIsNoUrl() {
        Application app = ApplicationProvider.getApplicationContext();
        Robolectric.buildActivity(StbExampleHost.class).setup();

        change(app, "https://portal.example.com/stb/");
        Setting setting = SettingController.getInstance(app).getSetting();
        assertEquals("https://portal.example.com/stb/", setting.getPortalClientUrl());
        assertTrue(setting.isPortalClientUrlModified());

        change(app, "not a portal");
        assertEquals("https://portal.example.com/stb/", SettingController.getInstance(app).getSetting().getPortalClientUrl());
    }

    private static void change(Application app, String portalDomain) {
        app.sendBroadcast(new Intent(AdbCommandStbBroadcastReceiver.ACTION_ADB_COMMAND_CHANGE_PORTAL_DOMAIN)
                .putExtra(AdbCommandStbBroadcastReceiver.INTENT_KEY_PORTAL_DOMAIN, portalDomain));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
