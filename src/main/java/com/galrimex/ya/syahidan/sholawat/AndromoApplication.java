package com.galrimex.ya.syahidan.sholawat;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.leakcanary.RefWatcher;

/**
 * Keeps static handles to the resources and the application context for code that has no Context
 * of its own.
 */
public class AndromoApplication extends AirBopApplication
{
    private static Resources resources;
    private static Context appContext;
    private RefWatcher watcher;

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

        watcher = RefWatcher.DISABLED;

        // Save resources
        resources = getResources();
        appContext = getApplicationContext();

        // Make sure the provider singletons are created
        // Reading the holder field triggers class initialization, which creates the singleton now.
        // Every later read returns the same instance.
        TrackingProvider trackingProvider = TrackingProvider.Holder.INSTANCE;

        // Setup analytics tracker
        FlurryAgent.setVersionName("5.0.12"); // Set the app version

        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withLogLevel(Log.VERBOSE) // Set the log level
                .withListener(new AnalyticsListener()) // Set the callback listener
                /*
                 * Used to start the agent with previously created configuration and API key
                 * */
                .build(this, "FLURRY_API_KEY");

        // Prepare ad helper
        AdHelper.initialize();

        // Make sure the other provider singletons are created
        SubsystemProvider subsystemProvider = SubsystemProvider.Holder.INSTANCE;
    }
}
