/*
 * Lets the user pick one of four charging modes and sends the choice to the wallbox.
 * onStateChange, also run from onStart, dims and disables the energy and switch options using
 * opacities from StateController and checks the option for the current mode. Tapping an unchecked
 * option asks for confirmation; on yes the mode is stored, a progress dialog opens and
 * PostDevInfoTask posts a configuration change carrying only that mode. On 200 the task returns to
 * the home screen and clears StateController's pauseSync; otherwise it shows a one-button failure
 * dialog.
 */
package de.dordatia.homecharger.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.Toast;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.enums.ApplicationModes;
import de.dordatia.homecharger.json.dto.GeneralConfigurationChange;
import de.dordatia.homecharger.pairing.PairingUtils;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.dialog.OneButtonDialog;
import de.dordatia.homecharger.ui.homescreen.HomeScreenActivity;

public class ChangeModeFragment extends BaseHomeChargerFragment implements View.OnClickListener
{
	public static final String TAG = ChangeModeFragment.class.getSimpleName ();

	/**
	 * Set in the confirm handler just before the task starts and read by the task on its worker
	 * thread.
	 */
	private ApplicationModes mChoosenMode;
	private CheckedTextView energyModeView;
	private CheckedTextView remoteModeView;
	private CheckedTextView switchModeView;
	private CheckedTextView timeModeView;


	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate (R.layout.fragment_settings_changemode, container, false);

		energyModeView = (CheckedTextView) rootView.findViewById (R.id.ctv_changemode_energymanager);
		remoteModeView = (CheckedTextView) rootView.findViewById (R.id.ctv_changemode_remote);
		switchModeView = (CheckedTextView) rootView.findViewById (R.id.ctv_changemode_switch);
		timeModeView = (CheckedTextView) rootView.findViewById (R.id.ctv_changemode_time);

		energyModeView.setOnClickListener (this);
		remoteModeView.setOnClickListener (this);
		switchModeView.setOnClickListener (this);
		timeModeView.setOnClickListener (this);

		return rootView;
	}

	@Override
	public void onStart ()
	{
		super.onStart ();
		// Refreshes the header, availability and checked option each time the screen becomes
		// visible.
		onStateChange ();
	}

	@Override
	public void onStateChange ()
	{
		super.onStateChange ();

		StateController stateController = StateController.getInstance (false);

		showWallboxSubtitleFragmentHeader (getString (R.string.WallboxSettings_ChangeMode));

		float optEnergyMode = stateController.getOpacity_changeMode_energy ();
		float optSwitchMode = stateController.getOpacity_changeMode_switch ();
		switchModeView.setAlpha (optSwitchMode);
		energyModeView.setAlpha (optEnergyMode);
		// Any opacity other than exactly 1.0 disables the option, e.g. 0.5 both dims it and blocks
		// clicks.
		if (optSwitchMode != 1.0f)
			switchModeView.setEnabled (false);
		else
			switchModeView.setEnabled (true);
		if (optEnergyMode != 1.0f)
			energyModeView.setEnabled (false);
		else
			energyModeView.setEnabled (true);

		// All four are cleared first so at most one ends up checked; an unmatched mode leaves none
		// checked.
		energyModeView.setChecked (false);
		remoteModeView.setChecked (false);
		switchModeView.setChecked (false);
		timeModeView.setChecked (false);

		switch (stateController.getCurrentMode ())
		{
		case energy_manager:
			energyModeView.setChecked (true);
			break;
		case remote_control:
			remoteModeView.setChecked (true);
			break;
		case switch_control:
			switchModeView.setChecked (true);
			break;
		case time_control:
			timeModeView.setChecked (true);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick (final View v)
	{
		// don't do anything if they clicked the one that's already checked
		if (((CheckedTextView) v).isChecked ())
			return;

		// Captured as final so the confirm listener can tell which option was tapped.
		final int id = v.getId ();

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (getActivity ());

		// set title
		alertDialogBuilder.setTitle (getString (R.string.ChangeChargeMode_Title))
				.setMessage (getString (R.string.ChangeChargeMode_Question)).setCancelable (false)
				.setPositiveButton (getString (R.string.Yes), new DialogInterface.OnClickListener ()
				{
					public void onClick (DialogInterface dialog, int which)
					{
						// Maps the tapped view to its mode; the view stays unchecked until
						// onStateChange runs again.
						if (id == R.id.ctv_changemode_energymanager)
							mChoosenMode = ApplicationModes.energy_manager;
						else if (id == R.id.ctv_changemode_remote)
							mChoosenMode = ApplicationModes.remote_control;
						else if (id == R.id.ctv_changemode_switch)
							mChoosenMode = ApplicationModes.switch_control;
						else if (id == R.id.ctv_changemode_time)
							mChoosenMode = ApplicationModes.time_control;

						// Closed in onPostExecute on both success and failure, or by the activity's
						// destroy when the screen is turned or left first.
						getBaseActivity ().startProgressDialog (null, getString (R.string.ProgressHUD_SendingInProgress));
						// Runs on the thread pool rather than AsyncTask's serial default executor.
						new PostDevInfoTask ().executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}).setNegativeButton (getString (R.string.No), new DialogInterface.OnClickListener ()
				{
					public void onClick (DialogInterface dialog, int id)
					{
						// if this button is clicked, just close
						// the dialog box and do nothing
						dialog.dismiss ();
					}
				});

		alertDialogBuilder.show ();
	}

	private class PostDevInfoTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground (Void... params)
		{
			// Only the mode is filled in; the other fields are passed as null.
			GeneralConfigurationChange generalConfigurationChange = new GeneralConfigurationChange (null, null, null, null,
					null, null, null, mChoosenMode);

			Log.d (TAG, String.format ("general configuration post: %s", generalConfigurationChange.getJsonString ()));
			// The returned status code is what onPostExecute tests against 200.
			return PairingUtils.postDeviceInfo (StateController.getInstance (false).getWallboxIp (),
					StateController.getInstance (false).getWallboxPin (), generalConfigurationChange);
		}

		@Override
		protected void onPostExecute (Integer result)
		{
			// A screen left or turned while sending has no activity to answer in.
			if (!isAdded ())
				return;
			getBaseActivity ().stopProgressDialog ();
			if (result == 200)
			{
				Toast.makeText (getActivity (), getString (R.string.Done), Toast.LENGTH_SHORT).show ();

				Intent intent = new Intent (getActivity (), HomeScreenActivity.class);
				// If the home screen is already in the task, the activities above it are closed
				// rather than a new copy being stacked.
				intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity (intent);

				// sync can go on
				StateController.getInstance (false).pauseSync = false;
			}
			else
			{
				// On failure the screen stays, and pauseSync is left as it was.
				OneButtonDialog.createDialog (getString (R.string.TransferFailed)).show (getFragmentManager ());
			}
		}
	}


}
