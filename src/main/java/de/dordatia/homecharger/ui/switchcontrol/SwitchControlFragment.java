/*
 * Shows the T1 and T2 maximum current pickers, preselected from the controller's charge data, and
 * keeps each value label matched to its picker. On every onStart it rebuilds the controls through
 * prepareView, then updates the header in onStateChange. It looks its views up through the
 * activity, so it depends on its own layout already being attached, which holds by onStart.
 * getInstance hands out one shared instance, and onStop clears it, so the next getInstance after a
 * stop builds a new fragment.
 */
package de.dordatia.homecharger.ui.switchcontrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.json.dto.ChargeData;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.utils.DeviceInformation;

public class SwitchControlFragment extends BaseHomeChargerFragment {


    /**
     * Shared instance behind getInstance; onStop sets it back to null.
     */
    private static SwitchControlFragment switchControlFragment;
    public static final String TAG = SwitchControlFragment.class.getSimpleName();


    public static SwitchControlFragment getInstance() {
        if (switchControlFragment == null) {
            switchControlFragment = new SwitchControlFragment();
        }
        return switchControlFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_mode_switchcontrol, container, false);
    }


    @Override
    public void onStart() {
        // prepareView runs on every start, so values changed in the controller while the screen
        // was hidden show up when it returns.
        prepareView();
        onStateChange();
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
        switchControlFragment = null;
    }

    @Override
    public void onStateChange() {
        super.onStateChange();
        showWallboxSubtitleFragmentHeader(getString(R.string.WallboxSettings_DeviceModeSwitch_Header));
    }

    /**
     * Both pickers get the same entries; the activity's save handler turns the chosen index back
     * into a value through that same array.
     */
    private void prepareView() {
        final TextView textviewMaxCurrentLabel_T1 = (TextView) getActivity().findViewById(R.id.tv_switchcontrol_maxampere_t1_label);
        final TextView textviewMaxCurrentLabel_T2 = (TextView) getActivity().findViewById(R.id.tv_switchcontrol_maxampere_t2_label);
        textviewMaxCurrentLabel_T1.setText(getString(R.string.DeviceMode_Switch_T1_MaxCurr) + " (" + getString(R.string.Unit_Ampere) + ")");
        textviewMaxCurrentLabel_T2.setText(getString(R.string.DeviceMode_Switch_T2_MaxCurr) + " (" + getString(R.string.Unit_Ampere) + ")");


        final TextView textviewMaxCurrentValue_T1 = (TextView) getActivity().findViewById(R.id.tv_switchcontrol_maxampere_t1_value);
        final TextView textviewMaxCurrentValue_T2 = (TextView) getActivity().findViewById(R.id.tv_switchcontrol_maxampere_t2_value);
        Button button = (Button) getActivity().findViewById(R.id.btn_switchcontrol_save);
        // The save button's label comes from the controller's state resource, so its text follows
        // the current state.
        button.setText(getResources().getString(StateController.getInstance(false).getStateResource_save_button()));
        final NumberPicker numberPicker_max_current_t1 = (NumberPicker) getActivity().findViewById(R.id.np_switchcontrol_maxampere_t1_numberpicker);
        final NumberPicker numberPicker_max_current_t2 = (NumberPicker) getActivity().findViewById(R.id.np_switchcontrol_maxampere_t2_numberpicker);
        // When chargeData is null the pickers still get their ranges, but no preselection is made
        // and the value labels keep their layout text.
        ChargeData chargeData = StateController.getInstance(false).getChargeData();
        final String[] displayedValues = DeviceInformation.getMaxChargeValues();
        numberPicker_max_current_t1.setDisplayedValues(displayedValues);
        numberPicker_max_current_t1.setMinValue(0);
        numberPicker_max_current_t1.setMaxValue(displayedValues.length - 1);
        if (chargeData != null) {
            // In permanent save mode the plain maxCurrT1 value is shown; otherwise the tariff
            // value tMaxCurrT1 is used.
            boolean tariffModeActive = !StateController.getInstance(false).isPermamentSaveMode();
            short selection = chargeData.maxCurrT1;

            if (tariffModeActive) {
                selection = chargeData.tMaxCurrT1;
            }
            // Caps the selection at the wallbox maximum. Example: a stored 32 with maxCurrWb 16
            // shows and preselects 16.
            if (selection > StateController.getInstance(false).getGeneralConfiguration().maxCurrWb) {
                selection = (short)StateController.getInstance(false).getGeneralConfiguration().maxCurrWb;
            }
            // Parses each entry and selects the index whose value equals the selection; if no
            // entry matches, the picker keeps its current index while the label still shows the
            // selection.
            for (int i = 0; i < displayedValues.length; i++) {
                if (selection == Short.valueOf(displayedValues[i])) {
                    numberPicker_max_current_t1.setValue(i);
                }
            }
            textviewMaxCurrentValue_T1.setText(String.valueOf(selection));
        }
        numberPicker_max_current_t2.setDisplayedValues(displayedValues);
        numberPicker_max_current_t2.setMinValue(0);
        numberPicker_max_current_t2.setMaxValue(displayedValues.length - 1);
        // Applies the same steps for T2 as for T1, using maxCurrT2 or tMaxCurrT2 and the same
        // maxCurrWb cap.
        if (chargeData != null) {
            boolean tariffModeActive = !StateController.getInstance(false).isPermamentSaveMode();
            short selection = chargeData.maxCurrT2;

            if (tariffModeActive) {
                selection = chargeData.tMaxCurrT2;
            }
            if (selection > StateController.getInstance(false).getGeneralConfiguration().maxCurrWb) {
                selection = (short)StateController.getInstance(false).getGeneralConfiguration().maxCurrWb;
            }
            for (int i = 0; i < displayedValues.length; i++) {
                if (selection == Short.valueOf(displayedValues[i])) {
                    numberPicker_max_current_t2.setValue(i);
                }
            }
            textviewMaxCurrentValue_T2.setText(String.valueOf(selection));
        }

        // The label shows the array entry at the new index, so it always matches what the picker
        // displays.
        numberPicker_max_current_t1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                textviewMaxCurrentValue_T1.setText(displayedValues[newVal]);
            }
        });

        numberPicker_max_current_t2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                textviewMaxCurrentValue_T2.setText(displayedValues[newVal]);
            }
        });
    }


}
