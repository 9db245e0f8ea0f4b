package com.briberix.playmugoiki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part that a device does and Robolectric does not: it creates each service on first
 * use, hands the bound services' binders to bindService, delivers every started intent to its
 * service's onStartCommand, and idles the loopers and AsyncTasks until the app is quiet.
 */
final class AppHost {

    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static final AtomicInteger tasksRunning = new AtomicInteger();
    private static ExecutorService taskPool;
    private static int startId;

    private AppHost() {
    }

    /** Launches the manifest's launcher activity through the application and settles. */
    static ActivityController<Audio607989> start() {
        prepare();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio607989> controller = Robolectric.buildActivity(Audio607989.class, launch);
        controller.setup();
        settle();
        return controller;
    }

    /**
     * Resets the host for a new test: bound services are created and registered for bindService,
     * AsyncTasks run on a pool the host can wait for, and every media source decodes as 10 s long.
     */
    static void prepare() {
        services.clear();
        // Robolectric keeps static state between tests: the broadcast manager and the cache
        // registry start anew.
        dropLeftoverReceivers();
        clearStatic(AudioCacheService.class, "cacheMaps");
        taskPool = Executors.newCachedThreadPool();
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(final Runnable command) {
                tasksRunning.incrementAndGet();
                taskPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            command.run();
                        } finally {
                            tasksRunning.decrementAndGet();
                        }
                    }
                });
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(10000, 0);
            }
        });
        service(AudioService.class);
        service(AudioCacheService.class);
    }

    /** The host's instance of a service, created (and made bindable) on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
            Application app = RuntimeEnvironment.getApplication();
            IBinder binder = service.onBind(new Intent(app, cls));
            // bindService finds a binder by the intent's action and component
            for (String action : new String[] { null, "com.briberix.playmugoiki.audio.action.START",
                    "com.briberix.playmugoiki.audio.action.PLAY" }) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(action, null, app, cls), new ComponentName(app, cls), binder);
            }
        }
        return (T) service;
    }

    /** Runs started services, loopers and tasks until nothing is left to do. */
    static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        int quietRounds = 0;
        for (int round = 0; round < 2000 && quietRounds < 3; round++) {
            boolean worked = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                worked = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            if (tasksRunning.get() > 0) {
                worked = true;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                worked = true;
            }
            quietRounds = worked ? 0 : quietRounds + 1;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper's clock (the player's position moves). */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /**
     * LocalBroadcastManager is a singleton that outlives a test: the receivers that earlier tests'
     * activities and services left on it would answer this test's broadcasts too.
     */
    static void dropLeftoverReceivers() {
        clearStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
    }

    private static void clearStatic(Class<?> cls, String field) {
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        // Robolectric lists the intents of bindService among the started ones; a device starts
        // nothing for a bind, so the activity's two bind-only intents are not delivered.
        Application app = RuntimeEnvironment.getApplication();
        Intent.FilterComparison key = new Intent.FilterComparison(intent);
        if (component == null
                || key.equals(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)))
                || key.equals(new Intent.FilterComparison(new Intent(
                        "com.briberix.playmugoiki.audio.action.START", null, app, AudioService.class)))) {
            return;
        }
        try {
            Class<? extends Service> cls =
                    Class.forName(component.getClassName()).asSubclass(Service.class);
            service(cls).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
