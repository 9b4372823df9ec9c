/*
 * Presents a contact screen with two tappable rows that each open a share chooser holding a
 * prefilled email to a fixed address. The enhancement row sends a short prompt. The problem row
 * builds an HTML body from the app version, the paid or free flavor, device make, model and OS
 * release, the message MyLog stores under RINGTONE_MSG, the preferences summary and five
 * permission grant flags. Both rows end in sendEmail, which turns the HTML into styled text. The
 * report reads preferences and permissions through MainActivity.getInstance(), so it depends on
 * the main screen having been created first in this process.
 */
package com.garlator.callannouncer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;

public class ContactUsActivity extends AppCompatActivity {
    private static final String TAG = "ContactUsActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.d(TAG, "onCreate ContactUsActivity");

        setContentView(R.layout.activity_contactus);

        // Adding Toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout btnEnhancement = (LinearLayout) findViewById(R.id.llSuggestEnhancement);
        btnEnhancement.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The enhancement email carries only this prompt, with no version or device
                // details added.
                sendEmail("Enhancement Request", "Describe your enhancement:");
            }
        });

        LinearLayout btnProblem = (LinearLayout) findViewById(R.id.llReportProblem);
        btnProblem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ver holds the flavor suffix added after the version name. It stays " (Free)"
                // unless this app's own package name equals the literal paid name below, so a paid
                // install yields a version line ending in something like "3.0 (Paid)".
                String ver = " (Free)";
                String AppVer = "";

                if (getPackageName().equals("com.garlator.callannouncerlicense")) {
                    ver = " (Paid)";
                }

                try {
                    // If the lookup throws, the exception is swallowed and AppVer stays empty, so
                    // the report shows only the flavor suffix.
                    AppVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }

                // The body is HTML, and each <br/> becomes a line break once sendEmail passes it
                // through Html.fromHtml. Plain newlines would not separate lines here.
                String email = "Describe your issue:<br/><br/><br/>"
                        + "Call AnnouncerVersion: " + AppVer + ver + "<br/>";
                email += "Device Maker: " + Build.MANUFACTURER + "<br/>";
                email += "Device Model: " + Build.MODEL + "<br/>";
                email += "OS Version: " + Build.VERSION.RELEASE + "<br/>";

                //
                // Add some info on the exceptions
                //
                email += "<br/>Exceptions: <br/>";
                // getMessage returns null when nothing was stored under the key, and string
                // concatenation then prints the word null, giving "RingTone: null".
                email += MyLog.RINGTONE_MSG + ": " + MyLog.getMessage(MyLog.RINGTONE_MSG) + "<br/>";

                email += "<br/>Device Preferences:<br/>";
                // MainActivity's static instance serves as the Context for the preferences summary
                // and for every permission check below. That instance is null until the main
                // screen's onCreate has run.
                email += PreferenceBean.toEmail(MainActivity.getInstance());

                //
                // See what permissions are granted
                //
                email += "<br/><br/>READ_CONTACTS: " + (ContextCompat.checkSelfPermission(MainActivity.getInstance(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
                // Each flag prints true or false, the result of comparing the check with
                // PERMISSION_GRANTED.
                email += "<br/>READ_PHONE_STATE: " + (ContextCompat.checkSelfPermission(MainActivity.getInstance(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
                email += "<br/>RECEIVE_SMS: " + (ContextCompat.checkSelfPermission(MainActivity.getInstance(), Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED);
                email += "<br/>RECEIVE_BOOT_COMPLETED: " + (ContextCompat.checkSelfPermission(MainActivity.getInstance(), Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED);
                email += "<br/>WRITE_EXTERNAL_STORAGE: " + (ContextCompat.checkSelfPermission(MainActivity.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                //
                // Send the email
                //
                sendEmail("Report problem", email);
            }
        });
    }

    //---------------------------------------------------------------------------------------
    // Create an intent to send an email
    //---------------------------------------------------------------------------------------
    private void sendEmail(String subject, String text) {
        // ACTION_SEND with type text/html targets apps that accept shared HTML. The recipient goes
        // into EXTRA_EMAIL as a String array because that extra takes a list of addresses.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contact@developer.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(text));

        // Wrapping the intent in createChooser makes the system show an app picker each time
        // instead of going straight to a remembered default.
        startActivity(Intent.createChooser(emailIntent, "Email to Call Announcer"));
    }

    //---------------------------------------------------------------------------------------
    //
    // Pause Events
    //---------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyLog.d(TAG, "Pausing OptionTesterActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
