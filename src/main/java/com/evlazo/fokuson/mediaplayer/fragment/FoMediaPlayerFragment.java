package com.evlazo.fokuson.mediaplayer.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.evlazo.android.fokusonlibrary.dtd.DownloadIntentAdapter;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerDownloader;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerProperties;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

public class FoMediaPlayerFragment extends FoMediaPlayerFragmentBase implements FoMediaPlayerDownloader {

    private static final String TAG = FoMediaPlayerFragment.class.getSimpleName();

    /**
     * The system recreates fragments through this no-argument constructor, so the player
     * properties must be passed through newInstance arguments.
     */
    public FoMediaPlayerFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment with the given player properties.
     * @return A new instance of fragment FoMediaPlayerFragment.
     */
    public static FoMediaPlayerFragment newInstance( FoMediaPlayerProperties playerProperties ) {
        FoMediaPlayerFragment fragment = new FoMediaPlayerFragment();
        Bundle args = new Bundle();

        // The properties travel in the arguments bundle, so they must be Serializable and are kept
        // when the fragment is recreated.
        args.putSerializable( "BUNDLE_KEY_FO_MEDIAPLAYER_PROPERTIES", playerProperties );

        fragment.setArguments( args );
        return fragment;
    }

    /**
     * Fetches the offline Widevine licence of a downloaded DASH stream from the licence server of
     * the settings. Called on a fragment that is never attached. downloadRoot is the offline.mpd
     * file and offlineParams its XML text; a manifest without ContentProtection is clear content and
     * needs no key.
     */
    @Override
    public boolean preFetchOfflineKeys(DownloadIntentAdapter.ExtendedContentData extendedContentData, File downloadRoot, String offlineParams) {
        if (!offlineParams.contains("ContentProtection")) {
            return true;
        }
        try {
            // The DRM init data comes from the manifest and from the downloaded init segment
            DataSource dataSource = new FileDataSource();
            Format format = DashUtil.loadFormatWithDrmInitData(dataSource, DashUtil.loadManifest(dataSource, Uri.fromFile(downloadRoot)).getPeriod(0));

            DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
            if (!TextUtils.isEmpty(extendedContentData.tokenOrUrl)) {
                httpDataSourceFactory.setDefaultRequestProperties(Collections.singletonMap("PreAuthorization", extendedContentData.tokenOrUrl));
            }
            OfflineLicenseHelper offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(extendedContentData.licenseUrl, httpDataSourceFactory, new DrmSessionEventListener.EventDispatcher());
            try {
                offlineLicenseHelper.downloadLicense(format);
                return true;
            } finally {
                offlineLicenseHelper.release();
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not fetch the offline keys of " + extendedContentData.name, e);
            return false;
        }
    }

}
