/*
 * Listens for network-change broadcasts and passes the Wi-Fi connected or disconnected state on to
 * the StateController singleton.
 */
package de.dordatia.homecharger.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.enums.WifiConnectionState;

public class WifiConnectionStatusReceiver extends BroadcastReceiver {

    private static final String TAG = WifiConnectionStatusReceiver.class.getSimpleName();
    public static boolean connectionInterrupted = false;
    /**
     * Reset to false each time Wi-Fi reports CONNECTED.
     */
    public static boolean alertShown = false;
    /**
     * Method called when Android detects that a network has changed.
     * The ConnectivityManager tells whether the Wifi-connection is connected or disconnected.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        final ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Only the Wi-Fi network's state is read, whatever network the broadcast was about.
        final NetworkInfo wifi = connMgr
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);


            // Only the two settled states are acted on. Transitional states such as CONNECTING or
            // DISCONNECTING leave StateController untouched, so it hears only connected or
            // offline.
            if (wifi.getState() == NetworkInfo.State.CONNECTED || wifi.getState() == NetworkInfo.State.DISCONNECTED) {

                if (wifi.getState().equals(NetworkInfo.State.CONNECTED)) {

                    alertShown = false;
                    StateController.getInstance(false).handleCurrentWifiConnectionStateAfterNetworkStateChange(WifiConnectionState.connected);



                } else if (wifi.getState().equals(NetworkInfo.State.DISCONNECTED)) {

                    StateController.getInstance(false).handleCurrentWifiConnectionStateAfterNetworkStateChange(WifiConnectionState.offline);

                }
            }


        }

}
