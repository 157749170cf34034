/*
 * Shows the venues passed in the launching intent as markers on a Google map, with a callout panel
 * for the tapped marker and a search box plus facility filters that narrow which venues are drawn.
 * The venue list is read once in onCreate. Once the map has loaded, performSearch("") runs. Each
 * search either copies the full list into filteredList locally or asks SearchService and refills
 * filteredList from the results; addMarkers then redraws from filteredList. Tapping a marker fills
 * the callout through updateDetails, and its button or body fetches the full venue before opening
 * VenueDetailsActivity. Filters are fetched at start, edited in FiltersActivity and returned
 * through onActivityResult, which searches again.
 */
package com.caldetra.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.caldetra.Caldetra;
import com.caldetra.R;
import com.caldetra.rest.api.SearchService;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.VenueService;
import com.caldetra.rest.models.Facility;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.SearchResultObject;
import com.caldetra.rest.models.SimpleRequest;
import com.caldetra.rest.models.Venue;
import com.caldetra.rest.models.requests.SearchRequest;
import com.caldetra.utils.ActivityHelper;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitHelper;

/**
 * Venues map activity.
 *
 */
public class VenuesMapActivity extends BaseNavDrawerActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMapLoadedCallback {

    /**
     * Key of the serializable ArrayList of Venue that callers must put in the launching intent;
     * onCreate reads it without a null check.
     */
    public static final String EXTRA_VENUE_LIST = "EXTRA_VENUE_LIST";
    /**
     * Key under which FiltersActivity returns the edited facility list in its result intent.
     */
    public static final String APPLIED_FILTERS = "APPLIED_FILTERS";
    /**
     * Request code that lets onActivityResult tell the filter screen's result apart from any other
     * result.
     */
    private static final int REQ_FILTER_RESULT = 100;

    private GoogleMap mMap;
    private View markerDetails;
    private ImageView image;

    private TextView name;
    private TextView address;
    private TextView tvFacilities;
    private Button action;
    private EditText edtSearch;

    /**
     * Bottom map padding used while the callout is visible, so a centred marker sits above the
     * callout rather than behind it.
     */
    private int bottomPadding;

