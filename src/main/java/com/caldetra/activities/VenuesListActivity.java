/*
 * Shows the list of promoted venues, with a remote search field, a map shortcut and a floating
 * button for today's bookings. Each resume reloads the list, after first fetching the last known
 * location when fine-location permission is granted. Loading the list then triggers the bookings
 * request when a profile is stored, and only after that are stored push messages acted on, so
 * venue lookups see the fresh list. Intents that carry a reservation analysis or a venue open a
 * booking or reservation screen, both on creation and in onNewIntent.
 */
package com.caldetra.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.caldetra.Caldetra;
import com.caldetra.R;
import com.caldetra.adapters.PromotedVenuesAdapter;
import com.caldetra.push.PushMessage;
import com.caldetra.rest.api.BaseService;
import com.caldetra.rest.api.BookingService;
import com.caldetra.rest.api.CartService;
import com.caldetra.rest.api.SearchService;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.VenueService;
import com.caldetra.rest.models.Booking;
import com.caldetra.rest.models.BookingsResponse;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.PromotedVenuesList;
import com.caldetra.rest.models.ReservationAnalysis;
import com.caldetra.rest.models.SearchResultObject;
import com.caldetra.rest.models.SimpleRequest;
import com.caldetra.rest.models.Venue;
import com.caldetra.rest.models.requests.NextDayBookingRequest;
import com.caldetra.rest.models.requests.SearchRequest;
import com.caldetra.utils.ActivityHelper;
import com.caldetra.utils.Utils;
import com.thefinestartist.finestwebview.FinestWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VenuesListActivity extends BaseNavDrawerActivity {

  /**
   * Intent extra keys read by showBookingAnalysisIfAvailable; the booking id and biometric flag
   * are only forwarded when the reservation analysis key is present.
   */
  public static final String EXTRA_RESERVATION_ANALYSIS = "EXTRA_RESERVATION_ANALYSIS";
  public static final String EXTRA_BOOKING_ID = "EXTRA_BOOKING_ID";
  public static final String EXTRA_SHOULD_SHOW_BIOMETRIC_POP_UP = "EXTRA_SHOULD_SHOW_BIOMETRIC_POP_UP";
  public static final String EXTRA_VENUE_FOR_ANALYSIS = "EXTRA_VENUE_FOR_ANALYSIS";

  private RecyclerView mList;
  private RelativeLayout ltEmptyListParent;
  private EditText edtSearch;
  private FloatingActionButton btnFab;

  private PromotedVenuesAdapter mAdapter;
  /**
   * Number of leading entries in the flattened list that are top venues. It is set inside
   * flatPromotedVenues and then handed to the adapter, so it must be computed before
   * setTopVenuesCount is called.
   */
  private int topVenuesCount;
  /**
   * Scroll state for showing the search field: overallYScroll sums every dy, offset is the
   * measured distance from the list top to the action button, and hasMeasured makes that
   * measurement happen once.
   */
  private int overallYScroll = 0;
  private int offset;
  private boolean hasMeasured;

  private FusedLocationProviderClient mFusedLocation;

  /**
   * The hosts of the app's own pages, the only ones that a link from outside the app opens in the
   * web view.
   */
  private static final List<String> OWN_HOSTS = Arrays.asList("bookingapp.example", "bookings.example", "terms.example");

  /**
   * filteredList is the list the adapter displays, either the promoted venues or search results;
   * venueList keeps the last full promoted list so an empty query can restore it and the map can
   * show it.
   */
  private final ArrayList<Venue> filteredList = new ArrayList<>();
  private final ArrayList<Venue> venueList = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_venues_list);
    actionBarInit();
    initNavigationDrawer();

    mList = findViewById(R.id.list);
    ltEmptyListParent = findViewById(R.id.empty_list_parent);
    edtSearch = findViewById(R.id.search);
    btnFab = findViewById(R.id.fab);

    // A VIEW intent with data is treated as a link from outside the app; the custom scheme is
    // rewritten to https so it can be shown in the web view.
    if (isNotificationIntent(getIntent())) {
      String deepLink = getIntent().getDataString().replace("caldetra://", "https://");
      Uri link = Uri.parse(deepLink);
      // The link opens only when, after rewriting, it is https and its host is exactly one of
      // OWN_HOSTS; any other link is ignored.
      if ("https".equalsIgnoreCase(link.getScheme()) && OWN_HOSTS.contains(link.getHost())) {
        FinestWebView.Builder webView = new FinestWebView.Builder(this);
        webView.show(deepLink);
      }
    }

    showBookingAnalysisIfAvailable(getIntent());

    mFusedLocation = LocationServices.getFusedLocationProviderClient(this);

    initList();
    initSearch();

    setLeftAction(R.drawable.ic_user, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mDrawerLayout.openDrawer(Gravity.LEFT);
      }
    });
    // The map gets venueList, the full promoted list, which also contains the section header
    // entries added by flatPromotedVenues, not the current search results.
    setRightAction(R.drawable.ic_map, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(VenuesMapActivity.EXTRA_VENUE_LIST, venueList);
        ActivityHelper.launch(VenuesListActivity.this, VenuesMapActivity.class, bundle);
      }
    });
  }

  private void initList() {
    // On first creation topVenuesCount is still 0 here; the real count reaches the adapter later
    // through setTopVenuesCount in getPromotedVenues.
    mAdapter = new PromotedVenuesAdapter(filteredList, topVenuesCount);
    mList.setLayoutManager(new LinearLayoutManager(this));
    mList.setAdapter(mAdapter);
    mAdapter.setListener(new PromotedVenuesAdapter.VenueClickListener() {
      @Override
      public void onVenueClick(Venue venue) {
        onListItemClick(venue);
      }
    });

    mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // The button and list positions are measured on the first scroll event, when layout is
        // finished, and offset becomes their vertical difference in window coordinates.
        if (!hasMeasured) {
          Button btnAction = VenuesListActivity.this.findViewById(R.id.action);
          int[] myButtonLocation = new int[2];
          int[] recyclerViewLocation = new int[2];

          btnAction.getLocationInWindow(myButtonLocation);
          recyclerView.getLocationInWindow(recyclerViewLocation);
          offset = myButtonLocation[1] - recyclerViewLocation[1];

          hasMeasured = true;
        }

        // Example: with offset 300, scrolling down 200 then 150 gives 350 and shows the field;
        // scrolling back up 100 gives 250 and hides it again.
        overallYScroll = overallYScroll + dy;
        if (overallYScroll > offset) {
          edtSearch.setVisibility(View.VISIBLE);
        } else {
          edtSearch.setVisibility(View.GONE);
        }
      }
    });
  }

  private void initSearch() {
    edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Only the keyboard's search action starts a remote search; other editor actions are not
        // consumed.
        if (i == EditorInfo.IME_ACTION_SEARCH) {
          performSearch(textView.getText().toString());
          return true;
        }
        return false;
      }
    });

    edtSearch.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

      }

      @Override
      public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {
        // Typing alone never searches; only an emptied field triggers performSearch, which
        // restores the full promoted list.
        if (charSequence.toString().isEmpty()) {
          performSearch(charSequence.toString());
        }
      }

      @Override
      public void afterTextChanged(final Editable editable) {

      }
    });
  }

  private void performSearch(String query) {
    // The list is emptied before branching, so for a non-empty query it stays empty until the
    // search response refills it.
    filteredList.clear();
    if(query.isEmpty()){
      // Resetting offset and overallYScroll to 0 while hasMeasured stays true means offset is not
      // measured again, so any net downward scroll after this shows the field.
      offset = 0;
      overallYScroll = 0;
      edtSearch.setVisibility(View.GONE);
      mAdapter.setInSearchMode(false);
      filteredList.addAll(venueList);
      ltEmptyListParent.setVisibility(View.GONE);

      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
    }else {
      showLoading();
      final CaldetraRequest request = new CaldetraRequest();
      request.data = new SearchRequest(query);
      SearchService.getSearchResults(
        1,
        request,
        new ServiceListener<List<SearchResultObject>>() {
          @Override
          public void onSuccess(final List<SearchResultObject> response) {
            stopLoading();
            mAdapter.setInSearchMode(true);
            filteredList.clear();
            // Each search hit is turned into a Venue so the same adapter can display it; the
            // adapter is switched into search mode first.
            for (SearchResultObject item : response) {
              filteredList.add(Venue.from(item));
            }
            mAdapter.notifyDataSetChanged();
            if (filteredList.size() > 0) {
              ltEmptyListParent.setVisibility(View.GONE);
            } else {
              ltEmptyListParent.setVisibility(View.VISIBLE);
            }
          }

          @Override
          public void onFail(final int code, final String msg) {
            stopLoading();
            handleServerError(code, msg);
          }
        }
      );
    }
  }

  /**
   * Fetches the full venue by the clicked item's id and opens its details screen only once that
   * request succeeds.
   */
  private void onListItemClick(Venue item) {
    showLoading();
    CaldetraRequest<SimpleRequest> request = new CaldetraRequest<>();
    request.data = new SimpleRequest();
    request.data.id = item.id;
    VenueService.getVenue(
      1,
      request,
      new ServiceListener<Venue>() {
        @Override
        public void onSuccess(final Venue response) {
          stopLoading();
          mAdapter.setInSearchMode(false);
          // Clearing the text also fires the text watcher with an empty string, which runs
          // performSearch and restores the full promoted list before details open.
          edtSearch.setText("");
          edtSearch.setVisibility(View.GONE);
          Bundle bundle = new Bundle();
          bundle.putSerializable(VenueDetailsActivity.EXTRA_VENUE, response);
          ActivityHelper.launch(VenuesListActivity.this, VenueDetailsActivity.class, bundle);
        }

        @Override
        public void onFail(final int code, final String msg) {
          stopLoading();
          handleServerError(code, msg);
        }
      }
    );
  }

  @Override
  protected void onResume() {
    super.onResume();

    // The first time, with no stored timestamp and no forced update, only the timestamp is
    // recorded. Later, once 21600000 ms have passed since it, or whenever a forced update is
    // flagged, the timestamp is renewed and the flag cleared.
    if (Caldetra.preferenceHelper.getLastClearCache() == 0L && !Caldetra.preferenceHelper.forceUpdateImages()){
      Caldetra.preferenceHelper.setLastClearCache(Calendar.getInstance().getTimeInMillis());
    }else if ((Caldetra.preferenceHelper.getLastClearCache() != 0L && Caldetra.preferenceHelper.getLastClearCache() + 21600000L < Calendar.getInstance().getTimeInMillis()) || Caldetra.preferenceHelper.forceUpdateImages()) {
      Caldetra.preferenceHelper.setLastClearCache(Calendar.getInstance().getTimeInMillis());
      Caldetra.preferenceHelper.setForceUpdateImages(false);
    }

    // Without fine-location permission the list loads at once and the venues are sorted by name,
    // unless myLocation already holds a location.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      findMyLocation();
    } else {
      getPromotedVenues();
    }
  }

  private void findMyLocation() {
    // The permission is checked again because the fused provider's getLastLocation requires it.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      Task<Location> locationResult = mFusedLocation.getLastLocation();
      locationResult.addOnCompleteListener(this, new OnCompleteListener<Location>() {
        @Override
        public void onComplete(@NonNull Task<Location> task) {
          // The last location may be null, for example when the device has none cached; myLocation
          // then keeps its previous value.
          if (task.isSuccessful() && task.getResult() != null) {
            myLocation = task.getResult();
          }
          // The list loads whether or not a location was found, so a failed lookup only changes
          // the sort order.
          getPromotedVenues();
        }
      });
    }
  }

  private void getPromotedVenues() {
    showLoading();
    final CaldetraRequest request = new CaldetraRequest();
    VenueService.getVenuesPromotion(
      1,
      request,
      new ServiceListener<PromotedVenuesList>() {
        @Override
        public void onSuccess(final PromotedVenuesList response) {
          stopLoading();
          edtSearch.setVisibility(View.GONE);
          mAdapter.setInSearchMode(false);
          filteredList.clear();
          venueList.clear();
          // Flattening sets topVenuesCount as a side effect, so it must run before the count is
          // passed to the adapter two lines below.
          filteredList.addAll(flatPromotedVenues(response));
          venueList.addAll(filteredList);
          mAdapter.setTopVenuesCount(topVenuesCount);
          mAdapter.notifyDataSetChanged();
          if (filteredList.size() > 0) {
            ltEmptyListParent.setVisibility(View.GONE);
          } else {
            ltEmptyListParent.setVisibility(View.VISIBLE);
          }
          // Bookings are only fetched for a stored profile; without one the push handling in
          // getBookings never runs either.
          if (Caldetra.preferenceHelper.getProfile() != null) {
            getBookings();
          }
        }

        @Override
        public void onFail(final int code, final String msg) {
          stopLoading();
          handleServerError(code, msg);
        }
      }
    );
  }

  /**
   * Finds the user's bookings for today and sets up the floating button to open them, then acts on
   * any stored push message.
   */
  private void getBookings() {
    final CaldetraRequest request = new CaldetraRequest();
    BookingService.getBookings(
      1,
      request,
      new ServiceListener<BookingsResponse>() {
        @Override
        public void onSuccess(final BookingsResponse response) {
          BaseService.updateLanguageAndPushTokenIfNeeded();
          if (response.bookings != null && response.bookings.size() > 0) {
            //Filter out future bookings
            final ArrayList<Booking> filteredList = new ArrayList<>();
            for (Booking item : response.bookings) {
              // Booking dates are parsed with the pattern given here, so a bookingDate in another
              // format will not parse as expected.
              Calendar itemDate = Utils.dateFromString(item.bookingDate, "yyyy-MM-dd'T'HH:mm:ss");
              Calendar now = Utils.getNow();
              // A booking counts as today's when its year and day of year equal those of
              // Utils.getNow and it has at least one catalog.
              if (now.get(Calendar.YEAR) == itemDate.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == itemDate.get(Calendar.DAY_OF_YEAR) &&
                item.venueCatalogs != null && item.venueCatalogs.size() > 0) {
                filteredList.add(item);
              }
            }
            //Filter out double bookings
            final ArrayList<Booking> todayBookings = new ArrayList<>();
            // Duplicates are removed with contains, so two bookings count as the same only when
            // Booking.equals says so.
            for (Booking b : filteredList) {
              if(!todayBookings.contains(b)) {
                todayBookings.add(b);
              }
            }
            if (todayBookings.size() > 0) {
              btnFab.setVisibility(View.VISIBLE);
              btnFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                  // More than one booking opens the list of today's bookings; a single booking
                  // opens its catalog list when it has several catalogs, or that catalog directly
                  // when it has one.
                  if (todayBookings.size() > 1) {
                    Bundle b = new Bundle();
                    b.putSerializable(TodayBookingsListActivity.ARG_BOOKINGS, todayBookings);
                    ActivityHelper.launch(VenuesListActivity.this, TodayBookingsListActivity.class, b);
                  } else if (todayBookings.size() == 1 && todayBookings.get(0).venueCatalogs.size() > 1) {
                    Bundle b = new Bundle();
                    b.putSerializable(VenueCatalogListActivity.ARG_CATALOGS, filteredList.get(0).venueCatalogs);
                    b.putString(VenueCatalogListActivity.ARG_VENUE_NAME, filteredList.get(0).venueName);
                    b.putBoolean(VenueCatalogListActivity.ARG_HAS_BACK_BTN, false);
                    ActivityHelper.launch(VenuesListActivity.this, VenueCatalogListActivity.class, b);
                  } else if (todayBookings.size() == 1 && todayBookings.get(0).venueCatalogs.size() == 1) {
                    Bundle b = new Bundle();
                    b.putSerializable(VenueCatalogActivity.ARG_CATALOG, todayBookings.get(0).venueCatalogs.get(0));
                    b.putBoolean(VenueCatalogActivity.ARG_HAS_BACK_BTN, false);
                    ActivityHelper.launch(VenuesListActivity.this, VenueCatalogActivity.class, b);
                  }
                }
              });
            } else {
              // When the response has no bookings at all this branch is skipped, so the button
              // keeps whatever state it had before.
              btnFab.setVisibility(View.GONE);
              btnFab.setOnClickListener(null);
            }
          }
          // Push handling runs only after a successful bookings response, so the adapter already
          // holds the freshly loaded venues it looks up.
          doPushLogic();
        }

        @Override
        public void onFail(final int code, final String msg) {
          handleServerError(code, msg);
        }
      }
    );
  }

  /**
   * Example: top empty, open [A, B, C], closed [D], sorted. A moves into top and topVenuesCount
   * becomes 1, giving [A, header, B, C, header, D]. The response's own lists are changed in place.
   */
  private ArrayList<Venue> flatPromotedVenues(final PromotedVenuesList response) {
    ArrayList<Venue> filteredList = new ArrayList<>();
    ArrayList<Venue> top = response.topVenues;
    ArrayList<Venue> open = response.openVenues;
    ArrayList<Venue> closed = response.closedVenues;

    if (top != null) {
      // When top is null the previous count is kept, not reset to 0.
      topVenuesCount = top.size();
    }

    // With a known location the open and closed lists are sorted nearest first, otherwise
    // alphabetically by name.
    if (myLocation != null) {
      sortByDistance(open, myLocation);
      sortByDistance(closed, myLocation);
    } else {
      sortByName(open, myLocation);
      sortByName(closed, myLocation);
    }

    // An empty top section is filled with the first open venue after sorting, the nearest or the
    // first by name.
    if (top != null && top.size() == 0 && open != null && open.size() > 0) {
      topVenuesCount = 1;
      top.add(open.get(0));
      open.remove(0);
    }

    if (open != null && open.size() > 0) {
      Venue header = new Venue();
      // Header entries use id -99 and the section title as name, so they sit in the same list as
      // real venues.
      header.id = -99;
      header.name = getString(R.string.new_beaches);
      open.add(0, header);
    }
    if (closed != null && closed.size() > 0) {
      Venue header = new Venue();
      header.id = -99;
      header.name = getString(R.string.coming_soon);
      closed.add(0, header);
    }
    // Order of the result is always top, then open, then closed, each skipped when null.
    if (top != null) filteredList.addAll(top);
    if (open != null) filteredList.addAll(open);
    if (closed != null) filteredList.addAll(closed);

    return filteredList;
  }

  /**
   * Acts on the stored active push message: a web link opens in the web view, venue deep links
   * open venue details and a booking link opens the bookings screen.
   */
  private void doPushLogic() {
    if (Caldetra.preferenceHelper.getActivePushId() != null) {
      PushMessage item = Caldetra.preferenceHelper.getPushMessage(Caldetra.preferenceHelper.getActivePushId());
      if (item != null) {
        if (item.type.equalsIgnoreCase(PushMessage.TYPE_WEB_LINK)) {
          FinestWebView.Builder webView = new FinestWebView.Builder(this);
          webView.show(item.webLinkUrl);
          Caldetra.preferenceHelper.setActivePushId(null);
        } else if (item.type.equalsIgnoreCase(PushMessage.TYPE_DEEP_LINK) && item.action.equalsIgnoreCase(PushMessage.ACTION_VENUE)) {
          Caldetra.preferenceHelper.setActivePushId(null);
          // venueId is parsed as an int and looked up among the venues currently held by the
          // adapter.
          Venue venue = mAdapter.getItemWithId(Integer.parseInt(item.venueId));
          onListItemClick(venue);
        } else if (item.type.equalsIgnoreCase(PushMessage.TYPE_DEEP_LINK) && item.action.equalsIgnoreCase(PushMessage.ACTION_VENUE_MAP)) {
          Venue venue = mAdapter.getItemWithId(Integer.parseInt(item.venueId));
          onListItemClick(venue);
        } else if (item.type.equalsIgnoreCase(PushMessage.TYPE_DEEP_LINK) && item.action.equalsIgnoreCase(PushMessage.ACTION_VIEW_BOOKING)) {
          goToBookings();
        }
      }
    }
  }

  /**
   * True only for a non-null intent whose action is VIEW and which carries a data URI.
   */
  private boolean isNotificationIntent(Intent intent) {
    return intent != null &&
      intent.getAction() != null &&
      intent.getAction().equals(Intent.ACTION_VIEW) &&
      intent.getData() != null;
  }

  /**
   * Public so it can serve both onCreate and onNewIntent; a reservation analysis extra takes
   * priority over a venue extra.
   */
  public void showBookingAnalysisIfAvailable(final Intent intent) {
    if (intent.getExtras() != null){
      if (intent.getExtras().containsKey(EXTRA_RESERVATION_ANALYSIS)) {
        showLoading();
        // The stored cart is deleted before asking the server whether next-day resources are
        // available for the analysis' reference number.
        Caldetra.preferenceHelper.deleteCart();
        CaldetraRequest<NextDayBookingRequest> request = new CaldetraRequest<>();
        request.data = new NextDayBookingRequest();
        final ReservationAnalysis analysis = (ReservationAnalysis) intent.getExtras().getSerializable(EXTRA_RESERVATION_ANALYSIS);
        request.data.referenceNumber = analysis.referenceNumber;
        CartService.nextDayBookingResourcesAvailable(
          1,
          request,
          new ServiceListener<Boolean>() {
            @Override
            public void onSuccess(final Boolean response) {
              stopLoading();
              Bundle bundle = new Bundle();
              bundle.putSerializable(BookingActivity.EXTRA_RESERVATION, analysis);
              bundle.putInt(BookingActivity.EXTRA_BOOKING_ID, intent.getExtras().getInt(EXTRA_BOOKING_ID));
              bundle.putBoolean(BookingActivity.EXTRA_SHOULD_SHOW_BIOMETRIC_POP_UP, intent.getExtras().getBoolean(EXTRA_SHOULD_SHOW_BIOMETRIC_POP_UP));
              // The server's Boolean answer decides whether BookingActivity is opened in one-click
              // mode.
              bundle.putBoolean(BookingActivity.EXTRA_ONE_CLICK_BOOK, response);
              bundle.putSerializable(BookingActivity.EXTRA_VENUE, intent.getExtras().getSerializable(EXTRA_VENUE_FOR_ANALYSIS));

              ActivityHelper.launchModal(VenuesListActivity.this, BookingActivity.class, bundle);
            }

            @Override
            public void onFail(final int code, final String msg) {
              stopLoading();
              handleServerError(code, msg);
            }
          }
        );
      }else if (intent.hasExtra(EXTRA_VENUE_FOR_ANALYSIS)){
        Bundle bundle = new Bundle();
        bundle.putBoolean(ReservationActivity.EXTRA_CLEAN_CART_ON_BACK, true);
        bundle.putSerializable(ReservationActivity.EXTRA_VENUE, intent.getExtras().getSerializable(EXTRA_VENUE_FOR_ANALYSIS));

        ActivityHelper.launchModal(this, ReservationActivity.class, bundle);
      }
    }
  }

  /**
   * Sorts in place by straight-line distance from myLocation, nearest first; a null list is left
   * alone.
   */
  private void sortByDistance(final ArrayList<Venue> venues, final Location myLocation) {
    if (venues == null) {
      return;
    }
    Collections.sort(venues, new Comparator<Venue>() {
      @Override
      public int compare(final Venue l, final Venue r) {
        float[] results = new float[3];
        Float leftDistance;
        Float rightDistance;

        // distanceBetween writes the distance in metres into results[0]; the array is reused for
        // both venues since only that slot is read.
        Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(), l.getLatitude(), l.getLongitude(), results);
        leftDistance = results[0];
        Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(), r.getLatitude(), r.getLongitude(), results);
        rightDistance = results[0];

        return leftDistance.compareTo(rightDistance);
      }
    });
  }

  /**
   * Sorts in place by name with String.compareTo, which is case sensitive, so uppercase names come
   * before lowercase ones.
   */
  private void sortByName(final ArrayList<Venue> venues, final Location myLocation) {
    if (venues == null) {
      return;
    }
    Collections.sort(venues, new Comparator<Venue>() {
      @Override
      public int compare(final Venue l, final Venue r) {
        String leftName = l.name;
        String rightName = r.name;

        return leftName.compareTo(rightName);
      }
    });
  }

  @Override
  protected void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);

    // A new intent delivered to this running activity is checked for reservation or venue extras
    // the same way as at creation.
    showBookingAnalysisIfAvailable(intent);
  }
}
