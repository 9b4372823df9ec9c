/*
 * Static accessors that pair each setting's key with its default, so callers never handle keys.
 * Each call fetches the default store again through prefs, so nothing is cached, and a value that
 * the settings screen or a test commits is seen on the next call. Flags use getBoolean and
 * setBoolean, and list values go through getInt, which parses the stored text. Announcement
 * templates fall back to string resources, and toEmail dumps the whole store.
 */
package com.garlator.callannouncer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.TreeMap;

/**
 * The settings, read from and written to the app's default SharedPreferences, the same store that
 * CallPreferenceActivity edits. Defaults match res/xml/paidpreferences.xml. List preferences are
 * stored as strings, so the number getters parse them.
 */
public class PreferenceBean {
    /**
     * These key strings must match the preference XML and the raw keys the tests write, character
     * for character. Changing one orphans the stored value, and its getter falls back to the
     * default.
     */
    private static final String CALL_ANNOUNCER_ENABLED = "enable_call_anouncer_pref";
    private static final String SMS_ANNOUNCER_ENABLED = "enable_sms_announcer_pref";
    private static final String SMS_READ_ENABLED = "sms_read_pref";
    private static final String IS_PAID_FOR = "is_paid_for_pref";
    private static final String SAVED_RINGTONE = "saved_ringtone_pref";
    private static final String DONT_ANNOUNCE_WHEN_ON_CALL = "dont_announce_when_on_call_pref";
    private static final String ANNOUNCE_REPEAT = "announce_repeat_pref";
    private static final String ANNOUNCE_DELAY = "announce_delay_pref";
    private static final String ANNOUNCE_WHICH_CALLERS = "announce_which_callers_pref";
    private static final String ANNOUNCE_WHICH_SMSERS = "announce_which_smsers_pref";
    private static final String CALL_ANNOUNCE_STREAM = "call_announce_stream_pref";
    private static final String SMS_ANNOUNCE_STREAM = "sms_announce_stream_pref";
    private static final String KNOWN_CALLER_ANNOUNCEMENT = "known_announcement_pref";
    private static final String UNKNOWN_CALLER_ANNOUNCEMENT = "unknown_announcement_pref";
    private static final String KNOWN_SMS_ANNOUNCEMENT = "known_sms_pref";
    private static final String UNKNOWN_SMS_ANNOUNCEMENT = "unknown_sms_pref";
    private static final String AUTO_DETECT_COMMA = "auto_detect_comma_pref";
    private static final String DONT_ANNOUNCE_IF_FACEDOWN = "dont_announce_if_facedown_pref";
    private static final String STOP_ANNOUNCING_ON_SHAKE = "stop_announcing_on_shake_pref";
    private static final String USE_NICKNAME = "use_nickname_pref";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    private static void setBoolean(Context context, String key, boolean value) {
        // commit writes before returning, so a read straight afterwards, even from another
        // component, sees the new value.
        prefs(context).edit().putBoolean(key, value).commit();
    }

    private static int getInt(Context context, String key, int defValue) {
        // The default is turned into text so that both paths go through parseInt: a stored "2"
        // gives 2, and an absent key gives "3", then 3. Stored text that is not a number throws
        // NumberFormatException. A key stored as a real int makes getString throw
        // ClassCastException.
        return Integer.parseInt(prefs(context).getString(key, String.valueOf(defValue)));
    }

    public static boolean getCallAnnouncerEnabled(Context context) {
        return getBoolean(context, CALL_ANNOUNCER_ENABLED, false);
    }

    public static boolean getSmsAnnouncerEnabled(Context context) {
        return getBoolean(context, SMS_ANNOUNCER_ENABLED, false);
    }

    public static boolean getSmsReadEnabled(Context context) {
        return getBoolean(context, SMS_READ_ENABLED, false);
    }

    public static void setSmsReadEnabled(Context context, boolean value) {
        setBoolean(context, SMS_READ_ENABLED, value);
    }

    public static boolean getUseAsRingtone(Context context) {
        // This key comes from a string resource, not a constant, so that resource value is what
        // the preference XML and this getter must share.
        return getBoolean(context, context.getString(R.string.pref_use_as_ringtone), false);
    }

    public static void setUseAsRingtone(Context context, boolean value) {
        setBoolean(context, context.getString(R.string.pref_use_as_ringtone), value);
    }

    public static void setIsPaidFor(Context context, boolean value) {
        setBoolean(context, IS_PAID_FOR, value);
    }

