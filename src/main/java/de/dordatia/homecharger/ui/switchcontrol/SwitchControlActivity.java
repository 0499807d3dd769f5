/*
 * Lets the user pick T1 and T2 maximum charge currents and sends them to the wallbox as
 * TariffData. onCreate registers the wallbox with NetworkHandler and places SwitchControlFragment,
 * which fills the pickers and the value labels. On save, the picker indices are mapped to the
 * values from DeviceInformation.getMaxChargeValues, a TransferMaxCurrentDataLocalBroadcastReceiver
 * is registered and a progress dialog is shown before the post goes out. The receiver then calls
 * back into handleSuccessfulMaxCurrentDataTransfer or showDialogOnFailedMaxCurrentDataTransfer,
 * and each of these closes the dialog and unregisters the receiver.
 */
package de.dordatia.homecharger.ui.switchcontrol;

import android.app.DialogFragment;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.json.dto.TariffData;
import de.dordatia.homecharger.network.NetworkHandler;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.dialog.OneButtonDialog;
import de.dordatia.homecharger.ui.settings.CloseWarningDialog;
import de.dordatia.homecharger.ui.settings.NoticeDialogListener;
import de.dordatia.homecharger.ui.settings.SettingsActivity;
import de.dordatia.homecharger.utils.DeviceInformation;

public class SwitchControlActivity extends BaseHomeChargerActivity implements NoticeDialogListener {
	
    private static final String TAG = SwitchControlActivity.class.getSimpleName();
    /**
     * Static, so it is shared by all instances of this activity; each onCreate replaces it, and
     * the save handler posts through it.
     */
    static NetworkHandler networkHandler;
    /**
     * When true, a save is sent as permanent even outside permanent save mode. It is reset in
     * onDestroy, unless the activity is recreated, so that the next opening starts as false.
     */
    public static boolean calledFromSettings = false;
    /**
     * Holds the layout id of the one picker row that is currently expanded, or -1 when all rows
     * are collapsed.
     */
    private int extendedViewId = -1;

