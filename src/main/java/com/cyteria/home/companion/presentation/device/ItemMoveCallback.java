/*
 * Connects ItemTouchHelper drag gestures to CaregiverAdapter. Only vertical drags are allowed, and
 * each move step is forwarded to the adapter as a pair of from and to adapter positions.
 */
package com.cyteria.home.companion.presentation.device;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets caregiver rows be dragged up and down; swiping does nothing.
 */
public class ItemMoveCallback extends ItemTouchHelper.Callback {
    private final CaregiverAdapter adapter;

    public ItemMoveCallback(CaregiverAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Swipe flags are 0, so ItemTouchHelper offers no swipe and onSwiped has nothing to
        // handle.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from,
                          @NonNull RecyclerView.ViewHolder to) {
        adapter.onRowMoved(from.getAdapterPosition(), to.getAdapterPosition());
        // Returning true tells ItemTouchHelper the move was accepted, so the drag continues from
        // the new position.
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
