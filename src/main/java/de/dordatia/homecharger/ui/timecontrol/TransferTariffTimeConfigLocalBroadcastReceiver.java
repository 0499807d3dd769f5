/*
 * Waits for the REST response broadcast after a tariff post, closes its progress dialog and
 * reports to the owning TimeControlActivity. A POST_TARIFF_DATA callback with HTTP 200 counts as
 * success, and the same command with any other code counts as failure. Other commands only close
 * the dialog.
 */
package de.dordatia.homecharger.ui.timecontrol;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.net.HttpURLConnection;

import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkHandler;

public class TransferTariffTimeConfigLocalBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = TransferTariffTimeConfigLocalBroadcastReceiver.class.getSimpleName();
    private TimeControlActivity activity = null;

    private ProgressDialog progressDialog = null;

    /**
     * Private, so other classes cannot create a receiver without an activity to report to.
     */
    private TransferTariffTimeConfigLocalBroadcastReceiver() {
    }

    public TransferTariffTimeConfigLocalBroadcastReceiver(TimeControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The dialog is closed for every broadcast on this action, even one for another command.
        stopProgressDialog();

        int callbackCommand = intent.getIntExtra(NetworkHandler.KEY_CALLBACK_COMMAND, 0);
        String callbackMessage = intent.getStringExtra(NetworkHandler.KEY_CALLBACK_MESSAGE);
        // A missing response code reads as -1 and is treated as a failure.
        int httpResponseCode = intent.getIntExtra(NetworkHandler.KEY_CALLBACK_HTTP_RESPONSE_CODE, -1);

        if (callbackCommand == DordatiaUri.POST_TARIFF_DATA.getType()) {

            if (httpResponseCode == HttpURLConnection.HTTP_OK) {

                activity.handleSuccessfulConfigTransfer();
            } else {

                activity.showDialogOnFailedTransfer();
            }
        }
    }

    public static IntentFilter createFilterForConfigTransfer() {
        return new IntentFilter(NetworkHandler.CALLBACK_EVENT_REST_SERVICE_RESPONSE);
    }

    public void startProgressDialog(Context context, String title, String text) {
        // The dialog is indeterminate and is kept until stopProgressDialog dismisses it.
        progressDialog = ProgressDialog.show(context, title, text, true);
    }

    public void stopProgressDialog() {
        // The null check makes repeated calls harmless, since both onReceive and the activity call
        // this.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
