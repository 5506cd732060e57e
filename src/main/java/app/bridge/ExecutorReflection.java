package app.bridge;

import java.lang.reflect.Method;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public abstract class ExecutorReflection {

    public static final Method removeOnCancelMethod;

    static {
        // Stays null if the lookup throws, so callers must null-check before invoking.
        Method method = null;
        try {
            Class[] args = new Class[1];
            args[0] = boolean.class;
            method = ScheduledThreadPoolExecutor.class.getMethod(
                    "setRemoveOnCancelPolicy",
                    args);
        } catch (Throwable ignore) {
        }
        removeOnCancelMethod = method;
    }
}
