// Stand-in for the app's REST backend, for running and testing the app on this machine: the
// Venue/*, Search/*, ShoppingCart/* and Booking/* endpoints (and the booking-related User ones).
// Dates go out as "yyyy-MM-ddT00:00:00" and times as "HH:mm:ss"; "today" is today in EET.
package backend;

import static backend.BackendStub.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import backend.Models.*;

final class Shop {

    /** A payment waiting for its second Checkout: a 3-D Secure check (with its card) or a PayPal approval. */
    private static class Pending {
        String id, token, payerId;
        int userId, settingId;
        double amount;
        CreditCard card;
    }

    private final BackendStub stub;
    private final Map<Integer, Venue> venues = new LinkedHashMap<>();
    private final Map<Integer, MapAsset> assets = new HashMap<>();
    private final List<Booking> bookings = new ArrayList<>();
    private final Map<String, Pending> pending = new HashMap<>();

    Shop(BackendStub stub) {
        this.stub = stub;
        for (Venue v : stub.seed.Venues) {
            venues.put(v.Id, v);
            for (Season s : v.Seasons) {
                s.StartDate = stamp(today().plusDays(s.StartOffset));
                s.EndDate = stamp(today().plusDays(s.EndOffset));
                for (Integer offset : s.ClosedOffsets) {
                    ClosedDate closed = new ClosedDate();
                    closed.Date = stamp(today().plusDays(offset));
                    closed.Message = s.ClosedMessage;
                    s.ClosedDates.add(closed);
                }
            }
            for (MapAsset a : v.Map.Assets) {
                a.venueId = v.Id;
                assets.put(a.Id, a);
            }
            v.Services.forEach(service -> service.VenueId = v.Id);
        }
        for (Coupon coupon : stub.seed.Coupons) {
            coupon.expires = coupon.ExpiresOffset == null ? null : today().plusDays(coupon.ExpiresOffset).toString();
        }
    }

    // ---- dates, venues and spots ----

    static String stamp(LocalDate date) {
        return date + "T00:00:00";
    }

    private static String now() {
        return LocalDateTime.now(EET).format(STAMP);
    }

    /** Reads a request date: its first 10 characters as yyyy-MM-dd or yyyy/MM/dd. */
    static LocalDate date(String text) {
        try {
            if (text != null && text.length() >= 10) {
                return LocalDate.parse(text.substring(0, 10).replace('/', '-'));
            }
        } catch (DateTimeParseException ignored) {
            // answered below
        }
        throw new Fail(ACTION_FAILED, "A date as yyyy-MM-dd is required");
    }

    private static LocalDate day(String stamp) {
        return LocalDate.parse(stamp.substring(0, 10));
    }

    private static Season season(Venue v, LocalDate date) {
        return v.Seasons.stream().filter(s -> !date.isBefore(day(s.StartDate)) && !date.isAfter(day(s.EndDate)))
                .findFirst().orElse(null);
    }

    /** Why the venue can't be booked on that date, or null when it can. */
    private static String closedReason(Venue v, LocalDate date) {
        Season s = season(v, date);
        ClosedDate closed = s == null ? null
                : s.ClosedDates.stream().filter(d -> d.Date.equals(stamp(date))).findFirst().orElse(null);
        return date.isBefore(today()) ? "The date is in the past"
                : s == null ? v.Name + " is not open on " + date
                : closed != null ? v.Name + " is closed on " + date + ": " + closed.Message : null;
    }

    private static void checkOpen(Venue v, LocalDate date) {
        String reason = closedReason(v, date);
        if (reason != null) {
            throw new Fail(ACTION_FAILED, reason);
        }
    }

    private static boolean openNow(Venue v) {
        return season(v, today()) != null;
    }

    private Venue venue(Integer id) {
        Venue v = id == null ? null : venues.get(id);
        if (v == null) {
            throw new Fail(NOT_FOUND, "Unknown venue");
        }
        return v;
    }

    private MapAsset asset(Integer id) {
        MapAsset a = id == null ? null : assets.get(id);
        if (a == null || a.Static) {
            throw new Fail(NOT_FOUND, "Unknown spot");
        }
        return a;
    }

    private static AssetType type(Venue v, String name, LocalDate date) {
        Season s = season(v, date) != null ? season(v, date) : v.Seasons.get(0);
        return s.AssetTypes.stream().filter(t -> t.Name.equals(name)).findFirst()
                .orElseThrow(() -> new Fail(ACTION_FAILED, "Unknown kind of spot: " + name));
    }

    /** A spot's own seeded price, else its type's price (the weekend one on Saturdays and Sundays). */
    private static double price(Venue v, MapAsset a, LocalDate date) {
        if (a.Price != null) {
            return a.Price;
        }
        AssetType t = type(v, a.Type, date);
        boolean weekend = date.getDayOfWeek() == DayOfWeek.SATURDAY || date.getDayOfWeek() == DayOfWeek.SUNDAY;
        return weekend && t.PriceWeekend != null ? t.PriceWeekend : t.Price;
    }

