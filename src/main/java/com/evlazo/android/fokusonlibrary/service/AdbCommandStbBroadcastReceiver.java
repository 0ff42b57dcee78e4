/*
 * Receives broadcast intents, typically sent from the ADB shell, and turns each one into a single
 * call on the OnWidgetPortalStbListener given to the constructor. The owner registers this
 * receiver with the filter from getIntentFilter, so only the actions listed there reach onReceive.
 * An optional DebugConsole, set at any time through setDebugConsole, gets a line for every
 * received action and extra detail for play, storage writes and domain changes. The portal domain
 * action does not go through the listener and writes the new URL straight into the stored Setting.
 */
package com.evlazo.android.fokusonlibrary.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.evlazo.android.fokusonlibrary.api.SettingController;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.fokuson.widgetportal.service.OnWidgetPortalStbListener;

/**
 * This broadcast receiver handles those intents coming from the ADB shell. It maps callbacks received
 * in {@link OnWidgetPortalStbListener}.
 */
public class AdbCommandStbBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_ADB_COMMAND_HIDE_DEBUG_CONSOLE = "evlazo.adb.ACTION_ADB_COMMAND_HIDE_DEBUG_CONSOLE";
    public static final String ACTION_ADB_COMMAND_OPEN_DEBUG_CONSOLE = "evlazo.adb.ACTION_ADB_COMMAND_OPEN_DEBUG_CONSOLE";
    public static final String ACTION_ADB_COMMAND_OPEN_SERVICE_MENU = "evlazo.adb.ACTION_ADB_COMMAND_OPEN_SERVICE_MENU";
    public static final String ACTION_ADB_COMMAND_TOGGLE_TELETEXT = "evlazo.adb.ACTION_ADB_COMMAND_TOGGLE_TELETEXT";
    public static final String ACTION_ADB_COMMAND_SHOW_LICENSES = "evlazo.adb.ACTION_ADB_COMMAND_SHOW_LICENSES";
    /**
     * Unlike the other actions, these two strings lack the ADB_COMMAND part, and a sent action
     * must match its string exactly, for example evlazo.adb.ACTION_PLAY.
     */
    public static final String ACTION_ADB_COMMAND_PLAY = "evlazo.adb.ACTION_PLAY";
    public static final String ACTION_ADB_COMMAND_STOP = "evlazo.adb.ACTION_STOP";
    public static final String ACTION_ADB_COMMAND_LOAD_OFFLINE_PORTAL = "evlazo.adb.ACTION_ADB_COMMAND_LOAD_OFFLINE_PORTAL";
    public static final String ACTION_ADB_COMMAND_LOAD_ONLINE_PORTAL = "evlazo.adb.ACTION_ADB_COMMAND_LOAD_ONLINE_PORTAL";
    public static final String ACTION_ADB_COMMAND_FORCE_CRASH = "evlazo.adb.ACTION_ADB_COMMAND_FORCE_CRASH";
    public static final String ACTION_ADB_COMMAND_WRITE_STORAGE = "evlazo.adb.ACTION_ADB_COMMAND_WRITE_STORAGE";
    public static final String ACTION_ADB_COMMAND_CHANGE_PORTAL_DOMAIN = "evlazo.adb.ACTION_ADB_COMMAND_CHANGE_PORTAL_DOMAIN";
    /**
     * Used without a null check in onReceive, so the constructor argument must not be null.
     */
    private OnWidgetPortalStbListener mOnWidgetPortalStbListener;
    private DebugConsole mDebugConsole;

    /**
     * Extra keys read from the intent: the channel URL for play, a key and value pair for write
     * storage, and the new domain for the portal domain change.
     */
    public static final String INTENT_KEY_PLAY_CHANNEL_URL = "CHANNEL_URL";

    public static final String INTENT_KEY_WRITE_STORAGE_KEY = "WRITE_STORAGE_KEY";
    public static final String INTENT_KEY_WRITE_STORAGE_VALUE = "WRITE_STORAGE_VALUE";

    public static final String INTENT_KEY_PORTAL_DOMAIN = "PORTAL_DOMAIN";

    public AdbCommandStbBroadcastReceiver(OnWidgetPortalStbListener onWidgetPortalStbListener){
        mOnWidgetPortalStbListener = onWidgetPortalStbListener;
    }

    /**
     * Each action constant is added here, and an action missing from this filter never reaches
     * onReceive when the receiver is registered with it, so a new command needs a constant, an
     * entry here and a case in the switch.
     */
    public IntentFilter getIntentFilter(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_ADB_COMMAND_PLAY);
        intentFilter.addAction(ACTION_ADB_COMMAND_STOP);
        intentFilter.addAction(ACTION_ADB_COMMAND_OPEN_DEBUG_CONSOLE);
        intentFilter.addAction(ACTION_ADB_COMMAND_OPEN_SERVICE_MENU);
        intentFilter.addAction(ACTION_ADB_COMMAND_HIDE_DEBUG_CONSOLE);
        intentFilter.addAction(ACTION_ADB_COMMAND_TOGGLE_TELETEXT);
        intentFilter.addAction(ACTION_ADB_COMMAND_LOAD_OFFLINE_PORTAL);
        intentFilter.addAction(ACTION_ADB_COMMAND_LOAD_ONLINE_PORTAL);
        intentFilter.addAction(ACTION_ADB_COMMAND_SHOW_LICENSES);
        intentFilter.addAction(ACTION_ADB_COMMAND_FORCE_CRASH);
        intentFilter.addAction(ACTION_ADB_COMMAND_WRITE_STORAGE);
        intentFilter.addAction(ACTION_ADB_COMMAND_CHANGE_PORTAL_DOMAIN);

        return intentFilter;
    }


    public void setDebugConsole(DebugConsole debugConsole){
        mDebugConsole = debugConsole;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        // Logs the action before dispatch, so a command that later throws still shows up in the
        // console.
        if(mDebugConsole != null) {
            mDebugConsole.addDebug("Command received " + action);
        }

        switch (action) {
            case ACTION_ADB_COMMAND_OPEN_DEBUG_CONSOLE:
                mOnWidgetPortalStbListener.onWpShowDebugConsole();
                break;

            case ACTION_ADB_COMMAND_HIDE_DEBUG_CONSOLE:
                mOnWidgetPortalStbListener.onWpHideDebugConsole();
                break;
            case ACTION_ADB_COMMAND_TOGGLE_TELETEXT:
                mOnWidgetPortalStbListener.onWpToggleTeletext();
                break;

            case ACTION_ADB_COMMAND_LOAD_ONLINE_PORTAL:
                mOnWidgetPortalStbListener.getWpOnlinePortal();
                break;

            case ACTION_ADB_COMMAND_LOAD_OFFLINE_PORTAL:
                // The listener always gets the fixed argument "TEST" here; no extra from the
                // intent is read.
                mOnWidgetPortalStbListener.getWpOfflinePortal("TEST");
                break;

            case ACTION_ADB_COMMAND_SHOW_LICENSES:
                mOnWidgetPortalStbListener.onWpShowNativeLicenses();
                break;

            case ACTION_ADB_COMMAND_OPEN_SERVICE_MENU:
                mOnWidgetPortalStbListener.onWpOpenDebugSettings();
                break;

            case ACTION_ADB_COMMAND_PLAY:

                // getStringExtra yields null when the extra is absent, and that null is passed on
                // to onWpPlay unchanged.
                String playChannelUrl = intent.getStringExtra(INTENT_KEY_PLAY_CHANNEL_URL);
                mOnWidgetPortalStbListener.onWpPlay(playChannelUrl);

                if(mDebugConsole != null) {
                    mDebugConsole.addDebug("ADB play url " + playChannelUrl);
                }
                break;

            case ACTION_ADB_COMMAND_STOP:
                mOnWidgetPortalStbListener.onWpStop();
                break;

            case ACTION_ADB_COMMAND_FORCE_CRASH:
                // The exception is not caught here, so it propagates out of onReceive to whatever
                // invoked the receiver.
                throw new RuntimeException("Test Crash");

            case ACTION_ADB_COMMAND_WRITE_STORAGE:
                // Both values come from the extras bundle, so the sender supplies two string
                // extras, WRITE_STORAGE_KEY with the storage key and WRITE_STORAGE_VALUE with its
                // value.
                String writeStorageKey = extras.getString(INTENT_KEY_WRITE_STORAGE_KEY);
                String writeStorageValue = extras.getString(INTENT_KEY_WRITE_STORAGE_VALUE);

                mOnWidgetPortalStbListener.onWpSetValue(writeStorageKey, writeStorageValue);

                if(mDebugConsole != null){
                    mDebugConsole.addDebug("ADB write storage with key:  " + writeStorageKey + ", value: " + writeStorageValue);
                }
                break;

            case ACTION_ADB_COMMAND_CHANGE_PORTAL_DOMAIN:

                String portalDomain = extras.getString(INTENT_KEY_PORTAL_DOMAIN);

                // Null, empty and invalid values are ignored without a console message;
                // URLUtil.isValidUrl needs a recognized scheme, so a bare host name is rejected
                // while a full http or https URL passes.
                if(portalDomain != null && !portalDomain.equals("") && URLUtil.isValidUrl(portalDomain)){

                    // Reads the current Setting, marks the client URL as modified, replaces it and
                    // writes it back with update; nothing here reloads the portal, which is why
                    // the message below asks for a reload.
                    SettingController controller = SettingController.getInstance(context);
                    Setting setting = controller.getSetting();
                    setting.setPortalClientUrlModified(true);
                    setting.setPortalClientUrl(portalDomain);
                    controller.update(setting);

                    if(mDebugConsole != null) {
                        mDebugConsole.addDebug("Portal domain changed to " + portalDomain+ " - please reload app");
                    }
                }

                break;
        }
    }
}
