/*
 * Invite and cancel pushes run through the messaging service, the CallService started from the
 * host's service queue, and the IncomingCallActivity it opens. Helpers share state in fields: ring
 * sets the service, followScreen builds the screen once and passes later intents to it, and
 * startId numbers every start command. A test must call ring, or a helper that calls it, before
 * deliver, send or call, since those read service. Notification actions and PendingIntents are
 * sent the way the host would, and each resulting start intent is handed to the running service by
 * deliver.
 */
package com.cyteria.home.companion.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyteria.home.companion.fcm.CompanionFirebaseMessagingService;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.ServerAPI;
import com.cyteria.home.companion.presentation.AppTestBase;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.calls.CallEndedDialog;
import com.cyteria.home.companion.presentation.calls.IncomingCallActivity;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;
import com.cyteria.home.companion.presentation.dialog.SuccessDialog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.twilio.voice.Call;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Calls from the device: the push delivered to the messaging service, the CallService the invite queue
 * starts and the call screen it opens, run as the host runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by ring; deliver, send and call all read it.
     */
    private ServiceController<CallService> service;
    /**
     * Null until the first followScreen; later screen intents go to this same activity.
     */
    private ActivityController<IncomingCallActivity> screen;
    /**
     * Raised before every start command, so each one the service receives has a new id.
     */
    private int startId;

    @Before
    public void deviceOfTheSignedInCaregiver() {
        // dev1 is named Kitchen and owned by the signed-up caregiver; message() sends from
        // client:dev1, which is where "Kitchen" in the titles comes from.
        backend.registerDevice("dev1", "Kitchen", 1, signUp("ann@example.com", "secret1"));
    }

    @Test
    public void invitePushRingsShowingTheDeviceAndTheScreenDeclines() {
        ring("CA1");
        // The pool sits in the service's private soundPlayer field and is reached by reflection.
        SoundPool sounds = ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "soundPlayer"), "soundPool");
        // Reports the ringtone as loaded before checking that it was played, so the assertion
        // covers play after the load callback.
        shadowOf(sounds).notifyResourceLoaded(R.raw.incoming, true);
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.incoming));
        TextView title = screen.get().findViewById(R.id.tvTitle);
        until(() -> "Kitchen".equals(title.getText().toString()));
        Notification ringing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Incoming call from Kitchen", ringing.extras.getString(Notification.EXTRA_TEXT));
        // Action 0 is Decline and action 1 is Accept; the other tests pick actions by these
        // indexes.
        assertEquals("Decline", ringing.actions[0].title);
        assertEquals("Accept", ringing.actions[1].title);

        screen.get().findViewById(R.id.btnHangUp).performClick();
        // Hang-up makes the service send the screen a new intent, and that intent is what finishes
        // it.
        followScreen();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void callScreenAcceptsTimesMutesHoldsSpeaksAndHangsUp() throws PendingIntent.CanceledException {
        ring("CA1");
        screen.get().findViewById(R.id.btnAccept).performClick();
        followScreen();
        TextView duration = screen.get().findViewById(R.id.tvCallDuration);
        // The timer is running once the duration has moved off 00:00.
        until(() -> !duration.getText().toString().equals("00:00"));
        // The call's notification, tapped, shows the same screen again.
        shadowOf(service.get()).getLastForegroundNotification().contentIntent.send();
        followScreen();

        screen.get().findViewById(R.id.btnSpeaker).performClick();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        // call() reads the live Call out of the service, so the hold and mute clicks are checked
        // on the call itself.
        assertFalse(call().isOnHold());
        screen.get().findViewById(R.id.btnHoldCall).performClick();
        assertTrue(call().isOnHold());
        screen.get().findViewById(R.id.btnMute).performClick();
        assertTrue(call().isMuted());

        screen.get().findViewById(R.id.btnHangUp).performClick();
        followScreen();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CallEndedDialog);
        ShadowAudioManager focus = shadowOf(audio);
        // The focus abandoned on hang-up must be the very request made when the call began.
        assertSame(focus.getLastAudioFocusRequest().audioFocusRequest, focus.getLastAbandonedAudioFocusRequest());
        String ended = duration.getText().toString();
        long later = System.currentTimeMillis() + 1500;
        // Waits more than a second of wall time; an unchanged duration afterwards shows the timer
        // stopped at hang-up.
        until(() -> System.currentTimeMillis() > later);
        assertEquals(ended, duration.getText().toString());
    }

    @Test
    public void declineLeftFromTheRingingKeepsTheEndedCallsDialog() {
        ring("CA1");
        // Both actions are captured while ringing, before the notification changes, so they can be
        // sent late.
        PendingIntent decline = shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent;
        PendingIntent accept = shadowOf(service.get()).getLastForegroundNotification().actions[1].actionIntent;
        screen.get().findViewById(R.id.btnAccept).performClick();
        followScreen();
        screen.get().findViewById(R.id.btnHangUp).performClick();
        followScreen();
        // The ringing's Decline, come late, finds no call.
        send(decline);
        followScreen();
        assertFalse(screen.get().isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof CallEndedDialog);
        // Nor does its Accept: the call's notification goes again.
        until(() -> shadowOf(service.get()).isForegroundStopped());
        send(accept);
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        until(() -> shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void serviceThatOutlivesACallStopsAfterTheNext() {
        // The service from the first call is kept, so later invites reach it through deliver
        // instead of a new ring.
        hangUpAnAcceptedCall();
        until(() -> shadowOf(service.get()).isStoppedBySelf());
        push("twilio.voice.call", "CA2");
        deliver();
        // Declines CA2 from its notification.
        send(shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent);
        until(() -> shadowOf(service.get()).isForegroundStopped());
        // Declined, and then missed, a call leaves the kept service free to ring for the next.
        push("twilio.voice.call", "CA3");
        deliver();
        push("twilio.voice.cancel", "CA3");
        deliver();
        // CA3 is cancelled while ringing and becomes a missed call; CA4 must then be taken up as
        // the active call.
        until(() -> missedCalls() != null);
        push("twilio.voice.call", "CA4");
        deliver();
        assertEquals("CA4", ((CallManager) ReflectionHelpers.getField(service.get(), "activeCall")).getInviteSid());
    }

    @Test
    public void declineFromTheNotificationEndsTheRinging() {
        ring("CA1");
        // Sends the Decline action, then hands its start intent to the service.
        send(shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent);
        followScreen();
        assertTrue(screen.get().isFinishing());
        until(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void endedCallsResolutionIsSavedFromTheSummary() {
        // Stores CA1 as an event of dev1, so the resolution has an event to update and the summary
        // reports success.
        backend.addEvent("dev1", "{\"eventId\":\"CA1\",\"type\":\"call\",\"timestamp\":1}");
        assertEquals("Thank you", resolveAfterACall());
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void summaryTellsOfAResolutionNotSaved() {
        // With no stored event for CA1 the save fails and the summary's heading reads Error.
        assertEquals("Error", resolveAfterACall());
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        assertFalse(screen.get().isFinishing());
        // After the error is dismissed, the screen stays open with its OK button still visible.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.ok_btn).getVisibility());
    }

    @Test
    public void feedbackSentAfterACallIsStoredBeforeTheThanks() {
        backend.addEvent("dev1", "{\"eventId\":\"CA1\",\"type\":\"call\",\"timestamp\":1}");
        Dialog ended = hangUpAnAcceptedCall();
        // Send stays disabled until an option is picked.
        assertFalse(ended.findViewById(R.id.btnSend).isEnabled());
        ((RadioGroup) ended.findViewById(R.id.radio_group)).getChildAt(1).performClick();
        ended.findViewById(R.id.btnSend).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof SuccessDialog);
        assertEquals("Thank you", text(ShadowDialog.getLatestDialog(), androidx.loader.R.id.title));
        // Picking the second option stores the resolution Pet on the only event of dev1.
        assertEquals("Pet", new ServerAPI(backend.getBaseUrl()).getEventHistory(token(), "dev1", 0, 0, 0, false)
                .join().getEvents().get(0).getResolution());
    }

    @Test
    public void feedbackNotStoredKeepsTheDialogAndTellsOfTheError() {
        Dialog ended = hangUpAnAcceptedCall();
        ((RadioGroup) ended.findViewById(R.id.radio_group)).getChildAt(1).performClick();
        ended.findViewById(R.id.btnSend).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog);
        // After a failed save the ended dialog stays open with Send enabled again.
        assertTrue(ended.isShowing());
        assertTrue(ended.findViewById(R.id.btnSend).isEnabled());
    }

    @Test
    public void cancelledInviteLeavesAMissedCallThatOpensTheApp() throws PendingIntent.CanceledException {
        ring("CA1");
        push("twilio.voice.cancel", "CA1");
        deliver();
        // The missed call is posted asynchronously, so it is polled for.
        until(() -> missedCalls() != null);
        assertEquals("Missed call (Kitchen)", missedCalls().extras.getString(Notification.EXTRA_TEXT));
        // Missed calls are counted by device name; the value is compared as a double with no
        // tolerance.
        assertEquals(1.0, new MissedCallStore(app).loadMissedCalls().get("Kitchen"), 0);

        missedCalls().contentIntent.send();
        idle();
        // Opening the notification clears the store, and loading afterwards returns null.
        assertNull(new MissedCallStore(app).loadMissedCalls());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelOfAnotherCallLeavesTheRingingOne() {
        ring("CA1");
        push("twilio.voice.cancel", "CA2");
        deliver();
        // Runs pending work so that a late missed call would already be posted before its absence
        // is checked.
        idle();
        assertNull(missedCalls());
    }

    @Test
    public void inviteCancelledWithinTheDebounceIsOnlyAMissedCall() {
        Intent invite = message("twilio.voice.call", "CA1");
        // Invite and cancel reach one messaging service instance with start ids 1 and 2, with no
        // waiting between them.
        Robolectric.buildService(CompanionFirebaseMessagingService.class, invite).create().startCommand(0, 1)
                .withIntent(message("twilio.voice.cancel", "CA1")).startCommand(0, 2);
        until(() -> missedCalls() != null);
        // No service start is recorded, so the invite never reached CallService.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** A call accepted from the notification and hung up on the screen; the dialog that it ended. */
    private Dialog hangUpAnAcceptedCall() {
        ring("CA1");
        // Accepts through the notification's action 1 instead of the screen.
        send(shadowOf(service.get()).getLastForegroundNotification().actions[1].actionIntent);
        followScreen();
        screen.get().findViewById(R.id.btnHangUp).performClick();
        followScreen();
        // The latest dialog is the one the hang-up opened.
        return ShadowDialog.getLatestDialog();
    }

    /** After a call, the summary's first answer sent; the feedback's heading. */
    private String resolveAfterACall() {
        // Done on the ended dialog moves the screen on to the summary, whose options are polled
        // for.
        hangUpAnAcceptedCall().findViewById(R.id.btnDone).performClick();
        until(() -> screen.get().findViewById(R.id.radio_group) != null);
        RadioGroup options = screen.get().findViewById(R.id.radio_group);
        options.getChildAt(0).performClick();
        screen.get().findViewById(R.id.ok_btn).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof SuccessDialog);
        // Returns the heading of the dialog shown after the save, Thank you or Error.
        return text(ShadowDialog.getLatestDialog(), androidx.loader.R.id.title);
    }

    /** Pushes an invite; runs the CallService the invite queue starts, bound to the call screen it opens. */
    private void ring(String callSid) {
        push("twilio.voice.call", callSid);
        // Builds the service from the invite queue's start intent, with the next start id.
        service = Robolectric.buildService(CallService.class, nextStartedService()).create().startCommand(0, ++startId);
        // Registers this instance's binder, so the screen's bindService reaches the same service
        // the test drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallService.class), service.get().onBind(null));
        followScreen();
    }

    private void push(String type, String callSid) {
        // Each push goes to a fresh messaging service instance with start id 1.
        Robolectric.buildService(CompanionFirebaseMessagingService.class, message(type, callSid)).create().startCommand(0, 1);
    }

    /** A call push from the device dev1, as the messaging service receives it. */
    private static Intent message(String type, String callSid) {
        // The from and to fields name dev1 and ann, the device registered in the setup.
        return new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra("twi_message_type", type)
                .putExtra("twi_call_sid", callSid).putExtra("twi_from", "client:dev1").putExtra("twi_to", "client:ann");
    }

    private Notification missedCalls() {
        // Missed calls are posted under id 101.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    private void send(PendingIntent intent) {
        try {
            // Sending the PendingIntent records a start intent, which deliver then hands to the
            // service.
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            // Rethrown as an assertion failure, so callers need not declare the checked exception.
            throw new AssertionError(e);
        }
        deliver();
    }

    /** The next start command the host gives the running CallService. */
    private void deliver() {
        // Replaces the service's intent with the next queued one and starts it again with a new
        // id.
        service.withIntent(nextStartedService()).startCommand(0, ++startId);
    }

    /** The host records the call screen's binding among the started services: it has no action. */
    private Intent nextStartedService() {
        // The array cell lets the lambda keep the intent it polled.
        Intent[] next = new Intent[1];
        // Each poll takes an intent off the queue; any without an action, such as the binding
        // record, is dropped and polling goes on.
        until(() -> (next[0] = shadowOf(app).getNextStartedService()) != null && next[0].getAction() != null);
        return next[0];
    }

    /** Waits for the call screen the service starts: a new activity, or new intents to the open one. */
    private void followScreen() {
        // Waits for at least one activity start, then takes every queued one in order.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (screen == null) {
                // The first intent builds the screen; each later one is passed as a new intent to
                // that same activity.
                screen = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
            } else {
                screen.newIntent(intent);
            }
        }
    }

    private Call call() {
        CallManager manager = ReflectionHelpers.getField(service.get(), "activeCall");
        // Null while the service holds no CallManager; otherwise the Call in that manager's
        // private field.
        return manager == null ? null : ReflectionHelpers.getField(manager, "call");
    }
}
