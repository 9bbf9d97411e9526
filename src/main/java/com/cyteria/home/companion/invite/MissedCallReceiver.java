/*
 * Handles both broadcasts from the missed-call notification. Every delivery resets the stored
 * counts. Only the tap, marked by the start-main extra, also opens the launcher activity, in a new
 * task because a receiver has no activity of its own.
 */
package com.cyteria.home.companion.invite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyteria.home.companion.presentation.MainActivity;

public class MissedCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Saving null stores Gson's null text, which loads back as a null map and restarts the
        // counting.
        new MissedCallStore(context).saveMissedCalls(null);
        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey("com.cyteria.home.companion.missed_call_notification_action")) {
                String action = intent.getExtras().getString("com.cyteria.home.companion.missed_call_notification_action");
                if ("NOTIFICATION_ACTION_START_MAIN".equals(action)) {
                    Intent intentOpenMain = new Intent(context, MainActivity.class);
                    intentOpenMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentOpenMain.setAction(Intent.ACTION_MAIN);
                    intentOpenMain.addCategory(Intent.CATEGORY_LAUNCHER);
                    context.startActivity(intentOpenMain);
                }
            }
        }
    }
}
