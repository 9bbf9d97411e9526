/*
 * A Result holding a device's event list or an error, stamped with its creation time in
 * milliseconds. The list may be null when the server returned no body.
 */
package com.cyteria.home.companion.history;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.net.HistoryEvent;

import java.util.List;

public class HistoryResult extends Result<List<HistoryEvent>> {
    public long createdAt;

    public HistoryResult(List<HistoryEvent> events) {
        super(events);
        createdAt = System.currentTimeMillis();
    }

    public HistoryResult(Throwable error)
    {
        super(error);
        createdAt = System.currentTimeMillis();
    }


}
