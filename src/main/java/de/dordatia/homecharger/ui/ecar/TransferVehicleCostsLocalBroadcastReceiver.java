/*
 * Receives REST response broadcasts for an ECarActivity and reports the outcome of a
 * POST_GENERAL_CONFIG call to it. Every broadcast first dismisses the progress dialog this
 * receiver may have opened; an HTTP 200 response calls onTransferVehicleCostsSuccessful and any
 * other code calls onTransferVehicleCostsFailed. Broadcasts for other commands do nothing beyond
 * closing the dialog.
 */
package de.dordatia.homecharger.ui.ecar;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkHandler;

public class TransferVehicleCostsLocalBroadcastReceiver extends BroadcastReceiver
{

	private static final String TAG = TransferVehicleCostsLocalBroadcastReceiver.class.getSimpleName();

	private ProgressDialog progressDialog = null;

	private ECarActivity activity;

	/**
	 * Private so that instances are created with an activity, which onReceive needs.
	 */
	private TransferVehicleCostsLocalBroadcastReceiver()
	{
	}

	public TransferVehicleCostsLocalBroadcastReceiver(ECarActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.stopProgressDialog(); // Stop showing dialog always

		int restServiceCallbackCommand = intent.getIntExtra(
				NetworkHandler.KEY_CALLBACK_COMMAND,
				0
		);

		// A missing response code reads as -1 and so takes the failure branch.
		int restServiceHttpResponseCode = intent.getIntExtra(
				NetworkHandler.KEY_CALLBACK_HTTP_RESPONSE_CODE,
				-1
		);

		if (restServiceCallbackCommand == DordatiaUri.POST_GENERAL_CONFIG.getType())
		{
			if (restServiceHttpResponseCode == 200)
			{
				this.activity.onTransferVehicleCostsSuccessful();
			}
			else
			{
				this.activity.onTransferVehicleCostsFailed();
			}
		}

	}

	/**
	 * Returns an IntentFilter for transfer vehicle costs service call status updates.
	 * 
	 * @return the filter
	 */
	public static IntentFilter createFilterForVehicleCostsTransfer()
	{
		return new IntentFilter(
				NetworkHandler.CALLBACK_EVENT_REST_SERVICE_RESPONSE
		);
	}

	public void startProgressDialog(Context context, String title, String message)
	{
		this.progressDialog = ProgressDialog.show(
				context,
				title,
				message,
				true
		);
	}

	/**
	 *  Stop showing progress dialog.
	 */
	public void stopProgressDialog()
	{
		// The null check and the reset make repeated calls harmless.
		if (this.progressDialog != null)
		{
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}

}
