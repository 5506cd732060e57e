/*
 * Runs a scraper script in a Mozilla Rhino context and turns what it returns into a ScrapeResult.
 * Thread-local state in StreamScraper is set before the script runs and cleared in a finally
 * block. The context interprets ES6 with a 12-second deadline and a class shutter. Java host names
 * are removed from the scope, and browser-like globals are added. The script's entry function is
 * called with the page URL and HTML in several argument orders until one yields a value.
 */
package app.bridge;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Runs the job chosen by kind: 0 evaluates a scraper script and returns a ScrapeResult;
 * any other kind, the cut history cache, throws UnsupportedOperationException. What each
 * field holds depends on kind.
 */
public final class ScraperTask implements Callable<Object> {
    public final int kind;
    /**
     * For kind 0, the Android Context stored in resultLocal.
     */
    public final Object first;
    /**
     * For kind 0, the page URL passed to the script.
     */
    public final Object second;
    /**
     * For kind 0, the page HTML passed to the script.
     */
    public final Object third;
    /**
     * For kind 0, the script source.
     */
    public final Object fourth;
    /**
     * For kind 0, the header HashMap used both for contextLocal and for parsing the result.
     */
    public final Object fifth;

    public ScraperTask(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public final Object call() throws InterruptedException, ExecutionException, JSONException {
        switch (kind) {
            case 0: {
                String script = (String) fourth;
                HashMap headers = (HashMap) fifth;
                StreamScraper.contextLocal.set(StreamScraper.toHeaderMap(headers));
                // Clearing scopeLocal keeps a value left by earlier work on this thread from being
                // taken as this script's result.
                StreamScraper.scopeLocal.remove();
                Context androidContext = (Context) first;
                StreamScraper.resultLocal.set(androidContext);
                // The deadline is 12000 ms after the current time and is handed to
                // TimeoutContextFactory.
                long deadlineMillis = System.currentTimeMillis() + 12000L;
                org.mozilla.javascript.Context jsContext =
                        new TimeoutContextFactory(deadlineMillis).enterContext();
                try {
                    // Level -1 makes Rhino interpret the script instead of compiling it to Java
                    // bytecode.
                    jsContext.setOptimizationLevel(-1);
                    jsContext.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
                    jsContext.setClassShutter(new ClassShutterFilter(5));
                    // Each listed name is deleted from the scope as well; a failed deletion is
                    // ignored so the run carries on.
                    ScriptableObject scope = jsContext.initSafeStandardObjects();
                    for (String hostObject : new String[]{"Packages", "java", "javax", "org", "com", "android", "JavaAdapter", "importClass", "importPackage", "getClass"}) {
                        try {
                            ScriptableObject.deleteProperty(scope, hostObject);
                        } catch (Throwable ignored) {
                        }
                    }
                    StreamScraper.installConsole(scope);
                    StreamScraper.installBrowserGlobals(scope);
                    try {
                        ScriptableObject.putProperty(scope, "XMLHttpRequest", new BrowserFunction(4));
                    } catch (Throwable ignored) {
                    }
                    String pageUrl = (String) second;
                    String html = (String) third;
                    // HTML longer than 2,000,000 characters is cut to its first 2,000,000; shorter
                    // input passes unchanged.
                    String safeHtml = html.length() > 2000000 ? html.substring(0, 2000000) : html;
                    Object jsPageUrl = org.mozilla.javascript.Context.javaToJS(pageUrl, scope);
                    Object jsHtml = org.mozilla.javascript.Context.javaToJS(safeHtml, scope);
                    jsContext.evaluateString(scope, script, "dynamic_scraper.js", 1, null);
                    // The first of getLink, getLinks and extractLink that is a Function is used.
                    Object value = ScriptableObject.getProperty(scope, "getLink");
                    if (!(value instanceof Function)) {
                        value = ScriptableObject.getProperty(scope, "getLinks");
                    }
                    if (!(value instanceof Function)) {
                        value = ScriptableObject.getProperty(scope, "extractLink");
                    }
                    if (!(value instanceof Function)) {
                        throw new IllegalArgumentException("script must define getLink");
                    }
                    Function getLink = (Function) value;
                    // A case-insensitive mention of xmlhttprequest only decides that URL-first
                    // argument orders are tried before HTML-first ones.
                    boolean probablyXhr = script.toLowerCase(Locale.US).contains("xmlhttprequest");
                    Object result = Undefined.instance;
                    // Scripts differ in the argument order they expect; try each until one yields a value.
                    Object[][] argSets = probablyXhr ? new Object[][]{
                            new Object[]{jsPageUrl},
                            new Object[]{jsPageUrl, jsHtml},
                            new Object[]{jsHtml},
                            new Object[]{jsHtml, jsPageUrl},
                    } : new Object[][]{
                            new Object[]{jsHtml},
                            new Object[]{jsHtml, jsPageUrl},
                            new Object[]{jsPageUrl, jsHtml},
                            new Object[]{jsPageUrl},
                    };
                    // Each attempt clears scopeLocal; a call that returns no value can still
                    // succeed through a value stored in scopeLocal during the call. The loop stops
                    // at the first value, otherwise the last attempt's result is kept.
                    for (Object[] args : argSets) {
                        StreamScraper.scopeLocal.remove();
                        result = getLink.call(jsContext, scope, scope, args);
                        if (!StreamScraper.hasValue(result)) {
                            Object thisValue = StreamScraper.scopeLocal.get();
                            if (StreamScraper.hasValue(thisValue)) {
                                result = thisValue;
                            }
                        }
                        if (StreamScraper.hasValue(result)) {
                            break;
                        }
                    }
                    StreamScraper.hasValue(result);
                    // A parsed result with an empty url is turned into an IllegalStateException
                    // instead of being returned.
                    ScrapeResult parsed = StreamScraper.parseScrapeResult(result, headers);
                    if (!parsed.url.isEmpty()) {
                        return parsed;
                    }
                    throw new IllegalStateException("scraper returned empty url");
                } finally {
                    // Runs on success and on every exception, so later work on this thread sees
                    // none of this call's thread-local state and the entered context is exited.
                    StreamScraper.scopeLocal.remove();
                    StreamScraper.contextLocal.remove();
                    StreamScraper.resultLocal.remove();
                    org.mozilla.javascript.Context.exit();
                }
            }
            default: {
                throw new UnsupportedOperationException();
            }
        }
    }
}
