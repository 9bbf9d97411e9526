package com.cyteria.home.companion.pairing;

import com.cyteria.home.companion.pairing.esp.EspDevice;
import com.cyteria.home.companion.pairing.esp.EspPairingApi;

/**
 * Outcome of a completed pairing. PairingController fills pairingCode with the cloud device id.
 */
public class PairingSession {
    private EspDevice device;
    private String pairingCode;
    private EspPairingApi.OtaVersionInfo info;

    public PairingSession(EspDevice device, String pairingCode, EspPairingApi.OtaVersionInfo info) {
        this.device = device;
        this.pairingCode = pairingCode;
        this.info = info;
    }

    public String getPairingCode() {
        return pairingCode;
    }
}
