/*
 * Receives REST service responses broadcast under
 * NetworkHandler.CALLBACK_EVENT_REST_SERVICE_RESPONSE and calls the matching
 * RfidAdministrationActivity callback, chosen by the command type and the HTTP response code
 * carried in the intent. It also holds the progress dialog, which is closed on every received
 * broadcast before the response is dispatched. Both filter factories build the same filter for
 * that one action.
 */
package de.dordatia.homecharger.ui.rfid;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.dordatia.homecharger.enums.RequestErrorCodes;
import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkHandler;

/**
 * Passes REST service responses for RFID operations on to the RfidAdministrationActivity.
 */
public class RfidLocalBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = RfidLocalBroadcastReceiver.class.getSimpleName();

    // Progress Dialog
    private ProgressDialog progressDialog = null;

    private RfidAdministrationActivity activity;

    private RfidLocalBroadcastReceiver()
    {
        // Private constructor to enforce the activity
    }

    public RfidLocalBroadcastReceiver(RfidAdministrationActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Callback from the REST service. It brings the command that was executed, its HTTP response code and a
     * message.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Every response ends the wait, whatever the command, so the dialog closes even for
        // commands this receiver ignores.
        stopProgressDialog();

        // Defaults are command 0 and response code -1, so an intent without a response code falls
        // into the failure branches below.
        int callbackCommand = intent.getIntExtra(NetworkHandler.KEY_CALLBACK_COMMAND, 0);
        String message = intent.getStringExtra(NetworkHandler.KEY_CALLBACK_MESSAGE);
    	int httpResponseCode = intent.getIntExtra(NetworkHandler.KEY_CALLBACK_HTTP_RESPONSE_CODE, -1);
    	
    	// For posted cards, 200 means stored, 507 means the whitelist is full, 400 means the card
    	// id was rejected, and any other code goes to the general failure callback with the
    	// service message.
    	if (callbackCommand == DordatiaUri.POST_WHITELIST_ENTRY.getType())
        {
            if (httpResponseCode == 200)
            {
                activity.onRfidCardStoredSuccessful();
            }
            else if (httpResponseCode == RequestErrorCodes.getHttpErrorCode(RequestErrorCodes.INSUFFICIENT_STORAGE_507))
            {
                activity.onRfidCardStoredWhitelistFull();
            }
            else if (httpResponseCode == RequestErrorCodes.getHttpErrorCode(RequestErrorCodes.BAD_REQUEST_400))
            {
                activity.onRfidCardStoredIdIsInvalid();
            }
            else
            {
                activity.onRfidCardStoredUnsuccessful(message);
            }
        }
        else if (callbackCommand == DordatiaUri.DELETE_WHITELIST_ENTRY.getType())
        {
            if (httpResponseCode == 200)
            {
                activity.onRfidCardDeletedSuccessful();
            }
            else
            {
                activity.onRfidCardDeleteFailed();
            }
        }
        else if (callbackCommand == MultipleEntryDeletionIntentService.COMMAND_DELETE_MULTIPLE_WHITELIST_ENTRIES)
        {
            // The list is refreshed whatever the response code, so it shows what remains after a
            // partly failed deletion.
            activity.refreshRfidCardListFragment();
        }
        else if (callbackCommand == DordatiaUri.POST_CHARGE_DATA.getType())
        {
            if (httpResponseCode == 200)
            {
                activity.onRfidAuthorizationSuccessful();
            }
            else
            {
                activity.onRfidAuthorizationFailed();
            }
        }
    }

    public static IntentFilter createFilterForConfigTransfer()
    {
        return new IntentFilter(NetworkHandler.CALLBACK_EVENT_REST_SERVICE_RESPONSE);
    }

    /**
     * Simple progress dialog
     * 
     * @param title Title to be shown
     * @param message Message to be displayed
     */
    public void startProgressDialog(Context context, String title, String message)
    {
        progressDialog = ProgressDialog.show(context, title, message, true);
    }

    /**
     * Dismisses the progress dialog if it is showing
     */
    public void stopProgressDialog()
    {
        // The field is cleared only when the dialog was still showing; a dialog that is no longer
        // showing keeps its reference until the next start replaces it.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public static IntentFilter createFilterForRfidOperations()
    {
        return new IntentFilter(NetworkHandler.CALLBACK_EVENT_REST_SERVICE_RESPONSE);
    }
}
