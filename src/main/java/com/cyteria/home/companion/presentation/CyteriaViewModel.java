/*
 * Holds shared state for the signed-in screens. The user set through setCurrentUser drives two
 * switchMap streams, so each new user value starts a fresh device load and a fresh group load. A
 * null user, or one without both a token and a uid, gets an error result instead. A connection
 * flag, observed forever, pauses or resumes device-state tracking, and its observer is removed in
 * onCleared. The remaining methods delegate to the auth, verification, pairing, device-state and
 * settings collaborators.
 */
package com.cyteria.home.companion.presentation;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.auth.UserVerification;
import com.cyteria.home.companion.cache.ServerRepository;
import com.cyteria.home.companion.cache.StateEntry;
import com.cyteria.home.companion.data.CachedDeviceResult;
import com.cyteria.home.companion.data.DeviceRepository;
import com.cyteria.home.companion.data.DeviceStateTracker;
import com.cyteria.home.companion.data.DeviceStateManager;
import com.cyteria.home.companion.data.DeviceStatusHolder;
import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.device.AuthUserResult;
import com.cyteria.home.companion.net.ApiResponse;
import com.cyteria.home.companion.pairing.PairingSessionManager;
import com.cyteria.home.companion.session.CompanionSettings;

import java.util.Map;

public class CyteriaViewModel extends ViewModel {

    private final AnalyticsTracker analytics;
    private final AccountManager accountManager;
    private final DeviceRepository deviceRepository;
    private final ServerRepository serverRepository;
    private final AuthManager authManager;
    private final UserVerification userVerification;
    private final PairingSessionManager pairingManager;
    private final DeviceStateTracker deviceStateRepository;
    private final DeviceStateManager deviceStateManager;
    private final CompanionSettings sessionState;

    /**
     * Input of the two switchMap streams; only setCurrentUser writes it.
     */
    private MutableLiveData<AuthUser> currentUserData;
    private Observer<Boolean> connectionObserver;

    private MutableLiveData<Boolean> connectionData;

    private LiveData<CachedDeviceResult> devicesResultData;
    private LiveData<StateEntry> groupsResultData;

    public CyteriaViewModel(AnalyticsTracker analytics, AccountManager accountManager, DeviceRepository deviceRepository,
                            ServerRepository serverRepository, AuthManager authManager, UserVerification userVerification,
                            PairingSessionManager pairingManager, DeviceStateTracker deviceStateRepository,
                            DeviceStateManager deviceStateManager, CompanionSettings sessionState) {
        this.serverRepository = serverRepository;
        this.analytics = analytics;
        this.accountManager = accountManager;
        this.deviceRepository = deviceRepository;
        this.authManager = authManager;
        this.pairingManager = pairingManager;
        this.userVerification = userVerification;
        this.deviceStateRepository = deviceStateRepository;
        this.deviceStateManager = deviceStateManager;
        this.sessionState = sessionState;

        currentUserData = new MutableLiveData<>();
        // Kept in a field so onCleared can remove this same observer instance.
        connectionObserver = connected -> onConnectionChanged(connected);

        connectionData = new MutableLiveData<>();
        // observeForever needs no lifecycle owner, so the observer stays active until onCleared
        // removes it.
        connectionData.observeForever(connectionObserver);

        // switchMap runs loadDevices only while the result has an active observer. When the user
        // changes, it drops the previous load's LiveData.
        devicesResultData = Transformations.switchMap(currentUserData, user -> loadDevices(user));

        groupsResultData = Transformations.switchMap(currentUserData, user -> loadGroups(user));
    }

    private void onConnectionChanged(Boolean connected) {
        // Connected (the app in front) means not paused.
        deviceStateRepository.setPaused(!connected);
    }

