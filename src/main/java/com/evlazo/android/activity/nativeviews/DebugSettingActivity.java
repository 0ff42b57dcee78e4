/*
 * Shows either a password screen or the debug-settings editor in one fragment container, chosen by
 * an intent extra. After a correct password the password fragment is removed and the editor added
 * in its place. Saving from the editor clears the widget portal key values, stores the new setting
 * and closes the activity, with a toast asking for a full app restart.
 */
package com.evlazo.android.activity.nativeviews;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.Toast;

import com.evlazo.android.R;
import com.evlazo.android.fokusonlibrary.api.SettingController;
import com.evlazo.android.fokusonlibrary.api.WidgetPortalController;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fragment.DebugPasswordFragment;
import com.evlazo.android.fragment.DebugSettingFragment;

public class DebugSettingActivity extends Activity implements
		DebugSettingFragment.OnDebugSettingFragmentListener,
		DebugPasswordFragment.OnDebugPasswordFragmentListener {

	/**
	 * Log cat print filter
	 */
	private static final String TAG = DebugSettingActivity.class.getSimpleName();

	/**
	 * Intent extra read in onCreate; when true the password fragment is shown first, and when
	 * absent it defaults to false so the editor opens directly.
	 */
	public static final String BUNDLE_KEY_REQUEST_PASSWORD = "BUNDLE_KEY_REQUEST_PASSWORD";

	/**
	 * Tags the fragments are added under; onDebugPasswordEntered finds the password fragment again
	 * by its tag in order to remove it.
	 */
	public static final String FRAGMENT_DEBUGSETTING_TAG = "FRAGMENT_DEBUGSETTINGS_TAG";
	public static final String FRAGMENT_DEBUGPASSWORD_TAG = "FRAGMENT_DEBUGPASSWORD_TAG";

	/*****************************************************************************************************
	 * LIFECYCLE
	 ****************************************************************************************************/

	/**
	 * Set references
	 */
	private SettingController mSettingController;
	private WidgetPortalController mWidgetPortalController;
	/**
	 * Only the fragment for the chosen path is assigned in onCreate; the editor field is also
	 * assigned after a correct password.
	 */
	private DebugPasswordFragment mDebugPasswordFragment;
	private DebugSettingFragment mDebugSettingFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_debug_settings);

		// Grab references
		mSettingController = SettingController.getInstance(this);
		mWidgetPortalController = WidgetPortalController.getInstance(this);

		if (getIntent().getBooleanExtra(BUNDLE_KEY_REQUEST_PASSWORD, false)) {
            mDebugPasswordFragment = DebugPasswordFragment.newInstance();
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.fragment_container, mDebugPasswordFragment, FRAGMENT_DEBUGPASSWORD_TAG);
			fragmentTransaction.commit();
		} else {
			// The editor is built from the setting stored at this moment.
			mDebugSettingFragment = DebugSettingFragment.newInstance(mSettingController.getSetting());
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.fragment_container, mDebugSettingFragment, FRAGMENT_DEBUGSETTING_TAG);
			fragmentTransaction.commit();
		}
	}

	/**
	 * DebugSettingFragmentListener
	 */
	@Override
	public void onUpdateDebugSetting(Setting setting) {

		// Stored key values are cleared before the new setting is saved, so none from before the
		// change remain.
		mWidgetPortalController.deleteAllKeyValues();
		mSettingController.update(setting);
		finish();

		Toast.makeText(this, "Please restart the app completely for changes to take effect (force quit or restart)",
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDebugPasswordEntered(boolean pCorrectPassword) {
		// A wrong password leaves the password fragment in place and changes nothing.
		if (!pCorrectPassword) {
			return;
		}

		Fragment fragmentPw = getFragmentManager().findFragmentByTag(FRAGMENT_DEBUGPASSWORD_TAG);
		if (fragmentPw != null) {
			// commitAllowingStateLoss lets the removal proceed even if the activity state was
			// already saved; the add below uses a plain commit.
			getFragmentManager().beginTransaction().remove(fragmentPw).commitAllowingStateLoss();
		}

		// The setting is read again here, so the editor starts from the values stored after the
		// password step.
		mDebugSettingFragment = DebugSettingFragment.newInstance(mSettingController.getSetting());
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.fragment_container, mDebugSettingFragment, FRAGMENT_DEBUGSETTING_TAG);
		fragmentTransaction.commit();
	}
}
