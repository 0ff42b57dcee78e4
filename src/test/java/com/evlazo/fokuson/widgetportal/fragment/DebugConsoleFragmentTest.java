package com.evlazo.fokuson.widgetportal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.evlazo.android.activity.hybridviews.MainHybridMultiscreenActivity;
import com.evlazo.android.fokusonlibrary.api.SettingController;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.fokuson.widgetportal.jsapi.MultiscreenJsAPI;
import com.evlazo.fokusonlibrary.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The on-screen debug console over the main screen: shown by the streaming-info setting or the
 * page's showDebugConsole; log lines with time stamps, key#S#value lines in a static block,
 * minimise remembered, the log sent by e-mail.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugConsoleFragmentTest {
    private final Context mApp = ApplicationProvider.getApplicationContext();
    private ActivityController<MainHybridMultiscreenActivity> mMain;

    @After
    public void closeApp() {
        if (mMain != null) mMain.pause().stop().destroy();
    }

    private MainHybridMultiscreenActivity startMain() {
        mMain = Robolectric.buildActivity(MainHybridMultiscreenActivity.class).setup();
        idle();
        return mMain.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainHybridMultiscreenActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void showConsoleFromThePage(MainHybridMultiscreenActivity main) {
        WebView portal = (WebView) ((ViewGroup) main.findViewById(com.evlazo.android.R.id.widgetPortalMultiscreenFragment)).getChildAt(0);
        ((MultiscreenJsAPI) shadowOf(portal).getJavascriptInterface("Android")).showDebugConsole();
        idle();
    }

    @Test
    public void streamingInfoSettingShowsTheLogWithTimeStampsAndAStaticBlock() {
        Setting setting = SettingController.getInstance(mApp).getSetting();
        setting.setShowMediaPlayerStreamingInfo(true);
        SettingController.getInstance(mApp).update(setting);
        MainHybridMultiscreenActivity main = startMain();
        assertTrue(main.findViewById(R.id.fragmentDebugTextView).isShown());

        main.onDebug("Play (https://cdn.example/live.mpd)");
        main.onDebug("bitrate#S#5000");
        main.onDebug("bitrate#S#6000");
        idle();
        String log = text(main, R.id.fragmentDebugTextView);
        assertTrue(log, log.matches("(?s)Init console\\.\\.\\.\\n\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d:\\d{3}: Play \\(https://cdn\\.example/live\\.mpd\\)"));
        assertEquals("bitrate:6000\n", text(main, R.id.fragmentStaticTextView));
    }

    @Test
    public void minimisedConsoleStaysMinimisedNextTime() {
        MainHybridMultiscreenActivity main = startMain();
        assertNull("no console unless asked for", main.findViewById(R.id.fragmentDebugTextView));
        showConsoleFromThePage(main);
        main.findViewById(R.id.showHideButton).performClick();
        assertFalse(main.findViewById(R.id.fragmentDebugScrollView).isShown());
        assertFalse(main.findViewById(R.id.fragmentDebugEmailButton).isShown());
        assertEquals("+", text(main, R.id.showHideButton));

        showConsoleFromThePage(main);
        assertFalse("a new console opens minimised", main.findViewById(R.id.fragmentDebugScrollView).isShown());
        main.findViewById(R.id.showHideButton).performClick();
        assertTrue(main.findViewById(R.id.fragmentDebugScrollView).isShown());
        assertEquals("-", text(main, R.id.showHideButton));
    }

    @Test
    public void emailButtonSendsTheLog() {
        MainHybridMultiscreenActivity main = startMain();
        showConsoleFromThePage(main);
        main.onDebug("Stop called");
        idle();
        main.findViewById(R.id.fragmentDebugEmailButton).performClick();

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("console.log@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(": Stop called"));
    }
}
