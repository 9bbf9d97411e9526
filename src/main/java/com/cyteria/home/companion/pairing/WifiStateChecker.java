package com.cyteria.home.companion.pairing;

import android.net.wifi.WifiInfo;

/**
 * Check if the wifi state is valid for pairing
 */
public class WifiStateChecker {
    /**
     * Counts as unknown: no info, network id -1, or the placeholder SSID Android returns when the
     * name can't be read.
     */
    public boolean isUnknownNetwork(WifiInfo wifiInfo) {
        return wifiInfo == null
                || wifiInfo.getNetworkId() == -1
                || "<unknown ssid>".equals(wifiInfo.getSSID());
    }

    public boolean isNotUsable(WifiInfo info) {
        return isUnknownNetwork(info);
    }
}
