package com.evlazo.android.activity.hybridviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.bumptech.glide.Glide;
import com.evlazo.android.R;
import com.evlazo.android.fokusonlibrary.api.SettingController;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.service.BootReceiver;
import com.evlazo.fokuson.widgetportal.jsapi.MultiscreenJsAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The main screen: the portal URL of the settings in the web view, the splash until the page reports
 * loaded, the two error screens with Retry, back and the double-back exit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainHybridMultiscreenActivityTest {
    private static final String PORTAL = "https://portal.example/index.html";
    private final Context mApp = ApplicationProvider.getApplicationContext();
    private final ConnectivityManager mConnectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
    private ActivityController<MainHybridMultiscreenActivity> mController;
    private MainHybridMultiscreenActivity mActivity;

    @Before
    public void setPortalUrl() {
        setPortalUrl(PORTAL);
        // the splash GIF is decoded afresh, as in a new process
        Glide.tearDown();
    }

    private void setPortalUrl(String url) {
        SettingController settings = SettingController.getInstance(mApp);
        Setting setting = settings.getSetting();
        setting.setPortalClientUrl(url);
        settings.update(setting);
    }

    @After
    public void closeApp() {
        // as the system does: the next test starts the app afresh
        if (mController != null) mController.pause().stop().destroy();
    }

    private void start() {
        mController = Robolectric.buildActivity(MainHybridMultiscreenActivity.class).setup();
        mActivity = mController.get();
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private WebView portal() {
        return (WebView) ((ViewGroup) mActivity.findViewById(R.id.widgetPortalMultiscreenFragment)).getChildAt(0);
    }

    private MultiscreenJsAPI bridge() {
        return (MultiscreenJsAPI) shadowOf(portal()).getJavascriptInterface("Android");
    }

    private String lastLoaded() {
        return shadowOf(portal()).getLastLoadedUrl();
    }

    private boolean shown(int id) {
        View view = mActivity.findViewById(id);
        return view != null && view.isShown();
    }

    /** The title of the error screen, null when none shows. */
    private String errorTitle() {
        return shown(R.id.fragmentErrorHeadline) ? ((TextView) mActivity.findViewById(R.id.fragmentErrorHeadline)).getText().toString() : null;
    }

    /** Time passes while the screen is drawn: Glide decodes the splash frames on its own threads. */
    private void playFrames(long ms) throws InterruptedException {
        View screen = mActivity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms && shown(R.id.splashlogo); t += 20) {
            idle(20);
            Thread.sleep(5);
            screen.draw(canvas);
        }
    }

    /** The device's network goes down or comes back (Wi-Fi), and the registered callbacks hear of it. */
    private void setNetwork(boolean up, boolean tellCallbacks) {
        shadowOf(mConnectivity).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        if (!tellCallbacks) return;
        for (ConnectivityManager.NetworkCallback callback : shadowOf(mConnectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(mConnectivity.getActiveNetwork(), new NetworkCapabilities());
        }
        idle(0);
    }

    @Test
    public void portalUrlFromTheSettingsLoadsBehindTheSplashUntilThePageReportsLoaded() throws Exception {
        start();
        assertEquals(PORTAL, lastLoaded());
        assertTrue(shown(R.id.splashlogo));
        playFrames(2000);
        assertTrue("splash stays while the page loads", shown(R.id.splashlogo));

        bridge().onPortalLoaded();
        playFrames(3000);
        assertFalse("splash closes at the end of its pass", shown(R.id.splashlogo));
    }

    @Test
    public void startEnablesTheBootReceiverForTheReminders() {
        ComponentName receiver = new ComponentName(mApp, BootReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, mApp.getPackageManager().getComponentEnabledSetting(receiver));
        start();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, mApp.getPackageManager().getComponentEnabledSetting(receiver));
    }

    @Test
    public void pageThatNeverReportsLoadedGetsTheEnvironmentErrorAndRetryLoadsAgain() {
        start();
        idle(29000);
        assertNull(errorTitle());
        idle(1000);
        assertEquals("Portal not loaded", errorTitle());
        assertTrue(shown(R.id.fragmentErrorButtonOk));
        assertFalse(shown(R.id.fragmentErrorOpenSettings));

        setPortalUrl("https://portal.example/other.html");
        mActivity.findViewById(R.id.fragmentErrorButtonOk).performClick();
        idle(0);
        assertNull(errorTitle());
        assertEquals("https://portal.example/other.html", lastLoaded());
        bridge().onPortalLoaded();
        idle(31000);
        assertNull("a loaded page gets no error", errorTitle());
    }

    @Test
    public void noNetworkErrorOffersSettingsAndRetriesOnANetworkChange() {
        setNetwork(false, false);
        start();
        assertEquals("No network", errorTitle());
        assertNull(lastLoaded());
        assertTrue(shown(R.id.fragmentErrorOpenSettings));

        mActivity.findViewById(R.id.fragmentErrorOpenSettings).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(mActivity).getNextStartedActivity().getAction());

        setNetwork(true, true);
        assertNull(errorTitle());
        assertEquals(PORTAL, lastLoaded());
    }

    @Test
    public void retryOnTheNoNetworkErrorLoadsOnceTheNetworkIsBack() {
        setNetwork(false, false);
        start();
        mActivity.findViewById(R.id.fragmentErrorButtonOk).performClick();
        idle(0);
        assertEquals("still offline", "No network", errorTitle());
        assertNull(lastLoaded());

        setNetwork(true, false);
        mActivity.findViewById(R.id.fragmentErrorButtonOk).performClick();
        idle(0);
        assertNull(errorTitle());
        assertEquals(PORTAL, lastLoaded());
    }

    @Test
    public void networkChangesAreToldToTheLoadedPage() {
        start();
        bridge().onPortalLoaded();
        setNetwork(false, true);
        assertEquals("javascript:if(typeof fokusEnv!=='undefined'&&fokusEnv.device&&fokusEnv.device.fireEvent){fokusEnv.device.fireEvent("
                + "\"onConnectionStateChanged\", [{\"state\": \"DOWN\", \"type\": \"NONE\"}], 1);}", lastLoaded());
        setNetwork(true, true);
        assertTrue(lastLoaded(), lastLoaded().contains("[{\"state\": \"UP\", \"type\": \"WIFI\"}]"));
        assertNull("a loaded page keeps its place: no error, no reload", errorTitle());
    }

    @Test
    public void backTwiceClosesTheApp() {
        start();
        bridge().onPortalLoaded();
        mActivity.onBackPressed();
        assertEquals("Press back again to close", ShadowToast.getTextOfLatestToast());
        assertFalse(mActivity.isFinishing());
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void backGoesToThePageThatAsksForIt() {
        start();
        bridge().setWidgetPortalProperties("{\"nativeBackEventSupport\": true}");
        mActivity.onBackPressed();
        assertEquals("before the page reports loaded back warns", 1, ShadowToast.shownToastCount());

        bridge().onPortalLoaded();
        mActivity.onBackPressed();
        idle(0);
        assertTrue(lastLoaded().contains("fokusEnv.widgetManager.fireBackEvent()"));
        assertEquals(1, ShadowToast.shownToastCount());
        bridge().onBackEvent(true);
        assertTrue("the page hands back to the app", mActivity.isFinishing());
    }

    @Test
    public void comingBackFromPauseKeepsTheLoadedPortal() {
        start();
        bridge().onPortalLoaded();
        idle(0);
        mController.pause().stop();
        idle(60000);
        mController.restart().resume();
        idle(0);
        assertFalse("no splash: the page is not loaded again", shown(R.id.splashlogo));
        idle(31000);
        assertNull(errorTitle());
    }
}
