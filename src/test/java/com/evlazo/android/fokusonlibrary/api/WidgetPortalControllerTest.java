package com.evlazo.android.fokusonlibrary.api;

import static org.junit.Assert.assertEquals;

import com.evlazo.android.activity.hybridviews.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The portal page's key/value store and MAC address (window.Android.setValue/getValue/getMacAddress).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetPortalControllerTest {

    @Test
    public void pageStoresValuesAndTheMacGoesToTheSettingRow() {
        MainScreen screen = new MainScreen();

        screen.page.setValue("profile", "kids");
        screen.page.setValue("MAC", "AA:BB:CC:00:11:22");
        screen.page.setValue("cleared", "null");

        assertEquals("kids", screen.page.getValue("profile"));
        assertEquals("", screen.page.getValue("cleared"));
        assertEquals("", screen.page.getValue("never-set"));
        assertEquals("aa:bb:cc:00:11:22", screen.page.getMacAddress());
        assertEquals("AA:BB:CC:00:11:22", SettingController.getInstance(screen.activity).getSetting().getMacAddress());
    }
}
