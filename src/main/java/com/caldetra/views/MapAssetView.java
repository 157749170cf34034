/*
 * Frame view that shows one map asset's picture. Its layout is inflated off the main thread. When
 * inflation finishes, the image is loaded from IMAGES_URL plus the asset's image path. A normal
 * view then gets a click handler and a look based on the asset's status. A shadow view is only
 * tinted with the hint colour and ignores taps. updateView swaps in a new asset and redraws the
 * same image view.
 */
package com.caldetra.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.caldetra.R;
import com.caldetra.rest.models.MapAsset;
import com.caldetra.utils.Constants;

public class MapAssetView extends FrameLayout {
    /**
     * Where the map's pictures are loaded from; the system property caldetra.images.url points it
     * elsewhere, such as the backend stand-in on this machine.
     */
    public static final String IMAGES_URL = System.getProperty("caldetra.images.url", "https://cdn.example//images/");

    private MapAsset mapAsset;
    private ImageView ivAsset;
    private MapAssetClickListener listener;
    /**
     * When true, the view is only a tinted, non-clickable copy of the asset.
     */
    private boolean isShadow;


    /**
     * The status is checked at tap time, so after updateView the current asset decides whether a
     * tap is reported. Only free and user-reserved assets reach the listener.
     */
    private View.OnClickListener assetClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null && (mapAsset.assetStatus.equals(Constants.MAP_ASSET_FREE) || mapAsset.assetStatus.equals(Constants.MAP_ASSET_USER_RESERVED))) {
                listener.onAssetClicked(mapAsset);
            }
        }
    };

    public interface MapAssetClickListener {
        void onAssetClicked(MapAsset asset);
    }


    /**
     * The inflation callback reads mapAsset, which only this constructor sets.
     */
    public MapAssetView(Context context, MapAsset asset, boolean isShadow, MapAssetClickListener listener) {
        super(context);
        this.mapAsset = asset;
        this.listener = listener;
        this.isShadow = isShadow;
        init();
    }

    public MapAssetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapAssetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // ivAsset stays null until the callback below runs on the main thread. Anything that
        // touches it, such as updateView, must wait for that.
        AsyncLayoutInflater inflater = new AsyncLayoutInflater(getContext());
        inflater.inflate(R.layout.map_asset_view, null, new AsyncLayoutInflater.OnInflateFinishedListener() {

            @Override
            public void onInflateFinished(View view, int resid, ViewGroup parent) {
                addView(view);
                ivAsset = view.findViewById(R.id.map_asset_view_iv);

                Glide.with(getContext()).load(IMAGES_URL + mapAsset.image)
                        .into(ivAsset);

                if (!isShadow) {
                    ivAsset.setOnClickListener(assetClickListener);
                    drawFilters();
                } else {
                    // Multiply darkens the picture toward the hint colour instead of replacing it.
                    ivAsset.setColorFilter(ContextCompat.getColor(getContext(), R.color.hint_color), PorterDuff.Mode.MULTIPLY);
                }

            }
        });
    }

    private void drawFilters() {
        // Unavailable states are dimmed to half opacity. "UserReserved" keeps any filter it
        // already has, and every other status clears it and shows at full opacity.
        if (mapAsset.assetStatus.equals(Constants.MAP_ASSET_RESERVED) || mapAsset.assetStatus.equals(Constants.MAP_ASSET_BOOKED) || mapAsset.assetStatus.equals(Constants.MAP_ASSET_CHECKED_IN) || mapAsset.assetStatus.equals(Constants.MAP_ASSET_UNAVAILABLE)) {
            ivAsset.setAlpha(0.5f);
        } else if (!mapAsset.assetStatus.equals(Constants.MAP_ASSET_USER_RESERVED)) {
            ivAsset.clearColorFilter();
            ivAsset.setAlpha(1f);
        }
    }

    /**
     * Reloads the image and reapplies the status look on the existing image view. It needs
     * inflation to have finished first.
     */
    public void updateView(MapAsset asset) {
        this.mapAsset = asset;
        Glide.with(getContext()).load(IMAGES_URL + mapAsset.image).into(ivAsset);
        drawFilters();
    }


    public MapAsset getMapAsset() {
        return mapAsset;
    }

    public boolean isShadow() {
        return isShadow;
    }
}
