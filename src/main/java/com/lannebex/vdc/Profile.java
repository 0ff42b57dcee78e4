/*
 * Validates profile reads and writes against the current Configuration and passes the valid ones
 * to NetworkManager, logging each call through MonitorLog. A write uses the caller's user id when
 * one is given, while a read always uses the configured one, which is the encoded or the plain
 * form depending on getEncodeUserId(). A read's answer arrives later through a Messenger whose
 * handler forwards it to the caller's listener.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

public class Profile {

    private static final String TAG = "Profile";
    private Context c = null;
    private Configuration configuration;

    public Profile(Context c, Configuration configuration) {
        this.c = c;
        this.configuration = configuration;
    }

    public void setContext(Context c) {
        this.c = c;
    }

    Monitor.Status set(String key, String value, Monitor.ProfileSetType setType, Monitor.ProfileDataType dataType, Monitor.ProfilePrivacyType privacyType, String userId) {
        String methodName = MonitorLog.getMethodName();
        MonitorLog.methodCall(c, configuration, methodName, new String[]{"key:" + key, "value:" + value, "setType:" + setType, "dataType:" + dataType, "privacyType:" + privacyType});

        // Example: userId null with encoding on gives configuration.getUserIdEncoded(); a
        // non-empty userId is used as given, whatever the encoding flag says.
        String uId = TextUtils.isEmpty(userId) ? (configuration.getEncodeUserId() ? configuration.getUserIdEncoded() : configuration.getUserId()) : userId;
        // InputValidator returns true when the input is invalid
        boolean valid = !TextUtils.isEmpty(uId) && !InputValidator.profileSet(key, value, setType, dataType, privacyType);
        if (valid) {
            String appId = configuration.getAppId();
            NetworkManager.profileSet(c, key, value, setType, dataType, privacyType, uId, appId);
        } else {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "key:" + key, "value:" + value, "setType:" + setType, "dataType:" + dataType, "privacyType:" + privacyType);
        }

        // The status reflects validation only; the boolean from NetworkManager.profileSet, which
        // is false when not logged in, is not consulted.
        return valid ? Monitor.Status.OK : Monitor.Status.ERROR;
    }

    Monitor.Status get(final String key, final Monitor.OnProfileGetListener listener) {
        MonitorLog.methodCall(c, configuration, MonitorLog.getMethodName(), new String[]{"key:" + key});

        String uId = configuration.getEncodeUserId() ? configuration.getUserIdEncoded() : configuration.getUserId();
        String appId = configuration.getAppId();

        boolean valid = !TextUtils.isEmpty(uId) && !InputValidator.profileGet(key, listener);
        if (valid) {

            // Handler() with no arguments binds to the calling thread's Looper, so get must run on
            // a thread that has one, and the listener is called on that thread. A message whose
            // obj is null or not a ProfileGetResponseParcelable is dropped without calling the
            // listener.
            Messenger msgr = new Messenger(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.obj != null && msg.obj instanceof Monitor.ProfileGetResponseParcelable) {
                        Monitor.ProfileGetResponseParcelable resp = (Monitor.ProfileGetResponseParcelable) msg.obj;
                        if (resp.success) {
                            listener.onSuccess(resp);
                        } else {
                            listener.onError();
                        }
                    }
                }
            });
            NetworkManager.profileGet(c, key, uId, appId, msgr);

        } else {
            String listenerStr = listener == null ? "listener: null" : "listener";
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "key:" + key, listenerStr);
        }

        return valid ? Monitor.Status.OK : Monitor.Status.ERROR;
    }
}
