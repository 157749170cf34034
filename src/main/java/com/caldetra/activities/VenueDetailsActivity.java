/*
 * Loads a venue, lets the user pick a day, draws that day's beach map and services, and edits the
 * server cart as assets and services are tapped. Control runs as a chain. onCreate gets the venue
 * directly, by id or through the cart, and getCart restores the cart. A chosen date runs
 * selectDate, then getVenueMap, then getVenueServices, and the book action sends the time before
 * moving on to login or reservation. Every cart response goes through updateCart, which stores the
 * cart in the preference helper. isInCart, removeItem and showBundles read that stored copy, so it
 * must be saved before they run.
 */
package com.caldetra.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.caldetra.Caldetra;
import com.caldetra.R;
import com.caldetra.adapters.BundleAdapter;
import com.caldetra.adapters.ImagePagerAdapter;
import com.caldetra.push.PushMessage;
import com.caldetra.rest.api.CartService;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.VenueService;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.EventCart;
import com.caldetra.rest.models.EventServiceData;
import com.caldetra.rest.models.MapAsset;
import com.caldetra.rest.models.ShoppingCart;
import com.caldetra.rest.models.ShoppingCartBundle;
import com.caldetra.rest.models.ShoppingCartItem;
import com.caldetra.rest.models.ShoppingCartRequest;
import com.caldetra.rest.models.ShoppingCartService;
import com.caldetra.rest.models.SimpleRequest;
import com.caldetra.rest.models.TimeRequest;
import com.caldetra.rest.models.Venue;
import com.caldetra.rest.models.VenueMap;
import com.caldetra.rest.models.requests.ShoppingCartBundleRequest;
import com.caldetra.utils.ActivityHelper;
import com.caldetra.utils.CaldetraCalendarDayDecorator;
import com.caldetra.utils.Constants;
import com.caldetra.utils.FormatHelper;
import com.caldetra.utils.Utils;
import com.caldetra.views.CaldetraCalendarSeasonDecorator;
import com.caldetra.views.FacilitiesView;
import com.caldetra.views.MapAssetView;
import com.caldetra.views.shoppingcartview.ShoppingCartView;
import com.caldetra.views.shoppingcartview.ShoppingCartViewAdapter;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One venue: its images, facilities and open days, the beach map of the chosen day, the services,
 * and the cart being filled for it. Opened with the venue (EXTRA_VENUE), with only its id and name
 * (EXTRA_VENUE_ID, EXTRA_VENUE_NAME), or with no venue after a login that a pending checkout
 * asked for; the venue and the date are then those of the cart.
 */
public class VenueDetailsActivity extends CaldetraBaseActivity {
    /**
     * Intent keys. When both EXTRA_VENUE and EXTRA_VENUE_ID are present, onCreate uses EXTRA_VENUE
     * and fetches nothing.
     */
    public static final String EXTRA_VENUE = "com.caldetra.activities.VenueDetailsActivity.EXTRA_VENUE";
    public static final String EXTRA_VENUE_ID = "com.caldetra.activities.VenueDetailsActivity.EXTRA_VENUE_ID";
    public static final String EXTRA_VENUE_NAME = "com.caldetra.activities.VenueDetailsActivity.EXTRA_VENUE_NAME";

    /**
     * Pattern used both to send the selected day and to parse a cart item's eventDate; midnight of
     * a chosen day formats as yyyy-MM-dd'T'00:00:00.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Null until the venue is passed in or fetched; the map, service, cart and time requests all
     * read mVenue.id, so they may only run after it is set.
     */
    private Venue mVenue;
    private VenueMap mVenueMap;
    /**
     * The selected day as a DATE_FORMAT string, set by selectDate and sent with every map,
     * service, cart and bundle request.
     */
    private String mEventDate;
    /**
     * Null until the services of the chosen day arrive; drawServices is only called once it is
     * set.
     */
    private List<EventServiceData> mServices;

    private ViewPager2 vpImages;
    private TextView tvVenueName;
    private FacilitiesView facilitiesView;
    private MaterialCalendarView calendarView;
    private FrameLayout ltMap;
    private LinearLayout ltServices;
    private ShoppingCartView cartView;
    private Button btnBook;

