/*
 * Gson-mapped booking map for one venue and event date, with assets, sea, size, cart and booking
 * limit. It also holds the daily booking window as time-only strings. Getters merge those times
 * onto the event date, and the now-checks compare the current clock against them by hour and
 * minute.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;
import com.caldetra.utils.Utils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.LinkedList;

public class VenueMap implements Serializable
{
    @SerializedName("EventDate")
    public String eventDate;
    @SerializedName("BookOpen")
    public String bookOpen;
    @SerializedName("BookClose")
    public String bookClose;
    @SerializedName("BookLimit")
    public Integer bookLimit;
    @SerializedName("Floor")
    public String floor;
    @SerializedName("VenueId")
    public Integer venueId;
    @SerializedName("Height")
    public Integer height;
    @SerializedName("Width")
    public Integer width;
    @SerializedName("ShoppingCart")
    private ShoppingCart shoppingCart;
    @SerializedName("Sea")
    public MapSea mapSea;
    @SerializedName("Assets")
    public LinkedList<MapAsset> assets;
    @SerializedName("FullyBooked")
    public boolean fullyBooked;

    /**
     * Parsed anew on each call, so the getters below parse eventDate three times per result.
     */
    public Calendar getEventDate() {
        return Utils.dateFromString(eventDate, "yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * Takes the date from eventDate and the time from bookOpen. It starts from now, so fields it
     * never sets, like milliseconds, keep the current value. Example: event 2021-07-10T00:00:00
     * with bookOpen 08:30:00 gives 2021-07-10 08:30:00. getBookClose below works the same with
     * bookClose.
     */
    public Calendar getBookOpen() {
        Calendar input = Utils.dateFromString(bookOpen, "HH:mm:ss");
        Calendar output = Utils.getNow();
        output.set(Calendar.YEAR, getEventDate().get(Calendar.YEAR));
        output.set(Calendar.MONTH, getEventDate().get(Calendar.MONTH));
        output.set(Calendar.DAY_OF_MONTH, getEventDate().get(Calendar.DAY_OF_MONTH));

        output.set(Calendar.HOUR_OF_DAY, input.get(Calendar.HOUR_OF_DAY));
        output.set(Calendar.MINUTE, input.get(Calendar.MINUTE));
        output.set(Calendar.SECOND, input.get(Calendar.SECOND));

        return output;
    }

    public Calendar getBookClose() {
        Calendar input = Utils.dateFromString(bookClose, "HH:mm:ss");
        Calendar output = Utils.getNow();
        output.set(Calendar.YEAR, getEventDate().get(Calendar.YEAR));
        output.set(Calendar.MONTH, getEventDate().get(Calendar.MONTH));
        output.set(Calendar.DAY_OF_MONTH, getEventDate().get(Calendar.DAY_OF_MONTH));

        output.set(Calendar.HOUR_OF_DAY, input.get(Calendar.HOUR_OF_DAY));
        output.set(Calendar.MINUTE, input.get(Calendar.MINUTE));
        output.set(Calendar.SECOND, input.get(Calendar.SECOND));

        return output;
    }

    /**
     * True when now falls on the event's calendar day, comparing day, month and year; the time of
     * day is ignored.
     */
    public boolean isTodayEvent() {
        Calendar today = Utils.getNow();

        return (getEventDate().get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)
                && getEventDate().get(Calendar.MONTH) == today.get(Calendar.MONTH)
                && getEventDate().get(Calendar.YEAR) == today.get(Calendar.YEAR));
    }

    /**
     * Compares only hours and minutes of now with the open time, ignoring date and seconds, so the
     * start is inclusive by the minute. With open 08:30, a time of 08:30 is true and 08:29 is
     * false.
     */
    public boolean isAfterStart() {
        Calendar today = Utils.getNow();

        return today.get(Calendar.HOUR_OF_DAY) > getBookOpen().get(Calendar.HOUR_OF_DAY)
                || (today.get(Calendar.HOUR_OF_DAY) == getBookOpen().get(Calendar.HOUR_OF_DAY)
                && today.get(Calendar.MINUTE) >= getBookOpen().get(Calendar.MINUTE));
    }

    /**
     * The end is exclusive by the minute. With close 20:00, a time of 19:59 is true and 20:00 is
     * false; the date is ignored.
     */
    public boolean isBeforeEnd() {
        Calendar today = Utils.getNow();

        return today.get(Calendar.HOUR_OF_DAY) < getBookClose().get(Calendar.HOUR_OF_DAY)
                || (today.get(Calendar.HOUR_OF_DAY) == getBookClose().get(Calendar.HOUR_OF_DAY)
                && today.get(Calendar.MINUTE) < getBookClose().get(Calendar.MINUTE));
    }
}
