package com.cyteria.home.companion.presentation.roommeasuring;

import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.net.PairedDevice;

/**
 * Told by the room measuring screens to go on to measuring a device, or to leave the room step.
 */
public interface RoomRequestListener {
    void onSuccess(PairedDevice device, AuthUser user);

    void onFailure();
}
