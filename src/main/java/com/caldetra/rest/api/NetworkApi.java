/*
 * Declares the backend's HTTP endpoints as a Retrofit service interface, grouped by path prefix
 * into user, venue, search, shopping-cart and booking calls. Each method returns a retrofit2 Call
 * that has not yet run. Callers such as the service classes get the implementation from the shared
 * client, enqueue the call and unwrap the typed reply envelope. The payload travels inside
 * CaldetraRequest, whose type argument picks the payload model; Void is used where only the
 * envelope itself is sent. Replies come in two families: CaldetraResponse for single objects or
 * empty acknowledgements, and CaldetraResponseList for collections.
 */
package com.caldetra.rest.api;

import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.CaldetraResponse;
import com.caldetra.rest.models.CaldetraResponseList;
import com.caldetra.rest.models.ShoppingCartRequest;
import com.caldetra.rest.models.ShoppingCartService;
import com.caldetra.rest.models.SimpleRequest;
import com.caldetra.rest.models.SystemStatus;
import com.caldetra.rest.models.TimeRequest;
import com.caldetra.rest.models.User;
import com.caldetra.rest.models.requests.CallButlerRequest;
import com.caldetra.rest.models.requests.CheckoutRequest;
import com.caldetra.rest.models.requests.CouponCodeRequest;
import com.caldetra.rest.models.requests.EmailReferRequest;
import com.caldetra.rest.models.requests.FeedbackRequest;
import com.caldetra.rest.models.requests.GiftBookingRequest;
import com.caldetra.rest.models.requests.GiftCreditsRequest;
import com.caldetra.rest.models.requests.IdRequest;
import com.caldetra.rest.models.requests.NextDayBookingRequest;
import com.caldetra.rest.models.requests.RedeemCreditsRequest;
import com.caldetra.rest.models.requests.RemoveCardRequest;
import com.caldetra.rest.models.requests.SearchRequest;
import com.caldetra.rest.models.requests.SendVerificationEmailRequest;
import com.caldetra.rest.models.requests.SendVerificationSmsRequest;
import com.caldetra.rest.models.requests.ShoppingCartBundleRequest;
import com.caldetra.rest.models.requests.UpdateUserRequest;
import com.caldetra.rest.models.requests.VerifyPhoneRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Retrofit binds each method to a POST relative to the client's base URL. Every request, even one
 * with no payload, is sent as a CaldetraRequest envelope in the JSON body.
 */
public interface NetworkApi {

    /**
     * Register and login send the same User payload and both reply with a User envelope; only the
     * path differs, so the server decides which operation runs.
     */
    @POST("User/Register")
    Call<CaldetraResponse.User> register(@Body CaldetraRequest<User> request);

    @POST("User/Login")
    Call<CaldetraResponse.User> login(@Body CaldetraRequest<User> request);

    /**
     * Named forgotPassword but bound to the ResetPassword path; the User payload carries the
     * account details and the reply carries no data.
     */
    @POST("User/ResetPassword")
    Call<CaldetraResponse.Empty> forgotPassword(@Body CaldetraRequest<User> request);

    @POST("User/VerifyPhone")
    Call<CaldetraResponse.Empty> verifyPhone(@Body CaldetraRequest<VerifyPhoneRequest> request);

    /**
     * With a Void payload only the envelope fields, such as the session, are sent.
     */
    @POST("User/Logout")
    Call<CaldetraResponse.Empty> logout(@Body CaldetraRequest<Void> request);

    /**
     * This method starts with a capital, as do GetReferrals, Refer, GetSearchResults, SetCoupon,
     * RemoveCoupon and GiftBooking; Retrofit binds by the annotation, so the Java name has no
     * effect on the path.
     */
    @POST("User/CheckedIn")
    Call<CaldetraResponse.CheckedInResponse> CheckedIn(@Body CaldetraRequest<Void> request);


    @POST("User/UpdateUser")
    Call<CaldetraResponse.User> updateUser(@Body CaldetraRequest<UpdateUserRequest> request);

