/*
 * Offers logging entry points that write nothing: each returns 0, and isLogging reports false. It
 * also keeps a static key-to-message map shared across the process, which the contact screen reads
 * under RINGTONE_MSG.
 */
package com.garlator.callannouncer;

import android.util.Log;

import java.util.HashMap;

public class MyLog {
    private static boolean BuildConfigDEBUG = false;

    static void setDebug(boolean setIt) {
        Log.d("MyLog", "Setting isDebug to " + setIt);
    }

    static int d(String Tag, String Message) {
        return 0;
    }

    static int w(String Tag, String Message) {
        return 0;
    }

    static int v(String Tag, String Message) {
        return 0;
    }

    static int e(String Tag, String Message) {
        return 0;
    }

    static int i(String Tag, String Message) {
        return 0;
    }

    static boolean isLogging() {
        return false;
    }

    //
    // Definitions for messages
    //
    public static final String RINGTONE_MSG = "RingTone";
    /**
     * A later setMessage for the same key replaces the earlier value. getMessage returns null for
     * a key that was never set.
     */
    private static HashMap<String, String> messages = new HashMap<String, String>();

    static void setMessage(String key, String msg) {
        messages.put(key, msg);
    }

    static String getMessage(String key) {
        return messages.get(key);
    }
}
