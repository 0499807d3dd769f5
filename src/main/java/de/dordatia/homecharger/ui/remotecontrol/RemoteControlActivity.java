/*
 * Lets the user set the wallbox's maximum charging current remotely. onCreate registers the
 * current wallbox with NetworkHandler and adds RemoteControlFragment, which fills the picker. On
 * save, the picker value is posted as a ChargeDataChange while a local broadcast receiver and a
 * progress dialog wait for the answer. The receiver then calls either the success handler, which
 * writes the value into StateController's cached ChargeData and goes back, or the failure handler,
 * which shows an error dialog. Whether a save is permanent depends on StateController's save mode
 * or on the static calledFromSettings flag.
 */
package de.dordatia.homecharger.ui.remotecontrol;

import android.app.DialogFragment;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.json.dto.ChargeData;
import de.dordatia.homecharger.json.dto.ChargeDataChange;
import de.dordatia.homecharger.network.NetworkHandler;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.dialog.OneButtonDialog;
import de.dordatia.homecharger.ui.settings.CloseWarningDialog;
import de.dordatia.homecharger.ui.settings.NoticeDialogListener;
import de.dordatia.homecharger.ui.settings.SettingsActivity;
import de.dordatia.homecharger.utils.DeviceInformation;

public class RemoteControlActivity extends BaseHomeChargerActivity implements NoticeDialogListener {

