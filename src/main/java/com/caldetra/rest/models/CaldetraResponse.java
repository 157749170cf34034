/*
 * Generic envelope for server replies, adding a typed data payload to the shared code, message,
 * server time, session and key fields. Each nested class fixes the type argument in a concrete
 * subclass. A JSON library handed a class literal such as CaldetraResponse.User can therefore
 * recover the payload type despite erasure.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

public class CaldetraResponse<T> extends CaldetraResponseBase {
    @SerializedName("Data")
    public T data;

    /**
     * The type argument is Void, so data has no usable value other than null.
     */
    public static class Empty extends CaldetraResponse<Void> {
    }

    public static class Bool extends CaldetraResponse<Boolean> {
    }

    /**
     * Nested classes shadow model types of the same name inside this class, so those model types
     * are written fully qualified here and below.
     */
    public static class SystemStatus extends CaldetraResponse<com.caldetra.rest.models.SystemStatus> {
    }

    public static class User extends CaldetraResponse<com.caldetra.rest.models.User> {
    }

    public static class BeachMap extends CaldetraResponse<VenueMap> {
    }

    public static class Venue extends CaldetraResponse<com.caldetra.rest.models.Venue> {
    }

    public static class Booking extends CaldetraResponse<com.caldetra.rest.models.Booking> {
    }

    public static class Asset extends CaldetraResponse<com.caldetra.rest.models.Asset> {
    }

    public static class PaymentStep extends CaldetraResponse<com.caldetra.rest.models.PaymentStep> {
    }

    public static class PromotedVenuesResponse extends CaldetraResponse<PromotedVenuesList> {
    }

    public static class BookingsResponse extends CaldetraResponse<com.caldetra.rest.models.BookingsResponse> {
    }

    public static class CheckedInResponse extends CaldetraResponse<com.caldetra.rest.models.CheckedInResponse> {
    }

    /**
     * Cart carries a bare ShoppingCart, while EventShoppingCart carries an EventCart that also
     * holds available bundles and a venue map.
     */
    public static class Cart extends CaldetraResponse<ShoppingCart> {
    }

    public static class EventShoppingCart extends CaldetraResponse<EventCart> {
    }

    public static class Analysis extends CaldetraResponse<ReservationAnalysis> {
    }
}
