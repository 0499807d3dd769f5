package de.dordatia.homecharger.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import de.greenrobot.event.EventBus;
import de.dordatia.homecharger.PreferencesManager;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.PeriodicSyncService;
import de.dordatia.homecharger.controller.PeriodicWallboxCheckerLocalBroadcastReceiver;
import de.dordatia.homecharger.controller.PeriodicWallboxCheckerService;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.network.NetworkUtils;
import de.dordatia.homecharger.network.WifiConnectionStatusReceiver;
import de.dordatia.homecharger.pairing.PairingResult;
import de.dordatia.homecharger.ui.dialog.OneButtonDialog;
import de.dordatia.homecharger.ui.ecar.ECarActivity;
import de.dordatia.homecharger.ui.homescreen.DebugScreenActivity;
import de.dordatia.homecharger.ui.homescreen.SearchForWallboxesLocalBroadcastReceiver;
import de.dordatia.homecharger.ui.pairing.WallboxPairingActivity;
import de.dordatia.homecharger.ui.settings.SettingsActivity;

/**
 * Base of the app's activities. It holds the progress dialog and the common dialogs, the options
 * menu into settings, vehicle management and the debug screen, and it is subscribed to EventBus
 * while started. While resumed it runs the periodic wallbox check and the periodic sync, unless
 * startPingService() / startSyncService() say otherwise, and passes their results on.
 */
public class BaseHomeChargerActivity extends Activity {
    private static final String TAG = BaseHomeChargerActivity.class.getSimpleName();

    /** As many wallboxes as the app stores at most. */
    protected static final int MAX_NUMBER_OF_WALLBOXES = 16;

    /**
     * True between onResume and onPause. Read by timer threads.
     */
    public volatile boolean isResumed = false;

    private ProgressDialog progressDialog;
    private AlertDialog wifiAlertDialog;

    private PeriodicWallboxCheckerLocalBroadcastReceiver periodicCheckReceiver;
    private SearchForWallboxesLocalBroadcastReceiver searchForWallboxesReceiver;
    private boolean periodicCheckStarted = false;
    private boolean periodicSyncStarted = false;

    /**
     * Receives the request to search again for the wallbox after the connection to it was lost.
     */
    private final Handler searchForWallboxesHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handleWallboxConnectionInterrupted();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;

        if (startPingService()) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            periodicCheckReceiver = new PeriodicWallboxCheckerLocalBroadcastReceiver(this);
            broadcastManager.registerReceiver(periodicCheckReceiver,
                    PeriodicWallboxCheckerLocalBroadcastReceiver.createFilterForPeriodicCheck());
            searchForWallboxesReceiver = new SearchForWallboxesLocalBroadcastReceiver(searchForWallboxesHandler);
            broadcastManager.registerReceiver(searchForWallboxesReceiver,
                    SearchForWallboxesLocalBroadcastReceiver.createFilterForWallboxSearch());

