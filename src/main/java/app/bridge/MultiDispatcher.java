/*
 * Routes callbacks from media playback, a Flutter method channel, a JavaScript runtime and raw
 * packet delivery through one class. Each instance's behaviour is fixed at construction by target
 * and kind. The Flutter handler holds nearly all the working logic. Kind 10 hands the call to
 * MainActivity, and any other kind answers method names itself, using target as an Activity and
 * sometimes replying from a background thread. dispatchPacket and timeUsToTargetTime each cast
 * target to one type, a packet router or FLAC stream metadata. Neither field changes after
 * construction, so an instance keeps one role for its whole life.
 */
package app.bridge;

import android.app.NotificationManager;
import android.content.ClipData;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.media3.common.FlagSet;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.ProgressiveDownloader;
import androidx.media3.exoplayer.scheduler.RequirementsWatcher;
import androidx.media3.exoplayer.source.ProgressiveMediaExtractor;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.trackselection.RandomTrackSelection;
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil;
import androidx.media3.extractor.BinarySearchSeeker;
import androidx.media3.extractor.FlacStreamMetadata;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;
import androidx.media3.extractor.mp4.Track;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleExtractor;

import com.fx.player.media.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.JavaAdapter;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.tools.shell.Global;

/**
 * One object serves many callback interfaces. The methods that use target cast it to the one type
 * they need, so each fails with ClassCastException unless the instance was built with a target of
 * that type. The others do nothing or throw UnsupportedOperationException. Only invoke(Object),
 * onMessage, onMethodCall and run read kind.
 */
