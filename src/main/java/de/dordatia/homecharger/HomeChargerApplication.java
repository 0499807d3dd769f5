package de.dordatia.homecharger;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import de.dordatia.homecharger.network.WifiConnectionStatusReceiver;

/**
 * Application of the app. Keeps the application context for the classes that have no context
 * of their own (StateController, DAOs, services) and listens to Wi-Fi changes for the whole
 * process lifetime.
 */
public class HomeChargerApplication extends Application {

    private static Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();

        // Wi-Fi changes reach StateController through this receiver; a receiver declared in the
        // manifest gets no connectivity broadcasts on current Android versions.
        registerReceiver(new WifiConnectionStatusReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The application context; valid once the application has been created.
     */
    public static Context getApplicationContextGlobal() {
        return applicationContext;
    }
}
