package com.cyteria.home.companion.presentation.history;

/**
 * The time range and page size of one history request. A time of 0 or less leaves that end open.
 */
public class HistoryWindow {
    public long startTime;
    public long endTime;
    public int pageSize;

    public HistoryWindow(long startTime, long endTime, int pageSize) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.pageSize = pageSize;
    }
}
