/*
 * Holds the integer result codes the backend puts in a reply envelope's responseCode field. Only
 * SUCCESS is positive, and the services treat any code of zero or below as a failure. They retry
 * only after AUTHORIZATION_ERROR or SECURITY_ERROR.
 */
package com.caldetra.rest.api;

public class ResponseCode {
    public static final int SUCCESS = 10;
    public static final int SYSTEM_OFFLINE = -1;
    public static final int ERROR = -10;
    public static final int SECURITY_ERROR = -20;
    public static final int AUTHORIZATION_ERROR = -30;
    public static final int BAD_REQUEST = -5;

    public static final int ERROR_ACTION_FAILED = -100;
    public static final int ERROR_CART_EXPIRED = -95;
    public static final int ERROR_USER_SOMETHING_IS_UNVERIFIED = -80;
    public static final int ERROR_WRONG_DATA_SEND = -70;
    public static final int ERROR_GENERIC_NOT_FOUND = -60;
    public static final int ERROR_USER_CREDENTIALS_MISMATCH = -35;
    public static final int ERROR_USER_PASSWORD_PATTERN = -123;
    public static final int ERROR_USER_INVALID_EMAIL = -124;
    public static final int ERROR_REG_INCOMPLETE_DATA = -121;



    public static final int FB_ERROR = -1338;

    public static final int SERVER_ERROR = -1337;
}
