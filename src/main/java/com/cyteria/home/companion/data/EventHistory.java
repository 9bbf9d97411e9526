/*
 * Collects history events in insertion order; both timestamp methods read only the first entry
 * added and throw IndexOutOfBoundsException while the list is empty.
 */
package com.cyteria.home.companion.data;

import com.cyteria.home.companion.net.HistoryEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventHistory {
    private final List<HistoryEvent> entries = new ArrayList<>();

    public void addEntry(HistoryEvent entry) {
        entries.add(entry);
    }

    public String formatTimestamp(String format) {
        Date date = new Date(entries.get(0).getTimestamp());
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        return dateFormat.format(date);
    }

    public long getTimestamp() {
        return entries.get(0).getTimestamp();
    }

    public List<HistoryEvent> getEntries() {
        // Returns the live list, so changes made by callers show up here.
        return entries;
    }
}
