/*
 * On a worker thread, requests the X-TOD URL over HTTP and writes the URL of the last request
 * OkHttp made into the gate's target intent. It then moves to the UI thread to mark the URL ready
 * and let the gate launch.
 */
package tasks;

import android.util.Log;

import com.fx.player.media.AdLoaderActivity;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Kind 10: follows the X-TOD URL's redirects (10 s at most) and puts the final URL into the gate's
 * target intent; on failure the original URL stays. Runs on a worker thread.
 */
public final class UrlResolver implements Runnable {
    /**
     * One client is shared by every resolve, and callTimeout limits the whole call, redirects
     * included, to 10 s.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .callTimeout(10, TimeUnit.SECONDS)
            .build();

    public final int kind;
    public final Object target;
    public final String url;

    public UrlResolver(int kind, Object target, String url) {
        this.kind = kind;
        this.target = target;
        this.url = url;
    }

    @Override
    public void run() {
        // The switch has only a default branch, so every kind value takes this path.
        switch (kind) {
            default:
                AdLoaderActivity activity = (AdLoaderActivity) target;
                try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
                    // OkHttp follows redirects by default, so the response's request is the last
                    // hop. For example, /X-TOD/123 answered with a 302 to /live/final.m3u8 stores
                    // that final URL.
                    activity.targetIntent.putExtra("mediaFileUrlOrPath", response.request().url().toString());
                } catch (Exception e) {
                    Log.w("AdLoader_DEBUG", "X-TOD resolve failed; the original URL stays.", e);
                }
                // Not uiHandler: the gate clears it when the ad wait ends.
                activity.runOnUiThread(() -> {
                    // This runs after success and failure alike.
                    activity.urlReady = true;
                    activity.launchTargetIfReady();
                });
                return;
        }
    }
}
