/*
 * Hosts the settings screen loaded from the paidpreferences XML and ties several checkboxes to
 * side effects. An isPaidFor extra from the launching intent decides whether the ringtone and
 * SMS-reading options are forced off and greyed out. Toggling use-as-ringtone saves the phone's
 * default ringtone and offers to replace it with PhoneStateService.uriNoSound, or later writes the
 * saved one back. The notification and foreground options send a "notify" intent to
 * PhoneStateService that carries both settings as strings. Tapping certain preference rows opens
 * the system TTS settings, restores the default announcement texts, or asks the service to speak a
 * sample.
 */
package com.garlator.callannouncer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

public class CallPreferenceActivity extends PreferenceActivity {
    private static final String TAG = "CallPreferenceActivity";
    private boolean isPaidFor = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.d(TAG,"onCreate");

        addPreferencesFromResource(R.xml.paidpreferences);
        Bundle extras = this.getIntent().getExtras();
        // A missing extra, or no extras at all, means unpaid mode.
        isPaidFor = (extras != null) ? extras.getBoolean("isPaidFor") : false;

        MyLog.d(TAG,"isPaidFor = " + isPaidFor);
        // setPaidMode must run after addPreferencesFromResource, because it looks up and disables
        // preferences on the loaded screen.
        setPaidMode(isPaidFor);
        CheckBoxPreference m_cbpEnableCallAnnouncer = (CheckBoxPreference)getPreferenceScreen().findPreference("enable_call_anouncer_pref");
        m_cbpEnableCallAnnouncer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the checkbox's boxed Boolean, so its string form is "true" or
                // "false".
                boolean option = newValue.toString().equals("true");
                // Toggling the call announcer re-runs the ringtone logic only while
                // use-as-ringtone is set. Enabling it then offers to install the app ringtone, and
                // disabling it tries to restore the saved one.
                if (PreferenceBean.getUseAsRingtone(preference.getContext())) UseAsRingtoneSettingChange(option);
                return true;
            }
        });

        CheckBoxPreference m_cbpUseAsRT = (CheckBoxPreference)getPreferenceScreen().findPreference(getString(R.string.pref_use_as_ringtone));
        m_cbpUseAsRT.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean option = newValue.toString().equals("true");
                // UseAsRingtoneSettingChange always returns true, so the checkbox keeps the new
                // value even if the user answers No in the dialog.
                return UseAsRingtoneSettingChange(option);
            }
        });

        CheckBoxPreference mShowNotification = (CheckBoxPreference)getPreferenceScreen().findPreference(getString(R.string.pref_show_notification));
        mShowNotification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Intent srvcIntent = new Intent(preference.getContext(), PhoneStateService.class);
                srvcIntent.setAction("notify");
                // Both extras are strings: show_it is the new checkbox value and run_fore is the
                // stored foreground setting, each "true" or "false".
                srvcIntent.putExtra("show_it", newValue.toString());
                srvcIntent.putExtra("run_fore", "" + PreferenceBean.getRunServiceInForeground(preference.getContext()));
                preference.getContext().startService(srvcIntent);
                return true;
            }
        });


        CheckBoxPreference mRunForeground = (CheckBoxPreference)getPreferenceScreen().findPreference(getString(R.string.pref_run_service_in_foreground));
        mRunForeground.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The service is told about a foreground change only while the notification is
                // shown, in which case show_it is always "true". Otherwise the new value is just
                // stored by the preference.
                if (PreferenceBean.getShowNotification(preference.getContext())){
                    Intent srvcIntent = new Intent(preference.getContext(), PhoneStateService.class);
                    srvcIntent.setAction("notify");
                    srvcIntent.putExtra("show_it", "" + PreferenceBean.getShowNotification(preference.getContext()));
                    srvcIntent.putExtra("run_fore", newValue.toString());
                    preference.getContext().startService(srvcIntent);
                }
                return true;
            }
        });

    }

    /**
     * Acts only when unlicensed. The stored values are cleared first, then both preferences are
     * disabled so the user cannot switch them back on.
     */
    private void setPaidMode(boolean hasLicense){
        if (!hasLicense) {
            MyLog.d(TAG,"Not paid mode");
            PreferenceBean.setUseAsRingtone(this,false);
            PreferenceBean.setSmsReadEnabled(this,false);
            //Disable due to License Issues
            Preference uart = getPreferenceScreen().findPreference("use_as_ringtone_pref");
            uart.setEnabled(false);
            Preference smsr = getPreferenceScreen().findPreference("sms_read_pref");
            smsr.setEnabled(false);
        }
    }

    /**
     * When enabling, the current default ringtone is saved unless it already equals uriNoSound. If
     * the app may write system settings, the user is then asked whether to make uriNoSound the
     * default; otherwise a dialog explains how to change it by hand. When disabling, the saved
     * ringtone is written back only under the conditions checked below, and in every other case
     * the system ringtone picker opens so the user can choose.
     */
    private boolean UseAsRingtoneSettingChange(boolean NewValue) {

        if (NewValue) {
            Uri uriCurr = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
            // Skipping the save while uriNoSound is already the default keeps a repeated enable
            // from overwriting the user's real ringtone with the app's own. When uriNoSound is
            // null, any current ringtone is saved.
            if ((uriCurr != null) && ((null==PhoneStateService.uriNoSound) || (!uriCurr.equals(PhoneStateService.uriNoSound)))){
                PreferenceBean.setSavedRingtone(getApplicationContext(),uriCurr.toString());
            }
            // From Android M (API 23) the WRITE_SETTINGS right is checked through
            // Settings.System.canWrite; earlier versions check it as an ordinary manifest
            // permission.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_SETTINGS)
                    == PackageManager.PERMISSION_GRANTED) {
                //noinspection deprecation
                ShowAlert("Use as a ring tone", "Would you like the default ringtone set to CallAnnouncer?", "Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RingtoneManager.setActualDefaultRingtoneUri(CallPreferenceActivity.this, RingtoneManager.TYPE_RINGTONE, PhoneStateService.uriNoSound);
                    }
                }, "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Want to leave the ringtone as what is it
                    }
                });
            } else {
                //noinspection deprecation
                ShowAlert("Use as a ring tone"
                        ,"The WRITE_SETTINGS permission is not set for CallAnnouncer; therefore, you must select Call Announcer as the default ringtone within Android Settings"
                        ,"OK"
                        ,new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                            // Nothing to do, since the dialog indicates how to change it
                          }},
                        null
                        ,null
                );
            }
        } else {
            Uri uriSaved = null;
            String strSaved = PreferenceBean.getSavedRingtone(getApplicationContext());
            if (strSaved != null) uriSaved = Uri.parse(strSaved);
            Uri uriCurr = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
            // Restoring needs a saved ringtone, a current ringtone that differs from it, and a
            // known uriNoSound. For example, if the saved and current ringtones match, there is
            // nothing to restore and the picker opens instead.
            if ((uriSaved != null) && (uriCurr != null) && !uriCurr.equals(uriSaved) && (PhoneStateService.uriNoSound != null)){
                // The saved ringtone is written back only if the app's own ringtone is still the
                // default, so a ringtone the user picked since then is left alone.
                if (uriCurr.equals(PhoneStateService.uriNoSound) && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_SETTINGS)
                        == PackageManager.PERMISSION_GRANTED)) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uriSaved);
                    ShowAlert("Use as a ring tone", "The previous ringtone has been restored.", "OK", null, null, null);
                } else {
                    // launch the activity to see what ringtone is used
                    Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    startActivity(i);
                }
            } else {
                Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                startActivity(i);
            }
        }
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
        MyLog.d(TAG,"onPrefrenceTreeClick called: " + preference.getKey());

        // The com.android.settings.TTS_SETTINGS action opens the system text-to-speech settings,
        // and FLAG_ACTIVITY_NEW_TASK starts that screen in its own task.
        if (preference.getKey().equals(getString(R.string.pref_goto_android_tts))) {
            Intent intent = new Intent();
            intent.setAction("com.android.settings.TTS_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (preference.getKey().equals("reset_announcements_pref")) {
            MyLog.d(TAG,"Resetting Preferences");
            // Writes the four announcement templates back to their string-resource defaults in one
            // editor; commit saves them synchronously.
            preferenceScreen.getEditor().putString("known_announcement_pref",getString(R.string.knownCallAnnouncment))
                    .putString("unknown_announcement_pref",getString(R.string.unknownCallAnnouncment))
                    .putString("known_sms_pref",getString(R.string.knownSmsAnnouncment))
                    .putString("unknown_sms_pref",getString(R.string.unknownSmsAnnouncment))
                    .commit();

        } else if (preference.getKey().equals("play_sample_tts_pref")) {
            Intent srvcIntent = new Intent(preference.getContext(), PhoneStateService.class);
            srvcIntent.setAction("say");
            // The sample text goes in sms_msg, the same extra the SMS path fills, but with the
            // action "say".
            srvcIntent.putExtra("sms_msg", "This is just a sample of how the selected voice sounds");
            preference.getContext().startService(srvcIntent);
        }
        // Returning true marks every tap as handled, including taps on keys that match none of the
        // branches.
        return true;
    }

    @Override
    public void onStop(){
        super.onStop();
        MyLog.d(TAG,"Stopping Main Activity");
    }

    @Override
    protected void onPause() {
        super.onPause();  // Always call the superclass method first
        MyLog.d(TAG,"Pausing Main Activity");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Builds a dialog with the deprecated setButton calls. The first button is always added, even
     * with a null listener, as the restore message does. The second appears only when its label is
     * non-empty and its listener is non-null.
     */
    private void ShowAlert(String Title, String Message, String btnOne, DialogInterface.OnClickListener ltnBtn1,String btnTwo, DialogInterface.OnClickListener ltnBtn2){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(Title);
        alertDialog.setMessage(Message);
        //noinspection deprecation
        alertDialog.setButton(btnOne,ltnBtn1);
       if ((btnTwo != null) && (btnTwo.length()>0) && (ltnBtn2 != null)) alertDialog.setButton2(btnTwo,ltnBtn2);
        alertDialog.show();
    }
}
