/*
 * Receives the local sync-result broadcast and forwards it to the ECarActivity given at
 * construction, either as success or as failure with the message resource id. It also holds at
 * most one ProgressDialog, which the activity shows and dismisses around a sync.
 * createFilterForSynchronisation supplies the matching filter for registering the receiver.
 */
package de.dordatia.homecharger.controller;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.dordatia.homecharger.ui.ecar.ECarActivity;
import de.dordatia.homecharger.network.NetworkHandler;

public class SyncServiceLocalBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = SyncServiceLocalBroadcastReceiver.class.getSimpleName();
    private ProgressDialog progressDialog = null;

    private ECarActivity activity;

    /**
     * Private, so every receiver is built with an activity to call back.
     */
    private SyncServiceLocalBroadcastReceiver()
    {
    }

    public SyncServiceLocalBroadcastReceiver(ECarActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean syncError = intent.getBooleanExtra(NetworkHandler.KEY_CALLBACK_SYNC_ERROR, false);
        // Is -1 when the broadcast carries no message id.
        int errorMessageId = intent.getIntExtra(NetworkHandler.KEY_CALLBACK_SYNC_ERROR_MESSAGE, -1);

        if( !syncError )
        {
            activity.onSyncServiceSuccessful();
        }
        else
        {
            activity.onSyncServiceFailed(errorMessageId);
        }
    }

    public static IntentFilter createFilterForSynchronisation()
    {
        return new IntentFilter(NetworkHandler.CALLBACK_SYNC_SERVICE);
    }

    /**
     * Dismisses any dialog still showing before opening a new indeterminate one.
     */
    public void startProgressDialog(Context context, String message, String loading_message)
    {
        if(progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = ProgressDialog.show(context, message, loading_message, true);
    }

    public void stopProgressDialog()
    {
        if(progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
