/*
 * Lists discovered BLE devices in a RecyclerView, one row per distinct address, in the order first
 * seen. addDevice records each device both in a map keyed by address, used for deduplication, and
 * in a list, used for position lookup. The two stay the same size, so getItemCount, bindHolder and
 * getDevice agree. Row clicks are forwarded with their position to an
 * AdapterView.OnItemClickListener, and getDevice turns that position back into the BleDevice.
 */
package com.cyteria.home.companion.presentation.pairing.gen2.ble;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyteria.home.companion.ble.BleDevice;
import com.cyteria.home.companion.gen2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {

    private final Context context;
    /**
     * Keyed by address; used to reject duplicates and to count rows.
     */
    private Map<String, BleDevice> idToDevice = new HashMap<>();
    /**
     * Order of first sighting; adapter positions index into this list.
     */
    private List<BleDevice> devices = new ArrayList<>();



    /**
     * Null until setItemClickListener is called; until then, clicks are ignored.
     */
    private AdapterView.OnItemClickListener itemClickListener;

    public DeviceListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        bindHolder(holder, position);
    }


    public DeviceViewHolder createItemHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated against the parent for layout params but not attached, because RecyclerView
        // attaches rows itself.
        View v = inflater.inflate(R.layout.item_device, parent, false);
        return new DeviceViewHolder(v);
    }

    public void bindHolder(DeviceViewHolder holder, int position) {
        BleDevice device = devices.get(position);
        // TextUtils.isEmpty covers both null and "", so either case shows "N/A".
        holder.deviceNameView.setText(TextUtils.isEmpty(device.getName()) ? "N/A" : device.getName());
        holder.deviceAddressView.setText(device.getAddress());
    }

    @Override
    public int getItemCount() {
        // The map size equals the list size because addDevice and clear update both together.
        return idToDevice.size();
    }

    /**
     * Adds a device to the adapter
     *
     * @param device Device to add to the adapter
     */
    public void addDevice(BleDevice device) {
        // The address is the identity. A later report for the same address is ignored even if its
        // name differs, so the first BleDevice object is kept. No change notification is sent
        // here.
        if (idToDevice.get(device.getAddress()) == null) {
            idToDevice.put(device.getAddress(), device);
            devices.add(device);
        }
    }

    /**
     * Sets a listener for click events on the list
     *
     * @param itemListener Listener for click events
     */
    public void setItemClickListener(AdapterView.OnItemClickListener itemListener) {
        itemClickListener = itemListener;
    }

    public BleDevice getDevice(int position) {
        return devices.get(position);
    }

    /**
     * Clears the devices from the adapter
     */
    public void clear() {
        // Empties both collections together and notifies the view, so the count and positions
        // reset to zero.
        devices.clear();
        idToDevice.clear();
        notifyDataSetChanged();
    }

    /**
     * View holder that displays the name and address of the device, and listens
     * for click events.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {

        private final TextView deviceNameView;
        private final TextView deviceAddressView;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            deviceNameView = itemView.findViewById(R.id.deviceName);
            deviceAddressView = itemView.findViewById(R.id.deviceAddress);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        // Passes null for the AdapterView because there is none. The position is
                        // the holder's current adapter position, which is RecyclerView.NO_POSITION
                        // (-1) while a layout change is pending.
                        itemClickListener.onItemClick(null, view, getAdapterPosition(), getItemId());
                    }
                }
            });
        }
    }

}
