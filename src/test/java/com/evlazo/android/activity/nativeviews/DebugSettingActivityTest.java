package com.evlazo.android.activity.nativeviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.evlazo.android.R;
import com.evlazo.android.activity.hybridviews.MainHybridMultiscreenActivity;
import com.evlazo.android.fokusonlibrary.api.SettingController;
import com.evlazo.android.fokusonlibrary.api.WidgetPortalController;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.fokuson.widgetportal.jsapi.MultiscreenJsAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Debug settings: the hidden corner buttons lead to the password screen, which refuses every entry
 * (the service password is not part of the project); the page's openDebugSettings opens the setting
 * screen, whose Save stores the setting and clears the page's key/value store.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugSettingActivityTest {
    private static final String PORTAL = "https://portal.example/index.html";
    private final Context mApp = ApplicationProvider.getApplicationContext();
    private ActivityController<MainHybridMultiscreenActivity> mMain;

    @Before
    public void setPortalUrl() {
        Setting setting = SettingController.getInstance(mApp).getSetting();
        setting.setPortalClientUrl(PORTAL);
        SettingController.getInstance(mApp).update(setting);
    }

    @After
    public void closeApp() {
        if (mMain != null) mMain.pause().stop().destroy();
    }

    private MainHybridMultiscreenActivity startMain() {
        mMain = Robolectric.buildActivity(MainHybridMultiscreenActivity.class).setup();
        idle(0);
        return mMain.get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static MultiscreenJsAPI bridge(MainHybridMultiscreenActivity main) {
        WebView portal = (WebView) ((ViewGroup) main.findViewById(R.id.widgetPortalMultiscreenFragment)).getChildAt(0);
        return (MultiscreenJsAPI) shadowOf(portal).getJavascriptInterface("Android");
    }

    /** The screen the main activity opened, shown as the system shows it. */
    private DebugSettingActivity follow(MainHybridMultiscreenActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DebugSettingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        DebugSettingActivity settings = Robolectric.buildActivity(DebugSettingActivity.class, next).setup().get();
        idle(0);
        return settings;
    }

    private static void tap(android.app.Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.isShown());
        view.performClick();
        idle(0);
    }

    @Test
    public void cornerButtonsInOrderOpenThePasswordScreenWhichRefusesEntries() {
        MainHybridMultiscreenActivity main = startMain();
        tap(main, R.id.debugButtonLeftTop);
        tap(main, R.id.debugButtonRightTop);
        tap(main, R.id.debugButtonRightBottom);
        tap(main, R.id.debugButtonLeftBottom);
        DebugSettingActivity settings = follow(main);

        EditText password = settings.findViewById(R.id.debugPasswordEditText);
        for (String entry : new String[]{"service", ""}) {
            password.setText(entry);
            tap(settings, R.id.debugPasswordButton);
            assertEquals("Wrong password", String.valueOf(password.getError()));
            assertTrue(password.isShown());
            assertNull("no setting screen", settings.findViewById(R.id.debugSettingPortalUrl));
        }
    }

    @Test
    public void cornerButtonsHideWhenTheSequenceIsTooSlow() {
        MainHybridMultiscreenActivity main = startMain();
        idle(2000);
        tap(main, R.id.debugButtonLeftTop);
        idle(10000);
        assertFalse(main.findViewById(R.id.debugButtonRightTop).isShown());
        assertFalse(main.findViewById(R.id.debugButtonLeftTop).isShown());
    }

    @Test
    public void pageOpensTheSettingScreenWithTheCurrentValues() {
        MainHybridMultiscreenActivity main = startMain();
        bridge(main).setValue("MAC", "02:00:00:AA:BB:CC");
        assertTrue(bridge(main).openDebugSettings());
        idle(0);
        DebugSettingActivity settings = follow(main);

        assertNull("no password asked", settings.findViewById(R.id.debugPasswordEditText));
        assertEquals(PORTAL, ((EditText) settings.findViewById(R.id.debugSettingPortalUrl)).getText().toString());
        assertEquals("02:00:00:AA:BB:CC", ((EditText) settings.findViewById(R.id.debugSettingMacAddress)).getText().toString());
        assertTrue(((CheckBox) settings.findViewById(R.id.debugSettingSubtitlesCallback)).isChecked());
    }

    @Test
    public void savingStoresTheSettingClearsTheKeyValueStoreAndTheNextStartLoadsTheNewUrl() {
        WidgetPortalController.getInstance(mApp).setKeyValue("lastChannel", "7");
        DebugSettingActivity settings = Robolectric.buildActivity(DebugSettingActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.debugSettingPortalUrl)).setText("https://test.portal.example/index.html");
        tap(settings, R.id.debugSettingSaveButton);

        assertTrue(settings.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please restart the app"));
        Setting stored = SettingController.getInstance(mApp).getSetting();
        assertEquals("https://test.portal.example/index.html", stored.getPortalClientUrl());
        assertTrue(stored.isPortalClientUrlModified());
        assertEquals("", WidgetPortalController.getInstance(mApp).getKeyValue("lastChannel", ""));

        MainHybridMultiscreenActivity main = startMain();
        WebView portal = (WebView) ((ViewGroup) main.findViewById(R.id.widgetPortalMultiscreenFragment)).getChildAt(0);
        assertEquals("https://test.portal.example/index.html", shadowOf(portal).getLastLoadedUrl());
    }
}
