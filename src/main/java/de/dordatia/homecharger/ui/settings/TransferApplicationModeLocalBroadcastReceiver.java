/*
 * Listens for local REST-service response broadcasts and passes the outcome of a general-config
 * POST on to SettingsActivity. The activity registers it with the filter from
 * createFilterForConfigTransfer and may call startProgressDialog before sending the request.
 * onReceive first dismisses that dialog, then calls the activity's success handler when the HTTP
 * code is 200 and its failure dialog otherwise.
 */
package de.dordatia.homecharger.ui.settings;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkHandler;

public class TransferApplicationModeLocalBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = TransferApplicationModeLocalBroadcastReceiver.class.getSimpleName();
    private SettingsActivity activity;
    private ProgressDialog progressDialog = null;

    /**
     * Private, so every instance is built with an activity to report to.
     */
    private TransferApplicationModeLocalBroadcastReceiver() {
    }

    public TransferApplicationModeLocalBroadcastReceiver(SettingsActivity pActivity) {
        activity = pActivity;
    }

    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        // Runs for every received broadcast, even responses to other commands.
        stopProgressDialog();
        int callback = pIntent.getIntExtra(NetworkHandler.KEY_CALLBACK_COMMAND, 0);
        String callbackMsg = pIntent.getStringExtra(NetworkHandler.KEY_CALLBACK_MESSAGE);
        // The default of -1 is not 200, so a config response without a code takes the failure
        // path.
        int callbackResponseCode = pIntent.getIntExtra(NetworkHandler.KEY_CALLBACK_HTTP_RESPONSE_CODE, -1);

        // Responses to any other command are ignored.
        if (callback == DordatiaUri.POST_GENERAL_CONFIG.getType()) {
            if (callbackResponseCode == 200) {
                activity.handleSuccessfulApplicationModeTransfer();
            } else {
                activity.showDialogOnFailedApplicationModeTransfer();
            }
        }

    }

    public static IntentFilter createFilterForConfigTransfer() {
        return new IntentFilter(NetworkHandler.CALLBACK_EVENT_REST_SERVICE_RESPONSE);
    }

    public void startProgressDialog(Context pContext, String pTitle, String pMessage) {
        // The final argument makes the dialog indeterminate.
        progressDialog = ProgressDialog.show(pContext, pTitle, pMessage, true);
    }

    public void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
