package com.evlazo.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evlazo.android.R;
import com.evlazo.android.fokusonlibrary.model.Setting;

/**
 * Form over the debug fields of a Setting. Save hands the edited Setting to the host activity,
 * which stores it.
 */
public class DebugSettingFragment extends BaseFragment {

    private static final String TAG_SETTING = "TAG_SETTING";

    private EditText mPortalUrl, mPortalSubpage, mRedirectRouterUrl, mRenderingMethod, mVideoDecoder, mAudioDecoder,
            mDrmCasUrl, mDrmCasPort, mDrmCasId, mChromecastId, mMacAddress;
    private CheckBox mPortalUrlModified, mShowStreamingInfo, mSubtitlesCallback, mClosedCaptionCallback;

    /**
     * Stays null when the host activity does not implement OnDebugSettingFragmentListener.
     */
    private OnDebugSettingFragmentListener mListener;

    /**
     * Subscribe to the saved setting; picked up in onAttach() when the activity implements it
     */
    public interface OnDebugSettingFragmentListener {
        void onUpdateDebugSetting(Setting setting);
    }

    public static DebugSettingFragment newInstance(Setting setting) {
        DebugSettingFragment fragment = new DebugSettingFragment();
        Bundle args = new Bundle();
        args.putSerializable(TAG_SETTING, setting);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof OnDebugSettingFragmentListener) {
            mListener = (OnDebugSettingFragmentListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_debug_setting, container, false);
        final Setting setting = (Setting) getArguments().getSerializable(TAG_SETTING);

        mPortalUrl = (EditText) view.findViewById(R.id.debugSettingPortalUrl);
        mPortalSubpage = (EditText) view.findViewById(R.id.debugSettingPortalSubpage);
        mRedirectRouterUrl = (EditText) view.findViewById(R.id.debugSettingRedirectRouterUrl);
        mPortalUrlModified = (CheckBox) view.findViewById(R.id.debugSettingPortalUrlModified);
        mShowStreamingInfo = (CheckBox) view.findViewById(R.id.debugSettingShowStreamingInfo);
        mRenderingMethod = (EditText) view.findViewById(R.id.debugSettingRenderingMethod);
        mVideoDecoder = (EditText) view.findViewById(R.id.debugSettingVideoDecoder);
        mAudioDecoder = (EditText) view.findViewById(R.id.debugSettingAudioDecoder);
        mDrmCasUrl = (EditText) view.findViewById(R.id.debugSettingDrmCasUrl);
        mDrmCasPort = (EditText) view.findViewById(R.id.debugSettingDrmCasPort);
        mDrmCasId = (EditText) view.findViewById(R.id.debugSettingDrmCasId);
        mChromecastId = (EditText) view.findViewById(R.id.debugSettingChromecastId);
        mMacAddress = (EditText) view.findViewById(R.id.debugSettingMacAddress);
        mSubtitlesCallback = (CheckBox) view.findViewById(R.id.debugSettingSubtitlesCallback);
        mClosedCaptionCallback = (CheckBox) view.findViewById(R.id.debugSettingClosedCaptionCallback);

        // Restored views keep the user's edits, so the values are filled in only once
        if (savedInstanceState == null) {
            mPortalUrl.setText(setting.getPortalClientUrl());
            mPortalSubpage.setText(setting.getPortalClientSubpage());
            mRedirectRouterUrl.setText(setting.getRedirectRouterUrl());
            mPortalUrlModified.setChecked(setting.isPortalClientUrlModified());
            mShowStreamingInfo.setChecked(setting.isShowMediaPlayerStreamingInfo());
            mRenderingMethod.setText(setting.getRenderingMethod());
            mVideoDecoder.setText(String.valueOf(setting.getFoMediaPlayerVideoDecoder()));
            mAudioDecoder.setText(String.valueOf(setting.getFoMediaPlayerAudioDecoder()));
            mDrmCasUrl.setText(setting.getDrmCasUrl());
            mDrmCasPort.setText(String.valueOf(setting.getDrmCasPort()));
            mDrmCasId.setText(setting.getDrmCasId());
            mChromecastId.setText(setting.getChromecastId());
            mMacAddress.setText(setting.getMacAddress());
            mSubtitlesCallback.setChecked(setting.isWidgetPortalCallbackSubtitlesEnabled());
            mClosedCaptionCallback.setChecked(setting.isWidgetPortalCallbackClosedCaptionEnabled());
        }

        view.findViewById(R.id.debugSettingSaveButton).setOnClickListener(v -> {
            String portalUrl = mPortalUrl.getText().toString();
            String storedPortalUrl = setting.getPortalClientUrl() != null ? setting.getPortalClientUrl() : "";
            // A changed portal URL is marked modified, as the ADB command does
            setting.setPortalClientUrlModified(mPortalUrlModified.isChecked() || !portalUrl.equals(storedPortalUrl));
            setting.setPortalClientUrl(portalUrl);
            setting.setPortalClientSubpage(mPortalSubpage.getText().toString());
            setting.setRedirectRouterUrl(mRedirectRouterUrl.getText().toString());
            setting.setShowMediaPlayerStreamingInfo(mShowStreamingInfo.isChecked());
            setting.setRenderingMethod(mRenderingMethod.getText().toString());
            setting.setFoMediaPlayerVideoDecoder(parseInt(mVideoDecoder, setting.getFoMediaPlayerVideoDecoder()));
            setting.setFoMediaPlayerAudioDecoder(parseInt(mAudioDecoder, setting.getFoMediaPlayerAudioDecoder()));
            setting.setDrmCasUrl(mDrmCasUrl.getText().toString());
            setting.setDrmCasPort(parseInt(mDrmCasPort, setting.getDrmCasPort()));
            setting.setDrmCasId(mDrmCasId.getText().toString());
            setting.setChromecastId(mChromecastId.getText().toString());
            setting.setMacAddress(mMacAddress.getText().toString());
            setting.setWidgetPortalCallbackSubtitlesEnabled(mSubtitlesCallback.isChecked());
            setting.setWidgetPortalCallbackClosedCaptionEnabled(mClosedCaptionCallback.isChecked());

            if (mListener != null) {
                mListener.onUpdateDebugSetting(setting);
            }
        });

        overrideFonts(getActivity(), view);

        return view;
    }

    /**
     * The number in the field, or the fallback when the field holds none.
     */
    private static int parseInt(EditText editText, int fallback) {
        try {
            return Integer.parseInt(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
