package com.cyteria.home.companion.presentation.roommeasuring;

/**
 * Implemented by a host that hands its RoomRequestListener to the room measuring screens.
 */
public interface RequestListenerProvider {
    RoomRequestListener getRequestListener();
}
