/*
 * Handles REST-service response broadcasts for the general-config post. Each response first
 * dismisses any progress dialog this instance opened. For that post, the home screen activity is
 * told the mode change succeeded on HTTP 200 and failed on any other code, including the -1
 * default when the code extra is missing. The filter from createFilterForConfigTransfer matches
 * every REST response, so the command check is what narrows handling. startProgressDialog must be
 * called on this same instance for onReceive to close that dialog.
 */
package de.dordatia.homecharger.ui.homescreen;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkHandler;

public class ChangedToRemoteControlLocalBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = ChangedToRemoteControlLocalBroadcastReceiver.class.getSimpleName();
    private HomeScreenActivity activity;
    private ProgressDialog progressDialog = null;

    private ChangedToRemoteControlLocalBroadcastReceiver() {}

    public ChangedToRemoteControlLocalBroadcastReceiver(HomeScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        stopProgressDialog();

        int commandType = intent.getIntExtra(NetworkHandler.KEY_CALLBACK_COMMAND, 0);
        String responseMessage = intent.getStringExtra(NetworkHandler.KEY_CALLBACK_MESSAGE);
        int responseHttpCode = intent.getIntExtra(NetworkHandler.KEY_CALLBACK_HTTP_RESPONSE_CODE, -1);

        // Responses to other commands still close the dialog above but trigger nothing else.
        if (commandType == DordatiaUri.POST_GENERAL_CONFIG.getType()) {
            if (responseHttpCode == 200) {
                activity.handleSuccessfulApplicationModeChange();
            } else {
                activity.handleFailedApplicationModeChange();
            }
        }
    }

    public static IntentFilter createFilterForConfigTransfer() {
        return new IntentFilter(NetworkHandler.CALLBACK_EVENT_REST_SERVICE_RESPONSE);
    }

    public void startProgressDialog(Context context, String title, String message) {
        // The true argument makes the dialog indeterminate, since no progress value is ever
        // reported to it.
        progressDialog = ProgressDialog.show(activity, title, message, true);
    }

    public void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
