/*
 * Adapts a stored Rhino function into a Callable that forwards every call to NativePromise. The
 * stored scope, function and thisArg are passed together with the caller's context, scope, this
 * object and arguments.
 */
package app.bridge;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativePromise;
import org.mozilla.javascript.Scriptable;

public final class PromiseHandler implements Callable {
    public final int mode;
    public final Scriptable scope;
    public final Callable function;
    public final Object thisArg;

    public PromiseHandler(Scriptable scriptable, Callable callable, Object obj, int mode) {
        this.mode = mode;
        this.scope = scriptable;
        this.function = callable;
        this.thisArg = obj;
    }

    @Override // org.mozilla.javascript.Callable
    public final Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Mode 0 routes to NativePromise.c. Every other mode value routes to NativePromise.m.
        switch (this.mode) {
            case 0:
                return NativePromise.c(this.scope, this.function, this.thisArg, cx, scope, thisObj, args);
            default:
                return NativePromise.m(this.scope, this.function, this.thisArg, cx, scope, thisObj, args);
        }
    }
}
