package com.peldadex.developer.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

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
    final List<Intent> others = new ArrayList<>();

    Host(Application app, Class<?>... services) {
        this.app = app;
        for (Class<?> service : services) {
            served.add(service);
        }
    }

    /** Started intents for this service go to this instance. */
    Host with(ServiceController<?> controller) {
        running.put(controller.get().getClass(), controller);
        return this;
    }

    /** Delivers started intents, and the main thread's work, until none is left. */
    @SuppressWarnings("unchecked")
    void run() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> target = Class.forName(intent.getComponent().getClassName());
            if (!served.contains(target)) {
                others.add(intent);
            } else if (IntentService.class.isAssignableFrom(target)) {
                Robolectric.buildIntentService((Class<IntentService>) target, intent).create().handleIntent().destroy();
            } else {
                ServiceController<?> controller = running.get(target);
                if (controller == null) {
                    controller = Robolectric.buildService((Class<Service>) target).create();
                    running.put(target, controller);
                }
                controller.withIntent(intent).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
