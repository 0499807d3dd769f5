/*
 * Shows the vehicle management screen for the current wallbox: two editable cost values, a daily
 * reminder switch, an activation switch, and rows that open the mileage, external charge and fuel
 * record screens. On each resume, onStateChange loads the highest mileage reading and record ages
 * for the wallbox device key and fills the sublabels. initializeView then loads both cost values
 * from the general configuration and wires up the cost fields. Leaving a cost field or pressing
 * its editor action opens a confirm dialog: Yes parses and reformats the input and passes an
 * integer price to ECarActivity, while No restores the stored value. The alertDialog and
 * ignoreFocusChanged fields are shared by all these listeners, so at most one dialog is tracked
 * and a focus loss caused by a dialog button opens no new one. The activation switch persists its
 * state on the wallbox entity and enables or disables the whole content tree, keeping the charge
 * and fuel controls disabled while no mileage reading exists.
 */
package de.dordatia.homecharger.ui.ecar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import de.dordatia.homecharger.PreferencesManager;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.ExtChargeRecordsDao;
import de.dordatia.homecharger.db.dao.KmReadingsDao;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.json.dto.GeneralConfiguration;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.util.DecimalDigitsInputFilter;
import de.dordatia.homecharger.utils.ConvertUnitsUtil;
import de.dordatia.homecharger.utils.LocaleUnitsUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

/**
 * Serves as the click listener for the navigation buttons and rows and as the checked-change
 * listener for both switches; onClick and onCheckedChanged dispatch on the view id.
 */
