/*
 * Shows a fixed layout under a toolbar that acts as the action bar, and turns that bar's up arrow
 * into a normal back press.
 */
package com.fx.player.media;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The privacy policy, a fixed text from the resources; the up arrow goes back.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        Toolbar toolbar = findViewById(R.id.toolbar_privacy);
        setSupportActionBar(toolbar);
        // The support action bar can be null, so the up arrow is enabled only when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            // Returning true marks the up arrow as handled; all other items go to the superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
