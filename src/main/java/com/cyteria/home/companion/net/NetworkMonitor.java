/*
 * Tracks whether the device has an active network connection and tells registered listeners when
 * that changes. The constructor takes a first reading. addListener takes a fresh reading and
 * reports it to the new listener at once. onReceive compares each broadcast's live state with the
 * stored flag and calls every listener only when the two differ.
 */
package com.cyteria.home.companion.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class NetworkMonitor extends BroadcastReceiver {
    /**
     * Used for every ConnectivityManager lookup, so it must stay valid for as long as the monitor
     * is used.
     */
    private Context context;
    /**
     * Last state delivered to listeners. onReceive compares against it to suppress repeats.
     */
    private boolean connected;
    private List<NetworkListener> listeners;

    public NetworkMonitor(Context context) {
        this.context = context;
        listeners = new ArrayList<>();
        updateConnected();
    }

    /**
     * Refreshes the stored flag without notifying anyone.
     */
    private void updateConnected() {
        connected = isConnected();
    }

    /**
     * Queries the system on every call rather than returning the stored flag. A missing active
     * network counts as disconnected.
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Only the listener being added hears the fresh state. The others are not told even if the
     * refresh changed the stored flag, and the next broadcast then compares against the new value.
     */
    public void addListener(NetworkListener networkListener) {
        listeners.add(networkListener);
        updateConnected();
        networkListener.onConnectivityChanged(connected);
    }

    public void removeListener(NetworkListener networkListener) {
        listeners.remove(networkListener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an intent or without extras are ignored.
        if (intent != null && intent.getExtras() != null) {
            boolean current = isConnected();

            // A broadcast that finds the same state as before, for example connected after
            // connected, notifies no one.
            if (current != connected) {
                connected = current;

                for (NetworkListener listener : listeners)
                    listener.onConnectivityChanged(connected);
            }
        }
    }

    public interface NetworkListener {
        void onConnectivityChanged(boolean connected);
    }
}
