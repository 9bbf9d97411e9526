package com.cyteria.home.companion.cache;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.net.DeviceGroup;

/**
 * Represents a cached device group result.
 */
public class DeviceEntry extends Result<DeviceGroup> {
    public long timestamp;

    public DeviceEntry(DeviceGroup value) {
        super(value);
        timestamp = System.currentTimeMillis();
    }

    public DeviceEntry(Throwable error) {
        super(error);
        timestamp = System.currentTimeMillis();
    }

    public DeviceGroup getGroup() {
        return getValue();
    }

    /**
     * Timestamps are milliseconds, so 3600 is 3.6 seconds. Only an entry that holds a value or an
     * error counts as fresh, and only for that long.
     */
    public boolean isFresh() {
        return System.currentTimeMillis() - timestamp < 3600 && (getValue() != null || getError() != null);
    }
}
