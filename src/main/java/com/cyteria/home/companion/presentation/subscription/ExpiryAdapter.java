/*
 * Lists devices by display name in a RecyclerView, one row per DeviceStatusHolder. The list starts
 * empty, so getItemCount is zero until setExpiries supplies one. setExpiries keeps the given list
 * by reference and sends no change notification. New rows therefore appear only once the caller
 * re-attaches the adapter or otherwise notifies the RecyclerView.
 */
package com.cyteria.home.companion.presentation.subscription;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyteria.home.companion.data.DeviceStatusHolder;
import com.cyteria.home.companion.gen2.R;

import java.util.ArrayList;
import java.util.List;

public class ExpiryAdapter extends RecyclerView.Adapter {

    private List<DeviceStatusHolder> expiries = new ArrayList<>();

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateViewHolder creates an ExpiryViewHolder for every view
        // type.
        bindViewHolder((ExpiryViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return expiries.size();
    }

    public ExpiryViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.expiry_device_item, parent, false);
        return new ExpiryViewHolder(view);
    }

    public void bindViewHolder(ExpiryViewHolder holder, int position) {
        // The name is read through getInfo(), so every entry in the list needs non-null info.
        DeviceStatusHolder expiry = expiries.get(position);
        holder.deviceName.setText(expiry.getInfo().getDisplayName());
    }

    public class ExpiryViewHolder extends RecyclerView.ViewHolder {

        private final TextView deviceName;
        private final TextView daysLeft;

        public ExpiryViewHolder(View itemView) {
            super(itemView);
            this.deviceName = itemView.findViewById(R.id.deviceName);
            this.daysLeft = itemView.findViewById(R.id.daysLeft);
        }
    }

    public void setExpiries(List<DeviceStatusHolder> expiries) {
        // Replaces the whole list at once, with no diffing and no notification.
        this.expiries = expiries;
    }
}
