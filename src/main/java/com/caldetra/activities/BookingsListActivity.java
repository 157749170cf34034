/*
 * Lists the user's bookings passed in the intent. On a tap it fetches that booking's reservation
 * analysis, then opens BookingActivity with the analysis, the booking id and its cancellable flag.
 * When a push notification is marked active, the booking whose id matches the push is opened
 * automatically and the marker is cleared. Fetch errors go to the base class handler.
 */
package com.caldetra.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldetra.Caldetra;
import com.caldetra.R;
import com.caldetra.adapters.BookingsAdapter;
import com.caldetra.push.PushMessage;
import com.caldetra.rest.api.BookingService;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.models.Booking;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.ReservationAnalysis;
import com.caldetra.rest.models.requests.IdRequest;
import com.caldetra.utils.ActivityHelper;

import java.util.ArrayList;

public class BookingsListActivity extends CaldetraBaseActivity {
    public static final String ARG_LIST = "ARG_LIST";
    /**
     * Key under which the booking list is written when instance state is saved.
     */
    private static final String STATE_BOOKINGS = "STATE_BOOKINGS";
    @Override
    protected boolean needsToHandleError() {
        return false;
    }

    private BookingsAdapter mAdapter;
    private ArrayList<Booking> mBookings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookings_list);
        actionBarInit(getString(R.string.Bookings));
        ListView lvBookingsList = findViewById(R.id.list);
        mAdapter = new BookingsAdapter(getApplicationContext());
        lvBookingsList.setEmptyView((TextView) findViewById(R.id.booking_empty_tv));
        lvBookingsList.setAdapter(mAdapter);
        lvBookingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                goToBooking(position);
            }
        });
        // The list comes only from the intent extras; the same list is kept in mBookings for the
        // push lookup and state saving.
        mBookings = (ArrayList<Booking>) getIntent().getExtras().getSerializable(ARG_LIST);
        mAdapter.setItems(mBookings);

        if (Caldetra.preferenceHelper.getActivePushId() != null) {
            PushMessage pushMessage = Caldetra.preferenceHelper.getPushMessage(Caldetra.preferenceHelper.getActivePushId());
            if (pushMessage != null) {
                // Scans in list order and opens the first booking whose id equals the push
                // bookingId compared as an Integer; with no match nothing opens. The index goes to
                // goToBooking, which reads the adapter, so this relies on the adapter keeping the
                // list's order.
                for (int i = 0; i < mBookings.size(); i++) {
                    Booking booking = mBookings.get(i);
                    if (Integer.valueOf(pushMessage.bookingId).equals(booking.id)) {
                        goToBooking(i);
                        break;
                    }
                }
            }
            // Cleared whether or not a stored message or a matching booking was found, so the
            // auto-open happens only once.
            Caldetra.preferenceHelper.setActivePushId(null);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(STATE_BOOKINGS, mBookings);
        super.onSaveInstanceState(outState);
    }

    /**
     * The position indexes the adapter twice: once for the request id and again in the callback
     * for the id and cancellable flag.
     */
    private void goToBooking(final int position) {
        showLoading();

        CaldetraRequest<IdRequest> request = new CaldetraRequest<>();
        request.data = new IdRequest(mAdapter.getItem(position).id);

        BookingService.getBookingAnalysis(1, request, new ServiceListener<ReservationAnalysis>() {
            @Override
            public void onSuccess(ReservationAnalysis response) {
                stopLoading();
                Bundle bundle = new Bundle();
                bundle.putSerializable(BookingActivity.EXTRA_RESERVATION, response);
                // EXTRA_ONE_CLICK_BOOK and EXTRA_VENUE are not set, so BookingActivity reads false
                // for one-click and takes the cancel or read-only path.
                bundle.putSerializable(BookingActivity.EXTRA_BOOKING_ID, mAdapter.getItem(position).id);
                bundle.putSerializable(BookingActivity.EXTRA_CANCELLABLE, mAdapter.getItem(position).canCancel);

                ActivityHelper.launch(BookingsListActivity.this, BookingActivity.class, bundle);
            }

            @Override
            public void onFail(int code, String errorMessage) {
                stopLoading();
                handleServerError(code, errorMessage);
            }
        });
    }
}
