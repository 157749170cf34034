/*
 * Shows a list of stored cards in a RecyclerView, each row giving a masked number whose colour
 * marks whether the card is selected. The adapter keeps the list it was given, or an empty one
 * when null is passed, and binds rows from it by position. Row taps go through the ViewHolder to
 * the ClickListener, while deleteItem forwards a position to the SwipeListener; both listeners are
 * optional and ignored while unset.
 */
package com.caldetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.caldetra.R;
import com.caldetra.rest.models.CreditCard;

import java.util.ArrayList;

public class CreditCardAdapter extends RecyclerView.Adapter<CreditCardAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    private final Context mContext;
    /**
     * Starts empty so that getItemCount and binding still work when the constructor receives null.
     */
    private ArrayList<CreditCard> mList = new ArrayList<>();
    private ClickListener mListener;
    private SwipeListener mSwipeListener;

    public void setClickListener(ClickListener listener) {
        this.mListener = listener;
    }

    public void setSwipeListener(SwipeListener mSwipeListener) {
        this.mSwipeListener = mSwipeListener;
    }

    public CreditCardAdapter(ArrayList<CreditCard> list, Context context) {
        if (list != null)
            this.mList = list;
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_item_credit_cards, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CreditCard item = mList.get(position);

        // A number that already contains an asterisk is taken as masked and shown as is; otherwise
        // only its last four characters are kept, so "1234567890123456" becomes "**** 3456".
        if (item.pan.contains("*")) {
            holder.title.setText(item.pan);
        } else {
            String text = "**** " + item.pan.substring(item.pan.length() - 4);
            holder.title.setText(text);
        }

        if (item.isSelected)
            holder.title.setTextColor(ContextCompat.getColor(mContext, R.color.blueDark));
        else
            holder.title.setTextColor(ContextCompat.getColor(mContext, R.color.grey));
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView title;
        private LinearLayout ltParent;

        public ViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.text1);
            ltParent = itemView.findViewById(R.id.card_item_parent);
            // The click is caught on the row's outer layout, so a tap anywhere in the row reports
            // the position.
            ltParent.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mListener != null) {
                // The position is read at click time, so it reflects where the holder sits now
                // rather than where it was first bound.
                mListener.onItemClick(getAdapterPosition());
            }
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    //allows clicks events to be caught
    public interface ClickListener {
        void onItemClick(int position);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Only forwards the position to the swipe listener; the list held here is not changed.
     */
    public void deleteItem(int position) {
        if (mSwipeListener != null) {
            mSwipeListener.onItemSwiped(position);
        }
    }

    public interface SwipeListener {
        void onItemSwiped(int position);
    }
}
