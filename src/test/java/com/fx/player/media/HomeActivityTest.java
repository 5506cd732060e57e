/*
 * Robolectric tests for HomeActivity. The first test fires navigation-drawer items by id and
 * clicks both buttons, and checks each intent that gets started. The second shows that back closes
 * an open drawer first and finishes the activity only once the drawer is shut.
 */
package com.fx.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.view.GravityCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void drawerItemsAndButtonsOpenTheirTargets() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The font asset loads: no error toast.
        assertEquals(0, ShadowToast.shownToastCount());

        // performIdentifierAction sends the item id to the navigation listener.
        // getNextStartedActivity then takes the intent started for it, in order.
        home.navigationView.getMenu().performIdentifierAction(2131362252, 0);
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.navigationView.getMenu().performIdentifierAction(2131362249, 0);
        assertEquals(AboutUsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.navigationView.getMenu().performIdentifierAction(2131362253, 0);
        Intent channel = shadowOf(home).getNextStartedActivity();
        // This item opens an external link with ACTION_VIEW instead of an in-app screen.
        assertEquals(Intent.ACTION_VIEW, channel.getAction());
        assertEquals("https://t.me/example_channel", channel.getDataString());

        home.firstButton.performClick();
        assertEquals(DeviceVideosActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.secondButton.performClick();
        assertEquals(CategoryActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesAnOpenDrawerFirst() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.drawerLayout.openDrawer(GravityCompat.START, false);
        assertTrue(home.drawerLayout.isDrawerOpen(GravityCompat.START));

        // With the drawer open, the first back press only starts closing the drawer.
        home.onBackPressed();
        // Frames: the drawer slides shut as the window draws (draw calls computeScroll).
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            home.drawerLayout.computeScroll();
        }
        assertFalse(home.drawerLayout.isDrawerOpen(GravityCompat.START));
        // The activity is still running after the drawer closes.
        assertFalse(home.isFinishing());

        // With the drawer shut, back finishes the activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
