/*
 * Runs on an IntentService worker thread. It pulls kilometer readings and external charge records
 * from the wallbox over HTTP and replaces this device's synchronized rows in the local database.
 * onHandleIntent reads the mode and connection flags from the intent and checks the wallbox
 * address, port and Wi-Fi state held by StateController. It then calls one or both sync methods.
 * When both run, kilometer readings go first, and charges are skipped if that sync fails. Each
 * sync method may open the wallbox list, reads pages until none remain, rewrites rows in one
 * transaction and may close the list. The outcome and an error string resource id are then
 * broadcast locally.
 */
package de.dordatia.homecharger.controller;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.db.dao.ExtChargeRecordsDao;
import de.dordatia.homecharger.db.dao.KmReadingsDao;
import de.dordatia.homecharger.enums.WallboxConnectionState;
import de.dordatia.homecharger.enums.WifiConnectionState;
import de.dordatia.homecharger.json.dto.ExternalChargeRecord;
import de.dordatia.homecharger.json.dto.ExternalChargeRecords;
import de.dordatia.homecharger.json.dto.KilometerReading;
import de.dordatia.homecharger.json.dto.KilometerReadings;
import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkConnection;

import java.util.ArrayList;
import de.dordatia.homecharger.network.NetworkHandler;

public class SyncDatabaseService extends IntentService
{
    private static final String TAG = SyncDatabaseService.class.getSimpleName();
    /**
     * Static, so isRunning() can answer from any thread. It is set when an intent is taken up and
     * cleared just before the result broadcast.
     */
    private static boolean isRunning = false;
    /**
     * Values of the "syncMode" intent extra. A value matching none of them runs no sync, and
     * success is reported.
     */
    private static final int MODE_CHARGES_AND_KILOMETER = 0;
    private static final int MODE_KILOMETER = 1;
    private static final int MODE_CHARGES = 2;
    private static final int MODE_DELETE_CHARGES = 3;
    /**
     * Set by stopService() or when the wallbox address or Wi-Fi is unusable. onHandleIntent checks
     * it only once, before choosing which sync to run.
     */
    private static boolean stopThisService = false;
    private int errorCounter;
    /**
     * String resource id of the last mapped error, or -1 if there is none. It travels with the
     * callback broadcast.
     */
    private int errorRessource;
    private int syncMode = MODE_CHARGES_AND_KILOMETER;
    /**
     * True when the caller has already opened the wallbox list, so the Open request is skipped and
     * only Read requests are sent.
     */
    private boolean connectionOpened = false;
    /**
     * True when a Close request should follow the reads, unless the wallbox last answered service
     * unavailable.
     */
    private boolean closeConnection = false;

    public SyncDatabaseService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        boolean bSyncError = false;
        // One service instance can handle several queued intents, so the error id from a previous
        // intent is reset here.
        this.errorRessource = -1;

        isRunning = true;
        stopThisService = false;
        this.syncMode = intent.getIntExtra("syncMode", MODE_CHARGES_AND_KILOMETER);
        this.connectionOpened = intent.getBooleanExtra("connectionOpened", false);
        this.closeConnection = intent.getBooleanExtra("closeConnection", false);

        String access_uri = StateController.getInstance(false).getWallboxIp();
        int access_port   = StateController.getInstance(false).getWallboxPort();
        WifiConnectionState wifiState = StateController.getInstance(false).getCurrentWifiConnectionState();

        // A missing address, a port of zero or less, or offline Wi-Fi skips all syncing.
        // bSyncError then stays false, so the callback reports success.
        if(access_uri == null || access_uri.isEmpty() || access_port <= 0 || wifiState == WifiConnectionState.offline)
        {
            stopThisService = true;
        }

        if (!stopThisService)
        {
            if( syncMode == MODE_CHARGES_AND_KILOMETER )
            {
                // synchronize kilometer first and then charge records
                bSyncError = this.synchronizeKilometerReadings();
                
				// Charges are fetched only after the kilometer sync succeeded, so a kilometer
				// failure is reported with its own error id.
				if( !bSyncError )
                    bSyncError = this.synchronizeExternalCharges();
            }
            else
            if( syncMode == MODE_KILOMETER )
            {
                bSyncError = this.synchronizeKilometerReadings();
            }
            else
            if( syncMode == MODE_CHARGES )
            {
                // synchronize charge records
                bSyncError = this.synchronizeExternalCharges();
            }
            else
            if( syncMode == MODE_DELETE_CHARGES )
            {
                // Runs the same charge sync. That sync first deletes all synchronized charge rows
                // for the device and then stores whatever the wallbox returns.
                bSyncError = this.synchronizeExternalCharges();
            }
        }

