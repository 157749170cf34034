// Stand-in for the app's REST backend, for running and testing the app on this machine: the data
// classes it keeps in memory and answers with. Field names are the JSON keys the app reads (see
// com.caldetra.rest.models). Transient fields are the backend's own and never sent; they are read
// from seed.json all the same (BackendStub.seedGson keeps them).
package backend;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class Models {

    private Models() {
    }

    static class Seed {
        SystemSettings System;
        List<User> Users = new ArrayList<>();
        List<Venue> Venues = new ArrayList<>();
        List<Coupon> Coupons = new ArrayList<>();
        List<RedeemCode> RedeemCodes = new ArrayList<>();
    }

    static class SystemSettings {
        String ImagesUpdateKey;
        boolean InMaintenance;
        String MinVersion;
        String LatestVersion;
        Integer MapRefreshSetting;
    }

    static class User {
        Integer Id;
        String FirstName, LastName, Email, AppLanguage, Gender, Phone, Status;
        String HMSID, FirebaseID, FacebookID, GoogleID;
        Boolean ContactConsent;
        Double CreditAmount = 0.0;
        transient String Password;
        transient boolean EmailVerified, PhoneVerified, Banned;
        transient String smsCode, smsPhone;
        transient Set<String> usedCoupons = new HashSet<>();
        transient Set<String> redeemedCodes = new HashSet<>();
        transient List<CreditCard> cards = new ArrayList<>();
        transient List<Referral> referrals = new ArrayList<>();
    }

    static class CreditCard {
        Integer Id, UserId, PaymentSettingId;
        String Status, PAN, Type;
        Boolean Default;
        transient boolean save;
    }

    static class Referral {
        int Id, SenderUserId;
        String RecipientMail, Date;
        boolean RecipientRegistered, Redeemed;
    }

    static class RedeemCode {
        String Code;
        double Credits;
    }

    static class Coupon {
        String Name, Info, Code;
        Double Discount;
        transient Double Percent;
        transient Integer VenueId, ExpiresOffset;
        transient String expires;
    }

    static class Venue {
        Integer Id;
        String Name, Area, AreaAddress, Country, Street, StreetNo, Zipcode, Latitude, Longitude;
        String Description, SmallDescription, PricingDescription, AccessDescription, DirectionTo;
        String ImageFile, TimeZone, WebsiteURL;
        Boolean IsPromoted, IsPlatinum, AllowSameDayBookings, HasEntranceFee, SwimmingPool;
        List<Facility> Facilities = new ArrayList<>();
        List<Amenity> Amenities = new ArrayList<>();
        List<Season> Seasons = new ArrayList<>();
        List<PaymentSetting> PaymentSettings = new ArrayList<>();
        List<String> ImageList = new ArrayList<>();
        transient boolean Butler;
        transient List<VenueCatalog> Catalogs = new ArrayList<>();
        transient VenueMap Map;
        transient List<ServiceData> Services = new ArrayList<>();
        transient List<Bundle> Bundles = new ArrayList<>();
    }

    static class Facility {
        String Name, Icon;
        Boolean IsFilter;
    }

    static class Amenity {
        String Name, Description;
        Integer Quantity;
    }

    static class PaymentSetting {
        Integer Id;
        String Name, Icon, GatewayName;
        Boolean IsTDS;
    }

    static class VenueCatalog {
        String Name, Description, Catalog;
    }

    static class Season {
        String Name, Pricing, StartDate, EndDate;
        Double MinPrice;
        List<AssetType> AssetTypes = new ArrayList<>();
        List<ClosedDate> ClosedDates = new ArrayList<>();
        transient int StartOffset, EndOffset;
        transient List<Integer> ClosedOffsets = new ArrayList<>();
        transient String ClosedMessage;
    }

    static class ClosedDate {
        String Date, Message;
    }

    static class AssetType {
        Integer Id, VenueSeasonId;
        String Name, Benefits;
        Double Price, PriceWeekend;
        List<Amenity> Amenities = new ArrayList<>();
        transient String DisplayName;
    }

    static class Sea {
        String Image;
        Double Width, Height;
    }

    static class MapAsset {
        Integer Id, Angle;
        String Number, Type, Image, Status;
        Double Shadow, X, Y, Z, Width, Height, Price;
        boolean Static, Private;
        transient Integer venueId;
    }

    /** A venue's map; seeded without EventDate and statuses, answered for one date. */
    static class VenueMap {
        String EventDate, BookOpen, BookClose, Floor;
        Integer BookLimit, VenueId, Width, Height;
        Sea Sea;
        List<MapAsset> Assets = new ArrayList<>();
        boolean FullyBooked;
    }

    static class ServiceData {
        Integer Id, VenueId, MaxAllowed, DisplayOrder;
        EventService Service;
        String EventDate, Scope, TSDescription;
        Double ItemPrice;
    }

    static class EventService {
        Integer Id;
        String Name, Type;
        Boolean Enabled;
    }

    /** A bundle on offer (AssetId 0), in a cart or in a booking (BookingId set). */
    static class Bundle {
        int Id, AssetTypeId, AssetId;
        String Name, Description, Class, Icon, Type;
        double Price, InitialPrice;
        boolean IsVariant;
        Integer BookingId;
    }

    /** The ShoppingCart of one session: at most one venue and one date at a time. */
    static class Cart {
        String CreatedDate, Session;
        Integer UserId;
        Double TotalPrice;
        List<CartItem> ShoppingCartItems = new ArrayList<>();
        List<Bundle> ShoppingCartBundles = new ArrayList<>();
        List<CartService> ShoppingCartServices = new ArrayList<>();
        transient Integer venueId;
        transient String date, time, coupon;
    }

    static class CartItem {
        Integer AssetId, VenueId;
        String Name, Number, Type, Benefits, EventDate;
        Boolean BundleRequired;
        Double ItemPrice;
    }

    static class CartService {
        Integer VenueServiceId, VenueId, Quantity;
        String EventDate, Scope, TSDescription, Type;
        Double ItemPrice;
        transient String name;
        transient Integer maxAllowed;
    }

    static class Analysis {
        Integer VenueId;
        String VenueName, EventDate, BookingTime, ReferenceNumber, QRCode;
        Double TotalPrice, AmountFromCredit, AmountCharged;
        List<AnalysisItem> Items = new ArrayList<>();
        List<AnalysisService> Services = new ArrayList<>();
        Coupon Coupon;
    }

    static class AnalysisItem {
        String ItemDisplayName, ItemDisplayNameSingular, Benefits;
        Integer Quantity = 0;
        Double ItemPrice, TotalItemPrice = 0.0;
        List<String> ItemNames = new ArrayList<>();
        BundleInfo Bundle;
    }

    static class BundleInfo {
        String Name, Description, Icon;
    }

    static class AnalysisService {
        String ServiceName;
        Integer Quantity;
        Double ServicePrice, TotalServicePrice;
    }

    static class Booking {
        Integer Id, UserId, VenueId, TransactionTypeId, PaymentMethodId, CreditCardId;
        String TransactionId, VenueName, BookingDate, BookingTime, Status, TransactionType;
        String ReferenceNumber, QRCode, CreatedDate, CancelledDate;
        Double TotalPrice, AmountFromCredit;
        Boolean CanCancel, CheckedIn;
        List<VenueCatalog> VenueCatalogs = new ArrayList<>();
        List<BookingItem> BookingItems = new ArrayList<>();
        List<BookingServiceLine> BookingServices = new ArrayList<>();
        List<Bundle> BookingBundles = new ArrayList<>();
        transient Cart cart;
        transient Coupon coupon;
        transient double charged;
        transient int payerId;
    }

    static class BookingItem {
        Integer Id, BookingId, AssetId, VenueId;
        String EventDate, ItemName, Type, Status;
        Double ItemPrice;
    }

    static class BookingServiceLine {
        Integer Id, BookingId, EventsServiceId, VenueId, Quantity, MaxAllowed;
        String ServiceName, EventDate, Scope, Type;
        Double ItemPrice;
    }
}
