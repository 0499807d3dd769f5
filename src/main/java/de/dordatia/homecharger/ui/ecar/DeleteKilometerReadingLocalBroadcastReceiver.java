/*
 * Receives the app-wide REST response broadcast, acts only on responses to the
 * delete-kilometer-reading command, and reports to the owning ECarActivity either success with the
 * returned KilometerReading or failure. Every broadcast it receives first closes the dialog that
 * startProgressDialog opened, so that dialog must be started before the request goes out.
 */
package de.dordatia.homecharger.ui.ecar;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.dordatia.homecharger.json.dto.KilometerReading;
import de.dordatia.homecharger.network.DordatiaUri;

import java.io.Serializable;
import de.dordatia.homecharger.network.NetworkHandler;

public class DeleteKilometerReadingLocalBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = DeleteKilometerReadingLocalBroadcastReceiver.class.getSimpleName();
	private ProgressDialog progressDialog = null;

	private ECarActivity activity;

	/**
	 * Being private, this constructor ensures every instance has an activity to report to.
	 */
	@SuppressWarnings("unused")
	private DeleteKilometerReadingLocalBroadcastReceiver() {
		// Not allowed
	}

	public DeleteKilometerReadingLocalBroadcastReceiver(ECarActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		stopProgressDialog();

		int type = intent.getIntExtra(NetworkHandler.KEY_CALLBACK_COMMAND, 0);
		// Responses of other commands carry other DTO classes, so the cast waits for the type check.
		Serializable dto = intent
				.getSerializableExtra(NetworkHandler.KEY_CALLBACK_JSON_DTO);
		// Defaults to -1 when no code is present, which is handled as a failure.
		int result = intent.getIntExtra(NetworkHandler.KEY_CALLBACK_HTTP_RESPONSE_CODE, -1);

		if (type == DordatiaUri.DELETE_KILOMETER_READING.getType()) {
			if (result == 200) {
				activity.onDeleteKilometerReadingSuccessful((KilometerReading) dto);
			} else {
				activity.onDeleteKilometerReadingFailed();
			}
		}
	}

	/**
	 * Matches every REST response, so the command check in onReceive does the narrowing.
	 */
	public static IntentFilter createFilterForDeletion() {
		return new IntentFilter(NetworkHandler.CALLBACK_EVENT_REST_SERVICE_RESPONSE);
	}

	public void startProgressDialog(Context context, String title, String message) {
		progressDialog = ProgressDialog.show(context, title, message, true);
	}

	public void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
