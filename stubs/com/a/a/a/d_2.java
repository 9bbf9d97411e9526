package com.a.a.a;

import java.net.InetAddress;

/**
 * Stand-in for an ESP-Touch SmartConfig result: success, the device's BSSID, cancelled, and the
 * device's IP address.
 */
public class d_2 {
    private final boolean success;
    private final String bssid;
    private final boolean cancelled;
    private final InetAddress address;

    d_2(boolean success, String bssid, boolean cancelled, InetAddress address) {
        this.success = success;
        this.bssid = bssid;
        this.cancelled = cancelled;
        this.address = address;
    }

    public boolean a() {
        return success;
    }

    public String b() {
        return bssid;
    }

    public boolean c() {
        return cancelled;
    }

    public InetAddress d() {
        return address;
    }
}
