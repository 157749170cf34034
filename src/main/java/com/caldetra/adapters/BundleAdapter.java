/*
 * Backs a bottom-sheet list of purchase options for one shopping cart item. When the item does not
 * require a bundle, row 0 stands for the plain item and shows only its own price. Every other row
 * shows a bundle with the item price added, striking out the higher initial price when a discount
 * applies. Tapping a price reports the choice to an optional listener.
 */
package com.caldetra.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.caldetra.R;
import com.caldetra.rest.models.ShoppingCartBundle;
import com.caldetra.rest.models.ShoppingCartItem;
import com.caldetra.utils.FormatHelper;

import java.util.ArrayList;

public class BundleAdapter extends BaseAdapter {

	private final Context mContext;
	/**
	 * The caller's list is used directly, so its order decides which entry is row 0.
	 */
	private final ArrayList<ShoppingCartBundle> mAvailableBundles;
	/**
	 * May stay null; price taps are then ignored.
	 */
	private BundleSelectedListener mListener;
	private final ShoppingCartItem mItem;
	private final String imageUrl;

	public BundleAdapter(Context context, ArrayList<ShoppingCartBundle> availableBundles, ShoppingCartItem item, String imageUrl) {
		mContext = context;
		mAvailableBundles = availableBundles;
		mItem = item;
		this.imageUrl = imageUrl;
	}

	public void setListener(BundleSelectedListener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mAvailableBundles.size();
	}

	@Override
	public ShoppingCartBundle getItem(int i) {
		return mAvailableBundles.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Positions double as ids, so ids are not stable when the list changes.
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {

		ViewHolder holder;
		if( convertView == null ) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_bottomsheet, viewGroup, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.descriptionTitle = (TextView) convertView.findViewById(R.id.description_title);
			holder.description = (TextView) convertView.findViewById(R.id.description);
			holder.price = (Button) convertView.findViewById(R.id.price);

			holder.bundleIcon = (ImageView) convertView.findViewById(R.id.bundle_icon);
			holder.bundleDescription = (TextView) convertView.findViewById(R.id.bundle_description);
			holder.bundleName = (TextView) convertView.findViewById(R.id.bundle_name);

			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every row loads the same image URL passed to the constructor.
		Glide.with(holder.bundleIcon.getContext())
				.load(imageUrl)
				.placeholder(R.mipmap.ic_launcher)
				.into(holder.bundleIcon);

		// Every row takes its title from the first entry in the list, not from its own entry.
		holder.name.setText(getItem(0).Name);

		// Both the title and the text are hidden when the benefits are null or empty, so no empty
		// heading is shown.
		if (mItem.benefits != null && !mItem.benefits.isEmpty()) {
			holder.descriptionTitle.setVisibility(View.VISIBLE);
			holder.description.setVisibility(View.VISIBLE);
			holder.description.setText(mItem.benefits);
		}else {
			holder.descriptionTitle.setVisibility(View.GONE);
			holder.description.setVisibility(View.GONE);
		}

		//if the booking is not bundled with bundles
		if (!mItem.bundleRequired && position == 0) {
			holder.bundleName.setVisibility(View.GONE);
			holder.bundleDescription.setVisibility(View.GONE);
			// The plain-item price is the entry's Price alone, without itemPrice added.
			String priceStr = FormatHelper.formatPrice(getItem(position).Price) + "€";
			holder.price.setText(priceStr);
		} else {
			holder.bundleName.setVisibility(View.VISIBLE);
			holder.bundleDescription.setVisibility(View.VISIBLE);

			holder.bundleName.setText("+ " + getItem(position).Name);
			holder.bundleDescription.setText(getItem(position).Description);

			// Bundle prices include the item's price; for example InitialPrice 10, Price 8 and
			// itemPrice 20 give 30 and 28, so the old price is struck out.
			double initialPrice = getItem(position).InitialPrice + mItem.itemPrice;
			double finalPrice = getItem(position).Price + mItem.itemPrice;

			String initialText = FormatHelper.formatPrice(initialPrice) + "€";
			String finalText = FormatHelper.formatPrice(finalPrice) + "€";
			// With no discount, meaning an initial total of 0 or not above the final total, only
			// the final price is shown.
			if (initialPrice == 0 || (initialPrice <= finalPrice)) {
				//display final price as is
				holder.price.setText(finalText);
			}else {
				String priceStr = initialText + " " + finalText;
				holder.price.setText(priceStr, TextView.BufferType.SPANNABLE);

				Spannable spannable = (Spannable)holder.price.getText();
				// The strike covers only the initial price text; the red span starts one character
				// later to skip the separating space and runs to the end.
				spannable.setSpan(new StrikethroughSpan(), 0, initialText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new ForegroundColorSpan(Color.RED), initialText.length() + 1, priceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		// Re-set on each bind because recycled rows would otherwise keep a listener for an older
		// position.
		holder.price.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				if (mListener != null) {
					if (position == 0 && !mItem.bundleRequired)
						mListener.onBundleSelect(null, BundleAction.DO_NOTHING);
					else
						mListener.onBundleSelect(getItem(position), BundleAction.ADD);
				}
			}
		});

		return convertView;
	}

	/**
	 * Splits on commas, trims each part and puts each on its own bullet line with no trailing
	 * newline; for example "a, b" becomes "• a" and "• b" on two lines.
	 */
	private String formatDescriptionString(String description) {
		StringBuilder text = new StringBuilder();
		String[] split = description.split(",");
		for (int i=0; i < split.length; i ++) {
			String item = split[i].trim();
			text.append("•");
			text.append(" ");
			text.append(item);
			if (i < split.length - 1)
				text.append("\n");
		}
		return text.toString();
	}

	/**
	 * ADD carries the chosen bundle; DO_NOTHING is sent with a null bundle for the plain-item row.
	 */
	public enum BundleAction {
		ADD, DO_NOTHING
	}

	/**
	 * Receives the result of a price tap in getView.
	 */
	public interface BundleSelectedListener {
		void onBundleSelect(ShoppingCartBundle item, BundleAction action);
	}

	static class ViewHolder {
		TextView name;
		TextView descriptionTitle;
		TextView description;
		Button price;

		ImageView bundleIcon;
		TextView bundleDescription;
		TextView bundleName;
	}
}
