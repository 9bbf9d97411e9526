/*
 * Shows a single missed-call notification whose text sums the missed calls stored per device name.
 * Each call loads the counts from MissedCallStore, adds one for this device, saves them and builds
 * the text from the totals. Tapping or dismissing the notification broadcasts to
 * MissedCallReceiver, which clears the stored counts, so the next missed call starts again from
 * one.
 */
package com.cyteria.home.companion.invite;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.cyteria.home.companion.gen2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MissedCallNotifier {


    public void showMissedCall(Context context, String deviceName) {

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "CHANNEL_ID_MISSED_CALL");

        // create notification channel for android 8 and above
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("CHANNEL_ID_MISSED_CALL", context.getString(R.string.missed_call_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        // Counts are kept as Double because Gson reads the numbers of an untyped Map back as
        // Double.
        MissedCallStore store = new MissedCallStore(context.getApplicationContext());
        Map<String, Double> missedCalls = incrementMissedCount(store.loadMissedCalls(), deviceName);
        store.saveMissedCalls(missedCalls);


        String messageText = buildMissedCallText(context, missedCalls, deviceName);

// Sets the small icon for the ticker
        mBuilder.setSmallIcon(R.drawable.support_icon);

        //noinspection deprecation
        Bitmap bitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.icon)).getBitmap();
        mBuilder.setLargeIcon(bitmap);

        mBuilder.setContentTitle("Cyteria HOME");
        mBuilder.setContentText(messageText);

        // The tap intent carries an action and the delete intent has none, so Android treats them
        // as different PendingIntents even though both use request code 201. The extra tells the
        // receiver to open the main screen.
        Intent intentOpen = new Intent(context, MissedCallReceiver.class);
        intentOpen.setAction("com.cyteria.home.companion.missed_call_notification");
        intentOpen.putExtra("com.cyteria.home.companion.missed_call_notification_action", "NOTIFICATION_ACTION_START_MAIN");
        PendingIntent pIntentOpen = PendingIntent.getBroadcast(context, 201, intentOpen, 0);
        mBuilder.setContentIntent(pIntentOpen);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);


        Intent missedIntent = new Intent(context, MissedCallReceiver.class);
        PendingIntent pIntentMissed = PendingIntent.getBroadcast(context, 201, missedIntent, 0);
        mBuilder.setDeleteIntent(pIntentMissed);

        // Issue the notification
        // The fixed id 101 replaces the previous missed-call notification instead of stacking a
        // new one.
        mNotificationManager.notify(101, mBuilder.build());
    }

    /**
     * A null map, as after the receiver clears the store, starts a new one. For example,
     * {Kitchen=1.0} with Kitchen gives {Kitchen=2.0}, and an unseen name is added at 1.0.
     */
    private Map<String, Double> incrementMissedCount(Map<String, Double> missedCalls, String deviceName) {
        if (missedCalls == null) {
            missedCalls = new HashMap<>();
        }
        // Check if we have this device name already
        if (!missedCalls.containsKey(deviceName)) {
            missedCalls.put(deviceName, 1.0);
        } else {
            missedCalls.put(deviceName, missedCalls.get(deviceName) + 1.0);
        }
        return missedCalls;
    }

    /**
     * Sums every count into an int, with += narrowing each Double. A total under 2 names only this
     * device. Otherwise the text gives the total and all stored names joined by commas in map
     * order, so {Kitchen=2.0, Porch=1.0} gives 3 with Kitchen and Porch in either order.
     */
    private String buildMissedCallText(Context context, Map<String, Double> missedCalls, String deviceName) {
        int numberOfCalls = 0;
        for (Double entry : missedCalls.values()) {
            numberOfCalls += entry;
        }
        String messageText;

        if (numberOfCalls < 2) {
            messageText = context.getString(R.string.missed_call_message) +" ("+deviceName+")";
        } else {

            StringBuilder textBuilder = new StringBuilder();
            List<String> names = new ArrayList<>(missedCalls.keySet());
            for (int i = 0; i < names.size(); i++) {
                textBuilder.append(names.get(i));
                if (i < names.size() - 1) {
                    textBuilder.append(", ");
                }
            }

            messageText = context.getString(R.string.missed_calls_multiple, numberOfCalls, textBuilder.toString());
        }
        return messageText;
    }
}
