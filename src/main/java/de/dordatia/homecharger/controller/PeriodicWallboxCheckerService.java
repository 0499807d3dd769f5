/*
 * Polls the paired wallbox every 5 seconds in a background job. Each pass requests device info and
 * checks that the serial number matches the stored wallbox. It then stores the configuration,
 * requests charge data and stores that as well, all through StateController. A missing address or
 * port, or more than three counted failures, stops the loop; the failure case also reports the
 * interrupted connection to StateController. Broadcasts on CALLBACK_PERIODIC_CHECK report the
 * state after each pass and again at the end. The receiver class forwards these broadcasts to an
 * activity.
 */
package de.dordatia.homecharger.controller;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dordatia.homecharger.pairing.ChargeDataResponse;
import de.dordatia.homecharger.pairing.DevInfoResponse;
import de.dordatia.homecharger.pairing.PairingUtils;
import de.dordatia.homecharger.pairing.SerialNumberComparator;
import de.dordatia.homecharger.network.NetworkHandler;

public class PeriodicWallboxCheckerService extends JobIntentService {
    public static final int PeriodicWallboxCheckerService_JOB_ID = 1;
    private static final String TAG = PeriodicWallboxCheckerService.class.getSimpleName();

    private static final int WALLBOX_CONNECTION_CHECK_INTERVALL_SECONDS = 5;

    private int errorCounter;

    private static boolean stopThisService;

    /**
     * enqueueWork raises this count and stopService lowers it. A job that starts while it is 0 or
     * below returns at once and sends no broadcast.
     */
    private static int instancesCounter = 0;

    public static void enqueueWork(Context context, Intent intent) {
        instancesCounter++;
        enqueueWork(context, PeriodicWallboxCheckerService.class, PeriodicWallboxCheckerService_JOB_ID, intent);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleWork(Intent work) {

        if ( instancesCounter <= 0 )
            return;

        stopThisService = false;
        errorCounter = 0;
        // Set to true only right before a continue that ends the loop, so every broadcast sent
        // after a pass carries false. Only the final broadcast can carry true.
        boolean connectionInterrupted = false;
        while (!stopThisService)
        {

            if (!StateController.getInstance(false).pauseSync) {

                String ipAdr = StateController.getInstance(false).getWallboxIp();
                int portNumber = StateController.getInstance(false).getWallboxPort();
                String pin = StateController.getInstance(false).getWallboxPin();

                if (ipAdr == null ||
                        ipAdr.isEmpty() ||
                        portNumber <= 0) {
                    stopThisService = true;
                    connectionInterrupted = true;
                    continue;
                } else {
                    // Four counted failures bring the counter to 4, and the next pass takes this
                    // branch. With 5 s waits, this is about 20 s plus request time.
                    if (errorCounter > 3) {
                        StateController.getInstance(false).handleConnectionToWallboxInterrupted();
                        stopThisService = true;
                        connectionInterrupted = true;
                        continue;
                    } else {
                        DevInfoResponse devInfoResponse = PairingUtils.requestDevInfo(ipAdr, pin);

                        if ( devInfoResponse.responseCode != 200 || devInfoResponse.devInfo == null) {
                            errorCounter++;
                        } else
                        {
                            if ( !SerialNumberComparator.describesSameWallbox(devInfoResponse.devInfo, StateController.getInstance(false).getWallbox()) )
                            {
                                // Wallbox meldet eine andere Seriennummer -> Verbindung als unterbrochen behandeln
                                errorCounter = 4;
                                // The counter is set to 4 and continue skips both the broadcast
                                // and the wait. The next pass therefore takes the errorCounter > 3
                                // branch at once and reports an interruption.
                                continue;
                            }

                            // The configuration is stored before charge data is requested, so it
                            // stays updated even when that request fails.
                            StateController.getInstance(false).setGeneralConfiguration(devInfoResponse.devInfo);
                            ChargeDataResponse chargeDataResponse = PairingUtils.requestChargeData(ipAdr, pin);
                            if (chargeDataResponse.responseCode == 200 && chargeDataResponse.chargeData != null) {
                                // Only a full success, with both device info and charge data,
                                // resets the counter. The failures counted are those since the
                                // last full success.
                                errorCounter = 0;
                                StateController.getInstance(false).setChargeData(chargeDataResponse.chargeData);
                            } else {
                                errorCounter++;
                            }
                        }
                    }
                }

                //
                // Callback mit Ergebnis der Überprüfung des Verbindungszustands.
                //
                Intent callbackIntent = new Intent(NetworkHandler.CALLBACK_PERIODIC_CHECK);
                callbackIntent.putExtra(NetworkHandler.KEY_CALLBACK_PERIODIC_CHECK, connectionInterrupted);
                // The error code is always -1 here and in the final broadcast.
                callbackIntent.putExtra("KEY_CALLBACK_PERIODIC_CHECK_ERROR", -1);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(callbackIntent);
            }

            // pause bis zum nächsten intervall
            Thread th = Thread.currentThread();
            synchronized (th)
            {
                try {
                    // The wait is made while synchronized on the same thread object, because
                    // Object.wait needs that monitor. An interrupt is logged, and the loop
                    // continues.
                    Thread.currentThread().wait(WALLBOX_CONNECTION_CHECK_INTERVALL_SECONDS*1000);
                } catch (InterruptedException ie) {
                    Log.i(TAG, "onHandleWork(): InterruptedException. ", ie);
                }
            }
        }

        stopThisService = false;

        // The final broadcast carries true after a stop caused by missing settings or by errors,
        // and false after stopService.
        Intent callbackIntent = new Intent(NetworkHandler.CALLBACK_PERIODIC_CHECK);
        callbackIntent.putExtra(NetworkHandler.KEY_CALLBACK_PERIODIC_CHECK, connectionInterrupted);
        callbackIntent.putExtra("KEY_CALLBACK_PERIODIC_CHECK_ERROR", -1);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(callbackIntent);
    }

    // todo: synchronize Service
    public static void stopService()
    {
        synchronized (Thread.currentThread()) {
            Thread.currentThread().notify();
        }
        // The count goes down and the flag is set; the running loop ends at its next check.
        instancesCounter--;
        stopThisService = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
