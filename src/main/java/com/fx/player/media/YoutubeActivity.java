/*
 * Gives the web page the embed url for a video link, and keeps links without an id as they are.
 */
package com.fx.player.media;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The "youtube" target: WebActivity showing the video's embed page, https://www.youtube.com/embed/<id>, with
 * the same extras and header handling. The id comes from v=, youtu.be/, /embed/ or /shorts/. A url without
 * an id is shown as it is.
 */
public class YoutubeActivity extends WebActivity {

    static final Pattern VIDEO_ID = Pattern.compile("(?:[?&]v=|youtu\\.be/|/embed/|/shorts/)([A-Za-z0-9_-]+)");

    @Override
    protected String pageUrl(String url) {
        Matcher matcher = VIDEO_ID.matcher(url == null ? "" : url);
        return matcher.find() ? "https://www.youtube.com/embed/" + matcher.group(1) : url;
    }
}
