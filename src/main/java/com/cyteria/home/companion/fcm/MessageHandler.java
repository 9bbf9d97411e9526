/*
 * Connects the push service to the app. It installs itself as the service's static message filter
 * and token listener, and republishes each filtered DeviceMessage on one LiveData that UI code
 * observes. A notification is shown only if that LiveData has no active observers when a message
 * arrives. It also keeps the account's push tokens in step with token refreshes and auth changes.
 * unregisterListeners undoes the two static registrations.
 */
package com.cyteria.home.companion.fcm;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.DeviceRepository;
import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.device.UserProfile;
import com.cyteria.home.companion.invite.VoipRegistrar;

public class MessageHandler implements CompanionFirebaseMessagingService.MessageFilter, CompanionFirebaseMessagingService.TokenListener {
    private AuthManager authManager;
    private VoipRegistrar voipRegistrar;
    private AccountManager accountManager;
    private AnalyticsTracker analytics;
    private DeviceRepository deviceRepository;
    /**
     * postValue delivers on the main thread and keeps only the latest value, so if two messages
     * arrive before delivery, observers see only the second.
     */
    private MutableLiveData<DeviceMessage> messages;

    public MessageHandler(AuthManager authManager, VoipRegistrar voipRegistrar, AccountManager accountManager, DeviceRepository deviceRepository, AnalyticsTracker analytics) {
        this.authManager = authManager;
        this.accountManager = accountManager;
        this.voipRegistrar = voipRegistrar;
        this.deviceRepository = deviceRepository;
        this.analytics = analytics;

        this.messages = new MutableLiveData<>();

        CompanionFirebaseMessagingService.setMessageFilter(this);
        CompanionFirebaseMessagingService.addTokenListener(this);
        // Runs on every auth change for the whole life of the handler; a signed-in user with a
        // token gets the push token refreshed.
        authManager.getUserLiveData().observeForever(new Observer<AuthUser>() {
            @Override
            public void onChanged(AuthUser user) {
                if (user != null) {
                    if (user.getToken() != null) {
                        accountManager.refreshPushToken(user);
                    }
                }
            }
        });
    }

    public LiveData<DeviceMessage> getMessages() {
        return messages;
    }

    @Override
    public boolean accept(DeviceMessage message) {
        Log.i(getClass().getSimpleName(), "message type: " + message.getType() + "message handled: " + messages.hasActiveObservers());
        // The message is posted even when nobody observes, so an observer that becomes active
        // later still receives the latest one.
        this.messages.postValue(message);
        // Checked now, not after delivery: true means an active observer exists, so the service
        // skips its notification.
        return messages.hasActiveObservers();
    }

    @Override
    public void onTokenRefreshed(String token) {
        // The device's push token should always reflect the same value as the messaging token.
        if (authManager != null) {
            LiveData<AuthUser> userLiveData = authManager.getUserLiveData();
            // With no signed-in user, no profile update happens for this token.
            if (userLiveData.getValue() != null) {
                // The push token and the dashboard push token are both set to the same token
                // value.
                accountManager.updateUserDetails(
                        userLiveData.getValue(),
                        new UserProfile
                                .UserProfileBuilder()
                                .withPushToken(token)
                                .withDashboardPushToken(token)
                                .build()
                );
                voipRegistrar.onAuthUpdated(userLiveData.getValue());
            }
        }
    }

    public void unregisterListeners() {
        CompanionFirebaseMessagingService.setMessageFilter(null);
        CompanionFirebaseMessagingService.removeTokenListener(this);
    }

    /**
     * Posts a TYPE_MANUAL_UNPAIR message straight to observers, bypassing the service and its
     * notification. Its UnpairMessage has type manual_unpair, the current time in ms as timestamp,
     * and null name and old status.
     */
    public void sendManualUnpair(String id) {
        DeviceMessage msg = new DeviceMessage(DeviceMessage.TYPE_MANUAL_UNPAIR, id, new UnpairMessage("manual_unpair", id, null, String.valueOf(System.currentTimeMillis()), null));
        this.messages.postValue(msg);
    }
}
