/*
 * Gson body carrying a coupon code under CouponCode. The no-argument constructor leaves the code
 * null.
 */
package com.caldetra.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class CouponCodeRequest {

    @SerializedName("CouponCode")
    String coupon;

    public CouponCodeRequest() {
    }

    public CouponCodeRequest(String coupon) {
        this.coupon = coupon;
    }
}
