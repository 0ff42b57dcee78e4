package com.evlazo.android.fokusonlibrary.service;

import com.google.gson.Gson;
import com.evlazo.android.fokusonlibrary.model.CastingConnectionState;
import com.evlazo.android.fokusonlibrary.model.CastingDevice;
import com.evlazo.android.fokusonlibrary.model.CastingSession;

import org.json.JSONException;
import org.json.JSONObject;

public class CastingUtil {


    /**
     * Return a json string describing the casting state
     * <pre>
     *     {
     *           "connectionState": "( name of the connection state, NO_DEVICES_AVAILABLE if none )",
     *           "castDevice": ( the device as json, or "" if there is no device ),
     *           "castSession": {
     *             "playState": ( play state of the session ),
     *             "metadata": ( metadata of the session )
     *           }
     *         }
     * </pre>
     * "castSession" is "" if there is no session.
     * @return json string
     */
    public static String getCastStateChangedJsonString(CastingConnectionState castingConnectionState, CastingDevice castingDevice, CastingSession castingSession){

        //default null values
        String connectionStateString = CastingConnectionState.NO_DEVICES_AVAILABLE.name();
        String deviceJsonString = "\"\"";
        String castingSessionString = "\"\"";

        if(castingConnectionState != null){
            connectionStateString = castingConnectionState.name();
        }
        if(castingDevice != null){
            Gson gson = new Gson();
            deviceJsonString = gson.toJson(castingDevice);
        }
        if(castingSession != null){

            JSONObject jObj = new JSONObject();
            try {
                jObj.put("playState", castingSession.getPlayState());
                jObj.put("metadata", castingSession.getMetadata());
            }catch(JSONException jex){ /* fail silently */};
            castingSessionString = jObj.toString();
        }

        return "{\"connectionState\":\"" + connectionStateString + "\", \"castDevice\": " + deviceJsonString + ", \"castSession\": " + castingSessionString + "}";
    }


}
