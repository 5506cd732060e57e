/*
 * Runs once when the process starts. It stores the application context and a main-thread handler
 * in static fields, installs a crash handler, starts the logger thread and initializes the ads
 * SDK. If AdManager has not yet begun fetching its config, it sends one Volley GET for the JSON
 * config. Success goes to AdConfigResponseListener and failure to a CallbackTask, both bound to
 * the AdManager singleton.
 */
package com.fx.player.media;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.MobileAds;

import callbacks.CallbackTask;

public class ApplicationLoader extends Application {

    public static volatile Context appContext;
    public static volatile Handler mainHandler;

    @Override
    public final void onCreate() {
        // Set before super.onCreate and before the crash handler is installed. A failure here is
        // swallowed, and the value is set again after super.onCreate.
        try {
            appContext = getApplicationContext();
        } catch (Throwable ignored) {}
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        // The logger thread may only be started once; if it is already running, app start stops
        // with an exception.
        if (AppLogger.running) {
            throw new IllegalStateException("Logger already running");
        }
        AppLogger.loggerThread.start();
        super.onCreate();
        if (appContext == null) {
            appContext = getApplicationContext();
        }
        mainHandler = new Handler(appContext.getMainLooper());

        // تهيئة مدير الإعلانات (AdManager)
        AdManager adManager = AdManager.getInstance();

        // طلب تهيئة AdMob SDK
        MobileAds.initialize(this, new AdInitListener());

        // This local variable hides the static field of the same name.
        Context appContext = getApplicationContext();

        // طلب ملف الإعدادات الديناميكي
        if (adManager.configState == 1) { // STATE_NOT_STARTED
            // Marked as loading before the request is queued, so a second check sees state 2 and
            // sends no second request.
            adManager.configState = 2; // STATE_LOADING

            RequestQueue requestQueue = Volley.newRequestQueue(appContext);

            JsonObjectRequest configRequest = new JsonObjectRequest(
                    Request.Method.GET,
                    "https://ads-config.example/m7/ads.json",
                    null,
                    new AdConfigResponseListener(13, adManager, appContext),
                    new CallbackTask(15, adManager)
            );

            requestQueue.add(configRequest);
        }
    }

}
