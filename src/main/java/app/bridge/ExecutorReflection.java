/*
 * Looks up ScheduledThreadPoolExecutor.setRemoveOnCancelPolicy(boolean) once at class load and
 * exposes it as a Method, or null when the lookup throws.
 */
package app.bridge;

import java.lang.reflect.Method;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public abstract class ExecutorReflection {

    public static final Method removeOnCancelMethod;

    static {
        Method method = null;
        try {
            Class[] parameterTypes = new Class[1];
            parameterTypes[0] = boolean.class;
            method = ScheduledThreadPoolExecutor.class.getMethod(
                    "setRemoveOnCancelPolicy",
                    parameterTypes);
        } catch (Throwable ignore) {
        }
        // Assigned after the try so the final field is written exactly once, even on failure.
        removeOnCancelMethod = method;
    }
}
