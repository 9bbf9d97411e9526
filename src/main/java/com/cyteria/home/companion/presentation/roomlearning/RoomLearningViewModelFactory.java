package com.cyteria.home.companion.presentation.roomlearning;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.data.DeviceRepository2;

public class RoomLearningViewModelFactory implements ViewModelProvider.Factory {

    private final DeviceRepository2 repository;

    public RoomLearningViewModelFactory(DeviceRepository2 repository) {
        this.repository = repository;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Every request returns a RoomLearningViewModel whatever modelClass is, so use this
        // factory only for that type.
        return (T) new RoomLearningViewModel(repository);
    }
}
