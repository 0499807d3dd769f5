package de.dordatia.homecharger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.WallboxStandIn;

/**
 * Does Android's part for the tests: Robolectric only records started services, so they are run
 * here the way the platform would, and the app's singletons are cleared between tests.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the wallbox stand-in on 127.0.0.1 after clearing what an earlier test left. */
    public static WallboxStandIn startStandIn(String... args) throws Exception {
        reset();
        return WallboxStandIn.start(args);
    }

    /** Clears the app's static singletons, the event bus and the local broadcasts, which outlive a test in Robolectric's sandbox. */
    public static void reset() throws Exception {
        for (String name : new String[]{"de.dordatia.homecharger.db.Database",
                "de.dordatia.homecharger.controller.StateController", "de.dordatia.homecharger.PreferencesManager",
                "de.dordatia.homecharger.ui.homescreen.HomeScreenFragment", "de.greenrobot.event.EventBus",
                "androidx.localbroadcastmanager.content.LocalBroadcastManager"}) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Runs every service that the app has started, in order, as the platform's worker thread would. */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Object service = Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().get();
            Method handle = findMethod(type, "onHandleIntent");
            handle.setAccessible(true);
            handle.invoke(service, intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs one unit of work of a JobIntentService on its own thread, as JobScheduler would. */
    public static Thread runJob(Class<? extends android.app.Service> type, Intent work) throws Exception {
        Object service = Robolectric.buildService(type, work).create().get();
        Method handle = findMethod(type, "onHandleWork");
        handle.setAccessible(true);
        Thread thread = new Thread(() -> {
            try {
                handle.invoke(service, work);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Idles the main looper, and runs started services, until the condition holds (at most 30 s). */
    public static void idleUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in time");
    }

    private static Method findMethod(Class<?> type, String name) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 1) {
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
