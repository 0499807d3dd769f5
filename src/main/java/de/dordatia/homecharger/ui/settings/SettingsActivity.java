/*
 * Hosts every settings screen in one fragment container, each added to the back stack under a name
 * equal to its fragment tag, with layout click handlers swapping the screens. Saving tariffs is a
 * two-step exchange: postTariffData is sent first, and only on HTTP 200 is postHomeManager sent
 * with the solar price kept in mHomeManagerData. A 200 on that second request closes the screen.
 * Responses arrive as local broadcasts that are only received between onResume and onPause, and
 * they are routed through mRestServiceHandler. Back presses are offered to the top fragment first,
 * and a lock taken by acquireLock makes onStop finish the activity.
 */
package de.dordatia.homecharger.ui.settings;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.json.dto.ChargeData;
import de.dordatia.homecharger.json.dto.HomeManagerData;
import de.dordatia.homecharger.json.dto.TariffData;
import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkHandler;
import de.dordatia.homecharger.network.RestServiceReceiver;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.dialog.OneButtonDialog;
import de.dordatia.homecharger.ui.energymanager.EnergyManagerActivity;
import de.dordatia.homecharger.ui.remotecontrol.RemoteControlActivity;
import de.dordatia.homecharger.ui.switchcontrol.SwitchControlActivity;
import de.dordatia.homecharger.ui.timecontrol.TimeControlActivity;
import de.dordatia.homecharger.utils.ConvertUnitsUtil;

public class SettingsActivity extends BaseHomeChargerActivity implements NoticeDialogListener {

    private static final String TAG = SettingsActivity.class.getSimpleName();


