/*
 * Holds the device and the event being edited for the details screen and turns each edited event
 * into a repository update. updateEvent logs an analytics event and posts the edited event to
 * selectedEventLiveData. The switchMap set up in the constructor turns each posted event into an
 * updateHistoryEvent call with the device id and the current user, and updateResult exposes that
 * call's result. setDevice must have taken effect before updateEvent, which reads the device's id.
 */
package com.cyteria.home.companion.presentation.history;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.net.HistoryEvent;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.history.HistoryRepository;

public class HistoryViewModel extends ViewModel {

    private AnalyticsTracker analyticsTracker;
    private AuthManager authManager;
    private final HistoryRepository historyRepository;
    private LiveData<Result<HistoryEvent>> updateResult;
    private MutableLiveData<HistoryEvent> selectedEventLiveData;
    private MutableLiveData<PairedDevice> deviceLiveData;
    private HistoryEvent selectedEvent;

    public HistoryViewModel(HistoryRepository historyRepository, AnalyticsTracker analyticsTracker, AuthManager authManager) {
        this.analyticsTracker = analyticsTracker;
        this.authManager = authManager;
        this.historyRepository = historyRepository;

        deviceLiveData = new MutableLiveData<>();
        selectedEventLiveData = new MutableLiveData<>();
        // switchMap watches the source only while updateResult has an active observer, and each
        // newer event replaces the previous request's LiveData.
        updateResult = Transformations.switchMap(selectedEventLiveData, fallEvent -> loadUpdatedEvent(fallEvent));
    }

    private LiveData loadUpdatedEvent(HistoryEvent fallEvent) {
        // Reads the device and user when the request is made; the device is set with postValue, so
        // it is present only after the main thread has applied that post.
        String deviceId = deviceLiveData.getValue().getId();
        AuthUser user = authManager.getUserLiveData().getValue();
        return historyRepository.updateHistoryEvent(deviceId, fallEvent, user);
    }

    public LiveData<Result<HistoryEvent>> getUpdateResult() {
        return updateResult;
    }

    public void updateEvent(HistoryEvent fallEvent) {
        String deviceId = deviceLiveData.getValue().getId();
        AnalyticsEvent.AnalyticsEventBuilder analyticsEventBuilder = new AnalyticsEvent.AnalyticsEventBuilder();
        analyticsEventBuilder.setName("onFallEventUpdated");
        analyticsEventBuilder.addParam("extraFallEventId", fallEvent.getEventId());
        analyticsEventBuilder.addParam("extraFallEventUpdatedResolution", fallEvent.getReason());
        analyticsEventBuilder.addParam("extraDeviceId", deviceId);

        analyticsTracker.logEvent(analyticsEventBuilder.build());
        // postValue delivers on the main thread later, and the update request starts from that
        // delivery, not from this call.
        selectedEventLiveData.postValue(fallEvent);
    }

    public void setDevice(PairedDevice device) {
        deviceLiveData.postValue(device);
    }

    public void setSelectedEvent(HistoryEvent selectedEvent) {
        // Sets a plain field, not the LiveData, so setting it sends no update.
        this.selectedEvent = selectedEvent;
    }

    public HistoryEvent getSelectedEvent() {
        return selectedEvent;
    }
}
