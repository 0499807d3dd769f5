package de.dordatia.homecharger.ui.homescreen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.dordatia.homecharger.AppTestSupport;
import de.dordatia.homecharger.PreferencesManager;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.enums.Action;
import de.dordatia.homecharger.enums.ApplicationModes;
import de.dordatia.homecharger.json.dto.ChargeDataChange;
import de.dordatia.homecharger.json.dto.GeneralConfigurationChange;
import de.dordatia.homecharger.network.WifiConnectionStatusReceiver;
import de.dordatia.homecharger.pairing.PairingUtils;
import de.dordatia.homecharger.ui.switchcontrol.SwitchControlFragment;
import de.dordatia.homecharger.ui.timecontrol.ConfigureTimesFragment;
import standin.WallboxStandIn;

/**
 * What the home and mode screen tests share: the stand-in stored as the paired wallbox (as pairing
 * leaves it), its state loaded the way the splash screen loads it, and a few view look-ups.
 */
public final class HomeFixture {
    public static final String IP = "127.0.0.1", PIN = "1234";

    private HomeFixture() {
    }

    /**
     * Starts the stand-in after clearing what earlier tests left: besides what AppTestSupport
     * clears, the fragments that the mode screens keep, as Robolectric never stops those activities.
     */
    public static WallboxStandIn startStandIn(String... args) throws Exception {
        for (Class<?> type : new Class<?>[]{ConfigureTimesFragment.class, SwitchControlFragment.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        WifiConnectionStatusReceiver.alertShown = false;
        return AppTestSupport.startStandIn(args);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Stores a paired wallbox; by default the stand-in (serial 123456, model 2.0). */
    public static WallboxDao.Entity store(String name) {
        return store(name, "2.0.23456");
    }

    public static WallboxDao.Entity store(String name, String devkey) {
        WallboxDao.Entity wallbox = new WallboxDao.Entity();
        wallbox.uuid = "uuid:" + name;
        wallbox.devkey = devkey;
        wallbox.ip = IP;
        wallbox.port = 25000;
        wallbox.name = name;
        wallbox.pin = PIN;
        wallbox.pin2 = "5678";
        new WallboxDao(app()).persistData(wallbox);
        return wallbox;
    }

    /** Wi-Fi on, the stand-in paired and in use, its state loaded. */
    public static WallboxDao.Entity pairAndLoad() {
        wifi(true);
        WallboxDao.Entity wallbox = store("Wallbox");
        PreferencesManager.getInstance(app()).setLastUsedWallboxDatabaseId(wallbox.getId());
        load();
        return wallbox;
    }

    /** Reads DevInfo and ChargeData into a fresh StateController, as SplashScreenActivity does. */
    public static void load() {
        StateController.getInstance(true).setGeneralConfiguration(PairingUtils.requestDevInfo(IP, PIN).devInfo);
        StateController.getInstance(false).setChargeData(PairingUtils.requestChargeData(IP, PIN).chargeData);
    }

    /** Puts the stand-in into a mode, as another client would. */
    public static void mode(ApplicationModes mode) {
        PairingUtils.postDeviceInfo(IP, PIN, new GeneralConfigurationChange(null, null, null, null, null, null, null, mode));
    }

    /** Starts a charge on the stand-in, as another client would. */
    public static void startCharging() {
        PairingUtils.postChargeData(IP, PIN, new ChargeDataChange(true, null, null, Action.Start, "00000000"));
    }

    public static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    public static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app(), type));
    }

    /**
     * The home screen pulses its top image without end while the car pauses (HCCP B...), so frames
     * do not run on their own but only as the clock moves ({@link #idle()}).
     */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ShadowChoreographer.setPaused(true);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Lets 50 ms pass on the main looper, frames included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** As AppTestSupport.idleUntil, with the clock moving so that frames run. */
    public static void idleUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            idle();
            AppTestSupport.runStartedServices();
            Thread.sleep(10);
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String string(int id, Object... args) {
        return app().getString(id, args);
    }
}
