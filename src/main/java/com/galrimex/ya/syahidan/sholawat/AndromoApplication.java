package com.galrimex.ya.syahidan.sholawat;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

/**
 * Keeps static handles to the resources and the application context for code that has no Context
 * of its own.
 */
public class AndromoApplication extends AirBopApplication
{
    private static Resources resources;
    private static Context appContext;
    private a watcher;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext()
    {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);

        // Must run here, before onCreate, so classes in secondary dex files can be loaded once the
        // app starts creating components.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        watcher = a.a;

        // Save resources
        resources = getResources();
        appContext = getApplicationContext();

        // Make sure the provider singletons are created
        TrackingProvider provider1, provider2, provider3, provider4;

        // Reading the holder field triggers class initialization, which creates the singleton now.
        // Every later read returns the same instance.
        provider1 = TrackingProvider.Holder.INSTANCE;
        provider2 = TrackingProvider.Holder.INSTANCE;
        provider3 = TrackingProvider.Holder.INSTANCE;
        provider4 = TrackingProvider.Holder.INSTANCE;

        // Setup analytics tracker
        com.flurry.android.a.a("5.0.12"); // Set the app version

        com.flurry.android.a.a_2 flurryConfig = new com.flurry.android.a.a_2();
        flurryConfig.b = false;
        flurryConfig.c = 2; // Set the log level
        // The listener goes into a static field, so it applies to the agent as a whole and not
        // just to this config object.
        com.flurry.android.a.a_2.a = new AnalyticsListener(); // Set the callback listener
        /*
         * Used to start the agent with previously created configuration and API key
         * */
        com.flurry.android.a.a(com.flurry.android.a.a_2.a, flurryConfig.b, flurryConfig.c, flurryConfig.d,
                flurryConfig.e, flurryConfig.f, flurryConfig.g, flurryConfig.h, this, "FLURRY_API_KEY");

        // Prepare ad helper
        AdHelper.initialize();

        // Make sure the other provider singletons are created
        SubsystemProvider provider11, provider12;

        provider11 = SubsystemProvider.Holder.INSTANCE;
        provider12 = SubsystemProvider.Holder.INSTANCE;
    }
}
