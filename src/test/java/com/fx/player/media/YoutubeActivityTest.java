package com.fx.player.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YoutubeActivityTest {
    static String loaded(String url) {
        WebActivity activity = WebActivityTest.start(YoutubeActivity.class, url, "https://site.example/", "");
        return shadowOf(WebActivityTest.webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void showsTheEmbedPageOfTheVideoIdOrTheUrlAsItIs() {
        assertEquals("https://www.youtube.com/embed/dQw4w9WgXcQ", loaded("https://www.youtube.com/watch?feature=share&v=dQw4w9WgXcQ&t=42"));
        // No id: the page is shown as it is.
        assertEquals("https://www.youtube.com/@channel/live", loaded("https://www.youtube.com/@channel/live"));
    }
}
