/*
 * Static helpers that stand in for the system in Robolectric tests: they create AudioService and
 * AudioCacheService, register their binders so a screen's bindService connects to them, collect
 * the service starts the app asks for and run them by hand, and flush the main looper so
 * broadcasts and posted work land. Call bindServices, or startAudioScreen which calls it, before
 * starting a screen; the static fields then refer to the instances that screen is bound to.
 */
package com.galrimex.ya.syahidan.sholawat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the system does for the app under test: binds its services, runs the intents it starts and
 * delivers broadcasts.
 */
final class AppTestSupport {

    /**
     * Set by bindServices; tests call these instances directly, and deliverToAudioService needs
     * audioService set.
     */
    static AudioService audioService;
    static AudioCacheService cacheService;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs every task queued on the main looper now, which is when broadcasts and posted
        // callbacks reach their receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every track prepares at once and lasts two seconds. */
    static void knownTracks() {
        // MediaInfo takes the duration, 2000 ms, then the preparation delay, 0; the provider
        // ignores its source, so every track gets both.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** Creates the two services and binds them as the system would when the screen asks. */
    static void bindServices() {
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // The registered intent must match the one the screen binds with, action included; the
        // shadow then connects that bind to the binder given here.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.galrimex.ya.syahidan.sholawat.audio.action.START", null, app(), AudioService.class),
                new ComponentName(app(), AudioService.class), audioService.onBind(null));
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.galrimex.ya.syahidan.sholawat.AudioCache.action.START", null, app(), AudioCacheService.class),
                new ComponentName(app(), AudioCacheService.class), cacheService.onBind(null));
    }

    /** The audio screen, started with its services bound. */
    static ActivityController<Audio281937> startAudioScreen() {
        // Bindings must be registered before setup, because the screen binds its services while it
        // starts.
        bindServices();
        ActivityController<Audio281937> controller = Robolectric.buildActivity(Audio281937.class).setup();
        // Idling lets connection callbacks and broadcasts posted during start-up run before the
        // caller continues.
        idle();
        return controller;
    }

    /**
     * Starts already taken from the shadow but not yet asked for, kept across calls so a start for
     * another class is not lost.
     */
    private static final List<Intent> pending = new ArrayList<>();
    private static Application pendingApp;

    /**
     * The first service start the app asked for that goes to the given class, or null; others
     * stay. The bindings' START intents, which Robolectric lists too, are passed over.
     */
    static Intent nextStart(Class<? extends Service> service) {
        // A different Application means a new test, so starts left over from the previous one are
        // dropped.
        if (pendingApp != app()) {
            pending.clear();
            pendingApp = app();
        }
        Intent intent;
        // Drains every newly started intent into the queue in order, because the shadow hands each
        // one out only once.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // The null check comes first so an action-less start is queued instead of throwing.
            if (intent.getAction() == null || !intent.getAction().endsWith(".action.START")) {
                pending.add(intent);
            }
        }
        // Returns the oldest queued start for the class and leaves the rest for later calls.
        for (Iterator<Intent> it = pending.iterator(); it.hasNext(); ) {
            intent = it.next();
            if (intent.getComponent().getClassName().equals(service.getName())) {
                it.remove();
                return intent;
            }
        }
        return null;
    }

    /** Delivers the next start of the audio service to the bound instance. */
    static void deliverToAudioService() {
        // Flags 0 and start id 1 are passed on every delivery.
        audioService.onStartCommand(nextStart(AudioService.class), 0, 1);
        idle();
    }

    /** Runs an IntentService's work for one intent, as its worker thread would. */
    static <S extends IntentService> S handle(Class<S> service, Intent intent) {
        // onStartCommand is never called on this instance, so the work runs once, here, on the
        // test thread.
        S instance = Robolectric.buildService(service, intent).create().get();
        try {
            // onHandleIntent is protected, so reflection reaches it; getDeclaredMethod finds it
            // only when the given class itself declares it.
            Method work = service.getDeclaredMethod("onHandleIntent", Intent.class);
            work.setAccessible(true);
            work.invoke(instance, intent);
        } catch (ReflectiveOperationException e) {
            // A missing method, or work that throws, fails the test; a thrown exception arrives
            // wrapped in InvocationTargetException.
            throw new AssertionError(e);
        }
        // Idling delivers the broadcasts the work sent.
        idle();
        return instance;
    }

    /** Runs the next intent the app started for the given IntentService. */
    static <S extends IntentService> S handleNext(Class<S> service) {
        return handle(service, nextStart(service));
    }
}
