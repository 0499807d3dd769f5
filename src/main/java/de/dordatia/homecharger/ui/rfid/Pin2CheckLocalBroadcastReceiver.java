/*
 * Turns the shared REST response broadcast into pin2-check results for RfidAdministrationActivity,
 * and owns a progress dialog that can be shown while the check runs. The public constructor takes
 * the activity to report to, and the private no-argument one blocks creating a receiver without
 * it. Both filter factories return the same action, so the receiver sees every REST response and
 * has to filter by command itself.
 */
package de.dordatia.homecharger.ui.rfid;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkHandler;

/**
 * Receives the pin2 check response broadcast and forwards the result to the RFID administration activity
 */
public class Pin2CheckLocalBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = Pin2CheckLocalBroadcastReceiver.class.getSimpleName();

    private ProgressDialog progressDialog = null;

    private RfidAdministrationActivity activity;

    private Pin2CheckLocalBroadcastReceiver() {}

    public Pin2CheckLocalBroadcastReceiver(RfidAdministrationActivity rfidAdministrationActivity) {
        activity = rfidAdministrationActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any incoming response closes the dialog, even one for another command.
        stopProgressDialog();

        // let activity handle the result
        int callbackCommand = intent.getIntExtra(NetworkHandler.KEY_CALLBACK_COMMAND, 0);
        String message = intent.getStringExtra(NetworkHandler.KEY_CALLBACK_MESSAGE);
        // The code is -1 when the extra is missing, which falls into the failure branch.
        int responseCode = intent.getIntExtra(NetworkHandler.KEY_CALLBACK_HTTP_RESPONSE_CODE, -1);

        // Only the whitelist listing call counts as the pin2 check; responses to other commands
        // are ignored.
        if (callbackCommand == DordatiaUri.GET_WHITELIST_ENTRIES.getType()) {
            if (responseCode == 200) {
                activity.onPin2CheckSuccessful();
            } else if (responseCode == 503) {
                activity.onRceIsBlockedByAnotherRce();
            } else {
                activity.onPin2CheckFailed();
            }
        }
    }

    public static IntentFilter createFilterForConfigTransfer() {
        return new IntentFilter(NetworkHandler.CALLBACK_EVENT_REST_SERVICE_RESPONSE);
    }

    public void startProgressDialog(Context context, String title, String message) {
        progressDialog = ProgressDialog.show(context, title, message, true);
    }

    public void stopProgressDialog() {
        // The null check makes repeated calls harmless, and clearing the reference lets the next
        // start begin fresh.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public static IntentFilter createFilterForPin2Check() {
        return new IntentFilter(NetworkHandler.CALLBACK_EVENT_REST_SERVICE_RESPONSE);
    }


}
