/*
 * Holds one booking id, which Gson reads from a key named exactly BookingId.
 */
package com.caldetra.rest.models;

import java.io.Serializable;

public class BookingBundle implements Serializable {

    public int BookingId;
}
