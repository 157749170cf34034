/*
 * Compound row that inflates widget_facilities into itself. setFacilities fills its container with
 * one item per facility, each followed by a fixed-width spacer. Each item shows the facility name
 * and an icon that Glide loads from the image base URL joined to facility.icon. The whole view
 * hides itself when given a null or empty list.
 */
package com.caldetra.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.caldetra.Caldetra;
import com.caldetra.R;
import com.caldetra.rest.models.Facility;

import java.util.List;

public class FacilitiesView extends LinearLayout {
    private LinearLayout mContainer;

    public FacilitiesView(Context context) {
        super(context);
        // Every constructor calls init, so mContainer exists before setFacilities can be called.
        init();
    }

    public FacilitiesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FacilitiesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflated with this view as the root and attached, so the widget's children live directly
        // inside this LinearLayout.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_facilities, this);
        mContainer = view.findViewById(R.id.container);
    }

    public void setFacilities(List<Facility> facilities) {
        float spacingDp = 10;

        // 10 dp in pixels: at density 2.0 the spacer is 20 pixels wide.
        int spacing = (int) (spacingDp * getContext().getResources().getDisplayMetrics().density);
        // Clears the previous items first, so repeated calls replace the contents instead of
        // appending.
        mContainer.removeAllViews();
        if (facilities != null && !facilities.isEmpty()) {
            setVisibility(View.VISIBLE);

            // A spacer follows every item, including the last one.
            for (Facility facility : facilities) {
                mContainer.addView(getFacilityView(facility));
                View view = new View(getContext());
                view.setLayoutParams(new LayoutParams(spacing, LayoutParams.MATCH_PARENT));
                mContainer.addView(view);
            }
        } else {
            setVisibility(View.GONE);
        }
    }

    public RelativeLayout getFacilityView(Facility facility) {
        // Inflated with no parent, so the layout parameters on the item's XML root are ignored and
        // addView supplies defaults.
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.widget_facility_item, null, false);

        ImageView img = layout.findViewById(R.id.icon);
        TextView title = layout.findViewById(R.id.title);

        title.setText(facility.name);

        // The placeholder shows until the icon finishes loading, and stays if loading fails.
        Glide.with(getContext())
                .load(Caldetra.preferenceHelper.getImageBaseUrl() + facility.icon)
                .placeholder(R.drawable.facility_placeholder)
                .into(img);

        return layout;
    }
}
