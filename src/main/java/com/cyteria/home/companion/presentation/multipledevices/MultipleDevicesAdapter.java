/*
 * Binds a list of device status holders to card rows in a RecyclerView. Each row shows a device
 * name, a room icon, a colored status badge and an optional arrow. The owner hands over the list
 * through setDevices and then notifies the adapter itself. bindDevice reads each row's latest
 * state, picks the badge text, colors and icon from the status, and wires the card click to the
 * listener only when isArrowVisible allows it. The targetsViewEnabled flag changes whether
 * monitoring rows are clickable, and getSingleIdleDevice scans the same list for a lone device
 * that is neither monitoring nor learning.
 */
package com.cyteria.home.companion.presentation.multipledevices;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyteria.home.companion.data.DeviceState;
import com.cyteria.home.companion.data.DeviceStatusHolder;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.presence.PresenceData;
import com.cyteria.home.companion.presentation.device.RoomType;

import java.util.List;

public class MultipleDevicesAdapter extends RecyclerView.Adapter {

    /**
     * Receives card taps; when it is null, taps on clickable cards do nothing.
     */
    private DeviceClickListener listener;

    /**
     * Holds the caller's list by reference, so the caller's later changes appear once it notifies
     * the adapter; a list that was never set yields zero rows.
     */
    private List<DeviceStatusHolder> devices;
    /**
     * Read by isArrowVisible; change it through setTargetsViewEnabled so that every row is
     * rebound.
     */
    private boolean targetsViewEnabled = false; // Enables opening the targets view for monitoring devices

    /**
     * Called for a tapped card with the row's paired device and the state that was captured when
     * the row was bound.
     */
    interface DeviceClickListener {
        void onDeviceClick(PairedDevice device, DeviceState deviceState);
    }

    public MultipleDevicesAdapter(DeviceClickListener listener) {
        this.listener = listener;
    }

