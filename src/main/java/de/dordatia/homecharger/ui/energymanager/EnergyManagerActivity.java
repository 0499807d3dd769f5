/*
 * Hosts the energy manager screen. It shows the energy manager fragment, lets the user open one
 * number picker row at a time, and saves the settings in two chained requests. A save first checks
 * that the chosen energy demand fits into the charging time at the wallbox's power, then posts the
 * home manager data. Only a 200 response to that post leads, through its receiver, to a second
 * post of the battery capacity, and a 200 to that one sets the finish result and goes back. Each
 * request has its own local broadcast receiver, which owns a progress dialog and calls back into
 * this activity; onDestroy unregisters any receiver that is still set.
 */
package de.dordatia.homecharger.ui.energymanager;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.json.dto.ChargeData;
import de.dordatia.homecharger.json.dto.GeneralConfiguration;
import de.dordatia.homecharger.json.dto.GeneralConfigurationChange;
import de.dordatia.homecharger.json.dto.HomeManagerData;
import de.dordatia.homecharger.network.NetworkHandler;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.dialog.OneButtonDialog;
import de.dordatia.homecharger.ui.settings.CloseWarningDialog;
import de.dordatia.homecharger.ui.settings.NoticeDialogListener;
import de.dordatia.homecharger.ui.settings.SettingsActivity;
import de.dordatia.homecharger.utils.ConvertUnitsUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class EnergyManagerActivity extends BaseHomeChargerActivity implements NoticeDialogListener {

    private static final String TAG = EnergyManagerActivity.class.getSimpleName();

    /**
     * Static, so it outlives this instance. onDestroy resets it, unless the activity is
     * recreated, so the next launch does not inherit the flag.
     */
    public static boolean calledFromSettings = false;
    /**
     * Shared by all instances and replaced in each onCreate by the handler
     * NetworkHandler.addDevice returns for the stored wallbox IP and PIN; both posts go through
     * it.
     */
    static NetworkHandler networkHandler;
    /**
     * Set when the home manager post starts and kept afterwards, so onDestroy can still stop its
     * dialog and unregister it.
     */
    TransferHomeManagerDataLocalBroadcastReceiver transferConfigLocalBroadcastReceiver = null;
    TransferBatteryCapacityLocalBroadcastReceiver transferBatteryCapacityLocalBroadcastReceiver = null;
    /**
     * Id of the picker row currently shown, or -1 when none is open; extendView keeps at most one
     * row open.
     */
    private int extendedViewId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mode_energymanager);

        networkHandler = NetworkHandler.addDevice(
                StateController.getInstance(false).getWallboxIp(),
                StateController.getInstance(false).getWallboxPin());

        // A recreated activity gets its fragment and back stack back from the saved state.
        if (savedInstanceState == null) {
            showEnergyManagerFragment();
        }
    }

    private void showEnergyManagerFragment() {
        // Create new fragment and transaction
        EnergyManagerFragment energyManagerFragment = new EnergyManagerFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack
        transaction.replace(R.id.fragment_container, energyManagerFragment, EnergyManagerFragment.TAG);
        // The back stack entry is named with the fragment tag, which onBackPressed reads back to
        // find the top fragment.
        transaction.addToBackStack(EnergyManagerFragment.TAG);
        // Commit the transaction
        transaction.commit();
    }

    /**
     * Click handler for the three row headers; each one toggles its own picker row through
     * extendView, and clicks from any other view do nothing.
     */
    public void onClickConfigurePicker(View view) {
        switch (view.getId()) {
            case R.id.rl_energymanager_batterycapacity:
                extendView(R.id.rl_energymanager_batterycapacity_numberpicker);
                break;
            case R.id.rl_energymanager_energydemand:
                extendView(R.id.rl_energymanager_energydemand_numberpicker);
                break;
            case R.id.rl_energymanager_maxchargingtime:
                extendView(R.id.rl_energymanager_maxchargingtime_numberpicker);
                break;
        }
    }

    /**
     * Three cases: with nothing open, the row opens; clicking the open row again closes it and
     * resets the id to -1; clicking another row closes the old one and opens the new one. E.g.
     * with demand open and then time clicked, demand becomes GONE, time becomes VISIBLE and
     * extendedViewId holds the time row.
     */
    private void extendView(int idOfViewToExtend) {
        if (extendedViewId == -1) {
            extendedViewId = idOfViewToExtend;
            View viewToExtend = findViewById(idOfViewToExtend);
            viewToExtend.setVisibility(View.VISIBLE);
        } else if (extendedViewId == idOfViewToExtend) {
            View oldViewToExtend = findViewById(extendedViewId);
            oldViewToExtend.setVisibility(View.GONE);
            extendedViewId = -1;
        } else {
            View oldViewToExtend = findViewById(extendedViewId);
            oldViewToExtend.setVisibility(View.GONE);
            View viewToExtend = findViewById(idOfViewToExtend);
            viewToExtend.setVisibility(View.VISIBLE);
            extendedViewId = idOfViewToExtend;
        }
    }

    /**
     * Reads the pickers and the switch straight from the activity's views, so the fragment's
     * layout must be attached. Without a general configuration, current and phases fall back to 0.
     */
    public void onClickSaveConfiguration(View view) {
        NumberPicker numberPicker_demand = (NumberPicker) findViewById(R.id.np_energymanager_energydemand_numberpicker);
        NumberPicker numberPicker_hours = (NumberPicker) findViewById(R.id.np_energymanager_maxchargingtime_picker_hours);
        NumberPicker numberPicker_minutes = (NumberPicker) findViewById(R.id.np_energymanager_maxchargingtime_picker_minutes);
        Switch switch_excess = (Switch) findViewById(R.id.tbt_energymanager_excessnrg_value);
        GeneralConfiguration conf = StateController.getInstance(false).getGeneralConfiguration();
        int maxCurrWb = 0;
        int phases = 0;
        if (conf != null) {
            maxCurrWb = conf.maxCurrWb;
            phases = conf.phases;
        }
        boolean isExcessEnabled = switch_excess.isChecked();
        int hours = numberPicker_hours.getValue();
        int minutes = numberPicker_minutes.getValue();
        ChargeData chargeData = StateController.getInstance(false).getChargeData();
        int soc = 0;
        if (chargeData != null) {
            soc = chargeData.nrgDemand / 1000;
        }
        int demand = numberPicker_demand.getValue(); // also kwh ...
        // time in minutes
        Short time = (short) (hours * 60 + minutes);

        // validate timespan
        BigDecimal minutesBD = new BigDecimal(minutes);
        // Scale 2 is set before dividing because divide with only a rounding mode keeps the
        // dividend's scale; at scale 0, 30 minutes would round up to a whole hour. Example: 30
        // becomes 30.00, divided by 60 gives 0.50, and with 1 hour added the result is 1.50.
        minutesBD = minutesBD.setScale(2, RoundingMode.HALF_UP);
        // 60 = minutes per hour
        BigDecimal value = minutesBD.divide(BigDecimal.valueOf(60), RoundingMode.HALF_UP).add(BigDecimal.valueOf(hours));

        // get KW from current
        BigDecimal kilowatt = ConvertUnitsUtil.convertAmpereToKiloWatt(maxCurrWb, phases, 2);
        // multiplay with hours and minutes to get Kwh timespan e.g. 7kw*2h =14kwh, 7*1.5 = 10.5kwh
        BigDecimal chargingPossibility = value.multiply(kilowatt);
        // compare with set demand
        boolean validationFailed = (chargingPossibility.compareTo(BigDecimal.valueOf(demand)) < 0);

        // The check fails when the energy deliverable in the timespan is below the demand: 1.50 h
        // at 7.00 kW gives 10.5000 kWh, so a demand of 11 fails and a demand of 10 passes.
        if (!validationFailed) {

            // Energy saving is sent when permanent save mode is on or when the screen was opened
            // from settings.
            boolean energySaver = StateController.getInstance(false).isPermamentSaveMode();
            if (!energySaver) {
                energySaver = calledFromSettings;
            }
            // The demand goes out in Wh (picker kWh times 1000, e.g. 12 becomes 12000); the fourth
            // argument is left null.
            HomeManagerData data = new HomeManagerData(energySaver, demand * 1000, isExcessEnabled, null, time);

            IntentFilter responseIntentFilter = TransferHomeManagerDataLocalBroadcastReceiver.createFilterForConfigTransfer();
            transferConfigLocalBroadcastReceiver = new TransferHomeManagerDataLocalBroadcastReceiver(this);
            // The receiver is registered before the post is sent, so it is already listening when
            // the response broadcast arrives.
            LocalBroadcastManager.getInstance(this).registerReceiver(transferConfigLocalBroadcastReceiver, responseIntentFilter);
            transferConfigLocalBroadcastReceiver.startProgressDialog(this, null, getString(R.string.ProgressHUD_SendingInProgress));
            networkHandler.postHomeManager(getApplicationContext(), data);
        } else {
            // No request is sent. The message shows the wallbox power, the demand and the chosen
            // time, so the user can see why the save was refused.
            String messageString = getString(R.string.DeviceMode_HomeManager_ValidationError_Message, ConvertUnitsUtil.convertAmpereToKiloWattString(maxCurrWb, phases, 2), demand, hours, minutes);
            OneButtonDialog.createDialog(messageString).show(getFragmentManager());
            return;
        }
    }

    // Custom handling of back button in this view.
    @Override
    public void onBackPressed() {

        // With an empty back stack the default handling applies.
        int backStackCount = getFragmentManager().getBackStackEntryCount();

        if (backStackCount == 0) {
            super.onBackPressed();
            return;
        }

        // The top entry's name is the tag given in showEnergyManagerFragment, so the fragment on
        // top can be looked up by it.
        String tag = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
        BaseHomeChargerFragment destroyingFragment = (BaseHomeChargerFragment) getFragmentManager().findFragmentByTag(tag);

        // If the Fragment was found, ask it what to do.
        if (destroyingFragment != null) {
            // A fragment that returns true has consumed the press.
            if (destroyingFragment.onBackPressed()) {
                // do nothing ...
            } // If the fragment didn't want to handle the event, do the activity normal "back" behavior.
            else {
                // With one entry left the activity finishes instead of popping, so the container
                // is never left empty.
                if (backStackCount == 1) {
                    finish();
                } else {
                    super.onBackPressed();
                }
            }
        } else {
            if (backStackCount == 1) {
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added to the menu.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Either receiver may still be registered if the activity goes away while a request is
        // pending, so its dialog is dismissed as well.
        if (transferConfigLocalBroadcastReceiver != null) {
            transferConfigLocalBroadcastReceiver.stopProgressDialog();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(transferConfigLocalBroadcastReceiver);
        }
        if (transferBatteryCapacityLocalBroadcastReceiver != null) {
            transferBatteryCapacityLocalBroadcastReceiver.stopProgressDialog();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(transferBatteryCapacityLocalBroadcastReceiver);
        }
        // A recreation after a configuration change keeps how the screen was opened.
        if (!isChangingConfigurations()) {
            calledFromSettings = false;
        }
        super.onDestroy();
    }

    /**
     * Called by the home manager receiver on a 200. It unregisters that receiver and starts the
     * second request, which sends the battery capacity in Wh (e.g. 40 kWh becomes 40000) as a
     * general configuration change whose other fields are null.
     */
    public void handleSuccessfulHomeManagerDataTransfer() {
        NumberPicker numberPicker_capacity = (NumberPicker) findViewById(R.id.np_energymanager_batterycapacity_numberpicker);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(transferConfigLocalBroadcastReceiver);
        // if dialog was successful, after that, try to transfer battery data
        int capacity = numberPicker_capacity.getValue() * 1000;

        GeneralConfigurationChange configChange = new GeneralConfigurationChange(null, null, null, null, null, null, capacity, null);

        // Both receiver classes build the same filter, so either factory serves here; the battery
        // receiver tells responses apart by their command.
        IntentFilter responseIntentFilter = TransferHomeManagerDataLocalBroadcastReceiver.createFilterForConfigTransfer();
        transferBatteryCapacityLocalBroadcastReceiver = new TransferBatteryCapacityLocalBroadcastReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(transferBatteryCapacityLocalBroadcastReceiver, responseIntentFilter);
        transferBatteryCapacityLocalBroadcastReceiver.startProgressDialog(this, null, getString(R.string.ProgressHUD_SendingInProgress));
        networkHandler.postGeneralConfig(getApplicationContext(), configChange);
    }

    /**
     * Called on a 200 for the capacity post. The result code tells the calling settings screen to
     * finish, and onBackPressed then leaves through the usual back handling.
     */
    public void handleSuccessfulBatteryCapacityDataTransfer() {
        transferConfigLocalBroadcastReceiver.stopProgressDialog();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(transferBatteryCapacityLocalBroadcastReceiver);
        // finish and return to settings
        setResult(SettingsActivity.CODE_ACTIVITY_FINISH);
        onBackPressed();
        Toast.makeText(getApplicationContext(), getString(R.string.Done), Toast.LENGTH_SHORT).show();
    }

    /**
     * Failure paths dismiss the dialog, drop the receiver and show a one-button message; the
     * pickers keep their values, so the user can save again.
     */
    public void showDialogOnFailedHomeManagerDataTransfer() {
        transferConfigLocalBroadcastReceiver.stopProgressDialog();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(transferConfigLocalBroadcastReceiver);
        OneButtonDialog.createDialog(getString(R.string.TransferFailed)).show(getFragmentManager());
    }

    /**
     * Reached for any non-200 code on the capacity post; nothing here undoes the home manager post
     * that already succeeded.
     */
    public void showDialogOnFailedBatteryCapacityTransfer() {
        transferConfigLocalBroadcastReceiver.stopProgressDialog();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(transferBatteryCapacityLocalBroadcastReceiver);
        OneButtonDialog.createDialog(getString(R.string.TransferFailed)).show(getFragmentManager());
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Only the close warning dialog acts here: its positive answer pops the fragment off the
        // back stack, and other dialogs are ignored.
        if (TextUtils.equals(dialog.getTag(), CloseWarningDialog.class.getSimpleName())) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }
}
