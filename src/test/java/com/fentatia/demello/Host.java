/*
 * Wires the fake React Native host together: one Robolectric activity, a ReactApplicationContext
 * whose JS side records what the modules emit, and the modules that the package builds, kept by
 * name. Tests drive the lifecycle and activity results through context, fetch modules with
 * payPal() and updater(), and use await for events that arrive later.
 */
package com.fentatia.demello;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Plays the React Native host: an activity, the context over the app, the JS side that keeps and prints
 *  each event as "name data", and the package's modules found by name. */
class Host {
    /**
     * Copy-on-write, so await can iterate over it while events are added from another thread; each
     * entry is the event name, a space and the data's toString.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * This lambda is the RCTDeviceEventEmitter that getJSModule gives the modules, so every emit
     * lands here.
     */
    final ReactApplicationContext context = new ReactApplicationContext(activity, (name, data) -> {
        System.out.println("event " + name + " " + data);
        events.add(name + " " + data);
    });
    final Map<String, NativeModule> modules = new HashMap<>();

    /** Asks the package for the modules, as the app does at each start. */
    Host() {
        for (NativeModule module : new RNModulesPackage().createNativeModules(context)) {
            // Keyed by getName, so a second module with the same name would replace the first.
            modules.put(module.getName(), module);
        }
    }

    RNPayPalManager payPal() {
        return (RNPayPalManager) modules.get("RNPayPalManager");
    }

    RNReUpUpdater updater() {
        return (RNReUpUpdater) modules.get("RNReUpUpdater");
    }

    /** Runs the main looper until an event that starts with the given text arrives, and returns it. */
    String await(String eventStart) throws InterruptedException {
        // Up to 1000 rounds of idle and a 10 ms sleep, about ten seconds of wall time, before
        // failing. Idling runs callbacks already due on the main looper, and the sleep leaves time
        // for work on other threads. The first event with the given prefix wins, old ones
        // included, so tests clear events before waiting again.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String event : events) {
                if (event.startsWith(eventStart)) {
                    return event;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + eventStart + " in " + events);
    }
}
