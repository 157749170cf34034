/*
 * Gson-mapped booking season with its date range, closed days and price data. The date strings are
 * parsed on demand with one fixed pattern, and the two checks ask whether a given day falls inside
 * the season and whether it matches a listed closed day.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;
import com.caldetra.utils.Utils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Season implements Serializable {
    @SerializedName("AssetTypes")
    public List<AssetType> assetTypes;
    @SerializedName("ClosedDates")
    public List<SeasonClosedDate> closedDates;
    @SerializedName("EndDate")
    public String endDate;
    @SerializedName("MinPrice")
    public Double minPrice;
    @SerializedName("Name")
    public String name;
    @SerializedName("Pricing")
    public String pricing;
    @SerializedName("StartDate")
    public String startDate;

    /**
     * A date counts as in season when it is strictly between start and end. Failing that, it
     * counts when its day of month and month equal the end date's, whatever the year or time.
     * Example: with end 2021-09-30T00:00:00, the moment 2021-09-30 14:00 is after the end, so the
     * first test fails, but the second returns true.
     */
    public boolean isInSeason(Calendar date) {
        if (date.after(getSeasonStart()) && date.before(getSeasonEnd()))
            return true;

        if (date.get(Calendar.DAY_OF_MONTH) == getSeasonEnd().get(Calendar.DAY_OF_MONTH)
                && date.get(Calendar.MONTH) == getSeasonEnd().get(Calendar.MONTH))
            return true;

        return false;
    }

    public Calendar getSeasonStart() {
        return Utils.dateFromString(startDate, "yyyy-MM-dd'T'HH:mm:ss");
    }

    public Calendar getSeasonEnd() {
        return Utils.dateFromString(endDate, "yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * A closed day matches only on an exact instant, because Calendar.compareTo compares
     * milliseconds, so a time of day that differs from the parsed closed date gives false. Any
     * exception, including one from a null closedDates list, also yields false.
     */
    public boolean isClosedDate(Date date) {
        try {
            for(SeasonClosedDate closedDate : closedDates) {
                Calendar closedDay = Utils.dateFromString(closedDate.date, "yyyy-MM-dd'T'HH:mm:ss");
                if (closedDay.compareTo(Utils.calendarFromDate(date)) == 0)
                    return true;
            }

            return false;
        } catch (Exception e)
        {
            return false;
        }
    }
}