    /** A spot's status on a date as the given session sees it; seeded statuses other than Free stay. */
    private String status(MapAsset a, LocalDate date, Session me) {
        if (a.Static || (a.Status != null && !"Free".equals(a.Status))) {
            return a.Status == null ? "Empty" : a.Status;
        }
        for (Booking b : bookings) {
            if (b.BookingDate.equals(stamp(date)) && holds(b, a.Id) && ("Active".equals(b.Status) || "CheckedIn".equals(b.Status))) {
                return "CheckedIn".equals(b.Status) ? "CheckedIn" : "Booked";
            }
        }
        for (Session s : stub.sessions.values()) {
            if (item(s.cart, a.Id, date) != null) {
                return s == me ? "UserReserved" : "Reserved";
            }
        }
        return "Free";
    }

    private static boolean holds(Booking b, Integer assetId) {
        return b.BookingItems.stream().anyMatch(i -> i.AssetId.equals(assetId));
    }

    private VenueMap map(Venue v, LocalDate date, Session me) {
        VenueMap m = stub.convert(v.Map, VenueMap.class);
        m.EventDate = stamp(date);
        m.VenueId = v.Id;
        m.FullyBooked = true;
        for (MapAsset a : m.Assets) {
            a.Price = a.Static ? null : price(v, a, date);
            a.Status = status(a, date, me);
            // a spot in the asking session's cart is drawn with the picture of the picked state
            a.Image = "UserReserved".equals(a.Status) ? "picked_" + a.Image : a.Image;
            m.FullyBooked &= !"Free".equals(a.Status);
        }
        return m;
    }

    // ---- Venue/* and Search/* ----

    Object venue(Call c) {
        return venue(c.num("Id"));
    }

