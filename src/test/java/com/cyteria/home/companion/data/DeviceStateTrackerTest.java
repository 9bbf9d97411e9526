/*
 * Checks that DeviceStateManager's per-device states merge polled backend states, presence events
 * and push messages, using services wired the way initServices wires them. Each test registers
 * devices and states on the backend, passes a loaded device list to onDevicesUpdated, and waits on
 * getStates until a predicate holds. The tests cover pausing, a poller that gets paused while its
 * request is out, status right after pairing, stale states, and a push for a device with no state
 * yet.
 */
package com.cyteria.home.companion.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.ServiceTestBase;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.fcm.DeviceMessage;
import com.cyteria.home.companion.fcm.MessageHandler;
import com.cyteria.home.companion.invite.VoipRegistrar;
import com.cyteria.home.companion.net.ApiResponse;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.pairing.PairingSessionManager;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/** Live device states, from the services built as initServices builds them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStateTrackerTest extends ServiceTestBase {
    private DeviceRepository deviceRepository;
    private PairingSessionManager pairingSession;
    private MessageHandler pushMessaging;
    private DeviceStateTracker deviceStateTracker;
    private DeviceStateManager deviceStateManager;

    /**
     * Built in dependency order: each constructor takes services created on the lines before it,
     * down to the manager, which wraps the tracker.
     */
    @Before
    public void buildDeviceServices() {
        deviceRepository = new DeviceRepository(serverApi);
        pairingSession = new PairingSessionManager(authManager, deviceRepository);
        pushMessaging = new MessageHandler(authManager, new VoipRegistrar(app, authManager, serverApi), accountManager, deviceRepository, analytics);
        deviceStateTracker = new DeviceStateTracker(analytics, authManager, pushMessaging, serverApi, pairingSession, deviceRepository);
        deviceStateManager = new DeviceStateManager(deviceStateTracker);
    }

    @Test
    public void polledStatePresenceAndPushesMerge() {
        AuthUser user = signUp("pam@example.com");
        backend.registerDevice("pam-1", "Kitchen", 1, user.getUid());
        // The state is stamped with the current time so it counts as fresh, unlike quin-2's state
        // 200 s old in the pairing test.
        backend.setDeviceState("pam-1", "monitoring", System.currentTimeMillis());
        backend.addEvent("pam-1", "{\"type\":\"presence\",\"timestamp\":1000,\"presenceDetected\":true}");

        deviceStateManager.onDevicesUpdated(await(deviceRepository.loadDevices(user.getUid(), user.getToken(), true)), true);
        // Waits for both the presence details from the event and the monitoring status, since they
        // may arrive in separate updates.
        DeviceState polled = await(deviceStateManager.getStates(), s -> hasDetails(s.get("pam-1"))
                && "monitoring".equals(s.get("pam-1").getLatestState().getStatus())).get("pam-1").getLatestState();
        assertTrue(polled.getDetailInfo().isPresenceDetected());
        // The status push sets learning, and the unpair push then sets the latest phase. The base
        // state keeps the learning status underneath.
        push("type", "status", "status", "learning");
        push("type", "unpair");

        DeviceStatusHolder holder = await(deviceStateManager.getStates(), s -> "unpair".equals(s.get("pam-1").getLatestState().getPhase())).get("pam-1");
        assertEquals("learning", holder.getBaseState().getStatus());
    }

    @Test
    public void pollingStopsWhilePausedAndFetchesAgainOnResume() throws InterruptedException {
        AuthUser user = signUp("ria@example.com");
        backend.registerDevice("ria-1", "Kitchen", 1, user.getUid());
        backend.setDeviceState("ria-1", "monitoring", System.currentTimeMillis());
        deviceStateManager.onDevicesUpdated(await(deviceRepository.loadDevices(user.getUid(), user.getToken(), true)), true);
        await(deviceStateManager.getStates(), s -> hasState(s.get("ria-1")));

        // While paused, the backend's new status must not reach the states. After 1 s and one
        // round of the looper the status is still monitoring, and resuming fetches learning.
        deviceStateTracker.setPaused(true);
        backend.setDeviceState("ria-1", "learning", System.currentTimeMillis());
        Thread.sleep(1000);
        until(() -> true);
        assertEquals("monitoring", deviceStateManager.getStates().getValue().get("ria-1").getLatestState().getStatus());
        deviceStateTracker.setPaused(false);
        await(deviceStateManager.getStates(), s -> "learning".equals(s.get("ria-1").getLatestState().getStatus()));

        // Paused while its request is out: the answer schedules no further poll.
        List<Long> polls = new CopyOnWriteArrayList<>();
        // Records each delay instead of scheduling, so any poll the answer tries to schedule shows
        // up in polls.
        Timer timer = new Timer(true) {
            @Override
            public void schedule(TimerTask task, long delay) {
                polls.add(delay);
            }
        };
        DeviceStatePoller poller;
        // Holding the backend's lock keeps the first request from being answered until polling has
        // been turned off.
        synchronized (backend) { // the backend answers once the test lets go of it
            poller = new DeviceStatePoller(authManager, serverApi, "ria-1", analytics, true, timer);
            poller.setPollingEnabled(false);
        }
        await(poller.getState());
        assertTrue(polls.isEmpty());
    }

    @Test
    public void aDeviceIsCalibratingRightAfterPairingAndDisconnectedWhenStale() {
        AuthUser user = signUp("quin@example.com");
        // The device has no owner until the pairing code ties it to the signed-in user, which is
        // why the list is awaited until it holds two devices.
        backend.registerDevice("quin-1", "Hall", 1, null);
        backend.registerPairingCode("4711", "quin-1");
        backend.setDeviceState("quin-1", "connected", System.currentTimeMillis());
        backend.registerDevice("quin-2", "Bedroom", 1, user.getUid());
        backend.setDeviceState("quin-2", "monitoring", System.currentTimeMillis() - 200000);

        assertTrue(await(pairingSession.pairDevice("4711")).isSuccess());
        deviceStateManager.onDevicesUpdated(await(deviceRepository.loadDevices(user.getUid(), user.getToken(), true), r -> r.getValue().size() == 2), true);
        Map<String, DeviceStatusHolder> states = await(deviceStateManager.getStates(), s -> hasState(s.get("quin-1")) && hasState(s.get("quin-2")));
        // quin-1 reports connected but shows calibrating right after pairing, and quin-2's state,
        // 200000 ms old, shows as disconnected.
        assertEquals("calibrating", states.get("quin-1").getLatestState().getStatus());
        assertEquals("disconnected", states.get("quin-2").getLatestState().getStatus());
    }

    @Test
    public void aPushForADeviceWithNoStateYetGivesItOne() {
        // The device list is built locally and no one is signed in, so the test first waits only
        // for the holder to exist, without a state.
        ApiResponse devices = new ApiResponse();
        devices.add(new PairedDevice("Hall", "pam-1"));
        // Signed out, the poller gives the device a null state.
        deviceStateManager.onDevicesUpdated(new Result<>(devices), true);
        await(deviceStateManager.getStates(), s -> s.get("pam-1") != null);

        push("type", "status", "status", "monitoring");
        assertEquals("monitoring", await(deviceStateManager.getStates(), s -> hasState(s.get("pam-1"))).get("pam-1").getLatestState().getStatus());
    }

    /**
     * Every push is for pam-1 with the current timestamp, and the arguments are read as key and
     * value pairs; an odd count throws on data[i + 1]. until(() -> true) runs the main looper once
     * so the push is delivered.
     */
    private void push(String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", "pam-1");
        bundle.putString("timestamp", String.valueOf(System.currentTimeMillis()));
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        pushMessaging.accept(DeviceMessage.parse(new RemoteMessage(bundle)));
        until(() -> true);
    }

    /**
     * A holder counts only once it has a latest state, not just an entry in the map.
     */
    private static boolean hasState(DeviceStatusHolder holder) {
        return holder != null && holder.getLatestState() != null;
    }

    /**
     * Requires the latest state to also carry detail info, which the presence event supplies.
     */
    private static boolean hasDetails(DeviceStatusHolder holder) {
        return hasState(holder) && holder.getLatestState().getDetailInfo() != null;
    }
}
