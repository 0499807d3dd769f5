/*
 * Waits for the network layer's REST response broadcast after a tariff save, closes the progress
 * dialog and reports the outcome to its SwitchControlActivity. The activity registers it with the
 * filter from createFilterForConfigTransfer, calls startProgressDialog and then posts. onReceive
 * acts only on the POST_TARIFF_DATA command: HTTP 200 counts as success, any other code as
 * failure.
 */
package de.dordatia.homecharger.ui.switchcontrol;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkHandler;

public class TransferMaxCurrentDataLocalBroadcastReceiver extends BroadcastReceiver {
    private SwitchControlActivity activity;

    private TransferMaxCurrentDataLocalBroadcastReceiver() {
        // need activity to report back on received event
    }

    public TransferMaxCurrentDataLocalBroadcastReceiver(SwitchControlActivity activity) {
        this.activity = activity;
    }

    private static final String TAG = TransferMaxCurrentDataLocalBroadcastReceiver.class.getSimpleName();
    private ProgressDialog progressDialog = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The dialog is closed for every matching broadcast, including those for other commands,
        // which are otherwise ignored.
        stopProgressDialog();
        // A missing command defaults to 0, and a missing response code defaults to -1, which is
        // handled as a failure.
        int command = intent.getIntExtra(NetworkHandler.KEY_CALLBACK_COMMAND, 0);
        String callbackMessage = intent.getStringExtra(NetworkHandler.KEY_CALLBACK_MESSAGE);

        int responseCode = intent.getIntExtra(NetworkHandler.KEY_CALLBACK_HTTP_RESPONSE_CODE, -1);
        if (command == DordatiaUri.POST_TARIFF_DATA.getType()) {
            if (responseCode == 200) {
                activity.handleSuccessfulMaxCurrentDataTransfer();
            } else {
                activity.showDialogOnFailedMaxCurrentDataTransfer();
            }
        }

    }

    public static IntentFilter createFilterForConfigTransfer() {
        IntentFilter intentFilter = new IntentFilter(NetworkHandler.CALLBACK_EVENT_REST_SERVICE_RESPONSE);
        return intentFilter;
    }

    public void startProgressDialog(Context context, String title, String message) {
        // The third argument makes the dialog indeterminate, a spinner with no progress value.
        progressDialog = ProgressDialog.show(context, title, message, true);
    }

    /**
     * Setting the field to null makes repeated calls do nothing, so both onReceive and the
     * activity may call this.
     */
    public void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


}
