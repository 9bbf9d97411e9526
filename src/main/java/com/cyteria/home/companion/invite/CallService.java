/*
 * Runs one incoming voice call at a time as a foreground service. Start intents carry one of three
 * actions. An invite with state 0 creates a CallManager, starts the ring, shows the call
 * notification and opens the call screen. An invite with state -1 ends a matching ringing call
 * and, if the call never connected, shows a missed-call notification named after the device loaded
 * from the repository. CallManager reports back through onCallConnected, onCallDisconnected and
 * onCallConnectFailure, and the call screen drives the call through the bound CallBinder.
 * activeCall is the shared state, and endCallAndStop stops the service one second after the call
 * is no longer live.
 */
package com.cyteria.home.companion.invite;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.analytics.AnalyticsEvent.AnalyticsEventBuilder;
import com.cyteria.home.companion.data.Device;
import com.cyteria.home.companion.data.DeviceRepository;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.model.DeviceEntry;
import com.cyteria.home.companion.presentation.calls.IncomingCallActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CallService extends Service implements CallManager.CallEvents {
    /**
     * Null when no call is in progress. A second invite that arrives while it is set is rejected,
     * and the end paths set it back to null.
     */
    private CallManager activeCall;
    private CallSoundPlayer soundPlayer;
    /**
     * Set once the repository lookup in fetchDeviceName succeeds; until then the notification
     * shows the caller id instead.
     */
    private String deviceName;
    /**
     * Proximity wake lock held while a call is connected; null where the device does not support
     * that level.
     */
    private WakeLock wakeLock;
    /**
     * Non-null only while a delayed stop is pending, which keeps endCallAndStop from scheduling a
     * second stop.
     */
    private Timer timer;
    private AnalyticsTracker analytics;
    /**
     * Read again on each start command, then put into the call screen intent and used by
     * fetchDeviceName.
     */
    private FirebaseUser currentUser;
    private DeviceRepository repository;
    private CallBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        analytics = new AnalyticsTracker(this);
        soundPlayer = new CallSoundPlayer(this);
        binder = new CallBinder();
        wakeLock = createWakeLock();
        // The repository comes from the application object. When it stays null, both device-name
        // lookups are skipped and missed calls show the generic name.
        if (getApplicationContext() != null) {
            repository = ((CyteriaHomeCompanionApplication)getApplicationContext()).getDeviceRepository();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        soundPlayer.release();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        activeCall = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read on each start, so an intent that arrives after sign-out is ignored.
        currentUser = FirebaseAuth.getInstance().getCurrentUser();

        // Intents are handled only when they have an action and a user is signed in; anything else
        // falls through to the default Service result. Handled intents return START_NOT_STICKY, so
        // the system does not restart the service after killing it unless intents are pending.
        if (intent != null && intent.getAction() != null && currentUser != null) {
            switch (intent.getAction()) {
                case "ACTION_HANDLE_INVITE":
                    // A cancelled invite also arrives through this action; handleInvite tells the
                    // two apart by the invite's state.
                    Invite invite = intent.getParcelableExtra("CALL_INVITE");
                    handleInvite(invite);
                    break;
                case "ACTION_ACCEPT_INVITE":
                    acceptCall();
                    break;
                case "ACTION_DECLINE_INVITE":
                    declineCall();
                    break;
                default:
                    break;
            }
            return START_NOT_STICKY;
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    /**
     * State 0 is a new invite and state -1 a cancelled one; other states are ignored. Only one
     * call is kept: while activeCall is set, a new invite is rejected at once, and a cancellation
     * counts only if its sid matches the stored call and that call is not active.
     */
    private void handleInvite(Invite invite) {
        if (invite.getState() == 0) {
            if (activeCall == null) {
                activeCall = new CallManager(this, invite, analytics);
                activeCall.setListener(this);
                // Logging and the notification run after activeCall is set because both read it.
                // Call state 0 makes refreshNotification draw the ringing form with Accept and
                // Decline.
                soundPlayer.playIncomingRing();
                logIncomingCall();
                refreshNotification();
                startCallActivity(null);
            } else {
                invite.reject(this);
            }
        } else if (invite.getState() == -1) {
            if (activeCall != null && isActiveIncomingCall(invite)) {
                soundPlayer.stopRing();
                // Logged before clearInvite and before activeCall is nulled, because the event
                // reads the sid and caller from activeCall.
                logMissedCall();
                activeCall.clearInvite();
                // Runs while activeCall is still set, so the intent carries the call's state and
                // connect time.
                startCallActivity(null);
                // A connect time above zero means the call had connected, so no missed call is
                // shown. Otherwise the missed-call path first looks up the device name.
                // fetchDeviceNameAndFinish reads the caller id synchronously, so it still has it
                // after activeCall is nulled below.
                if (activeCall.getConnectTime() > 0) {
                    endCallAndStop();
                } else {
                    fetchDeviceNameAndFinish();
                }
                // Ended: a service kept by the call screen takes the next invite.
                activeCall = null;
            }
        }
    }

    /**
     * getIdToken(false) reuses the cached Firebase token unless it has expired. The repository
     * LiveData is observed forever, and the observer removes itself on its first value, so only
     * one result is used. Each branch that finishes shows a notification, falling back to
     * "Device", and then calls endCallAndStop; activeCall is already null by then, so the delayed
     * stop is scheduled.
     */
    private void fetchDeviceNameAndFinish() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String from = getCallerId();
        // without a repository, user or caller id show a generic missed call and clear
        if (repository == null || user == null || from == null) {
            showMissedCallNotification("Device");
            endCallAndStop();
            return;
        }
        Task<GetTokenResult> task = user.getIdToken(false);
        task.addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (!task.isSuccessful() || task.getResult() == null || task.getResult().getToken() == null) {
                    // show a missed call and clear
                    showMissedCallNotification("Device");
                    endCallAndStop();
                    return;
                }

                LiveData<Result<Device>> data = (LiveData) repository.loadDevice(user.getUid(), task.getResult().getToken(), from);
                data.observeForever(new Observer<Result<Device>>() {
                    @Override
                    public void onChanged(Result<Device> deviceResult) {
                        onDeviceResult(deviceResult);
                    }

                    public void onDeviceResult(Result<Device> deviceResult) {
                        data.removeObserver(this);
                        if (deviceResult != null && deviceResult.getValue() != null && deviceResult.getValue().getName() != null) {
                            showMissedCallNotification(deviceResult.getValue().getName());
                        } else {
                            showMissedCallNotification("Device");
                        }
                        endCallAndStop();
                    }
                });
            }
        });


    }

    /**
     * A fresh notifier on each call, which also adds one to the stored count for this name.
     */
    private void showMissedCallNotification(String deviceName) {
        MissedCallNotifier notifier = new MissedCallNotifier();
        notifier.showMissedCall(this, deviceName);
    }

    /*
    Shows the call notification and keeps the service in the foreground.
     */
    private void showOngoingNotification(boolean isIncoming) {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Tapping the notification opens the call screen with the current call extras.
        // FLAG_UPDATE_CURRENT with request code 0 makes each redraw replace the extras of the
        // earlier PendingIntent.
        Intent startIntent = buildCallIntent(null);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // create notification channel for android 8 and above
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Re-creating an existing channel leaves its importance unchanged, so each redraw can
            // call this.
            NotificationChannel notificationChannel = new NotificationChannel("cyteriaHomeOngoingCallChannelId", "Cyteria HOME",
                    NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "cyteriaHomeOngoingCallChannelId");
        mBuilder.setSmallIcon(R.drawable.support_icon);
        //noinspection deprecation
        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon)).getBitmap();
        mBuilder.setLargeIcon(bitmap);
        mBuilder.setContentTitle("Cyteria HOME");
        mBuilder.setContentText(buildCallText(deviceName != null ? deviceName : getCallerId()));
        // On Android 10 and above, a ringing call uses a full-screen intent, so the call screen
        // can appear over the lock screen. Connected calls, and older versions, only open the
        // screen on tap. Below Android 8 there are no channels, so the priority sets how the
        // notification is shown.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && isIncoming) {
            mBuilder.setFullScreenIntent(pendingIntent, true);
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            mBuilder.setCategory(NotificationCompat.CATEGORY_CALL);
        } else {
            mBuilder.setContentIntent(pendingIntent);

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                mBuilder.setPriority(Notification.PRIORITY_MAX);
            }
        }
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        if (isIncoming) {
            // Accept and Decline send start intents back to this service, reaching acceptCall and
            // declineCall through onStartCommand. Request codes 60 and 61 keep the two
            // PendingIntents apart.
            Intent declineIntent = new Intent(this, getClass());
            declineIntent.setAction("ACTION_DECLINE_INVITE");
            PendingIntent pendingDeclineIntent = PendingIntent.getService(this, 60, declineIntent, 0);
            mBuilder.addAction(R.drawable.decline_icon32, "Decline", pendingDeclineIntent);

            Intent acceptIntent = new Intent(this, getClass());
            acceptIntent.setAction("ACTION_ACCEPT_INVITE");
            PendingIntent pendingAcceptIntent = PendingIntent.getService(this, 61, acceptIntent, 0);
            mBuilder.addAction(R.drawable.accept_icon32, "Accept", pendingAcceptIntent);
        }

        // The same id, 54, on every call makes each redraw replace the single foreground
        // notification.
        startForeground(54, mBuilder.build());

        // The first draw starts the name lookup. Once deviceName is set, the redraw through
        // refreshNotification skips this branch, so the lookup does not repeat.
        if (deviceName == null) {
            fetchDeviceName();
        }
    }

    /**
     * Call state 0 is drawn as ringing with Accept and Decline; any other state gets the plain
     * form. Nothing is drawn when there is no call.
     */
    private void refreshNotification() {
        if (activeCall != null) {
            showOngoingNotification(activeCall.getCallState() == 0);
        }
    }

    /**
     * Same token and repository lookup as fetchDeviceNameAndFinish, but it only updates the
     * notification text. It uses the currentUser field from onStartCommand, and drops a result
     * that arrives after the call has ended.
     */
    private void fetchDeviceName() {
        final String from = getCallerId();
        if (repository == null) {
            return;
        }

        if (from == null) {
            return;
        }

        Task<GetTokenResult> task = currentUser.getIdToken(false);
        task.addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (!task.isSuccessful() || task.getResult() == null || task.getResult().getToken() == null) {
                    return;
                }

                final LiveData<Result<Device>> data = (LiveData) repository.loadDevice(currentUser.getUid(), task.getResult().getToken(), from);
                data.observeForever(new Observer<Result<Device>>() {
                    @Override
                    public void onChanged(Result<Device> deviceResult) {
                        onDeviceResult(deviceResult);
                    }

                    public void onDeviceResult(Result<Device> deviceResult) {
                        data.removeObserver(this);
                        if (activeCall == null) {
                            return;
                        }

                        if (deviceResult != null && deviceResult.getValue() != null && deviceResult.getValue().getName() != null) {
                            deviceName = deviceResult.getValue().getName();
                            refreshNotification();
                        }
                    }
                });
            }
        });
    }

    /**
     * incoming_call_prefix formats the name into its text; a null name becomes an empty string.
     */
    private String buildCallText(@Nullable String deviceName) {
        return getString(R.string.incoming_call_prefix, deviceName != null ? deviceName : "");
    }

    /**
     * Reads activeCall, so it runs only after the new call is stored.
     */
    private void logIncomingCall() {
        AnalyticsEventBuilder builder = new AnalyticsEventBuilder();
        builder.setName("onGotIncomingCall");
        builder.addParam("extraIncomingCallSid", activeCall.getInviteSid());
        builder.addParam("extraIncomingCallFrom", getCallerId());
        builder.addParam("extraIncomingCallTo", activeCall.getCurrentFrom());
        builder.addParam("extraIncomingCallState", 0);
        analytics.logEvent(builder.build());
    }

    private void logMissedCall() {
        String time = formatTime(System.currentTimeMillis());
        AnalyticsEventBuilder builder = new AnalyticsEventBuilder();
        builder.setName("onMissedCall");
        builder.addParam("extraIncomingCallSid", activeCall.getInviteSid());
        builder.addParam("extraIncomingCallTo", activeCall.getCurrentFrom());
        builder.addParam("extraIncomingCallFrom", getCallerId());
        builder.addParam("extraMissedCallTime", time);
        builder.addParam("extraIncomingCallState", -1);
        analytics.logEvent(builder.build());
    }

    private String formatTime(long timestamp) {
        Date date = new Date(timestamp);
        // Formats the time in the device's default time zone and locale, on a 24-hour clock.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return format.format(date);
    }

    /**
     * The listener is cleared first so that a late call event cannot re-enter this method. A live
     * call is only disconnected here. The stop happens later through onCallDisconnected.
     */
    private void endCallAndStop() {
        if (activeCall != null) {
            activeCall.setListener(null);
        }
        if (activeCall != null && activeCall.isActive()) {
            activeCall.disconnect();
        } else {
            // stop the service after a short delay, scheduled only once for each call's end
            if (timer == null) {
                // Timer runs the task on its own background thread after 1000 ms.
                // stopForeground(true) also removes the call notification before stopSelf ends the
                // service.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // We're Done.
                        stopForeground(true);
                        stopSelf();
                        timer = null;
                    }
                }, 1000);
            }
        }
    }

    private void startCallActivity(@Nullable DeviceEntry error) {
        startActivity(buildCallIntent(error));
    }

    /**
     * Builds the call screen intent from the live call. With no call, only the caller id (then
     * null) and the user are sent. The error entry is added only when one is given.
     */
    private Intent buildCallIntent(@Nullable DeviceEntry error) {
        Intent intent = new Intent(this, IncomingCallActivity.class);
        if (activeCall != null) {
            intent.putExtra("EXTRA_STATE", activeCall.getCallState());
            intent.putExtra("CALL_ID", activeCall.getInviteSid());
            intent.putExtra("CALL_START", activeCall.getConnectTime());
            intent.putExtra("TEST_CALL", activeCall.isTestCall());
        }

        intent.putExtra("DEVICE_ID", getCallerId());
        intent.putExtra("USER", currentUser);

        if (error != null) {
            intent.putExtra("ERROR", error);
        }

        // NEW_TASK is required to start an activity from a service. SINGLE_TOP with CLEAR_TOP
        // delivers the intent to a call screen already on top instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Used by the binder when no call exists. It sends the ended state -1 with connect time 0, and
     * no call id or device.
     */
    private void launchIncomingActivity() {
        Intent intent = new Intent(this, IncomingCallActivity.class);
        intent.putExtra("EXTRA_STATE", -1);
        intent.putExtra("CALL_START", 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * True while the cancelled invite's sid matches the stored invite's sid and the call has not
     * connected.
     */
    private boolean isActiveIncomingCall(Invite cancelled) {
        return activeCall != null && activeCall.getInvite() != null &&
                cancelled.getCallSid().equals(activeCall.getInviteSid()) && !activeCall.isActive();
    }

    /**
     * The notification is redrawn in its plain form first, which drops the Accept and Decline
     * buttons. After that, onCallConnected or onCallConnectFailure moves the call on.
     */
    private void acceptCall() {
        showOngoingNotification(false);
        soundPlayer.stopRing();
        if (activeCall != null) {
            activeCall.accept();
        } else {
            // An Accept come late finds no call: the notification it redrew goes again.
            endCallAndStop();
        }
    }

    private void declineCall() {
        // The non-incoming redraw drops the buttons before the call ends.
        showOngoingNotification(false);
        soundPlayer.stopRing();
        if (activeCall != null) {
            activeCall.decline();
        }
        // Order matters. The screen intent is built while activeCall is still set. endCallAndStop
        // then clears the listener and, because a declined call is not active, schedules the
        // delayed stop. Only then is the call dropped.
        startCallActivity(null);
        endCallAndStop();
        activeCall = null;
    }

    /**
     * These helpers dereference activeCall directly. The binder checks that a call exists and is
     * active before calling them.
     */
    private void hangUpActiveCall() {
        activeCall.disconnect();
    }

    private void setMuted(boolean muted) {
        activeCall.setMuted(muted);
    }

    private void setOnHold(boolean onHold) {
        activeCall.setHold(onHold);
    }

    private void setSpeakerOn(boolean speakerOn) {
        activeCall.setSpeakerOn(speakerOn);
    }

    /**
     * The call screen is updated before activeCall is nulled. Nulling it before endCallAndStop
     * makes that method skip the disconnect and go straight to the delayed stop.
     */
    @Override
    public void onCallDisconnected() {
        soundPlayer.playDisconnectTone();
        startCallActivity(null);
        activeCall = null;
        endCallAndStop();
    }

    @Override
    public void onCallConnected(long callStartTime) {
        refreshNotification();
        startCallActivity(null);
        // The proximity lock turns the screen off while the phone is near the face. It is not
        // reference counted, so repeated connects still need only the single release in onDestroy.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    @Override
    public void onCallConnectFailure(@NonNull DeviceEntry errorEntry) {
        // Same order as onCallDisconnected: the screen gets the error entry first, then the call
        // is dropped and the service stops after the delay.
        startCallActivity(errorEntry);
        activeCall = null;
        endCallAndStop();
    }

    private WakeLock createWakeLock() {
        WakeLock wakeLock = null;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Returns null below Android 5 or where the proximity level is unsupported; both users of
        // wakeLock check for null.
        if (powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, getClass().getSimpleName());
            wakeLock.setReferenceCounted(false);
        }

        return wakeLock;
    }

    /**
     * Strips the client: prefix from the invite's sender, so client:abc gives abc. Returns null
     * when there is no call or no sender.
     */
    private String getCallerId() {
        String clientId = null;
        if (activeCall != null && activeCall.getInviteFrom() != null) {
            clientId = activeCall.getInviteFrom();
            if (clientId != null) {
                clientId = clientId.replace("client:", "");
            }
        }
        return clientId;
    }

    /**
     * Bound interface for the call screen. Mute, speaker and hold are ignored unless a call is
     * active.
     */
    public class CallBinder extends Binder {
        public void acceptFromBinder() {
            acceptCall();
        }

        /**
         * An active call is hung up and later stops through onCallDisconnected. A call that is not
         * active is declined. With no call, the screen is sent the ended state.
         */
        public void hangUpOrReject() {
            if (activeCall != null) {
                if (activeCall.isActive()) {
                    hangUpActiveCall();
                } else {
                    declineCall();
                }
            } else {
                launchIncomingActivity();
            }
        }

        public void muteFromBinder(boolean muted) {
            if (activeCall != null && activeCall.isActive()) {
                setMuted(muted);
            }
        }

        public void speakerFromBinder(boolean speakerOn) {
            if (activeCall != null && activeCall.isActive()) {
                setSpeakerOn(speakerOn);
            }
        }

        public void holdFromBinder(boolean onHold) {
            if (activeCall != null && activeCall.isActive()) {
                setOnHold(onHold);
            }
        }

        /**
         * State -1 counts as not in a call, and so does having no call at all.
         */
        public boolean isInCall() {
            return activeCall != null && activeCall.getCallState() != -1;
        }

        /**
         * Reopens the call screen without an error entry, replacing the intent that carried one.
         */
        public void clearError() {
            startCallActivity(null);
        }
    }
}
