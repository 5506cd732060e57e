package app.bridge;

import android.os.Build;

import java.lang.reflect.Method;

public abstract class ReflectionCache {
   /**
    * Fixed once from SDK_INT at class load. lookupDone and cachedMethod start as false and null.
    */
   public static final boolean isApi27OrHigher;
   public static boolean lookupDone;
   public static Method cachedMethod;

   static {
      boolean atLeast27;
      if (Build.VERSION.SDK_INT >= 27) {
         atLeast27 = true;
      } else {
         atLeast27 = false;
      }

      isApi27OrHigher = atLeast27;
   }
}
