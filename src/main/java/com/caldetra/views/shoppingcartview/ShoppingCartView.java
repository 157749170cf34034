/*
 * Shows a shopping cart or a reservation analysis as a vertical list by inflating the
 * shopping_cart_view layout into this FrameLayout and filling its RecyclerView with a
 * ShoppingCartViewAdapter. Each setData call builds a new adapter: the first overload uses cart
 * items, bundles and a delete listener, and the second uses a ReservationAnalysis. The reservation
 * flag is copied into the adapter only when it is built, so setForReservation must be called
 * before setData to have any effect.
 */
package com.caldetra.views.shoppingcartview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caldetra.R;
import com.caldetra.rest.models.ReservationAnalysis;
import com.caldetra.rest.models.ShoppingCartBundle;
import com.caldetra.rest.models.ShoppingCartItem;

import java.util.ArrayList;

public class ShoppingCartView extends FrameLayout {

    private RecyclerView recyclerView;
    private ShoppingCartViewAdapter mAdapter;
    private boolean isForReservation;

    public ShoppingCartView(@NonNull Context context) {
        super(context);
        init();
    }

    public ShoppingCartView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShoppingCartView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called from every constructor, so recyclerView is found before any setData call; the layout
     * is inflated with attachToRoot false and then added explicitly as the single child.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.shopping_cart_view, this, false);
        addView(view);
        recyclerView = (RecyclerView) view.findViewById(R.id.shopping_cart_recycler);
    }

    public void setData(ArrayList<ShoppingCartBundle> bundles,
                        ArrayList<ShoppingCartItem> items,
                        final ShoppingCartViewAdapter.DeleteClickListener deleteListener) {
        // A fresh layout manager and adapter are set on every call, so any earlier adapter and its
        // rows are replaced, not merged.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new ShoppingCartViewAdapter(items, bundles, getContext(), isForReservation);
        recyclerView.setAdapter(mAdapter);
        // The listener is set after the adapter is built; the adapter reads it only when a delete
        // icon is clicked, so this order is enough.
        mAdapter.setDeleteListener(deleteListener);
    }

    public void setData(ReservationAnalysis analysis) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new ShoppingCartViewAdapter(analysis, getContext(), isForReservation);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Only read by the next setData call; changing it afterwards does not alter an adapter already
     * shown.
     */
    public void setForReservation(boolean isForReservation) {
        this.isForReservation = isForReservation;
    }
}