    public static int CODE_ACTIVITY_DEFAULT = 0;
    /**
     * Sent as the request code for every mode activity and also compared with the result code in
     * onActivityResult.
     */
    public static int CODE_ACTIVITY_FINISH = 1;
    /**
     * Set by acquireLock and cleared by releaseLock; checked in onStop.
     */
    protected boolean isLockZone;
    /**
     * Cast to ChargeRecordsListFragment in onStop, so only that type may be passed to acquireLock.
     */
    private Fragment lockZoneEntranceFragment;
    private RestServiceReceiver mRestServiceReceiver;
    /**
     * Built in onClickSaveTariffCharge and only sent once the tariff request has returned 200.
     */
    private HomeManagerData mHomeManagerData;
    private NetworkHandler networkHandler;
    /**
     * Receives the Bundle that RestServiceReceiver forwards for each response, and decides the
     * next step from the request type and the HTTP status.
     */
    private Handler mRestServiceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            int requestType = data.getInt(NetworkHandler.KEY_CALLBACK_COMMAND, 0);
            String message = data.getString(NetworkHandler.KEY_CALLBACK_MESSAGE);
            // A missing status defaults to -1, so it is treated as a failure below.
            int status = data.getInt(NetworkHandler.KEY_CALLBACK_HTTP_RESPONSE_CODE, -1);
            // Tariff data is sent first, then the home manager data (solar price)
            if (requestType == DordatiaUri.POST_TARIFF_DATA.getType()) {
                // Only exactly 200 counts as success; any other code, including the -1 default,
                // shows the failure dialog.
                if (status == 200) {
                    networkHandler.postHomeManager(getApplicationContext(), mHomeManagerData);
                } else {
                    showDialogOnFailedApplicationModeTransfer();
                }
            } else if (requestType == DordatiaUri.POST_HOME_MANAGER.getType()) {
                if (status == 200) {
                    handleSuccessfulTariffDataTransfer();
                } else {
                    showDialogOnFailedApplicationModeTransfer();
                }
            } else if (requestType == DordatiaUri.POST_GENERAL_CONFIG.getType()) {
                if (status == 200) {
                    handleSuccessfulApplicationModeTransfer();
                } else {
                    showDialogOnFailedApplicationModeTransfer();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The wallbox address and pin are read once here, so networkHandler is in place before any
        // save handler can run.
        networkHandler = NetworkHandler.addDevice(StateController.getInstance(false).getWallboxIp(), StateController.getInstance(false).getWallboxPin());
        setContentView(R.layout.activity_settings);
        // The root settings screen is itself on the back stack, so a back press there reaches
        // SettingsFragment.onBackPressed, which finishes the activity.
        showSettingsFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is registered on each resume and unregistered in onPause, so responses
        // that come in while paused are not handled here.
        mRestServiceReceiver = new RestServiceReceiver(mRestServiceHandler);
        LocalBroadcastManager.getInstance(this).registerReceiver(mRestServiceReceiver, new IntentFilter(NetworkHandler.CALLBACK_EVENT_REST_SERVICE_RESPONSE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mRestServiceReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRestServiceReceiver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen while the lock is held releases the lock on the entrance fragment and
        // closes settings entirely.
        if (isLockZone) {
            ((ChargeRecordsListFragment) lockZoneEntranceFragment).releaseLock();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the fragment reference so the destroyed activity no longer points at it.
        lockZoneEntranceFragment = null;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The setup item is consumed with no action, since this activity already is the setup
        // screen.
        if (item.getItemId() == R.id.item_menu_homescreen_wallbox_setup) {
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    private void showSettingsFragment() {
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, SettingsFragment.newInstance(), SettingsFragment.TAG)
                .addToBackStack(SettingsFragment.TAG)
                .commit();
    }

    public void onClickEditMode(View view) {
        Intent intent = null;
        StateController stateController = StateController.getInstance(false);
        // The static calledFromSettings flag is set before each launch. A mode that is not listed
        // starts nothing.
        switch (stateController.getCurrentMode()) {
            case energy_manager:
                intent = new Intent(this, EnergyManagerActivity.class);
                EnergyManagerActivity.calledFromSettings = true;
                startActivityForResult(intent, CODE_ACTIVITY_FINISH);
                break;
            case remote_control:
                intent = new Intent(this, RemoteControlActivity.class);
                RemoteControlActivity.calledFromSettings = true;
                startActivityForResult(intent, CODE_ACTIVITY_FINISH);
                break;
            case switch_control:
                intent = new Intent(this, SwitchControlActivity.class);
                SwitchControlActivity.calledFromSettings = true;
                startActivityForResult(intent, CODE_ACTIVITY_FINISH);
                break;
            case time_control:
                intent = new Intent(this, TimeControlActivity.class);
                TimeControlActivity.calledFromSettings = true;
                startActivityForResult(intent, CODE_ACTIVITY_FINISH);
                break;
        }


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This checks the result code, not the request code, so a child activity that returns 1
        // also closes settings.
        if(resultCode == CODE_ACTIVITY_FINISH)
        {
            finish();
        }
    }

    public void onClickChangeMode(View view) {
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new ChangeModeFragment(), ChangeModeFragment.TAG)
                .addToBackStack(ChangeModeFragment.TAG)
                .commit();
    }

    /**
     * The literal tag must match the lookup in ChargeRecordsRangeFragment, which uses the same
     * string.
     */
    public void onClickChargeRecords(View view) {
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new ChargeRecordsFilterFragment(), "ChargeRecordsFilterFragment")
                .addToBackStack("ChargeRecordsFilterFragment")
                .commit();
    }

    public void onClickConfigureTariffs(View view) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.addToBackStack(ConfigureTariffsFragment.TAG);
        // TAG and the simple class name are the same string, which keeps the back stack name
        // usable as a tag in onBackPressed.
        ft.replace(R.id.fragment_container, new ConfigureTariffsFragment(), ConfigureTariffsFragment.class.getSimpleName());
        ft.commit();
    }

    public void onClickConfigureWallbox(View view) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.addToBackStack(WallboxConfigurationFragment.TAG);
        ft.replace(R.id.fragment_container, new WallboxConfigurationFragment(), WallboxConfigurationFragment.class.getSimpleName());
        ft.commit();
    }

    public void onClickWallboxInformation(View view) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.addToBackStack(WallboxInformationFragment.TAG);
        ft.replace(R.id.fragment_container, new WallboxInformationFragment(), WallboxInformationFragment.TAG);
        ft.commit();
    }

