/*
 * Carries one notification's displayable details (key, source package, title, text, icon and
 * picture URLs, progress values, flag ints and a seen marker) as a plain object that Gson converts
 * to and from JSON. Every field is public and marked @Expose, and each also has a matching getter
 * and setter, so both access paths read and write the same storage. Several yes-or-no properties
 * are stored as int rather than boolean, so their JSON form is a number.
 */
package com.evlazo.android.fokusonlibrary.model;

import com.google.gson.annotations.Expose;

/**
 * No constructor is declared, so the implicit no-argument one runs the field initializers; after
 * Gson deserialization, seen is false, any int missing from the JSON is 0 and any missing string
 * is null.
 */
public class SystemNotification {

    @Expose
    public String sbnKey;
    @Expose
    public String packageName;
    @Expose
    public String title;
    @Expose
    public String text;
    /**
     * isAutoDismiss, dismissable, ongoing and hasContentIntent are ints rather than booleans, and
     * nothing here limits them to 0 and 1.
     */
    @Expose
    public int isAutoDismiss;
    @Expose
    public int dismissable;
    @Expose
    public int ongoing;
    @Expose
    public String smallIconUrl;
    @Expose
    public int channel;
    /**
     * progress and progressMax are stored independently; no check keeps progress between 0 and
     * progressMax.
     */
    @Expose
    public int progress;
    @Expose
    public int progressMax;
    @Expose
    public int flags;
    @Expose
    public int hasContentIntent;
    @Expose
    public String bigPictureUrl;
    @Expose
    public String dismissButtonLabel;
    @Expose
    public String tag;
    /**
     * The only field with an explicit initializer; it stays false until setSeen is called.
     */
    @Expose
    public boolean seen = false;

    public String getSbnKey() {
        return sbnKey;
    }

    public void setSbnKey(String sbnKey) {
        this.sbnKey = sbnKey;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }

    public int getIsAutoDismiss() {
        return isAutoDismiss;
    }
    public void setIsAutoDismiss(int isAutoDismiss) {
        this.isAutoDismiss = isAutoDismiss;
    }

    public int getDismissable() {
        return dismissable;
    }
    public void setDismissable(int dismissable) {
        this.dismissable = dismissable;
    }

    public int getOngoing() {
        return ongoing;
    }
    public void setOngoing(int ongoing) {
        this.ongoing = ongoing;
    }

    public String getSmallIconUrl() {
        return smallIconUrl;
    }
    public void setSmallIconUrl(String smallIconUrl) {
        this.smallIconUrl = smallIconUrl;
    }

    public int getChannel() {
        return channel;
    }
    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getProgress() {
        return progress;
    }
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgressMax() {
        return progressMax;
    }
    public void setProgressMax(int progressMax) {
        this.progressMax = progressMax;
    }

    public int getFlags() {
        return flags;
    }
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getHasContentIntent() {
        return hasContentIntent;
    }

    public void setHasContentIntent(int hasContentIntent) {
        this.hasContentIntent = hasContentIntent;
    }

    public String getBigPictureUrl() {
        return bigPictureUrl;
    }
    public void setBigPictureUrl(String bigPictureUrl) {
        this.bigPictureUrl = bigPictureUrl;
    }

    public String getDismissButtonLabel() {
        return dismissButtonLabel;
    }
    public void setDismissButtonLabel(String dismissButtonLabel) {
        this.dismissButtonLabel = dismissButtonLabel;
    }

    public String getTag() {
        return tag;
    }
    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isSeen() {
        return seen;
    }
    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    /**
     * Prints every field except seen, so two objects that differ only in seen produce the same
     * text.
     */
    @Override
    public String toString() {
        return "SystemNotification{" +
                "sbnKey='" + sbnKey + '\'' +
                ", packageName='" + packageName + '\'' +
                ", title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", isAutoDismiss=" + isAutoDismiss +
                ", dismissable=" + dismissable +
                ", ongoing=" + ongoing +
                ", smallIconUrl='" + smallIconUrl + '\'' +
                ", channel=" + channel +
                ", progress=" + progress +
                ", progressMax=" + progressMax +
                ", flags=" + flags +
                ", hasContentIntent=" + hasContentIntent +
                ", bigPictureUrl='" + bigPictureUrl + '\'' +
                ", dismissButtonLabel='" + dismissButtonLabel + '\'' +
                ", tag='" + tag + '\'' +
                '}';
    }
}
