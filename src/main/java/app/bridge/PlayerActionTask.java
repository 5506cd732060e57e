/*
 * Bundles an action code, a target, a payload and an int so one Runnable can carry several kinds
 * of player callbacks; run() casts target and payload according to the code. Codes 0 to 2 forward
 * to an event dispatcher holder, a DRM event dispatcher and a listener set; 3 to 5 hand stream
 * info, an error message or stream headers to Media3PlayerActivity. Code 6 and every other code
 * apply stream info or headers to a Media3pAct, treating the int as a playback attempt number,
 * then either start playback or try failover, showing a toast when failover reports false.
 */
package app.bridge;

import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;

import com.fx.player.media.Media3PlayerActivity;
import com.fx.player.media.Media3pAct;
import com.fx.player.media.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class PlayerActionTask implements Runnable {

    /**
     * Selects the branch in run(); a code outside 0 to 6 falls to default, which expects a
     * Media3pAct and StreamHeaders.
     */
    public final int action;

    public final Object target;

    public final Object payload;

    /**
     * Passed through to the target; for the Media3pAct branches it is the attempt number checked
     * against isCurrentPlaybackAttempt.
     */
    public final int index;

    public PlayerActionTask(Object target, int index, Object payload, int action) {
        this.action = action;
        this.target = target;
        this.index = index;
        this.payload = payload;
    }

    /**
     * Fixes the action to 1, the DRM dispatch branch.
     */
    public PlayerActionTask(DrmSessionEventListener.EventDispatcher eventDispatcher, DrmSessionEventListener drmSessionEventListener, int i) {
        this.action = 1;
        this.target = eventDispatcher;
        this.payload = drmSessionEventListener;
        this.index = i;
    }

    @Override
    public final void run() {
        Object payload = this.payload;
        Object target = this.target;
        int index = this.index;
        // target and payload must match the types each case casts to, otherwise run throws
        // ClassCastException.
        switch (this.action) {
            case 0:
                ((EventDispatcherHolder) target).dispatcher.dispatch(index, (Serializable) payload);
                return;
            case 1:
                DrmSessionEventListener.EventDispatcher.c((DrmSessionEventListener.EventDispatcher) target, (DrmSessionEventListener) payload, index);
                return;
            case 2:
                ListenerSet.a((CopyOnWriteArraySet) target, index, (ListenerSet.Event) payload);
                return;
            case 3: {
                StreamInfo streamInfo = (StreamInfo) payload;
                Media3PlayerActivity.handleStreamInfo((Media3PlayerActivity) target, index, streamInfo);
                return;
            }
            case 4:
                Media3PlayerActivity.handleStreamError((Media3PlayerActivity) target, index, (String) payload);
                return;
            case 5: {
                StreamHeaders streamHeaders = (StreamHeaders) payload;
                Media3PlayerActivity.handleStreamHeaders((Media3PlayerActivity) target, index, streamHeaders);
                return;
            }
            case 6: {
                Media3pAct activity = (Media3pAct) target;
                // Callbacks for an older attempt are ignored, so a late result cannot overwrite a
                // newer stream.
                if (activity.isCurrentPlaybackAttempt(index)) {
                    StreamInfo streamInfo = (StreamInfo) payload;
                    // The URL is always replaced, while title and userAgent change only when the
                    // new value is non-blank after trimming; those two keep the untrimmed string.
                    activity.streamUrl = Media3pAct.trimOrEmpty(streamInfo.url);
                    if (!Media3pAct.trimOrEmpty(streamInfo.title).isEmpty()) {
                        activity.title = streamInfo.title;
                    }
                    if (!Media3pAct.trimOrEmpty(streamInfo.userAgent).isEmpty()) {
                        activity.userAgent = streamInfo.userAgent;
                    }
                    // Info-driven playback always forces the default player and takes
                    // forceMediaSource from the payload.
                    activity.forceDefaultPlayer = true;
                    activity.forceMediaSource = streamInfo.forceMediaSource;
                    TextView titleView = (TextView) activity.findViewById(R.id.m3_title_text);
                    // The title view is updated only when both the view and a title exist.
                    if (!(titleView == null || activity.title == null)) {
                        titleView.setText(activity.title);
                    }
                    // Empty and non-HTTP URLs both try failover first; only when
                    // failoverToNextServer returns false is the loading UI hidden and a localized
                    // error shown.
                    if (activity.streamUrl.isEmpty()) {
                        if (!activity.failoverToNextServer()) {
                            activity.hideLoadingUi();
                            Toast.makeText(activity, Media3pAct.pickLocalized("تعذر استخراج رابط قناة Ostora", "Unable to extract the Ostora channel stream"), Toast.LENGTH_LONG).show();
                        }
                    } else if (!Media3pAct.isValidHttpUrl(activity.streamUrl)) {
                        if (!activity.failoverToNextServer()) {
                            activity.hideLoadingUi();
                            Toast.makeText(activity, Media3pAct.pickLocalized("رابط Ostora غير صالح", "Invalid Ostora stream URL"), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        activity.startPlayback();
                    }
                }
                return;
            }
            default: {
                Media3pAct activity = (Media3pAct) target;
                if (activity.isCurrentPlaybackAttempt(index)) {
                    StreamHeaders streamHeaders = (StreamHeaders) payload;
                    activity.streamUrl = Media3pAct.trimOrEmpty(streamHeaders.url);
                    HashMap headers = streamHeaders.headers;
                    // requestHeaders holds the map as given, including null; the loop below copies
                    // recognized headers into separate fields.
                    activity.requestHeaders = headers;
                    if (headers != null) {
                        for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
                            // Keys are trimmed and lowercased with Locale.US, so " User-Agent "
                            // matches "user-agent", and "useragent" is also accepted. Example:
                            // {"Referer ": "abc"} sets referer to abc.
                            String header = Media3pAct.trimOrEmpty((String) entry.getKey()).toLowerCase(Locale.US);
                            String value = Media3pAct.trimOrEmpty((String) entry.getValue());
                            // Blank values are skipped, so they never clear a field already set;
                            // unrecognized headers are not copied.
                            if (!value.isEmpty()) {
                                if ("user-agent".equals(header) || "useragent".equals(header)) {
                                    activity.userAgent = value;
                                } else if ("referer".equals(header)) {
                                    activity.referer = value;
                                } else if ("origin".equals(header)) {
                                    activity.origin = value;
                                } else if ("cookie".equals(header)) {
                                    activity.cookie = value;
                                }
                            }
                        }
                    }
                    // Unlike code 6 there is no separate empty-URL branch; an invalid URL tries
                    // failover, and only a false result hides the loading UI and shows the error.
                    if (!Media3pAct.isValidHttpUrl(activity.streamUrl)) {
                        if (!activity.failoverToNextServer()) {
                            activity.hideLoadingUi();
                            Toast.makeText(activity, Media3pAct.pickLocalized("تعذر استخراج رابط بث صالح.", "Unable to extract a valid stream URL."), Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                    // Reached only for the current attempt with a URL that passed isValidHttpUrl.
                    activity.startPlayback();
                }
                return;
            }
        }
    }
}
