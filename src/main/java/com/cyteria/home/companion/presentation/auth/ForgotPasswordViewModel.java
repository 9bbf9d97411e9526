/*
 * Turns each email posted via requestReset into a password-reset call on AccountManager and
 * exposes the outcome as LiveData. switchMap starts a new sendPasswordReset for each posted email
 * and stops listening to the previous one. A map step logs an analytics event with the email and
 * passes the result through unchanged.
 */
package com.cyteria.home.companion.presentation.auth;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.device.AuthUserResult;

public class ForgotPasswordViewModel extends ViewModel {
    private AccountManager repository;
    private AnalyticsTracker analytics;
    private MutableLiveData<String> emailLiveData;
    private LiveData<AuthUserResult> resultLiveData;

    public ForgotPasswordViewModel(AnalyticsTracker analytics, AccountManager repository) {
        this.analytics = analytics;
        this.repository = repository;
        emailLiveData = new MutableLiveData<>();
        // switchMap only runs while resultLiveData has an active observer. An email posted without
        // one is kept, and only the latest is sent once an observer attaches.
        resultLiveData = Transformations.switchMap(emailLiveData, this::loadResult);
    }

    private LiveData loadResult(String email) {
        return Transformations.map(repository.sendPasswordReset(email), result -> trackReset(email, result));
    }

    /**
     * Logs for every emitted result, success or failure, and returns it unchanged so the fragment
     * receives the same AuthUserResult.
     */
    private AuthUserResult trackReset(String email, AuthUserResult result) {
        AnalyticsEvent.AnalyticsEventBuilder eventBuilder = new AnalyticsEvent.AnalyticsEventBuilder();
        eventBuilder.setName("onUserForgotPassword");
        eventBuilder.addParam("extraUserEmail", email);
        analytics.logEvent(eventBuilder.build());
        return result;
    }

    public void requestReset(String email) {
        // postValue can be called from any thread. If two emails are posted before the main thread
        // handles the first, only the last one is requested.
        emailLiveData.postValue(email);
    }

    public LiveData<AuthUserResult> getResultLiveData() {
        return resultLiveData;
    }
}