    private final MapAssetView.MapAssetClickListener assetClickListener = new MapAssetView.MapAssetClickListener() {
        @Override
        public void onAssetClicked(MapAsset asset) {
            // Free assets are added to the cart and the user's own reserved ones are removed; a
            // tap on an asset in any other status does nothing.
            if (Constants.MAP_ASSET_FREE.equals(asset.assetStatus)) {
                addItem(asset);
            } else if (Constants.MAP_ASSET_USER_RESERVED.equals(asset.assetStatus)) {
                removeItem(asset.id);
            }
        }
    };

    private final ShoppingCartViewAdapter.DeleteClickListener deleteListener = new ShoppingCartViewAdapter.DeleteClickListener() {
        @Override
        public void onItemDelete(int assetId) {
            removeItem(assetId);
        }
    };

    /**
     * Shows the cart that a bundle or service change answers with; a refused change redraws the
     * services from the cart kept.
     */
    private final ServiceListener<ShoppingCart> cartListener = new ServiceListener<ShoppingCart>() {
        @Override
        public void onSuccess(ShoppingCart response) {
            stopLoading();
            updateCart(response);
        }

        @Override
        public void onFail(int code, String msg) {
            stopLoading();
            // The checkbox already changed state before the request, so redrawing from the stored
            // cart undoes the tick the user just toggled.
            if (mServices != null) {
                drawServices();
            }
            handleServerError(code, msg);
        }
    };

