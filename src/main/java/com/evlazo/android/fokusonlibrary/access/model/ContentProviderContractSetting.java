package com.evlazo.android.fokusonlibrary.access.model;

import android.net.Uri;
import android.provider.BaseColumns;

import com.evlazo.android.fokusonlibrary.access.contentprovider.FokusOnContentProvider;

/**
 * Column names of the setting table (one row), served by the content provider at CONTENT_URI. The
 * "_id" column comes from BaseColumns.
 */
public class ContentProviderContractSetting implements BaseColumns {

    public static final String PATH = "setting";
    public static final Uri CONTENT_URI = Uri.parse("content://" + FokusOnContentProvider.AUTHORITY + "/" + PATH);

    public static final String TABLE_NAME = "setting";

    public static final String FIRST_RUN = "first_run";
    public static final String ACTIVE_USERID = "active_userid";
    public static final String APPVERSION = "appversion";
    public static final String DRM_CAS_URL = "drm_cas_url";
    public static final String DRM_CAS_ID = "drm_cas_id";
    public static final String FO_PLAYER_VERSION = "fo_player_version";
    public static final String MAC_ADDRESS = "mac_address";
    public static final String DRM_CAS_PORT = "drm_cas_port";
    public static final String AUTOLOGIN = "autologin";
    public static final String PORTAL_CLIENT_URL = "portal_client_URL";
    public static final String FORCE_NATIVE_RENDERING = "force_native_rendering";
    public static final String SHOW_PLAYER_STREAMING_INFO = "show_player_streaming_info";
    public static final String FOKUSON_VERSION = "fokuson_version";
    public static final String RENDERING_METHOD = "rendering_method";
    public static final String PORTAL_CLIENT_SUBPAGE = "portal_client_subpage";
    public static final String DECODER_VIDEO = "decoder_video";
    public static final String DECODER_AUDIO = "decoder_audio";
    public static final String REDIRECT_ROUTER_URL = "redirect_router_url";
    public static final String PORTAL_CLIENT_URL_MODIFIED = "portal_client_url_modified";
    public static final String SETTINGS_MODIFIED = "settings_modified";
    public static final String CHROMECAST_ID = "chromecast_id";
    public static final String NATIVE_UI_LANGUAGE = "native_ui_language";

    public static final String[] PROJECTION = new String[] { TABLE_NAME + "._id",
        TABLE_NAME + "." + FIRST_RUN, TABLE_NAME + "." + ACTIVE_USERID, TABLE_NAME + "." + APPVERSION,
        TABLE_NAME + "." + DRM_CAS_URL, TABLE_NAME + "." + DRM_CAS_ID, TABLE_NAME + "." + FO_PLAYER_VERSION,
        TABLE_NAME + "." + MAC_ADDRESS, TABLE_NAME + "." + DRM_CAS_PORT, TABLE_NAME + "." + AUTOLOGIN,
        TABLE_NAME + "." + PORTAL_CLIENT_URL, TABLE_NAME + "." + FORCE_NATIVE_RENDERING,
        TABLE_NAME + "." + SHOW_PLAYER_STREAMING_INFO, TABLE_NAME + "." + FOKUSON_VERSION,
        TABLE_NAME + "." + RENDERING_METHOD, TABLE_NAME + "." + PORTAL_CLIENT_SUBPAGE,
        TABLE_NAME + "." + DECODER_VIDEO, TABLE_NAME + "." + DECODER_AUDIO, TABLE_NAME + "." + REDIRECT_ROUTER_URL,
        TABLE_NAME + "." + PORTAL_CLIENT_URL_MODIFIED, TABLE_NAME + "." + SETTINGS_MODIFIED,
        TABLE_NAME + "." + CHROMECAST_ID, TABLE_NAME + "." + NATIVE_UI_LANGUAGE };
}