    public static boolean getShowNotification(Context context) {
        return getBoolean(context, context.getString(R.string.pref_show_notification), false);
    }

    public static boolean getRunServiceInForeground(Context context) {
        return getBoolean(context, context.getString(R.string.pref_run_service_in_foreground), false);
    }

    public static String getSavedRingtone(Context context) {
        return prefs(context).getString(SAVED_RINGTONE, null);
    }

    public static void setSavedRingtone(Context context, String value) {
        prefs(context).edit().putString(SAVED_RINGTONE, value).commit();
    }

    public static boolean getDontAnnounceWhenOnCall(Context context) {
        return getBoolean(context, DONT_ANNOUNCE_WHEN_ON_CALL, true);
    }

    public static int getAnnounceRepeatInt(Context context) {
        // The tests store "2" and hear the announcement twice. A stored "0" gives ten
        // announcements, lasting until the call is answered.
        return getInt(context, ANNOUNCE_REPEAT, 3);
    }

    /** Pause after each repeat, in milliseconds. */
    public static int getAnnounceDelay(Context context) {
        return getInt(context, ANNOUNCE_DELAY, 1000);
    }

    /** "all", "known" or "starred". */
    public static String getAnnounceWhichCallers(Context context) {
        return prefs(context).getString(ANNOUNCE_WHICH_CALLERS, "all");
    }

    /** "all", "known" or "starred". */
    public static String getAnnounceWhichSMSers(Context context) {
        return prefs(context).getString(ANNOUNCE_WHICH_SMSERS, "all");
    }

    public static int getCallAnnounceStream(Context context) {
        return getInt(context, CALL_ANNOUNCE_STREAM, PhoneStateService.RingStream);
    }

    public static int getSmsAnnounceStream(Context context) {
        return getInt(context, SMS_ANNOUNCE_STREAM, PhoneStateService.NotifyStream);
    }

    public static String getKnownCallerAnnouncement(Context context) {
        // The stored text is a template: in the tests, "Call from @name@ on @phone@, @orgname@
        // @orgtitle@" becomes "call from John Smith on Mobile, Acme Boss,". Unset, it falls back
        // to a string resource, so the default follows the device language.
        return prefs(context).getString(KNOWN_CALLER_ANNOUNCEMENT, context.getString(R.string.knownCallAnnouncment));
    }

    public static String getUnknownCallerAnnouncement(Context context) {
        return prefs(context).getString(UNKNOWN_CALLER_ANNOUNCEMENT, context.getString(R.string.unknownCallAnnouncment));
    }

    public static String getKnownSmsAnnouncement(Context context) {
        return prefs(context).getString(KNOWN_SMS_ANNOUNCEMENT, context.getString(R.string.knownSmsAnnouncment));
    }

    public static String getUnknownSmsAnnouncement(Context context) {
        return prefs(context).getString(UNKNOWN_SMS_ANNOUNCEMENT, context.getString(R.string.unknownSmsAnnouncment));
    }

    public static boolean getAutoDetectComma(Context context) {
        // On by default. The tests show a stored "Smith,John" spoken as "John Smith" with it on,
        // and as "Smith,John" with it off.
        return getBoolean(context, AUTO_DETECT_COMMA, true);
    }

    public static boolean getDontAnnounceIfFacedown(Context context) {
        return getBoolean(context, DONT_ANNOUNCE_IF_FACEDOWN, true);
    }

    public static boolean getStopAnnouncingOnShake(Context context) {
        return getBoolean(context, STOP_ANNOUNCING_ON_SHAKE, true);
    }

    public static boolean getUseNickname(Context context) {
        // With it on, a contact whose nickname is "Mo" is announced as "Mo" instead of by display
        // name.
        return getBoolean(context, USE_NICKNAME, false);
    }

    /** The stored settings, one "name: value<br/>" line each, for the problem report. */
    public static String toEmail(Context context) {
        StringBuilder sb = new StringBuilder();
        // Copying getAll into a TreeMap sorts by key. The report lists every stored key
        // alphabetically, including keys no getter here reads, and settings never stored do not
        // appear at all. Each value is printed with its toString: a stored true gives
        // "sms_read_pref: true<br/>".
        for (Map.Entry<String, ?> pref : new TreeMap<String, Object>(prefs(context).getAll()).entrySet()) {
            sb.append(pref.getKey()).append(": ").append(pref.getValue()).append("<br/>");
        }
        return sb.toString();
    }
}
