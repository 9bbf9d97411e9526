/*
 * Adapts device state holders for an adapter view, using the history_device_spinner_item layout
 * for each row. Each row reads the PairedDevice from its holder and shows its display name and the
 * icon from RoomType.from, so an unknown room index shows the OTHER icon. Taps go to the listener
 * given at construction. setDevices only swaps the list and does not call notifyDataSetChanged, so
 * the caller must do that for the view to refresh.
 */
package com.cyteria.home.companion.presentation.device;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyteria.home.companion.data.DeviceStatusHolder;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.PairedDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * My devices rows: each device's name and room icon; a tap selects the device.
 */
public class DeviceListAdapter extends BaseAdapter {
    private final DeviceSelectionListener listener;
    private List<DeviceStatusHolder> devices = new ArrayList<>();

    public DeviceListAdapter(DeviceSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * A device whose first state hasn't arrived has no holder yet (null) and no row.
     */
    public void setDevices(List<DeviceStatusHolder> devices) {
        // Removes nulls from the caller's own list rather than a copy, so that list changes too
        // and is the one the adapter keeps.
        devices.removeIf(Objects::isNull);
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public PairedDevice getItem(int position) {
        return devices.get(position).getInfo();
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable across setDevices calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only a missing one is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.history_device_spinner_item, parent, false);
        }
        PairedDevice device = getItem(position);
        ((TextView) convertView.findViewById(R.id.spinner_item_text)).setText(device.getDisplayName());
        ((ImageView) convertView.findViewById(R.id.room_image))
                .setImageResource(RoomType.from(device.getRoomType()).getIconRes());
        // The listener is set again on every bind, so a reused row reports the device it shows
        // now, not the one it was first built for.
        convertView.setOnClickListener(v -> listener.onDeviceSelected(device));
        return convertView;
    }

    public interface DeviceSelectionListener {
        void onDeviceSelected(PairedDevice device);
    }
}
