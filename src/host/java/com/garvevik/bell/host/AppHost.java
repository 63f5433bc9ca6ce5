package com.garvevik.bell.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.garvevik.bell.Audio75010;
import com.garvevik.bell.AudioCacheService;
import com.garvevik.bell.SoundboardService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Android system's part for the app under Robolectric, shared by the start and the tests:
 * it creates each real service once, hands the bound services' binders to Robolectric's bind
 * hook, delivers every intent passed to startService to its service, and runs the main looper.
 * It also tells Robolectric's media player that every data source plays for a second.
 */
public class AppHost {

    /**
     * Only the main looper is run by pump; the worker threads of IntentServices run on their own.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /** The screen that launch started last. */
    public ActivityController<Audio75010> screen;
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private int startId;

    public AppHost() {
        // A duration of 1000 ms and a preparation delay of 0, so a prepared track never waits on a
        // clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Done in the constructor, before any screen is launched, so the screen's bindService
        // calls find these binders.
        bindServices();
    }

    /**
     * The running instance of a service, created on first use.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // onCreate runs once here; later calls return this cached instance until destroy
            // removes it.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T)service;
    }

    /**
     * Stops a service as the system does when it is no longer used; the next use creates it anew.
     */
    public void destroy(Class<? extends Service> cls) {
        Service service = services.remove(cls);
        if (service != null) {
            // Only onDestroy is called; dropping the entry first makes the next service() call
            // build a fresh instance.
            service.onDestroy();
        }
    }

    /**
     * The screen binds the audio service with several intents, the cache service with one.
     */
    private void bindServices() {
        // Registered by component, so every intent naming the audio service binds to this binder
        // whatever its action.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, SoundboardService.class),
            service(SoundboardService.class).onBind(new Intent(app, SoundboardService.class)));
        // The cache service is registered for this one intent only.
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            cache, cache.getComponent(), service(AudioCacheService.class).onBind(cache));
    }

    /**
     * Robolectric records the intents passed to bindService among the started ones. The screen
     * binds with intents that it never starts (the audio service's START, the cache service's
     * plain intent) and with the very intent that it has just started; those are not delivered.
     */
    private static boolean isBindOnly(Intent intent, Intent previous) {
        // The same Intent object returned twice in a row was recorded once by startService and
        // once by bindService.
        return intent == previous
            || "com.garvevik.bell.soundboard.action.START".equals(intent.getAction())
            || (intent.getAction() == null
                && AudioCacheService.class.getName().equals(intent.getComponent().getClassName()));
    }

    /**
     * Delivers the started intents and runs the main looper's due work until neither is left.
     */
    public void pump() {
        Intent intent = null;
        Intent previous;
        do {
            // The looper is idled first, so work it runs can start services that this pass then
            // delivers.
            shadowOf(Looper.getMainLooper()).idle();
            previous = intent;
            intent = shadowOf(app).getNextStartedService();
            if (intent != null && !isBindOnly(intent, previous)) {
                try {
                    Class<? extends Service> cls =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // startId counts across all services and starts at 1.
                    service(cls).onStartCommand(intent, 0, ++startId);
                }
                catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        } while (intent != null);
    }

    /**
     * Pumps until the condition holds, waiting for work on other threads; fails after 10 s.
     */
    public void runUntil(BooleanSupplier done) {
        // A wall-clock deadline, because the worker threads run in real time and not on
        // Robolectric's clock.
        final long end = System.currentTimeMillis() + 10000;
        pump();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // Sleeping gives the worker threads time to post their results to the main looper.
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            pump();
        }
    }

    /**
     * Starts the screen as the launcher does and waits until its list is filled.
     */
    public Audio75010 launch() {
        screen = Robolectric.buildActivity(Audio75010.class).setup();
        final Audio75010 activity = screen.get();
        // A filled list is the sign that loading has finished.
        runUntil(() -> activity.getListAdapter() != null && activity.getListAdapter().getCount() > 0);
        return activity;
    }
}
