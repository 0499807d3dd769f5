/*
 * Waits for NetworkHandler's REST response broadcasts while a charge-data post is in flight and
 * owns the progress dialog shown during it. On each matching broadcast it closes the dialog and,
 * for POST_CHARGE_DATA responses, calls the activity's success or failure handler depending on the
 * HTTP code.
 */
package de.dordatia.homecharger.ui.remotecontrol;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkHandler;

public class TransferMaxAmpereDataLocalBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = TransferMaxAmpereDataLocalBroadcastReceiver.class.getSimpleName();

    private ProgressDialog progressDialog = null;
    private RemoteControlActivity activity = null;

    private TransferMaxAmpereDataLocalBroadcastReceiver ()  {
        super();
    }

    public TransferMaxAmpereDataLocalBroadcastReceiver (RemoteControlActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Closes the dialog for any broadcast that matches the filter, including responses to
        // other commands.
        stopProgressDialog();

        // Missing extras give command 0 and code -1, and a code of -1 counts as a failure.
        int command = intent.getIntExtra( NetworkHandler.KEY_CALLBACK_COMMAND, 0 );
        intent.getStringExtra( NetworkHandler.KEY_CALLBACK_MESSAGE );
        int httpResponseCode = intent.getIntExtra( NetworkHandler.KEY_CALLBACK_HTTP_RESPONSE_CODE, -1 );

        if ( command == DordatiaUri.POST_CHARGE_DATA.getType() ) {
            // Only 200 counts as success; for example, 204 leads to the failure dialog.
            if ( httpResponseCode == 200 ) {
                activity.handleSuccessfulMaxAmpereDataTransfer();
            } else {
                activity.showDialogOnFailedMaxAmpereDataTransfer();
            }
        }
    }

    public static IntentFilter createFilterForConfigTransfer () {
        return new IntentFilter( NetworkHandler.CALLBACK_EVENT_REST_SERVICE_RESPONSE );
    }

    public void startProgressDialog(Context context, String title, String message ) {
        // An indeterminate dialog, since the post reports no progress.
        progressDialog = ProgressDialog.show(context, title, message, true);
    }

    /**
     * Resetting the field to null means a second call does nothing.
     */
    public void stopProgressDialog() {
        if ( progressDialog != null )  {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
