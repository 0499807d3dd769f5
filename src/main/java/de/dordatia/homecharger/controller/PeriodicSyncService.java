/*
 * Runs as a background job that repeatedly sends locally stored kilometer readings and external
 * charge records to the wallbox over HTTP. enqueueWork and onStart clear the shared static stop
 * flag and set isRunning. onHandleWork then loops: on each pass it reads address, port, pin and
 * Wi-Fi state from the StateController singleton, runs the sync chosen by the intent's syncMode,
 * and waits 5 seconds. The loop ends when stopService sets the stop flag, or when the address,
 * port or Wi-Fi state rules out a connection, and isRunning is then cleared. Each sync method
 * either POSTs or DELETEs every loaded record, then updates or removes it in the local database.
 */
package de.dordatia.homecharger.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.JobIntentService;

import de.dordatia.homecharger.db.dao.ExtChargeRecordsDao;
import de.dordatia.homecharger.db.dao.KmReadingsDao;
import de.dordatia.homecharger.enums.WifiConnectionState;
import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkConnection;

import java.util.ArrayList;

public class PeriodicSyncService extends JobIntentService {
    /**
     * Job ID handed to JobIntentService; it is kept distinct from the wallbox checker's ID 1.
     */
    public static final int PeriodicSyncService_JOB_ID = 2;
    private static final String TAG = PeriodicSyncService.class.getSimpleName();
    /**
     * Converted to milliseconds at the wait: 5 * 1000 = 5000 ms between passes.
     */
    private static final int PERIOD_SYNC_INTERVALL_SECONDS = 5;
    /**
     * Static, so the static methods isRunning and stopService share these flags with the worker
     * loop.
     */
    private static boolean isRunning;
    private static boolean stopThisService;

    /**
     * A no-argument Handler is bound to the looper of the thread that initializes this class; only
     * a message with what == 1 leads to stopService.
     */
    public static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage(): entered ..");
            super.handleMessage(msg);

