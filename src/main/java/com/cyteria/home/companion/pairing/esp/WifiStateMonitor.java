/*
 * Publishes the current Wi-Fi connection as LiveData. A broadcast receiver is registered only
 * while the LiveData has active observers. The receiver posts fresh connection info on each
 * network-state change and, from API 28, on location-provider changes. When the last observer goes
 * inactive, the receiver is removed and the value is reset to null.
 */
package com.cyteria.home.companion.pairing.esp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class WifiStateMonitor {
	private final Context context;
	/**
	 * The onActive and onInactive hooks tie the receiver's lifetime to observer activity, so no
	 * broadcasts are received while nothing observes.
	 */
	private MutableLiveData<WifiInfo> wifiInfoLiveData = new MutableLiveData<WifiInfo>(){
		@Override
		protected void onActive() {
			super.onActive();
			setReceiverEnabled(true);
		}

		@Override
		protected void onInactive() {
			setReceiverEnabled(false);
			super.onInactive();
		}
	};
	private WifiStateReceiver receiver;

	public WifiStateMonitor(Context context) {
		this.context = context;
	}

	public LiveData<WifiInfo> getWifiInfo() {
		return wifiInfoLiveData;
	}

	/**
	 * Idempotent in both directions: the receiver null check stops a second registration and makes
	 * a repeated disable a no-op.
	 */
	public void setReceiverEnabled(boolean enabled) {
		if (enabled) {
			if (receiver == null) {
				IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
				}
				receiver = new WifiStateReceiver();
				context.registerReceiver(receiver, intentFilter);
			}
		} else {
			if (receiver != null) {
				context.unregisterReceiver(receiver);
				receiver = null;
				// Clearing the value stops a later observer from receiving the stale previous
				// network before a new broadcast arrives.
				wifiInfoLiveData.postValue(null);
			}
		}
	}

	/**
	 * Reads the connection synchronously from WifiManager, outside the LiveData.
	 */
	public WifiInfo getConnectionInfo(){
		final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo();
	}

	class WifiStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action == null) {
				return;
			}
			final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			assert wifiManager != null;

			switch (action) {
				case LocationManager.PROVIDERS_CHANGED_ACTION:
					// postValue can be called from any thread; observers get the value later on
					// the main thread.
					wifiInfoLiveData.postValue(wifiManager.getConnectionInfo());
					break;
				case WifiManager.NETWORK_STATE_CHANGED_ACTION:
					final WifiInfo wifiInfo;
					// Uses the WifiInfo carried by the broadcast when it is present, and otherwise
					// queries WifiManager for the current connection.
					if (intent.hasExtra(WifiManager.EXTRA_WIFI_INFO)) {
						wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
					} else {
						wifiInfo = wifiManager.getConnectionInfo();
					}
					wifiInfoLiveData.postValue(wifiInfo);
					break;
			}
		}
	}
}
