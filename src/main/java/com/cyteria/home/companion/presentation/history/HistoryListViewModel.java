/*
 * Loads a device's fall history page by page and merges the pages into one newest-first list.
 * refresh clears the merged state and posts a first PageRequest. pageRequests is switch-mapped to
 * loadPage, which calls the repository and maps each result through onHistoryLoaded. There, events
 * are merged by id, sorted and stored in the single fallHistory Result that every emission
 * returns. hasMore, which must be checked before loadMore, reports whether the last page was full;
 * loadMore then requests the next window, starting at the oldest loaded timestamp. Separately,
 * setUser triggers the device-state LiveData.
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
import com.cyteria.home.companion.data.DeviceStateManager;
import com.cyteria.home.companion.data.DeviceStatusHolder;
import com.cyteria.home.companion.history.HistoryRepository;
import com.cyteria.home.companion.history.HistoryResult;
import com.cyteria.home.companion.net.HistoryEvent;
import com.cyteria.home.companion.net.PairedDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryListViewModel extends ViewModel {

    /**
     * Starts true and is cleared when a successful page returns fewer events than its window's
     * pageSize, for example 30 events against a pageSize of 50.
     */
    private boolean hasMore = true;

    /**
     * The fields are mutable because loadMore replaces window on the current instance and sets
     * that instance again.
     */
    class PageRequest {
        String deviceId;
        HistoryWindow window;
        PageRequest(String deviceId, HistoryWindow window){
            this.deviceId = deviceId;
            this.window = window;
        }
    }

    private final AnalyticsTracker analytics;
    private final AuthManager authManager;
    private final DeviceStateManager deviceStateManager;

    private final HistoryRepository historyRepository;
    /**
     * Each value set here starts one repository load through loadPage.
     */
    private final MutableLiveData<PageRequest> pageRequests;
    /**
     * A single Result object is reused across pages; refresh nulls it so the next device starts
     * from nothing.
     */
    private Result<List<HistoryEvent>> fallHistory;
    /**
     * Deduplicates events across pages by event id; a repeated id keeps the later copy.
     */
    private Map<String,HistoryEvent> fallsById = new HashMap<>();
    private MutableLiveData<AuthUser> userTrigger = new MutableLiveData<>();

    private final LiveData<Map<String, DeviceStatusHolder>> devices;

    private final LiveData<Result<List<HistoryEvent>>> fallHistoryLiveData;

    public HistoryListViewModel(HistoryRepository historyRepository,
                            AnalyticsTracker analytics, AuthManager authManager,
                            DeviceStateManager deviceStateManager) {
        this.historyRepository = historyRepository;
        this.analytics = analytics;
        this.authManager = authManager;
        this.deviceStateManager = deviceStateManager;

        this.pageRequests = new MutableLiveData<>();

        // The user value only triggers the switch; deviceStatesForUser ignores it and returns the
        // state manager's LiveData.
        this.devices =
                Transformations.switchMap(userTrigger, this::deviceStatesForUser);

        // switchMap drops the previous page's source when a new request arrives, so only the
        // latest load feeds fallHistoryLiveData.
        this.fallHistoryLiveData = Transformations.switchMap(pageRequests, this::loadPage);
    }

    private LiveData deviceStatesForUser(AuthUser user) {
        return deviceStateManager.getStates();
    }

    private LiveData<Result<List<HistoryEvent>>> loadPage(PageRequest pageRequest) {
        LiveData<HistoryResult> page =
                historyRepository.loadHistory(pageRequest.deviceId, pageRequest.window,
                        authManager.getUserLiveData().getValue(), true);
        return Transformations.map(page, result -> onHistoryLoaded(pageRequest, result));
    }

    private Result<List<HistoryEvent>> onHistoryLoaded(PageRequest pageRequest, HistoryResult result) {
        // A null result changes nothing and returns the current fallHistory, which may itself be
        // null.
        if (result != null) {
            AnalyticsEvent.AnalyticsEventBuilder analyticsEventBuilder = new AnalyticsEvent.AnalyticsEventBuilder();
            analyticsEventBuilder.setName("onGotDeviceFallHistory");
            analyticsEventBuilder.addParam("extraDeviceId",
                    pageRequest.deviceId);
            analytics.logEvent(analyticsEventBuilder.build());
            // An error is kept only when no list exists yet, so events already shown stay visible;
            // hasMore is left unchanged.
            if (result.getError() != null) {
                if (fallHistory == null) {
                    fallHistory = result;
                }
            } else {
                if (fallHistory == null) {
                    // An empty holder whose list is filled in below.
                    fallHistory = new Result<>((List<HistoryEvent>) null);
                }

                if (result.getValue() != null) {
                    for (HistoryEvent historyEvent : result.getValue()) {
                        fallsById.put(historyEvent.getEventId(), historyEvent);
                    }
                    // The whole merged set is re-sorted on each page, so 50 events followed by 50
                    // more yields 100 events, newest first.
                    List<HistoryEvent> sortedFalls = new ArrayList<>(fallsById.values());
                    Collections.sort(sortedFalls, new FallTimeComparator());
                    // The list is set on the same object, so observers receive the same Result
                    // instance each time.
                    fallHistory.setValue(sortedFalls);
                }
                // a full page means more history may be available
                hasMore = result.getValue() != null &&
                        result.getValue().size() == pageRequest.window
                                .pageSize;
            }
        }
        return fallHistory;
    }

    public LiveData<Map<String, DeviceStatusHolder>> getDevices() {
        return devices;
    }

    public LiveData<Result<List<HistoryEvent>>> getFallHistory() {
        return fallHistoryLiveData;
    }

    public AnalyticsTracker getAnalytics() {
        return analytics;
    }

    /**
     * False until a list has loaded since the last refresh, as loadMore reads it.
     */
    public boolean hasMore() {
        return hasMore && fallHistory != null && fallHistory.getValue() != null;
    }

    public void loadMore() {
        // Needs a loaded, non-empty list (check hasMore first) and throws otherwise; the last
        // element is the oldest event because the list is sorted newest first.
        HistoryWindow historyWindow = new HistoryWindow(0,
                fallHistory.getValue().get(fallHistory.getValue().size() - 1).getTimestamp(), 50);
        AnalyticsEvent.AnalyticsEventBuilder loadMore = new AnalyticsEvent.AnalyticsEventBuilder();
        loadMore.setName("onLoadMoreDeviceFallHistory");
        loadMore.addParam("extraLoadHistoryFrom",
                fallHistory.getValue().get(fallHistory.getValue().size() - 1).getTimestamp());
        analytics.logEvent(loadMore.build());
        PageRequest pageRequest = pageRequests.getValue();
        if (pageRequest != null) {
            pageRequest.window = historyWindow;
        }
        // Setting the same request object again still triggers the switchMap and starts a load for
        // the new window.
        pageRequests.setValue(pageRequest);
    }

    public void setUser(AuthUser user) {
        // Uses postValue, so this may be called off the main thread; the switch happens later on
        // the main thread.
        userTrigger.postValue(user);
    }


    public void refresh(final PairedDevice device) {
        // The merged state is cleared synchronously before the posted request runs, so the new
        // device's first page starts from an empty list.
        fallsById.clear();
        fallHistory = null;
        pageRequests.postValue(new PageRequest(device.getId(), new HistoryWindow(0,
                0, 50)));
    }

    public AuthUser getUser() {
        // Returns the latest delivered user, which is still null until a value posted by setUser
        // has been dispatched.
        return userTrigger.getValue();
    }
}
