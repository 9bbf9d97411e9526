/*
 * Backs the support screen. It merges the signed-in user's profile with device states into a
 * SupportDataResult, keeps a shared diagnostic map tagged with the chosen device's id, and turns
 * each posted description into a support-ticket request whose status comes back as LiveData.
 * Credentials go authData → fetchUserProfile → handleProfileResult → postDeviceList. A device goes
 * deviceData → attachDeviceInfo. A description goes descriptionData → openSupportTicket. That last
 * step reads resultData's current value, so the profile must already have loaded, and resultData
 * must have an observer, before a description is posted.
 */
package com.cyteria.home.companion.presentation.support;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.DeviceRepository;
import com.cyteria.home.companion.data.DeviceStateManager;
import com.cyteria.home.companion.data.DeviceStatusHolder;
import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.device.AccountResult;
import com.cyteria.home.companion.device.UserProfile;
import com.cyteria.home.companion.diagnostics.DiagnosticInfo;
import com.cyteria.home.companion.diagnostics.FeedbackForm;
import com.cyteria.home.companion.diagnostics.FeedbackReport;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.net.ServerAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SupportViewModel extends ViewModel {

    private final DeviceStateManager deviceStateManager;
    private final DeviceRepository deviceRepository;
    private final AccountManager accountManager;
    /**
     * Shared, mutable diagnostic map: attachDeviceInfo writes the device id into it, and
     * buildTicketDescription copies every entry into the ticket text.
     */
    private final DiagnosticInfo supportInfo;

    private AuthManager authManager;
    private ServerAPI serverApi;
    private AnalyticsTracker analytics;

    private MutableLiveData<PairedDevice> deviceData;
    private MutableLiveData<AuthUser> authData;
    private MutableLiveData<String> descriptionData;

    private LiveData<SupportTicketResult> ticketStatusData;
    private final LiveData<SupportDataResult> resultData;
    private LiveData<DiagnosticInfo> supportInfoData;

    private PairedDevice selectedDevice;

    public SupportViewModel(DiagnosticInfo info,
                            ServerAPI server,
                            AuthManager auth,
                            DeviceRepository deviceRepository,
                            AccountManager accountManager,
                            AnalyticsTracker analytics,
                            DeviceStateManager deviceStateManager) {
        supportInfo = info;
        this.analytics = analytics;
        serverApi = server;
        authManager = auth;
        this.deviceRepository = deviceRepository;
        this.accountManager = accountManager;
        this.deviceStateManager = deviceStateManager;
        // init mutables...
        deviceData = new MutableLiveData<>();
        authData = new MutableLiveData<>();
        descriptionData = new MutableLiveData<>();
        // init dependent data...
        resultData = initResults();
        supportInfoData =
                Transformations.map(deviceData, this::attachDeviceInfo);
        // switchMap drops the previous ticket LiveData whenever a new description arrives, so a
        // late answer to an earlier request never reaches observers.
        ticketStatusData =
                Transformations.switchMap(descriptionData, this::submitDescription);
    }

    private LiveData submitDescription(String description) {
        return openSupportTicket(description);
    }

    private LiveData<SupportDataResult> initResults() {
        return Transformations.switchMap(authData, this::fetchUserProfile);
    }

    /**
     * Each credential emission gets one fresh holder, and every AccountResult emitted by
     * loadUserDetails is routed into that same holder through handleProfileResult.
     */
    private LiveData fetchUserProfile(AuthUser authCredentials) {
        MutableLiveData data = new MutableLiveData<>();
        return Transformations.switchMap(accountManager.loadUserDetails(authCredentials),
                result -> handleProfileResult(data, result));
    }

    /**
     * Three outcomes: an error posts an error result; an account switches to the live device-state
     * map; neither posts a generic exception. The first and last cases return the holder directly.
     */
    private LiveData handleProfileResult(MutableLiveData data, AccountResult result) {
        if (result.getError() != null) {
            data.postValue(new SupportDataResult(result.getError()));
        } else if (result.getAccount() != null) {
            LiveData devices = deviceStateManager.getStates();
            // Each new state map reposts the device list with the account's profile into the same
            // holder, so device changes refresh the result without reloading the account.
            return Transformations.switchMap(devices, states -> postDeviceList(result, data, (Map) states));
        } else {
            data.postValue(new SupportDataResult(new Exception("")));
        }

        return data;
    }

    /**
     * A null map returns a LiveData that never emits, so the outer result keeps its last value
     * until a non-null map arrives.
     */
    private static LiveData postDeviceList(AccountResult result, MutableLiveData data, Map states) {
        if (states != null) {
            // The list follows the map's value iteration order.
            List<DeviceStatusHolder> list = new ArrayList<>(states.values());
            data.postValue(new SupportDataResult(list, result.getAccount().getProfile()));

            return data;
        }

        return new MutableLiveData<>();
    }

    public LiveData<SupportDataResult> getResultData() {
        return resultData;
    }

    /**
     * The same DiagnosticInfo instance is returned each time; a null device removes the "Device
     * ID" entry, so a later ticket omits it.
     */
    private DiagnosticInfo attachDeviceInfo(PairedDevice device) {
        if (device != null) {
            supportInfo.getInfo().put("Device ID", device.getId());
        } else {
            supportInfo.getInfo().remove("Device ID");
        }

        return supportInfo;
    }

    public LiveData<DiagnosticInfo> getSupportInfoData() {
        return supportInfoData;
    }

    public AnalyticsTracker getAnalytics() {
        return analytics;
    }

    /**
     * postValue may be called from any thread; if several posts arrive before the main thread
     * dispatches, only the last is delivered.
     */
    public void postDevice(PairedDevice value) {
        deviceData.postValue(value);
    }

    public void postAuthCredentials(AuthUser value) {
        authData.postValue(value);
    }

    public LiveData<SupportTicketResult> getTicketStatusData() {
        return ticketStatusData;
    }

    public void postDescription(String description) {
        descriptionData.postValue(description);
    }

    /**
     * Returns a new LiveData per call. A null input posts null and stops. Otherwise it posts
     * STATUS_INITIAL, which can be coalesced with an immediate STATUS_FAILURE posted right after
     * it, so observers may see only the failure.
     */
    public MutableLiveData<SupportTicketResult> openSupportTicket(String userInput) {
        final MutableLiveData<SupportTicketResult> data = new MutableLiveData<>();
        if (userInput == null) {
            data.postValue(null);
            return data;
        } else {
            data.postValue(new SupportTicketResult(SupportTicketResult.STATUS_INITIAL));
        }

        // Reads the current value instead of observing: a description posted before the profile
        // has loaded, or after its lookup failed, fails at once and sends nothing.
        SupportDataResult currentResult = resultData.getValue();
        UserProfile profile = currentResult == null
                || currentResult.getProfile() == null
                ? null
                : currentResult.getProfile();
        if (profile == null) {
            data.postValue(new SupportTicketResult(SupportTicketResult.STATUS_FAILURE));
            return data;
        }

        // The subject is fixed; the profile supplies the email and name, and the description body
        // also embeds the diagnostic map.
        FeedbackForm form = new FeedbackForm(
                /* email */ profile.getEmail(),
                /* full_name */ profile.getName(),
                /* subject */ "CyteriaHome Companion",
                /* description */ buildTicketDescription(profile, userInput));

        // Used only to fill the analytics events logged when the request finishes.
        final FeedbackReport ticketContent = new FeedbackReport(form, /* extraUserId */ profile.getUid());

        // Sends with the uid and token from the auth manager's current user rather than from the
        // profile. The success callback posts STATUS_SUCCESS and the failure callback posts
        // STATUS_FAILURE to the returned holder.
        serverApi.createSupportTicket(
                authManager.getUserLiveData().getValue().getUid(),
                authManager.getUserLiveData().getValue().getToken(),
                form)
                .then(result -> onSupportTicketSucceeded(ticketContent, data, result))
                .exceptionally(result -> onSupportTicketFailed(ticketContent, data, result));

        return data;
    }

    /**
     * Returns null only to satisfy the callback's Void result type.
     */
    private Void onSupportTicketSucceeded(FeedbackReport ticketContent,
                                          MutableLiveData<SupportTicketResult> data,
                                          String result) {
        Log.i(SupportFragment.class.getSimpleName(), "success");

        logTicketEvent(ticketContent, "onOpenSupportTicketSuccess");
        data.postValue(new SupportTicketResult(SupportTicketResult.STATUS_SUCCESS));

        return null;
    }

    private Object onSupportTicketFailed(FeedbackReport ticketContent,
                                         MutableLiveData<SupportTicketResult> data,
                                         Throwable result) {
        Log.i(SupportFragment.class.getSimpleName(), "failed");

        logTicketEvent(ticketContent, "onOpenSupportTicketFailed");
        data.postValue(new SupportTicketResult(SupportTicketResult.STATUS_FAILURE));

        return null;
    }

    /**
     * Builds one named event carrying two parameters taken from the report and hands it to the
     * tracker.
     */
    private void logTicketEvent(FeedbackReport ticketContent, String eventName) {
        AnalyticsEvent.AnalyticsEventBuilder builder = new AnalyticsEvent.AnalyticsEventBuilder();
        builder.setName(eventName);
        builder.addParam("extraUserEmail", ticketContent.getForm().getEmail());
        builder.addParam("extraUserId", ticketContent.getMessage());
        analytics.logEvent(builder.build());
    }

    /**
     * Example: input "no sound" with a map holding Device ID d1 produces "description: no sound",
     * then name, email and uid lines, a blank line, and finally "Device ID : d1".
     */
    private String buildTicketDescription(UserProfile profile, String userInput) {
        StringBuilder builder = new StringBuilder();
        builder.append("description: ").append(userInput)
                .append("\n")
                .append("name: ").append(profile.getName())
                .append("\n")
                .append("email: ").append(profile.getEmail())
                .append("\n")
                .append("uid: ").append(profile.getUid())
                .append("\n\n");

        for (Map.Entry<String, String> entry : supportInfo.getInfo().entrySet()) {
            builder.append(entry.getKey()).append(" : ").append(entry.getValue()).append("\n");
        }

        return builder.toString();
    }

    /**
     * A plain field, separate from deviceData: setting it neither notifies observers nor changes
     * the diagnostic map.
     */
    public void setSelectedDevice(PairedDevice selectedDevice) {
        this.selectedDevice = selectedDevice;
    }

    public PairedDevice getSelectedDevice() {
        return selectedDevice;
    }
}
