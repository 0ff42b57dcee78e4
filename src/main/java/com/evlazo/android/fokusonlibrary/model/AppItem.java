package com.evlazo.android.fokusonlibrary.model;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;

/**
 * An app of the launcher list. Only app id, last opened and the open count are stored (Room,
 * app_item_table); the other fields are built from the package manager on every load. The
 * exposed fields are what the portal receives. Two items are equal when their app ids are.
 */
@Entity(tableName = "app_item_table")
public class AppItem {

    public enum AppItemType {
        APP,
        GAME
    }

    @Expose
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "app_id")
    private String appId;

    @Expose
    @ColumnInfo(name = "last_opened")
    private long lastOpened;

    @Expose
    @ColumnInfo(name = "no_of_times_opened")
    private long noOfTimesOpened;

    @Expose
    @Ignore
    private String label;

    @Expose
    @Ignore
    private String iconUrl;

    @Expose
    @Ignore
    private String bannerUrl;

    @Expose
    @Ignore
    private String type;

    @Expose
    @Ignore
    private boolean launchable;

    @Ignore
    private ResolveInfo info;

    @Ignore
    private Intent intent;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getLastOpened() {
        return lastOpened;
    }

    public void setLastOpened(long lastOpened) {
        this.lastOpened = lastOpened;
    }

    public long getNoOfTimesOpened() {
        return noOfTimesOpened;
    }

    public void setNoOfTimesOpened(long noOfTimesOpened) {
        this.noOfTimesOpened = noOfTimesOpened;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLaunchable(boolean launchable) {
        this.launchable = launchable;
    }

    public ResolveInfo getInfo() {
        return info;
    }

    public void setInfo(ResolveInfo info) {
        this.info = info;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AppItem)) {
            return false;
        }
        return appId != null ? appId.equals(((AppItem) o).appId) : ((AppItem) o).appId == null;
    }

    @Override
    public int hashCode() {
        return appId != null ? appId.hashCode() : 0;
    }
}
