/*
 * Shows a configurable error screen with a title, a message and up to four buttons, and reports
 * button presses back to the host activity. Callers build it through newInstance, which packs
 * every setting into the fragment's argument Bundle. onCreateView reads that Bundle back to fill
 * the inflated layout, so the settings survive the framework re-creating the fragment. The host
 * receives clicks only if it implements ErrorFragmentListener, which onAttach detects. Each
 * callback carries the id given at creation, so one host can tell several error screens apart.
 */
package com.evlazo.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evlazo.android.R;

public class ErrorFragment extends BaseFragment {

    private static final String TAG =
            ErrorFragment.class.getSimpleName();

    /**
     * Bundle keys shared by newInstance and onCreateView. Both must use the same constant for each
     * value, or the read falls back to the Bundle default.
     */
    private static final String TAG_ERROR_TEXT           = "TAG_ERROR_TEXT";
    private static final String TAG_ERROR_TITLE          = "TAG_ERROR_TITLE";
    private static final String TAG_OK_BUTTON_TEXT       = "TAG_OK_BUTTON_TEXT";
    private static final String TAG_CANCEL_BUTTON_TEXT   = "TAG_CANCEL_BUTTON_TEXT";
    private static final String TAG_SHOW_OK_BUTTON       = "TAG_SHOW_OK_BUTTON";
    private static final String TAG_SHOW_CANCEL_BUTTON   = "TAG_SHOW_CANCEL_BUTTON";
    private static final String TAG_SHOW_SETTINGS        = "TAG_SHOW_SETTINGS";
    private static final String TAG_SHOW_SETTINGS_BUTTON_TEXT   = "TAG_SHOW_SETTINGS_BUTTON_TEXT";
    private static final String TAG_SHOW_OFFLINE_VIEW_BUTTON = "TAG_SHOW_OFFLINE_PORTAL_BUTTON";
    private static final String TAG_ID                   = "TAG_ERROR_ID";

    private Button mOkButton;
    private Button mCancelButton;
    private Button mOptionalButton;
    private Button mOpenOfflinePortalButton;

    private TextView mErrorTextView;
    private TextView mErrorTitleTextView;

    /**
     * Stays null when the host activity does not implement the interface, and then every button
     * click is ignored.
     */
    private ErrorFragmentListener mListener;

    /**
     * Subscribe to events from ErrorFragment; picked up in onAttach() when the activity implements it
     */
    public interface ErrorFragmentListener {
        public void onErrorFragmentListenerOk(int id);
        public void onErrorFragmentListenerCancel(final int id);

        /**
         * Optional button, most likely to also be used to jump to settings
         */
        public void onErrorFragmentListenerOptional(int id);
        public void onErrorFragmentListenerOfflinePortal(int id);
    }