public class ECarFragment extends BaseHomeChargerFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public static final String TAG = ECarFragment.class.getSimpleName();

    /**
     * Highest stored mileage reading, or -1 after onStateChange found none; changeLayoutState
     * reads it to keep the charge and fuel controls disabled. It stays 0 until the first
     * onStateChange.
     */
    private int highestMileageVal = 0;
    /**
     * Date stored with the highest reading, reset to 0 together with highestMileageVal when no
     * reading exists.
     */
    private long lastMileageDate = 0;

    private EditText mMyVehicleCosts;
    private EditText mOldVehicleCosts;
    private Switch mDailyReminderSwitcher;
    private Switch mActivationSwitcher;
    /**
     * Set to true by either dialog button just before focus moves to ll_settings, so the resulting
     * focus loss opens no second dialog; reset when a cost field gains focus again.
     */
    private boolean ignoreFocusChanged = false;

    // this is provided in order to ensure that no double alert dialog will be shown
    private AlertDialog alertDialog;

    /**
     * Each call builds a new fragment with no arguments attached.
     */
    public static ECarFragment getInstance() {
        return new ECarFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ecar, container, false);

        setHasOptionsMenu(true);

        final View myCarBtn = rootView.findViewById(R.id.ecar_mycar_btn);
        final View mileageBtn = rootView.findViewById(R.id.ecar_distance_mileage_show_overview_btn);
        final View mileageChargingBtn = rootView.findViewById(R.id.ecar_charge_external_show_overview_btn);
        final View phevBtn = rootView.findViewById(R.id.btn_ecar_fuel_phev_overview);
        final View phevLayout = rootView.findViewById(R.id.rl_ecar_fuel_phev);
        final View externalchargeLayout = rootView.findViewById(R.id.rl_ecar_externalcharge_external);
        final View mileageLayout = rootView.findViewById(R.id.rl_ecar_distance_mileage);

        // register listeners
        myCarBtn.setOnClickListener(this);
        mileageBtn.setOnClickListener(this);
        mileageChargingBtn.setOnClickListener(this);
        phevBtn.setOnClickListener(this);
        // The whole row layouts are clickable as well: onClick sends them to the add-record
        // screens, while the buttons open the overview lists.
        phevLayout.setOnClickListener(this);
        externalchargeLayout.setOnClickListener(this);
        mileageLayout.setOnClickListener(this);

        // Currency symbol for the device locale, inserted into the unit labels of both cost
        // fields.
        String symb = LocaleUnitsUtil.getLocalCurrencySymbol(getActivity());
        ((TextView) rootView.findViewById(R.id.tv_ecar_oldvehicle_label_measure)).setText(getString(R.string.Unit_Average, symb));
        ((TextView) rootView.findViewById(R.id.tv_ecar_mycar_costs_label_unit)).setText("(" + getString(R.string.Unit_Monetary, symb) + ")");
        mMyVehicleCosts = (EditText) rootView.findViewById(R.id.et_ecar_mycar_costs_value);
        mOldVehicleCosts = (EditText) rootView.findViewById(R.id.et_ecar_oldvehicle_value);

        mDailyReminderSwitcher = ((Switch) rootView.findViewById(R.id.tbt_ecar_reminder_value));

        // Both switch listeners are attached here, before onViewCreated calls setChecked, so those
        // initial setChecked calls reach onCheckedChanged whenever they change a switch's state.
        mDailyReminderSwitcher.setOnCheckedChangeListener(this);

        mActivationSwitcher = ((Switch) rootView.findViewById(R.id.tbt_ecar_activate));

        mActivationSwitcher.setOnCheckedChangeListener(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getWallbox() is dereferenced directly, so a wallbox entity must already be loaded in
        // StateController when the view is created.
        boolean isChecked = StateController.getInstance(false).getWallbox().vehicleManagementEnabled;

        // If this changes the switch, onCheckedChanged writes the same value back through
        // WallboxDao and applies it to the content layout.
        mActivationSwitcher.setChecked(isChecked);

        // Engage Daily Reminder based on current preference state
        boolean dailyReminderEnabled = PreferencesManager.getInstance().getDailyReminder();

        mDailyReminderSwitcher.setChecked(dailyReminderEnabled);

    }

    @Override
    public boolean onBackPressed() {
        Activity activity = getActivity();

        // Back closes the whole host activity instead of returning to an earlier fragment, and the
        // method reports the press as handled by returning true.
        activity.finish();

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onStateChange runs first, so the sublabels and enabled state reflect current data before
        // the cost fields are rebound.
        onStateChange();

        initializeView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initializeView() {
        // Looked up through the activity, not the fragment view; these rows are the tap targets
        // that move focus into the cost fields.
        LinearLayout oldVehicleCosts = (LinearLayout) getActivity().findViewById(R.id.rl_ecar_oldvehicle_costs);
        LinearLayout myVehicleCosts = (LinearLayout) getActivity().findViewById(R.id.rl_ecar_mycar_costs);

        // enforce reloading the dialog
        if (this.alertDialog != null) {
            this.alertDialog = null;
        }

        // display costs from general configuration
        GeneralConfiguration configuration = StateController.getInstance(false).getGeneralConfiguration();
        // With no general configuration loaded, both fields keep whatever text they already show.
        if (configuration != null) {
            mOldVehicleCosts.setText(ConvertUnitsUtil.convertIntToDecimalPrice(configuration.oldVehCosts));
            mMyVehicleCosts.setText(ConvertUnitsUtil.convertIntToDecimalPrice(configuration.fixedVehCosts));
        }

        // digits filter
        mMyVehicleCosts.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3, 2)});
        // setFilters replaces any filters set in the layout, so both fields end up with this one
        // filter configuration.
        mOldVehicleCosts.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3, 2)});

        // Losing focus is the main trigger for confirming a new cost. The two guards ensure that
        // only a focus loss caused by the user opens a dialog, never one caused by a dialog button
        // or while a dialog is tracked.
        mMyVehicleCosts.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // focus was lost
                    // create alert dialog on lost focus
                    // return here if an alert dialog is already shown
                    if (alertDialog != null) return;
                    // return here if the focus loss came from the alert dialog
                    if (ignoreFocusChanged) return;
                    // display alert
                    alertDialog = getDialogForMyVehicleCosts();
                    alertDialog.show();
                } else {
                    // focus was gained
                    // set default for return from focus loss
                    ignoreFocusChanged = false;
                }
            }
        });

        // The keyboard action confirms in the same way as a focus loss, but skips the
        // ignoreFocusChanged check. Returning true consumes the action, so the default editor
        // handling does not run.
        mMyVehicleCosts.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // return here if an alert dialog is already shown
                if (alertDialog != null) return true;

                alertDialog = getDialogForMyVehicleCosts();
                alertDialog.show();
                return true;
            }
        });

        // Mirrors the listener on mMyVehicleCosts, but opens the dialog for the old-vehicle value.
        mOldVehicleCosts.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // focus was lost
                    // create alert dialog on lost focus
                    // return here if an alert dialog is already shown
                    if (alertDialog != null) return;
                    // return here if the focus loss came from the alert dialog
                    if (ignoreFocusChanged) return;
                    // display alert
                    alertDialog = getDialogForOldVehicleCosts();
                    alertDialog.show();
                } else {
                    // focus was gained
                    // set default for return from focus loss
                    ignoreFocusChanged = false;
                }
            }
        });

        mOldVehicleCosts.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // return here if an alert dialog is already shown
                if (alertDialog != null) return true;

                alertDialog = getDialogForOldVehicleCosts();
                alertDialog.show();
                return true;
            }
        });

        // Tapping the row focuses its field and asks for the soft keyboard; the later focus loss
        // then drives the confirmation.
        oldVehicleCosts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOldVehicleCosts.requestFocus();
                InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(getView(),InputMethodManager.SHOW_IMPLICIT);
            }
        });

        myVehicleCosts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMyVehicleCosts.requestFocus();
                InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(getView(),InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    // return the alert dialog for old vehicle costs
    private AlertDialog getDialogForOldVehicleCosts() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog is not cancelable, so it ends only through Yes or No. Both buttons reset
        // alertDialog to null; without that, the guards in the field listeners would block every
        // later dialog.
        builder.setCancelable(false);
        builder.setTitle(R.string.AlertView_ConfirmAlert_Title);
        builder.setMessage(R.string.AlertView_ConfirmAlert_Message);
        builder.setPositiveButton(R.string.AlertView_Yes_Button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // set that next focus lost was from this
                ignoreFocusChanged = true;
                // the field gives up the focus now, so the flag covers only this focus loss
                getActivity().findViewById(R.id.ll_settings).requestFocus();

                // re format
                DecimalFormat numFormat = ((DecimalFormat) NumberFormat.getInstance());
                DecimalFormatSymbols symbols = numFormat.getDecimalFormatSymbols();
                // Two fraction digits in the default locale's number format: 12.5 is shown as
                // 12.50, or as 12,50 where the locale uses a comma.
                numFormat.setMinimumFractionDigits(2);
                numFormat.setMaximumFractionDigits(2);
                numFormat.setDecimalSeparatorAlwaysShown(true);
                symbols.setDecimalSeparator(',');

                // The raw text may contain either a comma or a point, depending on how it was
                // typed.
                String inputVal = mOldVehicleCosts.getText().toString();

                // remove leading zeros
                inputVal = inputVal.replaceFirst("^0+(?!$)", "");

                // convert comma to point
                inputVal = inputVal.replace(',', '.');

                // Traced through the steps above: "007,5" loses its leading zeros to become "7,5",
                // then "7.5". "0,5" becomes ",5", then ".5", and this step makes it "0.5". An
                // empty field becomes "0". The lookahead in the regex keeps a lone "0" from being
                // stripped to nothing.
                if (inputVal.isEmpty() || inputVal.charAt(0) == '.') {
                    inputVal = "0" + inputVal;
                }

                // Text that is still not a valid number after these steps makes parseDouble throw
                // NumberFormatException.
                Double val = Double.parseDouble(inputVal);

                // The price is sent in thousandths, rounded to the nearest: 12.5 becomes 12500.
                int value = ConvertUnitsUtil.convertDecimalToIntPrice(val);
                String formatted = numFormat.format(val);

                // The field shows the normalised value first. In the next call, the true argument
                // marks the value for sendVehicleCostsToWallbox as the old-vehicle cost; the
                // my-vehicle dialog passes false.
                mOldVehicleCosts.setText(formatted);

                ((ECarActivity) getActivity()).sendVehicleCostsToWallbox(value, true);

                dialog.dismiss();

                // Cleared so the next focus loss or editor action can open a new dialog.
                alertDialog = null;

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                try {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (NullPointerException e) {
                    // might occur if we leave the activity immediately
                }
            }
        });
        // Declining sends nothing to the wallbox and restores the field text from the stored
        // configuration.
        builder.setNegativeButton(R.string.AlertView_No_Button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                alertDialog = null;

                // Set before the focus move below, so the focus loss it causes is ignored by the
                // field listener.
                ignoreFocusChanged = true;
                // display old value
                getActivity().findViewById(R.id.ll_settings).requestFocus();
                if (StateController.getInstance(false).getGeneralConfiguration() != null) {
                    mOldVehicleCosts.setText(ConvertUnitsUtil.convertIntToDecimalPrice(StateController.getInstance(false).getGeneralConfiguration().oldVehCosts));
                } else {
                    // Fallback text when no configuration is loaded; it always uses a comma
                    // separator, whatever the locale.
                    mOldVehicleCosts.setText("0,00");
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                try {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (NullPointerException e) {
                    // might occur if we leave the activity immediately
                }

            }
        });

        return builder.create();

    }

    @Override
    public void onStateChange() {
        // Device key of the current wallbox; every record lookup below is scoped to it.
        String deviceKey = StateController.getInstance(false).getWallboxDeviceKey();

        // Determine and save highest kilometerage for future usage
        KmReadingsDao.Entity maxMileageDBinfo = KmReadingsDao.loadHighestMileageEntity(getActivity(), deviceKey);

        if (maxMileageDBinfo != null) {
            // These values are refreshed even while the fragment is hidden, so highestMileageVal
            // is current whenever changeLayoutState reads it later. For display the reading is
            // divided by 10 and floored: 12345 appears as "1,234" (grouped by locale) followed by
            // the distance unit, and -1 appears as "-".
            this.highestMileageVal = maxMileageDBinfo.reading.kmRead;
            this.lastMileageDate = maxMileageDBinfo.reading.date;
        } else {
            // In case of no record, set values to default
            this.highestMileageVal = -1;
            this.lastMileageDate = 0;
        }

        // only perform if the fragment is visible
        if (!this.isVisible()) {
            return;
        }

        super.onStateChange();

        showWallboxSubtitleFragmentHeader(getString(R.string.VehicleManagement_HeaderLabel));

        // update sublabels
        TextView mileageVal = (TextView) getActivity().findViewById(R.id.tv_ecar_distance_mileage_value);
        TextView extChargeDaysLabel = (TextView) getActivity().findViewById(R.id.tv_ecar_externalcharge_external_sublabel);
        TextView fuelPhevDaysLabel = (TextView) getActivity().findViewById(R.id.tv_ecar_fuel_phev_sublabel);

        // Overview button and Fuel data
        Button fuelPhevOverview = (Button) getActivity().findViewById(R.id.btn_ecar_fuel_phev_overview);
        TextView fuelPhevHeader = (TextView) getActivity().findViewById(R.id.tv_ecar_fuel_phev_header);
        RelativeLayout fuelPhevLayout = (RelativeLayout) getActivity().findViewById(R.id.rl_ecar_fuel_phev);
        // Type 1 hides the fuel section; any other value shows it, labelled with the age of the
        // latest fuel record.
        int vehicleType = StateController.getInstance(false).getWallbox().vehicleType;
        if (vehicleType == 1) {
            // We are dealing with pure electric cars
            fuelPhevOverview.setVisibility(View.GONE);
            fuelPhevHeader.setVisibility(View.GONE);
            fuelPhevLayout.setVisibility(View.GONE);
        } else {
            // We are dealing with fuel and hybrid vehicles
            long mostRecentRecord = ExtChargeRecordsDao.loadFuelDataInDays(deviceKey);
            // The day count maps to the label as follows: -1 gives "-", 0 the today text, 1 the
            // singular text, and any other count the plural text, so 5 fills the plural text with
            // "5".
            String lastRecordDaysOld;
            if (mostRecentRecord == -1) {
                lastRecordDaysOld = "-";
            } else if (mostRecentRecord == 0) {
                lastRecordDaysOld = getString(R.string.VehicleManagement_CellValue_SinceDays_Today);
            } else if (mostRecentRecord == 1) {
                lastRecordDaysOld = getString(R.string.VehicleManagement_CellValue_SinceDays_Single, String.valueOf(mostRecentRecord));
            } else {
                lastRecordDaysOld = getString(R.string.VehicleManagement_CellValue_SinceDays_Plural, String.valueOf(mostRecentRecord));
            }
            fuelPhevDaysLabel.setText(lastRecordDaysOld);
            fuelPhevOverview.setVisibility(View.VISIBLE);
            fuelPhevHeader.setVisibility(View.VISIBLE);
            fuelPhevLayout.setVisibility(View.VISIBLE);
        }

        // Mileage Records
        if (highestMileageVal == -1)
            mileageVal.setText("-");
        else
            // Divide by 10 and round down before displaying
            mileageVal.setText(String.format("%,d %s", (int) Math.floor(highestMileageVal / 10f), getString(R.string.Unit_Distance)));

        // Charge data
        long numDays = ExtChargeRecordsDao.loadChargeDataInDays(deviceKey);
        // Same day-count mapping as the fuel section, except that numDays is passed to getString
        // as a long rather than as a string.
        String chargeSublabel;

        if (numDays == -1) {
            chargeSublabel = "-";
        } else if (numDays == 0) {
            chargeSublabel = getString(R.string.VehicleManagement_CellValue_SinceDays_Today);
        } else if (numDays == 1) {
            chargeSublabel = getString(R.string.VehicleManagement_CellValue_SinceDays_Single, numDays);
        } else {
            chargeSublabel = getString(R.string.VehicleManagement_CellValue_SinceDays_Plural, numDays);
        }

        extChargeDaysLabel.setText(chargeSublabel);

        // Read again from the wallbox entity, so the enabled state follows what the activation
        // switch last stored.
        boolean enabled = StateController.getInstance(false).getWallbox().vehicleManagementEnabled;

        // Found through the fragment view; the whole content subtree is enabled or disabled in one
        // recursive pass.
        final ViewGroup myView = (ViewGroup) getView().findViewById(R.id.rl_ecar_content);

        changeLayoutState(myView, enabled);
    }

    // return the alert dialog for my vehicle costs
    private AlertDialog getDialogForMyVehicleCosts() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Same flow as the old-vehicle dialog, but for the fixed cost of the current vehicle.
        // Because the dialog is not cancelable, only its two buttons clear alertDialog.
        builder.setCancelable(false);
        builder.setTitle(R.string.AlertView_ConfirmAlert_Title);
        builder.setMessage(R.string.AlertView_ConfirmAlert_Message);
        builder.setPositiveButton(R.string.AlertView_Yes_Button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set source of next focus loss to alert dialog
                ignoreFocusChanged = true;
                // the field gives up the focus now, so the flag covers only this focus loss
                getActivity().findViewById(R.id.ll_settings).requestFocus();

                // re format
                DecimalFormat numFormat = ((DecimalFormat) NumberFormat.getInstance());
                DecimalFormatSymbols symbols = numFormat.getDecimalFormatSymbols();
                numFormat.setMinimumFractionDigits(2);
                numFormat.setMaximumFractionDigits(2);
                numFormat.setDecimalSeparatorAlwaysShown(true);
                symbols.setDecimalSeparator(',');

                String inputVal = mMyVehicleCosts.getText().toString();

                // remove leading zeros
                inputVal = inputVal.replaceFirst("^0+(?!$)", "");

                // convert comma to point
                inputVal = inputVal.replace(',', '.');

                if (inputVal.isEmpty() || inputVal.charAt(0) == '.') {
                    inputVal = "0" + inputVal;
                }

                Double val = Double.parseDouble(inputVal);

                // display formatted value
                String formatted = numFormat.format(val);
                mMyVehicleCosts.setText(formatted);

                // thousandths, rounded to the nearest
                int valueInt = ConvertUnitsUtil.convertDecimalToIntPrice(val);

                // send value to wallbox
                ((ECarActivity) getActivity()).sendVehicleCostsToWallbox(valueInt, false);

                dialog.dismiss();
                alertDialog = null;

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                try {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (NullPointerException e) {
                    // might occur if we leave the activity immediately
                }
            }
        });
        builder.setNegativeButton(R.string.AlertView_No_Button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                alertDialog = null;

                // set source of next focus loss to alert dialog
                ignoreFocusChanged = true;

                // display old value
                getActivity().findViewById(R.id.ll_settings).requestFocus();
                if (StateController.getInstance(false).getGeneralConfiguration() != null) {
                    mMyVehicleCosts.setText(ConvertUnitsUtil.convertIntToDecimalPrice(StateController.getInstance(false).getGeneralConfiguration().fixedVehCosts));
                } else {
                    mMyVehicleCosts.setText("0,00");
                }

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                try {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (NullPointerException e) {
                    // might occur if we leave the activity immediately
                }
            }
        });

        return builder.create();
    }

    // interface OnClickListener [START]

    @Override
    public void onClick(final View v) {
        // avoid multiple clicks on button
        v.setEnabled(false);
        // The clicked view is re-enabled after 1000 ms, so further taps on it within that second
        // are dropped.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, 1000);

        // Navigation needs ECarActivity; under any other host, a click does nothing beyond the
        // temporary disable above.
        if(!(getActivity() instanceof ECarActivity)) {
            return;
        }

        // while a cost field is focused, a click only clears its focus
        if (mMyVehicleCosts.hasFocus()) {
            // Clearing focus fires the field's focus listener, which opens the confirm dialog
            // unless a dialog is tracked or the focus loss came from a dialog button. The click
            // itself does not navigate.
            mMyVehicleCosts.clearFocus();
            return;
        } else if (mOldVehicleCosts.hasFocus()) {
            mOldVehicleCosts.clearFocus();
            return;
        }

        ECarActivity activity = (ECarActivity) getActivity();

        // The overview buttons open the list screens. The row layouts open the add screens with a
        // null first argument; the charge form receives true from the external-charge row and
        // false from the fuel row.
        switch (v.getId()) {
            case R.id.ecar_distance_mileage_show_overview_btn:
                activity.showKilometerReadingsListFragment();
                break;

            case R.id.ecar_mycar_btn:
                activity.showVehicleConceptFragment();
                break;

            case R.id.ecar_charge_external_show_overview_btn:
                activity.showExternalChargeRecordsListFragment();
                break;

            case R.id.btn_ecar_fuel_phev_overview:
                activity.showFuelPHEVRecordsListFragment();
                break;

            case R.id.rl_ecar_fuel_phev:
                activity.showAddExternalChargeFragment(null, false);
                break;

            case R.id.rl_ecar_externalcharge_external:
                activity.showAddExternalChargeFragment(null, true);
                break;

            case R.id.rl_ecar_distance_mileage:
                activity.showAddMileageFragment(null);
                break;

            default:
                break;
        }
    }

    // OnClickListener [END]

    /**
     * Change the activation state of all buttons.
     *
     * @param viewGroup the viewgroup that specifies the root UI element
     * @param enable    the state to change to (true, false)
     */
    private void changeLayoutState(ViewGroup viewGroup, boolean enable) {
        // Only leaf views get an alpha change (1.0 when enabled, 0.5 when not); groups are only
        // enabled or disabled and then recursed into.
        viewGroup.setEnabled(enable);

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);

            // When enabling with no mileage reading, the charge and fuel controls are forced
            // disabled and skipped. When disabling, the test stops at the enable check before
            // disableChargeLayouts runs, so everything is disabled.
            if (enable && this.highestMileageVal == -1 && disableChargeLayouts(view))
                continue;

            if (view instanceof ViewGroup) {
                changeLayoutState((ViewGroup) view, enable);
            } else {
                view.setEnabled(enable);
                // make field transparent if not active
                view.setAlpha(enable ? 1.0f : 0.5f);
            }
        }
    }

    /**
     * Returns true only for the two charge and fuel overview buttons and their row layouts, after
     * disabling them. Buttons are disabled and dimmed directly, while rows go through
     * changeLayoutState with false, which dims their leaf views.
     */
    private boolean disableChargeLayouts(View view) {
        switch (view.getId()) {
            case R.id.ecar_charge_external_show_overview_btn:
            case R.id.btn_ecar_fuel_phev_overview:
                view.setEnabled(false);
                view.setAlpha(0.5f);
                return true;

            case R.id.rl_ecar_fuel_phev:
            case R.id.rl_ecar_externalcharge_external:
                // The cast requires both row ids to belong to ViewGroups in the layout.
                changeLayoutState((ViewGroup) view, false);
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.tbt_ecar_activate:
                // Changes the wallbox entity held by StateController, so a later onStateChange
                // reads the new value; the same entity is then persisted.
                WallboxDao.Entity wallbox = StateController.getInstance(false).getWallbox();
                wallbox.vehicleManagementEnabled = isChecked;

                WallboxDao wbx = new WallboxDao(getActivity());
                wbx.persistData(wallbox);
                // The cast requires rl_ecar_content to be a LinearLayout, whereas onStateChange
                // only treats it as a ViewGroup.
                ViewGroup myView = (LinearLayout) getView().findViewById(R.id.rl_ecar_content);
                changeLayoutState(myView, isChecked);
                break;
            case R.id.tbt_ecar_reminder_value:

                // Update state in Shared Preferences
                PreferencesManager.getInstance().setDailyReminder(isChecked);
                break;
        }
    }
}
