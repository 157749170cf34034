/*
 * Displays venues in three row styles chosen per position: a larger header row, a regular row and
 * a text separator. getItemViewType picks the style, onCreateViewHolder inflates the matching
 * layout and onBindViewHolder fills it, so all three must agree on the same constants. Tapping a
 * venue's image or action button looks the venue up by the id stored in the view's tag and passes
 * it to the VenueClickListener. The top-venue count and search mode only affect styling, and
 * setting them does not notify the RecyclerView, so a change appears only as rows are bound again.
 */
package com.caldetra.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.caldetra.Caldetra;
import com.caldetra.R;
import com.caldetra.rest.models.Venue;

import java.util.ArrayList;
import java.util.List;

public class PromotedVenuesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final static int TYPE_HEADER = 100;
    private final static int TYPE_ITEM = 200;
    private final static int TYPE_SEPARATOR = 300;

    private final List<Venue> mItems;
    /**
     * Number of leading positions drawn with the header layout when search mode is off.
     */
    private int topVenuesCount;
    private boolean isInSearchMode;

    private VenueClickListener listener;

    public void setListener(VenueClickListener listener) {
        this.listener = listener;
    }


    public void setInSearchMode(boolean inSearchMode) {
        isInSearchMode = inSearchMode;
    }


    public PromotedVenuesAdapter(ArrayList<Venue> items, int topVenuesCount) {
        mItems = items;
        this.topVenuesCount = topVenuesCount;
    }

    public void setTopVenuesCount(int topVenuesCount) {
        this.topVenuesCount = topVenuesCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(
                    layoutInflater.inflate(R.layout.list_header_venue, parent, false));
        }

        if (viewType == TYPE_ITEM) {
            return new ItemViewHolder(layoutInflater.inflate(R.layout.list_item_venue, parent, false));
        }

        // Any type other than header or item falls through to the separator layout.
        return new SeparatorViewHolder(layoutInflater.inflate(R.layout.list_venue_separator, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            setDataToHeader(getItem(position), (HeaderViewHolder) vh);
        } else if (getItemViewType(position) == TYPE_ITEM) {
            setDataToVenue(getItem(position), (ItemViewHolder) vh);
        } else {
            setDataToSeparator(getItem(position), (SeparatorViewHolder) vh);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private Venue getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // venues with id -99 act as section separators
        if (getItem(position).id == -99) {
            return TYPE_SEPARATOR;
        }

        // The separator check above runs first, so a -99 entry is a separator even inside the top
        // range; otherwise, with topVenuesCount 3 and search mode off, positions 0 to 2 use the
        // header layout and 3 onward the regular one, while in search mode every venue uses the
        // regular one.
        return (position < topVenuesCount && !isInSearchMode) ? TYPE_HEADER : TYPE_ITEM;
    }

    /**
     * Scans the whole list and returns the first venue with the id, or null when none matches;
     * separators all share -99, so that id finds the first separator.
     */
    public Venue getItemWithId(int id) {
        for (Venue item: mItems) {
            if(item.id == id) {
                return item;
            }
        }

        return  null;
    }

    private void setDataToHeader(final Venue item, HeaderViewHolder holder) {

        holder.location.setText(item.areaAddress);
        holder.name.setText(item.name);

        Glide.with(holder.image.getContext())
                .load(item.getImage())
                .placeholder(R.drawable.caldetra_beach_placeholder)
                .centerCrop()
                .signature(new ObjectKey(Caldetra.preferenceHelper.getLastClearCache()))
                .into(holder.image);

        // The action button shows only for venues that can be booked; GONE also removes its space
        // from the row.
        if (item.canBook()) {
            holder.action.setVisibility(View.VISIBLE);
        } else {
            holder.action.setVisibility(View.GONE);
        }


        // Holders are reused across positions, so the venue id in the tag is rewritten on every
        // bind; onClick reads it back to find which venue was tapped.
        holder.image.setTag(item.id);
        holder.image.setOnClickListener(null);
        holder.image.setOnClickListener(this);

        holder.action.setTag(item.id);
        holder.action.setOnClickListener(null);
        holder.action.setOnClickListener(this);
    }


    private void setDataToVenue(final Venue item, ItemViewHolder holder) {

        holder.location.setText(item.areaAddress);
        holder.name.setText(item.name);

        Glide.with(holder.image.getContext())
                .load(item.getImage())
                .placeholder(R.drawable.caldetra_beach_placeholder)
                .signature(new ObjectKey(Caldetra.preferenceHelper.getLastClearCache()))
                .centerCrop()
                .into(holder.image);

        if (item.canBook()) {
            holder.action.setVisibility(View.VISIBLE);
        } else {
            holder.action.setVisibility(View.GONE);
        }


        // Same routing as the header row: the tag and the adapter's shared click handler send taps
        // on image or button to onClick.
        holder.image.setTag(item.id);
        holder.image.setOnClickListener(null);
        holder.image.setOnClickListener(this);

        holder.action.setTag(item.id);
        holder.action.setOnClickListener(null);
        holder.action.setOnClickListener(this);
    }


    private void setDataToSeparator(final Venue item, SeparatorViewHolder holder) {

        // Separator rows show only the entry's name as their label.
        holder.separator.setText(item.name);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The listener receives null if no venue in the list has the tagged id.
            listener.onVenueClick(getItemWithId((Integer) v.getTag()));
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final TextView location;
        private final ImageView image;
        private final Button action;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.image = itemView.findViewById(R.id.image);
            this.action = itemView.findViewById(R.id.action);
            this.name = itemView.findViewById(R.id.name);
            this.location = itemView.findViewById(R.id.location);
        }
    }


    private static class SeparatorViewHolder extends RecyclerView.ViewHolder {

        TextView separator;

        public SeparatorViewHolder(View itemView) {
            super(itemView);
            this.separator = itemView.findViewById(R.id.separator);
        }
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final TextView location;
        private final ImageView image;
        private final Button action;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.image = itemView.findViewById(R.id.image);
            this.action = itemView.findViewById(R.id.action);
            this.name = itemView.findViewById(R.id.name);
            this.location = itemView.findViewById(R.id.location);
        }
    }

    public interface VenueClickListener {
        void onVenueClick(final Venue venue);
    }
}
