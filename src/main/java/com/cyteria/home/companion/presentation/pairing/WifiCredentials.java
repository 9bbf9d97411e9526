package com.cyteria.home.companion.presentation.pairing;

import java.io.Serializable;

/**
 * The Wi-Fi network and password the device is provisioned with, as the bytes pairing sends.
 */
public class WifiCredentials implements Serializable {
    private final byte[] ssidBytes;
    private final byte[] bssid;
    private final byte[] passwordBytes;

    public WifiCredentials(byte[] ssidBytes, byte[] bssid, byte[] passwordBytes) {
        this.ssidBytes = ssidBytes;
        this.bssid = bssid;
        this.passwordBytes = passwordBytes;
    }

    public byte[] getSsidBytes() {
        return ssidBytes;
    }

    public byte[] getBssid() {
        return bssid;
    }

    public byte[] getPasswordBytes() {
        return passwordBytes;
    }
}
