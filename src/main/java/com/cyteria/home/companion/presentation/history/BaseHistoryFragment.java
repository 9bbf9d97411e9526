/*
 * Holds the device spinner, history list and refresh state shared by the history screens;
 * HistoryFragment assigns every field before these methods run. Device status holders become
 * spinner items. The spinner's current item decides which device refreshHistory asks the view
 * model about. A tapped child row opens that event's details screen, along with the selected
 * device and the view model's user.
 */
package com.cyteria.home.companion.presentation.history;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyteria.home.companion.data.DeviceStatusHolder;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.HistoryEvent;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.presentation.BaseActivity;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.ItemList;
import com.cyteria.home.companion.presentation.ListItem;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.device.DeviceSpinnerAdapter;

import java.util.List;

public class BaseHistoryFragment extends BaseFragment implements ExpandableListView.OnChildClickListener {

    protected SwipeRefreshLayout refreshLayout;
    protected HistoryListAdapter historyAdapter;
    protected Spinner deviceSpinner;
    protected ItemList deviceItems;
    protected TextView emptyView;
    protected ExpandableListView expandableListView;
    protected DeviceSpinnerAdapter deviceAdapter;
    protected HistoryListViewModel viewModel;

    /**
     * Rebuilds the spinner items from scratch. A holder is skipped when it is null or lacks its
     * latest state or its info, so a list of three holders where one has no info yields two items.
     */
    protected void setDevices(List<DeviceStatusHolder> deviceList) {
        deviceItems.clear();
        for(DeviceStatusHolder deviceStatus : deviceList) {
            if (deviceStatus != null && deviceStatus.getLatestState() != null && deviceStatus.getInfo() != null) {
                PairedDevice pairedDevice = deviceStatus.getInfo();
                deviceItems.add(new ListItem(pairedDevice));
            }
        }
        deviceAdapter.setItems(deviceItems);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is reported under HistoryFragment's name whichever subclass is shown.
        viewModel.getAnalytics().trackScreen(getActivity(), HistoryFragment.class.getSimpleName());
        ((MainActivity) getActivity()).setActionBarTitleRes(R.string.bottom_bar_history);
        ((BaseActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onBackToFront() {
        super.onBackToFront();
        refreshHistory();
    }

    /**
     * Does nothing while no device is selected, for example before the spinner has items.
     * Otherwise it turns the refresh indicator on, and HistoryFragment's result observer turns it
     * off again.
     */
    protected void refreshHistory() {
        PairedDevice device = getSelectedDevice();
        if (device == null) {
            return;
        }

        refreshLayout.setRefreshing(true);

        viewModel.refresh(device);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        HistoryEvent fallEvent = (HistoryEvent) historyAdapter.getChild(groupPosition, childPosition);
        ((MainActivity)getActivity()).openFallHistory(viewModel.getUser(), getSelectedDevice(), fallEvent);
        // Returning false leaves the click unconsumed for the list view.
        return false;
    }

    protected PairedDevice getSelectedDevice() {
        ListItem selectedItem = (ListItem) deviceSpinner.getSelectedItem();
        return selectedItem != null ? selectedItem.getDevice() : null;
    }
}