    public void onClickTerms(View view) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.addToBackStack(TermsOfUseFragment.TAG);
        ft.replace(R.id.fragment_container, new TermsOfUseFragment(), TermsOfUseFragment.TAG);
        ft.commit();
    }

    /**
     * This handler and the two below forward layout clicks on the terms screen to the fragment
     * registered under TermsOfUseFragment.TAG.
     */
    public void onClickTermsOfUse(View view){
        ((TermsOfUseFragment)getFragmentManager().findFragmentByTag(TermsOfUseFragment.TAG)).onClickTermsOfUse();
    }

    public void onClickPrivacyInfo(View view) {
        ((TermsOfUseFragment)getFragmentManager().findFragmentByTag(TermsOfUseFragment.TAG)).onClickPrivacyInfo();
    }

    public void onClickLicenseInfo(View view) {

        ((TermsOfUseFragment)getFragmentManager().findFragmentByTag(TermsOfUseFragment.TAG)).onClickLicenseInfo();
    }

    @Override
    public void onBackPressed() {
        // With an empty back stack there is no fragment to ask, so the default behaviour runs.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
            return;
        }
        // The name of the top entry is used as a fragment tag; this works because every
        // transaction here uses the same string for both.
        String topBackStackName =
                getFragmentManager()
                        .getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1)
                        .getName();
        BaseHomeChargerFragment fragment = null;
        if (getFragmentManager().findFragmentByTag(topBackStackName) instanceof BaseHomeChargerFragment)
            fragment = (BaseHomeChargerFragment) getFragmentManager().findFragmentByTag(topBackStackName);

        if (fragment != null) {
            // A fragment returns true when it has handled the back press itself; otherwise the
            // default pop happens.
            if (!fragment.onBackPressed())
                super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Only CloseWarningDialog's positive button acts: it pops the tariff screen without
        // saving.
        if (TextUtils.equals(dialog.getTag(), CloseWarningDialog.class.getSimpleName()))
            getFragmentManager().popBackStack();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    public void handleSuccessfulApplicationModeTransfer() {
        stopProgressDialog();
        finish();
        Toast.makeText(getApplicationContext(), getText(R.string.Done), Toast.LENGTH_SHORT).show();
    }

    /**
     * Leaves the tariff screen through onBackPressed, so the top fragment gets the same say as
     * with the back key.
     */
    public void handleSuccessfulTariffDataTransfer() {
        stopProgressDialog();
        onBackPressed();
        Toast.makeText(getApplicationContext(), getText(R.string.Done), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shared failure path for all three request types; it also ends the progress dialog started by
     * the save.
     */
    public void showDialogOnFailedApplicationModeTransfer() {
        stopProgressDialog();
        OneButtonDialog dialog = OneButtonDialog.createDialog(getString(R.string.TransferFailed));
        dialog.show(getFragmentManager());
    }

    public void onClickSaveTariffCharge(View view)
    {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus can be null when no view has focus; the exception is swallowed so saving
        // goes on.
        try {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (NullPointerException e) {
        }

        // A decimal comma is turned into a dot so Double.parseDouble accepts it, for example
        // "0,25" becomes "0.25".
        String priceDayTime = ((EditText)findViewById(R.id.et_tariff_day)).getText().toString().replace(',', '.');
        String priceNightTime = ((EditText)findViewById(R.id.et_tariff_night)).getText().toString().replace(',', '.');
        String priceSolar = ((EditText)findViewById(R.id.et_tariff_solar)).getText().toString().replace(',', '.');

        // Prices are transferred in thousandths
        int priceTariff1 = ConvertUnitsUtil.convertDecimalToIntPrice(Double.parseDouble(priceDayTime.isEmpty() ? "0.00" : priceDayTime));
        // Empty fields count as zero. For example, "0.25" becomes 250, and any fraction left after
        // scaling is rounded to the nearest.
        int priceTariff2 = ConvertUnitsUtil.convertDecimalToIntPrice(Double.parseDouble(priceNightTime.isEmpty() ? "0.00" : priceNightTime));
        int priceSolarTariff = ConvertUnitsUtil.convertDecimalToIntPrice(Double.parseDouble(priceSolar.isEmpty() ? "0.00" : priceSolar));

        StateController stateController = StateController.getInstance(false);
        ChargeData chargeData = stateController.getChargeData();

        // The maximum currents are copied unchanged from the current charge data; only the two
        // prices come from the form.
        TariffData tariffs = new TariffData(true, chargeData.maxCurrT1, null, null, priceTariff1, chargeData.maxCurrT2, null, null, priceTariff2);
        // The solar price is held back for the second request, sent from mRestServiceHandler.
        mHomeManagerData = new HomeManagerData(true, 0, false, priceSolarTariff, null);

        // The progress dialog is closed by whichever success or failure path the responses lead
        // to.
        startProgressDialog(null, getString(R.string.ProgressHUD_SendingInProgress));
        networkHandler.postTariffData(getApplicationContext(), tariffs);

    }

    /**
     * Only a ChargeRecordsListFragment may be passed here, because onStop casts the stored
     * fragment to that type.
     */
    public void acquireLock(Fragment lockZoneEntranceFragment) {
        this.lockZoneEntranceFragment = lockZoneEntranceFragment;
        isLockZone = true;
    }

    /**
     * Clears the flag but keeps the fragment reference, which is dropped only in onDestroy.
     */
    public void releaseLock() {
        isLockZone = false;
    }
}
