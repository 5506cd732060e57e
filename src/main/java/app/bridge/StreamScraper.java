/*
 * Extracts a stream URL and request headers from a web page by running a script over it.
 * fetchStream downloads the page with the shared OkHttp client, then runScript runs a ScraperTask
 * on its own worker thread under a 14.5-second deadline and returns its ScrapeResult.
 * parseScrapeResult turns a script's return value (a JavaScript object, a JSON string or a "url
 * --headers=..." string) into a ScrapeResult. Every header, whatever its source, goes through
 * putHeader, which canonicalizes common names and drops empty or reserved entries. The installer
 * methods set up browser-like globals and a console in a Rhino scope.
 */
package app.bridge;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public abstract class StreamScraper {
    /**
     * Shared by every fetch: redirects are followed, connect and whole-call limits are 8 s and the
     * read limit is 10 s.
     */
    public static final OkHttpClient client;
    public static final ThreadLocal contextLocal = new ThreadLocal();
    public static final ThreadLocal scopeLocal = new ThreadLocal();
    public static final ThreadLocal resultLocal = new ThreadLocal();
    /**
     * Characters allowed in an HTTP header name token; parseHeaderString uses it to decide whether
     * the pipe-pair form applies.
     */
    public static final Pattern headerNamePattern = Pattern.compile("^[A-Za-z0-9!#$%&'*+.^_`|~-]+$");

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.followRedirects(true);
        builder.followSslRedirects(true);
        builder.connectTimeout(8L, TimeUnit.SECONDS);
        builder.readTimeout(10L, TimeUnit.SECONDS);
        // The whole-call timeout covers connecting and reading the body, so a request running past
        // 8 s in total fails even when no single read waits 10 s.
        builder.callTimeout(8L, TimeUnit.SECONDS);
        client = builder.build();
    }

    /**
     * Builds a new map by sending each entry through putHeader, so names come out canonicalized
     * and blank or reserved entries are dropped; the argument map is left unmodified and null
     * gives an empty map. Keys and values are cast to String, so other types throw
     * ClassCastException.
     */
    public static HashMap toHeaderMap(Map headers) {
        HashMap result = new HashMap();
        if (headers != null) {
            Iterator iterator = headers.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                putHeader(result, (String)entry.getKey(), (String)entry.getValue());
            }
        }

        return result;
    }

    /**
     * GETs pageUrl through client with the normalized headers, then runs the script on the page
     * (runScript). A reply that is not 2xx throws IOException. An empty script fetches nothing.
     */
    public static ScrapeResult fetchStream(Context context, String pageUrl, String script, HashMap headers) throws Exception {
        // Here runScript returns the page URL itself as the result, along with the normalized
        // headers.
        if (script.isEmpty()) {
            return runScript(context, pageUrl, "", script, headers);
        }
        Request.Builder builder = new Request.Builder().url(pageUrl);
        HashMap<String, String> requestHeaders = toHeaderMap((Map) headers);
        // header() replaces any earlier value for the same name, so each normalized name is sent
        // once.
        for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        String html;
        // try-with-resources closes the response and frees its connection whether the status check
        // throws or the body is read.
        try (Response response = client.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("page HTTP " + response.code());
            }
            ResponseBody body = response.body();
            // A missing body is treated as an empty page; string() reads the whole body into
            // memory.
            html = body != null ? body.string() : "";
        }
        // The caller's original headers map is passed on, not the normalized copy used for the
        // request.
        return runScript(context, pageUrl, html, script, headers);
    }

    /**
     * Runs the script on a fresh single-thread executor and waits at most 14500 ms for its
     * ScrapeResult. Scripts over 160000 characters are rejected before any thread is created. An
     * exception inside the task surfaces from get as ExecutionException; on timeout the task is
     * cancelled and a TimeoutException with a fixed message is thrown. The finally block shuts the
     * executor down in every case, which also interrupts a worker that is still running.
     */
    public static ScrapeResult runScript(final Context context, String pageUrl, String pageContent, String script, HashMap headers) throws InterruptedException, ExecutionException, TimeoutException {
        if (script.isEmpty()) {
            return new ScrapeResult(pageUrl, toHeaderMap((Map)headers));
        } else if (script.length() > 160000) {
            throw new IllegalArgumentException("script too large");
        } else {
            ExecutorService executor = Executors.newSingleThreadExecutor(new ScraperThreadFactory());
            final Future future = executor.submit(new ScraperTask(context, pageUrl, pageContent, script, headers, 0));

            try {
                return (ScrapeResult)future.get(14500L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // cancel(true) interrupts the worker thread so the script task gets a chance to
                // stop.
                future.cancel(true);
                throw new TimeoutException("scraper timeout");
            } finally {
                executor.shutdownNow();
            }
        }
    }

    /**
     * Returns the first argument that is neither null nor whitespace-only, trimmed, or "" when
     * there is none; for example (null, "  ", " a ") gives "a".
     */
    public static String firstNonBlank(String... values) {
        int count = values.length;
        int index = 0;

        while(index < count) {
            String value = values[index];
            if (value == null) {
                value = "";
            }

            if (!value.trim().isEmpty()) {
                return values[index].trim();
            }

            ++index;
        }

        return "";
    }

    /**
     * Reads one property and converts it with Rhino's toString, trimmed; a missing, undefined or
     * null property yields "".
     */
    public static String getStringProperty(String name, Scriptable scriptable) {
        Object property = ScriptableObject.getProperty(scriptable, name);
        return property != Scriptable.NOT_FOUND && property != Undefined.instance && property != null ? org.mozilla.javascript.Context.toString(property).trim() : "";
    }

    /**
     * Makes the scope resemble a browser global object: window, self and globalThis all refer to
     * the scope itself, and atob, btoa, setTimeout and clearTimeout are BrowserFunction instances
     * chosen by index 0 to 3. Any failure is swallowed, leaving whichever globals were set before
     * it.
     */
    public static void installBrowserGlobals(ScriptableObject scope) {
        try {
            ScriptableObject.putProperty(scope, "window", scope);
            ScriptableObject.putProperty(scope, "self", scope);
            ScriptableObject.putProperty(scope, "globalThis", scope);
            ScriptableObject.putProperty(scope, "atob", new BrowserFunction(0));
            ScriptableObject.putProperty(scope, "btoa", new BrowserFunction(1));
            ScriptableObject.putProperty(scope, "setTimeout", new BrowserFunction(2));
            ScriptableObject.putProperty(scope, "clearTimeout", new BrowserFunction(3));
        } catch (Throwable ignored) {
        }

    }

    /**
     * Adds a console object whose log, warn and error are ScriptFunction instances of kind 3, each
     * given its method name; unlike installBrowserGlobals, errors here propagate.
     */
    public static void installConsole(ScriptableObject scope) {
        ScriptableObject console = new ConsoleObject();
        console.put("log", console, new ScriptFunction(3, "log"));
        console.put("warn", console, new ScriptFunction(3, "warn"));
        console.put("error", console, new ScriptFunction(3, "error"));
        ScriptableObject.putProperty(scope, "console", console);
    }

    /**
     * True only when the value's Rhino string form, trimmed, is non-empty and is not the word
     * undefined or null in any case, so the JavaScript string "NULL" or "  " counts as no value; a
     * failed conversion also counts as none.
     */
    public static boolean hasValue(Object value) {
        if (value != null && value != Undefined.instance && value != Scriptable.NOT_FOUND) {
            String text;
            try {
                text = org.mozilla.javascript.Context.toString(value).trim();
            } catch (Throwable e) {
                return false;
            }

            if (!text.isEmpty() && !"undefined".equalsIgnoreCase(text) && !"null".equalsIgnoreCase(text)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Adds headers parsed from text, trying three forms in order: a JSON object, name|value pairs,
     * then name:value or name=value segments split on pipes and newlines. Null or blank text adds
     * nothing, and invalid JSON falls through to the later forms instead of failing.
     */
    public static void parseHeaderString(String text, HashMap headers) {
        if (text == null) {
            text = "";
        }

        text = text.trim();
        if (!text.isEmpty()) {
            try {
                // Only text wrapped in braces is tried as JSON; a parse error is swallowed below
                // and parsing goes on with the other forms.
                if (text.startsWith("{") && text.endsWith("}")) {
                    JSONObject json = new JSONObject(text);
                    Iterator keys = json.keys();

                    while(keys.hasNext()) {
                        String key = (String)keys.next();
                        putHeader(headers, key, json.optString(key, ""));
                    }

                    // A JSON object ends parsing even when it held no usable header.
                    return;
                }
            } catch (Throwable ignored) {
            }

            String[] parts;
            int index;
            boolean pairs;
            // "name|value|name|value" form, used only when every name token is a valid header name
            if (text.contains("|")) {
                // Limit -1 keeps trailing empty fields so the count stays accurate: "A|1|B|" gives
                // four parts, and B's empty value is dropped later by putHeader.
                parts = text.split("\\|", -1);
                // An odd count, as in "A|1|B", rules out the pair form.
                pairs = parts.length >= 2 && parts.length % 2 == 0;
                if (pairs) {
                    for(index = 0; index < parts.length; index += 2) {
                        String name = parts[index];
                        if (name == null) {
                            name = "";
                        }

                        name = name.trim();
                        // A name with ':' or '=' points to the name:value form; "Referer:
                        // r|Accept: x" splits into two parts, but its first name fails here.
                        if (name.isEmpty() || name.indexOf(58) >= 0 || name.indexOf(61) >= 0 || !headerNamePattern.matcher(name).matches()) {
                            pairs = false;
                            break;
                        }
                    }
                }

                if (pairs) {
                    index = 0;

                    while(true) {
                        int valueIndex = index + 1;
                        if (valueIndex >= parts.length) {
                            return;
                        }

                        // Example: "Referer|r|Accept|x" adds Referer=r and Accept=x.
                        putHeader(headers, parts[index], parts[valueIndex]);
                        index += 2;
                    }
                }
            }

            // otherwise one "name:value" or "name=value" entry per line or pipe-separated segment
            parts = text.split("[|\\n]");
            // The default split drops trailing empty segments; blank segments and segments with no
            // separator after position 0 are skipped.
            int count = parts.length;

            for(int i = 0; i < count; ++i) {
                String line = parts[i];
                if (line == null) {
                    line = "";
                }

                line = line.trim();
                if (!line.isEmpty()) {
                    int colon = line.indexOf(58);
                    int equals = line.indexOf(61);
                    int separator;
                    // With both separators present the earlier one wins, so "Cookie: a=b" splits
                    // at the colon into Cookie and "a=b"; with only one present, max picks it
                    // because the missing one is -1.
                    if (colon > 0 && equals > 0) {
                        separator = Math.min(colon, equals);
                    } else {
                        separator = Math.max(colon, equals);
                    }

                    // A separator at index 0, as in ":x", leaves no name, so the segment is
                    // ignored; the value keeps everything after the separator, including further
                    // colons.
                    if (separator > 0) {
                        String name = line.substring(0, separator);
                        int valueStart = separator + 1;
                        putHeader(headers, name, line.substring(valueStart));
                    }
                }
            }
        }
    }

    /**
     * Builds a ScrapeResult from a script's return value, starting from a normalized copy of
     * baseHeaders so returned headers add to or replace them. A JavaScript object that is not a
     * function is read by its properties; a value that fails hasValue gives an empty URL; anything
     * else is turned into text and read either as JSON or as a URL with an optional --headers=
     * suffix. Malformed braced text throws JSONException.
     */
    public static ScrapeResult parseScrapeResult(Object value, HashMap baseHeaders) throws JSONException {
        HashMap headers = toHeaderMap((Map)baseHeaders);
        if (value instanceof Scriptable && !(value instanceof Function)) {
            Scriptable scriptable = (Scriptable)value;
            // The URL is the first non-blank of url, link, src, m3u8, mpd, stream_url, file and
            // source, in that order; {src:' ', file:'f'} yields "f".
            String url = firstNonBlank(getStringProperty("url", scriptable), getStringProperty("link", scriptable), getStringProperty("src", scriptable), getStringProperty("m3u8", scriptable), getStringProperty("mpd", scriptable), getStringProperty("stream_url", scriptable), getStringProperty("file", scriptable), getStringProperty("source", scriptable));
            Object headersProperty = ScriptableObject.getProperty(scriptable, "headers");
            // A headers property that is not an object is ignored.
            if (headersProperty instanceof Scriptable) {
                Scriptable headerObject = (Scriptable)headersProperty;
                Object[] ids = headerObject.getIds();
                int count = ids.length;

                for(int i = 0; i < count; ++i) {
                    // Each id of the headers object becomes a header name; an undefined or null
                    // value becomes "" and is then dropped by putHeader.
                    String name = String.valueOf(ids[i]).trim();
                    Object property = ScriptableObject.getProperty(headerObject, name);
                    String headerValue;
                    if (property != null && property != Undefined.instance) {
                        headerValue = org.mozilla.javascript.Context.toString(property).trim();
                    } else {
                        headerValue = "";
                    }

                    putHeader(headers, name, headerValue);
                }
            }

            String limited = url;
            // URLs read from an object are capped at 16384 characters.
            if (url.length() > 16384) {
                limited = url.substring(0, 16384);
            }

            return new ScrapeResult(limited, headers);
        } else if (!hasValue(value)) {
            return new ScrapeResult("", headers);
        } else {
            String text = org.mozilla.javascript.Context.toString(value);
            String trimmed = text;
            // Text is cut to 16384 characters before trimming, so longer JSON text loses its
            // closing brace and is then handled as a plain URL.
            if (text.length() > 16384) {
                trimmed = text.substring(0, 16384);
            }

            trimmed = trimmed.trim();
            // Braced text is read with the same property order and header merging as the object
            // case.
            if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
                JSONObject json = new JSONObject(trimmed);
                String url = firstNonBlank(json.optString("url", ""), json.optString("link", ""), json.optString("src", ""), json.optString("m3u8", ""), json.optString("mpd", ""), json.optString("stream_url", ""), json.optString("file", ""), json.optString("source", ""));
                JSONObject headerJson = json.optJSONObject("headers");
                if (headerJson != null) {
                    Iterator keys = headerJson.keys();

                    while(keys.hasNext()) {
                        String key = (String)keys.next();
                        putHeader(headers, key, headerJson.optString(key, ""));
                    }
                }

                return new ScrapeResult(url.trim(), headers);
            } else {
                // "<url> --headers=<header string>"
                int headersIndex = trimmed.indexOf("--headers=");
                // The marker is 10 characters long, hence the +10: "u --headers=Referer:r" gives
                // the URL "u" and a Referer header r.
                if (headersIndex >= 0) {
                    String url = trimmed.substring(0, headersIndex).trim();
                    String headerText = trimmed.substring(headersIndex + 10).trim();
                    parseHeaderString(headerText, headers);
                    return new ScrapeResult(url, headers);
                } else {
                    return new ScrapeResult(trimmed, headers);
                }
            }
        }
    }

    /**
     * Adds one header after canonicalizing common names: useragent or user-agent becomes
     * User-Agent, referer or referrer becomes Referer, and origin, cookie and accept get
     * capitalized forms; other names keep their case. An entry is dropped if its name or value is
     * empty after trimming, if its name holds CR or LF, or if its name is encrypted, check_ip,
     * replace, rheaders, c, t or a in any case. A later put with the same key replaces the value,
     * but names that differ only in case stay separate keys.
     */
    public static void putHeader(HashMap headers, String name, String value) {
        if (name == null) {
            name = "";
        }

        name = name.trim();
        String lowerName = name.toLowerCase(Locale.US);
        if (!"useragent".equals(lowerName) && !"user-agent".equals(lowerName)) {
            if (!"referer".equals(lowerName) && !"referrer".equals(lowerName)) {
                if ("origin".equals(lowerName)) {
                    name = "Origin";
                } else if ("cookie".equals(lowerName)) {
                    name = "Cookie";
                } else if ("accept".equals(lowerName)) {
                    name = "Accept";
                }
            } else {
                name = "Referer";
            }
        } else {
            name = "User-Agent";
        }

        String trimmedValue = value;
        if (value == null) {
            trimmedValue = "";
        }

        trimmedValue = trimmedValue.trim();
        if (!name.isEmpty() && !trimmedValue.isEmpty()) {
            lowerName = name.toLowerCase(Locale.US);
            // Trimming removes only outer whitespace, so this test catches a line break inside a
            // name such as "X\nY".
            if (!lowerName.contains("\n") && !lowerName.contains("\r") && !"encrypted".equals(lowerName) && !"check_ip".equals(lowerName) && !"replace".equals(lowerName) && !"rheaders".equals(lowerName) && !"c".equals(lowerName) && !"t".equals(lowerName) && !"a".equals(lowerName)) {
                headers.put(name, trimmedValue);
            }
        }

    }
}
