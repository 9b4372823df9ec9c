/*
 * Robolectric tests of MainActivity. They cover what it shows on start, the order in which it asks
 * for permissions, the purchase and launch buttons for the paid package, the return from settings,
 * and stopping the service on destroy. Settings are committed straight to the default preferences
 * before the activity is built. Permission answers are fed back by hand through
 * onRequestPermissionsResult. Settings access is set as an app-ops mode, not a runtime grant.
 */
package com.garlator.callannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * commit makes the value visible before the activity reads it on create or on return from
     * settings.
     */
    private void enable(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    @Test
    public void startShowsStateWarnsOfPermissionsAndAsksForContactsFirst() {
        enable("sms_read_pref", true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // The service is started on create even though both announcers are off here.
        assertEquals(PhoneStateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Both announcers default to off, and the version line ends with the free label.
        assertEquals("Version 1.0 (Free)\nCall announcements: Disabled\nSMS announcements: Disabled", text(activity, R.id.textMainGeneral));
        assertEquals(activity.getString(R.string.whatsNew), text(activity, R.id.textWhatsNew));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llPermissionWarning).getVisibility());
        assertTrue(text(activity, R.id.textPermssionWarning).contains("READ_CONTACTS"));
        assertTrue(text(activity, R.id.textPermssionWarning).contains("RECEIVE_SMS"));
        // the free package keeps the paid features off
        assertFalse(PreferenceBean.getSmsReadEnabled(app));

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Contacts come first, with request code 1; each later permission takes the next code.
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPurchase).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnLaunch).getVisibility());
    }

    /** From Android 6 the user grants or denies the settings access in the system's settings. */
    private void allowWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Answers the pending permission request as the platform does: the request is over, then the result. */
    private void answer(MainActivity activity, int requestCode, String permission, int result) {
        // The private flag is the platform's guard against overlapping requests. Left set, the
        // activity's next request would not go out as a new one.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{result});
    }

    @Test
    public void permissionsAreAskedOneAtATimeWithRationaleDialogs() {
        // MODE_DEFAULT keeps settings access missing, so the chain reaches it at code 4.
        allowWriteSettings(AppOpsManager.MODE_DEFAULT);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        answer(activity, 1, Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
        assertFalse(text(activity, R.id.textPermssionWarning).contains("READ_CONTACTS"));
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        // With a rationale due for SMS, denying phone state leads to a dialog first. The request
        // code stays at 2 until the dialog is accepted.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS, true);
        answer(activity, 2, Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_DENIED);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_receive_sms_desc), shadowOf(rationale).getMessage().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Work from the button click is posted to the main looper, so the looper must run before
        // the new request can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertEquals(Manifest.permission.RECEIVE_SMS, request.requestedPermissions[0]);

        answer(activity, 3, Manifest.permission.RECEIVE_SMS, PackageManager.PERMISSION_DENIED);
        // A denial does not stop the chain: each answer moves on to the next permission, and code
        // 5 follows settings access.
        assertEquals(Manifest.permission.WRITE_SETTINGS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(activity, 4, Manifest.permission.WRITE_SETTINGS, PackageManager.PERMISSION_DENIED);
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void withEveryPermissionGrantedThereIsNoWarningNorRequest() {
        // With these granted and settings access allowed, the activity finds nothing missing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(View.GONE, activity.findViewById(R.id.llPermissionWarning).getVisibility());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void purchaseOpensTheMarketOrToastsWithoutOne() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btnPurchase).performClick();
        assertEquals("market://details?id=com.garlator.callannouncerlicense", shadowOf(activity).getNextStartedActivity().getDataString());

        // checkActivities(true) makes starting an intent that nothing resolves fail, so the same
        // click takes the toast path.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.btnPurchase).performClick();
        assertEquals(activity.getString(R.string.no_market), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installedPaidAppIsPointedToAndItsLaunchButtonHidesWhenItCannotStart() {
        PackageInfo paid = new PackageInfo();
        paid.packageName = "com.garlator.callannouncerlicense";
        // Installing the paid package, with no activity of its own, makes the activity point to it
        // in a dialog and swap the purchase button for launch. The launch then fails to start
        // anything, so the button hides.
        shadowOf(app.getPackageManager()).installPackage(paid);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("You should use Call Announcer Pro", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        View launch = activity.findViewById(R.id.btnLaunch);
        assertEquals(View.VISIBLE, launch.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnPurchase).getVisibility());
        launch.performClick();
        assertEquals(View.GONE, launch.getVisibility());
    }

    @Test
    public void backFromSettingsRefreshesAndWarnsWhenNothingIsEnabled() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CallPreferenceActivity.class.getName(), settings.getComponent().getClassName());
        // Passing true as the default shows that isPaidFor was put as false, not left out.
        assertFalse(settings.getBooleanExtra("isPaidFor", true));

        // receiveResult calls onActivityResult, and with both announcers off it shows the
        // not-enabled dialog.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("Call Announcer is not Enabled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Clearing the latest dialog lets the null check below prove that no second dialog
        // appeared.
        ShadowAlertDialog.reset();
        enable("enable_call_anouncer_pref", true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(text(activity, R.id.textMainGeneral).contains("Call announcements: Enabled"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void leavingWithNothingEnabledStopsTheService() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Destroying with nothing enabled stops the service. With SMS on, destroy leaves it
        // running, so no stop is recorded.
        controller.destroy();
        assertEquals(PhoneStateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        enable("enable_sms_announcer_pref", true);
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
