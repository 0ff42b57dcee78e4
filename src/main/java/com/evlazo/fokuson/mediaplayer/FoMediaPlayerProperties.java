/*
 * Serializable bag of media player settings: DRM/CAS server address, port and id, streaming
 * profile, decoder choices, version and build strings, a Chromecast application id and a free-form
 * custom configuration. The getters and setters read and write each field without any validation,
 * and toString prints all ten fields.
 */
package com.evlazo.fokuson.mediaplayer;

import java.io.Serializable;

public class FoMediaPlayerProperties implements Serializable {


    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible changes to the
     * class; changing it makes previously serialized objects fail to deserialize.
     */
    private static final long serialVersionUID = -5495774685226315807L;
    /**
     * String fields default to empty, except foPlayerVersion and customConfiguration, which start
     * as null and print as null in toString.
     */
    private String drmCasUrl = "";
    private int drmCasPort = 80;
    private String drmCasId = "";
    private FoMediaPlayerStreamingProfile foMediaPlayerStreamingProfile = FoMediaPlayerStreamingProfile.AUTOMATIC;
    /**
     * Both decoder selectors default to 1; this class neither interprets these numbers nor limits
     * their range.
     */
    private int foMediaPlayerVideoDecoder = 1;
    private int foMediaPlayerAudioDecoder = 1;
    private String foPlayerVersion = null;
    private String chromecastApplicationId = "";
    private String buildTime ="";
    private String customConfiguration;

    public String getDrmCasUrl() {
        return drmCasUrl;
    }

    public void setDrmCasUrl(String drmCasUrl) {
        this.drmCasUrl = drmCasUrl;
    }

    public int getDrmCasPort() {
        return drmCasPort;
    }

    public void setDrmCasPort(int drmCasPort) {
        this.drmCasPort = drmCasPort;
    }

    public String getDrmCasId() {
        return drmCasId;
    }

    public void setDrmCasId(String drmCasId) {
        this.drmCasId = drmCasId;
    }

    /**
     * There is no setter, so objects built in code keep AUTOMATIC; only deserialization can bring
     * in another value.
     */
    public FoMediaPlayerStreamingProfile getFoMediaPlayerStreamingProfile() {
        return foMediaPlayerStreamingProfile;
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

    public String getChromecastApplicationId() {
        return chromecastApplicationId;
    }

    public void setChromecastApplicationId(String chromecastApplicationId) {
        this.chromecastApplicationId = chromecastApplicationId;
    }

    public String getFoPlayerVersion() {
        return foPlayerVersion;
    }

    public void setFoPlayerVersion(String foPlayerVersion) {
        this.foPlayerVersion = foPlayerVersion;
    }

    public String getBuildTime() {
        return buildTime;
    }

    public void setBuildTime(String buildTime) {
        this.buildTime = buildTime;
    }

    public String getCustomConfiguration() {
        return customConfiguration;
    }

    public void setCustomConfiguration(String customConfiguration) {
        this.customConfiguration = customConfiguration;
    }

    @Override
    public String toString() {
        // Values are concatenated directly, so a null field appears as the text null inside the
        // quotes.
        return "FoMediaPlayerProperties{" +
                "drmCasUrl='" + drmCasUrl + '\'' +
                ", drmCasPort=" + drmCasPort +
                ", drmCasId='" + drmCasId + '\'' +
                ", foMediaPlayerStreamingProfile=" + foMediaPlayerStreamingProfile +
                ", foMediaPlayerVideoDecoder=" + foMediaPlayerVideoDecoder +
                ", foMediaPlayerAudioDecoder=" + foMediaPlayerAudioDecoder +
                ", foPlayerVersion='" + foPlayerVersion + '\'' +
                ", chromecastApplicationId='" + chromecastApplicationId + '\'' +
                ", buildTime='" + buildTime + '\'' +
                ", customConfiguration='" + customConfiguration + '\'' +
                '}';
    }
}
