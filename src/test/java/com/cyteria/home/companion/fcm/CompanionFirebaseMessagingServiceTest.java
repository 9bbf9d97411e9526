/*
 * Pushes are fed to the app's messaging service while MainActivity is running or stopped, and the
 * test checks what follows: notifications, the fall dialog, the status row of the device list, and
 * what the backend stores. Each test signs up through the base class. The start helper registers a
 * device on the fake backend and launches the app. It waits until the monitoring tab's first row
 * shows the monitoring status, so every push lands on a settled screen. Notifications are read
 * back from the shadow notification manager under the id computed from "ria-1", so the tests that
 * read one push for that device.
 */
package com.cyteria.home.companion.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.HistoryEvent;
import com.cyteria.home.companion.net.ServerAPI;
import com.cyteria.home.companion.presentation.AppTestBase;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.history.FallHistoryDetailsFragment;
import com.cyteria.home.companion.presentation.multipledevices.MultipleDevicesFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Pushes as the host delivers them to the app's messaging service, in front and away. */
@RunWith(RobolectricTestRunner.class)
public class CompanionFirebaseMessagingServiceTest extends AppTestBase {
    /**
     * Application context shared by the pushes, the string lookups and the system services the
     * assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aFallWhileTheAppIsAwayNotifiesAndOpensTheFallDialog() {
        String uid = signUp("ria@example.com", "secret1");
        // Stores an event whose eventId matches the fall pushed below, which gives the saved
        // reason a stored event to land on and be read back from.
        backend.addEvent("ria-1", "{\"eventId\":\"fall-1\",\"timestamp\":1700000000000,\"status\":\"calling\"}");
        ActivityController<MainActivity> main = start(uid, "ria-1");
        // Stops the activity before the pushes, so they reach the messaging service with no
        // started activity.
        main.pause().stop();

        // The expected text is the status message followed by the push's deviceName in
        // parentheses, here " (Kitchen)".
        push("type", "status", "deviceId", "ria-1", "deviceName", "Kitchen", "status", "disconnected", "timestamp", String.valueOf(System.currentTimeMillis()));
        assertEquals(app.getString(R.string.push_message_status) + " (Kitchen)", notification().extras.getString(Notification.EXTRA_TEXT));
        // The event field is JSON whose payload is itself a JSON string, which is why the inner
        // quotes are escaped twice.
        push("type", "event", "deviceId", "ria-1", "event", "{\"type\":5,\"payload\":\"{\\\"eventId\\\":\\\"fall-1\\\",\\\"deviceId\\\":\\\"ria-1\\\","
                + "\\\"timestamp\\\":1700000000000,\\\"status\\\":\\\"calling\\\"}\"}");
        // The status and fall pushes are both for ria-1 and are read under one id, so the later
        // fall notification is the one found.
        Notification fall = notification();
        assertEquals(app.getString(R.string.one_of_your_devices_has_detected_a_fall), fall.extras.getString(Notification.EXTRA_TEXT));

        // The saved intent is the one the content PendingIntent was built with; handing it to the
        // stopped activity and restarting it stands in for a tap.
        Intent opened = shadowOf(fall.contentIntent).getSavedIntent();
        main.newIntent(opened).start().resume();
        Dialog dialog = dialog(R.id.reportFalseAlarm);
        assertEquals(app.getString(R.string.fall_detected_in_room, "Kitchen"), text(dialog, R.id.fallDetectionTitle));
        // The row's status is compared with the upper-cased fall string, and it is polled because
        // the list updates asynchronously.
        until(() -> app.getString(R.string.fall_detected).toUpperCase().equals(status(tab(main.get(), MultipleDevicesFragment.class))));
        dialog.findViewById(R.id.reportFalseAlarm).performClick();
        // Runs pending main-thread work so that the click's navigation has finished before the top
        // fragment is read.
        idle();

        // Reporting a false alarm is expected to leave the fall details fragment on top, where the
        // reason is entered.
        FallHistoryDetailsFragment details = (FallHistoryDetailsFragment) main.get().fetchTopFragment();
        ((RadioGroup) details.getView().findViewById(R.id.radio_group)).check(R.id.other_radio_button);
        ((TextView) details.getView().findViewById(R.id.otherText)).setText("The cat jumped");
        details.getView().findViewById(R.id.updateBtn).performClick();
        // Waits for the dialog holding eventText before the backend is read, so the read comes
        // after the dialog appears.
        dialog(R.id.eventText);
        // Event 0 is read because ria-1 has only the one stored event.
        HistoryEvent saved = new ServerAPI(backend.getBaseUrl()).getEventHistory(token(), "ria-1", 0, 0, 0, false).join().getEvents().get(0);
        assertEquals("The cat jumped", saved.getReason());
    }

    /**
     * Needs no sign-up: only the notifications are checked, and both are posted straight from the
     * pushes.
     */
    @Test
    public void theOlderOfTwoDevicesNotificationsOpensItsOwnMessage() {
        push("type", "status", "deviceId", "ria-1", "deviceName", "Kitchen", "status", "disconnected", "timestamp", "1");
        push("type", "status", "deviceId", "ria-2", "deviceName", "Hall", "status", "disconnected", "timestamp", "2");
        // Reads the notification under ria-1's id after ria-2's push. Its intent must still carry
        // ria-1's DeviceMessage, so a later device's push does not replace it.
        Intent opened = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals("ria-1", ((DeviceMessage) opened.getSerializableExtra("EXTRA_DEVICE_STATUS_ITEM")).getDeviceId());
    }