    /**
     * Venues currently drawn as markers; performSearch empties and refills it on every search.
     */
    private final ArrayList<Venue> filteredList = new ArrayList<>();
    /**
     * Full venue list from the intent; only onCreate adds to it, and it is the source for searches
     * with no text and no checked filters.
     */
    private final ArrayList<Venue> venueList = new ArrayList<>();
    private ImageView filters;
    /**
     * Facility list handed to the filter screen and replaced by the list it returns; the checked
     * state of its entries decides whether a search goes to the server.
     */
    private ArrayList<Facility> mFilters = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venues_map);
        actionBarInit();
        initNavigationDrawer();
        // The cast is unchecked, so the extra must really hold Venue objects.
        venueList.addAll((ArrayList<? extends Venue>) getIntent().getExtras().getSerializable(EXTRA_VENUE_LIST));

        // The callout height plus one spacing unit, for example 16 + 120 = 136 px, is reserved at
        // the bottom of the map when a marker is selected.
        bottomPadding = getResources().getDimensionPixelSize(R.dimen.spacing) + getResources().getDimensionPixelSize(R.dimen.map_callout_height);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later in onMapReady; until then mMap is null, which addMarkers guards
        // against.
        mapFragment.getMapAsync(this);

        markerDetails = findViewById(R.id.map_callout_container);
        image =  markerDetails.findViewById(R.id.image);
        filters = findViewById(R.id.map_filters);
        action = markerDetails.findViewById(R.id.action);
        edtSearch = findViewById(R.id.search);
        // Lets the button text shrink to fit its width instead of wrapping or clipping.
        AutofitHelper.create(action);

        name = markerDetails.findViewById(R.id.venue_details_name);
        address = markerDetails.findViewById(R.id.location);
        tvFacilities = markerDetails.findViewById(R.id.facilities);

        AutofitHelper.create(name);

        // Listeners must be attached before any user input, and initFilters must start fetching
        // before the filter icon can be tapped.
        initSearch();
        initFilters();

        setLeftAction(R.drawable.ic_user, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });
        setRightAction(R.drawable.ic_map, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //go back to list view
                onBackPressed();
            }
        });
    }

    /**
     * Fetches the facility list asynchronously and puts a placeholder entry, named from the
     * first_filter string, at index 0. The filter icon always opens FiltersActivity with whatever
     * mFilters holds at that moment, which is an empty list before the fetch succeeds. A failed
     * fetch hides the icon entirely.
     */
    private void initFilters() {

        SearchService.getSearchFilters(2, new CaldetraRequest<>(), new ServiceListener<List<Facility>>() {
            @Override public void onSuccess(List<Facility> response) {
                // A new list replaces any earlier one rather than being appended to, so a repeated
                // success cannot duplicate entries.
                mFilters = new ArrayList<>();
                Facility placeholder = new Facility();
                placeholder.name = getString(R.string.first_filter);
                mFilters.add(placeholder);
                mFilters.addAll(response);
            }

            @Override public void onFail(int responseCode, String failMessage) {
                filters.setVisibility(View.GONE);
            }
        });


        filters.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putSerializable(FiltersActivity.ARG_LIST, mFilters);
                ActivityHelper.launchModalForResult(VenuesMapActivity.this, FiltersActivity.class, REQ_FILTER_RESULT, bundle);
            }
        });
    }

    /**
     * Only an OK result from the filter screen is handled; a cancelled screen leaves mFilters and
     * the map unchanged. The search reruns with the current box text, so the results reflect both
     * text and filters.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_FILTER_RESULT && resultCode == Activity.RESULT_OK) {
            mFilters = (ArrayList<Facility>) data.getExtras().get(APPLIED_FILTERS);
            performSearch(edtSearch.getText().toString());
        }
    }

    /**
     * A search runs when the keyboard's search action is pressed, and also whenever the text
     * becomes empty. Clearing the box therefore restores the full or filter-only view without
     * pressing search.
     */
    private void initSearch() {
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(textView.getText().toString());
                    // Returning true consumes the search action; any other action falls through to
                    // default handling.
                    return true;
                }
                return false;
            }
        });

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only an empty box triggers a search, so typing letters does not query the server
                // per keystroke.
                if( s.toString().isEmpty() ) {
                    performSearch(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Empties filteredList, hides the keyboard and counts the checked filters to pick the on or
     * off filter icon. With empty text and no checked filter, it copies venueList and redraws at
     * once without a network call. Otherwise it sends the text and filters to SearchService,
     * converts each result with Venue.from and redraws. On failure no redraw happens, so the
     * previous markers stay on the map.
     */
    private void performSearch(final String text) {
        filteredList.clear();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);

        int appliedFilters = 0;
        for(Facility filter : mFilters) {
            if( filter.isChecked() ) appliedFilters++;
        }

        if( appliedFilters > 0 ) {
            filters.setImageResource(R.drawable.filter_icon_on);
        }
        else {
            filters.setImageResource(R.drawable.filter_icon_off);
        }

        // For example, text "" with two checked filters still goes to the server, while text ""
        // with none checked uses the local list.
        if( text.isEmpty() && appliedFilters == 0) {
            filteredList.addAll(venueList);
            addMarkers();
        }else {
            showLoading();
            CaldetraRequest request = new CaldetraRequest();
            SearchRequest search = new SearchRequest(text);
            search.addFilters(mFilters, this);
            request.data = search;
            SearchService.getSearchResults(1, request, new ServiceListener<List<SearchResultObject>>() {
                @Override
                public void onSuccess(List<SearchResultObject> response) {
                    stopLoading();
                    // Cleared again inside the callback so that when two requests overlap, the
                    // last response replaces the list instead of being mixed with the other.
                    filteredList.clear();
                    for( SearchResultObject result : response ) {
                        filteredList.add(Venue.from(result));
                    }
                    addMarkers();
                }

                @Override
                public void onFail(int responseCode, String failMessage) {
                    stopLoading();
                    handleServerError(responseCode, failMessage);
                }
            });
        }
    }

    /**
     * Fills the callout from the Venue stored as the marker's tag. The Book Now button and the
     * callout body share one listener, which loads the full venue by id through VenueService and
     * opens VenueDetailsActivity with the response. The button is shown only when canBook() is
     * true.
     */
    private void updateDetails(final Marker marker) {
        final Venue venue = (Venue) marker.getTag();

        View.OnClickListener onDetailClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading();
                CaldetraRequest request = new CaldetraRequest();
                SimpleRequest data = new SimpleRequest();
                data.id = venue.id;
                request.data = data;
                VenueService.getVenue(1, request, new ServiceListener<Venue>() {
                    @Override
                    public void onSuccess(Venue response) {
                        stopLoading();
                        Bundle extras = new Bundle();
                        extras.putSerializable(VenueDetailsActivity.EXTRA_VENUE, response);
                        ActivityHelper.launch(VenuesMapActivity.this, VenueDetailsActivity.class, extras);
                    }

                    @Override
                    public void onFail(int responseCode, String failMessage) {
                        stopLoading();
                        handleServerError(responseCode, failMessage);
                    }
                });
            }
        };

        if( venue.canBook() ) {
            action.setVisibility(View.VISIBLE);
        }else {
            action.setVisibility(View.GONE);
        }

        action.setText(getString(R.string.Book_Now));
        action.setOnClickListener(onDetailClick);

        markerDetails.setOnClickListener(onDetailClick);
        name.setText(venue.name);
        address.setText(venue.areaAddress);

        // A null facilities string hides the row so that no empty line is left in the callout.
        if( venue.facilitiesStr != null ) {
            tvFacilities.setVisibility(View.VISIBLE);
            tvFacilities.setText(venue.facilitiesStr);
        }else {
            tvFacilities.setVisibility(View.GONE);
        }

        // The signature is part of Glide's cache key, so a change in the last-cache-clear value
        // makes earlier cached images miss and reload.
        Glide.with(image.getContext())
                .load(venue.getImage())
                .placeholder(R.drawable.caldetra_beach_placeholder)
                .signature(new ObjectKey(Caldetra.preferenceHelper.getLastClearCache()))
                .centerCrop()
                .into(image);
    }

    /**
     * Sets the hybrid map type and registers this activity for marker, map, my-location and loaded
     * events. Markers are not drawn here; drawing waits for onMapLoaded.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnMyLocationButtonClickListener(this);
        mMap.setOnMapLoadedCallback(this);
    }

    @Override
    public void onMapLoaded() {
        // First draw; with no filters checked yet, this shows every venue from the intent.
        performSearch("");
    }

    /**
     * Hides the callout and, once the map exists and filteredList is non-empty, clears the map and
     * adds one marker per venue with the venue as its tag. It then fits the camera to all markers.
     * If filteredList is empty, the map is left as it was and the earlier markers remain.
     * Coordinates are strings parsed with Double.parseDouble, which throws on non-numeric text.
     */
    public void addMarkers() {
        markerDetails.setVisibility(View.GONE);
        if( mMap != null && filteredList.size() > 0 ) {
            mMap.clear();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            boolean hasMarkers = false;
            for ( Venue venue : filteredList ) {
                // A venue whose id is -99 gets no marker and does not count toward the camera
                // bounds.
                if( venue.id != -99 ) {
                    Marker marker = mMap.addMarker(new MarkerOptions().position(
                            new LatLng ( Double.parseDouble(venue.latitude), Double.parseDouble(venue.longitude))).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));
                    marker.setTag(venue);
                    builder.include(marker.getPosition());
                    hasMarkers = true;
                }
            }
            //Fit the camera to all markers with padding; bounds of no marker cannot be built
            if (hasMarkers) {
                LatLngBounds bounds = builder.build();
                // The spacing_big dimension keeps the outermost markers away from the map edges.
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDimensionPixelSize(R.dimen.spacing_big)));
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A marker without a tag leaves the callout showing the previous venue's details.
        if( marker.getTag() != null ) {
            updateDetails(marker);
        }
        markerDetails.setVisibility(View.VISIBLE);
        // Padding is set before the camera moves, so the zoom-19 view centres the marker in the
        // area above the callout.
        mMap.setPadding(0, 0, 0, bottomPadding);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 19));
        // Returning true stops the map's default marker behaviour, so only this camera move and
        // the callout apply.
        return true;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Tapping empty map closes the callout and gives the full map height back.
        markerDetails.setVisibility(View.GONE);
        mMap.setPadding(0, 0, 0, 0);
    }

    /**
     * Closes the callout, removes its padding and centres on myLocation at zoom 15; returning true
     * suppresses the map's own my-location camera move.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        markerDetails.setVisibility(View.GONE);
        mMap.setPadding(0, 0, 0, 0);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 15));
        return true;
    }
}
