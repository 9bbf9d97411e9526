/*
 * Exposes a LiveData map of device statuses that starts only once a user is posted. switchMap
 * watches userInput. For each posted user it switches to the repository's getStates LiveData and
 * drops the previous source.
 */
package com.cyteria.home.companion.presentation.subscription;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.DeviceStateManager;
import com.cyteria.home.companion.data.DeviceStatusHolder;

import java.util.Map;

public class SubscriptionViewModel extends ViewModel {

    private final DeviceStateManager repository;
    private LiveData<Map<String, DeviceStatusHolder>> subscriptions;
    private MutableLiveData<AuthUser> userInput;

    public SubscriptionViewModel(DeviceStateManager repository) {
        this.repository = repository;
        this.userInput = new MutableLiveData<>();
        this.subscriptions = Transformations.switchMap(userInput,
                user -> fetchSubscriptions(user)
                );
    }

    private LiveData fetchSubscriptions(AuthUser user) {
        return repository.getStates();
    }

    public LiveData<Map<String, DeviceStatusHolder>> getSubscriptions() {
        return this.subscriptions;
    }

    public void setUserInput(AuthUser user) {
        // postValue may be called from any thread and delivers on the main thread; several posts
        // before it runs keep only the last value.
        userInput.postValue(user);
    }
}
