/*
 * Appends text to a span builder and applies one character style to just the appended range,
 * starting at the old builder length.
 */
package com.caldetra.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public class SpannableUtils {

    public static void appendSpanText(SpannableStringBuilder builder, CharSequence spannableText, CharacterStyle span) {
        builder.append(spannableText);
        builder.setSpan(span, builder.length() - spannableText.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
