/*
 * Hosts the e-car screens in one fragment container and moves between them: the main ECarFragment,
 * the vehicle concept screen, the kilometer readings, external charge and fuel/PHEV lists, and
 * their add/edit forms. Before a list or form opens, a Loader or an AsyncTask is given that list's
 * wallbox path with state Open; a locked result shows an alert instead. An unlocked result posts a
 * message to LoaderCallbackHandler, which runs the fragment transaction on the main thread.
 * Deletes, cost changes and database syncs each register a LocalBroadcastManager receiver with a
 * progress dialog and start a request; their success or failure callbacks stop the dialog,
 * unregister the receiver and, on success, refresh the affected fragment. Back-stack entry names
 * equal fragment tags, so the top fragment is always found by its entry name.
 */
package de.dordatia.homecharger.ui.ecar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.Loader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.controller.SyncDatabaseService;
import de.dordatia.homecharger.controller.SyncServiceLocalBroadcastReceiver;
import de.dordatia.homecharger.db.dao.ExtChargeRecordsDao;
import de.dordatia.homecharger.db.dao.KmReadingsDao;
import de.dordatia.homecharger.enums.WallboxConnectionState;
import de.dordatia.homecharger.json.dto.GeneralConfigurationChange;
import de.dordatia.homecharger.json.dto.KilometerReading;
import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkConnection;
import de.dordatia.homecharger.network.NetworkHandler;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.LockActivity;
import de.dordatia.homecharger.ui.dialog.OneButtonDialog;
import de.dordatia.homecharger.ui.settings.CloseWarningDialog;
import de.dordatia.homecharger.ui.settings.NoticeDialogListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TimerTask;

/**
 * startProgressDialog, stopProgressDialog, isResumed and handleWallboxConnectionInterrupted are
 * used here but declared in a supertype.
 */
public class ECarActivity extends LockActivity implements NoticeDialogListener {
    private static final String TAG = ECarActivity.class.getSimpleName();

    /**
     * Message codes for LoaderCallbackHandler. The value 1 (MESSAGE_TAG_KM_READING_DAO) and the
     * value 3 (MESSAGE_TAG_EXT_CHARGE_RECORD_DAO) also serve as loader ids, alongside the literal
     * id 2 for the external-charge check. handleMessage has no case for 3, so 3 acts here only as
     * a loader id.
     */
    private static final int MESSAGE_TAG_KM_READING_DAO         = 1;
    private static final int MESSAGE_TAG_EXT_CHARGE_RECORD_DAO  = 3;
    private static final int MESSAGE_TAG_SHOW_KM_READINGS       = 4;
    private static final int MESSAGE_TAG_SHOW_EXT_CHARGE_RECORDS  = 5;
    private static final int MESSAGE_TAG_SHOW_FUEL_PHEV_RECORDS = 6;

    /**
     * Posts navigation transactions to the main thread once a loader or the add-mileage path
     * allows them. It holds the activity only weakly.
     */
    private LoaderCallbackHandler loaderCallbackHandler;

    /**
     * Created empty in onCreate and public, so they can be reached from outside this class.
     */
    public ArrayList<KilometerReading> kilometerRecords = null;
    public ArrayList<KilometerReading> chargeRecords = null;

    /**
     * Each receiver field holds the receiver registered by the most recent request of its kind.
     * The matching success or failure callback stops that receiver's progress dialog and
     * unregisters it, so those callbacks expect the field to be set.
     */
    private DeleteKilometerReadingLocalBroadcastReceiver deleteKilometerReadingLocalBroadcastReceiver = null;
    private TransferVehicleCostsLocalBroadcastReceiver transferVehicleCostsLocalBroadcastReceiver = null;
    SyncServiceLocalBroadcastReceiver syncServiceLocalBroadcastReceiver = null;

