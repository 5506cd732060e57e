/*
 * Builds one Intent from the argument file and applies what must exist before the activity
 * (granted permissions, media store videos). It then creates the activity under paced
 * choreographer frames, answers a pending permission request if asked, lets it run, and replays
 * the queued actions in order. Each action is followed by drawn frames and more run time so posted
 * work settles; the last activity, a recreated one included, is what gets reported. The static
 * helpers search the views of the activity and of a showing dialog, convert typed extras, and
 * interleave looper time with real sleeps.
 */
package com.fx.player.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start command's host part (./start): boots ApplicationLoader, starts the named activity with the
 * given extras, runs the main looper for a while, then prints the screen's visible texts, the toasts, the
 * activity it started next, and saves a PNG of the window. Not part of the test run (the pom excludes it).
 *
 * <p>Arguments (NUL-separated in the file named by -Dstart.args): [Activity] [key=value | key:int=1 |
 * key:bool=true | key:long=1 | key:intent=Activity?k=v&amp;k2=v2 ...] [--wait seconds] [--call method json ...]
 * [--grant permission ...] [--deny] (the user denies the activity's permission request)
 * [--click label] (the visible view with that text or content description) [--type hint=text] [--back] [--recreate]
 * [--video name,durationMs,dateTakenMs ...] (a video in the device's media store).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationLoader.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHarness {
    static final String PKG = "com.fx.player.media.";

    @Test
    public void start() throws Exception {
        List<String> args = new ArrayList<>();
        // With no property or no such file there are no arguments, and MainActivity starts with no
        // extras.
        String file = System.getProperty("start.args");
        if (file != null && new File(file).isFile()) {
            // NUL separation lets arguments hold spaces; empty pieces, such as after a trailing
            // separator, are dropped.
            for (String a : new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8).split("\0")) {
                if (!a.isEmpty()) args.add(a);
            }
        }
        String name = "MainActivity";
        // The first argument names the activity only if it is neither an extra (no '=') nor an
        // option.
        if (!args.isEmpty() && !args.get(0).contains("=") && !args.get(0).startsWith("--")) {
            name = args.remove(0);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityClass(name));
        double waitSeconds = 3;
        List<String[]> actions = new ArrayList<>();
        boolean mediaStore = false;
        boolean deny = false;
        // Options that take a value consume the next argument via ++i. --grant, --deny and --video
        // act before the activity exists; --call, --click, --type, --back and --recreate are
        // queued for after startup, in order.
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i);
            if (a.equals("--wait")) {
                waitSeconds = Double.parseDouble(args.get(++i));
            } else if (a.equals("--grant")) {
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(args.get(++i));
            } else if (a.equals("--deny")) {
                deny = true;
            } else if (a.equals("--video")) {
                // Installed on the first --video only, since install registers a fresh, empty
                // store.
                if (!mediaStore) MediaStoreProvider.install();
                mediaStore = true;
                // The value is name,durationMs,dateTakenMs, split on commas, so the name cannot
                // contain one.
                String[] video = args.get(++i).split(",");
                MediaStoreProvider.addVideo(video[0], Long.parseLong(video[1]), Long.parseLong(video[2]));
            } else if (a.equals("--call")) {
                String method = args.get(++i);
                // The JSON is optional: when the next argument is absent or is an option, the
                // string "null" is sent.
                String json = i + 1 < args.size() && !args.get(i + 1).startsWith("--") ? args.get(++i) : "null";
                actions.add(new String[]{a, method, json});
            } else if (a.equals("--click") || a.equals("--type")) {
                actions.add(new String[]{a, args.get(++i)});
            } else if (a.equals("--back") || a.equals("--recreate")) {
                actions.add(new String[]{a});
            } else {
                putExtra(intent, a);
            }
        }

        // With frames paused and paced at 16 ms, the choreographer moves only as the looper clock
        // advances, like a display.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(name), intent).setup();
        Activity activity = controller.get();
        // Only the most recent permission request is answered; without --deny it stays pending.
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        if (deny && request != null) {
            int[] denied = new int[request.requestedPermissions.length];
            Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
            // Every requested permission is denied together, reported straight to the activity.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        }
        run(waitSeconds);
        for (String[] action : actions) {
            System.out.println(String.join(" ", action));
            switch (action[0]) {
                case "--call":
                    // The callback given to ChannelCalls.deliver runs 50 ms of looper and real
                    // time; its reply is printed.
                    System.out.println("  reply: " + ChannelCalls.deliver(activity, action[1], action[2], () -> run(0.05)));
                    break;
                case "--click":
                    View target = find(activity, action[1], false);
                    // A label usually belongs to a child TextView, so the click climbs to the
                    // nearest clickable ancestor, or to none.
                    while (target != null && !target.isClickable()) {
                        target = target.getParent() instanceof View ? (View) target.getParent() : null;
                    }
                    System.out.println(target != null && target.performClick() ? "  clicked" : "  nothing to click");
                    break;
                case "--type":
                    // Split at the first '=' only, so the typed text may contain '='.
                    String[] hintAndText = action[1].split("=", 2);
                    View field = find(activity, hintAndText[0], true);
                    if (field != null) ((TextView) field).setText(hintAndText[1]);
                    System.out.println(field != null ? "  typed" : "  no such field");
                    break;
                case "--back":
                    activity.onBackPressed();
                    break;
                default:
                    // As a configuration change does; controller.recreate() needs a window focus that paced frames delay.
                    Bundle state = new Bundle();
                    controller.pause().saveInstanceState(state).stop().destroy();
                    // The new activity, built from the same intent and restored from the bundle,
                    // takes over for later actions and the report.
                    controller = Robolectric.buildActivity(activityClass(name), intent).setup(state);
                    activity = controller.get();
            }
            // Every action is followed by 40 frames and half a second, so its effect settles
            // before the next.
            frames(activity);
            run(0.5);
        }
        report(activity);
    }

    /** Draws 40 frames, as a display does: scrolls and drawers move on in draw (computeScroll). */
    static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out has zero size and nothing to draw.
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            root.draw(canvas);
            // 16 ms per draw matches one paced frame, so 40 rounds cover 640 ms.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** The windows on screen: the activity's, and a dialog's shown over it. */
    static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts, and only while it is showing.
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    /** The visible view whose text (or hint, for a field) or content description is label. */
    static View find(Activity activity, String label, boolean field) {
        for (View root : roots(activity)) {
            // The activity's window is searched first, so a match there wins over a dialog's.
            View found = find(root, label, field);
            if (found != null) return found;
        }
        return null;
    }

    static View find(View view, String label, boolean field) {
        // isShown also requires visible ancestors, so a hidden view and its subtree never match.
        if (!view.isShown()) return null;
        if (field) {
            // In field mode only EditText hints match, not texts or content descriptions.
            if (view instanceof EditText && String.valueOf(((EditText) view).getHint()).equals(label)) return view;
        } else if ((view instanceof TextView && ((TextView) view).getText().toString().equals(label))
                || label.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order; the first match wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label, field);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Class<? extends Activity> activityClass(String name) throws ClassNotFoundException {
        // A name with a dot is a full class name; asSubclass throws for a class that is not an
        // Activity.
        return Class.forName(name.contains(".") ? name : PKG + name).asSubclass(Activity.class);
    }

    static void putExtra(Intent intent, String arg) throws ClassNotFoundException {
        // The first '=' splits key from value, so values may contain '='.
        int eq = arg.indexOf('=');
        String key = arg.substring(0, eq);
        String value = arg.substring(eq + 1);
        String type = "string";
        // The type follows the key's first ':': "count:int=3" puts int 3 under count; an unknown
        // type stores the string.
        if (key.contains(":")) {
            type = key.substring(key.indexOf(':') + 1);
            key = key.substring(0, key.indexOf(':'));
        }
        switch (type) {
            case "int": intent.putExtra(key, Integer.parseInt(value)); break;
            case "long": intent.putExtra(key, Long.parseLong(value)); break;
            case "bool": intent.putExtra(key, Boolean.parseBoolean(value)); break;
            // The value has the form Activity?k=v&k2=v2:
            // "next:intent=PlayerActivity?isLocalFile:bool=true" puts an Intent for PlayerActivity
            // carrying boolean isLocalFile under next.
            case "intent": {
                int q = value.indexOf('?');
                Intent inner = new Intent(RuntimeEnvironment.getApplication(), activityClass(q < 0 ? value : value.substring(0, q)));
                if (q >= 0) {
                    for (String pair : value.substring(q + 1).split("&")) {
                        // Each pair is URL-decoded and then parsed by this method, so inner extras
                        // take types and may nest intents.
                        putExtra(inner, Uri.decode(pair));
                    }
                }
                intent.putExtra(key, inner);
                break;
            }
            default: intent.putExtra(key, value);
        }
    }

    /** Runs the main looper's clock and real time together, so that worker threads and servers get time. */
    static void run(double seconds) {
        // Ten milliseconds of looper time per round: 3 s makes 300 rounds and 0.05 s makes 5; each
        // round also sleeps 2 ms.
        long rounds = Math.round(seconds * 1000 / 10);
        for (long i = 0; i < rounds; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupt ends the run early, skipping the final idle.
                return;
            }
        }
        // Runs whatever is already due at the final clock time.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static void report(Activity activity) throws Exception {
        // Marked finished when the activity called finish, so a screen that closed itself shows in
        // the output.
        System.out.println("activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        // Collects texts from every showing window, in tree order, skipping hidden views and empty
        // texts.
        for (View window : roots(activity)) collectTexts(window, texts);
        for (String t : texts) System.out.println("  text: " + t);
        for (Toast toast : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The text is read from the toast shadow's text field by reflection.
            System.out.println("  toast: " + ReflectionHelpers.getField(Shadows.shadowOf(toast), "text"));
        }
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("started next: " + describe(next));
        }
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            // Relative to the working directory and named by activity class, so a later run
            // overwrites it.
            File dir = new File("target/start");
            dir.mkdirs();
            File png = new File(dir, activity.getClass().getSimpleName() + ".png");
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // Only the activity's window is drawn, so a dialog is absent from the PNG.
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        }
    }

    static String describe(Intent intent) {
        StringBuilder s = new StringBuilder();
        // Explicit intents show their target class, implicit ones their action.
        s.append(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        if (intent.getData() != null) s.append(" data=").append(intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object v = extras.get(key);
                // Nested intents are described recursively, and object arrays are listed by
                // element.
                s.append("\n    ").append(key).append(" = ")
                        .append(v instanceof Intent ? describe((Intent) v) : v instanceof Object[] ? Arrays.toString((Object[]) v) : v);
            }
        }
        return s.toString();
    }

    static void collectTexts(View view, List<String> out) {
        // Hidden views and their children add nothing, as in find.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}
