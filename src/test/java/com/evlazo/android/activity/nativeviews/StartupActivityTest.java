package com.evlazo.android.activity.nativeviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import com.evlazo.android.activity.hybridviews.MainHybridMultiscreenActivity;
import com.evlazo.android.fokusonlibrary.api.ApplicationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: StartupActivity asks for BLUETOOTH_CONNECT, explains a refusal, and opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_CONNECT};
    private final Application mApp = ApplicationProvider.getApplicationContext();

    private StartupActivity start() {
        StartupActivity activity = Robolectric.setupActivity(StartupActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The user answers the system's permission dialog; the answer comes back as the system sends it. */
    private void answer(StartupActivity activity, boolean allow) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        if (allow) shadowOf(mApp).grantPermissions(PERMISSIONS);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the app opened, past the system's permission dialogs (null when none). */
    private Intent nextScreen() {
        Intent next;
        do {
            next = shadowOf(mApp).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    private void assertPermissionRequested() {
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next == null ? null : next.getAction());
    }

    private AlertDialog dialog(String title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private void assertMainScreenOpened(StartupActivity activity) {
        Intent next = nextScreen();
        assertEquals(MainHybridMultiscreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void allowedPermissionOpensMainScreen() {
        StartupActivity activity = start();
        assertPermissionRequested();
        assertNull(nextScreen());
        answer(activity, true);
        assertMainScreenOpened(activity);
    }

    @Test
    public void alreadyGrantedPermissionOpensMainScreenAtOnce() {
        shadowOf(mApp).grantPermissions(PERMISSIONS);
        StartupActivity activity = start();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertMainScreenOpened(activity);
    }

    @Test
    public void deniedPermissionIsExplainedAndAskedAgain() {
        StartupActivity activity = start();
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[0], true);
        answer(activity, false);
        AlertDialog dialog = dialog("Permission needed");
        assertNull(nextScreen());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertPermissionRequested();
        answer(activity, true);
        assertMainScreenOpened(activity);
    }

    @Test
    public void deniedPermissionNotNowCloses() {
        StartupActivity activity = start();
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[0], true);
        answer(activity, false);
        dialog("Permission needed").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(nextScreen());
    }

    @Test
    public void permissionDeniedForGoodOpensAppSettings() {
        StartupActivity activity = start();
        answer(activity, false);
        AlertDialog dialog = dialog("Permission denied");
        assertEquals("Open settings", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = nextScreen();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + mApp.getPackageName(), settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rationaleIsShownBeforeTheRequest() {
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[0], true);
        StartupActivity activity = start();
        assertNull(shadowOf(mApp).getNextStartedActivity());
        dialog("Nearby devices").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertPermissionRequested();
        answer(activity, true);
        assertMainScreenOpened(activity);
    }

    @Test
    public void storedUiLanguageIsApplied() {
        ApplicationController.getInstance(mApp).setPreferredNativeUILanguage(mApp, "de");
        shadowOf(mApp).grantPermissions(PERMISSIONS);
        StartupActivity activity = start();
        assertEquals("de", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
