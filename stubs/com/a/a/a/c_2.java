package com.a.a.a;

/**
 * Stand-in for the ESP-Touch SmartConfig listener: hears each device found.
 */
public interface c_2 {
    void a(d_2 result);
}