    /**
     * Returns the repository's live result when the user has both a token and a uid. Otherwise it
     * returns a new LiveData that receives an error result: "No Logged In User" for a null user,
     * or "User Not Found" when either the token or the uid is null.
     */
    private LiveData loadDevices(AuthUser user) {
        if (user != null) {
            String token = user.getToken();
            String uid = user.getUid();
            if (token != null && uid != null) {
                return deviceRepository.loadDevices(uid, token, true);
            } else {
                MutableLiveData data = new MutableLiveData();
                data.postValue(new CachedDeviceResult(new Exception("User Not Found")));
                return data;
            }
        } else {
            MutableLiveData data = new MutableLiveData();
            data.postValue(new CachedDeviceResult(new Exception("No Logged In User")));
            return data;
        }
    }

    /**
     * Same checks as loadDevices, but groups come from the server repository and errors are
     * wrapped in StateEntry.
     */
    private LiveData loadGroups(AuthUser user) {
        if (user != null) {
            String token = user.getToken();
            String uid = user.getUid();
            if (token != null && uid != null) {
                return serverRepository.loadGroups(uid, token);
            } else {
                MutableLiveData data = new MutableLiveData();
                data.postValue(new StateEntry(new Exception("User Not Found")));
                return data;
            }
        } else {
            MutableLiveData data = new MutableLiveData();
            data.postValue(new StateEntry(new Exception("No Logged In User")));
            return data;
        }
    }

    public LiveData<AuthUser> getCurrentUserData() {
        // Returns the auth manager's user stream, not currentUserData, so it does not reflect
        // values passed to setCurrentUser.
        return authManager.getUserLiveData();
    }

    public void setCurrentUser(AuthUser user) {
        // postValue delivers later on the main thread, so getCurrentUser called right after this
        // still returns the previous user.
        currentUserData.postValue(user);
    }

    public AuthUser getCurrentUser() {
        return currentUserData.getValue();
    }

    public LiveData<AuthUserResult> sendVerificationEmail() {
        // Returns whatever userVerification.checkVerification() gives back.
        return userVerification.checkVerification();
    }

    public void reloadUser() {
        if (authManager != null)
            authManager.reloadUser();
    }

    public void logOut() {
        // The logout event is logged before sign-out.
        AnalyticsEvent.AnalyticsEventBuilder builder = new AnalyticsEvent.AnalyticsEventBuilder();
        builder.setName("onUserLoggedOut");
        analytics.logEvent(builder.build());

        authManager.signOut();
    }

    public LiveData<CachedDeviceResult> getDevicesResult() {
        return devicesResultData;
    }

    public void updateDevices(Result<ApiResponse> response, boolean replace) {
        deviceStateManager.onDevicesUpdated(response, replace);
    }

    public void setConnected(boolean connected) {
        // The value is posted, so onConnectionChanged runs later on the main thread. True resumes
        // tracking and false pauses it.
        connectionData.postValue(connected);
    }

    public LiveData<Map<String, DeviceStatusHolder>> getDeviceStates() {
        return deviceStateManager.getStates();
    }

    public LiveData<StateEntry> getGroupsResult() {
        return groupsResultData;
    }

    public AnalyticsTracker getAnalytics() {
        return analytics;
    }

    public int getStartsWithoutVerifyPopup() {
        return userVerification.getCount();
    }

    public boolean isVerifyPopupDue() {
        // Returns userVerification.isVerified() as it is.
        return userVerification.isVerified();
    }

    public void setStartsWithoutVerifyPopup(int count) {
        userVerification.setCount(count);
    }

    public void setPendingPairingName(String name) {
        pairingManager.setPendingName(name);
    }

    public boolean isPairingPending() {
        return pairingManager.isPending();
    }

    public boolean isConnected() {
        return sessionState.isConnected();
    }

    public void disconnectDevice() {
        sessionState.disconnect();
    }


    @Override
    protected void onCleared() {
        // Undoes the observeForever made in the constructor.
        connectionData.removeObserver(connectionObserver);
        super.onCleared();
    }

}
