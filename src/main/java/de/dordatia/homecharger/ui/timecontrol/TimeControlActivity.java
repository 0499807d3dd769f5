/*
 * Hosts the time-control screen: it opens TimeControlFragment first and swaps in
 * ConfigureTimesFragment for either tariff. On save it reads that fragment's pickers from the
 * activity layout, builds a TariffData and posts it through a NetworkHandler. A
 * TransferTariffTimeConfigLocalBroadcastReceiver, registered just before each post, shows progress
 * and then calls handleSuccessfulConfigTransfer or showDialogOnFailedTransfer. Each of those stops
 * the dialog and unregisters the receiver. Back presses go to the top fragment first, so unsaved
 * edits raise a CloseWarningDialog whose positive button pops the editor.
 */
package de.dordatia.homecharger.ui.timecontrol;

import android.app.DialogFragment;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;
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

public class TimeControlActivity extends BaseHomeChargerActivity implements NoticeDialogListener {
    /**
     * Static and replaced on each onCreate by the handler that addDevice returns for the stored
     * wallbox IP and PIN.
     */
    static NetworkHandler networkHandler;
    private static final String TAG = TimeControlActivity.class.getSimpleName();
    /**
     * When true, the save flag is sent even outside permanent save mode. It is reset in onDestroy
     * unless the activity is recreated.
     */
    public static boolean calledFromSettings = false;
    /**
     * Null until the first save; each save registers a new receiver.
     */
    TransferTariffTimeConfigLocalBroadcastReceiver transferConfigLocalBroadcastReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_timecontrol);
        networkHandler = NetworkHandler.addDevice(StateController.getInstance(false).getWallboxIp(), StateController.getInstance(false).getWallboxPin());

        // The overview is also put on the back stack, so a count of 1 in onBackPressed means only
        // the overview is showing.
        showTimeControlFragment();
    }

    private void showTimeControlFragment() {
        TimeControlFragment newFragment = new TimeControlFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, newFragment, TimeControlFragment.TAG)
                .addToBackStack(TimeControlFragment.TAG)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the activity adds no menu items.
        return true;
    }

    public void onClickConfigureMainTariff(View view) {
        showConfigureTimesFragment(true);
    }

    public void onClickConfigureSubTariff(View view) {
        showConfigureTimesFragment(false);
    }

    /**
     * Reuses the shared instance and sets its tariff type before the transaction, so its onStart
     * already sees the right tariff.
     */
    public void showConfigureTimesFragment(boolean mainTariff) {
        ConfigureTimesFragment configureTimesFragment = ConfigureTimesFragment.getInstance();
        configureTimesFragment.setTariffType(mainTariff);
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, configureTimesFragment, ConfigureTimesFragment.TAG)
                .addToBackStack(ConfigureTimesFragment.TAG)
                .commit();
    }


    /**
     * The pickers are looked up in the activity layout, so this works only while
     * ConfigureTimesFragment's view is attached.
     */
    public void onClickSaveConfiguration(View view) {
        final NumberPicker numberPickerPower = findViewById(R.id.np_timecontrol_configuretimes_power_numberpicker);
        final TimePicker timePickerFrom = findViewById(R.id.tp_timecontrol_configuretimes_from_timepicker);
        final TimePicker timePickerTo = findViewById(R.id.tp_timecontrol_configuretimes_to_timepicker);

        int beginTimeHour = timePickerFrom.getCurrentHour();
        int beginTimeMinute = timePickerFrom.getCurrentMinute();
        int endTimeHour = timePickerTo.getCurrentHour();
        int endTimeMinute = timePickerTo.getCurrentMinute();
        final String[] maxChargeValues = DeviceInformation.getMaxChargeValues();
        // The picker value is an index, so the sent current is the parsed entry at that index of
        // maxChargeValues.
        int maxPower = Integer.valueOf(maxChargeValues[numberPickerPower.getValue()]);

        // The tariff not being edited keeps its current, read from the temporary or permanent
        // field to match the save mode.
        boolean useTemporaryValues = !StateController.getInstance(false).isPermamentSaveMode();
        short maxCurrentT1 = StateController.getInstance(false).getChargeData().maxCurrT1;
        short maxCurrentT2 = StateController.getInstance(false).getChargeData().maxCurrT2;
        if (useTemporaryValues) {
            maxCurrentT1 = StateController.getInstance(false).getChargeData().tMaxCurrT1;
            maxCurrentT2 = StateController.getInstance(false).getChargeData().tMaxCurrT2;
        }
        // The data is sent as permanent in permanent save mode, or when the screen was opened from
        // settings.
        boolean permanent = StateController.getInstance(false).isPermamentSaveMode();
        if (!permanent) {
            permanent = calledFromSettings;
        }
        TariffData data = null;
        // For T1 the From picker is T1's begin and the To picker is T2's begin; for T2 they swap.
        // Example: editing T2 with From 06:00 and To 22:00 sends T1 begin 22:00 and T2 begin
        // 06:00.
        if (ConfigureTimesFragment.getInstance().mainTariff) {
            data = new TariffData(permanent, (short) maxPower, beginTimeHour, beginTimeMinute, null, maxCurrentT2, endTimeHour, endTimeMinute, null);
        } else {
            data = new TariffData(permanent, maxCurrentT1, endTimeHour, endTimeMinute, null, (short) maxPower, beginTimeHour, beginTimeMinute, null);
        }

        // Registering before the post means the response broadcast cannot arrive before the
        // receiver is listening.
        IntentFilter intentFilter = TransferTariffTimeConfigLocalBroadcastReceiver.createFilterForConfigTransfer();
        transferConfigLocalBroadcastReceiver = new TransferTariffTimeConfigLocalBroadcastReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(transferConfigLocalBroadcastReceiver, intentFilter);
        transferConfigLocalBroadcastReceiver.startProgressDialog(this, null, getString(R.string.ProgressHUD_SendingInProgress));
        networkHandler.postTariffData(getApplicationContext(), data);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        if (TextUtils.equals(dialog.getTag(), CloseWarningDialog.class.getSimpleName())) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // cancel
    }

    @Override
    public void onBackPressed() {
        // With an empty back stack the default behaviour applies.
        int count = getFragmentManager().getBackStackEntryCount();
        if (count == 0) {
            super.onBackPressed();
            return;
        }
        // The back-stack entry name equals the fragment tag, because both transactions use TAG for
        // both.
        String topFragmentTag = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
        BaseHomeChargerFragment topFragment = (BaseHomeChargerFragment) getFragmentManager().findFragmentByTag(topFragmentTag);
        if (topFragment != null && topFragment.onBackPressed()) {
            //dialog shown, close nothing
        } else {
            // Popping the last entry would leave an empty container, so the activity finishes
            // instead.
            if (count != 1) {
                super.onBackPressed();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Destroyed during a transfer: the dialog is dismissed and the receiver removed so it does
        // not outlive the activity.
        if (transferConfigLocalBroadcastReceiver != null) {
            transferConfigLocalBroadcastReceiver.stopProgressDialog();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(transferConfigLocalBroadcastReceiver);
        }
        // A recreation after a configuration change keeps how the screen was opened.
        if (!isChangingConfigurations()) {
            calledFromSettings = false;
        }
        super.onDestroy();
    }

    /**
     * The pending-edit flag is cleared before finishing, and the toast uses the application
     * context so it still shows after finish.
     */
    public void handleSuccessfulConfigTransfer() {
        transferConfigLocalBroadcastReceiver.stopProgressDialog();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(transferConfigLocalBroadcastReceiver);
        ConfigureTimesFragment.getInstance().changesPersisted();
        setResult(SettingsActivity.CODE_ACTIVITY_FINISH);
        finish();
        Toast.makeText(getApplicationContext(), getString(R.string.Done), Toast.LENGTH_SHORT).show();
    }

    /**
     * The editor stays open with the user's values, so the save can be tried again.
     */
    public void showDialogOnFailedTransfer() {
        transferConfigLocalBroadcastReceiver.stopProgressDialog();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(transferConfigLocalBroadcastReceiver);
        OneButtonDialog.createDialog(getString(R.string.TransferFailed)).show(getFragmentManager());
    }
}
