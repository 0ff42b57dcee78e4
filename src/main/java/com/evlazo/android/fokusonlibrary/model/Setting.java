package com.evlazo.android.fokusonlibrary.model;

import java.io.Serializable;

/**
 * The single row of the setting table, one field per column (column name in the comment).
 * The two widget portal callback flags have no column: they are not persisted and default to
 * enabled.
 */
public class Setting implements Serializable {

    private long id; // _id
    private boolean firstRun; // first_run
    private long activeUserId; // active_userid
    private String appVersion; // appversion
    private String drmCasUrl; // drm_cas_url
    private String drmCasId; // drm_cas_id
    private String foPlayerVersion; // fo_player_version
    private String macAddress; // mac_address
    private int drmCasPort; // drm_cas_port
    private boolean autoLogin; // autologin
    private String portalClientUrl; // portal_client_URL
    private boolean forceNativeRendering; // force_native_rendering
    private boolean showMediaPlayerStreamingInfo; // show_player_streaming_info
    private int fokusOnVersion; // fokuson_version
    private String renderingMethod; // rendering_method
    private String portalClientSubpage; // portal_client_subpage
    private int foMediaPlayerVideoDecoder; // decoder_video
    private int foMediaPlayerAudioDecoder; // decoder_audio
    private String redirectRouterUrl; // redirect_router_url
    private boolean portalClientUrlModified; // portal_client_url_modified
    private boolean settingsModified; // settings_modified
    private String chromecastId; // chromecast_id
    private String nativeUIlangauage; // native_ui_language

    private boolean widgetPortalCallbackClosedCaptionEnabled = true;
    private boolean widgetPortalCallbackSubtitlesEnabled = true;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    public long getActiveUserId() {
        return activeUserId;
    }

    public void setActiveUserId(long activeUserId) {
        this.activeUserId = activeUserId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDrmCasUrl() {
        return drmCasUrl;
    }

    public void setDrmCasUrl(String drmCasUrl) {
        this.drmCasUrl = drmCasUrl;
    }

    public String getDrmCasId() {
        return drmCasId;
    }

    public void setDrmCasId(String drmCasId) {
        this.drmCasId = drmCasId;
    }

    public String getFoPlayerVersion() {
        return foPlayerVersion;
    }

    public void setFoPlayerVersion(String foPlayerVersion) {
        this.foPlayerVersion = foPlayerVersion;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getDrmCasPort() {
        return drmCasPort;
    }

    public void setDrmCasPort(int drmCasPort) {
        this.drmCasPort = drmCasPort;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public String getPortalClientUrl() {
        return portalClientUrl;
    }

    public void setPortalClientUrl(String portalClientUrl) {
        this.portalClientUrl = portalClientUrl;
    }

    public boolean isForceNativeRendering() {
        return forceNativeRendering;
    }

    public void setForceNativeRendering(boolean forceNativeRendering) {
        this.forceNativeRendering = forceNativeRendering;
    }

    public boolean isShowMediaPlayerStreamingInfo() {
        return showMediaPlayerStreamingInfo;
    }

    public void setShowMediaPlayerStreamingInfo(boolean showMediaPlayerStreamingInfo) {
        this.showMediaPlayerStreamingInfo = showMediaPlayerStreamingInfo;
    }

    public int getFokusOnVersion() {
        return fokusOnVersion;
    }

    public void setFokusOnVersion(int fokusOnVersion) {
        this.fokusOnVersion = fokusOnVersion;
    }

    public String getRenderingMethod() {
        return renderingMethod;
    }

    public void setRenderingMethod(String renderingMethod) {
        this.renderingMethod = renderingMethod;
    }

    public String getPortalClientSubpage() {
        return portalClientSubpage;
    }

    public void setPortalClientSubpage(String portalClientSubpage) {
        this.portalClientSubpage = portalClientSubpage;
    }

    public int getFoMediaPlayerVideoDecoder() {
        return foMediaPlayerVideoDecoder;
    }

    public void setFoMediaPlayerVideoDecoder(int foMediaPlayerVideoDecoder) {
        this.foMediaPlayerVideoDecoder = foMediaPlayerVideoDecoder;
    }

    public int getFoMediaPlayerAudioDecoder() {
        return foMediaPlayerAudioDecoder;
    }

    public void setFoMediaPlayerAudioDecoder(int foMediaPlayerAudioDecoder) {
        this.foMediaPlayerAudioDecoder = foMediaPlayerAudioDecoder;
    }

    public String getRedirectRouterUrl() {
        return redirectRouterUrl;
    }

    public void setRedirectRouterUrl(String redirectRouterUrl) {
        this.redirectRouterUrl = redirectRouterUrl;
    }

    public boolean isPortalClientUrlModified() {
        return portalClientUrlModified;
    }

    public void setPortalClientUrlModified(boolean portalClientUrlModified) {
        this.portalClientUrlModified = portalClientUrlModified;
    }

    public boolean isSettingsModified() {
        return settingsModified;
    }

    public void setSettingsModified(boolean settingsModified) {
        this.settingsModified = settingsModified;
    }

    public String getChromecastId() {
        return chromecastId;
    }

    public void setChromecastId(String chromecastId) {
        this.chromecastId = chromecastId;
    }

    public String getNativeUIlangauage() {
        return nativeUIlangauage;
    }

    public void setNativeUIlangauage(String nativeUIlangauage) {
        this.nativeUIlangauage = nativeUIlangauage;
    }

    public boolean isWidgetPortalCallbackClosedCaptionEnabled() {
        return widgetPortalCallbackClosedCaptionEnabled;
    }

    public void setWidgetPortalCallbackClosedCaptionEnabled(boolean widgetPortalCallbackClosedCaptionEnabled) {
        this.widgetPortalCallbackClosedCaptionEnabled = widgetPortalCallbackClosedCaptionEnabled;
    }

    public boolean isWidgetPortalCallbackSubtitlesEnabled() {
        return widgetPortalCallbackSubtitlesEnabled;
    }

    public void setWidgetPortalCallbackSubtitlesEnabled(boolean widgetPortalCallbackSubtitlesEnabled) {
        this.widgetPortalCallbackSubtitlesEnabled = widgetPortalCallbackSubtitlesEnabled;
    }
}