public final class MultiDispatcher
        implements RequirementsWatcher.Listener,
        ContextAction,
        MethodChannel.MethodCallHandler,
        CacheWriter.ProgressListener, ProgressiveMediaExtractor.Factory,
        TrackSelectionUtil.AdaptiveTrackSelectionFactory, ListenerSet.Event,
        ListenerSet.IterationFinishedEvent, Consumer {
    /**
     * Among the switches, only onMethodCall acts differently by kind. In invoke, onMessage and
     * run, every listed case does exactly what default does.
     */
    public final int kind;
    public final Object target;

    /**
     * No checks are made here, so a target of the wrong type or an unexpected kind only shows up
     * when a casting method is later called.
     */
    public MultiDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Routes a raw packet to one of the router's queues without blocking. Null packets, packets
     * too short to hold the selector byte and packets with no matching queue are dropped silently.
     */
    public void dispatchPacket(byte[] packet) {
        ChannelRouter router = (ChannelRouter) this.target;
        // Throws NullPointerException when target is null before the packet is looked at, so a
        // null router fails even for a null packet.
        router.getClass();
        // The selector sits at index 12, so a packet needs at least 13 bytes; a 12-byte packet is
        // dropped.
        if (packet == null || packet.length <= 12) {
            return;
        }
        // byte 12 of the packet selects the receiving queue
        int queueIndex = packet[12] & 0xff;
        // Masking with 0xff turns the signed byte into 0 to 255, so a byte of -1 selects queue 255
        // rather than a negative index.
        LinkedBlockingQueue queue = (LinkedBlockingQueue) router.queues.get(queueIndex);
        // A null lookup means no queue is registered for that index, and the packet is discarded.
        if (queue != null) {
            // offer never waits. If a bounded queue is full it returns false and the packet is
            // lost, since the result is not checked.
            queue.offer(packet);
        }
    }

    /**
     * Every value passed in is discarded.
     */
    @Override // androidx.media3.common.util.Consumer
    public void accept(Object obj) {
    }

    /**
     * Always throws, whatever the argument.
     */
    public Object apply(Object obj) {
        throw new UnsupportedOperationException();
    }


    /**
     * Always throws, so this instance cannot build fixed track selections for a group.
     */
    public List
    create(int i, TrackGroup trackGroup, int[] iArr) {
        throw new UnsupportedOperationException();
    }

    /**
     * Always throws, so adaptive track selections cannot be built through this instance.
     */
    @Override
    public ExoTrackSelection
    createAdaptiveTrackSelection(ExoTrackSelection.Definition definition) {
        throw new UnsupportedOperationException();
    }

    /**
     * Always throws, so a progressive media source cannot get an extractor from this instance.
     */
    @Override // androidx.media3.exoplayer.source.ProgressiveMediaExtractor.Factory
    public ProgressiveMediaExtractor
    createProgressiveMediaExtractor(PlayerId playerId) {
        throw new UnsupportedOperationException();
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object obj) {
        // Both branches do nothing, so listener events passed here are dropped whatever kind
        // holds.
        switch (this.kind) {
            case 25:
                break;
            default:
                break;
        }
    }

    public void onFrameworkResponse(boolean z) {
    }

    public void onMessage(
            Object obj, Object reply) {
        // Every branch, 13 through 19 and default, ignores the message and never uses reply, so no
        // answer goes back to the sender.
        switch (this.kind) {
            case 13:
                break;
            case 14:
                break;
            case 15:
                break;
            case 16:
                break;
            case 17:
                break;
            case 18:
                break;
            case 19:
                break;
            default:
                break;
        }
    }

    @Override // io.flutter.plugin.common.MethodChannel.MethodCallHandler
    public void onMethodCall(final MethodCall methodCall, final MethodChannel.Result result) {
        // Kind 10 forwards to MainActivity. Every other kind treats target as an Activity.
        switch (this.kind) {
            case 10:
                MainActivity.dispatchMethodCall(
                        (MainActivity) this.target, methodCall, result);
                break;
            default:
                // This cast runs before the try. A target that is not an Activity therefore throws
                // ClassCastException out of onMethodCall instead of becoming a JAVA_ERROR reply.
                final android.app.Activity mainActivityjava = (android.app.Activity) this.target;
                try {
                    // A null method name makes hashCode throw NullPointerException, which the
                    // outer catch turns into a JAVA_ERROR reply.
                    String str = methodCall.method;
                    // The hash only narrows the choice, and equals confirms the name. A colliding
                    // hash with a different name breaks out to notImplemented. Every matched
                    // branch returns, and some return without answering the result.
                    switch (str.hashCode()) {
                        case -1846488347:
                            if (!str.equals("writeLog")) {
                                break;
                            } else {
                                Object arguments = methodCall.arguments;
                                // Only the type of arguments is checked. Null or any non-Map
                                // answers FALSE, and any Map answers TRUE without its contents
                                // being read.
                                if (!(arguments instanceof Map)) {
                                    result.success(Boolean.FALSE);
                                    return;
                                }
                                result.success(Boolean.TRUE);
                                return;
                            }
                        case -486855304:
                            if (!str.equals("isPlaybackLaunch")) {
                                break;
                            } else {
                                return;
                            }
                        case -425285524:
                            if (!str.equals("completeDownloadNotification")) {
                                break;
                            } else {
                                return;
                            }
                        case -241022980:
                            if (!str.equals("updateDownloadNotification")) {
                                break;
                            } else {
                                return;
                            }
                        case -195986643:
                            if (!str.equals("cancelDownloadNotification")) {
                                break;
                            } else {
                                // The literal service name is the value that
                                // Context.NOTIFICATION_SERVICE holds.
                                NotificationManager notificationManager =
                                        (NotificationManager)
                                                mainActivityjava.getSystemService(
                                                        "notification");
                                // A null manager skips the cancel, yet the call still reports
                                // TRUE.
                                if (notificationManager != null) {
                                    notificationManager.cancel(9142);
                                }
                                result.success(Boolean.TRUE);
                                return;
                            }
                        case -108750312:
                            if (!str.equals("getDownloadWorkingPath")) {
                                break;
                            } else {
                                return;
                            }
                        case -59493326:
                            if (!str.equals("publishDownloadedFile")) {
                                break;
                            } else {
                                return;
                            }
                        case 54439211:
                            if (str.equals("launchNativePlayer")) {
                                try {
                                } catch (Throwable th) {
                                    th.getMessage();
                                    result.error(
                                            "LAUNCH_FATAL",
                                            th.getMessage(),
                                            null);
                                }
                                return;
                            } else {
                                break;
                            }
                        case 78098136:
                            if (str.equals("checkInitialIntent")) {
                                return;
                            } else {
                                break;
                            }
                        case 790279607:
                            if (!str.equals("clearLog")) {
                                break;
                            } else {
                                // Answers TRUE without touching any file or preference.
                                result.success(Boolean.TRUE);
                                return;
                            }
                        case 852169069:
                            if (str.equals("getLocalVideos")) {
                                // The reply comes from the background task. Exceptions thrown
                                // there are not caught by this method.
                                new Thread(
                                        new DispatchTask(mainActivityjava, 13, result))
                                        .start();
                                return;
                            } else {
                                break;
                            }
                        case 986130145:
                            if (!str.equals("clearDownloadSession")) {
                                break;
                            } else {
                                // apply writes asynchronously, so success is reported before the
                                // cleared preferences reach storage.
                                mainActivityjava.getSharedPreferences(
                                                "fx_download_session", android.content.Context.MODE_PRIVATE)
                                        .edit()
                                        .clear()
                                        .apply();
                                result.success(Boolean.TRUE);
                                return;
                            }
                        case 1378448723:
                            if (str.equals("getLogPath")) {
                                // The empty synchronized block blocks until any thread holding the
                                // UrlPatterns class lock releases it, and only then replies.
                                synchronized (UrlPatterns.class) {
                                }
                                // The reply is always an empty string.
                                result.success("");
                                return;
                            } else {
                                break;
                            }
                        case 2102321667:
                            if (str.equals("checkVpnNative")) {
                                // Starts false, so a missing service, active network or capability
                                // set all answer false.
                                boolean z = false;
                                try {
                                    ConnectivityManager connectivityManager =
                                            (ConnectivityManager)
                                                    mainActivityjava.getSystemService(
                                                            "connectivity");
                                    if (connectivityManager != null) {
                                        // Only the currently active network is checked; a VPN on
                                        // any other network does not count.
                                        Network activeNetwork =
                                                connectivityManager.getActiveNetwork();
                                        if (activeNetwork != null) {
                                            NetworkCapabilities networkCapabilities =
                                                    connectivityManager.getNetworkCapabilities(
                                                            activeNetwork);
                                            // transport 4 is TRANSPORT_VPN
                                            if (networkCapabilities != null
                                                    && networkCapabilities.hasTransport(4)) {
                                                z = true;
                                            }
                                        }
                                    }
                                } catch (Exception unused) {
                                    // a failed lookup reports no VPN
                                }
                                result.success(Boolean.valueOf(z));
                                return;
                            } else {
                                break;
                            }
                    }
                    // Reached only when no hash case matches or equals rejects the name, because
                    // every matched branch returns first.
                    result.notImplemented();
                } catch (Exception e) {
                    // Only Exception is caught, so Errors propagate to the caller, and the
                    // reported message may be null.
                    result.error("JAVA_ERROR", e.getMessage(), null);
                }
                break;
        }
    }

    /**
     * Cache progress updates are ignored.
     */
    @Override // androidx.media3.datasource.cache.CacheWriter.ProgressListener
    public void onProgress(
            long requestLength, long bytesCached, long newBytesCached) {
    }

    /**
     * Changes in met or unmet requirements are ignored.
     */
    @Override // androidx.media3.exoplayer.scheduler.RequirementsWatcher.Listener
    public void onRequirementsStateChanged(RequirementsWatcher requirementsWatcher, int notMetRequirements) {
    }

    public void reply(Object obj) {
    }

    @Override // org.mozilla.javascript.ContextAction
    public Object run(Context context) {
        // Every kind, 5 included, throws UnsupportedOperationException, so this instance never
        // completes a context action.
        switch (this.kind) {
            case 5:
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * getSampleNumber scales the time by the stream's sample rate. For a 44100 Hz stream, one
     * second (1,000,000 microseconds) maps to sample 44100.
     */
    public long timeUsToTargetTime(long timeUs) {
        return ((FlacStreamMetadata) this.target)
                .getSampleNumber(timeUs);
    }

    /**
     * The event and its flags are ignored once an iteration finishes.
     */
    @Override // androidx.media3.common.util.ListenerSet.IterationFinishedEvent
    public void invoke(
            Object obj, FlagSet flagSet) {
    }
}
