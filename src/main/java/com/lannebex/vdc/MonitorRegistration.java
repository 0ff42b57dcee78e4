/*
 * Runs a device's enrollment in two stages that share one static state value. registration checks
 * the key size and a device id, falling back to MonitorUtils.getDeviceId with the context from
 * setContext when no id is passed, and returns the CSR JSON built by SecurityHelper. SetGuid takes
 * the guid and token issued for that CSR, decrypts the token with the private key held in the
 * store file, saves guid and token, and calls bindDevice. bindDevice sends the request through
 * NetworkManager, and the reply handler saves the returned certificate, iuid, key and consent
 * level, then reports 1 or -1 as MonitorAgent's bind status.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Every instance shares currentState because it is static, so creating a second
 * MonitorRegistration resets the progress recorded by the first to NOT_REGISTERED.
 */
class MonitorRegistration {
    private static final String TAG = "MonitorRegistration";
    private MonitorAgent agent;

    /**
     * Static, so registration, SetGuid and the bind reply handler all read and write this one
     * value, whichever instance they belong to.
     */
    private static RegState currentState;
    /**
     * registration uses this when no device id is passed, and bindDevice uses it for the network
     * call; it stays null until setContext is called.
     */
    private Context context;

    void setContext(Context context) {
        this.context = context;
    }

    /**
     * SetGuid compares these numeric values against REGISTRATION_SUCCESS, so their order matters:
     * 0 to 2 mean no CSR has been produced yet, 3 means one exists, and 4, 5 and 8 belong to the
     * bind stage.
     */
    enum RegState {
        NOT_REGISTERED(0),
        REGISTRATION_FAILURE(1),
        REGISTRATION_IN_PROGRESS(2),
        REGISTRATION_SUCCESS(3),
        BIND_DEVICE_INIT_IN_PROGRESS(4),
        BIND_DEVICE_FAILED(5),
        BIND_DIVCE_SUCCESS(8);

        private final int value;

        RegState(int value) {
            this.value = value;
        }

        public int getValue() { return value;}
    };

    /*
     * Acceptance server used to obtain the signed certificate for this device
     * */
    static final private String visGPKSServerUrl = "https://gpks-acceptance.example/acceptance/gpks/1.0/guid/";


    /**
     * Both constructors reset the shared static state, so any new instance restarts the flow from
     * NOT_REGISTERED; the no-argument form leaves agent null.
     */
    MonitorRegistration(MonitorAgent agent) {
        currentState = RegState.NOT_REGISTERED;
        this.agent = agent;
    }

    MonitorRegistration() {
        currentState = RegState.NOT_REGISTERED;
    }

    /**
     * Returns the CSR JSON to be sent for signing, or null when the key size is INVALID or no
     * usable device id is found; a non-null result without a "csr" key is still returned, with the
     * state set to failure.
     */
    JSONObject registration(RSAKeyGenUtils.KeySize keySize, String deviceId) {
        JSONObject csrJsonObject = null;
        String hashedDeviceId = null;
        if (RSAKeyGenUtils.KeySize.INVALID == keySize) {
            Log.e(TAG, "key size is Invalid, so failed to generate CSR for this device");
            return null;
        }
        // A non-empty id from the caller is used as given; an empty string is treated like null
        // and falls through to the lookup.
        if (null != deviceId && !deviceId.isEmpty())
        {
            hashedDeviceId = deviceId;
        }
        else {
            // The lookup receives the context from setContext, which is null if setContext was
            // never called.
            hashedDeviceId = String.valueOf(MonitorUtils.getDeviceId(context));
            if (null == hashedDeviceId || hashedDeviceId.isEmpty() )
            {
                Log.e(TAG, "Device-Idis Invalid, so failed to generate CSR for this device");
                return null;
            }
        }
        // Set only after both inputs pass, so an early return above leaves the previous state
        // untouched.
        currentState = RegState.REGISTRATION_IN_PROGRESS;

        csrJsonObject = new SecurityHelper().GetCSRJsonObject(keySize, hashedDeviceId);

        // A result without a "csr" (GetCSRJsonObject returns {} on failure) records
        // REGISTRATION_FAILURE, a CSR records REGISTRATION_SUCCESS.
        if (null == csrJsonObject || !csrJsonObject.has("csr")) {

            currentState = RegState.REGISTRATION_FAILURE;

            Log.e(TAG, "Register Device Failed to generate CSR = ");
        } else {
            currentState = RegState.REGISTRATION_SUCCESS;

            Log.d(TAG, "Register Device with Hashed Device-ID : " + hashedDeviceId);
        }

        return csrJsonObject;
    }

