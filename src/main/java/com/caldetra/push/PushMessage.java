package com.caldetra.push;

import java.util.Date;

/**
 * Flat holder for a push payload; type is compared against the TYPE_ constants, and action
 * takes the ACTION_ values.
 */
public class PushMessage {
    public static final String ACTION_VENUE = "Venue";
    public static final String ACTION_VIEW_BOOKING = "BookingView";
    public static final String ACTION_VENUE_MAP = "VenueMap";
    public static final String TYPE_DEEP_LINK = "DeepLink";
    public static final String TYPE_SIMPLE = "Simple";
    public static final String TYPE_WEB_LINK = "WebLink";
    public String id;
    public String message;
    public String title;
    public String userId;
    public String type;
    public String action;
    public String venueId;
    public String bookingId;
    public String webLinkUrl;
    public String deepLinkUrl;
    /**
     * Unlike the other fields, date is a Date.
     */
    public Date date;
    public String bookableDate;
}
