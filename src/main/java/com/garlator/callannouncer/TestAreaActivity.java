/*
 * An activity that displays the troubleshooting values PhoneStateService keeps in static fields:
 * the last incoming number, the number it looked up, whether a contact was found, and the text it
 * built.
 */
package com.garlator.callannouncer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Shows what PhoneStateService recorded for the last call or SMS it announced.
 */
public class TestAreaActivity extends AppCompatActivity {
    private static final String TAG = "TestAreaActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.d(TAG, "onCreate TestAreaActivity");
        setContentView(R.layout.activity_test_area);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Filled in onResume rather than onCreate, so returning to the screen after a new call
        // shows the fresh values.
        Utils.setText(this, R.id.tvLastIncomingNumber, getString(R.string.test_last_incoming, PhoneStateService.lastIncomingNumber));
        Utils.setText(this, R.id.tvTroubleshootNumber, getString(R.string.test_number, PhoneStateService.troubleshootNumber));
        Utils.setText(this, R.id.tvContactFound, getString(PhoneStateService.troubleshootContactFound ? R.string.test_contact_found : R.string.test_contact_not_found));
        Utils.setText(this, R.id.tvAnnouncement, getString(R.string.test_announcement, PhoneStateService.troubleshootAnnouncement));
    }
}
