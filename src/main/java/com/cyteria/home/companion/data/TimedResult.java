/*
 * A device Result or error stamped with its creation time.
 */
package com.cyteria.home.companion.data;

import com.cyteria.home.companion.Result;

public class TimedResult extends Result<Device> {
    public long timestamp = System.currentTimeMillis();

    public TimedResult(Device data) {
        super(data);
    }

    public TimedResult(Throwable error) {
        super(error);
    }

    /**
     * Fresh for under 3600 ms only: made at t=1000, it is fresh at t=4000 and stale at t=5000.
     */
    public boolean isFresh() {
        return System.currentTimeMillis() - timestamp < 3600 && (getValue() != null || getError() != null);
    }
}
