/*
 * Gives every ViewModelProvider request a new RoomLearningViewModel built around the single
 * device-state tracker passed in, whatever class is requested.
 */
package com.cyteria.home.companion.presentation.roomlearning;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.data.DeviceStateTracker;

public class RoomLearningViewModelFactory implements ViewModelProvider.Factory {

    private final DeviceStateTracker repository;

    public RoomLearningViewModelFactory(DeviceStateTracker repository) {
        this.repository = repository;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) new RoomLearningViewModel(repository);
    }
}
