/*
 * Gson-mapped booking record carrying its venue, date and time, price, status, items, services and
 * bundles, plus payment, redemption and audit fields. compareTo sorts bookings newest first by the
 * bookingDate string. isPast compares that same date with the current time through Utils. equals
 * and hashCode both rest on venueName alone, so a HashSet keeps one booking per venue name.
 */
package com.caldetra.rest.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.caldetra.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Booking implements Serializable, Comparable<Booking> {

    /**
     * Mirrors the status strings in the JSON; each constant except UNKNOWN binds to the name in
     * its annotation.
     */
    public enum Status {
        @SerializedName("Active")
        ACTIVE,
        @SerializedName("AdminActive")
        ADMIN_ACTIVE,
        @SerializedName("Cancelled")
        CANCELLED,
        @SerializedName("AdminCancelled")
        ADMIN_CANCELLED,
        @SerializedName("CheckedOut")
        CHECKED_OUT,
        @SerializedName("CheckedIn")
        CHECKED_IN,
        @SerializedName("Expired")
        EXPIRED,

        /**
         * Has no annotation, so Gson picks it only for the literal string UNKNOWN; any other
         * unmatched status string leaves the status field null.
         */
        UNKNOWN
    }

    @SerializedName("Id")
    public Integer id;
    @SerializedName("TransactionId")
    public String transactionId;
    @SerializedName("VenueId")
    public Integer venueId;
    @SerializedName("VenueName")
    public String venueName;
    @SerializedName("BookingDate")
    public String bookingDate;
    @SerializedName("BookingTime")
    public String bookingTime;
    @SerializedName("TotalPrice")
    public Double totalPrice;
    @SerializedName("VenueCatalogs")
    public ArrayList<VenueCatalog> venueCatalogs;
    /**
     * Decoded through the enum's annotated names, and may be null (see UNKNOWN).
     */
    @SerializedName("Status")
    public Status status;
    @SerializedName("BookingItems")
    public List<BookingItem> bookingItems;
    @SerializedName("BookingServices")
    public List<BookingService> bookingServices;
    @SerializedName("BookingBundles")
    public List<BookingBundle> bookingBundles;

    @SerializedName("UserId")
    public Integer userId;
    @SerializedName("TransactionType")
    public String transactionType;
    @SerializedName("TransactionTypeId")
    public Integer transactionTypeId;
    /**
     * These are boxed flags: null means the key was absent, which is distinct from false.
     */
    @SerializedName("CanCancel")
    public Boolean canCancel;
    @SerializedName("CheckedIn")
    public Boolean checkedIn;
    @SerializedName("ReferenceNumber")
    public String referenceNumber;
    @SerializedName("QRCode")
    public String qrCode;
    @SerializedName("RedeemedDate")
    public String redeemedDate;
    @SerializedName("RedeemedByUserId")
    public Integer redeemedByUserId;
    @SerializedName("CreatedDate")
    public String createdDate;
    @SerializedName("UpdatedDate")
    public String updatedDate;
    @SerializedName("CancelledDate")
    public String cancelledDate;
    @SerializedName("PaymentMethodId")
    public Integer paymentMethodId;
    @SerializedName("CreditCardId")
    public Integer creditCardId;
    @SerializedName("VenueInternalUrl ")
    public String venueInternalUrl ;
    @SerializedName("AmountFromCredit")
    public Double amountFromCredit;
    @SerializedName("VenueWifiPassword")
    public String venueWifiPassword;
    @SerializedName("CouponID")
    public Integer couponID;

    /**
     * Orders bookings by the raw bookingDate text in reverse, so a sort puts the latest date
     * first.
     */
    @Override
    public int compareTo(Booking another) {
        // A booking with an empty or null bookingDate sorts after one with a date; two such
        // bookings compare as equal.
        if(TextUtils.isEmpty(another.bookingDate)) {
            return TextUtils.isEmpty(bookingDate) ? 0 : -1;
        } else if (TextUtils.isEmpty(bookingDate)) {
            return 1;
        } else {
            // Compares another against this rather than the reverse. With dates in the pattern
            // isPast parses, string order equals time order, so a booking with greater (later)
            // date text returns negative here and sorts earlier.
            return another.bookingDate.compareTo(bookingDate);
        }
    }

    /**
     * Returns true once the current time is strictly after the booking's date and time. Only the
     * time held inside bookingDate is used; bookingTime is not consulted.
     */
    public boolean isPast() {
        // Parsing is delegated to Utils with the same pattern the compareTo ordering relies on;
        // what comes back for a null or malformed date is decided there.
        Calendar bookingD = Utils.dateFromString(bookingDate, "yyyy-MM-dd'T'HH:mm:ss");
        Calendar now = Utils.getNow();
        // Calendar.after is strict, so a booking at exactly the current instant is not yet past.
        return now.after(bookingD);
    }

    /**
     * Two bookings are equal when their venue names match, with TextUtils.equals treating two
     * nulls as equal; ids and dates are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Booking) {
            Booking another = (Booking) o;

            return TextUtils.equals(another.venueName, venueName);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only venueName, matching equals so equal bookings share a hash; a null name
        // hashes to 0.
        return venueName == null ? 0 : venueName.hashCode();
    }
}
