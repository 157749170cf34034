/*
 * Gson-mapped venue with address, coordinates, descriptions, facilities, amenities, seasons and
 * payment settings. It can also be built from a search result through from(). Booking is allowed
 * when any season exists or the bookable flag is set, and the first season serves as the active
 * one. Image URLs and full descriptions are assembled from private fields.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;
import com.caldetra.Caldetra;

import java.io.Serializable;
import java.util.ArrayList;

public class Venue implements Serializable {
    @SerializedName("Id")
    public Integer id;
    @SerializedName("AccessDescription")
    public String accessDescription;
    @SerializedName("AllowSameDayBookings")
    public Boolean allowSameDayBookings;
    @SerializedName("Area")
    public String area;
    @SerializedName("AreaAddress")
    public String areaAddress;
    @SerializedName("Country")
    public String country;
    @SerializedName("Name")
    public String name;
    /**
     * Private, and read only through getImage, which prefixes the base URL.
     */
    @SerializedName("ImageFile")
    private String imageFile;
    @SerializedName("Latitude")
    public String latitude;
    @SerializedName("Longitude")
    public String longitude;
    @SerializedName("PricingDescription")
    public String pricingDescription;
    @SerializedName("Street")
    public String street;
    @SerializedName("StreetNo")
    public String streetNo;
    @SerializedName("SwimmingPool")
    public Boolean swimmingPool;
    @SerializedName("TimeZone")
    public String timeZone;
    @SerializedName("VendorId")
    public Integer vendorId;
    @SerializedName("DirectionTo")
    public String directionTo;
    @SerializedName("HasEntranceFee")
    public Boolean hasEntranceFee;
    @SerializedName("Zipcode")
    public String zipcode;
    @SerializedName("WebsiteURL")
    public String websiteURL;
    @SerializedName("Weight")
    public Integer weight;
    /**
     * Private; getDescription joins it with pricingDescription.
     */
    @SerializedName("Description")
    private String description;
    @SerializedName("State")
    public String state;
    @SerializedName("SmallDescription")
    public String smallDescription;
    @SerializedName("IntrenalUrl")
    public String internalUrl;
    @SerializedName("Facilities")
    public ArrayList<Facility> facilities = new ArrayList<>();
    @SerializedName("IsPlatinum")
    public Boolean isPlatinum;
    @SerializedName("IsPromoted")
    public Boolean isPromoted;
    @SerializedName("Amenities")
    public ArrayList<Amenity> amenities = new ArrayList<>();
    @SerializedName("CaldetraCommission")
    public Double caldetraCommission;
    @SerializedName("Seasons")
    public ArrayList<Season> seasons = new ArrayList<>();
    @SerializedName("PaymentSettings")
    public ArrayList<PaymentSetting> paymentSettings = new ArrayList<>();
    @SerializedName("ImageList")
    public ArrayList<String> imageList = new ArrayList<>();

    /**
     * transient, so Java serialization skips it, and Gson skips it under its default settings. It
     * is filled only by from().
     */
    public transient String facilitiesStr;
    /**
     * No annotation, so Gson reads the JSON key "bookable" by field name.
     */
    public Boolean bookable;

    /**
     * A null latitude throws NullPointerException, and non-numeric text throws
     * NumberFormatException. getLongitude below behaves the same.
     */
    public double getLatitude() {
        return Double.parseDouble(latitude);
    }

    public double getLongitude() {
        return Double.parseDouble(longitude);
    }

    /**
     * Joins the stored base URL, "hd/" and the file name. A null imageFile ends the URL with
     * "hd/null".
     */
    public String getImage() {
        return Caldetra.preferenceHelper.getImageBaseUrl() + "hd/" + imageFile;
    }

    /**
     * Any season at all returns true, even when bookable is false. bookable only decides for
     * venues without seasons, such as those built by from().
     */
    public boolean canBook() {
        if (seasons != null && seasons.size() > 0)
            return true;

        if (bookable != null && bookable)
            return true;

        return false;
    }

    /**
     * Takes the first list entry without checking its dates against today.
     */
    public Season getActiveSeason() {
        if (seasons != null && seasons.size() > 0)
            return seasons.get(0);

        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality rests on the "id: name" text, so two venues sharing id and name are equal, and
        // so is any object whose toString gives the same text. A null argument throws
        // NullPointerException.
        return toString().equals(obj.toString());
    }

    @Override
    public String toString() {
        return id + ": " + name;
    }

    /**
     * Copies nine search fields. The lists stay empty, so canBook depends only on the copied
     * bookable flag.
     */
    public static Venue from(SearchResultObject searchResultObject) {
        Venue venue = new Venue();

        venue.name = searchResultObject.venueName;
        venue.id = searchResultObject.venueId;
        venue.areaAddress = searchResultObject.venueInfo;
        venue.latitude = searchResultObject.latitude;
        venue.longitude = searchResultObject.longitude;
        venue.imageFile = searchResultObject.imageFile;
        venue.internalUrl = searchResultObject.internalUrl;
        venue.bookable = searchResultObject.bookable;
        venue.facilitiesStr = searchResultObject.facilities;

        return venue;
    }

    /**
     * Both parts null gives "". Both present gives "desc<br><br>pricing". Only pricing gives text
     * starting with "<br><br>".
     */
    public String getDescription() {
        StringBuffer sb = new StringBuffer();
        if (description != null)
            sb.append(description);

        if (pricingDescription != null) {
            sb.append("<br><br>");
            sb.append(pricingDescription);
        }

        return sb.toString();
    }
}