    /**
     * Values are stored as given and nothing is validated. Example: showOKButton=false with id=7
     * hides OK, and any other shown button reports 7.
     */
    public static ErrorFragment newInstance(final String errorTitle, final String errorText, final String okButtonText, final String cancelButtonText, final boolean showOKButton, final boolean showCancelButton, final int id, boolean showSettingsButton, final String showSettingsButtonText, boolean showOfflinePortalButton) {
        final ErrorFragment fragment = new ErrorFragment();

        // parse arguments to fragment
        final Bundle args = new Bundle();

        args.putString(TAG_ERROR_TITLE   , errorTitle);
        args.putString(TAG_ERROR_TEXT    , errorText);
        args.putString(TAG_OK_BUTTON_TEXT       , okButtonText);
        args.putString(TAG_CANCEL_BUTTON_TEXT   , cancelButtonText);
        args.putBoolean(TAG_SHOW_OK_BUTTON      , showOKButton);
        args.putBoolean(TAG_SHOW_CANCEL_BUTTON  , showCancelButton);
        args.putBoolean(TAG_SHOW_SETTINGS       , showSettingsButton);
        args.putString(TAG_SHOW_SETTINGS_BUTTON_TEXT  , showSettingsButtonText);
        args.putBoolean(TAG_SHOW_OFFLINE_VIEW_BUTTON  , showOfflinePortalButton);
        args.putInt(TAG_ID                      , id);

        // Keeping the values in the arguments rather than in fields is what lets them come back
        // after re-creation.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity that does not implement the interface is accepted; the screen still shows
        // but reports nothing.
        if (activity instanceof ErrorFragmentListener) {
            mListener = (ErrorFragmentListener)activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_error, container, false);

        // Retrieve arguments
        final Bundle args = this.getArguments();
        final String errorText = args.getString(TAG_ERROR_TEXT);
        final String errorTitle = args.getString(TAG_ERROR_TITLE);
        final String okButtonText = args.getString(TAG_OK_BUTTON_TEXT);
        final String cancelButtonText = args.getString(TAG_CANCEL_BUTTON_TEXT);
        final String settingsButtonText = args.getString(TAG_SHOW_SETTINGS_BUTTON_TEXT);
        // A missing boolean key reads as false and a missing id reads as 0.
        final boolean showSettings = args.getBoolean(TAG_SHOW_SETTINGS);
        final boolean showOK       = args.getBoolean(TAG_SHOW_OK_BUTTON);
        final boolean showCancel   = args.getBoolean(TAG_SHOW_CANCEL_BUTTON);
        final boolean showOfflinePortalButton = args.getBoolean(TAG_SHOW_OFFLINE_VIEW_BUTTON);
        final int id               = args.getInt(TAG_ID);

        mOkButton = (Button)view.findViewById(R.id.fragmentErrorButtonOk);
        mOkButton.setText(okButtonText);
        // The handler captures the id read above and checks mListener only when the click happens.
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onErrorFragmentListenerOk(id);
                }
            }
        });
        // GONE, unlike INVISIBLE, also frees the space the button would take in the layout.
        if(!showOK) {
            mOkButton.setVisibility(View.GONE);
        }

        mCancelButton = (Button)view.findViewById(R.id.fragmentErrorButtonCancel);
        mCancelButton.setText(cancelButtonText);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onErrorFragmentListenerCancel(id);
            }
        });

        if(!showCancel)
            mCancelButton.setVisibility(View.GONE);

        // The text is set even when the button ends up hidden; the click handler is registered
        // only when showSettings is true.
        mOptionalButton = (Button)view.findViewById(R.id.fragmentErrorOpenSettings);
        mOptionalButton.setText(settingsButtonText);
        if(showSettings) {
            mOptionalButton.setVisibility(View.VISIBLE);
            mOptionalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.onErrorFragmentListenerOptional(id);
                }
            });
        } else {
            mOptionalButton.setVisibility(View.GONE);
        }

        mOpenOfflinePortalButton = (Button)view.findViewById(R.id.fragmentErrorOpenOfflinePortal);
        // When requested, the button is shown and reports the offline-portal event with the same
        // id.
        if (showOfflinePortalButton) {
            mOpenOfflinePortalButton.setVisibility(View.VISIBLE);
            mOpenOfflinePortalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onErrorFragmentListenerOfflinePortal(id);
                    }
                }
            });
        }

        mErrorTextView = (TextView)view.findViewById(R.id.fragmentErrorText);
        mErrorTextView.setText(errorText);

        mErrorTitleTextView = (TextView)view.findViewById(R.id.fragmentErrorHeadline);
        mErrorTitleTextView.setText(errorTitle);

        // Called last, once every view has been found and filled, on the root of the inflated
        // layout.
        overrideFonts(getActivity(), view);

        return view;
    }

    /**
     * Before onCreateView runs, the views are null and the call does nothing. The text is not
     * written to the arguments, so a re-created view shows the original text again.
     */
    public void setErrorText(final String errorText) {
        if(mErrorTextView != null)
            mErrorTextView.setText(errorText);
    }
    public void setErrorTitle(final String errorTitle) {
        if(mErrorTitleTextView != null)
            mErrorTitleTextView.setText(errorTitle);
    }
}