    private static final String TAG = RemoteControlActivity.class.getSimpleName();
    /**
     * Replaced on every onCreate with a handler for the wallbox IP and PIN currently held by
     * StateController.
     */
    static NetworkHandler networkHandler;
    /**
     * Created anew on each save; the result handlers and onDestroy use it to close the progress
     * dialog and unregister it.
     */
    TransferMaxAmpereDataLocalBroadcastReceiver transferMaxAmpereLocalBroadcastReceiver = null;
    /**
     * Static flag, reset in onDestroy unless the activity is recreated. When set, the value is
     * saved permanently even if the controller is in temporary save mode.
     */
    public static boolean calledFromSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_remotecontrol);

        networkHandler = NetworkHandler.addDevice(
                StateController.getInstance(false).getWallboxIp(),
                StateController.getInstance(false).getWallboxPin()
        );

        // A recreated activity gets its fragment and back stack back from the saved state.
        if (savedInstanceState == null) {
            showRemoteControlFragment();
        }
    }

    private void showRemoteControlFragment() {
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, new RemoteControlFragment(), RemoteControlFragment.TAG).addToBackStack(RemoteControlFragment.TAG).commit();
    }

    /**
     * Reacts only to the max-ampere row and shows or hides the picker frame; clicks from other
     * views are ignored.
     */
    public void onClickConfigurePicker ( View view ){
        FrameLayout frame = (FrameLayout) findViewById(R.id.rl_remotecontrol_maxampere_numberpicker);

        final int id = view.getId();
        if ( id == R.id.rl_remotecontrol_maxampere)
        {
            if(frame.getVisibility()==View.VISIBLE) {
                frame.setVisibility(View.GONE);
            }
            else {
                frame.setVisibility(View.VISIBLE);
            }
        }
    }

    public void onClickSaveConfiguration ( View view )
    {
        final NumberPicker np = (NumberPicker) findViewById( R.id.np_remotecontrol_maxampere_numberpicker );
        // The picker value is an index into getMaxChargeValues(); for example, if entry 2 is "16",
        // maxCurrent becomes 16.
        int maxCurrent = Integer.valueOf(DeviceInformation.getMaxChargeValues()[np.getValue()]);
        boolean isPermanent = StateController.getInstance(false).isPermamentSaveMode();
        // The save is permanent when StateController is in permanent mode or when the screen was
        // opened from settings.
        if (!isPermanent){isPermanent = calledFromSettings;}

        // Only the current is set, narrowed to short; the remaining three fields are null.
        ChargeDataChange chargeDataChange = new ChargeDataChange(isPermanent, (short) maxCurrent, null, null, null);

        IntentFilter intentFilter = TransferMaxAmpereDataLocalBroadcastReceiver.createFilterForConfigTransfer();
        transferMaxAmpereLocalBroadcastReceiver = new TransferMaxAmpereDataLocalBroadcastReceiver( this );
        // Registered before the post so that the response broadcast cannot arrive before anyone
        // listens for it.
        LocalBroadcastManager.getInstance( this ).registerReceiver( transferMaxAmpereLocalBroadcastReceiver, intentFilter );

        transferMaxAmpereLocalBroadcastReceiver.startProgressDialog( this, null, getString( R.string.ProgressHUD_SendingInProgress ) );
        networkHandler.postChargeData(getApplicationContext(), chargeDataChange );
    }

    /**
     * Lets the top fragment handle back first; otherwise it pops one entry, or finishes the
     * activity when only one entry is left.
     */
    @Override
    public void onBackPressed() {
        int backstackCount = getFragmentManager().getBackStackEntryCount();

        if (backstackCount == 0) {
            super.onBackPressed();
            return;
        }

        // The top entry's name is used as a fragment tag, which works because
        // showRemoteControlFragment uses RemoteControlFragment.TAG for both.
        String baseFragmentTag = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
        BaseHomeChargerFragment baseFragment = (BaseHomeChargerFragment) getFragmentManager().findFragmentByTag(baseFragmentTag);
        if (baseFragment == null || !baseFragment.onBackPressed()) {
            if (backstackCount != 1) {
                super.onBackPressed();
            } else {
                // Example: with only RemoteControlFragment on the stack the count is 1, so the
                // activity finishes instead of popping to an empty container.
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closes a progress dialog that may still be showing and unregisters the receiver if a
        // save was started.
        if ( transferMaxAmpereLocalBroadcastReceiver != null ) {
            transferMaxAmpereLocalBroadcastReceiver.stopProgressDialog();
            LocalBroadcastManager.getInstance( this ).unregisterReceiver( transferMaxAmpereLocalBroadcastReceiver );
        }
        // A recreation after a configuration change keeps how the screen was opened.
        if (!isChangingConfigurations()) {
            calledFromSettings = false;
        }
        super.onDestroy();
    }

    /**
     * Copies the sent value into the cached ChargeData: a temporary save updates tRemoteCurr and
     * a permanent one updates remoteCurr. The value is read again from the picker.
     */
    public void handleSuccessfulMaxAmpereDataTransfer ( ) {
        transferMaxAmpereLocalBroadcastReceiver.stopProgressDialog();
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( transferMaxAmpereLocalBroadcastReceiver );
        // Tells the activity that started this screen to finish as well.
        setResult(SettingsActivity.CODE_ACTIVITY_FINISH);

        // As in onClickSaveConfiguration, a screen opened from settings has saved permanently.
        boolean isTemporary = !StateController.getInstance(false).isPermamentSaveMode() && !calledFromSettings;

        ChargeData cData = StateController.getInstance(false).getChargeData();
        NumberPicker np = (NumberPicker) findViewById( R.id.np_remotecontrol_maxampere_numberpicker );
        // Reads the picker again, so the value cached is whatever the picker shows when the
        // response arrives.
        int maxCurr = Integer.valueOf(DeviceInformation.getMaxChargeValues()[np.getValue()]);
        short maxCurrPerm = cData.remoteCurr;
        short maxCurrtemp = cData.tRemoteCurr;
        // Example: in temporary mode with 10 selected, tRemoteCurr becomes 10 and remoteCurr keeps
        // its cached value.
        if (isTemporary){maxCurrtemp = (short) maxCurr;}
        else {maxCurrPerm = (short) maxCurr;}

        // All other fields are copied unchanged from the cached ChargeData.
        ChargeData newCData = new ChargeData(cData.chgState, cData.tariff, cData.price, cData.uid,
                cData.chgDuration, cData.chgNrg, cData.nrgDemand, cData.solar, cData.emTime, cData.remTime,
                cData.actPwr, cData.actCurr, cData.maxCurrT1, cData.beginT1, cData.priceT1, cData.maxCurrT2,
                cData.beginT2, cData.priceT2, maxCurrPerm, cData.solarPrice, cData.excessNrg, cData.tMaxCurrT1,
                cData.tBeginT1, cData.tPriceT1, cData.tMaxCurrT2, cData.tBeginT2, cData.tPriceT2, maxCurrtemp,
                cData.tSolarPrice, cData.tExcessNrg, cData.hccp);
        StateController.getInstance(false).setChargeData(newCData);
        // With a single back-stack entry this finishes the activity.
        onBackPressed();
        Toast.makeText(getApplicationContext(), getString(R.string.Done), Toast.LENGTH_SHORT).show();
    }

    public void showDialogOnFailedMaxAmpereDataTransfer ( )
    {
        transferMaxAmpereLocalBroadcastReceiver.stopProgressDialog();
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( transferMaxAmpereLocalBroadcastReceiver );

        OneButtonDialog.createDialog( getString( R.string.TransferFailed ) ).show( getFragmentManager() );
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Only the close-warning dialog's confirm pops the back stack; other dialogs are ignored.
        if (TextUtils.equals(dialog.getTag(), CloseWarningDialog.class.getSimpleName())) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // intentionally left blank
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Returns true without adding any items.
        return true;
    }
}
