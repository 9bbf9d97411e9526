package com.ai.net.util;

import android.net.wifi.WifiInfo;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Wi-Fi address helper: the raw bytes of an SSID and of a MAC address.
 */
public class AddressUtil {
    /**
     * Android gives an SSID that is UTF-8 in quotes, and any other as hex digits.
     */
    public static byte[] getWifiSsidBytes(WifiInfo info) {
        String ssid = info.getSSID();
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1).getBytes(StandardCharsets.UTF_8);
        }
        return hexToBytes(ssid);
    }

    /**
     * "a0:b1:..." to its six bytes.
     */
    public static byte[] macToBytes(String mac) {
        return hexToBytes(mac.replace(":", ""));
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