    /**
     * SystemStatus.Request is the payload type, while the reply is parsed as
     * CaldetraResponse.SystemStatus.
     */
    @POST("User/GetSystemStatus")
    Call<CaldetraResponse.SystemStatus> systemStatus(@Body CaldetraRequest<SystemStatus.Request> request);

    @POST("User/GiftCredits")
    Call<CaldetraResponse.Empty> giftCredits(@Body CaldetraRequest<GiftCreditsRequest> request);

    @POST("User/RedeemCredits")
    Call<CaldetraResponse.Empty> redeemCredits(@Body CaldetraRequest<RedeemCreditsRequest> request);

    @POST("User/GetUserInfo")
    Call<CaldetraResponse.User> getUserInfo(@Body CaldetraRequest<Void> request);

    @POST("User/SendVerificationEmail")
    Call<CaldetraResponse.Empty> sendVerificationEmail(@Body CaldetraRequest<SendVerificationEmailRequest> request);

    @POST("User/SendVerificationSMS")
    Call<CaldetraResponse.Empty> sendVerificationSMS(@Body CaldetraRequest<SendVerificationSmsRequest> request);

    @POST("User/CallButler")
    Call<CaldetraResponse.Empty> callButler(@Body CaldetraRequest<CallButlerRequest> request);

    /**
     * This call replies with a list envelope rather than a single object, and the list type
     * decides how the data field is parsed.
     */
    @POST("User/GetUserCreditCards")
    Call<CaldetraResponseList.CreditCards> getUserCreditCards(@Body CaldetraRequest<Void> request);

    @POST("User/GetReferrals")
    Call<CaldetraResponseList.ReferralObject> GetReferrals(@Body CaldetraRequest<Void> request);

    /**
     * Refer replies with the same referral list type as GetReferrals, so the reply to sending a
     * referral is parsed as a referral list.
     */
    @POST("User/Refer")
    Call<CaldetraResponseList.ReferralObject> Refer(@Body CaldetraRequest<EmailReferRequest> request);

    @POST("User/RemoveUserCreditCard")
    Call<CaldetraResponse.Empty> removeUserCreditCard(@Body CaldetraRequest<RemoveCardRequest> request);

    @POST("User/Feedback")
    Call<CaldetraResponse.Empty> sendFeedback(@Body CaldetraRequest<FeedbackRequest> request);




    /**
     * The four venue calls all take a SimpleRequest payload and differ only in path and in the
     * envelope the reply is parsed into; the GetVenueMap reply is typed as BeachMap.
     */
    @POST("Venue/GetVenue")
    Call<CaldetraResponse.Venue> getVenue(@Body CaldetraRequest<SimpleRequest> request);

    @POST("Venue/GetVenuesPromotionMobile")
    Call<CaldetraResponse.PromotedVenuesResponse> getVenuesPromotion(@Body CaldetraRequest<SimpleRequest> request);

    @POST("Venue/GetVenueServices")
    Call<CaldetraResponseList.EventServices> getVenueServices(@Body CaldetraRequest<SimpleRequest> request);

    @POST("Venue/GetVenueMap")
    Call<CaldetraResponse.BeachMap> getVenueMap(@Body CaldetraRequest<SimpleRequest> request);




    @POST("Search/GetSearchFilters")
    Call<CaldetraResponseList.SearchFilterObject> getSearchFilters(@Body CaldetraRequest<SimpleRequest> request);

    @POST("Search/GetSearchResults")
    Call<CaldetraResponseList.SearchObject> GetSearchResults(@Body CaldetraRequest<SearchRequest> request);



    /**
     * Adding or removing an item returns an EventShoppingCart envelope, whereas the service and
     * bundle calls below return the Cart envelope.
     */
    @POST("ShoppingCart/AddShoppingCartItem")
    Call<CaldetraResponse.EventShoppingCart> addItem(@Body CaldetraRequest<ShoppingCartRequest> request);

    @POST("ShoppingCart/RemoveShoppingCartItem")
    Call<CaldetraResponse.EventShoppingCart> removeItem(@Body CaldetraRequest<ShoppingCartRequest> request);

