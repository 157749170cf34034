package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Same as CaldetraResponse, but with a list payload; data starts empty, though an explicit JSON null
 * overwrites it.
 */
public class CaldetraResponseList<T> extends CaldetraResponseBase {
    @SerializedName("Data")
    public List<T> data = new ArrayList<>();

    /**
     * Concrete subclasses that pin T so Gson can deserialize the list elements.
     */
    public static class CreditCards extends CaldetraResponseList<CreditCard> {
    }

    public static class ReferralObject extends CaldetraResponseList<ReferralObjectResponse> {
    }

    public static class SearchObject extends CaldetraResponseList<SearchResultObject> {
    }

    public static class SearchFilterObject extends CaldetraResponseList<Facility> {
    }

    public static class EventServices extends CaldetraResponseList<EventServiceData> {
    }
}
