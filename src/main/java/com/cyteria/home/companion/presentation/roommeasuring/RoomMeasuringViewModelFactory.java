package com.cyteria.home.companion.presentation.roommeasuring;

import com.cyteria.home.companion.data.DeviceRepository;
import com.cyteria.home.companion.session.CompanionSettings;

/**
 * Built by the Application with the services room measuring takes. The room measuring screens get
 * their view model from DeviceViewModelFactory, so nothing asks this one for a view model.
 */
public class RoomMeasuringViewModelFactory {

    public RoomMeasuringViewModelFactory(DeviceRepository deviceRepository, CompanionSettings settings) {
    }
}
