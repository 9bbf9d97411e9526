/*
 * Turns a fall-event resolution reported after an incoming call into a history update and exposes
 * the outcome. onFallEventUpdated logs an analytics event and posts a FallEventUpdate into
 * updates. The switchMap built in the constructor hands each update to loadCall, which asks
 * HistoryRepository to update the call event, and getResult returns that repository LiveData. The
 * switchMap runs only while getResult has an active observer, and a newer update drops the
 * previous repository source. The deviceId and callSid fields are plain holders for callers and
 * play no part in the update.
 */
package com.cyteria.home.companion.presentation.calls;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.history.HistoryRepository;
import com.cyteria.home.companion.net.DeviceReference;
import com.cyteria.home.companion.net.HistoryEvent;

public class CallViewModel extends ViewModel {

    private final AuthManager authProvider;
    private final AnalyticsTracker analytics;
    private final HistoryRepository historyRepository;
    private String deviceId;
    private String callSid;

    private LiveData<Result<HistoryEvent>> result;
    private MutableLiveData<FallEventUpdate> updates;
    public CallViewModel(HistoryRepository historyRepository, AnalyticsTracker analytics, AuthManager authProvider) {
        this.analytics = analytics;
        this.historyRepository = historyRepository;
        this.authProvider = authProvider;

        updates = new MutableLiveData<>();
        result =  Transformations.switchMap(updates, this::loadCall);
    }

    /**
     * Runs on the main thread when a posted update is delivered. The signed-in user is read from
     * AuthManager at that moment, not when onFallEventUpdated was called, so it is whatever value
     * the user LiveData holds then.
     */
    private LiveData loadCall(FallEventUpdate update){
        return historyRepository.updateCallEvent(
                update.getDeviceId(),
                update.getCallSid(),
                update.getResolution(),
                authProvider.getUserLiveData().getValue());
    }

    public void onFallEventUpdated(String installationId, String callSid, DeviceReference fallEventUpdated) {
        AnalyticsEvent.AnalyticsEventBuilder eventBuilder = new AnalyticsEvent.AnalyticsEventBuilder();
        eventBuilder.setName("onFallEventUpdatedAfterIncomingCall");
        eventBuilder.addParam("extraIncomingCallSid", callSid);
        eventBuilder.addParam("extraFallEventUpdatedResolution", fallEventUpdated.getResolution());
        eventBuilder.addParam("extraDeviceId", installationId);
        analytics.logEvent(eventBuilder.build());
        // postValue delivers on the main thread, and updates posted before delivery collapse to
        // the last one, so only that one reaches the repository.
        updates.postValue(new FallEventUpdate(installationId, callSid, fallEventUpdated));
    }

    public void setDeviceId(String value){
        this.deviceId = value;
    }

    public String getDeviceId(){
        return deviceId;
    }

    public LiveData<Result<HistoryEvent>> getResult() {
        return result;
    }

    public void setCallSid(String value){
        this.callSid = value;
    }

    public String getCallSid(){
        return this.callSid;
    }

    /**
     * Carries the device id, call sid and resolution of one onFallEventUpdated call through the
     * updates stream into loadCall.
     */
    public class FallEventUpdate {

        private String deviceId;
        private String callSid;
        private DeviceReference resolution;

        public FallEventUpdate(String deviceId, String callSid, DeviceReference resolution){
            this.deviceId = deviceId;
            this.callSid = callSid;
            this.resolution = resolution;
        }

        public String getCallSid() {
            return callSid;
        }

        public DeviceReference getResolution() {
            return resolution;
        }

        public String getDeviceId() {
            return deviceId;
        }
    }
}
