/*
 * Runs a SmartConfig session on the NetworkManager executor and reports the outcome through
 * ResultCallback. startSmartConfig stores a new session in the session field and submits its
 * blocking call. handleResult turns the returned list into DeviceInfo objects. stopSmartConfig
 * ends and clears the session. Callbacks fire on the executor thread, and every failure path calls
 * onFailure with no detail.
 */
package com.cyteria.home.companion.pairing.esp;

import android.content.Context;
import android.util.Log;

import com.a.a.a.b_2;
import com.a.a.a.c_2;
import com.a.a.a.d_2;
import com.ai.t.network.NetworkManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class SmartConfigManager implements c_2 {
    private final Context context;
    /**
     * Replaced on each start and set to null by stopSmartConfig; the worker reads this field when
     * it runs, not when it is submitted.
     */
    private b_2 session;

    public SmartConfigManager(Context context) {
        this.context = context;
    }

    public void startSmartConfig(byte[] ssid, byte[] bssid, byte[] password, final ResultCallback callback) {
        session = new b_2(ssid, bssid, password, context);
        session.a(true);
        NetworkManager.getInstance().getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                List<d_2> result = null;
                try {
                    // Blocks the executor thread. If stopSmartConfig has already nulled the field,
                    // the resulting NullPointerException is caught here and reported as onFailure.
                    result = session.a(1);
                } catch (Exception e) {
                    Log.i(SmartConfigManager.class.getSimpleName(), "smartConfig exception");
                    if (callback != null) {
                        callback.onFailure();
                    }
                    e.printStackTrace();
                    return;
                }
                handleResult(result, callback);
            }
        });
    }

    /**
     * Fails on a null list, when the first entry's c() is true, or when the first entry's a() is
     * false; only the first entry is checked. Otherwise every entry becomes a DeviceInfo built
     * from b() and d().
     */
    private void handleResult(List<d_2> result, ResultCallback callback) {
        if (result == null) {
            Log.i(SmartConfigManager.class.getSimpleName(), "smartConfig result == null");
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        d_2 firstResult = result.get(0);
        if (firstResult.c()) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        if (!firstResult.a()) {
            Log.i(SmartConfigManager.class.getSimpleName(), "smartConfig result fail");
            if (callback != null) {
                callback.onFailure();
            }
            return;
        } else {
            Log.i(SmartConfigManager.class.getSimpleName(), "smartConfig resultSuc");
        }
        final ArrayList<DeviceInfo> callbackDevices = new ArrayList<>(result.size());
        for (d_2 res : result) {
                // The constructor takes bssid first and then the address, which is the reverse of
                // the field order.
                callbackDevices.add(new DeviceInfo(res.b(), res.d()));
        }
        if (callback != null) {
            callback.onSuccess(callbackDevices);
        }
    }

    /**
     * Can be called repeatedly or before any start; it does nothing while no session exists.
     */
    public void stopSmartConfig() {
        if (session != null) {
            session.a();
            session = null;
        }
    }

    @Override
    public void a(d_2 espResult) {

    }

    public interface ResultCallback {
        void onSuccess(List<DeviceInfo> devices);
        void onFailure();
    }

    /**
     * An inner class, so each instance holds a reference to its SmartConfigManager.
     */
    public class DeviceInfo {
        private InetAddress address;
        private String bssid;

        public DeviceInfo(String bssid, InetAddress address) {
            this.bssid = bssid;
            this.address = address;
        }

        public InetAddress getAddress() {
            return address;
        }

        public String getBssid() {
            return bssid;
        }
    }
}
