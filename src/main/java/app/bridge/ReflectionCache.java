/*
 * Static holder for a cached reflective Method, a lookup-done flag and an API 27-or-higher check
 * computed once at class load.
 */
package app.bridge;

import android.os.Build;

import java.lang.reflect.Method;

public abstract class ReflectionCache {
   public static final boolean isApi27OrHigher;
   public static boolean lookupDone;
   public static Method cachedMethod;

   static {
      isApi27OrHigher = Build.VERSION.SDK_INT >= 27;
   }
}
