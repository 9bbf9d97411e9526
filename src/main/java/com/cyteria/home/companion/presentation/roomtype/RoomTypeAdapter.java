/*
 * Shows a fixed list of room types in a RecyclerView, one row per entry with its label and icon,
 * and reports a tapped row to the listener given at construction. onCreateViewHolder and
 * onBindViewHolder hand off to the public inflateViewHolder and bindViewHolder. The holder caches
 * its two child views, so binding doesn't look them up again. The list is held by reference, so
 * its size at each getItemCount call sets the row count.
 */
package com.cyteria.home.companion.presentation.roomtype;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.device.RoomType;

import java.util.ArrayList;
import java.util.List;

public class RoomTypeAdapter extends RecyclerView.Adapter {

    private List<RoomType> rooms;
    private OnRoomSelectedListener listener;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateViewHolder creates a RoomTypeViewHolder for every view
        // type.
        bindViewHolder((RoomTypeViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    interface OnRoomSelectedListener {

        void onRoomSelected(RoomType roomType);
    }

    public RoomTypeAdapter(OnRoomSelectedListener listener, ArrayList<RoomType> rooms) {
        this.rooms = rooms;
        this.listener = listener;
    }

    public RoomTypeViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.room_type_item, parent, false);
        return new RoomTypeViewHolder(view);
    }

    public void bindViewHolder(RoomTypeViewHolder holder, int position) {
        // Position n binds element n, so row order is exactly the order of the list passed to the
        // constructor.
        RoomType room = rooms.get(position);
        holder.roomName.setText(room.getLabelRes());
        holder.roomImage.setImageResource(room.getIconRes());
        // The click listener is set again on every bind, so a recycled row reports the room it
        // currently shows, not the one it was first bound to.
        holder.itemView.setOnClickListener(
                view -> onRoomClicked(room, view)
        );
    }

    private void onRoomClicked(RoomType roomType, View view) {
        listener.onRoomSelected(roomType);
    }

    public class RoomTypeViewHolder extends RecyclerView.ViewHolder {

        private final TextView roomName;
        private final ImageView roomImage;

        RoomTypeViewHolder(View view) {
            super(view);
            this.roomName = view.findViewById(R.id.room_name);
            this.roomImage = view.findViewById(R.id.room_image);
        }
    }
}