    /**
     * Created anew on each save and stays null until the first one, which is why onDestroy checks
     * for null before using it.
     */
    TransferMaxCurrentDataLocalBroadcastReceiver transferMaxCurrentLocalBroadcastReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_switchcontrol);
        // The wallbox IP and PIN come from the StateController singleton, so the handler always
        // targets the device that is currently selected there.
        networkHandler = NetworkHandler.addDevice(StateController.getInstance(false).getWallboxIp(), StateController.getInstance(false).getWallboxPin());
        // A recreated activity gets its fragment and back stack back from the saved state.
        if (savedInstanceState == null) {
            showSwitchControlFragment();
        }
    }

    /**
     * The fragment is added to the back stack as its only entry, so onBackPressed sees a count of
     * 1 and finishes the activity instead of showing an empty container.
     */
    private void showSwitchControlFragment() {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, SwitchControlFragment.getInstance(), SwitchControlFragment.TAG)
                .addToBackStack(SwitchControlFragment.TAG)
                .commit();

    }

    /**
     * Maps a tapped header row to the id of its picker row; taps on any other view id do nothing.
     */
    public void onClickConfigurePicker(View view) {
        switch(view.getId()) {
            case R.id.rl_switchcontrol_maxampere_t1:
                extendView(R.id.rl_switchcontrol_maxampere_t1_numberpicker);
                break;

            case R.id.rl_switchcontrol_maxampere_t2:
                extendView(R.id.rl_switchcontrol_maxampere_t2_numberpicker);
                break;

            default:
                break;
        }
    }

    /**
     * Keeps at most one picker row visible. Example: with T1 open, tapping T2 hides T1, shows T2
     * and stores the T2 id; tapping T2 again hides it and resets the id to -1.
     */
    private void extendView(int idView2Show) {
        if (extendedViewId == -1) {
            extendedViewId = idView2Show;
            findViewById(idView2Show).setVisibility(View.VISIBLE);
        }else {
            // Check if view is the the same
            if (extendedViewId == idView2Show) {
                findViewById(extendedViewId).setVisibility(View.GONE);
                extendedViewId = -1;

            } else {
                findViewById(extendedViewId).setVisibility(View.GONE);
                findViewById(idView2Show).setVisibility(View.VISIBLE);
                extendedViewId = idView2Show;
            }
        }
    }


    public void onClickSaveConfiguration(View view) {
        NumberPicker maxCurrT1NumberPicker = (NumberPicker) findViewById(R.id.np_switchcontrol_maxampere_t1_numberpicker);
        NumberPicker maxCurrT2NumberPicker = (NumberPicker) findViewById(R.id.np_switchcontrol_maxampere_t2_numberpicker);

        // The save is permanent when the controller is in permanent save mode or when the screen
        // was opened from settings.
        boolean permanent = StateController.getInstance(false).isPermamentSaveMode();
        if (!permanent) {
            permanent = calledFromSettings;
        }

        // Picker values are indices into this array, because the fragment sets min 0 and max
        // length-1; index 3, for example, sends the value at displayedValues[3] parsed as a Short.
        String[] displayedValues = DeviceInformation.getMaxChargeValues();

        // Only the second argument (T1) and the sixth (T2) carry values here; every other field
        // after the permanent flag is left null.
        TariffData tariffData = new TariffData(permanent, Short.valueOf(displayedValues[maxCurrT1NumberPicker.getValue()]), null, null, null, Short.valueOf(
            displayedValues[maxCurrT2NumberPicker.getValue()]), null, null, null);

        IntentFilter intentFilter = TransferMaxCurrentDataLocalBroadcastReceiver.createFilterForConfigTransfer();
        transferMaxCurrentLocalBroadcastReceiver = new TransferMaxCurrentDataLocalBroadcastReceiver(this);
        // The receiver is registered before the post so that a fast response broadcast cannot
        // arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(transferMaxCurrentLocalBroadcastReceiver, intentFilter);
        // The dialog stays up until the receiver gets any response broadcast that matches its
        // filter.
        transferMaxCurrentLocalBroadcastReceiver.startProgressDialog(this, null, getString(R.string.ProgressHUD_SendingInProgress));
        networkHandler.postTariffData(getApplicationContext(), tariffData);

    }


    @Override
    public void onBackPressed() {
        // With no entries the default behaviour runs. Otherwise the top fragment gets the first
        // chance to consume the press. If it does not, a stack of more than one entry is popped,
        // and the last entry finishes the activity.
        int fragmentNumbers = getFragmentManager().getBackStackEntryCount();
        if (fragmentNumbers == 0) {
            super.onBackPressed();
            return;
        }

        String fragmentTag = getFragmentManager().getBackStackEntryAt(
            getFragmentManager().getBackStackEntryCount() - 1).getName();
        // The cast requires that every fragment on this back stack extends
        // BaseHomeChargerFragment.
        BaseHomeChargerFragment fragment = (BaseHomeChargerFragment) getFragmentManager()
            .findFragmentByTag(fragmentTag);
        if (fragment != null && fragment.onBackPressed()) {
            return;
        } else {
            if (fragmentNumbers != 1) {
                super.onBackPressed();
            } else {
                finish();
            }
        }
    }


    @Override
    protected void onDestroy() {
        // If the activity goes away while a transfer is still running, the dialog is dismissed and
        // the receiver unregistered so that neither outlives this activity.
        if (transferMaxCurrentLocalBroadcastReceiver != null) {
            transferMaxCurrentLocalBroadcastReceiver.stopProgressDialog();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(transferMaxCurrentLocalBroadcastReceiver);
        }
        // A recreation after a configuration change keeps how the screen was opened.
        if (!isChangingConfigurations()) {
            calledFromSettings = false;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added displays an empty menu.
        return true;
    }


    /**
     * Called by the receiver on HTTP 200. The result code tells the calling activity to finish,
     * and onBackPressed with the single back stack entry finishes this one; the toast uses the
     * application context so it still shows afterwards.
     */
    public void handleSuccessfulMaxCurrentDataTransfer() {
        transferMaxCurrentLocalBroadcastReceiver.stopProgressDialog();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(transferMaxCurrentLocalBroadcastReceiver);
        setResult(SettingsActivity.CODE_ACTIVITY_FINISH);
        onBackPressed();
        Toast.makeText(
            getApplicationContext(),
            getText(R.string.Done),
            Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * On failure the activity stays open with the chosen values, so the user can save again.
     */
    public void showDialogOnFailedMaxCurrentDataTransfer() {
        transferMaxCurrentLocalBroadcastReceiver.stopProgressDialog();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(transferMaxCurrentLocalBroadcastReceiver);
        OneButtonDialog.createDialog(getString(R.string.TransferFailed)).show(getFragmentManager());
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Only a positive click in CloseWarningDialog pops the back stack; positive clicks in
        // other dialogs are ignored.
        if (TextUtils.equals(dialog.getTag() , CloseWarningDialog.class.getSimpleName())) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

}
