/*
 * A JUnit rule that plays the Android runtime for the app's services in Robolectric tests. The
 * constructor subscribes one local receiver to the cache and playlist actions, and that receiver
 * feeds the shared broadcasts list and the onBroadcast hook. start and await both drive runUntil,
 * which repeatedly idles the main looper, hands each queued service start to deliver, and polls a
 * condition. deliver keeps one controller per service class, and after tears everything down.
 */
package com.meltadex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does Android's part for the app's services under Robolectric: starts each service that is asked
 * to start, as its manifest declares it, one instance a service; runs the main looper, so that
 * local broadcasts are delivered; and records every broadcast that the app sends out. As a rule
 * of a test, it destroys the services after the test: LocalBroadcastManager is one for all tests,
 * and a service left over would take the next test's broadcasts too.
 */
class ServiceHost extends ExternalResource
{
    /**
     * Prefixes only: a full action is a prefix plus a name from the constructor, such as CACHE +
     * "LOADED".
     */
    static final String CACHE = "com.meltadex.app.AudioCache.broadcast.";
    static final String PLAYLIST = PlaylistManager.getActionPrefix() + "broadcast.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in arrival order, so find returns the earliest broadcast of a repeated action.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by the class name from the manifest's service info, which start and service then look
     * up by the intent component's class name.
     */
    final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Pre-incremented in deliver, so the first start gets id 1, the next 2, and so on across all
     * services.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            // Recorded before the hook runs, so an override already finds this intent in
            // broadcasts.
            onBroadcast(intent);
        }
    };

    ServiceHost()
    {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "LOADED",
                "SAVED", "CANCELLED", "DELETED", "STATUS_CHANGE", "ERROR"})
            filter.addAction(CACHE + name);
        // ERROR appears in both lists, but the different prefixes keep the two actions distinct.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PLAYLIST + name);
        // An intent matches only if the filter holds all of its categories, so this admits
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @Override
    protected void after()
    {
        // Unregistered first, so broadcasts sent from onDestroy are not recorded.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : services.values())
            controller.destroy();
    }

    /**
     * Empty by default, for overrides; it runs inside the looper idle in runUntil.
     */
    void onBroadcast(Intent intent)
    {
    }

    /** Asks for the service as a component of the app does, then runs until it has started. */
    Service start(Intent intent)
    {
        app.startService(intent);
        // The intent must name an explicit component, or getComponent returns null here.
        runUntil(() -> services.containsKey(intent.getComponent().getClassName()));
        return service(intent.getComponent().getClassName());
    }

    Service service(String className)
    {
        return (Service) services.get(className).get();
    }

    /** The first broadcast of that action (the full name), once it has come. */
    Intent await(String action)
    {
        runUntil(() -> find(action) != null);
        return find(action);
    }

    Intent find(String action)
    {
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(action))
                return intent;
        return null;
    }

    void runUntil(BooleanSupplier done)
    {
        // Counted, not timed: a test may run the app on Robolectric's paused clock
        for (int round = 0; ; round++) {
            // Broadcasts posted while delivering a start are run by the next round's idle.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null)
                deliver(intent);
            if (done.getAsBoolean())
                return;
            // After 2001 failed checks, at least about ten seconds of 5 ms sleeps.
            if (round == 2000)
                throw new AssertionError("timed out; broadcasts: " + broadcasts);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent)
    {
        try {
            // Throws for a service that the manifest does not declare, as Android refuses it.
            String name = app.getPackageManager().getServiceInfo(intent.getComponent(), 0).name;
            ServiceController<?> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            // withIntent is applied again on every start, so a reused controller receives the new
            // intent.
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
