/*
 * Loads a device record for an installation id, authenticating with a Firebase id token.
 * requestDevice posts the id, and the switchMap on deviceIdRequest calls loadDevice. loadDevice
 * first obtains a token for the user given to setUser, then, through a second switchMap, swaps in
 * the repository's load for that uid, token and id. setUser must therefore have been called before
 * a posted id is delivered, because requestAuthToken reads user on each load.
 */
package com.cyteria.home.companion.presentation.calls;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.DeviceRepository;
import com.cyteria.home.companion.data.TimedResult;

public class SessionViewModel extends ViewModel {

    private final DeviceRepository deviceRepository;
    private MutableLiveData<String> deviceIdRequest;
    private LiveData<TimedResult> device;
    private final AnalyticsTracker analytics;
    private FirebaseUser user;

    public SessionViewModel(DeviceRepository deviceRepository, AnalyticsTracker analytics){
        this.analytics = analytics;
        this.deviceRepository = deviceRepository;

        deviceIdRequest = new MutableLiveData<>();

        // Runs only while getDevice is observed; each new id replaces the previous load, so stale
        // responses never reach observers.
        device =  Transformations.switchMap(deviceIdRequest, SessionViewModel.this::loadDevice);
    }

    /**
     * Every device id starts its own token request, so the repository is called only after that
     * token LiveData emits.
     */
    private LiveData loadDevice(String deviceId){
        return Transformations.switchMap(requestAuthToken(), authUser -> {
            return fetchDevice(deviceId, authUser);
        });
    }

    /**
     * A missing user or id yields a LiveData that never emits, so device simply stays silent.
     */
    private LiveData fetchDevice(String deviceId, AuthUser authUser) {
        if(authUser != null &&  deviceId != null) {
            return deviceRepository.loadDevice(authUser.getUid(), authUser.getToken(), deviceId);
        } else {
            return new MutableLiveData<>();
        }
    }

    private MutableLiveData<AuthUser> requestAuthToken() {
        MutableLiveData result = new MutableLiveData<AuthUser>();

        // Passing false lets Firebase return its cached token unless it has expired, instead of
        // forcing a refresh.
        user.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {
                if( task.isSuccessful() && task.getResult() != null && task.getResult().getToken() != null) {
                    // AuthUser is built from the user field as it stands when the task completes,
                    // not when the request started.
                    AuthUser authUser = new AuthUser(user);
                    authUser.setToken(task.getResult().getToken());
                    result.postValue(authUser);
                } else {
                    // Failure is reported as null, which fetchDevice turns into the silent empty
                    // source.
                    result.postValue(null);
                }
            }
        });

        return result;
    }

    public LiveData<TimedResult> getDevice() {
        return device;
    }

    /**
     * postValue may be called from any thread; ids posted before the main thread runs collapse to
     * the last one.
     */
    public void requestDevice(String installationId) {
        deviceIdRequest.postValue(installationId);
    }


    public AnalyticsTracker getAnalytics() {
        return analytics;
    }

    /**
     * Later token requests, and AuthUser values built when a pending token request completes, use
     * this user.
     */
    public void setUser(FirebaseUser user) {
        this.user = user;
    }
}