            // The check is started only for a known wallbox; only a started check is stopped.
            periodicCheckStarted = StateController.getInstance(false).getWallbox() != null;
            StateController.getInstance(false).startPeriodicWallboxCheckerService();
        }
        if (startSyncService()) {
            periodicSyncStarted = true;
            StateController.getInstance(false).startPeriodicSyncService(0);
        }
    }

    @Override
    protected void onPause() {
        isResumed = false;
        if (periodicCheckReceiver != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            broadcastManager.unregisterReceiver(periodicCheckReceiver);
            broadcastManager.unregisterReceiver(searchForWallboxesReceiver);
            periodicCheckReceiver = null;
            searchForWallboxesReceiver = null;
        }
        if (periodicCheckStarted) {
            periodicCheckStarted = false;
            PeriodicWallboxCheckerService.stopService();
        }
        if (periodicSyncStarted) {
            periodicSyncStarted = false;
            PeriodicSyncService.stopService();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        stopProgressDialog();
        super.onDestroy();
    }

    //
    // Options menu
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.homescreen, menu);
        return true;
    }

    /**
     * Settings and vehicle management need a wallbox.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean wallboxKnown = StateController.getInstance(false).getWallbox() != null;
        MenuItem settings = menu.findItem(R.id.item_menu_homescreen_wallbox_setup);
        if (settings != null) {
            settings.setVisible(wallboxKnown);
        }
        MenuItem ecar = menu.findItem(R.id.item_menu_homescreen_ecar);
        if (ecar != null) {
            ecar.setVisible(wallboxKnown);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_menu_homescreen_wallbox_setup:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.item_menu_homescreen_ecar:
                startActivity(new Intent(this, ECarActivity.class));
                return true;
            case R.id.item_menu_homescreen_debugscreen:
                startActivity(new Intent(this, DebugScreenActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //
    // Progress dialog and keyboard
    //

    /**
     * Shows one modal progress dialog; a dialog already shown is replaced.
     */
    public void startProgressDialog(String title, String message) {
        stopProgressDialog();
        progressDialog = ProgressDialog.show(this, title, message, true, false);
    }

    /**
     * Closes the progress dialog, if one is shown.
     */
    public void stopProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    public void closeKeyboard(IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    protected void removeFragmentByTag(String tag) {
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    //
    // Navigation
    //

    /**
     * Opens the pairing screens; startFragment is the "start_fragment" extra of
     * WallboxPairingActivity.
     */
    public void startPairingActivity(int startFragment, boolean finishThis) {
        Intent intent = new Intent(this, WallboxPairingActivity.class);
        intent.putExtra("start_fragment", startFragment);
        startActivity(intent);
        if (finishThis) {
            finish();
        }
    }

    public void onClickSearchWallbox(View v) {
        if (!showDialogOnWallboxCountLimitReached() && !showDialogOnMissingWifiConnection()) {
            startWallboxSearch();
        }
    }

    public void onClickRepeatWallboxSearch(View v) {
        startWallboxSearch();
    }

    /**
     * The search runs on the pairing screens, so the pairing start screen is opened here.
     */
    protected void startWallboxSearch() {
        startPairingActivity(SplashScreenActivity.FLAG_EXTRA_SHOW_START_SCREEN, false);
    }

    //
    // Dialogs
    //

    /**
     * Shows an alert when the device is not on Wi-Fi, at most one at a time.
     *
     * @return true when there is no Wi-Fi connection
     */
    public boolean showDialogOnMissingWifiConnection() {
        if (NetworkUtils.isConnectedWifi(this)) {
            return false;
        }
        if (!WifiConnectionStatusReceiver.alertShown) {
            WifiConnectionStatusReceiver.alertShown = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.AlertView_Error_Title);
            builder.setMessage(R.string.Wallbox_Search_NoWiFi);
            builder.setPositiveButton(R.string.AlertView_OK_Button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WifiConnectionStatusReceiver.alertShown = false;
                    dialog.dismiss();
                }
            });
            wifiAlertDialog = builder.show();
        }
        return true;
    }

    /**
     * @return true when no further wallbox can be stored; an alert tells the user
     */
    public boolean showDialogOnWallboxCountLimitReached() {
        if (new WallboxDao(this).count() >= MAX_NUMBER_OF_WALLBOXES) {
            OneButtonDialog.createDialog(getString(R.string.AlertView_Error_Title),
                    getString(R.string.Wallbox_CountLimitReached_Message, MAX_NUMBER_OF_WALLBOXES))
                    .show(getFragmentManager());
            return true;
        }
        return false;
    }

    /**
     * A plain dialog, not a dialog fragment: the loaders' onLoadFinished calls this, where no
     * fragment transaction is allowed.
     */
    public void showDialogOnWrongPin() {
        new AlertDialog.Builder(this).setTitle(R.string.AlertView_Error_Title).setMessage(R.string.Wallbox_Wrong_PIN)
                .setPositiveButton(R.string.AlertView_OK_Button, null).show();
    }

    /**
     * No wallbox answered at the given address.
     */
    public void showDialogOnWrongIpAddress(String ip) {
        new AlertDialog.Builder(this).setTitle(R.string.AlertView_Error_Title)
                .setMessage(getString(R.string.Wallbox_WrongIpAddress_Message, ip))
                .setPositiveButton(R.string.AlertView_OK_Button, null).show();
    }

    public void showNetworkUnreachable() {
        stopProgressDialog();
    }

    /**
     * Reminds the user once a day to enter the mileage, while the daily reminder is on and the
     * vehicle management of the wallbox is active.
     */
    public void handleDailyReminder() {
        WallboxDao.Entity wallbox = StateController.getInstance(false).getWallbox();
        PreferencesManager preferences = PreferencesManager.getInstance(this);
        if (wallbox == null || !wallbox.vehicleManagementEnabled || !preferences.getDailyReminder()) {
            return;
        }
        int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
        if (preferences.getLastDailyReminderDay() == today) {
            return;
        }
        preferences.setLastDailyReminderDay(today);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.DailyReminder_Title);
        builder.setMessage(R.string.DailyReminder_Message);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(BaseHomeChargerActivity.this, ECarActivity.class));
            }
        });
        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The connection to the wallbox is lost: the choose-wallbox screen searches for the wallboxes
     * and shows which of them are reachable.
     */
    public void handleWallboxConnectionInterrupted() {
        if (isFinishing()) {
            return;
        }
        stopProgressDialog();
        startPairingActivity(SplashScreenActivity.FLAG_EXTRA_SHOW_CHOOSE_SCREEN, true);
    }

    //
    // Results of the periodic wallbox check
    //

    /**
     * The wallbox answered; the fragment on top of the back stack shows the new state.
     */
    public void onPeriodicCheckSuccessful() {
        int backStackEntryCount = getFragmentManager().getBackStackEntryCount();
        if (backStackEntryCount == 0) {
            return;
        }
        String entryName = getFragmentManager().getBackStackEntryAt(backStackEntryCount - 1).getName();
        Fragment fragment = getFragmentManager().findFragmentByTag(entryName);
        if (fragment instanceof BaseHomeChargerFragment) {
            ((BaseHomeChargerFragment) fragment).onStateChange();
        }
    }

    /**
     * The check itself already asked for a new search of the wallbox.
     */
    public void onPeriodicCheckFailed(int errorCode) {
        Log.d(TAG, "onPeriodicCheckFailed(): error code " + errorCode);
    }

    /**
     * Whether this activity runs the periodic wallbox check.
     */
    public boolean startPingService() {
        return true;
    }

    /**
     * Whether this activity runs the periodic sync of the vehicle records.
     */
    public boolean startSyncService() {
        return true;
    }

    //
    // EventBus
    //

    /**
     * Results of the pairing service; the pairing screens handle them.
     */
    public void onEventMainThread(PairingResult event) {
        Log.d(TAG, "onEventMainThread(PairingResult): " + event.resultCode);
    }

    /**
     * Wi-Fi came (true) or went (false).
     */
    public void onEventMainThread(Boolean wifiConnected) {
        if (wifiConnected) {
            if (wifiAlertDialog != null && wifiAlertDialog.isShowing()) {
                wifiAlertDialog.dismiss();
            }
        } else {
            showDialogOnMissingWifiConnection();
        }
    }
}
