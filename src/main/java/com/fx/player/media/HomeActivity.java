/*
 * Main screen with a navigation drawer and two buttons. The toolbar is the action bar, and an
 * ActionBarDrawerToggle ties it to the drawer so the toolbar icon opens it. Drawer items open the
 * privacy policy, the about screen or an external link, and back closes an open drawer before
 * leaving. Both buttons share ClickListener, told apart by index 0 or 1.
 */
package com.fx.player.media;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    public MaterialButton secondButton, firstButton;
    public TextView titleText, subtitleText;
    public DrawerLayout drawerLayout;
    public Toolbar toolbar;
    public NavigationView navigationView;

    @Override
    public final boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == 2131362252) {
            startActivity(new Intent(this, PrivacyPolicyActivity.class));
        } else if (id == 2131362249) {
            startActivity(new Intent(this, AboutUsActivity.class));
        } else if (id == 2131362253) {
            // ACTION_VIEW leaves it to the system to pick an app that can show the link.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"));
            startActivity(intent);
        }
        drawerLayout.closeDrawers();
        return true;
    }

    @Override
    public final void onBackPressed() {
        // Back with the start-side drawer open only closes the drawer and stays on this screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558433);

        secondButton = findViewById(2131362313);
        firstButton = findViewById(2131362314);
        titleText = findViewById(2131361969);
        subtitleText = findViewById(2131361953);
        toolbar = findViewById(2131362480);
        drawerLayout = findViewById(2131361995);
        navigationView = findViewById(2131362254);

        setSupportActionBar(toolbar);
        navigationView.setNavigationItemSelectedListener(this);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                2131886323,
                2131886322
        );
        // As a drawer listener the toggle keeps its icon in step with the drawer. syncState sets
        // the icon's first state to match the drawer.
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        firstButton.setOnClickListener(new ClickListener(this, 0));
        secondButton.setOnClickListener(new ClickListener(this, 1));

        try {
            // The font comes from the app's assets. A missing or unreadable file is caught, a
            // toast is shown and the views keep their default typeface.
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/fontlight.ttf");
            titleText.setTypeface(typeface);
            subtitleText.setTypeface(typeface);
            secondButton.setTypeface(typeface);
            firstButton.setTypeface(typeface);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error loading fonts", Toast.LENGTH_SHORT).show();
        }
    }

}
