/*
 * Shows the energy manager settings, with pickers for battery capacity, energy demand and maximum
 * charging time plus the excess energy switch. On each onStart these are filled from the state
 * controller's general configuration and charge data. Listeners keep the value text views in step
 * with the pickers and cap the demand at the chosen capacity. While excess charging is on, they
 * grey out and lock the demand and time rows. The activity reads these same pickers when saving,
 * so what is shown here is what gets sent.
 */
package de.dordatia.homecharger.ui.energymanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.json.dto.ChargeData;
import de.dordatia.homecharger.json.dto.GeneralConfiguration;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.dialog.OneButtonDialog;
import de.dordatia.homecharger.utils.ConvertUnitsUtil;

public class EnergyManagerFragment extends BaseHomeChargerFragment {

    public static final String TAG = EnergyManagerFragment.class.getSimpleName();

    /**
     * Current hours and minutes of the time pickers, kept so the shared listener can rebuild the
     * text when only one of the two changes.
     */
    private int maxChargingTime_hours = 0;
    private int maxChargingTime_minutes = 0;

    public EnergyManagerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // we have to reset
        maxChargingTime_hours = 0;
        maxChargingTime_minutes = 0;

        // The view is only inflated here; it is filled in onStart, once findViewById on the
        // activity can reach it.
        View rootView = inflater.inflate(R.layout.fragment_mode_energymanager, container, false);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // prepareView runs on every start, so returning to the screen reloads the values from the
        // controller and drops unsaved picker changes.
        prepareView();
        onStateChange();
    }

    @Override
    public void onStateChange() {
        super.onStateChange();
        // The subtitle header is refreshed on every state change as well as on start.
        showWallboxSubtitleFragmentHeader(getString(R.string.WallboxSettings_DeviceModeEnergyManager_Header));
    }

    private void prepareView() {
        TextView tv_btcapacity_label = (TextView) getActivity().findViewById(R.id.tv_energymanager_batterycapacity_label);
        TextView tv_energydemand_label = (TextView) getActivity().findViewById(R.id.tv_energymanager_energydemand_label);
        TextView tv_maxchargingtime_label = (TextView) getActivity().findViewById(R.id.tv_energymanager_maxchargingtime_label);

        tv_btcapacity_label.setText(getString(R.string.DeviceMode_HomeManager_BatteryCapacity) + " (" + getString(R.string.Unit_kWh) + ")");
        tv_energydemand_label.setText(getString(R.string.DeviceMode_HomeManager_EnergyDemand) + " (" + getString(R.string.Unit_kWh) + ")");
        tv_maxchargingtime_label.setText(getString(R.string.DeviceMode_HomeManager_MaxChargingTime) + " (" + getString(R.string.DeviceMode_HomeManager_MaxChargingTime_Unit) + ")");

        Button btn_save = (Button) getActivity().findViewById(R.id.btn_energymanager_save);
        btn_save.setText(getResources().getString(StateController.getInstance(false).getStateResource_save_button()));

        // conf is used without a null check below, so a general configuration must be loaded
        // before this screen starts. chargeData may be null, in which case the demand, time and
        // switch keep their current values.
        GeneralConfiguration conf = StateController.getInstance(false).getGeneralConfiguration();
        ChargeData chargeData = StateController.getInstance(false).getChargeData();

        NumberPicker numberPicker_capacity = (NumberPicker) getActivity().findViewById(R.id.np_energymanager_batterycapacity_numberpicker);
        final NumberPicker numberPicker_demand = (NumberPicker) getActivity().findViewById(R.id.np_energymanager_energydemand_numberpicker);
        NumberPicker numberPicker_hours = (NumberPicker) getActivity().findViewById(R.id.np_energymanager_maxchargingtime_picker_hours);
        NumberPicker numberPicker_minutes = (NumberPicker) getActivity().findViewById(R.id.np_energymanager_maxchargingtime_picker_minutes);
        // Capacity is picked in whole kWh from 3 to 150.
        numberPicker_capacity.setMinValue(3);
        numberPicker_capacity.setMaxValue(150);
        // The integer division for the demand maximum drops the remainder, e.g. 40500 Wh gives 40
        // kWh.
        numberPicker_demand.setMinValue(0);
        // max kwh in demand (use kwh, not wh)
        numberPicker_demand.setMaxValue(conf.battery / 1000);
        numberPicker_hours.setMinValue(0);
        // Hours 0-99 and minutes 0-59 bound the charging time that the activity packs into a
        // short.
        numberPicker_hours.setMaxValue(99);
        numberPicker_minutes.setMinValue(0);
        numberPicker_minutes.setMaxValue(59);

        final TextView tv_btcapacity_value = (TextView) getActivity().findViewById(R.id.tv_energymanager_batterycapacity_value);
        final TextView tv_energydemand_value = (TextView) getActivity().findViewById(R.id.tv_energymanager_energydemand_value);
        final TextView tv_maxchargingtime_value = (TextView) getActivity().findViewById(R.id.tv_energymanager_maxchargingtime_value);

        numberPicker_capacity.setValue(ConvertUnitsUtil.convertWHToKWH(conf.battery));
        tv_btcapacity_value.setText(String.valueOf(ConvertUnitsUtil.convertWHToKWH(conf.battery)));

        if (chargeData != null) {
            numberPicker_demand.setValue(ConvertUnitsUtil.convertWHToKWH(chargeData.nrgDemand));
            tv_energydemand_value.setText(String.valueOf(ConvertUnitsUtil.convertWHToKWH(chargeData.nrgDemand)));

            // emTime is in minutes: 135 gives 2 hours and 15 minutes, shown as 02:15.
            int hours = chargeData.emTime / 60;
            int minutes = chargeData.emTime - (hours * 60);
            String hoursPrefix = (hours < 10) ? "0" : "";
            String minutesPrefix = (minutes < 10) ? "0" : "";
            
            // The fields must match the pickers, or the next change to a single picker would show
            // a stale value for the other half.
            this.maxChargingTime_hours = hours;
            this.maxChargingTime_minutes = minutes;

            numberPicker_hours.setValue(hours);
            numberPicker_minutes.setValue(minutes);
            tv_maxchargingtime_value.setText(hoursPrefix + hours + ":" + minutesPrefix + minutes);
        }

        numberPicker_capacity.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                tv_btcapacity_value.setText(String.valueOf(newVal));
                // Lowering the capacity lowers the demand maximum, and NumberPicker clamps a value
                // above the new maximum. So the demand text is rewritten from the picker
                // afterwards: demand 50 with capacity 40 leaves a demand of 40.
                numberPicker_demand.setMaxValue(newVal);
                tv_energydemand_value.setText(String.valueOf(numberPicker_demand.getValue()));
            }
        });

        numberPicker_demand.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                tv_energydemand_value.setText(String.valueOf(newVal));
            }
        });
        
        // One listener serves both time pickers and tells them apart by view id.
        NumberPicker.OnValueChangeListener maxChargingTimeListener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (picker.getId() == R.id.np_energymanager_maxchargingtime_picker_hours) {
					maxChargingTime_hours = newVal;
				} else if (picker.getId() == R.id.np_energymanager_maxchargingtime_picker_minutes) {
					maxChargingTime_minutes = newVal;					
				}
            	tv_maxchargingtime_value.setText(getMaxChargingTimeString());
			}
		};

        numberPicker_hours.setOnValueChangedListener(maxChargingTimeListener);
        numberPicker_minutes.setOnValueChangedListener(maxChargingTimeListener);

        final Switch switch_excess = (Switch) getActivity().findViewById(R.id.tbt_energymanager_excessnrg_value);
        // The listener of an earlier start is taken off first, so loading a stored "on" state
        // does not pop up the excess warning.
        switch_excess.setOnCheckedChangeListener(null);
        if (chargeData != null) {
            // setChecked fires nothing here because the listener is detached, so
            // toggleExcessButton is called directly to apply the loaded state.
            switch_excess.setChecked(chargeData.excessNrg);
            toggleExcessButton(chargeData.excessNrg);
        }

        // After loading, only user changes reach this listener. Switching on also shows an
        // attention dialog; switching off only re-enables the rows.
        switch_excess.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleExcessButton(isChecked);
                if (isChecked) {
                    OneButtonDialog.createDialog(getString(R.string.AlertView_AttentionTitle), getString(R.string.ExcessCharging_Message)).show(getFragmentManager());
                }
            }
        });

    }
    
    /**
     * Formats the stored fields as hh:mm with leading zeros, e.g. 5 and 7 give 05:07; hours up to
     * 99 keep two digits.
     */
    private String getMaxChargingTimeString() {
        String hoursPrefix = (maxChargingTime_hours < 10) ? "0" : "";
        String minutesPrefix = (maxChargingTime_minutes < 10) ? "0" : "";
        return hoursPrefix + maxChargingTime_hours + ":" + minutesPrefix + maxChargingTime_minutes;
    }

    /**
     * Sets the state of the max charging time and energy demand buttons. If excess is on,
     * their number pickers are hidden, the buttons are disabled and their text is grey.
     * 
     * @param isExcessOn flag, when set, button will be toggled to excess mode.
     */
    private void toggleExcessButton(boolean isExcessOn) {

        RelativeLayout otherButton = (RelativeLayout) getActivity().findViewById(R.id.rl_energymanager_maxchargingtime);
        View otherNumberPickerView = getActivity().findViewById(R.id.rl_energymanager_maxchargingtime_numberpicker);

        RelativeLayout otherButton2 = (RelativeLayout) getActivity().findViewById(R.id.rl_energymanager_energydemand);
        View otherNumberPickerView2 = getActivity().findViewById(R.id.rl_energymanager_energydemand_numberpicker);

        // Open pickers are hidden only when excess goes on; turning excess off leaves them closed.
        if (isExcessOn && otherNumberPickerView.getVisibility() == View.VISIBLE)  {
            otherNumberPickerView.setVisibility(View.GONE);
        }
        if (isExcessOn && otherNumberPickerView2.getVisibility() == View.VISIBLE)  {
            otherNumberPickerView2.setVisibility(View.GONE);
        }

        // Disabled rows no longer fire their click handler, so the pickers cannot be reopened
        // while excess is on.
        otherButton.setEnabled(!isExcessOn);
        otherButton2.setEnabled(!isExcessOn);

        // change text color of the button's text views.
        for (int i = 0; i < otherButton.getChildCount(); i++) {
            View v = otherButton.getChildAt(i);

            // Only direct TextView children are recoloured; nested views keep their colour.
            if (v instanceof TextView) {
                if (isExcessOn) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.text_deactivated));
                } else {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.text_black));
                }
            }
        }
        // change text color of the button's text views.
        for (int i = 0; i < otherButton2.getChildCount(); i++) {
            View v = otherButton2.getChildAt(i);

            if (v instanceof TextView) {
                if (isExcessOn) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.text_deactivated));
                } else {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.text_black));
                }
            }
        }
    }
}
