package com.gardalio.webtic2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows one WebFragment, with the intent's extras (title, url, html, header) as its arguments.
 */
public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the fragment with its arguments, so one is
        // added only on the first create.
        if (savedInstanceState == null) {
            WebFragment webFragment = new WebFragment();
            // The extras are passed on as they are, and are null if the intent carries none.
            webFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, webFragment).commit();
        }
    }

    // Up returns to MainActivity, which started this one.
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
