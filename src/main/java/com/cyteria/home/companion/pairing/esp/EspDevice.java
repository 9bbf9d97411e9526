package com.cyteria.home.companion.pairing.esp;

/**
 * A device that joined the Wi-Fi: its MAC and its IP address (the handle the app reaches it by).
 * The clients also pass a name, which nothing reads.
 */
public class EspDevice {
    private final String mac;
    private final String ip;

    public EspDevice(String mac, String ip, String name) {
        this.mac = mac;
        this.ip = ip;
    }

    public String getHandle() {
        return ip;
    }

    public String getMacAddress() {
        return mac;
    }
}
