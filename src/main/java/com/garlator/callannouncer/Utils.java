package com.garlator.callannouncer;

import android.app.Activity;
import android.os.Build;
import android.widget.TextView;

import java.util.regex.Pattern;

public class Utils {
    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is not in the activity's layout.
     */
    public static void setText(Activity activity, int viewId, String text) {
        ((TextView) activity.findViewById(viewId)).setText(text);
    }

    /** True on the SDK's emulator images, told by their build fields. */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.contains("sdk");
    }

    /** Every field between delimiters, empty ones and a trailing one included: "A\t" gives A and "". */
    public static String[] Split(String text, String delimiter) {
        // Pattern.quote makes a delimiter such as "|" or "." match literally instead of as a
        // regex. Limit -1 keeps trailing empty fields.
        return text.split(Pattern.quote(delimiter), -1);
    }
}