    @POST("ShoppingCart/GetShoppingCart")
    Call<CaldetraResponse.Cart> getCart(@Body CaldetraRequest<Void> request);

    @POST("ShoppingCart/AddShoppingCartService")
    Call<CaldetraResponse.Cart> addService(@Body CaldetraRequest<ShoppingCartService.Request> request);

    @POST("ShoppingCart/RemoveShoppingCartService")
    Call<CaldetraResponse.Cart> removeService(@Body CaldetraRequest<ShoppingCartService.Request> request);

    @POST("ShoppingCart/AddShoppingCartBundle")
    Call<CaldetraResponse.Cart> addShoppingCartBundle(@Body CaldetraRequest<ShoppingCartBundleRequest> request);

    @POST("ShoppingCart/RemoveShoppingCartBundle")
    Call<CaldetraResponse.Cart> removeShoppingCartBundle(@Body CaldetraRequest<ShoppingCartBundleRequest> request);

    /**
     * Cart analysis, SetCoupon and RemoveCoupon all return an Analysis envelope, so applying or
     * dropping a coupon gives back an analysis in the same reply.
     */
    @POST("ShoppingCart/GetShoppingCartAnalysis")
    Call<CaldetraResponse.Analysis> getCartAnalysis(@Body CaldetraRequest<Void> request);

    @POST("ShoppingCart/SetCoupon")
    Call<CaldetraResponse.Analysis> SetCoupon(@Body CaldetraRequest<CouponCodeRequest> request);

    @POST("ShoppingCart/RemoveCoupon")
    Call<CaldetraResponse.Analysis> RemoveCoupon(@Body CaldetraRequest<Void> request);

    @POST("ShoppingCart/CleanShoppingCart")
    Call<CaldetraResponse.Empty> cleanCart(@Body CaldetraRequest<Void> request);

    @POST("ShoppingCart/SetTime")
    Call<CaldetraResponse.Empty> setTime(@Body CaldetraRequest<TimeRequest> request);

    /**
     * stepCheckout and checkout post the same CheckoutRequest to the same Checkout path and differ
     * only in the reply type, PaymentStep or Booking. The caller picks the shape that reply is
     * parsed into by choosing which method to call.
     */
    @POST("ShoppingCart/Checkout")
    Call<CaldetraResponse.PaymentStep> stepCheckout(@Body CaldetraRequest<CheckoutRequest> request);

    @POST("ShoppingCart/Checkout")
    Call<CaldetraResponse.Booking> checkout(@Body CaldetraRequest<CheckoutRequest> request);

    /**
     * Both next-day calls take a NextDayBookingRequest; the availability check replies with a Bool
     * envelope, while adding the resources returns the Cart.
     */
    @POST("ShoppingCart/AddNextDayBookingResources")
    Call<CaldetraResponse.Cart> addNextDayBookingResources(@Body CaldetraRequest<NextDayBookingRequest> request);

    @POST("ShoppingCart/NextDayBookingResourcesAvailable")
    Call<CaldetraResponse.Bool> nextDayBookingResourcesAvailable(@Body CaldetraRequest<NextDayBookingRequest> request);



    @POST("Booking/GetBookings")
    Call<CaldetraResponse.BookingsResponse> getBookings(@Body CaldetraRequest<Void> request);

    @POST("Booking/CancelBooking")
    Call<CaldetraResponse.Booking> cancelBooking(@Body CaldetraRequest<IdRequest> request);

    /**
     * The path segment starts with a lower-case letter, unlike its neighbours, and Retrofit sends
     * it exactly as written.
     */
    @POST("Booking/getBookingAnalysis")
    Call<CaldetraResponse.Analysis> getBookingAnalysis(@Body CaldetraRequest<IdRequest> request);

    /**
     * Gifting a booking takes its own GiftBookingRequest payload and returns an empty
     * acknowledgement.
     */
    @POST("Booking/GiftBooking")
    Call<CaldetraResponse.Empty> GiftBooking(@Body CaldetraRequest<GiftBookingRequest> request);
}
