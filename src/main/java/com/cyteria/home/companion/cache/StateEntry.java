/*
 * Wraps a group-list result or error with its creation time, so the repository can decide whether
 * to request the list again.
 */
package com.cyteria.home.companion.cache;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.net.DeviceGroupList;

public class StateEntry extends Result<DeviceGroupList> {

    public long timestamp;

    public StateEntry(DeviceGroupList value) {
        super(value);
        timestamp = System.currentTimeMillis();
    }

    public StateEntry(Throwable error) {
        super(error);
        timestamp = System.currentTimeMillis();
    }

    public DeviceGroupList getGroups() {
        return getValue();
    }

    /**
     * Fresh means less than 3600 ms old and holding a value or error; built at t=10000, it is
     * fresh at 13599 and stale at 13600.
     */
    public boolean isFresh() {
        return System.currentTimeMillis() - timestamp < 3600 && (getValue() != null || getError() != null);
    }
}
