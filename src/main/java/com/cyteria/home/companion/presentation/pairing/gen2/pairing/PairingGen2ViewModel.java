/*
 * Derives the Wi-Fi pairing data from the current network and the entered password. Each Wi-Fi
 * update becomes a WifiNetwork, or null for an unknown network, and from that the SSID text shown
 * on screen. Each posted password switches credentials over to a mapping of the same network data.
 * The ViewModel also answers the screen's location and Wi-Fi checks, and reads and writes the
 * controller's ESP mode for the HTTP switch.
 */
package com.cyteria.home.companion.presentation.pairing.gen2.pairing;

import android.net.wifi.WifiInfo;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.ai.net.util.AddressUtil;
import com.common.net.wifi.util.StringBytes;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.pairing.LocationStateMonitor;
import com.cyteria.home.companion.pairing.PairingController;
import com.cyteria.home.companion.pairing.WifiStateChecker;
import com.cyteria.home.companion.pairing.esp.WifiStateMonitor;
import com.cyteria.home.companion.presentation.pairing.WifiCredentials;

public class PairingGen2ViewModel extends ViewModel {
    private final PairingController pairingController;
    private final WifiStateChecker wifiChecker;
    private final WifiStateMonitor wifiMonitor;
    private final LocationStateMonitor locationStatus;
    /**
     * Written only through setPassword's postValue; it is the source of the credentials switchMap.
     */
    private final MutableLiveData<String> passwordInput;
    private final LiveData<WifiNetwork> networkInfo;
    private final LiveData<String> ssidText;
    private final LiveData<WifiCredentials> wifiCredentials;

    public PairingGen2ViewModel(PairingController pairingController,
                                WifiStateMonitor wifiMonitor,
                                AuthManager authManager,
                                LocationStateMonitor locationStatus,
                                WifiStateChecker wifiChecker) {
        this.pairingController = pairingController;
        this.wifiMonitor = wifiMonitor;
        this.locationStatus = locationStatus;
        this.wifiChecker = wifiChecker;
        passwordInput = new MutableLiveData<>();
        // Wi-Fi info maps to WifiNetwork (null for an unknown network), then to the SSID text. A
        // posted password maps to credentials built from the current network.
        networkInfo = Transformations.map(wifiMonitor.getWifiInfo(), this::toNetworkInfo);
        ssidText = Transformations.map(networkInfo, PairingGen2ViewModel::extractSsid);
        wifiCredentials = Transformations.switchMap(passwordInput, this::credentialsForPassword);
    }

    private WifiNetwork toNetworkInfo(WifiInfo info) {
        // Whether the network is unknown is decided by wifiChecker alone.
        if (!wifiChecker.isUnknownNetwork(info)) {
            String ssidName = info.getSSID();
            // The SSID is reported wrapped in quotes when it is valid UTF-8
            if (ssidName.startsWith("\"") && ssidName.endsWith("\"")) {
                // For example, "\"Home\"" becomes Home; a name without the surrounding quotes is
                // kept exactly as reported.
                ssidName = ssidName.substring(1, ssidName.length() - 1);
            }
            // The credentials use these raw SSID bytes; the unquoted name is only for display.
            byte[] ssidBytes = AddressUtil.getWifiSsidBytes(info);
            // The BSSID arrives as a MAC string and is converted to bytes for the credentials.
            byte[] bssid = AddressUtil.macToBytes(info.getBSSID());
            return new WifiNetwork(bssid, ssidBytes, ssidName);
        } else {
            return null;
        }
    }

    private static String extractSsid(WifiNetwork network) {
        return network != null ? network.ssid : null;
    }

    /**
     * Null while the network is unknown (null info), as the SSID is.
     */
    private static WifiCredentials buildCredentials(String password, WifiNetwork info) {
        // The password is converted with StringBytes.toBytes; the network supplies the SSID bytes
        // and the BSSID.
        return info != null ? new WifiCredentials(info.ssidBytes, info.bssid, StringBytes.toBytes(password)) : null;
    }

    private LiveData credentialsForPassword(String password) {
        // Credentials are rebuilt whenever the network changes while this password is the latest
        // one. Each rebuild of a known network reaches the fragment's observer and is submitted to
        // the flow.
        return Transformations.map(this.networkInfo, (network) -> buildCredentials(password, network));
    }

    public LiveData<WifiCredentials> getWifiCredentials() {
        return wifiCredentials;
    }

    public void setPassword(String password) {
        // Delivered later on the main thread; if several values are posted before delivery, only
        // the last one is kept.
        passwordInput.postValue(password);
    }


    public LiveData<String> getSsid() {
        return ssidText;
    }

    public boolean isLocationPermissionMissing() {
        return locationStatus.needsLocationPermission();
    }

    public boolean isLocationDisabled() {
        return locationStatus.isLocationServiceDisabled();
    }

    public boolean isWifiDisconnected() {
        // Reads the current connection directly instead of the LiveData, so the answer reflects
        // the moment of the call.
        WifiInfo connectionInfo = wifiMonitor.getConnectionInfo();
        return wifiChecker.isUnknownNetwork(connectionInfo);
    }

    public void setHttpPairing(boolean isChecked) {
        // A checked switch turns the controller's ESP mode on.
        pairingController.setEspMode(isChecked);
    }

    public boolean isHttpPairing() {
        return this.pairingController.isUsingEspMode();
    }

    /**
     * Network data kept together from a single WifiInfo, so the SSID bytes and the BSSID always
     * describe the same network.
     */
    private class WifiNetwork {
        private byte[] bssid;
        private byte[] ssidBytes;
        private String ssid;

        public WifiNetwork(byte[] bssid, byte[] ssidBytes, String ssid) {
            this.bssid = bssid;
            this.ssidBytes = ssidBytes;
            this.ssid = ssid;
        }
    }
}
