package com.garlator.callannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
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

    private void enable(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    @Test
    public void startShowsStateWarnsOfPermissionsAndAsksForContactsFirst() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(PhoneStateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Version 1.0 (Free)\nCall announcements: Disabled\nSMS announcements: Disabled", text(activity, R.id.textMainGeneral));
        assertEquals(activity.getString(R.string.whatsNew), text(activity, R.id.textWhatsNew));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llPermissionWarning).getVisibility());
        assertTrue(text(activity, R.id.textPermssionWarning).contains("READ_CONTACTS"));
        assertTrue(text(activity, R.id.textPermssionWarning).contains("RECEIVE_SMS"));

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPurchase).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnLaunch).getVisibility());
    }
}
