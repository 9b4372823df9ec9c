/*
 * Shows the about screen with a toolbar whose up button is enabled, plus three collapsible
 * sections: tapping a header row flips its body between GONE and VISIBLE. Each click looks the
 * body view up again, so no view references are kept between clicks. The lifecycle overrides only
 * call the superclass, and onPause also logs.
 */
package com.garlator.callannouncer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {
    private static final String TAG = "AboutActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.d(TAG,"onCreate AboutActivity");
        setContentView(R.layout.activity_about);
        Toolbar myToolbar = (Toolbar)findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar above has run, so
        // these two calls must stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout llHistory = (LinearLayout) findViewById(R.id.llAppHistory);
        llHistory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextView tvHistory = (TextView) findViewById(R.id.tvHistory);
               // Any state other than GONE, including INVISIBLE, counts as shown and collapses on
               // the next tap. So the first tap expands a section only if the layout starts its
               // body as GONE.
               if (tvHistory.getVisibility() == View.GONE) {
                   tvHistory.setVisibility(View.VISIBLE);
               } else {
                   tvHistory.setVisibility(View.GONE);
               }
            }
        });

        LinearLayout llTroubleshooting = (LinearLayout) findViewById(R.id.llTroubleShooting);
        llTroubleshooting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextView tvTroubleshooting = (TextView) findViewById(R.id.tvTroubleShooting);
                if (tvTroubleshooting.getVisibility() == View.GONE) {
                    tvTroubleshooting.setVisibility(View.VISIBLE);
                } else {
                    tvTroubleshooting.setVisibility(View.GONE);
                }
            }
        });

        LinearLayout llFaq = (LinearLayout) findViewById(R.id.llFAQ);
        llFaq.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike the other two sections, the FAQ body is a LinearLayout of items, so the
                // whole group shows or hides together.
                LinearLayout llfaqItems = (LinearLayout) findViewById(R.id.llfaq_items);
                if (llfaqItems.getVisibility() == View.GONE) {
                    llfaqItems.setVisibility(View.VISIBLE);
                } else {
                    llfaqItems.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();  // Always call the superclass method first
        MyLog.d(TAG,"Pausing AboutActivity");
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();   // Always call the superclass
    }
}
