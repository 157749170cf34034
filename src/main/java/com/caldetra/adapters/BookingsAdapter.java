/*
 * Backs a ListView of bookings, each row showing the venue name, the booking day and time, and a
 * status label whose style depends on the status. setItems sorts the list it is given and shows
 * it; getView reuses row views through a ViewHolder kept in each row's tag.
 */
package com.caldetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.caldetra.R;
import com.caldetra.rest.models.Booking;
import com.caldetra.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class BookingsAdapter extends BaseAdapter {

	private final Context mContext;
	/**
	 * Starts empty so getCount returns 0 before setItems is called.
	 */
	private ArrayList<Booking> mItems = new ArrayList<>();

	public BookingsAdapter(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Collections.sort reorders the caller's list in place using Booking's natural order, and that
	 * same list object is kept rather than a copy.
	 */
	public void setItems(ArrayList<Booking> items) {
		Collections.sort(items);
		mItems = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Booking getItem(int i) {
		return mItems.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Uses the booking's own id, so row ids follow bookings rather than positions.
		return mItems.get(i).id;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when none is being recycled; otherwise the views found
		// earlier are taken from the tag.
		if( convertView == null ) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_bookings, parent, false);
			holder = new ViewHolder();
			holder.venue = (TextView) convertView.findViewById(R.id.venue);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.status = (TextView) convertView.findViewById(R.id.status);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Booking booking = getItem(i);
		holder.venue.setText(booking.venueName);
		// The booking date is parsed as a local timestamp with no zone and reformatted as weekday,
		// day, short month and year.
		Calendar bookingDate = Utils.dateFromString(booking.bookingDate, "yyyy-MM-dd'T'HH:mm:ss");
		String dayDate = Utils.stringFromDate(bookingDate,"EEEE d, MMM yyyy");
		String timeStr = booking.bookingTime.substring(0, 5); //format is 15:46:25 - remove seconds part

		// Builds the row as the formatted day, a bar, and the time cut to hours and minutes.
		holder.date.setText(dayDate + " | " + timeStr);

		// Reset on every bind because a recycled row may still be invisible from an unknown
		// status.
		holder.status.setVisibility(View.VISIBLE);
		if( booking.status == Booking.Status.ACTIVE || booking.status == Booking.Status.ADMIN_ACTIVE ) {
			holder.status.setBackgroundResource(R.drawable.shape_button_blue_small);
			holder.status.setTextColor(ContextCompat.getColor(mContext, R.color.white));
			holder.status.setText(R.string.Active);
			// Only active bookings get horizontal padding; the other branches set it to zero
			// because a recycled row keeps its earlier padding.
			int padding = mContext.getResources().getDimensionPixelOffset(R.dimen.spacing);
			holder.status.setPadding(padding, 0, padding, 0);
		}
		else if( booking.status == Booking.Status.CANCELLED || booking.status == Booking.Status.ADMIN_CANCELLED ) {
			holder.status.setBackgroundResource(R.drawable.shape_button_transparent_small);
			holder.status.setTextColor(ContextCompat.getColor(mContext, R.color.pink));
			holder.status.setText(R.string.Cancelled);
			holder.status.setPadding(0, 0,0, 0);
		}
		else if( booking.status == Booking.Status.CHECKED_OUT ) {
			holder.status.setBackgroundResource(R.drawable.shape_button_transparent_small);
			holder.status.setTextColor(ContextCompat.getColor(mContext, R.color.blue));
			holder.status.setText(R.string.Checkout);
			holder.status.setPadding(0, 0,0, 0);
		}
		else if( booking.status == Booking.Status.EXPIRED ) {
			holder.status.setBackgroundResource(R.drawable.shape_button_transparent_small);
			holder.status.setTextColor(ContextCompat.getColor(mContext, R.color.blue));
			holder.status.setText(R.string.Expired);
			holder.status.setPadding(0, 0,0, 0);
		}
		else if( booking.status == Booking.Status.CHECKED_IN ) {
			holder.status.setBackgroundResource(R.drawable.shape_button_transparent_small);
			holder.status.setTextColor(ContextCompat.getColor(mContext, R.color.blue));
			holder.status.setText(R.string.Checkin);
			holder.status.setPadding(0, 0,0, 0);
		}
		else {
			// An unknown status keeps the label's space in the layout but hides it.
			holder.status.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	class ViewHolder {
		TextView venue;
		TextView date;
		TextView status;
	}
}
