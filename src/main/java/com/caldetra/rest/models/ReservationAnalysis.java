/*
 * Gson-mapped reservation summary: venue, booking time, totals, reference and QR code text, event
 * date, itemized lines and services, credit applied, amount charged and any coupon.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ReservationAnalysis implements Serializable {

    @SerializedName("VenueId")
    public Integer venueId;
    @SerializedName("VenueName")
    public String venueName;
    @SerializedName("BookingTime")
    public String bookingTime;
    @SerializedName("TotalPrice")
    public Double totalPrice;
    @SerializedName("ReferenceNumber")
    public String referenceNumber;
    @SerializedName("QRCode")
    public String qrCode;
    @SerializedName("EventDate")
    public String eventDate;
    /**
     * Both lists start empty so a reply lacking the key still iterates; an explicit JSON null
     * replaces them with null.
     */
    @SerializedName("Items")
    public ArrayList<ReservationAnalysisItem> items = new ArrayList<>();
    @SerializedName("Services")
    public ArrayList<ReservationAnalysisService> services = new ArrayList<>();
    /**
     * Private with no accessor in this class; Gson fills it by reflection.
     */
    @SerializedName("VenueBenefits")
    private String venueBenefits;
    @SerializedName("AmountFromCredit")
    public Double amountFromCredit;
    @SerializedName("AmountCharged")
    public Double amountCharged;
    @SerializedName("Coupon")
    public Coupon coupon;
}
