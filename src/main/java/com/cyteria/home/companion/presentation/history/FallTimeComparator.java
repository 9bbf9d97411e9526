/*
 * Sorts history events by descending timestamp so the newest event comes first; compare simply
 * delegates to compareFalls.
 */
package com.cyteria.home.companion.presentation.history;

import com.cyteria.home.companion.net.HistoryEvent;

import java.util.Comparator;

/**
 * Orders fall events by timestamp for the history list.
 */
class FallTimeComparator implements Comparator<HistoryEvent> {

    @Override
    public int compare(HistoryEvent first, HistoryEvent second) {
        return compareFalls(first, second);
    }

    // newest first
    public int compareFalls(HistoryEvent model1,
                            HistoryEvent model2) {

        // A smaller timestamp ranks later: timestamps 100 and 200 return 1, placing 200 first.
        // Explicit comparisons avoid the overflow that subtracting longs into an int could cause.
        if (model1.getTimestamp() < model2.getTimestamp()) {
            return 1;
        } else if (model1.getTimestamp() == model2.getTimestamp()) {
            return 0;
        } else {
            return -1;
        }
    }
}