    @Test
    public void theLegalPageShowsAgainBackFromAFallOpenedOverIt() {
        ActivityController<MainActivity> main = start(signUp("lea@example.com", "secret1"), "ria-1");
        ((BottomNavigationView) main.get().findViewById(R.id.bottomBar)).setSelectedItemId(R.id.bottom_bar_more);
        // The More tab fills in asynchronously, so the legal entry is polled for before it is
        // clicked.
        until(() -> main.get().findViewById(R.id.layoutLegal) != null);
        main.get().findViewById(R.id.layoutLegal).performClick();
        main.pause().stop();

        push("type", "event", "deviceId", "ria-1", "event", "{\"type\":5,\"payload\":\"{\\\"eventId\\\":\\\"fall-2\\\",\\\"deviceId\\\":\\\"ria-1\\\","
                + "\\\"timestamp\\\":1700000000000,\\\"status\\\":\\\"calling\\\"}\"}");
        main.newIntent(shadowOf(notification().contentIntent).getSavedIntent()).start().resume();
        dialog(R.id.reportFalseAlarm).findViewById(R.id.reportFalseAlarm).performClick();
        idle();
        // Back from the fall details should return to the legal page that was open when the app
        // was stopped.
        main.get().onBackPressed();
        ViewGroup legal = (ViewGroup) main.get().fetchTopFragment().getView();
        // The legal fragment's first child is a WebView, and its last loaded URL shows the EULA
        // page came back.
        assertEquals("file:///android_asset/eula.html", shadowOf((WebView) legal.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void stateAndUnpairMessagesUpdateTheDeviceList() {
        String uid = signUp("sam@example.com", "secret1");
        MultipleDevicesFragment tab = tab(start(uid, "sam-1").get(), MultipleDevicesFragment.class);

        // A state push carries its own status and timestamp in the event JSON; the row must come
        // to show the learning text.
        push("type", "state", "deviceId", "sam-1", "event", "{\"status\":\"learning\",\"timestamp\":" + System.currentTimeMillis() + "}");
        until(() -> app.getString(R.string.home_status_learning).equals(status(tab)));
        // Another caregiver's device by now.
        backend.registerDevice("sam-1", "Kitchen", 1, null);
        // The unpair arrives after the device has been re-registered with no owner, and the list
        // must then show its empty state.
        push("type", "unpair", "deviceId", "sam-1", "deviceName", "Kitchen", "timestamp", String.valueOf(System.currentTimeMillis()));
        until(() -> tab.getView().findViewById(R.id.emptyStateLayout).getVisibility() == View.VISIBLE);
        // Counts every notification, so neither the state push nor the unpair push posted one.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void aNewTokenUpdatesTheProfile() {
        String uid = signUp("tia@example.com", "secret1");
        start(uid, "tia-1");

        // Delivers a new-token intent to a fresh messaging service instance, as the host does when
        // the push token changes.
        Robolectric.buildService(CompanionFirebaseMessagingService.class, new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, "token-2")).create().startCommand(0, 1);
        ServerAPI api = new ServerAPI(backend.getBaseUrl());
        // Polls the stored caregiver profile, because the token update reaches the backend
        // asynchronously.
        until(() -> "token-2".equals(api.getCareGiver(uid, token()).join().getProfile().pushToken));
    }

    /**
     * The app of the user with a monitoring device, its device shown on the monitoring tab.
     */
    private ActivityController<MainActivity> start(String uid, String deviceId) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The device is owned by uid, so it shows on that user's monitoring tab.
        backend.registerDevice(deviceId, "Kitchen", 1, uid);
        backend.setDeviceState(deviceId, "monitoring", System.currentTimeMillis());
        // setup runs the activity from create through resume, from the package's launch intent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Both the tab and its first row must exist, and the row must show monitoring, before the
        // helper returns.
        until(() -> tab(main.get(), MultipleDevicesFragment.class) != null
                && app.getString(R.string.home_status_monitoring).equals(status(tab(main.get(), MultipleDevicesFragment.class))));
        return main;
    }

    private static String status(MultipleDevicesFragment tab) {
        // The row at position 0 may not be bound yet; returning null instead of failing lets until
        // keep polling.
        RecyclerView.ViewHolder row = ((RecyclerView) tab.getView().findViewById(R.id.list)).findViewHolderForAdapterPosition(0);
        return row != null ? text(row.itemView, R.id.status) : null;
    }

    private Notification notification() {
        // The notification id is the hashCode of the device id string "ria-1".
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("ria-1".hashCode());
    }
}
