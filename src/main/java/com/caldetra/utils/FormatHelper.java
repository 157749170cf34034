/*
 * Formats prices with at most two decimals, a dot as separator, and no trailing zeros: 12.5 gives
 * "12.5" and 3.0 gives "3".
 */
package com.caldetra.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FormatHelper {

    private static DecimalFormat decimalFormatter;

    public static String formatPrice(double price) {
        return getDecimalFormatter().format(price);
    }

    /**
     * Built on first use and then reused. US symbols keep the decimal separator a dot whatever the
     * device locale.
     */
    private static DecimalFormat getDecimalFormatter() {
        if (decimalFormatter == null) {
            decimalFormatter = new DecimalFormat("#.##");
            decimalFormatter.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
        }
        return decimalFormatter;
    }
}
