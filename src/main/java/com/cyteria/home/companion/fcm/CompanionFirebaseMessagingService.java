/*
 * Receives push messages and routes them. Messages with the key twi_message_type go to the Twilio
 * Voice SDK, whose call invites and cancellations are queued as Invite objects. Any other message
 * is parsed into a DeviceMessage and offered to the static message filter. It becomes a
 * notification only if no filter takes it and shouldNotify agrees. Token refreshes are passed to
 * every static TokenListener. The filter and listener set are static, so they are shared by every
 * instance of the service and registered from outside, for example by MessageHandler.
 */
package com.cyteria.home.companion.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ai.t.network.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;
import com.twilio.voice.LogLevel;
import com.twilio.voice.MessageListener;
import com.twilio.voice.Voice;
import com.cyteria.home.companion.invite.Invite;
import com.cyteria.home.companion.invite.InviteQueue;
import com.cyteria.home.companion.net.HistoryEvent;
import com.cyteria.home.companion.presentation.MainActivity;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CompanionFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "CompanionFirebaseMessagingService";
    /**
     * Null means no filter, and then every parsed message that passes shouldNotify is shown; there
     * is one slot, so setting a filter replaces the previous one.
     */
    private static MessageFilter messageFilter = null;
    /**
     * Copy-on-write so onNewToken can iterate while listeners are added or removed on other
     * threads; being a set, a listener added twice is registered once.
     */
    private static final Set<TokenListener> tokenListeners = new CopyOnWriteArraySet<>();
    private InviteQueue inviteQueue;

    public interface TokenListener {
        void onTokenRefreshed(String token);
    }

    public CompanionFirebaseMessagingService() {
        inviteQueue = new InviteQueue(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "Received onMessageReceived()");
        Log.d(TAG, "Bundle data: " + remoteMessage.getData());
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Messages with no data entries are ignored entirely.
        if (remoteMessage.getData().size() > 0) {
            if (containsTwilioType(remoteMessage.getData())) {
                Map<String, String> data = remoteMessage.getData();
                Voice.setLogLevel(LogLevel.DEBUG);
                // handleMessage calls back onCallInvite or onCancelledCallInvite; both are wrapped
                // in Invite and queued, so the queue sees cancellations in the same stream as
                // invites.
                Voice.handleMessage(this, data, new MessageListener() {
                    @Override
                    public void onCallInvite(CallInvite callInvite) {
                        inviteQueue.enqueue(new Invite(callInvite));
                    }

                    @Override
                    public void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite) {
                        inviteQueue.enqueue(new Invite(cancelledCallInvite));
                    }
                });
            } else {
                // parse returns null for unknown types or undecodable payloads, and such messages
                // are dropped here.
                DeviceMessage message = DeviceMessage.parse(remoteMessage);
                if (message != null) {
                    // accept returning true means the filter has taken the message (MessageHandler
                    // returns true when its LiveData has active observers), so no notification is
                    // shown; with no filter, or when accept returns false, the message goes on to
                    // shouldNotify.
                    if (messageFilter == null || !messageFilter.accept(message)) {
                        if (shouldNotify(message)) {
                            showNotification(message, message.getDeviceId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Notifies for status messages other than learning, for unpair messages, and for dashboard
     * events matched by isFallEvent; presence, state and manual-unpair messages never notify.
     * Example: status monitoring notifies, status learning does not.
     */
    private boolean shouldNotify(DeviceMessage message) {
        int type = message.getType();
        return (!isLearningStatus(message) && type == DeviceMessage.TYPE_STATUS) || type == DeviceMessage.TYPE_UNPAIR || isFallEvent(message);
    }

    /**
     * True only for a dashboard event whose HistoryEvent payload has status on_call or calling;
     * any other status, or a null payload or status, gives false.
     */
    private boolean isFallEvent(DeviceMessage message) {
        int type = message.getType();
        return type == DeviceMessage.TYPE_DASHBOARD_EVENT && message.getPayload() != null && ((HistoryEvent) message.getPayload()).getStatus() != null && (((HistoryEvent) message.getPayload()).getStatus().equals("on_call") || ((HistoryEvent) message.getPayload()).getStatus().equals("calling"));
    }

    /**
     * The type test comes first and && short-circuits, so the cast to StatusMessage is applied
     * only to status messages.
     */
    private boolean isLearningStatus(DeviceMessage message) {
        return message.getType() == DeviceMessage.TYPE_STATUS && ((StatusMessage) message.getPayload()).getStatus().equals("learning");
    }

    private void showNotification(DeviceMessage message, String deviceId) {
        // Create an intent that will be fired when the user clicks the notification.
        final Intent intent = new Intent(this, MainActivity.class);
        // DeviceMessage is Serializable, so it can travel in the Intent for MainActivity to read
        // under this extra key.
        intent.putExtra("EXTRA_DEVICE_STATUS_ITEM", message);
        // SINGLE_TOP lets a MainActivity already at the top of the stack receive this Intent
        // instead of starting a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The device id hash as request code gives each device's notification a PendingIntent of its
        // own; FLAG_UPDATE_CURRENT puts the device's latest message in it.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    deviceId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O on, and the builder below uses the same id. Creating
        // an existing channel id again updates only its name and description, so changes to the
        // settings below do not reach devices that already have the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "cyteriaHomeChannelId";
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);

            channel.enableLights(true);
            channel.setBypassDnd(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(channel);
        }

        // This channel id string must match the one created above; from O on, the channel's
        // settings govern sound, lights and importance.
        final NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "cyteriaHomeChannelId")
                        .setSmallIcon(com.cyteria.home.companion.gen2.R.drawable.support_icon)
                        .setLargeIcon(((BitmapDrawable) getResources()
                                .getDrawable(com.cyteria.home.companion.gen2.R.drawable.icon)).getBitmap())
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(buildMessageText(message))
                        .setContentIntent(pendingIntent)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true);

        // Before O there are no channels, so priority on the notification itself sets how
        // prominently it appears.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        // The device id hash is the notification id, so a newer message for the same device
        // replaces its earlier notification instead of adding another.
        notificationManager.notify(deviceId.hashCode(), notificationBuilder.build());
    }

    /**
     * Picks body text by payload type. Example: a status message with status monitoring and device
     * name Kitchen gives the monitoring string followed by " (Kitchen) ". A null payload or an
     * unhandled type gives an empty string.
     */
    private String buildMessageText(DeviceMessage message) {
        switch (message.getType()) {
            case DeviceMessage.TYPE_STATUS:
                StatusMessage statusMessage = (StatusMessage) message.getPayload();
                if (statusMessage == null) {
                    break;
                }

                String name = statusMessage.getDeviceName();

                String status = statusMessage.getStatus();
                // The three known statuses end with a space after the closing parenthesis; the
                // fallback for other statuses does not.
                if (status.equals("monitoring")) {
                    return getString(com.cyteria.home.companion.gen2.R.string.push_message_status_monitoring) + " (" + name + ") ";
                } else if (status.equals("calibrating")) {
                    return getString(com.cyteria.home.companion.gen2.R.string.push_message_status_calibrating) + " (" + name + ") ";
                } else if (status.equals("learning")) {
                    return getString(com.cyteria.home.companion.gen2.R.string.push_message_status_learning) + " (" + name + ") ";
                } else {
                    return getString(com.cyteria.home.companion.gen2.R.string.push_message_status) + " (" + name + ")";
                }
            case DeviceMessage.TYPE_UNPAIR:
                UnpairMessage unpairMessage = (UnpairMessage) message.getPayload();
                if (unpairMessage != null) {
                    return getString(com.cyteria.home.companion.gen2.R.string.push_message_unpair) + " (" + unpairMessage.getDeviceName() + ")";
                }
                break;
            // The text does not depend on the event's status, because shouldNotify has already
            // limited which dashboard events reach this point.
            case DeviceMessage.TYPE_DASHBOARD_EVENT:
                HistoryEvent event = (HistoryEvent) message.getPayload();
                if (event != null) {
                    return getString(com.cyteria.home.companion.gen2.R.string.one_of_your_devices_has_detected_a_fall);
                }
        }
        return "";
    }

    /**
     * Only the presence of this key decides whether the message goes to the Voice SDK; its value
     * is not checked.
     */
    private boolean containsTwilioType(Map<String, String> data) {
        return data.containsKey("twi_message_type");
    }

    /**
     * Called by Firebase when the registration token changes; each registered listener gets the
     * new token, which MessageHandler writes into the account profile.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");
        for (TokenListener listener : tokenListeners) {
            listener.onTokenRefreshed(token);
        }
    }

    public static void removeTokenListener(TokenListener listener) {
        tokenListeners.remove(listener);
    }

    public static void addTokenListener(TokenListener listener) {
        tokenListeners.add(listener);
    }

    /**
     * Replaces any previous filter; passing null turns filtering off, so messages go straight to
     * shouldNotify.
     */
    public static void setMessageFilter(MessageFilter filter) {
        messageFilter = filter;
    }

    /**
     * Returning true means the message was handled elsewhere and the service shows no notification
     * for it.
     */
    public interface MessageFilter {
        boolean accept(DeviceMessage message);
    }
}