    /*
     * Decrypts the JWT token with the stored private key, stores the guid and
     * the decrypted token in the store file and then binds the device.
     * */
    boolean SetGuid(String guid, String guidToken) {

        // A null value for either argument ends the call before any state change, so currentState
        // keeps whatever registration left.
        if (null == guid || null == guidToken) {

            Log.e(TAG, "Invalid guid or jwt token");
            return false;
        }
        // This only logs, and does not stop the call; after a failed registration, for example,
        // the value 1 is below 3, the message is written and the bind still goes ahead.
        if (currentState.getValue() < RegState.REGISTRATION_SUCCESS.getValue()) {

            Log.d(TAG, "Invalid State . Please call registration api first" + currentState);
        }

        // Set before any store access. If the catch below is reached, the call returns false and
        // the state stays BIND_DEVICE_INIT_IN_PROGRESS, because the catch does not change it.
        currentState = RegState.BIND_DEVICE_INIT_IN_PROGRESS;

        try {
            // The same storeFilePath is opened again by the reply handler when it saves the
            // certificate and the fields that follow it.
            StoreFile storeFile = new StoreFile(MonitorAgent.storeFilePath);

            StringBuilder privateKeyStr = new StringBuilder("");

            // readField reports the stored private key through privateKeyStr; any result other
            // than Success ends the call as BIND_DEVICE_FAILED before decryption is tried.
            if (storeFile.readField("privKey", privateKeyStr) != StoreFile.StoreFileErrorCode.Success) {
                Log.e(TAG, "failed to read private key from the store file");
                currentState = RegState.BIND_DEVICE_FAILED;
                return false;
            } else {

                StringBuilder decryptedJwtToken = new StringBuilder();

                // The decrypted token is what gets stored and sent.
                RSAErrorCode decryptResult = RSACipherUtils.decryptWithPrivateKey(guidToken, privateKeyStr.toString(), decryptedJwtToken);

                if (decryptResult != RSAErrorCode.OK) {

                    Log.e(TAG, "Failed to decrypt authToken");
                    currentState = RegState.BIND_DEVICE_FAILED;
                    return false;

                } else {
                    //token decrypted successfully, store guid and token
                    if (storeFile.writeField("guid", guid) != StoreFile.StoreFileErrorCode.Success) {
                        Log.e(TAG, "failed to store guid in store file");
                        currentState = RegState.BIND_DEVICE_FAILED;
                        return false;
                    }

                    // The guid is written before the token, so a failure here leaves the new guid
                    // stored without a matching token.
                    if (storeFile.writeField("token", decryptedJwtToken.toString()) != StoreFile.StoreFileErrorCode.Success) {
                        Log.e(TAG, "failed to store encrypted authToken in store file");
                        currentState = RegState.BIND_DEVICE_FAILED;
                        return false;
                    }

                    // The value returned here only says whether the request was handed off; the
                    // outcome of the bind arrives later through the handler and MonitorAgent's
                    // bind status.
                    return bindDevice(guid, decryptedJwtToken.toString());

                }
            }
        } catch (Exception ex) {
            // Any exception from the store, the cipher or the bind call ends here with false.
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Holds the registration weakly so a pending reply does not keep the instance reachable.
     * Handler's no-argument constructor binds it to the Looper of the thread that creates it, so
     * bindDevice must run on a thread with a Looper, and replies are handled on that thread.
     */
    private static class ResponseHandler extends Handler {
        final WeakReference<MonitorRegistration> reference;

        public ResponseHandler(MonitorRegistration service) {
            reference = new WeakReference<MonitorRegistration>(service);
        }
    }

    /**
     * Returns true once the request is passed to NetworkManager; the real result is published
     * later as 1 for success or -1 through MonitorAgent.setBindDeviceStatus. A null argument
     * publishes -1 at once and returns false.
     */
    private boolean bindDevice(String guid, String JwtToken) {
        if (null == guid || null == JwtToken) {

            Log.e(TAG, "guid or jwtToken is null");
            MonitorAgent.getInstance().setBindDeviceStatus(-1);
            return false;
        } else {

            // Clears any earlier status before the new request, so a later 1 or -1 belongs to this
            // attempt.
            MonitorAgent.getInstance().resetBindDeviceStatus();

            // The anonymous subclass overrides handleMessage, which runs for each message sent to
            // this Messenger; response.obj carries the server's JSON.
            NetworkManager.bindDevice(context, guid, JwtToken, visGPKSServerUrl, new Messenger(new ResponseHandler(this) {

                @Override
                public void handleMessage(Message response) {
                    try {
                        // A cleared weak reference means the registration instance was collected;
                        // the shared static state is still marked as failed.
                        if (null == this.reference.get()) {
                            Log.e(TAG, "bindDevice response not recieved");

                            currentState = RegState.BIND_DEVICE_FAILED;

                        } else {
                            if (null == response.obj) {

                                currentState = RegState.BIND_DEVICE_FAILED;
                                Log.e(TAG, "Error in response of bindDevice");
                            } else {

                                if (null == response.obj) {
                                    return;
                                }
                                try {
                                    JSONObject bindDeviceResponse = null;

                                    // The reply may be a parcelable wrapper or a plain JSONObject;
                                    // any other type leaves bindDeviceResponse null and counts as
                                    // a failure.
                                    if (response.obj instanceof JSONObjectParcelable) {
                                        bindDeviceResponse = ((JSONObjectParcelable) response.obj).getJsonData();
                                    } else if (response.obj instanceof JSONObject) {
                                        bindDeviceResponse = (JSONObject) response.obj;
                                    }

                                    if (null == bindDeviceResponse) {

                                        currentState = RegState.BIND_DEVICE_FAILED;
                                        Log.e(TAG, "Error in response of bindDevice");
                                    } else {

                                        /*
                                         * Verify error code of bind device
                                         * */
                                        if (bindDeviceResponse.has("statusCode")) {
                                            String statusCode = bindDeviceResponse.getString("statusCode");
                                            if (null != statusCode) {
                                                // Only the exact, case-sensitive text SUCCESS lets
                                                // the bind continue; any other code fails it and
                                                // logs the optional statusMessage.
                                                if (!statusCode.equals("SUCCESS")) {

                                                    currentState = RegState.BIND_DEVICE_FAILED;
                                                    String statusMessage = "";
                                                    if (bindDeviceResponse.has("statusMessage")) {
                                                        statusMessage = bindDeviceResponse.getString("statusMessage");
                                                    }
                                                    Log.e(TAG, "Error in response of bindDevice" + statusMessage);
                                                    // Returning inside the try still runs the finally
                                                    // block, which publishes -1 for this failure.
                                                    return;
                                                } else {

                                                    // From here each field is required in turn:
                                                    // certificate, iuid, key, then consentLevel. Each
                                                    // must be present and non-empty and must be written
                                                    // to the store before the next is read. The first
                                                    // missing value or failed write marks the bind as
                                                    // failed, and fields already written stay in the
                                                    // store.
                                                    if (bindDeviceResponse.has("certificate")) {

                                                        String certificate = bindDeviceResponse.getString("certificate");
                                                        if (null != certificate && !certificate.isEmpty()) {
                                                            /*
                                                             * Store the  signed certificate in store file
                                                             * */
                                                            StoreFile storeFile = new StoreFile(MonitorAgent.storeFilePath);
                                                            StoreFile.StoreFileErrorCode errcode = StoreFile.StoreFileErrorCode.Success;
                                                            errcode = storeFile.writeField("certificate", certificate);
                                                            if (errcode != StoreFile.StoreFileErrorCode.Success) {

                                                                currentState = RegState.BIND_DEVICE_FAILED;
                                                                Log.e(TAG, "Error in storing certificate in store file" + errcode);

                                                            } else {
                                                                if (bindDeviceResponse.has("iuid")) {

                                                                    String iuid = bindDeviceResponse.getString("iuid");
                                                                    if (null != iuid && !iuid.isEmpty()) {
                                                                        /*
                                                                         * Store the iuid in store file
                                                                         * */

                                                                        errcode = storeFile.writeField("iuid", iuid);
                                                                        if (errcode != StoreFile.StoreFileErrorCode.Success) {
                                                                            currentState = RegState.BIND_DEVICE_FAILED;
                                                                            Log.e(TAG, "Error in storing certificate in store file" + errcode);
                                                                        } else {
                                                                            if (bindDeviceResponse.has("key")) {

                                                                                String privacyKey = bindDeviceResponse.getString("key");

                                                                                if (null != privacyKey && !privacyKey.isEmpty()) {
                                                                                    /*
                                                                                     * Store the privacy key in store file
                                                                                     * */

                                                                                    errcode =  storeFile.writeField("key", privacyKey);

                                                                                    if(errcode != StoreFile.StoreFileErrorCode.Success){

                                                                                        currentState = RegState.BIND_DEVICE_FAILED;
                                                                                        Log.e(TAG, "Error in storing privacy key in store file" + errcode);
                                                                                    }
                                                                                    else {

                                                                                        // Store the SPK if the legacy server flag is on
                                                                                        if (DynamicConfiguration.LEGACY_VRT_SERVER_FLAG) {
                                                                                            // With the legacy flag on, the "key" field just
                                                                                            // written with the server's value is overwritten
                                                                                            // with the Base64 text of the AES key bytes; NO_WRAP
                                                                                            // keeps it on one line.
                                                                                            String base64Key = Base64.encodeToString(AESCryptoUtils.getKey().getBytes(), Base64.NO_WRAP);
                                                                                            errcode = storeFile.writeField("key", base64Key);

                                                                                            if (errcode != StoreFile.StoreFileErrorCode.Success) {
                                                                                                currentState = RegState.BIND_DEVICE_FAILED;
                                                                                                Log.e(TAG, "Error in storing spk in store file" + errcode);
                                                                                                return;
                                                                                            }
                                                                                        }

                                                                                        // consentLevel is the last field, and a successful
                                                                                        // write of it is the only path that sets
                                                                                        // BIND_DIVCE_SUCCESS.
                                                                                        if (bindDeviceResponse.has("consentLevel")) {
                                                                                            String consentLevel = bindDeviceResponse.getString("consentLevel");

                                                                                            if (null != consentLevel && !consentLevel.isEmpty()) {

                                                                                                errcode = storeFile.writeField("consentLevel", consentLevel);

                                                                                                if (errcode != StoreFile.StoreFileErrorCode.Success) {

                                                                                                    currentState = RegState.BIND_DEVICE_FAILED;
                                                                                                    Log.e(TAG, "Error in storing certificate in store file" + errcode);

                                                                                                } else {

                                                                                                    currentState = RegState.BIND_DIVCE_SUCCESS;
                                                                                                }
                                                                                            } else {

                                                                                                currentState = RegState.BIND_DEVICE_FAILED;
                                                                                                Log.e(TAG, "consetLevel field not available in bindDevice response");
                                                                                            }

                                                                                        } else {
                                                                                            currentState = RegState.BIND_DEVICE_FAILED;
                                                                                            Log.e(TAG, "consetLevel field not available in bindDevice response");

                                                                                        }
                                                                                    }

                                                                                } else {

                                                                                    currentState = RegState.BIND_DEVICE_FAILED;

                                                                                    Log.e(TAG, "privacy key field not available in bindDevice response");
                                                                                }

                                                                            } else {

                                                                                currentState = RegState.BIND_DEVICE_FAILED;
                                                                                Log.e(TAG, "privacy key field not available in bindDevice response");
                                                                            }
                                                                        }

                                                                    } else {

                                                                        currentState = RegState.BIND_DEVICE_FAILED;
                                                                        Log.e(TAG, "iuid field not available in bindDevice response");
                                                                    }

                                                                } else {

                                                                    currentState = RegState.BIND_DEVICE_FAILED;
                                                                    Log.e(TAG, "iuid field not available in bindDevice response");
                                                                }
                                                            }

                                                        } else {
                                                            currentState = RegState.BIND_DEVICE_FAILED;
                                                            Log.e(TAG, "certifcate not available in bindDevice response");
                                                        }
                                                    } else {

                                                        currentState = RegState.BIND_DEVICE_FAILED;
                                                        Log.e(TAG, "certifcate not available in bindDevice response");
                                                    }
                                                }
                                            } else {
                                                currentState = RegState.BIND_DEVICE_FAILED;
                                                Log.e(TAG, "Error in response of bindDevice");
                                            }
                                        } else {

                                            currentState = RegState.BIND_DEVICE_FAILED;
                                            Log.e(TAG, "Error in response of bindDevice");
                                        }
                                    }
                                } catch (Exception ex) {

                                    // JSON errors from getString and any other exception while
                                    // parsing or storing mark the bind as failed; the finally
                                    // block then reports -1.
                                    currentState = RegState.BIND_DEVICE_FAILED;
                                    ex.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Reached only for exceptions thrown outside the inner try, such as by the
                        // weak-reference check; this catch leaves currentState as it was.
                        Log.e(TAG, ex.getMessage());
                    }finally {

                        // Runs after every reply, including early returns, and turns the shared
                        // state into MonitorAgent's status: 1 only for BIND_DIVCE_SUCCESS, and -1
                        // for every other state.
                        Log.d(TAG, "bindDevice: " + String.valueOf(currentState));
                        if (currentState == RegState.BIND_DIVCE_SUCCESS)
                            MonitorAgent.getInstance().setBindDeviceStatus(1);
                        else
                            MonitorAgent.getInstance().setBindDeviceStatus(-1);
                    }
                }
            }));
        }

        return true;
    }
}