    public void setDevices(List<DeviceStatusHolder> devices) {
        this.devices = devices;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDeviceViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDevice((DeviceViewHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // More than four rows gives type 1, otherwise type 0; both types inflate the same layout,
        // because createDeviceViewHolder does not use its identifier.
        return getItemCount() > 4 ? 0x1 : 0x0;
    }


    public DeviceViewHolder createDeviceViewHolder(ViewGroup parent, int layoutTypeIdentifier) {
        // Inflated without attaching to the parent, so RecyclerView can add the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.multiple_devices_item, parent, false);

        return new DeviceViewHolder(v);
    }

    /**
     * Needs a non-null status, which bindDevice checks first. A monitoring row gets the arrow only
     * when the targets view is on and detail info exists. For example, monitoring with the flag
     * off gives false, while learning or disconnected always give true.
     */
    private boolean isArrowVisible(DeviceState state){
        if(state.getStatus().equals("monitoring") ){
            if(targetsViewEnabled && state.getDetailInfo() != null) // check internal flag to enable/disable targets view
                return true;
            else // return false if status is monitoring and targets view is not enabled
                return false;
        }
        else
            // if device is in other state than monitoring return true
            return true;
    }

    public void bindDevice(DeviceViewHolder holder, final int position) {
        final DeviceStatusHolder deviceStatusHolder = devices.get(position);

        // Rows missing the holder, its state, the state's status or its device info are blanked,
        // with no status and no click.
        if (deviceStatusHolder == null || deviceStatusHolder.getLatestState() == null || deviceStatusHolder.getInfo() == null
                || deviceStatusHolder.getLatestState().getStatus() == null) {
            resetViewHolder(holder);
            return;
        }

        PairedDevice device = deviceStatusHolder.getInfo();

        holder.nameText.setText(device.getDisplayName());

        // Set room type image
        int roomTypeIndex = device.getRoomType();
        // The room type is stored as an index into RoomType's declared order, so it must lie
        // within that range.
        holder.deviceImage.setImageResource(RoomType.values()[roomTypeIndex].getIconRes());


        if (deviceStatusHolder.getLatestState().getStatus() != null) {
            String status = deviceStatusHolder.getLatestState().getStatus();

            holder.statusText.setText(status);

            // One flag drives the arrow, the click listener and the card's enabled state, so all
            // three stay in step.
            boolean isArrowVisible = isArrowVisible(deviceStatusHolder.getLatestState());
            holder.arrowView.setVisibility(isArrowVisible ? View.VISIBLE : View.GONE);
            if (isArrowVisible) {
                // At tap time the listener looks up the device again by the bound position, but it
                // passes the state captured when this row was bound.
                holder.deviceCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PairedDevice device = devices.get(position).getInfo();
                        if (listener != null)
                            listener.onDeviceClick(device, deviceStatusHolder.getLatestState());
                    }
                });
            } else {
                // The listener is cleared because holders are recycled and may still carry one
                // from an earlier row.
                holder.deviceCard.setOnClickListener(null);
            }
            holder.deviceCard.setEnabled(isArrowVisible);

            // The last row's divider is made transparent, so no line shows below the final card.
            if (position == devices.size() - 1) {
                holder.dividerView.setBackgroundColor(Color.TRANSPARENT);
            }


            // A fall reported by checkStatus takes precedence over every status, including the
            // ones matched below.
            if (deviceStatusHolder.checkStatus()) {

                // Fall detection
                String fallText = holder.itemView.getContext().getString(R.string.fall_detected).toUpperCase();
                int textColor = Color.parseColor("#e3194a");
                int bgColor =Color.parseColor("#FFFFFF");
                int indicationIconImage = R.drawable.monitoring_fall_detection;

                showStatus(holder,fallText,textColor,bgColor,indicationIconImage);

            } else {

                // Status strings are matched exactly and case-sensitively; disconnected and error
                // share the not-monitoring badge.
                switch (status) {
                    case "disconnected":
                    case "error": {
                        String disconnectedText = holder.itemView.getContext().getString(R.string.home_status_not_monitoring);
                        int textColorDisc =Color.parseColor("#e3194a");
                        // This eight-digit form carries an alpha byte first, giving a translucent
                        // tint of the same red used for the text.
                        int bgColorDisc =Color.parseColor("#1Ae3194a");
                        int indicationIconImageDisc = R.drawable.not_monitoring_indication;

                        showStatus(holder,disconnectedText,textColorDisc,bgColorDisc,indicationIconImageDisc);

                        break;
                    }
                    case "learning": {
                        String learningText = holder.itemView.getContext().getString(R.string.home_status_learning);
                        int textColorLear =Color.parseColor("#f9ad28");
                        int bgColorLear =Color.parseColor("#fef7e9");
                        int indicationIconImageLear = R.drawable.room_learning_indication;

                        showStatus(holder,learningText,textColorLear,bgColorLear,indicationIconImageLear);

                        break;
                    }
                    case "monitoring": {
                        String monitoringText = holder.itemView.getContext().getString(R.string.home_status_monitoring);
                        int textColorMon =Color.parseColor("#3975ce");
                        int bgColorMon =Color.parseColor("#FFFFFF");
                        int indicationIconImageMon = R.drawable.monitoring_indication;


                        // if targets info is available display it instead of plain monitoring state
                        if(deviceStatusHolder.getLatestState().getDetailInfo() != null) {
                            PresenceData presenceData = deviceStatusHolder.getLatestState().getDetailInfo();
                            // When presence is detected, the badge reads presence with the
                            // occupied icon in the monitoring blue. Otherwise it reads vacant with
                            // the vacant icon and grey text. The white background is the same in
                            // both cases.
                            int presenceText = presenceData.isPresenceDetected() ? R.string.home_status_presence : R.string.home_status_vacant;
                            indicationIconImageMon = presenceData.isPresenceDetected() ? R.drawable.monitoring_occupied_indication : R.drawable.monitoring_vacant_indication;
                            monitoringText = holder.itemView.getContext().getString(presenceText);
                            textColorMon = !presenceData.isPresenceDetected() ? Color.parseColor("#656565") : textColorMon;

                        }
                        showStatus(holder,monitoringText,textColorMon,bgColorMon,indicationIconImageMon);

                        break;
                    }
                    default:{
                        // An unknown status is shown as its raw value in upper case with the
                        // monitoring colors; for example, a status of paused becomes PAUSED.
                        String defaultText = status.toUpperCase();
                        int textColorDe =Color.parseColor("#3975ce");
                        int bgColorDe =Color.parseColor("#FFFFFF");
                        int indicationIconImageDe = R.drawable.monitoring_indication;

                        showStatus(holder,defaultText,textColorDe,bgColorDe,indicationIconImageDe);

                        break;
                    }
                }


            }
        }
    }

    /**
     * Puts a recycled holder back into an empty, non-clickable state. Clearing Glide's request for
     * the image view cancels any load tied to it before the placeholder avatar is set.
     */
    private void resetViewHolder(DeviceViewHolder holder) {
        holder.nameText.setText(null);
        holder.statusText.setText(null);
        holder.statusIcon.setImageDrawable(null);
        holder.statusContainer.setBackground(null);
        holder.arrowView.setVisibility(View.GONE);
        holder.deviceCard.setOnClickListener(null);
        holder.deviceCard.setEnabled(false);
        Glide.with(holder.itemView.getContext()).clear(holder.deviceImage);
        holder.deviceImage.setImageResource(R.drawable.avatar);
    }

    /**
     * Every status path ends here, so a row that has a status always gets its text, color,
     * background and icon replaced together.
     */
    private void showStatus(DeviceViewHolder holder, String text, int textColor, int bgColor, int iconRes) {

        holder.statusIcon.setVisibility(View.VISIBLE);

        holder.statusText.setText(text);
        holder.statusText.setTextColor(textColor);
        holder.statusContainer.setBackgroundColor(bgColor);
        holder.statusIcon.setImageResource(iconRes);




    }

    @Override
    public int getItemCount() {
        // A list that was never set counts as empty instead of failing.
        return devices != null ? devices.size() : 0;
    }


    /**
     * Looks up the row's child views once per inflated layout, so binding avoids repeated lookups.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final TextView statusText;
        private final ImageView statusIcon;
        private final ImageView deviceImage;
        private final View deviceCard;
        private final View statusContainer;
        private final View arrowView;
        private final View dividerView;

        DeviceViewHolder(View v) {
            super(v);

            nameText = v.findViewById(R.id.name);
            deviceImage = v.findViewById(R.id.imageViewDevice);
            statusText = v.findViewById(R.id.status);
            statusIcon = v.findViewById(R.id.monitoringIndication);
            deviceCard = v.findViewById(R.id.view);
            statusContainer = v.findViewById(R.id.viewContainer);
            arrowView = v.findViewById(R.id.arrow);
            dividerView = v.findViewById(R.id.divider);
        }
    }
    /**
     * Returns the device of the one row whose status is neither monitoring nor learning, or null
     * when there is none or more than one. For example, monitoring, disconnected B, learning
     * yields B, while error and disconnected yields null. A null status counts as idle. An idle
     * row without device info is skipped without being counted, so it does not block a later idle
     * row.
     */
    public PairedDevice getSingleIdleDevice(){
        if (devices == null || devices.isEmpty()) {
            return null;
        }
        PairedDevice singleDevice = null;
        for (DeviceStatusHolder deviceHolder : devices) {
            if (deviceHolder != null && deviceHolder.getLatestState() != null) {
                if (!"monitoring".equals(deviceHolder.getLatestState().getStatus())&&!"learning".equals(deviceHolder.getLatestState().getStatus())) {
                    if (singleDevice != null) {
                        // A second idle row found after one with device info makes the choice
                        // ambiguous, so the scan stops with no result.
                        return null;
                    } else {
                        PairedDevice device;
                        if ((device = deviceHolder.getInfo()) != null) {
                            singleDevice = device;
                        }
                    }
                }
            }
        }
        return singleDevice;
    }

    public void setTargetsViewEnabled(boolean targetsViewEnabled) {
        this.targetsViewEnabled = targetsViewEnabled;
        // Rebinds every row so the arrows and click listeners reflect the new flag.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the row position, so it changes whenever rows shift.
        return position;
    }
}
