package com.common.net.wifi.util;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Wi-Fi string helper: a password's bytes, UTF-8.
 */
public class StringBytes {
    public static byte[] toBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
