/*
 * Startup screen that applies the stored UI language, runs a runtime-permission check for whatever
 * permissions a subclass lists, and then replaces itself with MainHybridMultiscreenActivity.
 * onCreate either continues straight away or starts the permission flow.
 * onRequestPermissionsResult and onAlertDialogClosed then drive that flow to one of three
 * outcomes: continue startup, ask again, or finish. Each permission dialog carries its own ID,
 * which comes back to onAlertDialogClosed to pick the branch. The controllers and mSetting are
 * loaded in onCreate before any path can reach handleStartupFlow, which reads mSetting.
 */
package com.evlazo.android.activity.hybridviews;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.evlazo.android.R;
import com.evlazo.android.dialogfragment.AlertDialogFragment;
import com.evlazo.android.fokusonlibrary.api.ApplicationController;
import com.evlazo.android.fokusonlibrary.api.SettingController;
import com.evlazo.android.fokusonlibrary.model.PermissionType;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fokusonlibrary.service.PermissionManager;
import com.evlazo.android.fragment.ErrorFragment;
import com.evlazo.android.service.DialogService;

public abstract class AbstractStartupActivity extends AppCompatActivity
        implements AlertDialogFragment.OnAlertDialogListener {

    private static final String TAG = AbstractStartupActivity.class.getSimpleName();
    /**
     * One fragment tag is shared by every alert dialog shown here.
     */
    private static final String TAG_FRAGMENT_DIALOG_ERROR = "TAG_FRAGMENT_DIALOG_ERROR";
    private static final String FRAGMENT_TAG_ERROR = "FRAGMENT_TAG_ERROR";
    /**
     * The request code links requestPermission calls to onRequestPermissionsResult. The dialog IDs
     * below come back in onAlertDialogClosed to choose a branch, so they must stay distinct.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1;
    private static final int DIALOG_ID_NETWORK_ERROR = 1000;
    private static final int DIALOG_PERMISSION_RATIONALE = 1001;
    private static final int DIALOG_PERMISSION_DENIED = 1002;
    private static final int DIALOG_PERMISSION_DENIED_RATIONALE = 1003;
    protected ApplicationController mApplicationController;
    private Setting mSetting;
    private Handler mHandler;
    private ErrorFragment mErrorFragment;
    private SettingController mSettingController;
    private PermissionManager mPermissionManager;

	/**
	 * Picks between the API-level error screen and the login screen. onDestroy removes it from
	 * mHandler so a pending run cannot happen after the activity is gone.
	 */
	private final Runnable postDataLoginView = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Running show login or error fragment thread");
            // A configured limit of -1 or lower turns the check off. With a limit of 33, SDK 34
            // shows the error screen and SDK 33 goes to login.
            if (Integer.parseInt(getString(R.string.max_supported_api_level)) > -1 &&
                    Build.VERSION.SDK_INT > Integer.parseInt(getString(R.string.max_supported_api_level))) {
                showCompatibilityErrorMessageFragment();
            } else {
                showLoginFragment();
            }
        }
    };

    /**
     * The default empty array makes onCreate skip the permission flow entirely. Overrides should
     * return the same list on every call, because it is fetched again for each request.
     */
    protected String[] getRequiredPermissions() {
        return new String[]{};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mHandler = new Handler();

        mSettingController = SettingController.getInstance(this);
        // This must be set before overrideLocaleOnStartup, which reads it.
        mApplicationController = ApplicationController.getInstance(this);

        // Override the locale with the preferred native UI language
        overrideLocaleOnStartup();

        // This must be loaded before any handleStartupFlow call, which dereferences mSetting.
        mSetting = mSettingController.getSetting();

        // Hide actionbar
        getSupportActionBar().hide();

	    mPermissionManager = new PermissionManager();

		// If any permissions are required
	    if (getRequiredPermissions().length > 0) {
			// GRANTED continues at once. REQUEST_PERMISSION shows the system prompt.
			// REQUEST_PERMISSION_RATIONALE first shows an explanation dialog.
			PermissionType permissionType = mPermissionManager.checkPermission(this, getRequiredPermissions());
			switch (permissionType) {
				case GRANTED:
					handleStartupFlow(savedInstanceState);
					break;

				case REQUEST_PERMISSION:
					mPermissionManager.requestPermission(this, getRequiredPermissions(), REQUEST_CODE_PERMISSIONS);
					break;

				case REQUEST_PERMISSION_RATIONALE:
					// When this dialog closes with either button, onAlertDialogClosed issues the
					// permission request.
					DialogService.getAlertDialog(
							getString(R.string.permission_rationale_read_phone_state_title),
							getString(R.string.permission_rationale_read_phone_state_description),
							DIALOG_PERMISSION_RATIONALE
					).show(getFragmentManager(), TAG_FRAGMENT_DIALOG_ERROR);
					break;
			}
		} else {// No permissions required
		    handleStartupFlow(savedInstanceState);
	    }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any queued run of postDataLoginView so it cannot touch a destroyed activity.
        mHandler.removeCallbacks(postDataLoginView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read each time the activity returns to the foreground, so mSetting reflects the
        // current stored setting.
        mSetting = mSettingController.getSetting();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first pops fragments from the framework fragment back stack, and only closes the
        // activity when that stack is empty.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_PERMISSIONS) {
	        // If every permission was granted, startup continues. handleStartupFlow ignores its
	        // bundle, so null is passed here.
	        if (mPermissionManager.validatePermission(grantResults, permissions)) {
		        handleStartupFlow(null);

	        } else if (mPermissionManager.checkPermission(this, permissions) == PermissionType.REQUEST_PERMISSION) {
		        /* The user has denied the permissions previously and accepted the request to never be prompted again. Show a dialog
						with link to application setting and exit the app. */
		        DialogService.getAlertDialogWithCancelBtn(
				        getString(R.string.permission_declined_read_phone_state_title),
				        getString(R.string.permission_declined_read_phone_state_description),
				        getString(R.string.permission_declined_read_phone_state_button_cancel),
				        getString(R.string.permission_declined_read_phone_state_button_ok),
				        DIALOG_PERMISSION_DENIED)
				        .show(getFragmentManager(), TAG_FRAGMENT_DIALOG_ERROR);

	        } else if (mPermissionManager.checkPermission(this, permissions) == PermissionType.REQUEST_PERMISSION_RATIONALE) {
		        // The user did not accept the permission request and denied access. Show a dialog asking the user to grant access again.
		        DialogService.getAlertDialogWithCancelBtn(
				        getString(R.string.permission_declined_rationale_read_phone_state_title),
				        getString(R.string.permission_declined_rationale_read_phone_state_description),
				        getString(R.string.permission_declined_rationale_read_phone_state_button_ok),
				        getString(R.string.permission_declined_rationale_read_phone_state_button_cancel),
				        DIALOG_PERMISSION_DENIED_RATIONALE)
				        .show(getFragmentManager(), TAG_FRAGMENT_DIALOG_ERROR);
	        }
        }
    }

    /**
     * Dialog Callback
     */
	@Override
	public void onAlertDialogClosed(boolean positiveBtn, boolean negativeBtn, int dialogId) {
        // The network error dialog closes the activity whichever button was pressed.
        if (dialogId == DIALOG_ID_NETWORK_ERROR) {
            finish();

        } else if (dialogId == DIALOG_PERMISSION_RATIONALE) {
	        // Once the rationale has been seen, the system permission prompt is shown.
	        mPermissionManager.requestPermission(this, getRequiredPermissions(), REQUEST_CODE_PERMISSIONS);

        } else if (dialogId == DIALOG_PERMISSION_DENIED) {
	        if (positiveBtn) {// Open application settings for the user to manually grant the permission.
		        // Settings is started before finish so the user lands on the app's permission page
		        // while this screen closes.
		        startInstalledAppDetailsActivity(this);
		        finish();
	        } else {// Exit the app
		        finish();
	        }

        } else if (dialogId == DIALOG_PERMISSION_DENIED_RATIONALE) {
	        if (positiveBtn) {// Request the permission again
		        mPermissionManager.requestPermission(this, getRequiredPermissions(), REQUEST_CODE_PERMISSIONS);
	        } else {// Exit the app
		        finish();
	        }

        }
    }

    /**
     * Start application details settings activity
     *
     * @param activity
     */
    public void startInstalledAppDetailsActivity(final Activity activity) {
        // A null activity does nothing.
        if (activity == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The "package:" URI targets this app's own details page in system settings.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        // NEW_TASK lets settings run in its own task after this activity finishes. NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep that page off the back stack and the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }

    private void showLoginFragment() {
	}

    /**
     * Calling finish before starting the main activity removes this screen from the back stack.
     * overridePendingTransition(0,0) suppresses the switch animation.
     */
    private void handleStartupFlow(Bundle savedInstanceState) {
        Log.d(TAG, "mSetting.getRenderingMethod(): " + mSetting.getRenderingMethod());
        finish();
        startActivity(new Intent(this, MainHybridMultiscreenActivity.class));
        overridePendingTransition(0,0);
    }

    /**
     * Overrides the locale on startup with the preferred native UI language, if one is set
     */
    protected void overrideLocaleOnStartup() {
        // Only a non-null, non-empty stored language changes the locale. Otherwise the device
        // locale stays in effect.
        String preferredUILangues = mApplicationController.getPreferredNativeUILanguage();
	    // If the preferred UI language has not yet been set, don't do anything
        if (preferredUILangues != null && !preferredUILangues.equals("")) {
            // Override the locale
            mApplicationController.changePreferredNativeUILanguage(this, preferredUILangues);
        }
    }

    /**
     * Show compatibility error message fragment
     */
    private void showCompatibilityErrorMessageFragment() {
        // An existing error fragment is looked up by tag and shown again rather than added a
        // second time. Otherwise a new one replaces whatever is in the dialog container.
        Fragment currentFragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG_ERROR);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        if (currentFragment == null) {
            mErrorFragment = ErrorFragment.newInstance(
                    getString(R.string.generic_error), getString(R.string.error_message_api_level),
                    getString(R.string.generic_close), "", true, false, -1, false,
                    "", false
            );

            transaction.replace(R.id.fragment_dialog_container, mErrorFragment, FRAGMENT_TAG_ERROR);

        } else {
            mErrorFragment = (ErrorFragment) currentFragment;

            transaction.show(mErrorFragment);
        }

        transaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
        // commitAllowingStateLoss lets the transaction run even after the activity state has been
        // saved, instead of throwing. The cost is that the change may not survive a state restore.
        transaction.commitAllowingStateLoss();
    }
}
