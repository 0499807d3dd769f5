/*
 * Waits for the REST response broadcast and reports the outcome of the battery capacity post, the
 * general configuration command, to EnergyManagerActivity. A 200 goes to the success handler; any
 * other code, including a missing one, goes to the failure handler. It also owns the progress
 * dialog shown while that post is pending.
 */
package de.dordatia.homecharger.ui.energymanager;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkHandler;

/**
 * Receiver for intents send by callback receiver @ REST calls. 
 * Handling posting general config for battery capacity
 * 
 */
public class TransferBatteryCapacityLocalBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = TransferBatteryCapacityLocalBroadcastReceiver.class.getSimpleName();

    private EnergyManagerActivity activity = null;
    private ProgressDialog progressDialog = null;

    /**
     * Private, so a receiver cannot be made without the activity its callbacks need.
     */
    private TransferBatteryCapacityLocalBroadcastReceiver() {
        // also set activity please!
    }

    public TransferBatteryCapacityLocalBroadcastReceiver(EnergyManagerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The dialog is dismissed for every broadcast on this action, before the command is
        // checked.
        stopProgressDialog();

        int command = intent.getIntExtra(NetworkHandler.KEY_CALLBACK_COMMAND, 0);
        String data = intent.getStringExtra(NetworkHandler.KEY_CALLBACK_MESSAGE);
        // A missing code gives -1, which lands in the failure branch.
        int callbackResponseCode = intent.getIntExtra(NetworkHandler.KEY_CALLBACK_HTTP_RESPONSE_CODE, -1);

        if(command == DordatiaUri.POST_GENERAL_CONFIG.getType()) {
            switch (callbackResponseCode) {
                case 200:
                    activity.handleSuccessfulBatteryCapacityDataTransfer();
                    break;

                default:
                    activity.showDialogOnFailedBatteryCapacityTransfer();
                    break;
            }
        }
    }

    /**
     * This is the same action as the home manager receiver's filter; the command check in
     * onReceive separates the two.
     */
    public static IntentFilter createFilterForConfigTransfer() {
        return new IntentFilter(NetworkHandler.CALLBACK_EVENT_REST_SERVICE_RESPONSE);
    }

    public void startProgressDialog(Context context, String title, String message) {
        // The dialog is indeterminate, and the reference is kept so stopProgressDialog can close
        // it.
        progressDialog = ProgressDialog.show(context,
                title,
                message,
                true);
    }

    public void stopProgressDialog() {
        // The null check and reset make any second call do nothing, since onReceive, the
        // activity's handlers and onDestroy can all call this.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
