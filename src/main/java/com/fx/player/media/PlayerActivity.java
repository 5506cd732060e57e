/*
 * Reads a media location, title, request headers and DRM choice from the launching intent, hands
 * them to a Media3Helper that builds the player on the CustomPlayerView, and then forwards every
 * lifecycle callback to that helper. helper stays null when the location is blank, so every
 * forward checks for null. Errors reported by the view hide the loading overlay, are logged
 * through UrlPatterns and shown as a toast.
 */
package com.fx.player.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;

import java.io.File;

import app.bridge.UrlPatterns;

/**
 * The p0 player (MainActivity's "p0" target, and the target behind AdLoaderActivity): plays a URL,
 * a content URI or a file path with the given headers and DRM, and shows its name.
 */
@UnstableApi
public class PlayerActivity extends Activity {
    public Player player;
    public Media3Helper helper;
    private CustomPlayerView playerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        ImageButton backButton = findViewById(R.id.m3_back_button);
        backButton.setOnClickListener(v -> finish());
        playerView = findViewById(R.id.playerView);

        Intent intent = getIntent();
        String url = intent.getStringExtra("mediaFileUrlOrPath");
        String name = intent.getStringExtra("mediaFileName");
        TextView titleText = findViewById(R.id.m3_title_text);
        titleText.setText(name);
        // The title is set before this check, so it is already shown even when a blank or
        // whitespace-only location ends the activity here.
        if (url == null || url.trim().isEmpty()) {
            Toast.makeText(this, "URL is empty!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Trimmed so that leading or trailing spaces never reach Uri.parse or the player.
        url = url.trim();
        // A path is turned into a file URI, so that '#', '?' or spaces in a file name stay part of it.
        if (intent.getBooleanExtra("isLocalFile", false) && Uri.parse(url).getScheme() == null) {
            // For example, a local path ending in "a#1.mp4" is encoded as "a%231.mp4" in the file
            // URI; a value that already has a scheme, such as a content URI, is left as it is.
            url = Uri.fromFile(new File(url)).toString();
        }

        // All header values are set before either initialize call, and null extras are passed on
        // as they come.
        helper = new Media3Helper(this, playerView);
        helper.setTitle(name);
        helper.setUserAgent(intent.getStringExtra("userAgent"));
        helper.setReferer(intent.getStringExtra("refererValue"));
        helper.setCookie(intent.getStringExtra("cookie"));
        helper.setOrigin(intent.getStringExtra("originValue"));
        String license = intent.getStringExtra("drmLicenceUrl");
        // 1 PlayReady, 2 ClearKey (a license URL or local kid:key pairs), otherwise Widevine; no
        // license means no DRM.
        int drmScheme = intent.getIntExtra("selectedDrmScheme", 0);
        if (drmScheme == 2) {
            helper.initializePlayerWithClearKey(url, license, "clearkey");
        } else {
            helper.initializePlayerWithLicense(url, license, drmScheme == 1 ? "playready" : "widevine");
        }
        // Read only after an initialize call, because exoPlayer is assigned there.
        player = helper.exoPlayer;
        playerView.setOnPlayerErrorListener((code, message, error) -> {
            helper.hideLoadingOverlay();
            UrlPatterns.logError(error);
            // A null or blank message falls back to a generic text.
            Toast.makeText(this, message == null || message.trim().isEmpty() ? "Playback failed." : message,
                    Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each lifecycle forward is guarded because onCreate may have returned early without
        // creating helper.
        if (helper != null) helper.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (helper != null) helper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (helper != null) helper.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (helper != null) helper.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (helper != null) helper.onDestroy();
    }

    @Override
    public void finish() {
        // Also reached from the back button and from onCreate's early exit, where helper is still
        // null.
        super.finish();
        if (helper != null) helper.finish();
    }
}
