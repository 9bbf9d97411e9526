package com.cyteria.home.companion.pairing;

import com.cyteria.home.companion.pairing.esp.EspDevice;
import com.cyteria.home.companion.pairing.esp.EspPairingApi;

/**
 * Outcome of a completed pairing: the device, its id in the cloud and its software versions.
 */
public class PairingSession {
    private EspDevice device;
    private String deviceId;
    private EspPairingApi.OtaVersionInfo info;

    public PairingSession(EspDevice device, String deviceId, EspPairingApi.OtaVersionInfo info) {
        this.device = device;
        this.deviceId = deviceId;
        this.info = info;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
