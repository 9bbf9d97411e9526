package com.cyteria.home.companion.pairing.esp;

/**
 * A device that joined the Wi-Fi: its MAC, its IP address (the handle the app reaches it by) and
 * its name.
 */
public class EspDevice {
    private final String mac;
    private final String ip;
    private final String name;

    public EspDevice(String mac, String ip, String name) {
        this.mac = mac;
        this.ip = ip;
        this.name = name;
    }

    public String getHandle() {
        return ip;
    }

    public String getMacAddress() {
        return mac;
    }
}