    @Override
    protected boolean needsToHandleError() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venue_details);
        vpImages = findViewById(R.id.venue_images);
        tvVenueName = findViewById(R.id.venue_name);
        facilitiesView = findViewById(R.id.venue_facilities);
        calendarView = findViewById(R.id.venue_calendar);
        ltMap = findViewById(R.id.venue_map);
        ltServices = findViewById(R.id.venue_services);
        cartView = findViewById(R.id.venue_cartview);
        btnBook = findViewById(R.id.book);

        actionBarInit();
        initButtons();

        Bundle extras = getIntent().getExtras();
        // EXTRA_VENUE is tested first, so a caller that gives both keys gets the passed venue
        // without a fetch.
        if (extras != null && extras.containsKey(EXTRA_VENUE)) {
            mVenue = (Venue) extras.getSerializable(EXTRA_VENUE);
            // fixUi runs before getCart, because getCart's success compares the cart item's venue
            // with mVenue.
            fixUi();
            getCart();
        } else if (extras != null && extras.containsKey(EXTRA_VENUE_ID)) {
            // The name shows at once while the full venue loads; getVenue then runs fixUi and
            // getCart.
            tvVenueName.setText(extras.getString(EXTRA_VENUE_NAME));
            getVenue(extras.getInt(EXTRA_VENUE_ID));
        } else {
            // back from the login that the book action asked for: the cart tells the venue
            getCart();
        }
    }

    private void initButtons() {
        // days before today (EET, as the server counts them) can't be booked
        calendarView.state().edit().setMinimumDate(CalendarDay.from(Utils.getNow())).commit();
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                // The listener also fires on deselection; only a selection loads a map.
                if (selected) {
                    selectDate(date);
                }
            }
        });

        btnBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setTime reads mVenueMap.bookOpen, and getVenueMap's success is where the button
                // gets enabled.
                setTime();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // the cart is kept only while the user stays on this venue
        cleanCart();
        super.onBackPressed();
    }

    private void fixUi() {
        tvVenueName.setText(mVenue.name);
        vpImages.setAdapter(new ImagePagerAdapter(mVenue.imageList, this));
        facilitiesView.setFacilities(mVenue.facilities);
        // the calendar keeps the disabled flag of the last decorator applied to a day, so the
        // season one goes last
        calendarView.addDecorators(new CaldetraCalendarDayDecorator(this, mVenue.seasons),
                new CaldetraCalendarSeasonDecorator(mVenue.seasons));
    }

    /**
     * Used both from onCreate and from getCart when a cart item names a venue not loaded yet; on
     * success it draws the venue and loads the cart again.
     */
    private void getVenue(int venueId) {
        showLoading();
        CaldetraRequest<SimpleRequest> request = new CaldetraRequest<>();
        request.data = new SimpleRequest();
        request.data.id = venueId;
        VenueService.getVenue(1, request, new ServiceListener<Venue>() {
            @Override
            public void onSuccess(Venue response) {
                stopLoading();
                mVenue = response;
                fixUi();
                getCart();
            }

            @Override
            public void onFail(int code, String msg) {
                stopLoading();
                handleServerError(code, msg);
            }
        });
    }

    /**
     * Loads the session's cart; when it holds items, their venue and date are shown, so a cart
     * filled before a login or before an invalidated reservation is taken up again.
     */
    private void getCart() {
        showLoading();
        // The second argument is true only when a profile is stored.
        CartService.getCart(1, Caldetra.preferenceHelper.getProfile() != null, new CaldetraRequest<Void>(), new ServiceListener<ShoppingCart>() {
            @Override
            public void onSuccess(ShoppingCart response) {
                stopLoading();
                updateCart(response);
                // An empty cart has no date to restore, so the date offered by a push is tried
                // instead.
                if (response.shoppingCartItems.isEmpty()) {
                    showPushedDate();
                    return;
                }
                // Only the first item is read; its venue and date stand for the whole cart.
                ShoppingCartItem item = response.shoppingCartItems.get(0);
                if (mVenue == null) {
                    // After this fetch, getVenue calls getCart again, which now has mVenue set and
                    // reaches the branch below, so the cart's date gets selected on that second
                    // pass.
                    getVenue(item.venueId);
                } else if (mVenue.id.equals(item.venueId)) {
                    showDate(Utils.dateFromString(item.eventDate, DATE_FORMAT));
                }
            }

            @Override
            public void onFail(int code, String msg) {
                stopLoading();
                handleServerError(code, msg);
            }
        });
    }

    /**
     * The active push of the VenueMap kind, which the venues list opened this venue for, shows the
     * beach map of the day it offers, once.
     */
    private void showPushedDate() {
        // The message is looked up only when an active push id is stored.
        PushMessage push = Caldetra.preferenceHelper.getActivePushId() == null ? null
                : Caldetra.preferenceHelper.getPushMessage(Caldetra.preferenceHelper.getActivePushId());
        // The push holds the venue id as a string, so it is compared with mVenue.id.toString(); a
        // venue with id 12 matches "12".
        if (mVenue != null && push != null && PushMessage.ACTION_VENUE_MAP.equalsIgnoreCase(push.action)
                && mVenue.id.toString().equals(push.venueId)) {
            // Cleared before the date is shown, so a later reload of the cart doesn't use the same
            // push again.
            Caldetra.preferenceHelper.setActivePushId(null);
            showDate(Utils.dateFromString(push.bookableDate, "yyyy-MM-dd"));
        }
    }

    private void showDate(Calendar date) {
        // The month goes in just as Calendar gives it, and selectDate passes day.getMonth() back
        // into Calendar.set, so both sides use the same numbering.
        CalendarDay day = CalendarDay.from(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        calendarView.setCurrentDate(day);
        calendarView.setSelectedDate(day);
        // Called directly so the map loads for the day that was set in code.
        selectDate(day);
    }

    private void selectDate(CalendarDay day) {
        // midnight of the chosen day in EET, as the season decorators read the days
        Calendar date = Utils.getNow();
        // Year, month and day are taken from the calendar day and the time is zeroed; milliseconds
        // stay as they were, but DATE_FORMAT has no field for them.
        date.set(day.getYear(), day.getMonth(), day.getDay(), 0, 0, 0);
        mEventDate = Utils.stringFromDate(date, DATE_FORMAT);
        // Every change of date reloads the map, which in turn reloads the services.
        getVenueMap();
    }

    private void getVenueMap() {
        // The loading shown here is not stopped on success; getVenueServices stops it when the
        // services arrive or fail.
        showLoading();
        CaldetraRequest<SimpleRequest> request = new CaldetraRequest<>();
        request.data = new SimpleRequest();
        request.data.id = mVenue.id;
        request.data.date = mEventDate;
        VenueService.getVenueMap(1, request, new ServiceListener<VenueMap>() {
            @Override
            public void onSuccess(VenueMap response) {
                mVenueMap = response;
                drawMap();
                // Booking becomes possible only once a map exists for the selected day.
                btnBook.setEnabled(true);
                getVenueServices();
            }

            @Override
            public void onFail(int code, String msg) {
                stopLoading();
                handleServerError(code, msg);
            }
        });
    }

    /**
     * The cart's date and time (the map's opening time) go to the server before checkout.
     */
    private void setTime() {
        showLoading();
        CaldetraRequest<TimeRequest> request = new CaldetraRequest<>();
        request.data = new TimeRequest();
        request.data.eventDate = mEventDate;
        request.data.time = mVenueMap.bookOpen;
        request.data.venueId = mVenue.id;
        CartService.setTime(1, request, new ServiceListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                stopLoading();
                Bundle b = new Bundle();
                // Without a stored profile the user goes to StartActivity with CHECKOUT_PENDING;
                // with one, straight to ReservationActivity as a modal that receives the venue.
                if (Caldetra.preferenceHelper.getProfile() == null) {
                    // the login started from here comes back to this screen (ActivityHelper.afterLogin)
                    b.putBoolean(Constants.CHECKOUT_PENDING, true);
                    ActivityHelper.launch(VenueDetailsActivity.this, StartActivity.class, b);
                } else {
                    b.putSerializable(ReservationActivity.EXTRA_VENUE, mVenue);
                    ActivityHelper.launchModal(VenueDetailsActivity.this, ReservationActivity.class, b);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                stopLoading();
                handleServerError(code, msg);
            }
        });
    }

    /**
     * Called only from getVenueMap's success, and it closes the loading started there.
     */
    private void getVenueServices() {
        CaldetraRequest<SimpleRequest> request = new CaldetraRequest<>();
        request.data = new SimpleRequest();
        request.data.id = mVenue.id;
        request.data.date = mEventDate;
        VenueService.getVenueServices(1, request, new ServiceListener<List<EventServiceData>>() {
            @Override
            public void onSuccess(List<EventServiceData> response) {
                stopLoading();
                mServices = response;
                drawServices();
            }

            @Override
            public void onFail(int code, String msg) {
                stopLoading();
                handleServerError(code, msg);
            }
        });
    }

    /**
     * Draws the sea, then the shadow tiles, then every asset at its X/Y and angle, the map's server
     * units scaled to the width of the container; a shadow lies under its asset, offset by its
     * Shadow in map units.
     */
    private void drawMap() {
        ltMap.removeAllViews();
        // Pixels per map unit. A container 1080 px wide and a map 540 units wide give 2.0, so a
        // map 300 units high becomes 600 px tall. The container must already have its width, since
        // that width sets every size here.
        float scale = (float) ltMap.getWidth() / mVenueMap.width;
        // The height is written into the existing layout params and takes effect through the
        // requestLayout at the end.
        ltMap.getLayoutParams().height = (int) (mVenueMap.height * scale);
        if (mVenueMap.mapSea != null) {
            ImageView ivSea = new ImageView(this);
            ivSea.setScaleType(ImageView.ScaleType.FIT_XY);
            Glide.with(this).load(MapAssetView.IMAGES_URL + mVenueMap.mapSea.image).into(ivSea);
            // The sea gets no margins, so it sits at the top-left, sized from its own width and
            // height.
            ltMap.addView(ivSea, new FrameLayout.LayoutParams((int) (mVenueMap.mapSea.width * scale), (int) (mVenueMap.mapSea.height * scale)));
        }
        // All shadows are added before any asset, so the later asset views draw above them in the
        // FrameLayout.
        for (MapAsset asset : mVenueMap.assets) {
            if (asset.shadow != null) {
                // Shadows get no click listener, and the asset's shadow value becomes the position
                // offset.
                addAssetView(new MapAssetView(this, asset, true, null), asset, asset.shadow, scale);
            }
        }
        for (MapAsset asset : mVenueMap.assets) {
            // Real assets use offset 0 and share one click listener.
            addAssetView(new MapAssetView(this, asset, false, assetClickListener), asset, 0, scale);
        }
        ltMap.requestLayout();
    }

    private void addAssetView(MapAssetView assetView, MapAsset asset, double offset, float scale) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (asset.width * scale), (int) (asset.height * scale));
        // The offset is added in map units before scaling: posX 10, shadow 2 and scale 2.0 give a
        // left margin of 24 px.
        params.leftMargin = (int) ((asset.posX + offset) * scale);
        params.topMargin = (int) ((asset.posY + offset) * scale);
        if (asset.angle != null) {
            assetView.setRotation(asset.angle);
        }
        ltMap.addView(assetView, params);
    }

    /**
     * Patches the drawn asset views in place instead of redrawing, matching them by asset id.
     * Shadows and the sea are skipped, and an asset missing from the new map keeps its old look.
     */
    private void updateMap(VenueMap venueMap) {
        mVenueMap = venueMap;
        for (int i = 0; i < ltMap.getChildCount(); i++) {
            View child = ltMap.getChildAt(i);
            if (!(child instanceof MapAssetView) || ((MapAssetView) child).isShadow()) {
                continue;
            }
            MapAssetView assetView = (MapAssetView) child;
            for (MapAsset asset : venueMap.assets) {
                if (asset.id.equals(assetView.getMapAsset().id)) {
                    assetView.updateView(asset);
                    break;
                }
            }
        }
    }

    private void drawServices() {
        // The rows are rebuilt from scratch each time, so the checkbox states always come from the
        // stored cart.
        ltServices.removeAllViews();
        for (final EventServiceData service : mServices) {
            View row = getLayoutInflater().inflate(R.layout.list_item_venue_service, ltServices, false);
            final CheckBox cbService = row.findViewById(R.id.service_check);
            TextView tvPrice = row.findViewById(R.id.service_price);
            cbService.setText(service.service.name);
            cbService.setChecked(isInCart(service));
            // The formatted price with the euro sign appended.
            tvPrice.setText(FormatHelper.formatPrice(service.itemPrice) + "€");
            // A click listener instead of a checked-change listener, so the setChecked above sends
            // no request; by the time the click arrives, isChecked already holds the new state.
            cbService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeService(service, cbService.isChecked());
                }
            });
            ltServices.addView(row);
        }
    }

    /**
     * A service counts as in the cart when its id equals some cart service's eventsServiceId; with
     * no stored cart nothing is ticked.
     */
    private boolean isInCart(EventServiceData service) {
        ShoppingCart cart = Caldetra.preferenceHelper.getCart();
        if (cart == null) {
            return false;
        }
        for (ShoppingCartService cartService : cart.shoppingCartServices) {
            if (service.id.equals(cartService.eventsServiceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the cart first: the cart view's total row reads it from the preference helper.
     */
    private void updateCart(ShoppingCart cart) {
        Caldetra.preferenceHelper.saveCart(cart);
        cartView.setData(cart.shoppingCartBundles, cart.shoppingCartItems, deleteListener);
        // The services are redrawn only after they have loaded, so their checkboxes follow the new
        // cart.
        if (mServices != null) {
            drawServices();
        }
    }

    private void addItem(final MapAsset asset) {
        showLoading();
        CaldetraRequest<ShoppingCartRequest> request = new CaldetraRequest<>();
        request.data = new ShoppingCartRequest();
        request.data.assetId = asset.id;
        request.data.eventDate = mEventDate;
        request.data.venueId = mVenue.id;
        CartService.addItem(1, request, new ServiceListener<EventCart>() {
            @Override
            public void onSuccess(EventCart response) {
                stopLoading();
                // The response carries both the map and the cart: the map views are patched, then
                // the cart is stored and shown.
                updateMap(response.venueMap);
                updateCart(response.shoppingCart);
                // Bundles are offered only when the server returns some for this asset.
                if (response.availableBundles != null && !response.availableBundles.isEmpty()) {
                    showBundles(asset, response.availableBundles);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                stopLoading();
                handleServerError(code, msg);
            }
        });
    }

    /**
     * An item's bundle goes first, then the item itself.
     */
    private void removeItem(final int assetId) {
        // Reads the stored cart. When a bundle is found, this call ends here, and removeItem runs
        // again from removeBundle's success, this time against the cart stored after the bundle's
        // removal.
        for (ShoppingCartBundle bundle : Caldetra.preferenceHelper.getCart().shoppingCartBundles) {
            if (bundle.AssetId == assetId) {
                removeBundle(bundle);
                return;
            }
        }
        showLoading();
        CaldetraRequest<ShoppingCartRequest> request = new CaldetraRequest<>();
        request.data = new ShoppingCartRequest();
        request.data.assetId = assetId;
        request.data.eventDate = mEventDate;
        request.data.venueId = mVenue.id;
        CartService.removeItem(1, request, new ServiceListener<EventCart>() {
            @Override
            public void onSuccess(EventCart response) {
                stopLoading();
                updateMap(response.venueMap);
                updateCart(response.shoppingCart);
            }

            @Override
            public void onFail(int code, String msg) {
                stopLoading();
                handleServerError(code, msg);
            }
        });
    }

    private void showBundles(final MapAsset asset, ArrayList<ShoppingCartBundle> bundles) {
        ShoppingCartItem item = null;
        // Finds this asset's item in the cart that addItem has just stored; if nothing matches,
        // item stays null and is passed to the adapter as it is.
        for (ShoppingCartItem cartItem : Caldetra.preferenceHelper.getCart().shoppingCartItems) {
            if (asset.id.equals(cartItem.assetId)) {
                item = cartItem;
                break;
            }
        }
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        ListView lvBundles = new ListView(this);
        // The image URL is the stored base URL plus the asset's image name.
        BundleAdapter adapter = new BundleAdapter(this, bundles, item, Caldetra.preferenceHelper.getImageBaseUrl() + asset.image);
        adapter.setListener(new BundleAdapter.BundleSelectedListener() {
            @Override
            public void onBundleSelect(ShoppingCartBundle bundle, BundleAdapter.BundleAction action) {
                dialog.dismiss();
                // Only ADD sends a request; any other action just closes the sheet.
                if (action == BundleAdapter.BundleAction.ADD) {
                    addBundle(asset.id, bundle);
                }
            }
        });
        lvBundles.setAdapter(adapter);
        dialog.setContentView(lvBundles);
        dialog.show();
    }

    private void addBundle(int assetId, ShoppingCartBundle bundle) {
        showLoading();
        CaldetraRequest<ShoppingCartBundleRequest> request = new CaldetraRequest<>();
        request.data = new ShoppingCartBundleRequest();
        request.data.assetId = assetId;
        request.data.bundleId = bundle.Id;
        request.data.eventDate = mEventDate;
        // Answered through cartListener, so a failure redraws the services from the stored cart.
        CartService.addShoppingCartBundle(1, request, cartListener);
    }

    private void removeBundle(final ShoppingCartBundle bundle) {
        showLoading();
        CaldetraRequest<ShoppingCartBundleRequest> request = new CaldetraRequest<>();
        request.data = new ShoppingCartBundleRequest();
        request.data.assetId = bundle.AssetId;
        request.data.bundleId = bundle.Id;
        request.data.eventDate = mEventDate;
        CartService.removeShoppingCartBundle(1, request, new ServiceListener<ShoppingCart>() {
            @Override
            public void onSuccess(ShoppingCart response) {
                stopLoading();
                updateCart(response);
                // removeItem checks the cart just stored, and goes on to remove the item itself
                // when no bundle for this asset remains in it.
                removeItem(bundle.AssetId);
            }

            @Override
            public void onFail(int code, String msg) {
                stopLoading();
                handleServerError(code, msg);
            }
        });
    }

    private void changeService(EventServiceData service, boolean add) {
        showLoading();
        CaldetraRequest<ShoppingCartService.Request> request = new CaldetraRequest<>();
        request.data = new ShoppingCartService.Request();
        request.data.eventDate = mEventDate;
        request.data.eventsServiceId = service.id;
        // One unit per service; a tick adds it and an untick removes it, and both are answered
        // through cartListener.
        request.data.quantity = 1;
        if (add) {
            CartService.addService(1, request, cartListener);
        } else {
            CartService.removeService(1, request, cartListener);
        }
    }
}
