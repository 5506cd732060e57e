/*
 * Lazily creates one CacheStore per process under a lock on the single holder. The store is built
 * from the application context when one is available and from the given context otherwise.
 */
package app.bridge;

import android.content.Context;

public final class InstanceHolder {

    public static final InstanceHolder INSTANCE = new InstanceHolder();

    public CacheStore instance = null;

    public static CacheStore getInstance(Context context) {
        InstanceHolder holder = INSTANCE;
        // Locking the holder means concurrent first calls create only one store. Later calls
        // return that store whatever context they pass.
        synchronized (holder) {
            if (holder.instance == null) {
                Context appContext = context.getApplicationContext();
                if (appContext == null) {
                    appContext = context;
                }
                holder.instance = new CacheStore(appContext, 1);
            }

            return holder.instance;
        }
    }
}