    /**
     * Handler for the configured wallbox, used for kilometer-reading deletes and configuration
     * posts.
     */
    private NetworkHandler networkHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecar);

        if (loaderCallbackHandler == null) {
            loaderCallbackHandler = new LoaderCallbackHandler(this);
        } else {
            loaderCallbackHandler.setActivity(this);
        }
        // Built from the IP and PIN that StateController holds at creation time, so the wallbox
        // must be known before this activity starts.
        networkHandler = NetworkHandler.addDevice(
            StateController.getInstance(false).getWallboxIp(),
            StateController.getInstance(false).getWallboxPin());

        kilometerRecords = new ArrayList<>();
        chargeRecords = new ArrayList<>();

        // Also starts the initial sync and pushes the first back-stack entry. The later
        // getBackStackEntryAt(count - 1) lookups rely on that entry.
        showECarFragment();
    }

    /**
     * Registers the sync receiver before the service restarts, so the sync's result can reach it.
     * onSyncServiceSuccessful and onSyncServiceFailed are the methods that stop this dialog and
     * unregister the receiver.
     */
    private void showECarFragment() {
        IntentFilter filter = SyncServiceLocalBroadcastReceiver.createFilterForSynchronisation();
        syncServiceLocalBroadcastReceiver = new SyncServiceLocalBroadcastReceiver(this);
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(syncServiceLocalBroadcastReceiver, filter);
        syncServiceLocalBroadcastReceiver.startProgressDialog(this, null,
                getString(R.string.ProgressHUD_SendingInProgress));

        // Any running SyncDatabaseService is stopped before a new sync starts. This screen passes
        // 0, false, true, while the list screens pass their own number followed by true, false.
        SyncDatabaseService.stopService();
        StateController.startSyncDatabaseService(0, false, true);

        // The entry name equals ECarFragment.TAG, which is what the top-fragment lookups elsewhere
        // search for.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container,
                        ECarFragment.getInstance(), ECarFragment.TAG)
                .addToBackStack(ECarFragment.TAG)
                .commit();
    }

    /**
     * Pushes a new VehicleConceptFragment directly, with no lock check or sync, unlike the list
     * screens.
     */
    protected void showVehicleConceptFragment() {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container,
                        new VehicleConceptFragment(), VehicleConceptFragment.TAG)
                .addToBackStack(VehicleConceptFragment.TAG)
                .commit();
    }

    /**
     * Opens AddMileageFragment for an existing reading, or for a new one when given null. If the
     * top entry is not the kilometer readings list, a loader first checks the list with state
     * Open; if the list is already on top, the message is posted at once. At least one back-stack
     * entry must exist, since index count - 1 is read.
     */
    public void showAddMileageFragment(KmReadingsDao.Entity existingRecord) {
        String entryName = getFragmentManager()
                                    .getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
        if (!(getFragmentManager()
                .findFragmentByTag(entryName) instanceof KilometerReadingsListFragment)) {
            // loader for checking whether the list is locked on the device
            LoaderManager.LoaderCallbacks callback = new LoaderManager.LoaderCallbacks<Boolean>() {
                @Override
                public void onLoadFinished(Loader loader, Boolean data) {
                    // A true result leads to the locked-list alert, and no fragment opens.
                    boolean isError = data;
                    if (!isError) {
                        // The entity is stored on the handler before the message is sent, because
                        // an empty message carries no data. handleMessage reads the entity back
                        // when it builds AddMileageFragment.
                        loaderCallbackHandler.setKmReadingDao(existingRecord);
                        loaderCallbackHandler.sendEmptyMessage(MESSAGE_TAG_KM_READING_DAO);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ECarActivity.this);
                        builder.setCancelable(false);
                        builder.setTitle(getText(R.string.AlertView_Error_Title));
                        builder.setMessage(getText(R.string.AlertView_List_Locked_Message));
                        builder.setPositiveButton(getText(R.string.AlertView_OK_Button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        builder.show();
                    }
                    // Destroying the loader lets the next initLoader with this id build a fresh
                    // ECarUpdateLoader with the current callbacks, instead of reusing this loader
                    // and its result.
                    getLoaderManager().destroyLoader(MESSAGE_TAG_KM_READING_DAO);
                }

                @Override
                public Loader<Boolean> onCreateLoader(int id, Bundle arguments) {
                    // The kilometer-readings path is filled with the wallbox PIN and
                    // WallboxConnectionState.Open. The last argument is false here; only the
                    // fuel/PHEV check passes true.
                    return new ECarUpdateLoader(getApplicationContext(),
                            String.format(DordatiaUri.GET_KILOMETER_READINGS.getPath(),
                                    StateController.getInstance(false).getWallbox().pin, WallboxConnectionState.Open),
                            false);
                }

                @Override
                public void onLoaderReset(Loader loader) {
                }
            };

            // forceLoad makes the loader run its request right after initLoader, whatever its
            // onStartLoading does.
            getLoaderManager().initLoader(MESSAGE_TAG_KM_READING_DAO, null, callback).forceLoad();
        } else {
            loaderCallbackHandler.setKmReadingDao(existingRecord);
            loaderCallbackHandler.sendEmptyMessage(MESSAGE_TAG_KM_READING_DAO);
        }
    }

    /**
     * synchronized only serializes starting the dialog and the task; the check itself runs on the
     * thread pool. The dialog started here is stopped in LockedDeviceCheckTask.onPostExecute,
     * which then opens the form or shows the locked message.
     */
    public synchronized void showAddExternalChargeFragment(ExtChargeRecordsDao.Entity record, boolean isExternalCharge) {
        // verify connection state
        startProgressDialog(null, getString(R.string.ProgressHUD_PleaseWait));

        // THREAD_POOL_EXECUTOR runs this check in parallel with other AsyncTasks instead of
        // queuing it on the serial default executor.
        new LockedDeviceCheckTask(this, record, isExternalCharge).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A new entity is added on top of the current fragment, which stays beneath it in the
     * container. An existing entity replaces the current fragment. Both paths push an entry named
     * AddExternalChargeFragment.TAG, and the form is always built with false as its second
     * argument.
     */
    public void showAddExternalChargeRecordFragment(ExtChargeRecordsDao.Entity record, boolean isNewEntity) {
        FragmentTransaction fTransaction = getFragmentManager().beginTransaction();

        if (isNewEntity) {
            fTransaction.add(R.id.fragment_container,
                    AddExternalChargeFragment.newInstance(record, false), AddExternalChargeFragment.TAG);
        } else {
            fTransaction.replace(R.id.fragment_container,
                    AddExternalChargeFragment.newInstance(record, false), AddExternalChargeFragment.TAG);
        }

        fTransaction.addToBackStack(AddExternalChargeFragment.TAG).commit();
    }

    /**
     * Follows the same add-versus-replace rule as showAddExternalChargeRecordFragment, for the
     * fuel/PHEV form.
     */
    public void showAddFuelPHEVFragment(ExtChargeRecordsDao.Entity record, boolean isNewEntity) {
        FragmentTransaction fTransaction = getFragmentManager().beginTransaction();

        if (isNewEntity) {
            fTransaction.add(R.id.fragment_container,
                    AddFuelPHEVFragment.newInstance(record, false), AddFuelPHEVFragment.TAG);
        } else {
            fTransaction.replace(R.id.fragment_container,
                    AddFuelPHEVFragment.newInstance(record, false), AddFuelPHEVFragment.TAG);
        }

        fTransaction.addToBackStack(AddFuelPHEVFragment.TAG).commit();
    }

    /**
     * Runs when the activity restarts after being stopped. With an empty back stack, the default
     * back handling runs. With exactly one entry, pauseSync is cleared. When a list or add form is
     * on top, the whole activity finishes: for example, restarting while AddMileageFragment shows
     * finishes the activity, whereas ECarFragment or VehicleConceptFragment stays.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        int backStackEntries = getFragmentManager().getBackStackEntryCount();
        if (backStackEntries == 0) {
            // Returning here skips the lookups below, which would otherwise read index -1.
            super.onBackPressed();
            return;
        }
        if (backStackEntries == 1) { //this is the first screen in backstack
            // Only a single entry clears pauseSync; deeper screens leave it as it is.
            StateController.getInstance(false).pauseSync = false;
        }

        String entryName = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
        Fragment currentDisplayedFragment = getFragmentManager()
                .findFragmentByTag(entryName);
        if ((currentDisplayedFragment instanceof KilometerReadingsListFragment) ||
                (currentDisplayedFragment instanceof ExternalChargesListFragment) ||
                (currentDisplayedFragment instanceof FuelPHEVRecordsListFragment) ||
                (currentDisplayedFragment instanceof AddMileageFragment) ||
                (currentDisplayedFragment instanceof AddExternalChargeFragment) ||
                (currentDisplayedFragment instanceof AddFuelPHEVFragment)) {
            this.finish();
        }
    }

    /**
     * Shows the kilometer readings list after the lock check. On success it registers a fresh sync
     * receiver and progress dialog, restarts the sync with 1, true, false, and posts
     * MESSAGE_TAG_SHOW_KM_READINGS. A locked result shows the alert and stays put. It shares
     * loader id 1 with showAddMileageFragment.
     */
    protected void showKilometerReadingsListFragment() {
        LoaderManager.LoaderCallbacks callback = new LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public void onLoadFinished(Loader loader, Boolean data) {
                boolean isError = data;
                if (!isError) {
                    // start sync
                    IntentFilter filter = SyncServiceLocalBroadcastReceiver.createFilterForSynchronisation();
                    // Replaces the field's receiver. The sync callbacks act on whichever receiver
                    // the field holds when they run.
                    syncServiceLocalBroadcastReceiver = new SyncServiceLocalBroadcastReceiver(ECarActivity.this);
                    LocalBroadcastManager.getInstance(ECarActivity.this)
                            .registerReceiver(syncServiceLocalBroadcastReceiver, filter);
                    syncServiceLocalBroadcastReceiver.startProgressDialog(ECarActivity.this, null,
                            getString(R.string.ProgressHUD_SendingInProgress));

                    SyncDatabaseService.stopService();
                    StateController.startSyncDatabaseService(1, true, false);

                    // The fragment manager rejects commits made inside onLoadFinished, so the
                    // transaction is posted to the handler to run afterwards.
                    loaderCallbackHandler.sendEmptyMessage(MESSAGE_TAG_SHOW_KM_READINGS);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ECarActivity.this);
                    builder.setCancelable(false);
                    builder.setTitle(getText(R.string.AlertView_Error_Title));
                    builder.setMessage(getText(R.string.AlertView_List_Locked_Message));
                    builder.setPositiveButton(getText(R.string.AlertView_OK_Button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                }
                getLoaderManager().destroyLoader(MESSAGE_TAG_KM_READING_DAO);
            }

            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle arguments) {
                return new ECarUpdateLoader(getApplicationContext(),
                        String.format(DordatiaUri.GET_KILOMETER_READINGS.getPath(),
                        StateController.getInstance(false).getWallbox().pin, WallboxConnectionState.Open),
                        false);
            }

            @Override
            public void onLoaderReset(Loader loader) {}
        };

        getLoaderManager().initLoader(MESSAGE_TAG_KM_READING_DAO, null, callback).forceLoad();
    }

    /**
     * Follows the same flow as showKilometerReadingsListFragment, for external charge records. It
     * uses loader id 2, sync argument 2, and the external-charge-records path filled with the PIN,
     * two zeros and state Open.
     */
    protected void showExternalChargeRecordsListFragment() {
        LoaderManager.LoaderCallbacks callback = new LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public void onLoadFinished(Loader loader, Boolean data) {
                boolean isError = data;
                if (!isError) {
                    // start sync
                    IntentFilter filter = SyncServiceLocalBroadcastReceiver.createFilterForSynchronisation();
                    syncServiceLocalBroadcastReceiver = new SyncServiceLocalBroadcastReceiver(ECarActivity.this);
                    LocalBroadcastManager.getInstance(ECarActivity.this)
                            .registerReceiver(syncServiceLocalBroadcastReceiver, filter);
                    syncServiceLocalBroadcastReceiver.startProgressDialog(ECarActivity.this, null,
                            getString(R.string.ProgressHUD_SendingInProgress));

                    SyncDatabaseService.stopService();
                    StateController.startSyncDatabaseService(2, true, false);

                    loaderCallbackHandler.sendEmptyMessage(MESSAGE_TAG_SHOW_EXT_CHARGE_RECORDS);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ECarActivity.this);
                    builder.setCancelable(false);
                    builder.setTitle(getText(R.string.AlertView_Error_Title));
                    builder.setMessage(getText(R.string.AlertView_List_Locked_Message));
                    builder.setPositiveButton(getText(R.string.AlertView_OK_Button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                }
                getLoaderManager().destroyLoader(2);
            }

            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle arguments) {
                return new ECarUpdateLoader(getApplicationContext(),
                        String.format(DordatiaUri.GET_EXTERNAL_CHARGE_RECORDS.getPath(),
                                StateController.getInstance(false).getWallbox().pin, 0, 0, WallboxConnectionState.Open),
                        false);
            }

            @Override
            public void onLoaderReset(Loader loader) {
            }
        };

        getLoaderManager().initLoader(2, null, callback).forceLoad();
    }

    /**
     * Fuel/PHEV variant of the list flow. It checks the same external-charge-records path but
     * passes true as the loader's last argument, uses loader id 3 and sync argument 3, and posts
     * MESSAGE_TAG_SHOW_FUEL_PHEV_RECORDS.
     */
    protected void showFuelPHEVRecordsListFragment() {
        LoaderManager.LoaderCallbacks callback = new LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public void onLoadFinished(Loader loader, Boolean data) {
                boolean isError = data;
                if (!isError) {
                    // start sync
                    IntentFilter filter = SyncServiceLocalBroadcastReceiver.createFilterForSynchronisation();
                    syncServiceLocalBroadcastReceiver = new SyncServiceLocalBroadcastReceiver(ECarActivity.this);
                    LocalBroadcastManager.getInstance(ECarActivity.this)
                            .registerReceiver(syncServiceLocalBroadcastReceiver, filter);
                    syncServiceLocalBroadcastReceiver.startProgressDialog(ECarActivity.this, null,
                            getString(R.string.ProgressHUD_SendingInProgress));

                    SyncDatabaseService.stopService();
                    StateController.startSyncDatabaseService(3, true, false);

                    loaderCallbackHandler.sendEmptyMessage(MESSAGE_TAG_SHOW_FUEL_PHEV_RECORDS);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ECarActivity.this);
                    builder.setCancelable(false);
                    builder.setTitle(getText(R.string.AlertView_Error_Title));
                    builder.setMessage(getText(R.string.AlertView_List_Locked_Message));
                    builder.setPositiveButton(getText(R.string.AlertView_OK_Button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                }
                getLoaderManager().destroyLoader(MESSAGE_TAG_EXT_CHARGE_RECORD_DAO);
            }

            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle arguments) {
                return new ECarUpdateLoader(getApplicationContext(),
                        String.format(DordatiaUri.GET_EXTERNAL_CHARGE_RECORDS.getPath(),
                                StateController.getInstance(false).getWallbox().pin, 0, 0, WallboxConnectionState.Open),
                        true);
            }

            @Override
            public void onLoaderReset(Loader loader) {
            }
        };

        getLoaderManager().initLoader(MESSAGE_TAG_EXT_CHARGE_RECORD_DAO, null, callback).forceLoad();
    }

    /**
     * Layout click handler. Passing null asks for a new reading rather than an edit.
     */
    public void onClickKilometerReadingsAdd(View view) {
        showAddMileageFragment(null);
    }

    /**
     * Instance overload used by LockedDeviceCheckTask on its background thread. It appends an
     * already formatted path to the base URL built from the wallbox IP and port, then executes the
     * request with JSON headers and no body.
     */
    private NetworkConnection.ConnectionResult sendRequest(String path, NetworkConnection.Method method) {
        return NetworkConnection.execute(Uri.parse(DordatiaUri.getBaseUrl(StateController.getInstance(false).getWallboxIp(),
                StateController.getInstance(false).getWallboxPort()) + path)
                .toString(), method, NetworkConnection.getJsonHeaders(), null);
    }

    /**
     * Runs after a delete request reports success. The same handling covers single deletes and the
     * delete-all request.
     */
    public void onDeleteKilometerReadingSuccessful(KilometerReading kilometerReading) {
        // The dialog is stopped and the receiver unregistered before the database is touched, so
        // the receiver gets no further broadcasts.
        deleteKilometerReadingLocalBroadcastReceiver.stopProgressDialog();
        LocalBroadcastManager.getInstance(ECarActivity.this)
                .unregisterReceiver(deleteKilometerReadingLocalBroadcastReceiver);

        // A date of 0 selects the delete-all branch: deleteAllDeletedFromDatabaseByDevKey runs for
        // the current device key. Any other date removes only the row matching that millisecond
        // value and device key, and only if such a row still exists.
        if (kilometerReading.date == 0) { //we should delete all records
            KmReadingsDao.deleteAllDeletedFromDatabaseByDevKey(
                    StateController.getInstance(false).getWallboxDeviceKey());
        } else {
            KmReadingsDao.Entity read = KmReadingsDao.loadRecordsByMillisecondAndDevKey(getApplicationContext(),
                    kilometerReading.date, StateController.getInstance(false).getWallboxDeviceKey());
            if (read != null) {
                KmReadingsDao dao = new KmReadingsDao(getApplicationContext());
                dao.delete(read.getId());
            }
        }

        /* Update Result list */
        KilometerReadingsListFragment fragment = (KilometerReadingsListFragment) getFragmentManager().findFragmentByTag(KilometerReadingsListFragment.TAG);
        // Only a list that exists and is visible is told to refresh.
        if (fragment != null) {
            if (fragment.isVisible()) {
                fragment.notifyDataSetChanged();
            }
        }

        Toast.makeText(getApplicationContext(), getText(R.string.Done), Toast.LENGTH_SHORT).show();
    }

    /**
     * Nothing is reverted here, so the reading stays marked deleted and unsynced in the local
     * database, and the transfer-failed dialog is shown.
     */
    public void onDeleteKilometerReadingFailed() {
        deleteKilometerReadingLocalBroadcastReceiver.stopProgressDialog();
        LocalBroadcastManager.getInstance(ECarActivity.this)
                .unregisterReceiver(deleteKilometerReadingLocalBroadcastReceiver);

        OneButtonDialog dialog = OneButtonDialog.createDialog(
                getString(R.string.TransferFailed));
        dialog.show(getFragmentManager());
    }

    /**
     * Marks the record deleted and unsynced, and saves it before any network call, so the local
     * change remains whether or not the wallbox request succeeds. Without a wallbox in
     * StateController, no receiver, dialog or request is started.
     */
    public void deleteKilometerReading(final KmReadingsDao.Entity record) {
        KmReadingsDao dao = new KmReadingsDao(getApplicationContext());

        record.reading.deleted = true;
        record.reading.syncStatus = false;
        dao.update(record.getId(), record);

        if (StateController.getInstance(false).getWallbox() != null) {
            IntentFilter filter = DeleteKilometerReadingLocalBroadcastReceiver.createFilterForDeletion();
            deleteKilometerReadingLocalBroadcastReceiver = new DeleteKilometerReadingLocalBroadcastReceiver(ECarActivity.this);
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    deleteKilometerReadingLocalBroadcastReceiver, filter);
            deleteKilometerReadingLocalBroadcastReceiver.startProgressDialog(
                    ECarActivity.this, null, getString(R.string.ProgressHUD_SendingInProgress));
            networkHandler.deleteKilometerReading(ECarActivity.this, record.reading);
        }
    }

    /**
     * Asks for confirmation first. Confirming marks every reading of the current device key
     * deleted and unsynced, one database update per entity, and then, only when a wallbox is set,
     * sends one delete request for all of them.
     */
    public void onClickDeleteAllKilometerReadings(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.KilometerReadingList_DeleteAllEntriesAlert_Title)
                .setMessage(R.string.KilometerReadingList_DeleteAllEntriesAlert_Message)
                .setPositiveButton(R.string.KilometerReadingList_DeleteAllEntriesAlert_Confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ArrayList<KmReadingsDao.Entity> kilometerReadingList =
                                        KmReadingsDao.loadKilometerReadingObjectListFromDatabaseByDevKey(
                                        getApplicationContext(),
                                        StateController.getInstance(false).getWallboxDeviceKey());

                                for (KmReadingsDao.Entity entity : kilometerReadingList) {
                                    entity.reading.deleted = true;
                                    entity.reading.syncStatus = false;
                                    KmReadingsDao.updateKmReadingInDatabase(entity, getApplicationContext());
                                }

                                if (StateController.getInstance(false).getWallbox() != null) {
                                    IntentFilter filter = DeleteKilometerReadingLocalBroadcastReceiver.createFilterForDeletion();
                                    deleteKilometerReadingLocalBroadcastReceiver = new DeleteKilometerReadingLocalBroadcastReceiver(ECarActivity.this);
                                    // LocalBroadcastManager.getInstance keeps one instance per
                                    // application, so registering through the application context
                                    // reaches the same manager that the unregister calls use.
                                    LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                                            deleteKilometerReadingLocalBroadcastReceiver, filter);
                                    deleteKilometerReadingLocalBroadcastReceiver.startProgressDialog(
                                            ECarActivity.this, null, getString(R.string.ProgressHUD_SendingInProgress));

                                    // 0L as the first argument makes this the delete-all request
                                    // handled by the date == 0 branch in
                                    // onDeleteKilometerReadingSuccessful.
                                    KilometerReading kilometerReading = new KilometerReading(0L, 0, false, false);
                                    networkHandler.deleteKilometerReading(ECarActivity.this, kilometerReading);
                                }
                            }
                        })
                .setNegativeButton(R.string.KilometerReadingList_DeleteAllEntriesAlert_Abort,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Gives the top fragment the first chance to consume back. The default handling pops the back
     * stack, or leaves the activity, only when the top fragment is not a BaseHomeChargerFragment
     * or its onBackPressed returns false.
     */
    @Override
    public void onBackPressed() {
        int backStackEntries = getFragmentManager().getBackStackEntryCount();

        if (backStackEntries == 0) {
            super.onBackPressed();
            return;
        }

        String entryName = getFragmentManager()
                                .getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
        BaseHomeChargerFragment fragment = getFragmentManager()
                                                .findFragmentByTag(entryName) instanceof BaseHomeChargerFragment
                                    ? (BaseHomeChargerFragment) getFragmentManager().findFragmentByTag(entryName)
                                    : null;

        if (fragment == null
                || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Dialogs are told apart by tag: only a dialog shown with CloseWarningDialog's simple class
     * name as its tag pops the top back-stack entry.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        String currentDialog = dialog.getTag();
        if (TextUtils.equals(currentDialog, CloseWarningDialog.class.getSimpleName())) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    /**
     * Closes the cost-transfer dialog and receiver, and moves focus to the settings layout when it
     * exists. Then it refreshes ECarFragment; the cast and call expect that fragment to be in the
     * fragment manager.
     */
    public void onTransferVehicleCostsSuccessful() {
        transferVehicleCostsLocalBroadcastReceiver.stopProgressDialog();
        LocalBroadcastManager.getInstance(ECarActivity.this)
                .unregisterReceiver(transferVehicleCostsLocalBroadcastReceiver);

        LinearLayout linearLayoutSettings = findViewById(R.id.ll_settings);
        if (linearLayoutSettings != null) {
            linearLayoutSettings.requestFocus();
        }

        ((ECarFragment) getFragmentManager().findFragmentByTag(ECarFragment.TAG)).onStateChange();
    }

    public void onTransferVehicleCostsFailed() {
        transferVehicleCostsLocalBroadcastReceiver.stopProgressDialog();
        LocalBroadcastManager.getInstance(ECarActivity.this)
                .unregisterReceiver(transferVehicleCostsLocalBroadcastReceiver);

        OneButtonDialog dialog = OneButtonDialog.createDialog(getString(R.string.TransferFailed));
        dialog.show(getFragmentManager());
    }

    /**
     * Sends one cost value to the wallbox. costsChanged true puts the value in the
     * consumption-costs slot, false puts it in the base-mileage slot, and every other
     * configuration field is null. For example, (30, true) posts GeneralConfigurationChange(null,
     * null, null, null, null, 30, null, null). The outcome arrives through
     * onTransferVehicleCostsSuccessful or onTransferVehicleCostsFailed.
     */
    public void sendVehicleCostsToWallbox(int newVehicleCosts, boolean costsChanged) {
        Integer consumptionCosts = null;
        Integer baseMileageCosts = null;
        if (costsChanged) {
            consumptionCosts = newVehicleCosts;
        } else {
            baseMileageCosts = newVehicleCosts;
        }

        IntentFilter filter = TransferVehicleCostsLocalBroadcastReceiver.createFilterForVehicleCostsTransfer();
        transferVehicleCostsLocalBroadcastReceiver = new TransferVehicleCostsLocalBroadcastReceiver(ECarActivity.this);
        LocalBroadcastManager.getInstance(this).registerReceiver(
                transferVehicleCostsLocalBroadcastReceiver, filter);
        transferVehicleCostsLocalBroadcastReceiver.startProgressDialog(
                ECarActivity.this, null, getString(R.string.ProgressHUD_SendingInProgress));

        GeneralConfigurationChange configChange = new GeneralConfigurationChange(null, null,
                null, null, baseMileageCosts, consumptionCosts, null, null);
        networkHandler.postGeneralConfig(this, configChange);
    }

    /**
     * Closes the sync dialog and unregisters the receiver. It then calls onStateChange on the top
     * fragment when that fragment is a BaseHomeChargerFragment.
     */
    public void onSyncServiceSuccessful() {
        syncServiceLocalBroadcastReceiver.stopProgressDialog();
        LocalBroadcastManager.getInstance(ECarActivity.this)
                .unregisterReceiver(syncServiceLocalBroadcastReceiver);

        String entryName = getFragmentManager()
                .getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
        BaseHomeChargerFragment currentDisplayedFragment = getFragmentManager()
                .findFragmentByTag(entryName) instanceof BaseHomeChargerFragment
                ? (BaseHomeChargerFragment)getFragmentManager()
                    .findFragmentByTag(entryName)
                : null;

        if (currentDisplayedFragment != null) {
            currentDisplayedFragment.onStateChange();
        }
    }

    /**
     * Only closes the dialog and unregisters the receiver; the top fragment is not refreshed.
     */
    public void onSyncServiceFailed(int errorCount) {
        syncServiceLocalBroadcastReceiver.stopProgressDialog();
        LocalBroadcastManager.getInstance(ECarActivity.this)
                .unregisterReceiver(syncServiceLocalBroadcastReceiver);
    }

    @Override
    public void onActivityDismissed() {
        // A dismissed-activity notification ends this activity.
        this.finish();
    }

    /**
     * Performs a GET request for the record list uris (external charge records or kilometer readings).
     */
    protected static NetworkConnection.ConnectionResult sendRequest(DordatiaUri uri, WallboxConnectionState state) {
        // Both branches fill the path from the current wallbox PIN and the given state; the
        // external-charge-records format also takes two zeros. Any other DordatiaUri throws
        // IllegalArgumentException before a request is made. For example, GET_KILOMETER_READINGS
        // with Alive requests the base URL plus the path formatted with (pin, Alive).
        String wallboxIp = StateController.getInstance(false).getWallboxIp();
        int wallboxPort = StateController.getInstance(false).getWallboxPort();
        String wallboxPin = StateController.getInstance(false).getWallboxPin();
        String baseUrl = DordatiaUri.getBaseUrl(wallboxIp, wallboxPort);
        String url;
        if (DordatiaUri.GET_EXTERNAL_CHARGE_RECORDS.equals(uri)) {
            url = baseUrl + String.format(uri.getPath(), wallboxPin, 0, 0, state);
        } else {
            if (!DordatiaUri.GET_KILOMETER_READINGS.equals(uri)) {
                throw new IllegalArgumentException("this methis cant handle this uri");
            }
            url = baseUrl + String.format(uri.getPath(), wallboxPin, state);
        }
        return NetworkConnection.execute(url, NetworkConnection.Method.GET, NetworkConnection.getJsonHeaders(), null);
    }

    /**
     * Handler for callbacks of background task(s)
     */
    private static class LoaderCallbackHandler extends Handler {
        /**
         * Weak, so a pending message does not keep a destroyed activity alive. handleMessage reads
         * the reference again on each access.
         */
        private WeakReference<ECarActivity> mActivity;
        /**
         * Set by setKmReadingDao just before MESSAGE_TAG_KM_READING_DAO is sent. It is null when
         * the request came from onClickKilometerReadingsAdd.
         */
        private KmReadingsDao.Entity kmReadingsDaoEntity;
        private ExtChargeRecordsDao.Entity extChargeRecordsDaoEntity;

        /**
         * The Handler constructor without a Looper binds to the creating thread's looper. That is
         * the main thread when this handler is built in onCreate, so messages are handled there.
         */
        public LoaderCallbackHandler(ECarActivity activity) {
            mActivity = new WeakReference<ECarActivity>(activity);
        }

        public void setActivity(ECarActivity activity) {
            mActivity = new WeakReference<ECarActivity>(activity);
        }

        private Activity getActivity() {
            return mActivity.get();
        }

        @Override
        public void handleMessage(Message msg) {
            // Each case pushes one fragment with its tag as the back-stack entry name; unknown
            // codes are only logged.
            switch (msg.what) {
                case MESSAGE_TAG_KM_READING_DAO:
                    int backstackEntryCount = getActivity().getFragmentManager().getBackStackEntryCount();
                    String entryName = getActivity().getFragmentManager()
                            .getBackStackEntryAt(backstackEntryCount - 1).getName();
                    // When the form is opened from ECarFragment, a one-shot listener is added. On
                    // each back-stack change, it checks whether ECarFragment is on top again; if
                    // so, it calls onStateChange and removes itself. The commit below also fires
                    // the listener, but AddMileageFragment is on top then, so the listener stays
                    // registered.
                    if (getActivity().getFragmentManager()
                            .findFragmentByTag(entryName) instanceof ECarFragment) {
                        getActivity().getFragmentManager().addOnBackStackChangedListener(
                                new FragmentManager.OnBackStackChangedListener() {
                                    @Override
                                    public void onBackStackChanged() {
                                        int backstackEntryCount = getActivity().getFragmentManager().getBackStackEntryCount();
                                        String entryName = getActivity().getFragmentManager()
                                                .getBackStackEntryAt(backstackEntryCount - 1).getName();

                                        Fragment fragment = getActivity().getFragmentManager().findFragmentByTag(entryName);
                                        if (fragment instanceof ECarFragment) {
                                            ((ECarFragment) fragment).onStateChange();
                                            getActivity().getFragmentManager().removeOnBackStackChangedListener(this);
                                        }
                                    }
                                });
                    }

                    // The form replaces the current fragment and gets true as its second
                    // newInstance argument, unlike the false used for the charge and fuel forms.
                    getActivity().getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container,
                                    AddMileageFragment.newInstance(kmReadingsDaoEntity, true),
                                    AddMileageFragment.TAG)
                            .addToBackStack(AddMileageFragment.TAG)
                            .commit();
                    break;
                case MESSAGE_TAG_SHOW_KM_READINGS:
                    getActivity().getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container,
                                    KilometerReadingsListFragment.getInstance(), KilometerReadingsListFragment.TAG)
                            .addToBackStack(KilometerReadingsListFragment.TAG)
                            .commit();
                    break;
                case MESSAGE_TAG_SHOW_EXT_CHARGE_RECORDS:
                    getActivity().getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container,
                                    ExternalChargesListFragment.getInstance(), ExternalChargesListFragment.TAG)
                            .addToBackStack(ExternalChargesListFragment.TAG)
                            .commit();
                    break;
                case MESSAGE_TAG_SHOW_FUEL_PHEV_RECORDS:
                    getActivity().getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container,
                                    FuelPHEVRecordsListFragment.getInstance(), FuelPHEVRecordsListFragment.TAG)
                            .addToBackStack(FuelPHEVRecordsListFragment.TAG)
                            .commit();
                    break;
                default:
                    Log.e(TAG, "handleMessage(): not supported callback id");
                    break;
            }
        }
        public void setKmReadingDao(KmReadingsDao.Entity kmReadingsDaoEntity) {
            this.kmReadingsDaoEntity = kmReadingsDaoEntity;
        }
    }

    /**
     * Counts consecutive failed requests. A 503 response cancels the task at once; otherwise the
     * fourth failure in a row cancels the EcarTimerTask and reports the interrupted wallbox connection.
     */
    public class EcarTimerTask extends TimerTask {
        /**
         * Reset to 0 by any 200 response, and also by any response that arrives while the activity
         * is not resumed.
         */
        int errors = 0;
        private DordatiaUri uri;

        public EcarTimerTask(DordatiaUri uri) {
            this.uri = uri;
        }

        @Override
        public void run() {
            // Uses the static overload with state Alive, so the uri given to the constructor must
            // be one of the two list uris or the request throws.
            NetworkConnection.ConnectionResult res =
                    ECarActivity.sendRequest(uri, WallboxConnectionState.Alive);
            // A non-200 response received while not resumed falls to the else branch and clears
            // the counter, just like a success.
            if (res.responseCode != 200 && ECarActivity.this.isResumed) {
                if (res.responseCode == NetworkConnection.RESPONSE_CODE_SERVICE_UNAVAILABLE) {
                    cancel();
                    // Flags 0 pop back to the ECarFragment entry without removing it, leaving the
                    // main screen on top.
                    ECarActivity.this.getFragmentManager().popBackStack(ECarFragment.TAG, 0);
                } else {
                    // errors is checked before it is incremented: three failures raise it to 3,
                    // and the fourth, seeing 3 > 2, cancels.
                    if (errors > 2) {
                        cancel();
                        // run executes on the Timer's thread, so
                        // handleWallboxConnectionInterrupted is posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleWallboxConnectionInterrupted();
                            }
                        });
                    } else {
                        errors++;
                    }
                }
            } else {
                errors = 0;
            }
        }
    }

    // region SYNC TASK CLASS
    private static class LockedDeviceCheckTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Weak, so the running task does not keep the activity alive. Both phases skip their work
         * when the activity is gone or finishing.
         */
        private WeakReference<ECarActivity> activityReference;

        private ExtChargeRecordsDao.Entity record;
        private boolean isExternalCharge;

        public LockedDeviceCheckTask() {}

        LockedDeviceCheckTask(ECarActivity context, ExtChargeRecordsDao.Entity record,
                              boolean isExternalCharge) {
            activityReference = new WeakReference<ECarActivity>(context);
            this.record = record;
            this.isExternalCharge = isExternalCharge;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ECarActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing()) {
                String uri = String.format(DordatiaUri.GET_EXTERNAL_CHARGE_RECORDS.getPath(),
                        StateController.getInstance(false).getWallbox().pin, 0, 0,
                        WallboxConnectionState.Open);
                // The path is a String, so this call uses the instance sendRequest(String,
                // Method), not the static DordatiaUri overload.
                NetworkConnection.ConnectionResult res = activity.sendRequest(uri, NetworkConnection.Method.GET);
                // Only a 503 response counts as locked; any other response code lets the form
                // open.
                return res.responseCode == NetworkConnection.RESPONSE_CODE_SERVICE_UNAVAILABLE;
            } else {
                // onPostExecute checks the activity again and does nothing when the activity is
                // gone or finishing.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean isLoading) {
            ECarActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing()) {
                // Stops the dialog started in showAddExternalChargeFragment before either outcome.
                activity.stopProgressDialog();
                if (!isLoading) {
                    if (isExternalCharge) {
                        // false makes the form replace the current fragment instead of being added
                        // over it.
                        activity.showAddExternalChargeRecordFragment(record, false);
                    } else {
                        activity.showAddFuelPHEVFragment(record, false);
                    }
                } else {
                    OneButtonDialog dialog = OneButtonDialog.createDialog(
                            activity.getString(R.string.AlertView_List_Locked_Message));
                    dialog.show(activity.getFragmentManager());
                }
            }
        }
    }
    // endregion SYNC TASK CLASS
}
