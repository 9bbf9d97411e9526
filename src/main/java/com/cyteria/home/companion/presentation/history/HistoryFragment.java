/*
 * The main history screen: a device spinner above an expandable list of fall events grouped by
 * day, with swipe-to-refresh and loading of further pages when the list is scrolled to its end.
 * Device updates from the view model fill the spinner. A spinner selection clears the list and
 * runs BaseHistoryFragment.refreshHistory for that device. Each history result is regrouped by day
 * and handed to the adapter. The refresh indicator is switched on before each request and off in
 * the result observers.
 */
package com.cyteria.home.companion.presentation.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.DeviceStatusHolder;
import com.cyteria.home.companion.data.EventHistory;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.HistoryEvent;
import com.cyteria.home.companion.presentation.ItemList;
import com.cyteria.home.companion.presentation.SnackBarBehaviorProvider;
import com.cyteria.home.companion.presentation.device.DeviceSpinnerAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HistoryFragment extends BaseHistoryFragment implements AdapterView.OnItemSelectedListener, SnackBarBehaviorProvider {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        expandableListView = rootView.findViewById(R.id.elvHistory);
        emptyView = rootView.findViewById(R.id.emptyListItem);
        // The footer layout is inflated twice: one copy goes above the header and a fresh one goes
        // below the list, because a single view can have only one parent.
        View footer = getLayoutInflater().inflate(R.layout.history_list_footer, expandableListView, false);
        expandableListView.addHeaderView(footer);
        View header = getLayoutInflater().inflate(R.layout.history_list_header, null);
        expandableListView.addHeaderView(header);
        footer = getLayoutInflater().inflate(R.layout.history_list_footer, expandableListView, false);
        expandableListView.addFooterView(footer);
        deviceSpinner = rootView.findViewById(R.id.devicesSpinner);
        // Starts empty; groups arrive through onFallHistoryLoaded.
        historyAdapter = new HistoryListAdapter(getContext(), null);
        expandableListView.setAdapter(historyAdapter);
        expandableListView.setOnChildClickListener(this);
        expandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Load the next page once the list has stopped at its bottom
                boolean loadMore = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && !expandableListView.canScrollVertically(1)
                        && viewModel.hasMore();
                if(loadMore) {
                    loadMoreEvents();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        refreshLayout = rootView.findViewById(R.id.swipeToRefresh);
        // A pull runs the same refresh as a spinner change, for the currently selected device.
        refreshLayout.setOnRefreshListener(this::refreshHistory);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        deviceItems = new ItemList();
        // The user comes from the fragment arguments and is passed to the view model last, after
        // both observers are registered.
        AuthUser user = getArgs() != null ? (AuthUser) getArgs().getParcelable("extra_user") : null;
        deviceAdapter = new DeviceSpinnerAdapter(getActivity());
        deviceSpinner.setOnItemSelectedListener(this);
        deviceSpinner.setAdapter(deviceAdapter);

        viewModel = new ViewModelProvider(this, ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getHistoryLoader()).get(HistoryListViewModel.class);

        viewModel.getDevices().observe(getViewLifecycleOwner(), new Observer<Map<String, DeviceStatusHolder>>() {
            @Override public void onChanged(Map<String, DeviceStatusHolder> devices)  {
                updateDevices(devices);
            }

            public void updateDevices(Map<String, DeviceStatusHolder> devices) {
                emptyView.setVisibility(View.GONE);

                if (devices != null && !devices.isEmpty()) {
                    List<DeviceStatusHolder> deviceList = new ArrayList<>(devices.values());
                    // With only one device there is nothing to choose, so the spinner is disabled.
                    deviceSpinner.setEnabled(deviceList.size() > 1);
                    setDevices(deviceList);
                    deviceAdapter.notifyDataSetChanged();
                } else {
                    // With no devices, the indicator stops, any shown events are dropped and the
                    // no-events message appears.
                    refreshLayout.setRefreshing(false);
                    historyAdapter.clearGroups();
                    emptyView.setText(getString(R.string.history_error_no_fall_events));
                    emptyView.setVisibility(View.VISIBLE);
                    deviceSpinner.setEnabled(false);
                }
            }
        });

        viewModel.getFallHistory().observe(getViewLifecycleOwner(), this::onFallHistoryLoaded);

        viewModel.setUser(user);
    }

    /**
     * Groups non-learning events by their local calendar day: events at 09:00 and 21:00 on the
     * same day share one EventHistory, while 23:59 and 00:01 the next day fall into adjacent
     * groups. Groups are returned newest first, and entries keep the order of the input.
     */
    private List<EventHistory> buildDateGroups(List<HistoryEvent> historyEvents) {
        Map<String, EventHistory> map = new HashMap<>();
        for (HistoryEvent fallEvent : historyEvents) {
            if (fallEvent.isLearning()) {
                continue;
            }

            Date date = new Date(fallEvent.getTimestamp());
            String strDate = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(date);
            EventHistory groupEvent = map.get(strDate);

            if (groupEvent == null) {
                groupEvent = new EventHistory();
            }

            groupEvent.addEntry(fallEvent);
            map.put(strDate, groupEvent);
        }

        List<EventHistory> eventHistories = new ArrayList<>(map.values());
        Collections.sort(eventHistories, (d1, d2) -> compareByTimestamp(d1, d2));

        return eventHistories;
    }

    /**
     * Only the sign matters to the sort: the larger timestamp gets a negative result and goes
     * first, so 200 against 100 gives Integer.MIN_VALUE and 200 precedes 100.
     */
    private static int compareByTimestamp(EventHistory d1, EventHistory d2) {
        if (d1.getTimestamp() > d2.getTimestamp()) {
            return Integer.MIN_VALUE;
        } else if (d1.getTimestamp() == d2.getTimestamp()) {
            return 0;
        } else {
            return Integer.MAX_VALUE;
        }
    }

    private void loadMoreEvents() {
        refreshLayout.setRefreshing(true);
        viewModel.loadMore();
    }

    /**
     * A null result is ignored. Otherwise the indicator stops, and then one of three things
     * happens. The list is replaced with the regrouped events. Or it is left as it is with the
     * empty message when no events came back. Or it is cleared with the error message on failure.
     */
    public void onFallHistoryLoaded(Result<List<HistoryEvent>> result) {
        emptyView.setVisibility(View.GONE);

        if (result == null) {
            return;
        }
        if (result.getError() == null) {
            refreshLayout.setRefreshing(false);
            if (result.getValue() == null || result.getValue().isEmpty()) {
                emptyView.setText(R.string.history_error_no_fall_events);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                List<EventHistory> dateGroups = buildDateGroups(result.getValue());
                historyAdapter.setGroups(dateGroups);
            }
        } else {
            historyAdapter.clearGroups();
            refreshLayout.setRefreshing(false);

            emptyView.setText(getString(R.string.history_error));
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Clears first so the previous device's events are not shown while the new ones load.
        historyAdapter.clearGroups();
        refreshHistory();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
