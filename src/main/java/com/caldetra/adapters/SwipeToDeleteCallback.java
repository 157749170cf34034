package com.caldetra.adapters;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets a card row be swiped left or right; the swiped position goes to the adapter, whose
 * SwipeListener decides what is removed.
 */
public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private final CreditCardAdapter mAdapter;

    public SwipeToDeleteCallback(CreditCardAdapter adapter) {
        // Drag directions are 0, so rows can only be swiped sideways and never dragged.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        mAdapter = adapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // No reordering; with no drag directions this is not reached by a drag.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is read at swipe time, so it reflects any rows removed before.
        mAdapter.deleteItem(viewHolder.getAdapterPosition());
    }
}
