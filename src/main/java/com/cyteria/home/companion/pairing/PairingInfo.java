package com.cyteria.home.companion.pairing;

import java.net.URI;

/**
 * The cloud details a device is given before pairing (the clients also call them CloudConfig and
 * CloudDetails). By default they point the device at the backend the app uses, the
 * companion.backend.url setting; the MQTT and time servers are that host too. What the device
 * gets only from the cloud later (user, ids, tokens, MQTT login) is empty here.
 */
public class PairingInfo {
    private final String serverUrl = System.getProperty("companion.backend.url", "https://cloud-functions.example");
    private final String host = URI.create(serverUrl).getHost();

    public String getServerUrl() {
        return serverUrl;
    }

    public String getHttpUrl() {
        return serverUrl;
    }

    public String getMqttHost() {
        return host;
    }

    public String getMqttUri() {
        return "mqtts://" + host + ":" + getMqttPort();
    }

    public int getMqttPort() {
        return 8883;
    }

    public String getNtpUrl() {
        return host;
    }

    public String getProjectId() {
        return "companion";
    }

    public String getCloudRegion() {
        return "local";
    }

    public String getCloudRegistry() {
        return "devices";
    }

    public String getRegistryId() {
        return getCloudRegistry();
    }

    public String getUserId() {
        return "";
    }

    public String getDeviceId() {
        return "";
    }

    public String getAccessToken() {
        return "";
    }

    public String getRefreshToken() {
        return "";
    }

    public String getMqttClientId() {
        return "";
    }

    public String getMqttUsername() {
        return "";
    }

    public String getMqttPassword() {
        return "";
    }
}
