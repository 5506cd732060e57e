/*
 * Builds AboutUsActivity through its full startup under Robolectric and checks that the version
 * view reads Version 1.0, the version name of the test build.
 */
package com.fx.player.media;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {
    @Test
    public void showsTheManifestVersionName() {
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) activity.findViewById(2131362453)).getText().toString());
    }
}
