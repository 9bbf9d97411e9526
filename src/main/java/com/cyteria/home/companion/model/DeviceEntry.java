/*
 * Serializable pair of a device label and index, set only by the constructor and exposing no
 * getters.
 */
package com.cyteria.home.companion.model;

import java.io.Serializable;

public class DeviceEntry implements Serializable {
    private String label;
    private int index;

    public DeviceEntry(String deviceLablel, int deviceIndex) {
        this.label = deviceLablel;
        this.index = deviceIndex;
    }
}
