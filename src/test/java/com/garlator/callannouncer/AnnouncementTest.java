/*
 * Robolectric tests that drive PhoneStateService and CABroadcastReceiver end to end. Calls come in
 * through the shadow TelephonyManager, SMS through a receiver intent of hand-built PDUs, and the
 * spoken text is read back from the shadow TextToSpeech. setUp enables call announcements with two
 * repeats, resets the service's static state and installs the fake contacts and media providers,
 * so every test starts from the same two contacts. Settings are changed mid-test by committing
 * through the shared editor, and the service reads them again on the next ring.
 */
package com.garlator.callannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest {
    private static final String JOHN = "5551234567";
    private static final String MARY = "5559876543";
    private Application app;
    private SharedPreferences.Editor prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
        prefs.putBoolean("enable_call_anouncer_pref", true).putString("announce_repeat_pref", "2").commit();
        // These statics survive from one test to the next in the same JVM, so they are reset here.
        // Otherwise a test left on a call would silence the next one.
        PhoneStateService.isOnACall = false;
        PhoneStateService.uriNoSound = null;
        LegacyMediaProvider.install();
        FakeContactsProvider.install();
        FakeContactsProvider.add(JOHN, "Smith,John", false, "Acme", "Boss", null);
        FakeContactsProvider.add(MARY, "Mary Jones", true, null, null, "Mo");
    }

    private ShadowTextToSpeech startService() {
        Robolectric.buildService(PhoneStateService.class).create().startCommand(0, 1);
        // mTts is a static that the service sets on start, so the shadow is taken only after
        // startCommand has run.
        return shadowOf(PhoneStateService.mTts);
    }

    private void ring(int state, String number) {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(state, number);
    }

    /** What the service speaks while the phone rings with this number. */
    private List<String> announced(ShadowTextToSpeech tts, String number) {
        // Only text spoken after this ring counts. The list grows across rings, so the size taken
        // beforehand marks where this call's text begins.
        int before = tts.getSpokenTextList().size();
        ring(TelephonyManager.CALL_STATE_RINGING, number);
        return tts.getSpokenTextList().subList(before, tts.getSpokenTextList().size());
    }

    private static List<String> times(int n, String text) {
        return Collections.nCopies(n, text);
    }

    @Test
    public void knownCallerIsAnnouncedRepeatedAndStoppedOnAnswer() {
        prefs.putString("known_announcement_pref", "Call from @name@ on @phone@, @orgname@ @orgtitle@").commit();
        ShadowTextToSpeech tts = startService();

        assertEquals(times(2, "call from John Smith on Mobile, Acme Boss,"), announced(tts, JOHN));
        assertFalse(tts.isStopped());

        ring(TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertTrue(tts.isStopped());
    }

    @Test
    public void unknownCallerIsAnnouncedByDigitsAndStoppedOnHangUp() {
        ShadowTextToSpeech tts = startService();

        assertEquals(times(2, "call from 5 5 5 0 0 0 0 ,"), announced(tts, "5550000"));

        ring(TelephonyManager.CALL_STATE_IDLE, null);
        assertTrue(tts.isStopped());
    }

    @Test
    public void callerFiltersRepeatAndNameRules() {
        // "known" drops a number with no contact, so the first ring is silent.
        prefs.putString("announce_which_callers_pref", "known").putString("announce_repeat_pref", "0").commit();
        ShadowTextToSpeech tts = startService();
        assertTrue(announced(tts, "5550000").isEmpty());
        // repeat 0 means until answered: ten times
        assertEquals(times(10, "call from John Smith on Mobile,"), announced(tts, JOHN));

        // These settings are read at ring time, so changing them without restarting the service
        // applies to the next call.
        prefs.putString("announce_which_callers_pref", "starred").putString("announce_repeat_pref", "1")
                .putBoolean("auto_detect_comma_pref", false).putBoolean("use_nickname_pref", true).commit();
        assertTrue(announced(tts, JOHN).isEmpty());
        assertEquals(times(1, "call from Mo on Mobile,"), announced(tts, MARY));

        prefs.putString("announce_which_callers_pref", "all").commit();
        assertEquals(times(1, "call from Smith,John on Mobile,"), announced(tts, JOHN));
    }

    @Test
    public void nothingIsSpokenOnACallOrWhenCallsAreOff() {
        ShadowTextToSpeech tts = startService();
        // Going off-hook first sets the on-call state, so the ring that follows counts as a second
        // call.
        ring(TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertTrue(announced(tts, JOHN).isEmpty());

        prefs.putBoolean("dont_announce_when_on_call_pref", false).commit();
        assertEquals(2, announced(tts, JOHN).size());

        prefs.putBoolean("enable_call_anouncer_pref", false).commit();
        assertTrue(announced(tts, JOHN).isEmpty());
    }

    /** A GSM SMS-DELIVER PDU (no SMSC, national number, 7-bit text). */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0x04);
        out.write(from.length());
        out.write(0x81);
        // The digits are packed two per byte, with the second digit of each pair in the high half.
        // "5550000" gives 0x55, 0x05, 0x00 and, for the odd last digit padded with 0xF, 0xF0.
        for (int i = 0; i < from.length(); i += 2) {
            int high = (i + 1 < from.length()) ? from.charAt(i + 1) - '0' : 0xF;
            out.write((high << 4) | (from.charAt(i) - '0'));
        }
        out.write(0);
        out.write(0);
        // Written as they stand; only the sender and the text vary between PDUs.
        out.write(new byte[]{0x62, 0x21, 0x21, 0x01, 0x00, 0x00, 0x00}, 0, 7);
        out.write(text.length());
        // Characters are packed 7 bits each, low bits first, and a byte is written whenever 8 bits
        // are ready. For "Hi", 72 comes first, then 72 + 105·128 = 13512, so 200 is written, and
        // 52 is left over in 6 bits and written last.
        int bits = 0, acc = 0;
        for (char ch : text.toCharArray()) {
            acc |= ch << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            out.write(acc);
        }
        return out.toByteArray();
    }

    private Intent receiveSms(byte[]... pdus) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", (Object[]) pdus);
        new CABroadcastReceiver().onReceive(app, sms);
        // The receiver's outcome is the service intent it starts, or null when it starts none.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void smsSendersAreAnnouncedWithoutTheBodyInTheFreeApp() {
        // SMS announcements are off by default, so the receiver starts nothing.
        assertNull(receiveSms(pdu(JOHN, "Hello there")));

        prefs.putBoolean("enable_sms_announcer_pref", true).commit();
        Intent request = receiveSms(pdu(JOHN, "Hello there"), pdu("5550000", "Hi"));
        assertEquals("sms", request.getAction());
        Robolectric.buildService(PhoneStateService.class, request).create().startCommand(0, 1);
        // Both PDUs of one broadcast are announced in order: the contact by name, the other number
        // as digits. Neither message body is spoken.
        assertEquals(Arrays.asList("text message from John Smith,", "text message from 5 5 5 0 0 0 0 ,"),
                shadowOf(PhoneStateService.mTts).getSpokenTextList());

        FakeContactsProvider.add("ann@example.com", "Ann Lee", false, null, null, null);
        // The service also takes an sms_msg extra holding the sender, a tab and the body. The
        // sender may be an email address, which is looked up through the contacts email query.
        Robolectric.buildService(PhoneStateService.class, new Intent("sms").putExtra("sms_msg", "ann@example.com\tHi")).create().startCommand(0, 1);
        assertEquals(Arrays.asList("text message from Ann Lee,"), shadowOf(PhoneStateService.mTts).getSpokenTextList());
    }

    @Test
    public void bootStartsTheServiceOnlyWhenSomethingIsEnabled() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new CABroadcastReceiver().onReceive(app, boot);
        // With call announcements on from setUp, boot starts the service.
        assertEquals(PhoneStateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        prefs.putBoolean("enable_call_anouncer_pref", false).commit();
        new CABroadcastReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shakeOrFaceDownStopsTheAnnouncement() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ShadowTextToSpeech tts = startService();

        announced(tts, JOHN);
        // The first reading only sets the baseline. Each later one differs from the one before by
        // 30 on x, so the readings at 100, 200 and 300 ms give three strong changes within one
        // second.
        for (int i = 0; i < 4; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{i % 2 == 0 ? 15 : -15, 0, 9.8f}).setTimestamp(i * 100000000L).build());
        }
        assertTrue(tts.isStopped());

        // a second call before the first is stopped leaves no listener behind
        announced(tts, JOHN);
        announced(tts, JOHN);
        ring(TelephonyManager.CALL_STATE_IDLE, null);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        prefs.putBoolean("stop_announcing_on_shake_pref", false).commit();
        announced(tts, JOHN);
        assertFalse(tts.isStopped());
        assertEquals(1, shadowOf(sensors).getListeners().size());
        // A reading of z = -9.8, with nothing on x and y, is gravity pointing out of the screen:
        // the phone lying face down.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0, 0, -9.8f}).build());
        assertTrue(tts.isStopped());
    }

    @Test
    public void missingSilentRingtoneIsWrittenAndOfferedToMediaStoreOnce() {
        startService();

        File ringtone = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES), "CallAnnouncer.amr");
        assertTrue(ringtone.length() > 6);
        // The first start writes the ringtone file and inserts one row, whose values the fake
        // provider keeps.
        ContentValues values = LegacyMediaProvider.inserted.get(0);
        assertEquals("Call Announcer", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(ringtone.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));

        // the next start finds it
        startService();
        assertEquals(1, LegacyMediaProvider.inserted.size());
        // The fake provider numbers rows from 1, so the row inserted by the first start has a uri
        // ending in /1. The second start finds it by query rather than inserting it again.
        assertTrue(PhoneStateService.uriNoSound.toString().endsWith("/1"));
    }
}
