/*
 * Serves as the app's entry screen. On creation it starts PhoneStateService, wires buttons that
 * launch or buy the paid package, shows a version and enablement summary with permission warnings,
 * stores whether this build is the paid one, and starts a chain of runtime permission requests.
 * The chain alternates between checkMyPermissions and onRequestPermissionsResult: each request
 * code equals a step number, and each result resumes at the next step. A static reference to the
 * latest instance lets other classes use it as a Context. Returning from settings refreshes the
 * summary, and destroying the screen stops the service when both call and SMS announcements are
 * off.
 */
package com.garlator.callannouncer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {
    private static final int REQ_VAL_LICENSE = 2;
    /**
     * Request code for the settings screen. onActivityResult compares against it so the summary is
     * refreshed only after that screen returns.
     */
    final private static int REQ_CALL_PREF = 1;

    /**
     * Set by checkPaidMode and forwarded to the settings screen as the "isPaidFor" extra. It
     * reflects only whether this app runs under the paid package name.
     */
    private boolean isPaidFor = false;

    private static final String TAG = "MainActivity";

    /**
     * Holds the most recently created instance, assigned at the top of onCreate. getInstance
     * returns null until then, and other screens such as the contact screen use the value as a
     * Context.
     */
    private static MainActivity thisInstance = null;

    public static MainActivity getInstance() {
        return thisInstance;
    }

    //---------------------------------------------------------------------------------------
    // Start the service and set up the main view.
    //---------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //
        // For getting to main activity from services
        //
        thisInstance = this;

        super.onCreate(savedInstanceState);

        //
        // Start the Phone state service if it is not already running
        //
        Intent serviceIntent = new Intent(this, PhoneStateService.class);
        startService(serviceIntent);

        MyLog.d(TAG, "onCreate Main Service");

        // This is to get started, so make sure we are showing the main view
        setContentView(R.layout.activity_main);

        // Adding Toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        Button btnLaunch = (Button) findViewById(R.id.btnLaunch);
        btnLaunch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getLaunchIntentForPackage returns null when the paid package is not installed or
                // has no launcher activity. In that case the button hides itself instead of
                // starting anything.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getString(R.string.paidPkgName));

                if (launchIntent == null) {
                    v.setVisibility(View.GONE);
                } else {
                    startActivity(launchIntent);
                }
            }
        });

        Button btnPurchase = (Button) findViewById(R.id.btnPurchase);
        btnPurchase.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                // Opens the paid package's store page through a market: URI. If no installed app
                // handles that scheme, startActivity throws, and the catch shows the no_market
                // toast instead of crashing.
                marketLaunch.setData(Uri.parse("market://details?id=" + getString(R.string.paidPkgName)));
                try {
                    startActivity(marketLaunch);
                } catch (Exception iae) {
                    Toast.makeText(MainActivity.this, R.string.no_market, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Show details on the Call Announcer settings
        showCurrentSettings();

        //
        // Discover if we are in paid mode
        //
        setPaidMode(checkPaidMode());

        // The order of setup matters: showCurrentSettings looks up views, so it must follow
        // setContentView. This call then starts the permission chain at step 1 (contacts). Steps
        // already granted are passed over in the same call, and the first missing one issues a
        // request whose result callback continues the chain.
        checkMyPermissions(1);
    }


    //---------------------------------------------------------------------------------------
    // Stop the service if no announcements are enabled
    //---------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy. The service is stopped only when both announcement types are
        // disabled; otherwise it keeps running without this screen.
        stopService();
    }

    //---------------------------------------------------------------------------------------
    // Inflate the action menu
    //---------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_menu, menu);

        return true;
    }

    //---------------------------------------------------------------------------------------
    // Show details on the Call Announcer settings
    //---------------------------------------------------------------------------------------
    private void showCurrentSettings() {
        // Must run after setContentView because it finds views. It is also called from
        // onActivityResult, so the alert suggesting the paid version reappears each time the user
        // returns from settings while the paid package is installed.
        final String pkgName = getPackageName();

        MyLog.d(TAG, "package name: " + pkgName);

        String ver = " (Free)";
        String verName = "";

        try {
            // On NameNotFoundException verName stays empty, and the summary then shows only the
            // flavor suffix.
            verName = getPackageManager().getPackageInfo(pkgName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        final String paidPkgName = getString(R.string.paidPkgName);

        // There are three cases. Running as the paid package gives the " (Paid)" suffix and shows
        // no button. A free build with the paid package installed shows an alert and the launch
        // button. Otherwise the purchase button is shown.
        if (pkgName.equals(paidPkgName)) {
            ver = " (Paid)";
        } else {
            //
            // See if we have the paid version installed
            //
            if (isPackageInstalled(paidPkgName)) {
                ShowAlert("You should use Call Announcer Pro", "You have the purchased version on the device.  You should disable announcements from this version and launch Call Announcer Pro for access to all features.", "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }, null, null);

                Button btn = (Button) findViewById(R.id.btnLaunch);
                btn.setVisibility(View.VISIBLE);
            } else {
                Button btn = (Button) findViewById(R.id.btnPurchase);
                btn.setVisibility(View.VISIBLE);
            }

        }

        //
        // Show the version and whether call and SMS announcements are enabled
        //
        Utils.setText(this, R.id.textMainGeneral, getString(R.string.mainGeneral, verName, ver,
                (PreferenceBean.getCallAnnouncerEnabled(this)) ? getString(R.string.enabled_str) : getString(R.string.disabled_str),
                (PreferenceBean.getSmsAnnouncerEnabled(this)) ? getString(R.string.enabled_str) : getString(R.string.disabled_str)
                ));

        // The summary set just above fills mainGeneral's four format arguments in this order:
        // version name, flavor suffix, then enabled_str or disabled_str for calls and then for
        // SMS. For example, a free build "2.0" with only calls on passes "2.0", " (Free)", the
        // enabled string and the disabled string.
        Utils.setText(this, R.id.textWhatsNew, getString(R.string.whatsNew));

        //
        // Show all relevant permission warnings
        //
        showPermissionStatus();
    }

    //---------------------------------------------------------------------------------------
    // Display any warnings about denied permissions
    //---------------------------------------------------------------------------------------
    private void showPermissionStatus() {
        // Collects one newline-terminated line per missing permission, so an empty string means
        // none are missing. The storage line covers write and read together and appears once if
        // either is denied.
        String permissionWarnings = "";

        //
        // See which permissions are missing
        //
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            permissionWarnings += getString(R.string.permission_read_contact_desc) + "\n";
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionWarnings += getString(R.string.permission_read_phone_state_desc) + "\n";
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            permissionWarnings += "The RECEIVE_SMS permission is currently denied.  Without this permission, Call Announcer will not be notified of incoming SMS messages.\n";
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED) {
            permissionWarnings += "The RECEIVE_BOOT_COMPLETED permission is currently denied.  Without this permission, Call Announcer will not be able to automatically enable itself after a reboot.\n";
        }

        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            permissionWarnings += "The WRITE_EXTERNAL_STORAGE or READ_EXTERNAL_STORAGE permission is currently denied.  Without this permission, Call Announcer will not be able to write out a custom Call Announcer ringtone or automatically set that ringtone.\n";
        }

        //
        // See if there are any permissions that are missing.
        //
        if (permissionWarnings.length()>0) {
            // With at least one warning, the text view receives the whole list. With none, the
            // entire warning block is hidden instead.
            Utils.setText(this, R.id.textPermssionWarning, permissionWarnings);
        } else {
            LinearLayout warningLayout = (LinearLayout)findViewById(R.id.llPermissionWarning);

            warningLayout.setVisibility(View.GONE);
        }
    }

    //---------------------------------------------------------------------------------------
    // Handle the action menu selections
    //---------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result starts as true, which tells the framework the selection was handled. Only unknown
        // items fall back to super.
        boolean result = true;
        Intent i;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                MyLog.d(TAG, "Going to show preferences" + isPaidFor);
                i = new Intent().setClass(this, CallPreferenceActivity.class);
                // Settings is the only screen started for a result, under REQ_CALL_PREF, so
                // onActivityResult can refresh on return. It also receives the paid flag; the
                // other screens start with no callback.
                i.putExtra("isPaidFor", isPaidFor);
                startActivityForResult(i, REQ_CALL_PREF);
                break;

            case R.id.action_about:
                i = new Intent().setClass(this, AboutActivity.class);
                startActivity(i);
                break;

            case R.id.action_test:
                i = new Intent().setClass(this, TestAreaActivity.class);
                startActivity(i);
                break;
            case R.id.action_contact_us:
                i = new Intent().setClass(this, ContactUsActivity.class);
                startActivity(i);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;

        }

        return result;
    }

    //---------------------------------------------------------------------------------------
    // Refresh the view when returning from the preferences
    //---------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Only the settings request is handled, and resultCode is not checked, so the refresh and
        // the warning run however the settings screen was closed.
        if (reqCode == REQ_CALL_PREF) {
            //
            // Sync up in case they entered a new name and changed other changes that might impact
            // layout.
            //
            showCurrentSettings();

            // After the refresh, this shows an alert if both call and SMS announcements are still
            // off.
            warnNotEnabled();

        }
    }

    //---------------------------------------------------------------------------------------
    // Store the paid state in the preferences
    //---------------------------------------------------------------------------------------
    private void setPaidMode(boolean isPaidFor) {
        MyLog.d(TAG, "Setting isPaidFor Preference");
        // The flag is written to preferences each time onCreate runs.
        PreferenceBean.setIsPaidFor(this, isPaidFor);

        //
        // They didn't actually purchase it, so turn off the paid features
        //
        if (isPaidFor == false) {
            // For a free build, the ringtone and SMS-reading options are forced to false on every
            // start, even if they were set to true earlier.
            MyLog.d(TAG, "Not paid mode");
            PreferenceBean.setUseAsRingtone(this, false);
            PreferenceBean.setSmsReadEnabled(this, false);
        }
    }

    //---------------------------------------------------------------------------------------
    // If Call Announcer isn't enabled then warn the user to go into setting to enable it.
    //---------------------------------------------------------------------------------------
    public void warnNotEnabled() {
        // Alerts only when both announcement types are disabled; either one being enabled
        // suppresses it.
        if ((PreferenceBean.getCallAnnouncerEnabled(this) == false) && (PreferenceBean.getSmsAnnouncerEnabled(this) == false)) {
            ShowAlert("Call Announcer is not Enabled", "No announcements will be made until Call Announcer is enabled.  To enable Call Announcer, select Settings and check Enable Call Announcer and / or Enable SMS Announcement.  Make sure to use the back button to exit Settings for the changes to take affect.  While you are there, you can look at all the announcement options available to you.", "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }, null, null);
        }
    }

    //---------------------------------------------------------------------------------------
    // Show an alert dialog box
    //---------------------------------------------------------------------------------------
    private void ShowAlert(String Title, String Message, String btnOne, DialogInterface.OnClickListener ltnBtn1, String btnTwo, DialogInterface.OnClickListener ltnBtn2) {

        // Builds and shows the dialog at once. The first button is always set. The second is added
        // only with a non-empty label and a listener, so every caller here, passing null, gets a
        // single-button dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(Title);
        alertDialog.setMessage(Message);
        alertDialog.setButton(btnOne, ltnBtn1);
        if (btnTwo != null && btnTwo.length() > 0 && ltnBtn2 != null) {
            alertDialog.setButton2(btnTwo, ltnBtn2);
        }

        alertDialog.show();

    }

    //---------------------------------------------------------------------------------------
    // See if a package is installed on this device
    //---------------------------------------------------------------------------------------
    private boolean isPackageInstalled(String packagename) {
        PackageManager packageManager = getPackageManager();
        boolean installed = true;

        try {
            // getPackageInfo throws NameNotFoundException when no package has that name, and the
            // catch turns the result to false. The GET_ACTIVITIES flag only widens the returned
            // info, which is discarded.
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    //---------------------------------------------------------------------------------------
    // See if a package exists on this device
    //---------------------------------------------------------------------------------------
    public boolean isPackageExisted(String targetPackage) {
        PackageManager pm = getPackageManager();
        boolean installed = true;
        try {
            // Same test as isPackageInstalled but asking for metadata. The flag does not change
            // the boolean result.
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    //---------------------------------------------------------------------------------------
    // See if this is the paid mode or not
    //---------------------------------------------------------------------------------------
    public boolean checkPaidMode() {
        //
        // Determine if this is running in Paid mode or not
        //
        isPaidFor = false;

        final String proPkgName = getString(R.string.paidPkgName);

        // Paid mode depends only on this app's own package name matching paidPkgName. The field is
        // reset to false first, so a repeated call cannot keep an old true, and the method updates
        // the field as well as returning it.
        if (getPackageName().equals(proPkgName)) {
            isPaidFor = true;
        }

        return isPaidFor;
    }
    //---------------------------------------------------------------------------------------
    // Ask for the different permissions required to run this app
    //---------------------------------------------------------------------------------------
    private void checkMyPermissions(int whichPermission) {
        // The steps run top to bottom within one call. A granted permission bumps whichPermission
        // so the next block also runs; a missing one issues a request and leaves the number
        // unchanged, which ends the call. For example, with contacts and phone state granted but
        // SMS denied, checkMyPermissions(1) moves to 2 and then 3, and requests RECEIVE_SMS under
        // code 3. That request's result later calls checkMyPermissions(4).
        if (whichPermission == 1) {
            //
            // Make sure we have permission to access the contact list
            //
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                //
                // Now make sure the phone state information is around
                //
                whichPermission = 2;
            }else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                // When a rationale should be shown, the request waits until the user taps OK on
                // the explanation dialog. The dialog's callback then sends the same request that
                // the else branch sends directly.
                ShowAlert("Required Permission", getString(R.string.permission_read_contact_desc), "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);

                    }
                }, null, null);
            }else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
            }
        }

        if (whichPermission == 2) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                //
                // Now check the SMS permission
                //
                whichPermission = 3;
            }else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                ShowAlert("Required Permission", getString(R.string.permission_read_phone_state_desc), "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);

                    }
                }, null, null);
            }else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
            }
        }

        if (whichPermission == 3) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
                //
                // Now check the write settings permission
                //
                whichPermission = 4;
            }else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS)) {
                ShowAlert("Required Permission", getString(R.string.permission_receive_sms_desc), "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.RECEIVE_SMS}, MY_PERMISSIONS_REQUEST_RECEIVE_SMS);

                    }
                }, null, null);
            }else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECEIVE_SMS}, MY_PERMISSIONS_REQUEST_RECEIVE_SMS);
            }
        }

        //
        // Ask for permission to change system settings such as the ringtone
        //
        if (whichPermission == 4) {
            MyLog.d(TAG, "Checking WRITE_SETTINGS");

            // From Android 6 WRITE_SETTINGS is granted in the system's settings, not through a
            // runtime dialog; if the request returns without a grant, the callback still moves on
            // to step 5.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                //
                // Now check the external storage permission
                //
                whichPermission = 5;
            } else {
                MyLog.d(TAG, "Need to ask if they want to allow Write Settings");

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_SETTINGS)) {
                    MyLog.d(TAG, "Showing rationale for Write Settings");
                    ShowAlert("Required Permission", getString(R.string.permission_write_settings), "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.WRITE_SETTINGS}, MY_PERMISSIONS_WRITE_SETTINGS);

                        }
                    }, null, null);
                }else {
                    MyLog.d(TAG, "Requesting permission for Write Settings");
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_SETTINGS}, MY_PERMISSIONS_WRITE_SETTINGS);
                }
            }
        }

        //
        // Finally ask for the external storage permission
        //
        if (whichPermission == 5) {
            // The last step checks only WRITE_EXTERNAL_STORAGE and does not advance afterward. If
            // that permission is already granted, the chain ends with no further request.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ShowAlert("Required Permission", getString(R.string.permission_write_external_storage_desc), "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);

                        }
                    }, null, null);
                } else {
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------
    // Handle permission results and move on to the next permission.
    //---------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //
        // Rerun the permission text box with the updated data
        //
        showPermissionStatus();

        // grantResults is not examined, so each code moves to the next step whether the user
        // granted or denied it. Code 5 and any unknown code end the chain. The warning text was
        // refreshed just before this, so it already reflects the answer.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS:
                checkMyPermissions(2);
                break;
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE:
                checkMyPermissions(3);
                break;
            case MY_PERMISSIONS_REQUEST_RECEIVE_SMS:
                checkMyPermissions(4);
                break;
            case MY_PERMISSIONS_WRITE_SETTINGS:
                checkMyPermissions(5);
                break;
            case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE:
                // Nothing else to do
                break;
        }
    }

    //---------------------------------------------------------------------------------------
    // Stop the overall service
    //---------------------------------------------------------------------------------------
    private void stopService() {
        //
        // If neither are enabled then stop the background services that are running.
        //
        boolean callEnabled = PreferenceBean.getCallAnnouncerEnabled(this);
        boolean smsEnabled = PreferenceBean.getSmsAnnouncerEnabled(this);

        // The non-short-circuit | evaluates both flags but gives the same result as ||. The
        // service stops only when both flags are false.
        if (!(callEnabled | smsEnabled)) {
            MyLog.d(TAG, "Calling Stop Service");
            stopService(new Intent(this, PhoneStateService.class));
        }
    }

    /**
     * Each value equals the step that issues it in checkMyPermissions, and
     * onRequestPermissionsResult sends each one to the following step. The values must stay
     * distinct because they are switch labels.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 2;
    private static final int MY_PERMISSIONS_REQUEST_RECEIVE_SMS = 3;
    private static final int MY_PERMISSIONS_WRITE_SETTINGS = 4;
    private static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 5;
}
