/*
 * Copies caregivers into its own list, binds each one's name and phone into a row, and switches
 * between browse mode, where a tap reports the row, and edit mode, where pressing a row's handle
 * starts an ItemTouchHelper drag. onRowMoved reorders only the list and the view. Priorities
 * change only when commitOrder writes list positions back into the shared ContactInfo objects.
 */
package com.cyteria.home.companion.presentation.device;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.cyteria.home.companion.data.ContactInfo;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.ContactList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Caregiver rows in priority order. In edit mode a row is dragged by its handle to a new place;
 * otherwise a tap opens it.
 */
public class CaregiverAdapter extends RecyclerView.Adapter<CaregiverAdapter.CaregiverHolder> {
    private final CaregiverListener listener;
    /**
     * The list is the adapter's own, but addAll copies references, so edits to its entries also
     * show in the caller's ContactInfo objects; getCaregivers returns this live list.
     */
    private final List<ContactInfo> caregivers = new ArrayList<>();
    private ItemTouchHelper touchHelper;
    private boolean editMode;

    public CaregiverAdapter(CaregiverListener listener) {
        this.listener = listener;
    }

    /**
     * Does not notify the view, so rows show the new list only after a later notify, such as the
     * one in setEditMode.
     */
    public void setCaregivers(ContactList caregivers) {
        this.caregivers.clear();
        this.caregivers.addAll(caregivers);
    }

    public List<ContactInfo> getCaregivers() {
        return caregivers;
    }

    public void setTouchHelper(ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    /**
     * Gives each caregiver its place in the list as its priority.
     */
    public void commitOrder() {
        // Example: after reordering to [C, A, B], C gets 0, A gets 1 and B gets 2.
        for (int i = 0; i < caregivers.size(); i++) {
            caregivers.get(i).setPriority(i);
        }
    }

    void onRowMoved(int from, int to) {
        // Example: [A, B, C] becomes [A, C, B] after (2, 1), then [C, A, B] after (1, 0).
        Collections.swap(caregivers, from, to);
        notifyItemMoved(from, to);
    }

    @NonNull
    @Override
    public CaregiverHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CaregiverHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_caregiver, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CaregiverHolder holder, int position) {
        ContactInfo caregiver = caregivers.get(position);
        holder.name.setText(caregiver.getName());
        holder.phone.setText(caregiver.getPhoneNumber());
        // setEditMode rebinds every row, so all handles appear or hide together.
        holder.dragHandle.setVisibility(editMode ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return caregivers.size();
    }

    class CaregiverHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView phone;
        final View dragHandle;

        CaregiverHolder(View view) {
            super(view);
            name = view.findViewById(R.id.caregiverName);
            phone = view.findViewById(R.id.caregiverPhone);
            dragHandle = view.findViewById(R.id.dragHandle);
            view.setOnClickListener(v -> onRowClicked());
            dragHandle.setOnTouchListener(this::onHandleTouched);
        }

        private void onRowClicked() {
            int position = getAdapterPosition();
            // NO_POSITION shows up while the data is changing before layout; skipping it avoids
            // calling get(-1).
            if (!editMode && position != RecyclerView.NO_POSITION) {
                listener.onCaregiverClicked(caregivers.get(position), position);
            }
        }

        private boolean onHandleTouched(View v, MotionEvent event) {
            // Starts a drag on the first touch of the handle, if a helper is set; returning false
            // leaves the event unconsumed.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && touchHelper != null) {
                touchHelper.startDrag(this);
            }
            return false;
        }
    }

    public interface CaregiverListener {
        /**
         * The second argument is the row's current position, not the priority stored in the
         * contact.
         */
        void onCaregiverClicked(ContactInfo contact, int priority);
    }
}
