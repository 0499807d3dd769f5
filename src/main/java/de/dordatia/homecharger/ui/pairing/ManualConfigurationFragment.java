package de.dordatia.homecharger.ui.pairing;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.pairing.DevInfoResponse;
import de.dordatia.homecharger.pairing.PairingUtils;
import de.dordatia.homecharger.pairing.SSDPConstants;
import de.dordatia.homecharger.pairing.SSDPService;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.dialog.OneButtonDialog;
import de.dordatia.homecharger.ui.util.IpAddressInputFilter;
import de.dordatia.homecharger.ui.util.WallboxNameInputFilter;

import java.net.HttpURLConnection;

/**
 * Adds a wallbox from a typed IP, PIN and name. Save validates the input and asks SSDPService to
 * look up the IP. checkPin then loads the device info, and HTTP 200 stores the wallbox.
 */
public class ManualConfigurationFragment extends BaseHomeChargerFragment 
implements View.OnClickListener, LoaderManager.LoaderCallbacks<DevInfoResponse> {

	public static final String TAG = ManualConfigurationFragment.class.getSimpleName();

	/**
	 * Captured on save and read later by the loader on its background thread.
	 */
	private String mIp;
	private String mPin;
	private String mName;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View 	rootView	= inflater.inflate(R.layout.fragment_startscreen_manual_configuration, container, false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		EditText etIpAddress = (EditText) view.findViewById(R.id.startscreen_manual_config_edt_ip);
		view.findViewById(R.id.startscreen_manual_config_save).setOnClickListener(this);

		// Set wallbox name edit text input filter
		EditText nameEditText = (EditText)view.findViewById(R.id.startscreen_manual_config_edt_name);
		nameEditText.setFilters(new InputFilter[] { new WallboxNameInputFilter() });

		etIpAddress.setFilters(new InputFilter[] { new IpAddressInputFilter() });	
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
	}

	@Override
	public void onPause() {

		// Make sure to close the keyboard
		EditText editTextIp = (EditText) getView().findViewById(R.id.startscreen_manual_config_edt_ip);	
		((BaseHomeChargerActivity)getActivity()).closeKeyboard(editTextIp.getWindowToken());

		super.onPause();
	}

	/**
	 * Invoked when click event is fired.
	 */
	public void onClickManualConfigurationSave() {

		EditText editTextWallboxIP = (EditText) getView().findViewById(R.id.startscreen_manual_config_edt_ip); 
		EditText editTextPIN = (EditText) getView().findViewById(R.id.startscreen_manual_config_edt_pin1);
		EditText editTextName = (EditText) getView().findViewById(R.id.startscreen_manual_config_edt_name);


		mIp = editTextWallboxIP.getText().toString();
		mPin = editTextPIN.getText().toString();
		// Only the name is trimmed; the IP and PIN are used exactly as typed.
		mName = editTextName.getText().toString().trim();

		// Check IP
		if(TextUtils.isEmpty(mIp)) {
			showErrorDialogInvalidIP();
			return;
		}

		// Check PIN
		if (TextUtils.isEmpty(mPin)) {
			showErrorDialogInvalidPIN(mPin);
			return;
		}

		// Check name
		if (TextUtils.isEmpty(mName)) {
			showErrorDialogInvalidName(mName);
			return;
		}
		else {
			// Check for name collision
			WallboxDao.Entity e = WallboxDao.loadWallboxByName(getActivity(), mName);
			if(e != null) {
				// Name exists already
				showErrorDialogDuplicateName(mName);
				return;
			}
		}

		((BaseHomeChargerActivity)getActivity()).startProgressDialog(null, getString(R.string.ProgressHUD_PleaseWait));

		// Ask the SSDP service for the wallbox at the entered IP address.
		Intent multicastIntent = new Intent(getActivity(), SSDPService.class);
		multicastIntent.putExtra(SSDPConstants.KEY_SSDPSERVICE_ACTION_TYPE, SSDPConstants.TYPE_GET_DEVICE_INFORMATION_TYPE);
		// This is the same text as mIp, read again from the field.
		multicastIntent.putExtra(SSDPConstants.KEY_SSDPSERVICE_IP_ADDRESS, editTextWallboxIP.getText().toString());
		getActivity().startService(multicastIntent);
	}

	/**
	 * restartLoader discards any earlier result so every call queries the wallbox again. forceLoad
	 * is needed because an AsyncTaskLoader does not start by itself.
	 */
	public void checkPin() {
		// TODO do not use static access..
		if (SSDPService.lastDiscoveredWallbox != null) {
			// Ask for device information to check the PIN and get data to store
			// and process.
			this.getLoaderManager().restartLoader(0, null, ManualConfigurationFragment.this).forceLoad();
		}
		else {
			Log.e(TAG, "checkPin(): no wallbox found! Error in code!");
		}
	}

	// Callback for clicking the save button
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.startscreen_manual_config_save:
			onClickManualConfigurationSave();
		default:
			break;
		}
	}

	/**
	 * Display a dialog for invalid IP.
	 */
	private void showErrorDialogInvalidIP() {
		String message = getString(R.string.WallboxSettings_InvalidIP);
		OneButtonDialog.createDialog(message).show(getFragmentManager());
	}

	/**
	 * Display a dialog for invalid PIN.
	 * 
	 * @param pin - The PIN in plain text.
	 */
	private void showErrorDialogInvalidPIN(String pin) {

		String message = getString(R.string.Wallbox_No_PIN);
		OneButtonDialog.createDialog(message).show(getFragmentManager());

	}

	/**
	 * Display a dialog for invalid name.
	 * @param name - The Name wallbox as user input
	 */
	private void showErrorDialogInvalidName(String name) {

		String message = getString(R.string.WallboxSettings_InvalidName);
		OneButtonDialog.createDialog(message).show(getFragmentManager());

	}

	/**
	 * Displays an error message that the name of the new wallbox is not unique.
	 * @param name - The name of the new wallbox
	 */
	private void showErrorDialogDuplicateName(String name) {

		String message = String.format(getString(R.string.Wallbox_NameNotUnique), name);
		OneButtonDialog.createDialog(message).show(getFragmentManager());

	}

	@Override
	public Loader<DevInfoResponse> onCreateLoader(int id, Bundle args) {

		// Requests device info in the background using the IP and PIN captured at save time.
		Loader<DevInfoResponse> l = new AsyncTaskLoader<DevInfoResponse>(getActivity()) {

			@Override
			public DevInfoResponse loadInBackground() {
				return PairingUtils.requestDevInfo(ManualConfigurationFragment.this.mIp, ManualConfigurationFragment.this.mPin);

			}
		};

		return l;
	}

	@Override
	public void onLoadFinished(Loader<DevInfoResponse> loader, DevInfoResponse data) {
		((BaseHomeChargerActivity)getActivity()).stopProgressDialog();
		// Any response code other than HTTP 200 is reported as a wrong PIN.
		if (data.responseCode == HttpURLConnection.HTTP_OK) {
			((WallboxPairingActivity)getActivity()).storeWallboxInDatabase(mPin, mName);
		}
		else {
			((BaseHomeChargerActivity)getActivity()).showDialogOnWrongPin();
		}

	}

	@Override
	public void onLoaderReset(Loader<DevInfoResponse> loader) {
		// NOP;
		
	}
}
