package com.evlazo.fokuson.mediaplayer;

/**
 * Metadata of the content the portal casts, filled by Gson from the portal's metadata JSON (the
 * field names are the JSON keys). Fields not in the JSON keep the defaults below.
 */
public class FoMediaPlayerMetadata {

    private String playUrl;
    private String type; // LIVE, NPVR or PLAYBACK
    private long position = 0;
    private boolean autoPlay = true;
    private String title;
    private String description;
    private Images images = new Images();
    private String contentType;

    public String getPlayUrl() {
        return playUrl;
    }

    public String getType() {
        return type;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Images getImages() {
        return images;
    }

    public String getContentType() {
        return contentType;
    }

    public static class Images {

        private String primaryImage;
        private String secondaryImage;

        public String getPrimaryImage() {
            return primaryImage;
        }

        public String getSecondaryImage() {
            return secondaryImage;
        }
    }
}
