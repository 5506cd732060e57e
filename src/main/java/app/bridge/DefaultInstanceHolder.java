/*
 * Supplies two shared holders. getInstance returns the instance built in the static initializer.
 * getOrCreateInstance lazily builds a holder through CommonUtils.createDefaultInstanceHolder and
 * caches it. Both methods read InitMarker.instance first, so that class is initialized before
 * either result is handed out.
 */
package app.bridge;

import java.util.Collections;
import java.util.Map;

public final class DefaultInstanceHolder {
    public static final DefaultInstanceHolder emptyInstance;
    /**
     * Volatile so that a holder published by one thread is seen fully built by other threads on
     * the unlocked first read.
     */
    public static volatile DefaultInstanceHolder cachedInstance;

    public static DefaultInstanceHolder getInstance() {
        InitMarker marker = InitMarker.instance;  // forces InitMarker to be initialized
        return emptyInstance;
    }

    // Double-checked lazy creation of the shared instance.
    public static DefaultInstanceHolder getOrCreateInstance() {
        DefaultInstanceHolder saved = cachedInstance;
        if (saved == null) {
            synchronized (DefaultInstanceHolder.class) {
                saved = cachedInstance;
                if (saved == null) {
                    InitMarker marker = InitMarker.instance;  // forces InitMarker to be initialized
                    saved = CommonUtils.createDefaultInstanceHolder();
                    cachedInstance = saved;
                }
            }
        }
        return saved;
    }

    static {
        DefaultInstanceHolder instance = new DefaultInstanceHolder();
        Map map = Collections.EMPTY_MAP;
        emptyInstance = instance;
    }
}
