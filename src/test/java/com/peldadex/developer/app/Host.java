package com.peldadex.developer.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Robolectric leaves to its caller: each intent started for one of the given
 * services is delivered to the real service; intents for other services are kept for the test.
 */
final class Host {
    private final Application app;
    private final List<Class<?>> served = new ArrayList<>();
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    /**
     * Intents started for classes outside the served list, in the order they were started, left
     * for the test to inspect.
     */
    final List<Intent> others = new ArrayList<>();
    /** Action and class of the intents that only ever bind a service, never start it. */
    private final List<String> bindsOnly = new ArrayList<>();

    /** How long the host's media player takes each track to be. */
    static final int TRACK_MILLIS = 180000;

    /**
     * The app's services as the phone runs them: started intents reach the real services, a bind
     * of the audio or cache service gets the real service's binder, and the media player plays
     * every track as TRACK_MILLIS long.
     */
    @SuppressWarnings("unchecked")
    static Host forApp(Application app) {
        Host host = new Host(app, AudioService.class, AudioCacheService.class, AudioCacheLoader.class, AudioCacheSaver.class,
                AudioCacheUpdater.class, FileDownloader.class, SetRingtoneService.class,
                Audioplayer_1620224643_eff0d9562a_PlaylistManager.class, Audioplayer_1620227915_9f101546d2_PlaylistManager.class,
                Audioplayer_1620228414_4d302bded5_PlaylistManager.class, Audioplayer_1620229194_96f3be601b_PlaylistManager.class);
        // The screens bind the audio service with its START or PLAY action, the cache service with none.
        Intent[] binds = {new Intent(AudioService.ACTION_START, null, app, AudioService.class),
                new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class), new Intent(app, AudioCacheService.class)};
        for (Intent bind : binds) {
            // Only two services are ever bound here, so any component that is not AudioService is
            // taken to be the cache service.
            Class<?> bound = bind.getComponent().getClassName().equals(AudioService.class.getName()) ? AudioService.class : AudioCacheService.class;
            ServiceController<?> controller = host.running.get(bound);
            // The START and PLAY binds share one AudioService controller, so both binders and
            // later started intents reach the same instance.
            if (controller == null) {
                controller = Robolectric.buildService((Class<Service>) bound).create();
                host.with(controller);
            }
            // The binder comes from the real service's onBind for this exact intent, so a screen
            // binding with an equal intent receives it.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), controller.get().onBind(bind));
            // A PLAY intent is also started, not only bound, so it is kept off bindsOnly and run
            // still delivers it.
            if (!AudioService.ACTION_PLAY.equals(bind.getAction())) {
                // The key is action plus class name. The cache bind has a null action, which
                // concatenates as "null", so any action-less intent started for the cache service
                // is skipped in run.
                host.bindsOnly.add(bind.getAction() + bound.getName());
            }
        }
        // Every data source reports a duration of TRACK_MILLIS with no preparation delay. The
        // provider is static and applies to every player in the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        return host;
    }

    /** The local broadcasts of these actions, as they arrive on the main thread. */
    static List<Intent> listen(Application app, String... actions) {
        final List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    <T extends Service> T service(Class<T> type) {
        // Throws NullPointerException unless the service was already bound or started through this
        // host.
        return type.cast(running.get(type).get());
    }

    Host(Application app, Class<?>... services) {
        this.app = app;
        for (Class<?> service : services) {
            served.add(service);
        }
    }

    /** Started intents for this service go to this instance. */
    Host with(ServiceController<?> controller) {
        // Keyed by the instance's runtime class, which must equal the intent component's class for
        // run to find it.
        running.put(controller.get().getClass(), controller);
        return this;
    }

    /** Delivers started intents, and the main thread's work, until none is left. */
    @SuppressWarnings("unchecked")
    void run() throws ClassNotFoundException {
        // Idle first so work already posted to the main thread gets to start its services before
        // the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call removes one intent. Intents started during a delivery join the queue, so the
        // loop runs until none are left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Needs an explicit intent. A null component or a class not on the classpath makes
            // this throw.
            Class<?> target = Class.forName(intent.getComponent().getClassName());
            if (bindsOnly.contains(intent.getAction() + target.getName())) {
                // Robolectric lists a bind among the started services; the service was bound.
                continue;
            } else if (!served.contains(target)) {
                others.add(intent);
            } else if (IntentService.class.isAssignableFrom(target)) {
                // An IntentService gets a fresh instance for each intent. That instance handles it
                // synchronously, is destroyed, and is never kept in running.
                Robolectric.buildIntentService((Class<IntentService>) target, intent).create().handleIntent().destroy();
            } else {
                ServiceController<?> controller = running.get(target);
                if (controller == null) {
                    controller = Robolectric.buildService((Class<Service>) target).create();
                    running.put(target, controller);
                }
                controller.withIntent(intent).startCommand(0, 1);
            }
            // Idle after each delivery so broadcasts and posted work from that service happen
            // before the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
