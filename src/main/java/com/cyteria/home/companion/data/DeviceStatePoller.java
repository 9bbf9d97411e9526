/*
 * Polls the server for one device's state and publishes each answer through a LiveData. A
 * successful fetch posts the state and schedules the next poll 150000 ms (2.5 minutes) later on
 * the Timer passed in. A failure retries after 5, 10 and 15 seconds, then posts null and falls
 * back to the regular interval. Each scheduled run calls fetchState again, so the cycle keeps
 * going until stop() or setPollingEnabled(false) sets the stopped flag and cancels the pending
 * task.
 */
package com.cyteria.home.companion.data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.net.ServerAPI;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceStatePoller {
    private AuthManager authService;
    private ServerAPI serverApi;

    private String deviceId;
    private MutableLiveData<DeviceState> stateData;
    private final AnalyticsTracker eventSink;
    /**
     * Reset to 3 after each success and after the retries run out.
     */
    private int retriesLeft = 3;
    private TimerTask pollTask;
    private Timer timer;
    // Set by stop() and setPollingEnabled(false), so a response still in flight schedules no poll.
    private volatile boolean stopped;

    public DeviceStatePoller(AuthManager authService, ServerAPI serverApi, String deviceId, AnalyticsTracker eventSink,
                             boolean autoPoll, Timer timer) {
        this.authService = authService;
        this.serverApi = serverApi;
        this.eventSink = eventSink;

        this.deviceId = deviceId;
        this.timer = timer;

        stateData = new MutableLiveData<>();
        // Without autoPoll nothing is fetched until setPollingEnabled(true).
        if (autoPoll) {
            fetchState();
        }
    }

    public LiveData<DeviceState> getState() {
        return stateData;
    }

    public void setPollingEnabled(boolean enabled) {
        // The flag is written before fetching so that this fetch's response may schedule further
        // polls.
        stopped = !enabled;
        if (enabled) {
            fetchState();
        } else {
            cancelPoll();
        }
    }

    public void cancelPoll() {
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
    }

    private void schedulePoll(long delayMillis) {
        if (stopped) {
            return;
        }
        // A cancelled or already scheduled TimerTask cannot be scheduled again, so each poll gets
        // a new task.
        resetPollTask();
        timer.schedule(pollTask, delayMillis);
    }

    private void resetPollTask() {
        cancelPoll();
        pollTask = new PollTask();
    }

    private void fetchState() {
        AuthUser user = authService.getUserLiveData().getValue();
        // Without a device id or a signed-in user, null is posted and no poll is scheduled, so
        // polling ends until setPollingEnabled(true) starts it again.
        if (deviceId == null || user == null || !user.hasUser()) {
            stateData.postValue(null);
        } else {
            String userToken = user.getToken();
            serverApi.getDeviceState(userToken, deviceId)
                     .then(this::onStateReceived)
                     .exceptionally(this::onStateFailed);
        }
    }

    private Object onStateReceived(DeviceState state) {
        // A null state is not logged but is still posted and still schedules the next poll.
        if (state != null) {
            logState(deviceId, state.getStatus(), state.getTimestamp());
        }

        retriesLeft = 3;
        stateData.postValue(state);
        schedulePoll(150000);

        return null;
    }

    private void logState(String deviceId, String deviceState, long deviceStatusTimestamp) {
        AnalyticsEvent.AnalyticsEventBuilder builder = new AnalyticsEvent.AnalyticsEventBuilder();
        builder.setName("onGotDeviceState");
        builder.addParam("extraDeviceId", deviceId);
        builder.addParam("extraDeviceState", deviceState);
        builder.addParam("extraDeviceStatusTimestamp", deviceStatusTimestamp);
        eventSink.logEvent(builder.build());
    }

    private Object onStateFailed(Throwable error) {
        logFailure(deviceId, retriesLeft);

        // Retry with a growing delay before falling back to the regular poll interval
        if (retriesLeft > 0) {
            // With retriesLeft at 3, 2 and 1 the delays are 5000, 10000 and 15000 ms; the fourth
            // failure in a row takes the else branch.
            long delay = (3 - retriesLeft + 1) * 5000;
            --retriesLeft;
            schedulePoll(delay);
        } else {
            retriesLeft = 3;
            // Null tells observers the state is unknown once all retries have failed.
            stateData.postValue(null);
            schedulePoll(150000);
        }

        return null;
    }

    private void logFailure(String deviceId, int retriesLeft) {
        AnalyticsEvent.AnalyticsEventBuilder builder = new AnalyticsEvent.AnalyticsEventBuilder();
        builder.setName("onGotDeviceStateFailed");
        builder.addParam("extraDeviceId", deviceId);
        builder.addParam("extraRetriesLeft", retriesLeft);
        eventSink.logEvent(builder.build());
    }

    public void stop() {
        stopped = true;
        cancelPoll();
    }

    private class PollTask extends TimerTask {
        @Override
        public void run() {
            fetchState();
        }
    }
}