            if (msg.what == 1)
                stopService();
        }
    };

    /**
     * Mode 0 syncs both record types, 1 only kilometer readings, and 2 only external charges; any
     * other value syncs nothing, but the loop still waits and repeats.
     */
    private static int syncMode = 0;

    private int errorCounter;

    /**
     * The flags are set before enqueuing, so isRunning() already reports true while the job is
     * still waiting to start.
     */
    public static void enqueueWork(Context context, Intent work) {
        isRunning = true;
        stopThisService = false;
        enqueueWork(context, PeriodicSyncService.class, PeriodicSyncService_JOB_ID, work);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        isRunning = true;
        stopThisService = false;
        errorCounter = 0;
    }

    @Override
    protected void onHandleWork(Intent work) {
        // An intent without the extra gives 0, which syncs both record types.
        syncMode  = work.getIntExtra("syncMode", 0);

        errorCounter = 0;
        // The stop flag is checked only here, so a pass that is in progress always finishes first;
        // while pauseSync is set the pass only waits.
        while (!stopThisService)
        {
            if (!StateController.getInstance(false).pauseSync)
            {
                String ipAdr = StateController.getInstance(false).getWallboxIp();
                int portNumber = StateController.getInstance(false).getWallboxPort();
                String pin = StateController.getInstance(false).getWallboxPin();
                String baseURL = DordatiaUri.getBaseUrl(ipAdr, portNumber);

                WifiConnectionState state = StateController.getInstance(false).getCurrentWifiConnectionState();
                // Checked on every pass, so losing Wi-Fi or settings ends the job. The continue
                // jumps back to the loop test, which is now false, so the wait is skipped and
                // isRunning is cleared.
                if ( ipAdr == null ||
                        ipAdr.isEmpty() ||
                        portNumber <= 0 ||
                        state == WifiConnectionState.offline )
                {
                    stopThisService = true;
                    continue;
                }

                switch (syncMode) {
                    case 0:     // alles synchronisieren
                    {
                        // Kilometer readings go first. Each record adds a 10 s pause, so a pass
                        // with 3 pending records takes at least 30 s, far longer than the 5 s
                        // interval.
                        synchronizeKilometerReadings(baseURL, pin);
                        synchronizeExternalCharges(baseURL, pin);
                    }
                    break;

                    case 1:     // nur kilometer readings synchronisieren
                        synchronizeKilometerReadings(baseURL, pin);
                        break;

                    case 2:     // nur external charge records
                        synchronizeExternalCharges(baseURL, pin);
                        break;
                }
            }

            // pause bis zum nächsten intervall
            Thread th = Thread.currentThread();
            // Object.wait needs the monitor of the object it is called on, so the wait is made
            // while synchronized on that same thread object. An interrupt only gets logged, and
            // the loop goes on.
            synchronized (th)
            {
                try {
                    Thread.currentThread().wait(PERIOD_SYNC_INTERVALL_SECONDS * 1000);
                } catch (InterruptedException ie) {
                    Log.i(TAG, "onHandleWork(): InterruptedException. ", ie);
                }
            }
        }

        isRunning = false;
    }

    /**
     * ipAdr holds the base URL built from address and port; the pin is formatted into the path.
     * The first failed request skips the rest of the list; the unsynchronized records stay stored
     * and are sent again on the next pass.
     */
    private void synchronizeExternalCharges(String ipAdr, String pin)
    {
        // The pin is formatted into the POST path, giving one URL that is reused for every record.
        String fullUrl = ipAdr + String.format(DordatiaUri.POST_EXTERNAL_CHARGE_RECORD.getPath(), pin);

        // Only records stored under the current wallbox device key are loaded.
        ArrayList<ExtChargeRecordsDao.Entity> unsynchronizedList =
                ExtChargeRecordsDao.loadUnsyncExternalChargesObjectListFromDatabaseByDevKey(
                        getApplicationContext(),
                        StateController.getInstance(false).getWallboxDeviceKey());
        for ( ExtChargeRecordsDao.Entity extCharge : unsynchronizedList )
        {
            if ( ! extCharge.record.deleted ) {
                // The record is posted as its JSON string without extra headers.
                String payload = extCharge.record.getJsonString();
                NetworkConnection.ConnectionResult response = NetworkConnection.execute(
                        fullUrl,
                        NetworkConnection.Method.POST,
                        null,
                        payload);
                if (response == null || response.responseCode != 200) {
                    // Die ungesynchten Einträge bleiben für den nächsten Durchlauf erhalten.
                    return;
                }

                // The record is marked synced and given the current device key before the update.
                // A failing update is swallowed, so the stored row keeps its earlier state.
                extCharge.record.syncStatus = true;
                extCharge.devKey = StateController.getInstance(false).getWallboxDeviceKey();
                try {
                    ExtChargeRecordsDao.updateExtChargeInDatabase(extCharge, getApplicationContext());
                }
                catch (Exception e) { }
            } else
            {
                // lokal gelöschte Einträge versuchen auch auf dem Server zu löschen
                // The record's date identifies the entry to delete on the server.
                String deleteUrl = ipAdr + String.format(DordatiaUri.DELETE_EXTERNAL_CHARGE_RECORD.getPath(),
                        pin, extCharge.record.date);
                // The delete is sent with JSON headers and no body; only a 200 reply lets the
                // local row be removed.
                NetworkConnection.ConnectionResult response = NetworkConnection.execute(
                        deleteUrl,
                        NetworkConnection.Method.DELETE,
                        NetworkConnection.getJsonHeaders(),
                        null);
                if (response == null || response.responseCode != 200) {
                    // Die ungesynchten Einträge bleiben für den nächsten Durchlauf erhalten.
                    return;
                }

                extCharge.devKey = StateController.getInstance(false).getWallboxDeviceKey();
                try {
                    ExtChargeRecordsDao.deleteExtChargeFromDatabase(extCharge, getApplicationContext());
                }
                catch (Exception e) { }

            }

            try {
                // The pause also follows the last record. An interrupt is ignored, and the loop
                // moves on to the next record.
                Thread.sleep(10 * 1000);    // 10 Sekunden Pause zwischen Requests
            } catch (InterruptedException ie)
            {
            }
        }
    }

    /**
     * Follows the same flow as synchronizeExternalCharges, but for kilometer readings and their
     * own POST and DELETE paths. The first reply that is missing or not 200 ends the method, and
     * the records that follow wait for the next pass.
     */
    private void synchronizeKilometerReadings(String ipAdr, String pin)
    {
        ArrayList<KmReadingsDao.Entity> unsynchronizedList = new ArrayList<>();
        String fullUrl = ipAdr + String.format(DordatiaUri.POST_KILOMETER_READING.getPath(), pin);

        unsynchronizedList =
                KmReadingsDao.loadUnsyncKilometerReadingObjectListFromDatabaseByDevKey(
                        getApplicationContext(),
                        StateController.getInstance(false).getWallboxDeviceKey());

        for ( KmReadingsDao.Entity kmReading : unsynchronizedList )
        {
            if ( !kmReading.reading.deleted )
            {
                String payload = kmReading.reading.getJsonString();
                NetworkConnection.ConnectionResult response = NetworkConnection.execute(
                        fullUrl,
                        NetworkConnection.Method.POST,
                        null,
                        payload);
                if (response == null || response.responseCode != 200) {
                    // Die ungesynchten Einträge bleiben für den nächsten Durchlauf erhalten.
                    return;
                }

                kmReading.reading.syncStatus = true;
                kmReading.devKey = StateController.getInstance(false).getWallboxDeviceKey();
                try {
                    KmReadingsDao.updateKmReadingInDatabase(kmReading, getApplicationContext());
                }
                catch (Exception e) { }
            }

            else {
                // lokal gelöschte Einträge versuchen auch auf dem Server zu löschen
                String deleteUrl = ipAdr + String.format(DordatiaUri.DELETE_KILOMETER_READING.getPath(),
                        pin, kmReading.reading.date);
                // The delete URL carries the pin and the reading's date.
                NetworkConnection.ConnectionResult response = NetworkConnection.execute(
                        deleteUrl,
                        NetworkConnection.Method.DELETE,
                        NetworkConnection.getJsonHeaders(),
                        null);
                if (response == null || response.responseCode != 200) {
                    // Die ungesynchten Einträge bleiben für den nächsten Durchlauf erhalten.
                    return;
                }

                kmReading.devKey = StateController.getInstance(false).getWallboxDeviceKey();
                try {
                    KmReadingsDao.deleteKmReadingFromDatabase(kmReading, getApplicationContext());
                }
                catch (Exception e) { }
            }

            try {
                Thread.sleep(10 * 1000);    // 10 Sekunden Pause zwischen Requests
            } catch (InterruptedException ie)
            {
            }
        }
    }

    /**
     * Reports true from enqueueWork until the worker loop ends.
     */
    public static boolean isRunning()
    {
        return isRunning;
    }

    // todo: synchronize Service
    public static void stopService()
    {
        synchronized (Thread.currentThread()) {
            Thread.currentThread().notify();
        }
        // Only sets the flag; the worker leaves its loop when it next checks the flag at the top
        // of a pass.
        stopThisService = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
