package com.cyteria.home.companion.pairing.esp;

/**
 * The provisioning clients' errors, one a stage, with the message the pairing flow reports.
 */
public enum PairingError {
    CONNECT_FAILED("Could not connect to the device"),
    FAILED_TO_PARSE_CONNECT_RESULT("The device did not join the Wi-Fi"),
    FAILED_TO_SEND_CLOUD_DETAILS("Could not send the cloud details to the device"),
    PAIRING_FAILED("The device did not give a pairing code"),
    FAILED_TO_PARSE_PAIR_RESULT("Could not read the device's pairing code"),
    NOTIFY_PAIRING_COMPLETE_FAILED("Could not tell the device that pairing is complete"),
    OTA_CHECK_FAILED("Could not read the device's software version"),
    FAILED_TO_PARSE_OTA_RESULT("Could not read the device's software version answer"),
    FAILED_TO_PERFORM_OTA("The device's software update failed"),
    OPERATIONAL_REBOOT_FAILED("The device did not restart");

    private final String message;

    PairingError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
