/*
 * Forwards the results of the periodic wallbox check to an activity. It is built with the activity
 * and registered with the filter from createFilterForPeriodicCheck. onReceive then calls the
 * activity's success or failure callback, chosen by the interrupted flag in the broadcast.
 */
package de.dordatia.homecharger.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.network.NetworkHandler;

public class PeriodicWallboxCheckerLocalBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = PeriodicWallboxCheckerLocalBroadcastReceiver.class.getSimpleName();

    /**
     * Private, so no code outside this class can create the receiver without an activity.
     */
    private PeriodicWallboxCheckerLocalBroadcastReceiver() { super(); }

    public PeriodicWallboxCheckerLocalBroadcastReceiver( BaseHomeChargerActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the flag is missing, it defaults to false, which counts as success. The checker
        // service always sends -1 as the error code.
        boolean connectionInterrupted = intent.getBooleanExtra(NetworkHandler.KEY_CALLBACK_PERIODIC_CHECK, false);
        int errorCode = intent.getIntExtra("KEY_CALLBACK_PERIODIC_CHECK_ERROR", -1);
        if (!connectionInterrupted) {
            activity.onPeriodicCheckSuccessful();
        } else
            activity.onPeriodicCheckFailed(errorCode);
    }

    public static IntentFilter createFilterForPeriodicCheck() {
        return new IntentFilter(NetworkHandler.CALLBACK_PERIODIC_CHECK);
    }

    private BaseHomeChargerActivity activity;
}
