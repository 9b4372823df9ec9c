/*
 * Drives screens reached from the main menu by clicking a menu item on a fresh MainActivity and
 * then building whatever activity that click started, with the same intent, through open(). Each
 * test checks the opened screen's views or the intents it sends out. The Test area test prepares
 * state before opening that screen: fake media and contacts providers, the announcer preference
 * switched on, a created PhoneStateService and a faked ringing call.
 */
package com.garlator.callannouncer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** About, Contact us and Test area, each opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Each call sets up a new MainActivity, so earlier clicks leave no state behind. If the menu
     * click starts no activity, the intent is null and the next line fails with a
     * NullPointerException.
     */
    private Activity open(int menuItem) throws ClassNotFoundException {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(menuItem);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The class is loaded by the component's name; asSubclass fails fast if that class is not
        // an Activity, and passing the intent keeps any extras the screen reads.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void aboutHeadersShowAndHideTheirSections() throws Exception {
        Activity about = open(R.id.action_about);
        // Each row pairs a clickable header id with the id of the section it toggles.
        int[][] headerAndSection = {{R.id.llAppHistory, R.id.tvHistory}, {R.id.llTroubleShooting, R.id.tvTroubleShooting},
                {R.id.llFAQ, R.id.llfaq_items}};
        // A section must start GONE, show after one click and hide after a second, which proves
        // the header toggles rather than only opens.
        for (int[] pair : headerAndSection) {
            View section = about.findViewById(pair[1]);
            assertEquals(View.GONE, section.getVisibility());
            about.findViewById(pair[0]).performClick();
            assertEquals(View.VISIBLE, section.getVisibility());
            about.findViewById(pair[0]).performClick();
            assertEquals(View.GONE, section.getVisibility());
        }
    }

    /**
     * Clicks a contact row and unwraps the chooser. The row must start an ACTION_CHOOSER whose
     * EXTRA_INTENT is an ACTION_SEND addressed to exactly one address, and that inner intent is
     * returned for subject and body checks. Each call consumes the next started activity, so calls
     * for different rows read their own intents in order.
     */
    private Intent email(Activity contactUs, int row) {
        contactUs.findViewById(row).performClick();
        Intent chooser = shadowOf(contactUs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"contact@developer.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        return send;
    }

    @Test
    public void contactUsSendsAnEnhancementOrAProblemReport() throws Exception {
        Activity contactUs = open(R.id.action_contact_us);
        assertEquals("Enhancement Request", email(contactUs, R.id.llSuggestEnhancement).getStringExtra(Intent.EXTRA_SUBJECT));

        Intent report = email(contactUs, R.id.llReportProblem);
        assertEquals("Report problem", report.getStringExtra(Intent.EXTRA_SUBJECT));
        // Each expected line is only searched for as a substring, so other lines and their order
        // are not checked; here the ringtone is empty and SMS reading and both permissions are
        // reported false.
        String body = report.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        for (String line : new String[]{"Version: 1.0 (Free)", "Device Maker: " + Build.MANUFACTURER, "Device Model: " + Build.MODEL,
                "OS Version: " + Build.VERSION.RELEASE, "RingTone: ", "sms_read_pref: false", "READ_CONTACTS: false", "WRITE_EXTERNAL_STORAGE: false"}) {
            // Passing the line as the message makes a failure name the missing line.
            assertTrue(line, body.contains(line));
        }
    }

    @Test
    public void testAreaShowsWhatTheLastCallRecorded() throws Exception {
        // The contact added for the ringing number gives the lookup a match.
        LegacyMediaProvider.install();
        FakeContactsProvider.install();
        FakeContactsProvider.add("5551234567", "John Smith", false, null, null, null);
        Context app = RuntimeEnvironment.getApplication();
        // commit writes the enabled flag synchronously, before the service is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_call_anouncer_pref", true).commit();
        Robolectric.buildService(PhoneStateService.class).create();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // The call has to ring before Test area is opened, because that screen shows what the last
        // call recorded.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234567");
        Activity testArea = open(R.id.action_test);
        assertEquals("Last incoming number: 5551234567", text(testArea, R.id.tvLastIncomingNumber));
        assertEquals("Number looked up: 5551234567", text(testArea, R.id.tvTroubleshootNumber));
        assertEquals("Contact found", text(testArea, R.id.tvContactFound));
        // The announcement uses the contact's name and a phone type label.
        assertEquals("Announcement: call from John Smith on Mobile", text(testArea, R.id.tvAnnouncement));

        // Going back to idle first makes the second ringing state a new call.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550000");
        testArea = open(R.id.action_test);
        assertEquals("Contact not found", text(testArea, R.id.tvContactFound));
        // An unknown number is spoken digit by digit: "5550000" becomes "5 5 5 0 0 0 0 ", spaces
        // between digits and a trailing one.
        assertEquals("Announcement: call from 5 5 5 0 0 0 0 ", text(testArea, R.id.tvAnnouncement));
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
