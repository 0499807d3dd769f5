package de.dordatia.homecharger.ui.rfid;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.enums.Action;
import de.dordatia.homecharger.enums.EnumTypes;
import de.dordatia.homecharger.enums.WallboxConnectionState;
import de.dordatia.homecharger.json.dto.ChargeData;
import de.dordatia.homecharger.json.dto.ChargeDataChange;
import de.dordatia.homecharger.json.dto.WhitelistEntry;
import de.dordatia.homecharger.network.NetworkHandler;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;

import java.util.ArrayList;

/**
 * The RFID administration
 */
public class RfidAdministrationActivity extends BaseHomeChargerActivity {

    /**
     * Used only as a log tag; nothing else in this class reads it.
     */
    private static final String TAG = RfidAdministrationActivity.class.getSimpleName();

    // true while a fragment holds the lock zone
    protected boolean isLockZone;

    // entrance fragment for lock zone mechanism
    private Fragment lockZoneEntranceFragment;

    // remember pin2
    private String pin2;

    // local broadcast receivers
    private Pin2CheckLocalBroadcastReceiver pin2CheckLocalBroadcastReceiver = null;
    private RfidLocalBroadcastReceiver rfidLocalBroadcastReceiver = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs again on recreation, so a new PinCheckFragment replaces any restored fragment and
        // PIN2 must be entered again.
        super.onCreate(savedInstanceState);
        // set layout
        setContentView(R.layout.activity_rfid_administration);

