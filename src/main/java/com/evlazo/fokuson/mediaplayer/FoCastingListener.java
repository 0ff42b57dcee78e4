package com.evlazo.fokuson.mediaplayer;

import com.evlazo.android.fokusonlibrary.model.CastingConnectionState;
import com.evlazo.android.fokusonlibrary.model.CastingDevice;
import com.evlazo.android.fokusonlibrary.model.CastingSession;

import java.util.List;

/**
 * Receives the events of a FoCastingController.
 */
public interface FoCastingListener {

    void onCastDeviceListChanged(List<CastingDevice> devices);

    void onCastStateChanged(CastingConnectionState state, CastingDevice device, CastingSession session);

    void onCastDisconnected();
}
