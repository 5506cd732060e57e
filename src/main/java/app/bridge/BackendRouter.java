/*
 * Keeps an ordered list of HTTPS origins for a backend and picks one that works for each JSON
 * request. requestJson first calls refreshOrigins, which at most once per TTL fetches fresh
 * origins from ORIGIN_SOURCES, merges them into KNOWN_ORIGINS and probes candidates until one
 * passes checkOrigin. It then tries candidateOrigins in order and falls back to a forced refresh
 * and a second pass if all fail. KNOWN_ORIGINS, ACTIVE_ORIGIN, LAST_REFRESH_MS and LOADED are
 * static state shared under LOCK and mirrored to SharedPreferences. Every stored origin passes
 * through normalizeOrigin first.
 */
package app.bridge;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BackendRouter {
    public static final String[] DEFAULT_ORIGINS = new String[]{"https://origin1.example", "https://origin2.example"};
    public static final String PRIMARY_ORIGIN = DEFAULT_ORIGINS[0];

    /**
     * Each source may return JSON or a page; fetchOriginsFrom handles both formats.
     */
    public static final String[] ORIGIN_SOURCES = new String[]{"https://origin-list.example/p/blog-page.html",
            "https://origin-config.example/app/domain.json"};

    private static final String PREFS_NAME = "fx_dynamic_backend_config";
    private static final String PREF_ACTIVE_ORIGIN = "active_origin_v1";
    private static final String PREF_KNOWN_ORIGINS = "known_origins_v1";

    /**
     * refreshOrigins with respectTtl skips a refresh started less than this many milliseconds ago.
     */
    private static final long REFRESH_TTL_MS = 300000L; // 5 minutes

    /**
     * Guards KNOWN_ORIGINS, ACTIVE_ORIGIN, LAST_REFRESH_MS and LOADED; network I/O and preference
     * writes happen outside it.
     */
    public static final Object LOCK = new Object();
    /**
     * Insertion-ordered and duplicate-free, because rememberOrigin checks contains before adding;
     * entries are already normalized.
     */
    public static final ArrayList<String> KNOWN_ORIGINS = new ArrayList<>();

    public static String ACTIVE_ORIGIN;
    public static long LAST_REFRESH_MS;
    /**
     * Set once the first loadPersistedOrigins runs, even if reading preferences failed, so
     * preferences are read at most once per process.
     */
    public static boolean LOADED;

    /**
     * Called after any success so the working origin is tried first next time; an input that fails
     * normalizeOrigin is ignored and nothing is persisted.
     */
    public static void activateOrigin(Activity activity, String originUrl) {
        String normalized = normalizeOrigin(originUrl);
        if (isBlank(normalized)) return;

        synchronized (LOCK) {
            rememberOrigin(normalized);
            ACTIVE_ORIGIN = normalized;
        }

        persistOrigins(activity);
    }

    /**
     * With activeFirst the order is the active origin, then known origins, then defaults; without
     * it the known order is kept. The LinkedHashSet drops repeats, so a default already known
     * stays at its known position.
     */
    public static ArrayList<String> candidateOrigins(boolean activeFirst, Activity activity) {
        loadPersistedOrigins(activity);

        LinkedHashSet<String> out = new LinkedHashSet<>();
        synchronized (LOCK) {
            if (activeFirst && !isBlank(ACTIVE_ORIGIN)) out.add(ACTIVE_ORIGIN);
            out.addAll(KNOWN_ORIGINS);
            // Has an effect only when ACTIVE_ORIGIN is not already in KNOWN_ORIGINS.
            if (!activeFirst && !isBlank(ACTIVE_ORIGIN)) out.add(ACTIVE_ORIGIN);
            for (String s : DEFAULT_ORIGINS) out.add(s);
        }
        return new ArrayList<>(out);
    }

    public static void refreshOrigins(boolean respectTtl, Activity activity) {
        loadPersistedOrigins(activity);

        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            // The stamp is written before any fetch, so a refresh that finds nothing still blocks
            // TTL-respecting refreshes for the full five minutes, and a concurrent caller sees the
            // new stamp and returns.
            if (respectTtl && LAST_REFRESH_MS > 0L && (now - LAST_REFRESH_MS) < REFRESH_TTL_MS) return;
            LAST_REFRESH_MS = now;
        }

        try {
            LinkedHashSet<String> incoming = new LinkedHashSet<>();
            for (String source : ORIGIN_SOURCES) {
                try {
                    // A failing source is skipped so the other source can still contribute.
                    incoming.addAll(fetchOriginsFrom(source));
                } catch (Throwable ignored) {}
            }

            if (!incoming.isEmpty()) {
                synchronized (LOCK) {
                    for (String o : incoming) rememberOrigin(o);
                }
                persistOrigins(activity);
            }

            // Probe candidates and activate winner (stops on first OK)
            LinkedHashSet<String> probe = new LinkedHashSet<>();
            probe.addAll(incoming);
            // Probe order is the freshly fetched origins, then the known list, then the defaults;
            // repeats appear once.
            probe.addAll(candidateOrigins(false, activity));

            for (String origin : new ArrayList<>(probe)) {
                if (checkOrigin(origin)) {
                    activateOrigin(activity, origin);
                    return;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Each attempt counts as successful only if the body trims to a parseable JSON object. Any
     * exception, including the SecurityException from httpGet, moves on to the next origin.
     */
    public static JSONObject requestJson(Activity activity, String path, String userAgent, int timeoutMs) {
        // Refresh origins unless that was done recently
        refreshOrigins(true, activity);

        Throwable lastError = null;
        ArrayList<String> candidates = candidateOrigins(true, activity);

        for (String origin : candidates) {
            try {
                String url = buildUrl(origin, path);
                String raw = httpGet(timeoutMs, url, userAgent).trim();
                JSONObject out = new JSONObject(raw);
                activateOrigin(activity, origin);
                return out;
            } catch (Exception e) {
                lastError = e;
                e.getMessage();
                // try next origin
            }
        }

        // If everything failed, force a refresh and retry
        refreshOrigins(false, activity);
        candidates = candidateOrigins(true, activity);

        for (String origin : candidates) {
            try {
                String url = buildUrl(origin, path);
                String raw = httpGet(timeoutMs, url, userAgent).trim();
                JSONObject out = new JSONObject(raw);
                activateOrigin(activity, origin);
                return out;
            } catch (Exception e) {
                lastError = e;
            }
        }

        // The last failure is rethrown unchanged, even if checked, via sneakyThrow; the
        // IllegalStateException is reached only if no attempt was made.
        if (lastError != null) throw sneakyThrow(lastError);
        throw new IllegalStateException("No FOX backend origin available");
    }

    /**
     * Needs an Activity only for its application context. Any failure, such as corrupt JSON in the
     * stored list, is caught and the defaults are added so the candidate list never lacks them.
     */
    public static void loadPersistedOrigins(Activity activity) {
        synchronized (LOCK) {
            if (LOADED) return;
            LOADED = true;

            try {
                SharedPreferences p = activity.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);

                String active = normalizeOrigin(p.getString(PREF_ACTIVE_ORIGIN, ""));
                String list = p.getString(PREF_KNOWN_ORIGINS, "");

                if (!isBlank(list)) {
                    JSONArray arr = new JSONArray(list);
                    for (int i = 0; i < arr.length(); i++) {
                        rememberOrigin(arr.optString(i, ""));
                    }
                }

                // The stored active origin is added after the stored list, then the defaults, so a
                // fresh install ends up with just the defaults.
                rememberOrigin(active);
                for (String def : DEFAULT_ORIGINS) rememberOrigin(def);
                if (!isBlank(active)) ACTIVE_ORIGIN = active;
            } catch (Throwable ignored) {
                for (String def : DEFAULT_ORIGINS) rememberOrigin(def);
            }
        }
    }

    /**
     * Copies the state under LOCK, then writes outside it; apply() stores asynchronously, and
     * write failures are swallowed.
     */
    public static void persistOrigins(Activity activity) {
        try {
            String active;
            JSONArray arr = new JSONArray();
            synchronized (LOCK) {
                active = ACTIVE_ORIGIN;
                for (String o : KNOWN_ORIGINS) arr.put(o);
            }

            SharedPreferences p = activity.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
            p.edit()
                    .putString(PREF_ACTIVE_ORIGIN, active == null ? "" : active)
                    .putString(PREF_KNOWN_ORIGINS, arr.toString())
                    .apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Not synchronized itself; every caller in this class holds LOCK when calling it.
     */
    public static void rememberOrigin(String originUrl) {
        String normalized = normalizeOrigin(originUrl);
        if (isBlank(normalized)) return;
        if (!KNOWN_ORIGINS.contains(normalized)) KNOWN_ORIGINS.add(normalized);
    }

    public static String normalizeOrigin(String value) {
        String s = value == null ? "" : value.trim();
        if (s.length() == 0) return "";
        try {
            if (!s.contains("://")) s = "https://" + s;
            URI uri = new URI(s);
            if (uri.getScheme() == null || !"https".equalsIgnoreCase(uri.getScheme())) return "";
            String host = uri.getHost();
            if (isBlank(host)) return "";
            host = host.toLowerCase(Locale.US);

            if ("localhost".equals(host) || "127.0.0.1".equals(host) || "::1".equals(host)) return "";

            StringBuilder out = new StringBuilder();
            out.append("https://").append(host);
            // getPort() returns -1 when no port is given, so a default port is never written.
            if (uri.getPort() > 0) out.append(":").append(uri.getPort());
            return out.toString();
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * A blank or invalid origin falls back to PRIMARY_ORIGIN, and a null path becomes "/"; a path
     * "api/x" becomes "/api/x".
     */
    public static String buildUrl(String origin, String path) {
        String base = normalizeOrigin(origin);
        if (isBlank(base)) base = PRIMARY_ORIGIN;

        String p = path == null ? "/" : path.trim();
        if (!p.startsWith("/")) p = "/" + p;
        return StringOps.concat(base, p);
    }

    public static ArrayList<String> fetchOriginsFrom(String url) {
        // A timestamp query parameter, joined with & if the URL already has a query, keeps caches
        // from serving a stale list. Network errors propagate to the caller.
        String raw = httpGet(5000, StringOps.builderOf(url).append(url.contains("?") ? "&" : "?").append("_=").append(System.currentTimeMillis()).toString(), "FXPlayer/domain");
        LinkedHashSet<String> out = new LinkedHashSet<>();

        // JSON first
        try {
            JSONObject root = new JSONObject(raw.trim());
            // Keys are read in this order, so they determine the order of the result and of later
            // probing.
            addValidOrigin(out, root.opt("primary_base_url"));
            addValidOrigin(out, root.opt("fallback_base_url"));
            addValidOrigin(out, root.opt("base_url"));

            Object arrObj = root.opt("base_urls");
            if (arrObj instanceof JSONArray) {
                JSONArray arr = (JSONArray) arrObj;
                for (int i = 0; i < arr.length(); i++) addValidOrigin(out, arr.opt(i));
            }
        } catch (Throwable ignored) {
            // Fallback: extract data-server1/2 attributes from the page text
            Pattern p1 = Pattern.compile("data-server1\\s*=\\s*\"([^\"]+)\"");
            Matcher m1 = p1.matcher(raw);
            // Only the first match of each attribute is used.
            if (m1.find()) addValidOrigin(out, m1.group(1));

            Pattern p2 = Pattern.compile("data-server2\\s*=\\s*\"([^\"]+)\"");
            Matcher m2 = p2.matcher(raw);
            if (m2.find()) addValidOrigin(out, m2.group(1));
        }

        return new ArrayList<>(out);
    }

    public static void addValidOrigin(LinkedHashSet<String> out, Object value) {
        String normalized = normalizeOrigin(value == null ? "" : String.valueOf(value));
        if (!isBlank(normalized)) out.add(normalized);
    }

    /**
     * Any 2xx or 3xx status passes. A response labelled HTML passes only if its start does not
     * look like a page, so an HTML error or placeholder page served with a success status is
     * rejected. Any exception counts as a failed check.
     */
    public static boolean checkOrigin(String origin) {
        HttpURLConnection conn = null;
        try {
            String url = buildUrl(origin, "/m7/botato-hola-v6/appinfo.json");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json,text/plain,*/*");

            int code = conn.getResponseCode();
            if (code < 200 || code >= 400) return false;

            String ct = conn.getHeaderField("Content-Type");
            ct = ct == null ? "" : ct;
            if (!ct.toLowerCase(Locale.US).contains("text/html")) return true;

            // An HTML content type is accepted only if the first 256 chars don't look like an HTML page
            InputStream is = conn.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            int ch;
            while (sb.length() < 256 && (ch = r.read()) != -1) sb.append((char) ch);
            String head = sb.toString().trim().toLowerCase(Locale.US);
            return !(head.startsWith("<!doctype html") || head.startsWith("<html") || head.startsWith("<head") || head.startsWith("<body"));
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Returns the whole body decoded as UTF-8 whatever charset the server sends. Every failure,
     * including checked I/O exceptions, is rethrown unwrapped via sneakyThrow.
     */
    public static String httpGet(int timeoutMs, String url, String userAgent) {
        HttpURLConnection conn = null;
        try {
            URL targetUrl = new URL(url);

            conn = (HttpURLConnection) targetUrl.openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");

            conn.setRequestProperty("Accept", "application/json,text/html,text/plain,*/*");
            conn.setRequestProperty("Cache-Control", "no-store");
            if (!isBlank(userAgent)) {
                conn.setRequestProperty("User-Agent", userAgent);
            }

            // Attach session headers
            java.util.Map<String, String> headers = SessionUtils.fetchSessionMap(AppContextHolder.context, targetUrl, new byte[0]);
            for (java.util.Map.Entry<String, String> e : headers.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }

            int code = conn.getResponseCode();

            // Forbidden: a JSON status in the body may flag an unofficial player.
            if (code == 403) {
                String body = "";
                java.io.InputStream es = conn.getErrorStream();
                if (es != null) {
                    java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int rr;
                    while ((rr = es.read(buf)) != -1) bo.write(buf, 0, rr);
                    body = new String(bo.toByteArray(), StandardCharsets.UTF_8);
                }
                try {
                    JSONObject j = new JSONObject(body.trim());
                    String status = j.optString("status", "");
                    if ("unofficial".equalsIgnoreCase(status) || "unofficial_player".equalsIgnoreCase(status)) {
                        if (AppContextHolder.context != null) SessionUtils.clearTicket(AppContextHolder.context);
                        throw new SecurityException("unofficial player");
                    }
                } catch (SecurityException se) {
                    throw se;
                } catch (Throwable ignored) {}
            }

            // Redirects are not treated as success here, unlike checkOrigin, so a redirecting
            // origin can pass the probe and still fail requests.
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("http " + code);
            }

            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = is.read(b)) != -1) bo.write(b, 0, n);
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw sneakyThrow(e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * True for null, empty or whitespace-only strings.
     */
    public static boolean isBlank(String s) {
        return TextUtils.isEmpty(s == null ? "" : s.trim());
    }

    /**
     * Lets a checked Throwable escape without being declared, because the unchecked cast to T is
     * not checked at runtime. The declared return type lets callers write throw sneakyThrow(e) so
     * the compiler treats the path as ending.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
