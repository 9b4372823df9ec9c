/*
 * Opens the settings screen from the main menu and checks that preference changes land in shared
 * preferences, as read back through PreferenceBean, and that action preferences start
 * PhoneStateService or another activity. setUp installs the fake media provider before each test.
 * openFromTheMenu must run before click(), because it stores the built CallPreferenceActivity in
 * settings. Service tests take the intent that a preference click started and feed it by hand to a
 * PhoneStateService built by Robolectric.
 */
package com.garlator.callannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    /**
     * Null until openFromTheMenu runs; click() throws a NullPointerException without it.
     */
    private CallPreferenceActivity settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LegacyMediaProvider.install();
    }

    private void openFromTheMenu() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Clearing here drops any service MainActivity started while being set up, so
        // getNextStartedService later returns what a preference click started.
        shadowOf(app).clearStartedServices();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The menu starts settings for a result, so the intent is taken from the for-result queue.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(CallPreferenceActivity.class, intent).setup().get();
    }

    /**
     * Running performClick with the screen as parent takes the preference's own click path, such
     * as toggling a checkbox and calling its listeners. An unknown key gives a
     * NullPointerException.
     */
    private Preference click(String key) {
        Preference preference = settings.findPreference(key);
        preference.performClick(settings.getPreferenceScreen());
        return preference;
    }

    @Test
    public void opensUnpaidWithRingtoneAndSmsReadingOffAndGreyed() {
        // Both flags are stored as true first, so the test shows the screen overrides stored
        // values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sms_read_pref", true)
                .putBoolean("use_as_ringtone_pref", true).commit();
        openFromTheMenu();

        for (String key : new String[]{"use_as_ringtone_pref", "sms_read_pref"}) {
            CheckBoxPreference preference = (CheckBoxPreference) settings.findPreference(key);
            assertFalse(preference.isEnabled());
            assertFalse(preference.isChecked());
        }
        // PreferenceBean reports both off even though true was written before opening.
        assertFalse(PreferenceBean.getSmsReadEnabled(app));
        assertFalse(PreferenceBean.getUseAsRingtone(app));
    }

    @Test
    public void changedPreferencesAreStoredAndReadBack() {
        openFromTheMenu();
        // The bean must read true after one click on the checkbox.
        click("enable_call_anouncer_pref");
        assertTrue(PreferenceBean.getCallAnnouncerEnabled(app));

        ((ListPreference) settings.findPreference("announce_repeat_pref")).setValue("5");
        ((ListPreference) settings.findPreference("sms_announce_stream_pref")).setValue("3");
        // List values are stored as strings and the bean returns ints: "5" gives 5 and "3" gives
        // 3.
        assertEquals(5, PreferenceBean.getAnnounceRepeatInt(app));
        assertEquals(3, PreferenceBean.getSmsAnnounceStream(app));
        // Untouched preferences give their defaults: the call stream equals
        // PhoneStateService.RingStream and the delay is 1000.
        assertEquals(PhoneStateService.RingStream, PreferenceBean.getCallAnnounceStream(app));
        assertEquals(1000, PreferenceBean.getAnnounceDelay(app));
    }

    @Test
    public void resetPutsTheDefaultTemplatesBack() {
        // Custom templates are stored first so the reset has something to replace.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("known_announcement_pref", "hi @name@")
                .putString("unknown_sms_pref", "sms @number@").commit();
        openFromTheMenu();

        click("reset_announcements_pref");
        assertEquals(app.getString(R.string.knownCallAnnouncment), PreferenceBean.getKnownCallerAnnouncement(app));
        assertEquals(app.getString(R.string.unknownSmsAnnouncment), PreferenceBean.getUnknownSmsAnnouncement(app));
    }

    @Test
    public void playSampleHasTheServiceSpeakIt() {
        openFromTheMenu();
        click("play_sample_tts_pref");
        // The click starts PhoneStateService with the action "say"; the test takes that intent
        // rather than letting it run.
        Intent say = shadowOf(app).getNextStartedService();
        assertEquals("say", say.getAction());

        // startCommand(0, 1) delivers the intent with no flags and start id 1; the spoken text is
        // then read from the static mTts through its shadow.
        Robolectric.buildService(PhoneStateService.class, say).create().startCommand(0, 1);
        assertEquals("this is just a sample of how the selected voice sounds,", shadowOf(PhoneStateService.mTts).getLastSpokenText());
    }

    @Test
    public void notificationIsPostedKeptInForegroundAndCancelled() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        openFromTheMenu();
        // One controller is reused, so all three start commands reach the same service, with start
        // ids 1, 2 and 3.
        ServiceController<PhoneStateService> service = Robolectric.buildService(PhoneStateService.class).create();

        click(app.getString(R.string.pref_show_notification));
        // The service sees a preference change only when it gets the intent the click started.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        click(app.getString(R.string.pref_run_service_in_foreground));
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The foreground notification uses the resource id local_service_started as its id.
        assertEquals(R.string.local_service_started, shadowOf(service.get()).getLastForegroundNotificationId());

        // A second click on the notification preference turns it off, which leaves no posted
        // notifications.
        click(app.getString(R.string.pref_show_notification));
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void androidTtsSettingsOpen() {
        openFromTheMenu();
        click(app.getString(R.string.pref_goto_android_tts));
        // The TTS settings intent is started by the settings activity itself, so it is read from
        // that activity's shadow.
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(settings).getNextStartedActivity().getAction());
    }
}
