/*
 * Pages through a list of image addresses, loading each into a full-page ImageView with Glide.
 * Each address that lacks "http" is prefixed with the image base URL from the preferences. Every
 * load is keyed by the last cache-clear value, so changing that value makes Glide fetch fresh
 * images rather than reuse cached ones.
 */
package com.caldetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.caldetra.Caldetra;
import com.caldetra.R;

import java.util.ArrayList;

public class ImagePagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<String> data;
    private final Context context;


    public ImagePagerAdapter(ArrayList<String> data, Context context) {
        this.data = data;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.venue_image_page, parent, false);

        return new InitCarouselItemViewHolder(view);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        InitCarouselItemViewHolder newHolder = (InitCarouselItemViewHolder) holder;
        // Binding is handed to the holder, which reads the address for this position from the
        // adapter's list.
        newHolder.setData(position, newHolder);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class InitCarouselItemViewHolder extends RecyclerView.ViewHolder {

        private final ImageView image;

        public InitCarouselItemViewHolder(View itemView) {
            super(itemView);
            this.image = itemView.findViewById(R.id.image);
        }

        private void setData(int pos, final InitCarouselItemViewHolder holder) {
            String imageUrl = data.get(pos);
            // relative paths are resolved against the configured image base URL
            if (!imageUrl.contains("http")) {
                // The check matches anywhere in the string, so http and https addresses are used
                // unchanged, while "venues/a.jpg" becomes the base URL followed by "venues/a.jpg".
                imageUrl = Caldetra.preferenceHelper.getImageBaseUrl() + data.get(pos);
            }

            Glide.with(context).load(imageUrl)
                    .placeholder(R.drawable.caldetra_beach_placeholder)
                    .signature(new ObjectKey(Caldetra.preferenceHelper.getLastClearCache())).into(holder.image);
        }
    }
}
