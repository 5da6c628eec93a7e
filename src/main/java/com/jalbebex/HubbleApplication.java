/*
 * Runs once per process before any activity. It publishes the application context and a settings
 * store in static fields, then initialises analytics, registers its lifecycle callback, and
 * initialises P2pManager.
 */
package com.jalbebex;

import android.app.Application;
import android.content.Context;

import com.jalbebex.p2p.P2pManager;
import com.jalbebex.registration.AnalyticsController;

public class HubbleApplication extends Application {
    public static SecureConfig AppConfig;
    public static Context AppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext = getApplicationContext();
        // One settings store per process: classes keep it in static fields once loaded.
        if (AppConfig == null) {
            AppConfig = new SecureConfig(this);
        }
        AnalyticsController.init(this);
        registerActivityLifecycleCallbacks(AnalyticsController.getInstance().getLocalyticsLifecycleCallback());
        P2pManager.init(this);
    }
}
