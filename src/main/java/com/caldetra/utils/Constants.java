/*
 * Shared string values. One is the extra key whose mere presence in an intent marks a pending
 * checkout (see ActivityHelper.afterLogin). The rest are the status names used for assets on the
 * map.
 */
package com.caldetra.utils;

public class Constants {
    public static final String CHECKOUT_PENDING = "CHECKOUT_PENDING";

    public static final String MAP_ASSET_RESERVED = "Reserved";
    public static final String MAP_ASSET_CHECKED_IN = "CheckedIn";
    public static final String MAP_ASSET_USER_RESERVED = "UserReserved";
    public static final String MAP_ASSET_BOOKED = "Booked";
    public static final String MAP_ASSET_FREE = "Free";
    public static final String MAP_ASSET_UNAVAILABLE = "Unavailable";
    public static final String MAP_ASSET_EMPTY = "Empty";
}
