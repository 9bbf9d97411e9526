/*
 * Launches MainActivity from the launcher with accounts, devices, states and events prepared on
 * the backend, then waits with until for the monitoring tab's list to show them. Most tests build
 * the tab through monitoringTab, which registers one device for a new account, stamps its state a
 * given age in the past and waits for the first row's status. Later changes arrive as pushes given
 * to the messaging service, and tests then wait for rows, child fragments or dialogs to react. row
 * and rowText read only adapter position 0, so tests with two devices search the list's children
 * directly.
 */
package com.cyteria.home.companion.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cyteria.home.companion.config.ArenaConfig;
import com.cyteria.home.companion.config.DeviceConfigUpdate;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.DeviceGroupUpdate;
import com.cyteria.home.companion.net.ServerAPI;
import com.cyteria.home.companion.presentation.home.HomeFragment;
import com.cyteria.home.companion.presentation.legal.EulaFragment;
import com.cyteria.home.companion.presentation.multipledevices.MultipleDevicesFragment;
import com.cyteria.home.companion.presentation.pairing.PairingActivity;
import com.cyteria.home.companion.presentation.roomoccupancy.RoomOccupancyFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app's start from the launcher, signed out and signed in, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {
    @Test
    public void firstStartShowsTheEula() {
        IntroActivity intro = intro(launch());
        assertTrue(intro.getSupportFragmentManager().findFragmentById(R.id.contentIntro) instanceof EulaFragment);
    }

    @Test
    public void signedInStartShowsTheMonitoringTab() {
        // signUp returns the new uid, so dev1 is registered to the account being signed in.
        backend.registerDevice("dev1", "Kitchen", 1, signUp("ann@example.com", "secret1"));
        backend.setDeviceState("dev1", "monitoring", System.currentTimeMillis());

        MainActivity main = launchSignedIn();
        // Waits for the adapter to hold the single device before checking which bottom tab is
        // selected.
        until(() -> devicesShown(main) == 1);
        BottomNavigationView bottomBar = main.findViewById(R.id.bottomBar);
        assertEquals(R.id.bottom_bar_monitoring, bottomBar.getSelectedItemId());
    }

    @Test
    public void aDisconnectedDeviceOpensItsStatusAndLearnMoreWhoseSupportOpensTheSupportTab() {
        // The state says monitoring but is 200000 ms old, and the row is expected to show not
        // monitoring.
        MultipleDevicesFragment tab = monitoringTab("bea@example.com", "bea-1", "monitoring", 200000);
        assertEquals(string(R.string.home_status_not_monitoring), rowText(tab, R.id.status));

        openDevice(tab);
        HomeFragment home = (HomeFragment) tab.getChildFragmentManager().findFragmentByTag("HomeFragment");
        // The status text is filled after the fragment's view exists, so both are waited for.
        until(() -> home.getView() != null && string(R.string.status_not_monitoring).equals(text(home.getView(), R.id.statusText)));
        home.getView().findViewById(R.id.btnLearnMore).performClick();
        Dialog learnMore = ShadowDialog.getLatestDialog();
        assertTrue(learnMore.isShowing());
        learnMore.findViewById(R.id.supportBtn).performClick();
        // Support must close the Learn More dialog and then switch the bottom bar to the Support
        // tab.
        assertFalse(learnMore.isShowing());
        BottomNavigationView bottomBar = tab.getActivity().findViewById(R.id.bottomBar);
        until(() -> bottomBar.getSelectedItemId() == R.id.bottom_bar_support);
    }

    @Test
    public void aDeviceWithNoStateYetShowsABlankRowThatOpensNothing() {
        // The first account's fin-1 is shown; fin-2 joins the same account after the list loaded.
        MultipleDevicesFragment tab = monitoringTab("fin@example.com", "fin-1", "monitoring", 200000);
        backend.registerDevice("fin-2", "Hall", 1, FirebaseAuth.getInstance().getCurrentUser().getUid());
        // A fall of the new device comes before any status of it.
        backend.addEvent("fin-2", "{\"eventId\":\"f\",\"type\":\"fall\",\"timestamp\":1}");
        // A pair or unpair push has the list fetched again; the new device reports no state.
        push("type", "unpair", "deviceId", "fin-1", "timestamp", String.valueOf(System.currentTimeMillis()));
        // Two rows are expected, fin-1 and fin-2, and the row order is not relied on.
        RecyclerView list = tab.getView().findViewById(R.id.list);
        until(() -> list.getChildCount() == 2 && deviceState(tab.getActivity(), "fin-2") != null);
        // The blank row is the one with an empty name, whichever position it holds.
        View blank = text(list.getChildAt(0), R.id.name).isEmpty() ? list.getChildAt(0) : list.getChildAt(1);
        assertEquals("", text(blank, R.id.name));
        assertEquals(View.GONE, blank.findViewById(R.id.arrow).getVisibility());
        blank.findViewById(R.id.view).performClick();
        idle();
        // Tapping the blank row must add no entry to the tab's back stack.
        assertEquals(0, tab.getChildFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aLearningDeviceShowsLearningUntilAPushSaysItMonitors() {
        // An age of 0 makes the learning state current.
        MultipleDevicesFragment tab = monitoringTab("cal@example.com", "cal-1", "learning", 0);
        assertEquals(string(R.string.home_status_learning), rowText(tab, R.id.status));

        openDevice(tab);
        Fragment learning = tab.getChildFragmentManager().findFragmentByTag("RoomLearningFragment");
        learning.getView().findViewById(R.id.readMoreBtn).performClick();
        Dialog readMore = ShadowDialog.getLatestDialog();
        assertTrue(readMore.isShowing());
        push("type", "status", "deviceId", "cal-1", "status", "monitoring", "timestamp", String.valueOf(System.currentTimeMillis()));
        // One status push must close the dialog, pop the device screen back to the list and update
        // the row, all without posting a notification.
        until(() -> !readMore.isShowing() && tab.getChildFragmentManager().getBackStackEntryCount() == 0
                && string(R.string.home_status_monitoring).equals(rowText(tab, R.id.status)));
        assertEquals(0, shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void theTargetsViewShowsTheRoomFromTheDevicesConfigAndPresence() {
        String uid = signUp("dee@example.com", "secret1");
        backend.registerDevice("dee-1", "Kitchen", 1, uid);
        // A presence event with one tracked target, sent before any state exists for the device.
        backend.addEvent("dee-1", "{\"type\":\"presence\",\"timestamp\":1000,\"presenceDetected\":true,"
                + "\"trackerTargets\":[{\"xPosCm\":50,\"yPosCm\":120,\"posture\":1}]}");
        ServerAPI api = new ServerAPI(backend.getBaseUrl());
        DeviceConfigUpdate config = new DeviceConfigUpdate();
        // The expected 4.0 x 5.0 room matches the spans of the first four arguments: -2 to 2 and 0
        // to 5.
        config.setArena(new ArenaConfig(-2, 2, 0, 5, 0, 1.8, 2, 0));
        api.updateDeviceConfig(token(), "dee-1", config).join();
        api.updateDeviceGroup(token(), "home-" + uid, new DeviceGroupUpdate("Grandma's flat", null, null)).join();
        // A null email reuses the account already signed up and only sets the state.
        MultipleDevicesFragment tab = monitoringTab(null, "dee-1", "monitoring", 0);
        // The group's name and the presence come by their own requests, beside the devices' states.
        until(() -> "Grandma's flat".equals(text(tab.getView(), R.id.groupName))
                && string(R.string.home_status_presence).equals(rowText(tab, R.id.status)));

        for (int i = 0; i < 10; i++) {
            tab.getView().findViewById(R.id.homeIcon).performClick();
        }
        openDevice(tab);
        RoomOccupancyFragment occupancy = (RoomOccupancyFragment) tab.getChildFragmentManager().findFragmentByTag("RoomOccupancyFragment");
        until(() -> occupancy.getView() != null && "Room size: 4.0 x 5.0 M".equals(text(occupancy.getView(), R.id.roomSize)));
        assertEquals(string(R.string.home_status_presence), text(occupancy.getView(), R.id.status));
        // The event's payload is itself a JSON string; presenceDetected false must turn the status
        // to vacant.
        push("type", "event", "deviceId", "dee-1", "event", "{\"type\":4,\"payload\":\"{\\\"presenceDetected\\\":false,\\\"timestamp\\\":2000}\"}");
        until(() -> string(R.string.home_status_vacant).equals(text(occupancy.getView(), R.id.status)));

        // A double tap on the room card opens the room size dialog.
        doubleTap(occupancy.getView().findViewById(R.id.roomCardView));
        Dialog roomSize = ShadowDialog.getLatestDialog();
        ((EditText) roomSize.findViewById(R.id.arenaWidth)).setText("2.5");
        ((EditText) roomSize.findViewById(R.id.arenaHeight)).setText(".");
        // A height of "." is not a number, so Save must stay disabled.
        assertFalse(roomSize.findViewById(R.id.save).isEnabled());
        ((EditText) roomSize.findViewById(R.id.arenaHeight)).setText("3");
        roomSize.findViewById(R.id.save).performClick();
        // Saving updates the shown size at once, with no wait on the backend.
        assertEquals("Room size: 2.5 x 3.0 M", text(occupancy.getView(), R.id.roomSize));
    }

    @Test
    public void withNoDevicesTheEmptyStateOpensPairing() {
        signUp("eve@example.com", "secret1");
        MainActivity main = launch();
        // With no devices, the tab shows its empty state instead of rows.
        until(() -> monitoringTab(main) != null && monitoringTab(main).getView().findViewById(R.id.emptyStateLayout).getVisibility() == View.VISIBLE);
        monitoringTab(main).getView().findViewById(R.id.addDeviceEmptyStateBtn).performClick();
        assertEquals(PairingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The monitoring tab of a new account (none if email is null) with one device, its state reported
     * age ms ago.
     */
    private static MultipleDevicesFragment monitoringTab(String email, String deviceId, String status, long age) {
        // Only a given email makes a new account and registers the device to it.
        if (email != null) {
            backend.registerDevice(deviceId, "Kitchen", 1, signUp(email, "secret1"));
        }
        // The state's timestamp is set age ms before now.
        backend.setDeviceState(deviceId, status, System.currentTimeMillis() - age);
        MainActivity main = launchSignedIn();
        // Waits until the first row exists and its status text is non-empty, which means the
        // device's state has arrived.
        until(() -> monitoringTab(main) != null && rowText(monitoringTab(main), R.id.status) != null
                && !rowText(monitoringTab(main), R.id.status).isEmpty());
        return monitoringTab(main);
    }

    private static MultipleDevicesFragment monitoringTab(MainActivity main) {
        return tab(main, MultipleDevicesFragment.class);
    }

    private static View row(MultipleDevicesFragment tab) {
        RecyclerView list = tab.getView().findViewById(R.id.list);
        // Null until position 0 has been laid out.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        return holder != null ? holder.itemView : null;
    }

    private static String rowText(MultipleDevicesFragment tab, int id) {
        View row = row(tab);
        return row != null ? text(row, id) : null;
    }

    private static void openDevice(MultipleDevicesFragment tab) {
        // Idling before the click lets pending layout settle, and idling after it commits the
        // fragment transaction the click queued.
        idle();
        row(tab).findViewById(R.id.view).performClick();
        idle();
    }

    private static void doubleTap(View view) {
        // Two taps 100 ms apart, each lifting 10 ms after it went down, at point (10, 10) in the
        // view.
        long time = SystemClock.uptimeMillis();
        for (long at : new long[]{time, time + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }

    private static int devicesShown(MainActivity main) {
        MultipleDevicesFragment tab = monitoringTab(main);
        // Zero until the monitoring tab exists, so until can poll this before the tab is shown.
        if (tab != null) {
            RecyclerView list = tab.getView().findViewById(R.id.list);
            return list.getAdapter().getItemCount();
        }
        return 0;
    }
}
