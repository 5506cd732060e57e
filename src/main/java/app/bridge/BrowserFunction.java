/*
 * Implements several browser globals with one Rhino function class, where kind picks the
 * behaviour. call dispatches on kind. The XMLHttpRequest kind builds its object in construct,
 * wiring open, send and setRequestHeader to ScriptFunction instances that all share the new
 * XhrObject.
 */
package app.bridge;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The browser functions a scraper script may call, chosen by kind: 0 atob, 1 btoa, 2 setTimeout,
 * 3 clearTimeout, 4 the XMLHttpRequest constructor. Strings cross base64 as Latin-1, one byte per
 * character, as in a browser.
 */
public final class BrowserFunction extends BaseFunction {
    public final int kind;
    /**
     * Kept per function object, so each setTimeout function counts its own ids starting from 1.
     */
    private int lastTimerId;

    public BrowserFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        switch (kind) {
            case 0:
                // For example, atob("aGk=") gives "hi". Input that is not valid base64 makes
                // Base64.decode throw IllegalArgumentException into the script run.
                return new String(Base64.decode(firstString(args), Base64.DEFAULT), StandardCharsets.ISO_8859_1);
            case 1:
                // For example, btoa("hi") gives "aGk=". Characters above U+00FF become '?' bytes,
                // and NO_WRAP keeps the output on a single line.
                return Base64.encodeToString(firstString(args).getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP);
            case 2:
                // The scrape is synchronous: the callback runs now, with the arguments after the delay.
                if (args.length > 0 && args[0] instanceof Function) {
                    Scriptable top = ScriptableObject.getTopLevelScope(scope);
                    // For example, setTimeout(f, 100, 'a', 'b') calls f('a', 'b') at once, with
                    // the top-level scope as this. The delay is ignored, and a string given as the
                    // first argument is never run.
                    Object[] callbackArgs = args.length > 2 ? Arrays.copyOfRange(args, 2, args.length) : new Object[0];
                    ((Function) args[0]).call(cx, top, top, callbackArgs);
                }
                return ++lastTimerId;
            case 3:
                // No timer is ever pending, because setTimeout has already run its callback.
                return Undefined.instance;
            default:
                // Calling XMLHttpRequest without new builds the same object as new does.
                return construct(cx, scope, args);
        }
    }

    private static String firstString(Object[] args) {
        // A missing argument is treated as the empty string, so atob() and btoa() both return "".
        return args.length > 0 ? Context.toString(args[0]) : "";
    }

    @Override
    public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
        switch (kind) {
            default:
                XhrObject xhr = new XhrObject();
                // Gives the new object the script's global scope as its parent before its methods
                // are attached.
                xhr.setParentScope(ScriptableObject.getTopLevelScope(scope));
                xhr.put("open", xhr, new ScriptFunction(0, xhr));
                xhr.put("send", xhr, new ScriptFunction(1, xhr));
                xhr.put("setRequestHeader", xhr, new ScriptFunction(2, xhr));
                return xhr;
        }
    }
}
