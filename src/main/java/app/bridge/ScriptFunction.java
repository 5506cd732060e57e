/*
 * A Rhino function whose behaviour is picked by the kind code. Kinds 0 to 2 treat the payload as
 * an XhrObject and record a method and URL, send a body, or store a header. Any other kind takes
 * the payload as a String. Each path returns Undefined to the script, and missing arguments fall
 * back to defaults rather than failing.
 */
package app.bridge;

import java.io.Serializable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public final class ScriptFunction extends BaseFunction {
    public final int kind;
    public final Serializable payload;

    public ScriptFunction(int kind, Serializable payload) {
        super();
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
        Object valueArg;
        String empty = "";
        Serializable payload = this.payload;
        switch (this.kind) {
            case 0:
                // Without arguments the method defaults to GET; a single argument " post " yields
                // method POST and a blank URL.
                Object methodArg = args != null && args.length > 0 ? args[0] : "GET";
                Object urlArg = empty;
                if (args != null && args.length > 1) {
                    urlArg = args[1];
                }

                XhrObject openRequest = (XhrObject) payload;
                // Context.toString applies JavaScript string conversion, so non-string arguments
                // are accepted; Locale.US keeps upper-casing independent of the device locale.
                String upperCaseMethod = Context.toString(methodArg).trim().toUpperCase(Locale.US);
                openRequest.method = upperCaseMethod;
                openRequest.url = Context.toString(urlArg).trim();
                // The ready state becomes 1 only after the method and URL are stored.
                openRequest.readyState = 1;
                return Undefined.instance;
            case 1:
                // Without a body argument, send receives Undefined rather than null.
                Object body = (args == null || args.length <= 0) ? org.mozilla.javascript.Undefined.instance : args[0];
                XhrObject sendRequest = (XhrObject) payload;
                try {
                    sendRequest.send(body);
                    return org.mozilla.javascript.Undefined.instance;
                } catch (Exception e) {
                    // Checked failures from send surface to the caller as RuntimeException.
                    throw new RuntimeException(e);
                }
            case 2:
                Object nameArg = (args == null || args.length <= 0) ? empty : args[0];
                if (args != null && args.length > 1) {
                    valueArg = args[1];
                } else {
                    valueArg = empty;
                }

                XhrObject headerRequest = (XhrObject) payload;
                String headerName = Context.toString(nameArg).trim();
                String headerValue = Context.toString(valueArg).trim();
                // A header is stored only when both the trimmed name and the trimmed value are
                // non-empty; a call with a blank value is silently ignored.
                if (!headerName.isEmpty() && !headerValue.isEmpty()) {
                    headerRequest.headers.put(headerName, headerValue);
                }
                return org.mozilla.javascript.Undefined.instance;
            default:
                // Does any work only while resultLocal yields an Android Context and at least one
                // argument was passed.
                if (((android.content.Context) StreamScraper.resultLocal.get()) != null && args != null && args.length > 0) {
                    // The built text and the converted arguments are not used any further.
                    new StringBuilder((String) payload);
                    int length = args.length;
                    int index = 0;
                    while (index < length) {
                        Object arg = args[index];
                        if (arg != null) {
                            Context.toString(arg);
                        }
                        index++;
                    }
                }

                return org.mozilla.javascript.Undefined.instance;
        }
    }
}
