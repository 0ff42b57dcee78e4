package com.evlazo.fokuson.mediaplayer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlazo.android.fokusonlibrary.model.CastingConnectionState;
import com.evlazo.android.fokusonlibrary.model.CastingDevice;
import com.evlazo.android.fokusonlibrary.model.CastingSession;

import java.util.List;

/**
 * Casting side of a player: device discovery, connection and the state of the casting session.
 */
public interface FoCastingController {

    void registerCastingStateListener(FoCastingListener listener);

    void unregisterCastingStateListener();

    @Nullable
    CastingSession getCastingSession();

    @Nullable
    CastingDevice getCastingDevice();

    CastingConnectionState getCastingConnectionState();

    List<CastingDevice> getAvailableDevices();

    void connect(@NonNull String deviceId);

    void disconnect();
}
