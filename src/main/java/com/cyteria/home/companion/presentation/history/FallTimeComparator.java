package com.cyteria.home.companion.presentation.history;

import com.cyteria.home.companion.net.HistoryEvent;

import java.util.Comparator;

/**
 * Orders fall events by timestamp for the history list. The view model it holds is not read in
 * this class.
 */
class FallTimeComparator implements Comparator<HistoryEvent> {

    final HistoryViewModel2 viewModel;

    FallTimeComparator(HistoryViewModel2 viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public int compare(HistoryEvent device, HistoryEvent fallState2) {
        return compareFalls(device, fallState2);
    }

    // newest first
    public int compareFalls(HistoryEvent model1,
                            HistoryEvent model2) {

        if (model1.getTimestamp() < model2.getTimestamp()) {
            return 1;
        } else if (model1.getTimestamp() == model2.getTimestamp()) {
            return 0;
        } else {
            return -1;
        }
    }
}