        // Cleared before the broadcast, so a receiver that checks isRunning() sees false.
        isRunning = false;
        // Send the sync result back to caller
        Intent callbackIntent = new Intent(NetworkHandler.CALLBACK_SYNC_SERVICE);
        callbackIntent.putExtra(NetworkHandler.KEY_CALLBACK_SYNC_ERROR, bSyncError);
        callbackIntent.putExtra(NetworkHandler.KEY_CALLBACK_SYNC_ERROR_MESSAGE, this.errorRessource);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(callbackIntent);
    }

    /**
     * Returns true on failure. It opens the charge list unless it is already open, then requests
     * Read pages and appends each page's transactions until remEntries is 0. For example, pages
     * reporting 12, then 2, then 0 remaining take three reads, and all collected records are
     * stored once at the end.
     */
    private boolean synchronizeExternalCharges()
    {
        boolean bErrorOccured = false;
        // stays set unless all records were received and stored
        boolean bSyncFailed = true;
        final String deviceKey = StateController.getInstance(false).getWallboxDeviceKey();
        ArrayList<ExternalChargeRecord> _tmpExtChargeRecords = new ArrayList<>();
        NetworkConnection.ConnectionResult result = null;

        if( connectionOpened == false )
        {
            result = sendRequest(WallboxConnectionState.Open, DordatiaUri.GET_EXTERNAL_CHARGE_RECORDS);
        }

        if( connectionOpened || result.responseCode == 200 )
        {
            // Starting at -1 forces at least one Read. After that, the remEntries value sent by
            // the wallbox decides when the loop stops at 0.
            int remainRecords = -1;

            while (remainRecords != 0)
            {
                result = sendRequest(WallboxConnectionState.Read, DordatiaUri.GET_EXTERNAL_CHARGE_RECORDS);

                if (result != null && result.responseCode == 200)
                {
                    JsonParser parser = new JsonParser();
                    JsonElement element = parser.parse(result.body);

                    // An empty body leaves remainRecords unchanged, so the loop sends another
                    // Read.
                    if(!result.body.isEmpty())
                    {
                        final JsonObject rootObject = element.getAsJsonObject();
                        final ExternalChargeRecords extChargeRecords = new ExternalChargeRecords(rootObject);
                        remainRecords = extChargeRecords.remEntries;
                        // merge list
                        _tmpExtChargeRecords.addAll(extChargeRecords.transactions);
                        Log.d(TAG, String.format("remained records: %d", extChargeRecords.remEntries));
                    }
                }
                else
                {
                    bErrorOccured = true;
                    // Any non-200 answer stops reading with remainRecords not 0. Only service
                    // unavailable and IO exception map to a message id; other codes keep the
                    // previous id.
                    switch (result.responseCode)
                    {
                        case NetworkConnection.RESPONSE_CODE_SERVICE_UNAVAILABLE :
                            this.errorRessource = R.string.AlertView_List_Locked_Message; break;
                        case NetworkConnection.ERROR_CODE_IOEXCEPTION :
                            this.errorRessource = R.string.TransferFailed; break;
                    }
                    break;
                }
            }

            SQLiteDatabase db = ExtChargeRecordsDao.getDbCon();
            // The delete and all inserts share one transaction, so a list loading meanwhile
            // finds the old rows or the new ones. If the loop throws before
            // setTransactionSuccessful, endTransaction rolls them all back.
            db.beginTransaction();
            // After a read error only the delete runs, no record is inserted, and the transaction
            // still commits.
            try
            {
                // remove all synchronized charge records of the connected wallbox from the database
                ExtChargeRecordsDao.deleteAllSynchronizedFromDatabaseByDevKey(deviceKey);

                // we have all charge records, stored it into database (none is a successful sync too)
                if( remainRecords == 0 )
                {
                    for (ExternalChargeRecord record : _tmpExtChargeRecords)
                    {
                        ExtChargeRecordsDao.Entity rec_entity = new ExtChargeRecordsDao.Entity();
                        rec_entity.record = record;
                        rec_entity.devKey = deviceKey;

                        // Inserts only when no row for this device already has the record's date
                        // in milliseconds, so rows kept by the delete are not duplicated.
                        if( ExtChargeRecordsDao.loadRecordsByMillisecondAndDevKey(this.getApplicationContext(), record.date, deviceKey) == null )
                        {
                            ExtChargeRecordsDao.storeExtChargeInDatabase(rec_entity, this.getApplicationContext() );
                        }
                    }
                    // Reached only after a complete read, because every read error leaves the loop
                    // with remainRecords not 0. So the failure flag is cleared here.
                    bSyncFailed = bErrorOccured;
                }
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        else
        {
            // The Open request failed, so no rows are touched. The same code-to-message mapping is
            // applied.
            switch (result.responseCode)
            {
                case NetworkConnection.RESPONSE_CODE_SERVICE_UNAVAILABLE :
                    this.errorRessource = R.string.AlertView_List_Locked_Message; break;
                case NetworkConnection.ERROR_CODE_IOEXCEPTION :
                    this.errorRessource = R.string.TransferFailed; break;
            }
        }

        if( closeConnection )
        {
            // result holds the last answer received, either from the final Read or from the Open.
            // If that answer was service unavailable, the Close request is skipped.
            if (result.responseCode != NetworkConnection.RESPONSE_CODE_SERVICE_UNAVAILABLE)
            {
                sendRequest(WallboxConnectionState.Close, DordatiaUri.GET_EXTERNAL_CHARGE_RECORDS);
            }
        }

        return bSyncFailed;
    }


    /**
     * Returns true on failure. It uses the same open, paging, transaction and close flow as
     * synchronizeExternalCharges, but rows are inserted through one compiled statement instead of
     * the DAO.
     */
    private boolean synchronizeKilometerReadings()
    {
        boolean bErrorOccured = false;
        // stays set unless all readings were received
        boolean bSyncFailed = true;
        final String deviceKey = StateController.getInstance(false).getWallboxDeviceKey();
        ArrayList<KilometerReading> _kmReadings = new ArrayList<>();
        NetworkConnection.ConnectionResult result = null;

        if( connectionOpened == false )
        {
            result = sendRequest(WallboxConnectionState.Open, DordatiaUri.GET_KILOMETER_READINGS);
        }

        if( connectionOpened || result.responseCode == 200 )
        {
            int remainRecords = -1;

            while (remainRecords != 0)
            {
                result = sendRequest(WallboxConnectionState.Read, DordatiaUri.GET_KILOMETER_READINGS);

                if (result != null && result.responseCode == 200)
                {
                    JsonParser parser = new JsonParser();
                    JsonElement element = parser.parse(result.body);

                    if(!result.body.isEmpty())
                    {
                        final JsonObject rootObject = element.getAsJsonObject();
                        final KilometerReadings kmReadings = new KilometerReadings(rootObject);
                        remainRecords = kmReadings.remEntries;
                        // merge list
                        _kmReadings.addAll(kmReadings.readings);
                        Log.d(TAG, String.format("remained records: %d", kmReadings.remEntries));
                    }
                }
                else
                {
                    bErrorOccured = true;
                    switch (result.responseCode)
                    {
                        case NetworkConnection.RESPONSE_CODE_SERVICE_UNAVAILABLE :
                            this.errorRessource = R.string.AlertView_List_Locked_Message; break;
                        case NetworkConnection.ERROR_CODE_IOEXCEPTION :
                            this.errorRessource = R.string.TransferFailed; break;
                    }
                    break;
                }
            }

            SQLiteDatabase db = KmReadingsDao.getDbCon();
            // The delete shares the inserts' transaction, so a list loading meanwhile
            // finds the old readings or the new ones.
            db.beginTransaction();
            try
            {
                // remove all synchronized readings of the connected wallbox from the database
                KmReadingsDao.deleteAllSynchronizedFromDatabaseByDevKey(deviceKey);

                // we have all readings, stored it into database
                if( remainRecords == 0 )
                {
                    // if has new records to inserted, then do it
                    if( _kmReadings.size() > 0 )
                    {
                        // Fills a NULL first column, then the device key, date and reading, then
                        // the fixed values 1 and 0 for the last two columns.
                        SQLiteStatement statement = db.compileStatement("INSERT INTO km_readings VALUES(NULL,?,?,?,1,0)");
                        // this statement insert will only differ in date and km_read, so we can compile the whole statement one time
                        // and only serve new binders in the loop
                        statement.bindString(1, deviceKey);

                        for (KilometerReading reading : _kmReadings)
                        {
                            // Each binding replaces the previous row's values for parameters 2 and
                            // 3. Parameter 1 keeps the device key for every row.
                            statement.bindLong(2, reading.date);
                            statement.bindLong(3, reading.kmRead.intValue());

                            // Skips any reading whose date already has a row for this device, such
                            // as one kept by the delete.
                            if( KmReadingsDao.loadRecordsByMillisecondAndDevKey(this.getApplicationContext(), reading.date, deviceKey) == null )
                                statement.executeInsert();
                        }
                    }
                    bSyncFailed = bErrorOccured;
                }
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        else
        {
            switch (result.responseCode)
            {
                case NetworkConnection.RESPONSE_CODE_SERVICE_UNAVAILABLE :
                    this.errorRessource = R.string.AlertView_List_Locked_Message; break;
                case NetworkConnection.ERROR_CODE_IOEXCEPTION :
                    this.errorRessource = R.string.TransferFailed; break;
            }
        }

        if( closeConnection )
        {
            if (result.responseCode != NetworkConnection.RESPONSE_CODE_SERVICE_UNAVAILABLE)
            {
                sendRequest(WallboxConnectionState.Close, DordatiaUri.GET_KILOMETER_READINGS);
            }
        }

        return bSyncFailed;
    }


    /**
     * True from the moment onHandleIntent takes up an intent until just before it broadcasts the
     * result.
     */
    public static boolean isRunning()
    {
        return isRunning;
    }


    /**
     * Builds the URL for the given list and connection state. Charge paths are formatted with pin,
     * start 0, end 0 and state. Kilometer paths use only pin and state. Any other type leaves
     * the path empty, so only the base URL is requested.
     */
    private NetworkConnection.ConnectionResult sendRequest(WallboxConnectionState con_state, DordatiaUri connectionType)
    {
        String httpRequestUrl = "";

        Object pin;
        Object start;
        Object end;

        switch (connectionType)
        {
            case GET_EXTERNAL_CHARGE_RECORDS :
                pin = StateController.getInstance(false).getWallboxPin();
                start = 0;
                end = 0;
                httpRequestUrl = this.getUriCharges(pin, start, end, con_state);
                break;

            case GET_KILOMETER_READINGS :
                pin = StateController.getInstance(false).getWallboxPin();
                httpRequestUrl = this.getUriKilometers(pin, con_state);
                break;

            default:
                break;
        }

        // The base URL is built from the current wallbox address and port, read again for every
        // request.
        final Uri uri = Uri.parse(DordatiaUri.getBaseUrl(StateController.getInstance(false).getWallboxIp(), StateController.getInstance(false).getWallboxPort()) + httpRequestUrl);
        // Every request is a GET with JSON headers and no body. The connection state is carried in
        // the path.
        return NetworkConnection.execute(uri.toString(), NetworkConnection.Method.GET, NetworkConnection.getJsonHeaders(), null);
    }


    /**
     * Sets the static stop flag. onHandleIntent reads that flag only before starting a sync, so a
     * sync already under way runs to its end.
     */
    public static void stopService()
    {
        synchronized (Thread.currentThread()) { Thread.currentThread().notify(); }
        stopThisService = true;
    }


    /**
     * Fills the kilometer path format with the pin and the connection state, in that order.
     */
    private String getUriKilometers(Object... path)
    {
        return String.format(DordatiaUri.GET_KILOMETER_READINGS.getPath(), path);
    }


    /**
     * Fills the charge path format with the pin, start, end and connection state, in that order.
     */
    private String getUriCharges(Object... path)
    {
        return String.format(DordatiaUri.GET_EXTERNAL_CHARGE_RECORDS.getPath(), path);
    }
}