        // at start show the PIN2 check fragment
        showPinCheckFragment();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // lockzone mechanism
        if (isLockZone) {
            // Only an RfidListFragment may be passed to acquireLock; any other fragment would fail
            // this cast while the lock is held.
            RfidListFragment rfidListFragment = (RfidListFragment) lockZoneEntranceFragment;
            rfidListFragment.releaseLock();
        finish();
        }
   }


    @Override
    public void onBackPressed() {
        // PinCheck and the list are not on the back stack, so the fragment shown is asked first
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        if (!(fragment instanceof BaseHomeChargerFragment) || !((BaseHomeChargerFragment) fragment).onBackPressed())
            super.onBackPressed();
    }


    @Override
    protected void onDestroy() {
        // Both stop methods skip a null receiver, so this is harmless when nothing is in progress.
        // Otherwise it dismisses the progress hud and unregisters.
        super.onDestroy();

        // is a progress hud is visible -> stop it
        stopPin2CheckLocalBroadcastReceiver();
        stopRfidLocalBroadcastReceiver();
        // Drops the reference to the fragment that held the lock.
        lockZoneEntranceFragment = null;
    }


    /**
     * Shows PinFragment
     */
    private void showPinCheckFragment() {
        PinCheckFragment pinFragment = PinCheckFragment.newInstance();

        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, pinFragment, PinCheckFragment.TAG)
                .commit();
    }


    /**
     * On click PIN2 check button
     *
     * @param view The view element
     */
    public void onClickRfidCheckPin2(View view) {
        // start PIN2 LocalBroadcastReceiver
        startPin2CheckLocalBroadcastReceiver();

        PinCheckFragment pinCheckFragment = (PinCheckFragment) getFragmentManager().findFragmentByTag(PinCheckFragment.TAG);
        // This local value only feeds the check. The field is set in savePin2, after the check
        // succeeds.
        String pin2 = pinCheckFragment.getPin2();

        // check PIN2
        NetworkHandler.addDevice(
                StateController.getInstance(false).getWallboxIp(),
                StateController.getInstance(false).getWallboxPin()
        ).getWhitelistEntries(this, pin2, WallboxConnectionState.Open);
    }


    /**
     * On click edit page "Save" button
     *
     * @param view The view element
     */
    public void onClickRfidSaveEntry(View view) {
        // start LocalBroadcastReceiver for RFID operations
        startRfidLocalBroadcastReceiver(getString(R.string.ProgressHUD_SaveEntry));
        EditRfidWhitelistEntryFragment editRfidWhitelistEntryFragment = (EditRfidWhitelistEntryFragment) getFragmentManager().findFragmentByTag(EditRfidWhitelistEntryFragment.TAG);
        editRfidWhitelistEntryFragment.onClickRfidSaveEntry();
    }


    /**
     * On click delete choosen entries - Not the OK button!
     *
     * @param v The view
     */
    public void onClickDeleteChoosenEntries(View v) {
        RfidListFragment rfidListFragment = (RfidListFragment) getFragmentManager().findFragmentByTag(RfidListFragment.TAG);
        rfidListFragment.onClickDeleteChoosenEntries();
    }


    /*
        RESPONSES
     */


    /**
     * Called when PIN2 check was successful.
     * Sets new fragment fro RFID list
     */
    protected void onPin2CheckSuccessful() {
        // stop PIN2LocalBroadcastReceiver
        stopPin2CheckLocalBroadcastReceiver();

        // save validated PIN2
        savePin2();

        // remove the pin fragment
        removeFragmentByTag(PinCheckFragment.TAG);

        // show list of RFID card entries
        RfidListFragment rfidListFragment = new RfidListFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, rfidListFragment, RfidListFragment.TAG)
                .commit();
    }


    /**
     * Remember PIN2 and store it with the wallbox if the switch button for that was clicked,
     * otherwise clear the stored PIN2
     */
    private void savePin2() {
        PinCheckFragment pinCheckFragment = (PinCheckFragment) getFragmentManager().findFragmentByTag(PinCheckFragment.TAG);
        // From here on getPin2 returns this value for every delete request and for the multiple
        // deletion service.
        pin2 = pinCheckFragment.getPin2();
        WallboxDao.Entity wallbox = StateController.getInstance(false).getWallbox();

        // handle PIN2 save
        if (pinCheckFragment.savePin2)
            wallbox.pin2 = pin2;
        else
            wallbox.pin2 = null;

        new WallboxDao(this).persistData(wallbox);
    }


    /**
     * Called when PIN2 check was NOT successful
     */
    protected void onPin2CheckFailed() {
        // stop PIN2LocalBroadcastReceiver
        stopPin2CheckLocalBroadcastReceiver();

        // create alert and show it
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so only the OK button closes the alert. The same holds for the other
        // alerts below.
        builder.setCancelable(false);
        builder.setTitle(getText(R.string.AlertView_Error_Title));
        builder.setMessage(getString(R.string.AlertView_PIN2_Wrong_Message));
        builder.setPositiveButton(
                this.getText(R.string.AlertView_OK_Button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }


    /**
     * Called when RCE is blocked by another RCE and the RCE check was unsuccessful
     */
    protected void onRceIsBlockedByAnotherRce() {
        // stop PIN2LocalBroadcastReceiver
        stopPin2CheckLocalBroadcastReceiver();

        // create alert and show it
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getText(R.string.AlertView_Error_Title));
        builder.setMessage(getString(R.string.AlertView_List_Locked_Message));
        builder.setPositiveButton(
                this.getText(R.string.AlertView_OK_Button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }


    /**
     * Called when rfid card was stored successfully
     */
    protected void onRfidCardStoredSuccessful() {
        // stop RFIDLocalBroadcastReceiver
        stopRfidLocalBroadcastReceiver();

        // remove fragment from back stack -> EditRfidFragment
        getFragmentManager().popBackStack();
    }


    /**
     * Called when a problem with "uid" param occurs
     */
    protected void onRfidCardStoredIdIsInvalid() {
        // stop RFIDLocalBroadcastReceiver
        stopRfidLocalBroadcastReceiver();

        // create message string
        String message = getString(R.string.RFIDEdit_ValidationAlert_UID_Message);

        // create alert and show it
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getText(R.string.RFIDEdit_ValidationAlert_Title));
        builder.setMessage(message);
        builder.setPositiveButton(
                this.getText(R.string.AlertView_OK_Button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }


    /**
     * Called when rfid card stored was unsuccessful
     */
    protected void onRfidCardStoredUnsuccessful(String errorMessage) {
        // stop RFIDLocalBroadcastReceiver
        stopRfidLocalBroadcastReceiver();

        // create message string
        String alertMessage = String.format(getString(R.string.AlertView_Error_Message), errorMessage);

        // create alert and show it
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getText(R.string.AlertView_Error_Title));
        builder.setMessage(alertMessage);
        builder.setPositiveButton(
                this.getText(R.string.AlertView_OK_Button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }


    /**
     * Called when whitelist is full
     */
    protected void onRfidCardStoredWhitelistFull() {
        // stop RFIDLocalBroadcastReceiver
        stopRfidLocalBroadcastReceiver();

        // create alert and show it
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getText(R.string.AlertView_Error_Title));
        builder.setMessage(getText(R.string.RFIDEdit_Whitelist_Full));
        builder.setPositiveButton(
                this.getText(R.string.AlertView_OK_Button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }


    /**
     * Called when rfid card was deleted successfully
     */
    protected void onRfidCardDeletedSuccessful() {
        // check if we even have a localbroadcastreceiver for progress dialog
        if (rfidLocalBroadcastReceiver != null) {
            // stop RFIDLocalBroadcastReceiver
            stopRfidLocalBroadcastReceiver();

            // refresh the fragment showing the list of RFID cards
            refreshRfidCardListFragment();
        }
    }


    /**
     * Called when rfid card delete failed
     */
    protected void onRfidCardDeleteFailed() {
        // stop RFIDLocalBroadcastReceiver and tell the user
        stopRfidLocalBroadcastReceiver();
        new AlertDialog.Builder(this).setTitle(R.string.AlertView_Error_Title).setMessage(R.string.TransferFailed)
                .setPositiveButton(R.string.AlertView_OK_Button, null).show();
    }


    /**
     * Called when the authorization of a rfid whitelist entry was successful
     */
    protected void onRfidAuthorizationSuccessful() {
        // stop RFIDLocalBroadcastReceiver
        stopRfidLocalBroadcastReceiver();

        // remove entries from back stack -> rfid list fragment
        removeFragmentByTag(RfidListFragment.TAG);

        // mark the charge state as standby connect
        ChargeData chargeData = StateController.getInstance(false).getChargeData();
        // The local charge state is set to StandbyConnect before the activity closes, without
        // waiting for fresh data from the wallbox.
        chargeData.chgState = EnumTypes.ChargeState.StandbyConnect;
        StateController.getInstance(false).setChargeData(chargeData);

        // close activity
        finishActivity();
    }


    /**
     * Called when the authorization of a rfid whitelist entry was NOT successful
     */
    protected void onRfidAuthorizationFailed() {
        // stop RFIDLocalBroadcastReceiver
        stopRfidLocalBroadcastReceiver();

        // refresh the RfidListFragment
        refreshRfidCardListFragment();
    }


    /*
        ACTIONS FOR RFID ENTRY DELETION
     */

    /**
     * Delete RFID entry
     *
     * @param whitelistEntry the entry to be deleted
     */
    public void deleteRfidListEntry(WhitelistEntry whitelistEntry) {
        // If a receiver is already running, it is kept with its first message and this text is not
        // shown.
        startRfidLocalBroadcastReceiver(getString(R.string.ProgressHUD_DeletingEntry));

        NetworkHandler.addDevice(
                StateController.getInstance(false).getWallboxIp(),
                StateController.getInstance(false).getWallboxPin()
        ).deleteWhitelistEntry(this, whitelistEntry, getPin2());
    }


    /**
     * Deleting all RFID whitelist entries - depends on PIN2 state
     */
    public void deleteAllRfidListEntries() {
        // show ProgressHUD
        startRfidLocalBroadcastReceiver(getString(R.string.ProgressHUD_DeletingEntry));

        // create dummy RFID list entry
        WhitelistEntry whitelistEntry = new WhitelistEntry(null, "0", false);
        NetworkHandler.addDevice(
                StateController.getInstance(false).getWallboxIp(),
                StateController.getInstance(false).getWallboxPin()
        ).deleteWhitelistEntry(this, whitelistEntry, getPin2());
    }


    private void finishActivity() {
        finish();
    }


    /**
     * Delete multiple entries with an intent service
     */
    public void deleteMultipleRfidListEntries(ArrayList<String> entryIdList) {
        // show ProgressHUD
        startRfidLocalBroadcastReceiver(getString(R.string.ProgressHUD_DeletingEntries));

        String pin2 = getPin2();
        // These extra keys must match the ones the service reads, or it gets a null PIN2 or a null
        // list.
        Intent intent = new Intent(this, MultipleEntryDeletionIntentService.class);
        intent.putExtra(MultipleEntryDeletionIntentService.KEY_PIN2, pin2);
        intent.putStringArrayListExtra(MultipleEntryDeletionIntentService.KEY_DELETE_ENTRY_LIST, entryIdList);
        startService(intent);
    }


    /*
        FUNCTIONALITY FOR EDIT FRAGMENTS
     */


    /**
     * Authorize the given RFID whitelist entry for charging
     *
     * @param whitelistEntry the entry to be authorized
     */
    public void authorizeRfidCard(WhitelistEntry whitelistEntry) {
        // show processing hud for RFID authorization
        startRfidLocalBroadcastReceiver(getString(R.string.ProgressHUD_PleaseWait));

        // authorize the rfid card for charging
        // uses the "permanentSaveMode" flag of the state controller
        boolean permanentSaveMode = StateController.getInstance(false).isPermamentSaveMode();
        // Starts charging for the card uid. Whether the change is saved permanently follows the
        // state controller flag.
        ChargeDataChange chargeDataChange = new ChargeDataChange(permanentSaveMode, null, null, Action.Start, whitelistEntry.uid);

        // apply change
        NetworkHandler.addDevice(
                StateController.getInstance(false).getWallboxIp(),
                StateController.getInstance(false).getWallboxPin()
        ).postChargeData(this, chargeDataChange);
    }


    /**
     * Refresh the fragment showing the list of RFID cards
     */
    protected void refreshRfidCardListFragment() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        // clear all fragments except list fragment
        // -> at the moment we have just EditRfidFragment and RfidListFragment on back stack
        // 1. remove the edit fragment
        Fragment rfidListFragment = getFragmentManager().findFragmentByTag(EditRfidWhitelistEntryFragment.TAG);
        if (rfidListFragment != null)
            fragmentTransaction.remove(rfidListFragment);

        // 2. look up the current list fragment; one on screen reloads its list in place, because a
        // replaced one would close the wallbox session that the new one's loader has just opened
        rfidListFragment = getFragmentManager().findFragmentByTag(RfidListFragment.TAG);
        if (rfidListFragment != null && rfidListFragment.isResumed()) {
            RfidListFragment listFragment = (RfidListFragment) rfidListFragment;
            listFragment.refreshListInDeleteMode(false);
            startProgressDialog(null, getString(R.string.ProgressHUD_LoadingEntries_Reduced));
            listFragment.getLoaderManager().restartLoader(0, null, listFragment).forceLoad();
            return;
        }

        // 3. actually show the list fragment again
        rfidListFragment = new RfidListFragment();
        fragmentTransaction.replace(R.id.fragment_container, rfidListFragment, RfidListFragment.TAG);

        // apply transaction
        fragmentTransaction.commit();
    }


    /*
        PRIVATE HELPER
     */


    /**
     * Register PIN2CheckLocalBroadcastReceiver and show progress hud for PIN2 check
     */
    private void startPin2CheckLocalBroadcastReceiver() {
        // create
        if (pin2CheckLocalBroadcastReceiver == null) {
            IntentFilter pin2CheckFilter = Pin2CheckLocalBroadcastReceiver.createFilterForPin2Check();
            pin2CheckLocalBroadcastReceiver = new Pin2CheckLocalBroadcastReceiver(this);

            // register
            LocalBroadcastManager.getInstance(this).registerReceiver(pin2CheckLocalBroadcastReceiver, pin2CheckFilter);

            // show hud
            pin2CheckLocalBroadcastReceiver.startProgressDialog(this, null, getString(R.string.ProgressHUD_CheckPIN));
        }
    }


    /**
     * Unregister PIN2CheckLocalBroadcastReceiver and dismiss progress hud
     */
    private void stopPin2CheckLocalBroadcastReceiver() {
        // Safe to call more than once. Clearing the field lets the next start register a new
        // receiver.
        if (pin2CheckLocalBroadcastReceiver != null) {
            // dismiss progress dialog
            pin2CheckLocalBroadcastReceiver.stopProgressDialog();

            // unregister
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pin2CheckLocalBroadcastReceiver);
            pin2CheckLocalBroadcastReceiver = null;
        }
    }


    /**
     * Register RfidLocalBroadcastReceiver and show progress hud for RFID operations
     */
    private void startRfidLocalBroadcastReceiver(String progressHudMessage) {
        // create
        if (rfidLocalBroadcastReceiver == null) {
            IntentFilter deleteRfidCardFilter = RfidLocalBroadcastReceiver.createFilterForRfidOperations();
            rfidLocalBroadcastReceiver = new RfidLocalBroadcastReceiver(this);

            // register
            LocalBroadcastManager.getInstance(this).registerReceiver(rfidLocalBroadcastReceiver, deleteRfidCardFilter);

            // show hud
            rfidLocalBroadcastReceiver.startProgressDialog(this, null, progressHudMessage);
        }
    }


    /**
     * Unregister RfidLocalBroadcastReceiver and dismiss progress hud
     */
    private void stopRfidLocalBroadcastReceiver() {
        // Safe to call more than once. Clearing the field lets the next operation start its own
        // receiver and hud.
        if (rfidLocalBroadcastReceiver != null) {
            // dismiss progress dialog
            rfidLocalBroadcastReceiver.stopProgressDialog();

            // unregister
            LocalBroadcastManager.getInstance(this).unregisterReceiver(rfidLocalBroadcastReceiver);
            rfidLocalBroadcastReceiver = null;
        }
    }


    /**
     * Returns the PIN2
     *
     * @return The PIN2
     */
    protected String getPin2() {
        return pin2;
    }


    /*
        LOCK ZONE MECHANISM
     */

    public void acquireLock(Fragment lockEntranceFragment) {
        // Only one holder is kept; a second call replaces the first fragment.
        lockZoneEntranceFragment = lockEntranceFragment;
        isLockZone = true;
    }


    public void releaseLock() {
        // Clears only the flag. The fragment reference stays until onDestroy.
        isLockZone = false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu stays empty.
        return true;
    }

}
