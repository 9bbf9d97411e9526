/*
 * Builds on SubscriptionViewModel. setUser keeps the user locally for getUser and also passes it
 * to setUserInput, and getDevices exposes the inherited subscriptions map keyed by string.
 */
package com.cyteria.home.companion.presentation.device;

import androidx.lifecycle.LiveData;

import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.DeviceStateManager;
import com.cyteria.home.companion.data.DeviceStatusHolder;
import com.cyteria.home.companion.presentation.subscription.SubscriptionViewModel;

import java.util.Map;

/**
 * The user's device states for My devices, and the user a selected device is opened for.
 */
public class MyDevicesViewModel extends SubscriptionViewModel {
    /**
     * Set only by setUser, so getUser returns null until setUser has been called.
     */
    private AuthUser user;

    public MyDevicesViewModel(DeviceStateManager repository) {
        super(repository);
    }

    public LiveData<Map<String, DeviceStatusHolder>> getDevices() {
        return getSubscriptions();
    }

    public void setUser(AuthUser user) {
        this.user = user;
        setUserInput(user);
    }

    public AuthUser getUser() {
        return user;
    }
}