    /** Top: promoted and open today; Open: the other open ones; Closed: not open today (e.g. coming soon). */
    Object promotedVenues(Call c) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("TopVenues", venues.values().stream().filter(v -> openNow(v) && Boolean.TRUE.equals(v.IsPromoted)).collect(Collectors.toList()));
        o.put("OpenVenues", venues.values().stream().filter(v -> openNow(v) && !Boolean.TRUE.equals(v.IsPromoted)).collect(Collectors.toList()));
        o.put("ClosedVenues", venues.values().stream().filter(v -> !openNow(v)).collect(Collectors.toList()));
        return o;
    }

    Object venueServices(Call c) {
        Venue v = venue(c.num("Id"));
        String date = stamp(c.str("Date") == null ? today() : date(c.str("Date")));
        List<ServiceData> list = new ArrayList<>();
        for (ServiceData service : v.Services) {
            ServiceData shown = stub.convert(service, ServiceData.class);
            shown.EventDate = date;
            list.add(shown);
        }
        return list;
    }

    Object venueMap(Call c) {
        Venue v = venue(c.num("Id"));
        LocalDate date = date(c.str("Date"));
        checkOpen(v, date);
        return map(v, date, c.session);
    }

    /** The venues' facilities marked IsFilter, once each. */
    Object searchFilters(Call c) {
        Map<String, Facility> filters = new LinkedHashMap<>();
        venues.values().forEach(v -> v.Facilities.stream().filter(f -> Boolean.TRUE.equals(f.IsFilter)).forEach(f -> filters.putIfAbsent(f.Name, f)));
        return new ArrayList<>(filters.values());
    }

    /** Name or area contains SearchString; all of the "|"-joined Facilities; OpenOnly keeps the venues open today. */
    Object search(Call c) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (Venue v : venues.values()) {
            List<String> facilities = v.Facilities.stream().map(f -> f.Name).collect(Collectors.toList());
            String names = ("|" + String.join("|", facilities) + "|").toLowerCase(Locale.ROOT);
            boolean match = (v.Name + " " + v.Area + " " + v.AreaAddress).toLowerCase(Locale.ROOT).contains(c.text("SearchString").toLowerCase(Locale.ROOT))
                    && (!c.flag("OpenOnly") || openNow(v));
            for (String wanted : c.text("Facilities").toLowerCase(Locale.ROOT).split("\\|")) {
                match &= wanted.trim().isEmpty() || names.contains("|" + wanted.trim() + "|");
            }
            if (match) {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("VenueId", v.Id);
                r.put("VenueName", v.Name);
                r.put("VenueInfo", v.AreaAddress);
                r.put("Latitude", v.Latitude);
                r.put("Longitude", v.Longitude);
                r.put("Bookable", !day(v.Seasons.get(v.Seasons.size() - 1).EndDate).isBefore(today()));
                r.put("Facilities", String.join(", ", facilities));
                r.put("ImageFile", v.ImageFile);
                results.add(r);
            }
        }
        return results;
    }

    // ---- ShoppingCart/* ----

    /** The session's cart, replaced by a new one when it holds another venue or date. */
    private static Cart cartFor(Session s, Venue v, LocalDate date) {
        if (!v.Id.equals(s.cart.venueId) || !date.toString().equals(s.cart.date)) {
            s.cart = new Cart();
            s.cart.venueId = v.Id;
            s.cart.date = date.toString();
            s.cart.CreatedDate = now();
        }
        return s.cart;
    }

    private static CartItem item(Cart cart, Integer assetId, LocalDate date) {
        return !date.toString().equals(cart.date) ? null
                : cart.ShoppingCartItems.stream().filter(i -> i.AssetId.equals(assetId)).findFirst().orElse(null);
    }

    private static void addToCart(Cart cart, Venue v, MapAsset a, LocalDate date) {
        if (cart.ShoppingCartItems.size() >= v.Map.BookLimit) {
            throw new Fail(ACTION_FAILED, "At most " + v.Map.BookLimit + " spots can be booked at once");
        }
        AssetType t = type(v, a.Type, date);
        CartItem i = new CartItem();
        i.AssetId = a.Id;
        i.VenueId = v.Id;
        i.Name = t.Name;
        i.Type = a.Type;
        i.Number = a.Number;
        i.Benefits = t.Benefits;
        i.EventDate = stamp(date);
        i.BundleRequired = false;
        i.ItemPrice = price(v, a, date);
        cart.ShoppingCartItems.add(i);
    }

    private static double total(Cart cart) {
        return round(cart.ShoppingCartItems.stream().mapToDouble(i -> i.ItemPrice).sum()
                + cart.ShoppingCartBundles.stream().mapToDouble(b -> b.Price).sum()
                + cart.ShoppingCartServices.stream().mapToDouble(s -> s.ItemPrice * s.Quantity).sum());
    }

    Cart cartOut(Session s) {
        s.cart.Session = s.id;
        s.cart.UserId = s.userId;
        s.cart.TotalPrice = total(s.cart);
        s.cart.CreatedDate = s.cart.CreatedDate == null ? now() : s.cart.CreatedDate;
        return s.cart;
    }

    /**
     * The cart, the bundles on offer for the spot's type and the map as it is now. When the spot's
     * cart item needs no bundle, the offer begins with the spot on its own at its price that day.
     */
    private Object eventCart(Session s, Venue v, MapAsset a, LocalDate date) {
        int typeId = type(v, a.Type, date).Id;
        List<Bundle> offered = new ArrayList<>();
        for (Bundle b : v.Bundles) {
            if (b.AssetTypeId == typeId) {
                Bundle shown = stub.convert(b, Bundle.class);
                shown.AssetId = a.Id;
                offered.add(shown);
            }
        }
        CartItem i = item(s.cart, a.Id, date);
        if (!offered.isEmpty() && i != null && !Boolean.TRUE.equals(i.BundleRequired)) {
            Bundle alone = new Bundle();
            alone.AssetTypeId = typeId;
            alone.AssetId = a.Id;
            alone.Name = a.Type + " " + a.Number;
            alone.Price = price(v, a, date);
            offered.add(0, alone);
        }
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("ShoppingCart", cartOut(s));
        o.put("AvailableBundles", offered);
        o.put("VenueMap", map(v, date, s));
        return o;
    }

    Object addItem(Call c) {
        MapAsset a = asset(c.num("AssetId"));
        Venue v = venues.get(a.venueId);
        if (c.num("VenueId") != null && !v.Id.equals(c.num("VenueId"))) {
            throw new Fail(ACTION_FAILED, "This spot belongs to another venue");
        }
        LocalDate date = date(c.str("EventDate"));
        checkOpen(v, date);
        String status = status(a, date, c.session);
        if (!"UserReserved".equals(status)) {
            if (!"Free".equals(status)) {
                throw new Fail(ACTION_FAILED, "Spot " + a.Number + " is not available");
            }
            addToCart(cartFor(c.session, v, date), v, a, date);
        }
        return eventCart(c.session, v, a, date);
    }

    Object removeItem(Call c) {
        MapAsset a = asset(c.num("AssetId"));
        LocalDate date = date(c.str("EventDate"));
        if (!c.session.cart.ShoppingCartItems.remove(item(c.session.cart, a.Id, date))) {
            throw new Fail(ACTION_FAILED, "Spot " + a.Number + " is not in the cart");
        }
        c.session.cart.ShoppingCartBundles.removeIf(b -> b.AssetId == a.Id);
        return eventCart(c.session, venues.get(a.venueId), a, date);
    }

    private static CartService line(Cart cart, Integer serviceId) {
        return cart.ShoppingCartServices.stream().filter(s -> s.VenueServiceId.equals(serviceId)).findFirst().orElse(null);
    }

    Object addService(Call c) {
        ServiceData service = venues.values().stream().flatMap(v -> v.Services.stream()).filter(s -> s.Id.equals(c.num("VenueServiceId")))
                .findFirst().orElseThrow(() -> new Fail(NOT_FOUND, "Unknown service"));
        Venue v = venue(service.VenueId);
        LocalDate date = date(c.str("EventDate"));
        checkOpen(v, date);
        int quantity = c.num("Quantity") == null ? 1 : c.num("Quantity");
        Cart cart = cartFor(c.session, v, date);
        CartService line = line(cart, service.Id);
        int wanted = quantity + (line == null ? 0 : line.Quantity);
        if (quantity <= 0 || (service.MaxAllowed != null && wanted > service.MaxAllowed)) {
            throw new Fail(ACTION_FAILED, "From 1 to " + service.MaxAllowed + " x " + service.Service.Name);
        }
        if (line == null) {
            line = stub.convert(service, CartService.class);
            line.VenueServiceId = service.Id;
            line.EventDate = stamp(date);
            line.Type = service.Service.Type;
            line.name = service.Service.Name;
            line.maxAllowed = service.MaxAllowed;
            cart.ShoppingCartServices.add(line);
        }
        line.Quantity = wanted;
        return cartOut(c.session);
    }

    /** Takes Quantity off the service line (all of it when Quantity is missing). */
    Object removeService(Call c) {
        Cart cart = c.session.cart;
        CartService line = date(c.str("EventDate")).toString().equals(cart.date) ? line(cart, c.num("VenueServiceId")) : null;
        if (line == null) {
            throw new Fail(ACTION_FAILED, "This service is not in the cart");
        }
        Integer quantity = c.num("Quantity");
        line.Quantity -= quantity == null || quantity <= 0 ? line.Quantity : quantity;
        if (line.Quantity <= 0) {
            cart.ShoppingCartServices.remove(line);
        }
        return cartOut(c.session);
    }

    /** One bundle per spot: a new one replaces the spot's earlier bundle. */
    Object addBundle(Call c) {
        Integer assetId = c.num("assetId");
        Integer bundleId = c.num("BundleId");
        LocalDate date = date(c.str("EventDate"));
        Cart cart = c.session.cart;
        if (assetId == null || item(cart, assetId, date) == null) {
            throw new Fail(ACTION_FAILED, "Add the spot to the cart first");
        }
        Venue v = venue(cart.venueId);
        for (Bundle b : v.Bundles) {
            if (Integer.valueOf(b.Id).equals(bundleId) && b.AssetTypeId == type(v, assets.get(assetId).Type, date).Id) {
                cart.ShoppingCartBundles.removeIf(old -> old.AssetId == assetId);
                Bundle chosen = stub.convert(b, Bundle.class);
                chosen.AssetId = assetId;
                cart.ShoppingCartBundles.add(chosen);
                return cartOut(c.session);
            }
        }
        throw new Fail(ACTION_FAILED, "This bundle is not offered for this spot");
    }

    Object removeBundle(Call c) {
        Integer assetId = c.num("assetId");
        Integer bundleId = c.num("BundleId");
        if (!c.session.cart.ShoppingCartBundles.removeIf(b -> assetId != null && bundleId != null && b.AssetId == assetId && b.Id == bundleId)) {
            throw new Fail(ACTION_FAILED, "This bundle is not in the cart");
        }
        return cartOut(c.session);
    }

    Object cleanCart(Call c) {
        c.session.cart = new Cart();
        return null;
    }

    private static Cart fullCart(Session s) {
        if (s.cart.ShoppingCartItems.isEmpty()) {
            throw new Fail(CART_EXPIRED, "The cart is empty or has expired");
        }
        return s.cart;
    }

    /** The arrival time shown as BookingTime: "HH:mm" or "HH:mm:ss" within the map's BookOpen to BookClose. */
    Object setTime(Call c) {
        Cart cart = fullCart(c.session);
        Integer venueId = c.num("VenueId");
        if (!date(c.str("EventDate")).toString().equals(cart.date) || (venueId != null && !venueId.equals(cart.venueId))) {
            throw new Fail(ACTION_FAILED, "The cart holds another venue or date");
        }
        VenueMap window = venue(cart.venueId).Map;
        String time = c.text("Time").substring(c.text("Time").indexOf('T') + 1);
        time = time.length() == 5 ? time + ":00" : time;
        if (!time.matches("([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d") || time.compareTo(window.BookOpen) < 0 || time.compareTo(window.BookClose) > 0) {
            throw new Fail(ACTION_FAILED, "Pick a time from " + window.BookOpen.substring(0, 5) + " to " + window.BookClose.substring(0, 5));
        }
        cart.time = time;
        return null;
    }

    // ---- coupons and the reservation analysis ----

    private Coupon coupon(String code) {
        return stub.seed.Coupons.stream().filter(k -> k.Code.equalsIgnoreCase(code == null ? "" : code.trim())).findFirst().orElse(null);
    }

    /** Coupon errors carry their code as the message, as CouponActivity parses it. */
    Object setCoupon(Call c) {
        Cart cart = c.session.cart;
        Coupon coupon = coupon(c.str("CouponCode"));
        String error = cart.ShoppingCartItems.isEmpty() ? "-131"
                : coupon == null ? "-132"
                : c.user != null && c.user.usedCoupons.contains(coupon.Code) ? "-133"
                : coupon.expires != null && today().isAfter(LocalDate.parse(coupon.expires)) ? "-134"
                : coupon.VenueId != null && !coupon.VenueId.equals(cart.venueId) ? "-135" : null;
        if (error != null) {
            throw new Fail(ACTION_FAILED, error);
        }
        cart.coupon = coupon.Code;
        return analysis(cart, c.user);
    }

    Object removeCoupon(Call c) {
        c.session.cart.coupon = null;
        return analysis(fullCart(c.session), c.user);
    }

    Object cartAnalysis(Call c) {
        return analysis(fullCart(c.session), c.user);
    }

    /** Items grouped by kind of spot, bundle and price; the coupon, then the user's credits, then the charge. */
    private Analysis analysis(Cart cart, User user) {
        Venue v = venue(cart.venueId);
        LocalDate date = LocalDate.parse(cart.date);
        Analysis a = new Analysis();
        a.VenueId = v.Id;
        a.VenueName = v.Name;
        a.EventDate = stamp(date);
        a.BookingTime = cart.time != null ? cart.time : v.Map.BookOpen;
        Map<String, AnalysisItem> lines = new LinkedHashMap<>();
        for (CartItem i : cart.ShoppingCartItems) {
            Bundle bundle = cart.ShoppingCartBundles.stream().filter(b -> i.AssetId.equals(b.AssetId)).findFirst().orElse(null);
            double unit = round(i.ItemPrice + (bundle == null ? 0 : bundle.Price));
            String key = i.Type + "|" + (bundle == null ? "" : bundle.Id) + "|" + unit;
            AnalysisItem line = lines.get(key);
            if (line == null) {
                AssetType t = type(v, i.Type, date);
                line = new AnalysisItem();
                line.ItemDisplayName = t.DisplayName != null ? t.DisplayName : t.Name;
                line.ItemDisplayNameSingular = t.Name;
                line.Benefits = t.Benefits;
                line.ItemPrice = unit;
                line.Bundle = bundle == null ? null : stub.convert(bundle, BundleInfo.class);
                lines.put(key, line);
            }
            line.Quantity++;
            line.TotalItemPrice = round(line.TotalItemPrice + unit);
            line.ItemNames.add(i.Number);
        }
        a.Items.addAll(lines.values());
        for (CartService s : cart.ShoppingCartServices) {
            AnalysisService line = new AnalysisService();
            line.ServiceName = s.name;
            line.Quantity = s.Quantity;
            line.ServicePrice = s.ItemPrice;
            line.TotalServicePrice = round(s.ItemPrice * s.Quantity);
            a.Services.add(line);
        }
        a.TotalPrice = total(cart);
        Coupon coupon = cart.coupon == null ? null : coupon(cart.coupon);
        double discount = 0;
        if (coupon != null) {
            discount = Math.min(a.TotalPrice, coupon.Percent != null ? round(a.TotalPrice * coupon.Percent / 100) : coupon.Discount);
            a.Coupon = stub.convert(coupon, Coupon.class);
            a.Coupon.Discount = discount;
        }
        double rest = round(a.TotalPrice - discount);
        a.AmountFromCredit = user == null ? 0.0 : Math.min(user.CreditAmount, rest);
        a.AmountCharged = round(rest - a.AmountFromCredit);
        return a;
    }

    // ---- checkout ----

    /**
     * Credits and coupons first; the rest goes to the payment setting. PayPal and 3-D Secure cards
     * take two calls: the first answers a PaymentStep, the second carries StepInputData. The
     * gateway declines ("-653") unless the stub was told to pay.
     */
    Object checkout(Call c) {
        Cart cart = fullCart(c.session);
        Venue v = venue(cart.venueId);
        String reason = closedReason(v, LocalDate.parse(cart.date));
        if (reason != null) {
            throw new Fail(CART_EXPIRED, reason);
        }
        Analysis a = analysis(cart, c.user);
        String step = c.str("StepInputData");
        PaymentSetting setting = null;
        CreditCard card = null;
        if (a.AmountCharged > 0) {
            setting = v.PaymentSettings.stream().filter(s -> s.Id.equals(c.num("PaymentSettingId"))).findFirst()
                    .orElseThrow(() -> new Fail(ACTION_FAILED, "-655"));
            boolean payPal = setting.GatewayName.contains("PayPal");
            if (step == null && payPal) {
                return paymentStep(null, stub.baseUrl() + "paypal?paymentId=" + hold(c, setting, a, null).id);
            } else if (step == null) {
                card = card(c.user, c.part("CreditCard"), setting);
                if (Boolean.TRUE.equals(setting.IsTDS)) {
                    return paymentStep(tdsPage(v, hold(c, setting, a, card)), null);
                }
            } else {
                JsonElement parsed = JsonParser.parseString(step);
                if (!parsed.isJsonObject()) {
                    throw new Fail(BAD_REQUEST, "Malformed StepInputData");
                }
                Call in = new Call(parsed.getAsJsonObject(), null);
                Pending p = pending.remove(in.str(payPal ? "PaymentId" : "MD"));
                boolean passed = p != null && (p.card == null) == payPal && p.userId == c.user.Id && p.settingId == setting.Id
                        && (payPal ? p.token.equals(in.str("PaymentToken")) && p.payerId.equals(in.str("PayerID"))
                                : "1".equals(in.str("mdStatus")) && in.flag("success"));
                if (!passed) {
                    throw new Fail(ACTION_FAILED, "-653");
                }
                if (p.amount != a.AmountCharged) {
                    throw new Fail(ACTION_FAILED, "-649");
                }
                card = p.card;
            }
            if (!stub.gatewayPays()) {
                throw new Fail(ACTION_FAILED, "-653");
            }
        }
        return book(c, cart, v, a, setting, card);
    }

    private static Object paymentStep(String renderData, String redirectLink) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("RenderData", renderData);
        o.put("RedirectLink", redirectLink);
        return o;
    }

    private Pending hold(Call c, PaymentSetting setting, Analysis a, CreditCard card) {
        Pending p = new Pending();
        p.id = (card == null ? "PAYID-" : "MD") + stub.token().toUpperCase(Locale.ROOT);
        p.token = "EC-" + stub.token().toUpperCase(Locale.ROOT);
        p.payerId = "PAYER" + c.user.Id;
        p.userId = c.user.Id;
        p.settingId = setting.Id;
        p.amount = a.AmountCharged;
        p.card = card;
        pending.put(p.id, p);
        return p;
    }

    /** Where the PayPal approval link redirects: the app's return URL, or null for an unknown payment. */
    String payPalApproval(String paymentId) {
        Pending p = paymentId == null ? null : pending.get(paymentId);
        return p == null || p.card != null ? null
                : "caldetra-checkout://paypalresponse?success=true&paymentId=" + p.id + "&token=" + p.token + "&PayerID=" + p.payerId;
    }

    /** The bank's 3-D Secure page: one form posting to the app's AlphaResponse URL, as WebViewDialog parses it. */
    private String tdsPage(Venue v, Pending p) {
        String[][] fields = {{"MD", p.id}, {"mdStatus", "1"}, {"mdErrorMsg", "Authenticated"}, {"xid", stub.token()},
                {"eci", "05"}, {"cavv", stub.token()}, {"cavvAlgorithm", "3"}, {"PAResVerified", "true"},
                {"PAResSyntaxOK", "true"}, {"veresEnrolledStatus", "Y"}, {"paresTxStatus", "Y"},
                {"cardType", p.card.Type}, {"merchantID", "CALDETRA" + p.settingId}, {"version", "2.0"}, {"protocol", "3DS"}};
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>3-D Secure</title></head><body style=\"font-family:sans-serif;padding:16px\">"
                + "<h3>3-D Secure check (test bank)</h3><p>Pay " + String.format(Locale.ROOT, "%.2f", p.amount) + " EUR to "
                + v.Name + " with card " + p.card.PAN + "?</p><form method=\"post\" action=\"caldetra-checkout://AlphaResponse?success=true\">");
        for (String[] field : fields) {
            html.append("<input type=\"hidden\" name=\"").append(field[0]).append("\" value=\"").append(field[1]).append("\">");
        }
        return html.append("<button type=\"submit\">Authenticate</button></form></body></html>").toString();
    }

    /** A saved card (by Id, of this payment setting, else "-655") or a new one; invalid card data answers "-650". */
    private CreditCard card(User u, Call in, PaymentSetting setting) {
        Integer id = in.num("Id");
        if (id != null && id != -1) {
            CreditCard saved = u.cards.stream().filter(k -> k.Id.equals(id)).findFirst().orElseThrow(() -> new Fail(ACTION_FAILED, "-650"));
            if (!saved.PaymentSettingId.equals(setting.Id)) {
                throw new Fail(ACTION_FAILED, "-655");
            }
            saved.save = false;
            return saved;
        }
        String pan = in.text("PAN").replaceAll("[\\s-]", "");
        Integer month = in.num("ExpireMonth");
        Integer year = in.num("ExpireYear");
        if (!pan.matches("\\d{12,19}") || !luhn(pan) || month == null || year == null || month < 1 || month > 12
                || year < 0 || year > 9999 || YearMonth.of(year < 100 ? 2000 + year : year, month).isBefore(YearMonth.now(EET))) {
            throw new Fail(ACTION_FAILED, "-650");
        }
        CreditCard card = new CreditCard();
        card.PAN = "**** " + pan.substring(pan.length() - 4);
        card.Type = pan.startsWith("4") ? "Visa" : pan.matches("(5[1-5]|2[2-7]).*") ? "MasterCard" : pan.matches("3[47].*") ? "Amex" : "Card";
        card.PaymentSettingId = setting.Id;
        card.UserId = u.Id;
        card.Status = "Active";
        card.save = in.flag("SaveNewCC");
        return card;
    }

    static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int n = digits.charAt(digits.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? n : n * 2 > 9 ? n * 2 - 9 : n * 2;
        }
        return sum % 10 == 0;
    }

    /** Makes the booking, saves a new card when asked, takes the credits, uses up the coupon and empties the cart. */
    private Booking book(Call c, Cart cart, Venue v, Analysis a, PaymentSetting setting, CreditCard card) {
        User u = c.user;
        if (card != null && card.save && card.Id == null) {
            card.Id = stub.newId();
            card.Default = u.cards.isEmpty();
            u.cards.add(card);
        }
        Booking b = stub.convert(a, Booking.class);
        b.Id = stub.newId();
        b.UserId = u.Id;
        b.payerId = u.Id;
        b.BookingDate = a.EventDate;
        b.charged = a.AmountCharged;
        b.coupon = a.Coupon;
        b.Status = "Active";
        b.TransactionType = setting == null ? "Credits" : card == null ? "PayPal" : "CreditCard";
        b.TransactionTypeId = setting == null ? 3 : card == null ? 2 : 1;
        b.TransactionId = "TX" + b.Id;
        b.PaymentMethodId = setting == null ? null : setting.Id;
        b.CreditCardId = card == null ? null : card.Id;
        b.ReferenceNumber = "CD" + a.EventDate.substring(2, 10).replace("-", "") + "-" + b.Id;
        b.QRCode = stub.baseUrl() + "qr/" + b.ReferenceNumber + ".png";
        b.CreatedDate = now();
        b.VenueCatalogs = v.Catalogs;
        b.cart = cart;
        for (CartItem i : cart.ShoppingCartItems) {
            BookingItem line = stub.convert(i, BookingItem.class);
            line.Id = stub.newId();
            line.BookingId = b.Id;
            line.ItemName = i.Name + " " + i.Number;
            line.Status = "Booked";
            b.BookingItems.add(line);
        }
        for (CartService s : cart.ShoppingCartServices) {
            BookingServiceLine line = stub.convert(s, BookingServiceLine.class);
            line.Id = stub.newId();
            line.BookingId = b.Id;
            line.EventsServiceId = s.VenueServiceId;
            line.ServiceName = s.name;
            line.MaxAllowed = s.maxAllowed;
            b.BookingServices.add(line);
        }
        for (Bundle bundle : cart.ShoppingCartBundles) {
            Bundle booked = stub.convert(bundle, Bundle.class);
            booked.BookingId = b.Id;
            b.BookingBundles.add(booked);
        }
        u.CreditAmount = round(u.CreditAmount - a.AmountFromCredit);
        if (a.Coupon != null) {
            u.usedCoupons.add(a.Coupon.Code);
        }
        c.session.cart = new Cart();
        bookings.add(b);
        return refresh(b);
    }

    // ---- Booking/*, next-day rebooking, butler ----

    /** Sets what follows from today: Expired once the day is past, CanCancel before the day. */
    private static Booking refresh(Booking b) {
        LocalDate date = day(b.BookingDate);
        b.Status = "Active".equals(b.Status) && date.isBefore(today()) ? "Expired" : b.Status;
        b.CanCancel = "Active".equals(b.Status) && date.isAfter(today());
        b.CheckedIn = "CheckedIn".equals(b.Status);
        return b;
    }

    private Booking booking(Call c, Integer id, String reference) {
        return bookings.stream().filter(b -> b.UserId.equals(c.user.Id) && (b.Id.equals(id) || b.ReferenceNumber.equalsIgnoreCase(String.valueOf(reference))))
                .findFirst().map(Shop::refresh).orElseThrow(() -> new Fail(NOT_FOUND, "Unknown booking"));
    }

    /** The QR code of a booking's reference number as a PNG picture, or null for an unknown reference. */
    byte[] qrCode(String reference) throws IOException {
        if (bookings.stream().noneMatch(b -> b.ReferenceNumber.equals(reference))) {
            return null;
        }
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(reference, BarcodeFormat.QR_CODE, 240, 240);
        } catch (WriterException e) {
            throw new IOException(e);
        }
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    Object bookings(Call c) {
        return Collections.singletonMap("Bookings", bookings.stream().filter(b -> b.UserId.equals(c.user.Id)).map(Shop::refresh).collect(Collectors.toList()));
    }

    /** Gives back what was paid, credits and charge alike, as credits to the payer. */
    Object cancelBooking(Call c) {
        Booking b = booking(c, c.num("Id"), null);
        if (!b.CanCancel) {
            throw new Fail(ACTION_FAILED, "This booking can no longer be cancelled");
        }
        User payer = stub.users.get(b.payerId);
        payer.CreditAmount = round(payer.CreditAmount + b.AmountFromCredit + b.charged);
        b.Status = "Cancelled";
        b.CancelledDate = now();
        return refresh(b);
    }

    Object bookingAnalysis(Call c) {
        Booking b = booking(c, c.num("Id"), null);
        Analysis a = analysis(b.cart, null);
        a.Coupon = b.coupon;
        a.AmountFromCredit = b.AmountFromCredit;
        a.AmountCharged = b.charged;
        a.ReferenceNumber = b.ReferenceNumber;
        a.QRCode = b.QRCode;
        return a;
    }

    Object giftBooking(Call c) {
        Booking b = booking(c, null, c.str("ReferenceNumber"));
        User to = stub.userByEmail(c.str("Email"));
        if (to == null) {
            throw new Fail(NOT_FOUND, "No registered user has this e-mail");
        }
        if (to == c.user || !"Active".equals(b.Status)) {
            throw new Fail(ACTION_FAILED, "Only your active bookings can be gifted to someone else");
        }
        b.UserId = to.Id;
        stub.mail(to.Email, "A beach booking for you", c.user.FirstName + " " + c.user.LastName + " gave you the booking " + b.ReferenceNumber
                + " at " + b.VenueName + " on " + b.BookingDate.substring(0, 10) + "." + (c.text("Message").isEmpty() ? "" : " Message: " + c.text("Message")));
        return null;
    }

    /** Whether the next day is bookable and all of the booking's spots are free then (or in this session's cart). */
    private boolean nextDayFree(Booking b, Session s) {
        LocalDate next = day(b.BookingDate).plusDays(1);
        return closedReason(venue(b.VenueId), next) == null && b.BookingItems.stream()
                .map(i -> status(assets.get(i.AssetId), next, s)).allMatch(st -> "Free".equals(st) || "UserReserved".equals(st));
    }

    Object nextDayAvailable(Call c) {
        return nextDayFree(booking(c, null, c.str("ReferenceNumber")), c.session);
    }

    Object addNextDay(Call c) {
        Booking b = booking(c, null, c.str("ReferenceNumber"));
        if (!nextDayFree(b, c.session)) {
            throw new Fail(ACTION_FAILED, "The spots of this booking are not free on the next day");
        }
        Venue v = venue(b.VenueId);
        LocalDate next = day(b.BookingDate).plusDays(1);
        Cart cart = cartFor(c.session, v, next);
        for (BookingItem i : b.BookingItems) {
            if (item(cart, i.AssetId, next) == null) {
                addToCart(cart, v, assets.get(i.AssetId), next);
            }
        }
        for (Bundle bundle : c.flag("IncludeBundles") ? b.BookingBundles : Collections.<Bundle>emptyList()) {
            cart.ShoppingCartBundles.removeIf(old -> old.AssetId == bundle.AssetId);
            Bundle again = stub.convert(bundle, Bundle.class);
            again.BookingId = null;
            cart.ShoppingCartBundles.add(again);
        }
        return cartOut(c.session);
    }

    private static boolean liveToday(Booking b) {
        refresh(b);
        return day(b.BookingDate).equals(today()) && ("Active".equals(b.Status) || "CheckedIn".equals(b.Status));
    }

    /** The booking must be the user's, for today, hold the spot, and its venue must have a butler. */
    Object callButler(Call c) {
        Integer assetId = c.num("AssetId");
        Booking b = bookings.stream().filter(x -> x.Id.equals(c.num("BookingId")) && x.UserId.equals(c.user.Id) && liveToday(x) && holds(x, assetId))
                .findFirst().orElseThrow(() -> new Fail(ACTION_FAILED, "No booking of yours holds this spot today"));
        if (!venue(b.VenueId).Butler) {
            throw new Fail(ACTION_FAILED, b.VenueName + " has no butler service");
        }
        System.out.println("[butler] called to spot " + assets.get(assetId).Number + " at " + b.VenueName + " for booking " + b.ReferenceNumber);
        return null;
    }

    Object checkedIn(Call c) {
        Booking today = bookings.stream().filter(b -> b.UserId.equals(c.user.Id) && liveToday(b)).findFirst().orElse(null);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("Booking", today);
        o.put("CheckedIn", today != null && "CheckedIn".equals(today.Status));
        o.put("Butler", today != null && venue(today.VenueId).Butler);
        return o;
    }
}
