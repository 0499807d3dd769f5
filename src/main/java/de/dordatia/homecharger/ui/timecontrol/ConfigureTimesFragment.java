/*
 * Edits one tariff window of the charger schedule: a start time, an end time and a maximum
 * current, chosen with two TimePickers and a NumberPicker that open one at a time below their
 * rows. On start it fills the pickers and value labels from the ChargeData held by
 * StateController. It picks the temporary or permanent fields by the save mode, and swaps start
 * and end when the second tariff is edited. Every picker change sets valueChanged, so a back press
 * raises a CloseWarningDialog until changesPersisted clears the flag. setTariffType must run
 * before the fragment starts, and TimeControlActivity reads the pickers directly from the layout
 * to build what it saves.
 */
package de.dordatia.homecharger.ui.timecontrol;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.json.dto.ChargeData;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.settings.CloseWarningDialog;
import de.dordatia.homecharger.utils.DateTimeUtil;
import de.dordatia.homecharger.utils.DeviceInformation;

import java.util.Calendar;
import java.util.Locale;

public class ConfigureTimesFragment extends BaseHomeChargerFragment implements View.OnClickListener {
    public static final String TAG = ConfigureTimesFragment.class.getSimpleName();

    /**
     * Single instance shared with TimeControlActivity, which reads mainTariff and calls
     * changesPersisted through getInstance(). It is cleared in onDestroy, so the next
     * getInstance() after that builds a new fragment.
     */
    private static ConfigureTimesFragment configureTimesFragment = null;
    /**
     * True edits T1, which runs from beginT1 to beginT2; false edits T2, which runs from beginT2
     * to beginT1. It is package-private so TimeControlActivity can read it when it builds
     * TariffData.
     */
    boolean mainTariff = false;
    /**
     * Id of the picker now shown, or -1 when all are collapsed; only extendView changes it.
     */
    private int extendedViewId = -1;
    private TimePicker timePickerTo;
    private TimePicker timePickerFrom;
    private NumberPicker numberPickerPower;
    /**
     * Set by each picker listener, and cleared on every new view and by changesPersisted.
     */
    private boolean valueChanged = false;

    public static ConfigureTimesFragment getInstance() {
        if (configureTimesFragment == null) {
            configureTimesFragment = new ConfigureTimesFragment();
        }
        return configureTimesFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated view starts with no pending edits, so the close warning is not shown for
        // edits from an earlier view.
        valueChanged = false;
        View v = inflater.inflate(R.layout.fragment_mode_timecontrol_configuretimes, container, false);
        v.findViewById(R.id.rl_timecontrol_configuretimes_from).setOnClickListener(this);
        v.findViewById(R.id.rl_timecontrol_configuretimes_to).setOnClickListener(this);
        v.findViewById(R.id.rl_timecontrol_configuretimes_power).setOnClickListener(this);
        timePickerTo = v.findViewById(R.id.tp_timecontrol_configuretimes_to_timepicker);
        timePickerFrom = v.findViewById(R.id.tp_timecontrol_configuretimes_from_timepicker);
        numberPickerPower = v.findViewById(R.id.np_timecontrol_configuretimes_power_numberpicker);
        // The content group's layout transition animates the show and hide done by extendView; the
        // duration is in milliseconds.
        final int animationDuration = 300;
        ((ViewGroup) v.findViewById(R.id.rl_timecontrol_configuretimes_content)).getLayoutTransition().setDuration(animationDuration);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // prepareView finds its views through getActivity(), so it needs the fragment view
        // attached, which holds by onStart.
        prepareView();
        onStateChange();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        configureTimesFragment = null;
    }

    private void prepareView() {
        // Outside permanent save mode the t-prefixed temporary fields of ChargeData are shown
        // instead of the stored ones.
        boolean useTemporaryValues = !StateController.getInstance(false).isPermamentSaveMode();
        TextView tvTariffLabel = getActivity().findViewById(R.id.tv_timecontrol_configuretimes_tarifflabel);
        if (mainTariff) {
            tvTariffLabel.setText(R.string.TariffT1);
        } else {
            tvTariffLabel.setText(R.string.TariffT2);
        }
        ((TextView) getActivity().findViewById(R.id.tv_timecontrol_configuretimes_power_label)).setText(getString(R.string.DeviceMode_Remote_MaxAmpere) + " (" + getString(R.string.Unit_Ampere) + ")");
        ChargeData chargeData = StateController.getInstance(false).getChargeData();

        ((Button) getActivity().findViewById(R.id.btn_configuretariff_save)).setText(getResources().getString(StateController.getInstance(false).getStateResource_save_button()));

        // prepare views
        final TextView textviewFrom = getActivity().findViewById(R.id.tv_timecontrol_configuretimes_from_value);
        final TextView textviewTo = getActivity().findViewById(R.id.tv_timecontrol_configuretimes_to_value);

        // time pickers From and To
        timePickerFrom.setSaveFromParentEnabled(false);
        timePickerFrom.setSaveEnabled(true);
        timePickerTo.setSaveFromParentEnabled(false);
        timePickerTo.setSaveEnabled(true);
        timePickerFrom.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
        timePickerTo.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
        // Starting from 00:00 means that with no ChargeData the pickers show midnight rather than
        // a value left from an earlier edit.
        timePickerFrom.setCurrentMinute(0);
        timePickerFrom.setCurrentHour(0);
        timePickerTo.setCurrentMinute(0);
        timePickerTo.setCurrentHour(0);
        if (chargeData != null) {
            String beginT1AsString = chargeData.getBeginT1AsString();
            // Only the hour and minute of these Calendars are read; their date part is ignored.
            Calendar beginT1Calendar = Calendar.getInstance();
            beginT1Calendar.setTime(chargeData.beginT1);

            String beginT2AsString = chargeData.getBeginT2AsString();
            Calendar beginT2Calendar = Calendar.getInstance();
            beginT2Calendar.setTime(chargeData.beginT2);

            if (useTemporaryValues) {
                beginT1Calendar.setTime(chargeData.tBeginT1);
                beginT2Calendar.setTime(chargeData.tBeginT2);
            }
            // Example: with beginT1 22:00 and beginT2 06:00, T1 shows From 22:00 and To 06:00, and
            // T2 shows From 06:00 and To 22:00.
            if (mainTariff) {
                timePickerFrom.setCurrentMinute(beginT1Calendar.get(Calendar.MINUTE));
                timePickerFrom.setCurrentHour(beginT1Calendar.get(Calendar.HOUR_OF_DAY));
                timePickerTo.setCurrentMinute(beginT2Calendar.get(Calendar.MINUTE));
                timePickerTo.setCurrentHour(beginT2Calendar.get(Calendar.HOUR_OF_DAY));

                textviewFrom.setText(beginT1AsString);
                textviewTo.setText(beginT2AsString);
            } else {
                timePickerFrom.setCurrentMinute(beginT2Calendar.get(Calendar.MINUTE));
                timePickerFrom.setCurrentHour(beginT2Calendar.get(Calendar.HOUR_OF_DAY));
                timePickerTo.setCurrentMinute(beginT1Calendar.get(Calendar.MINUTE));
                timePickerTo.setCurrentHour(beginT1Calendar.get(Calendar.HOUR_OF_DAY));

                textviewFrom.setText(beginT2AsString);
                textviewTo.setText(beginT1AsString);
            }
        }


        // The listeners are added after the initial values are set, so those setCurrentHour calls
        // do not mark the screen as changed.
        timePickerFrom.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute) {
                valueChanged = true;
                // The Calendar keeps today's date and only takes the picked hour and minute, so
                // that DateTimeUtil can format the time for the label.
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                String displayTime = DateTimeUtil.getTimeString(calendar.getTime());
                textviewFrom.setText(displayTime);
            }
        });
        timePickerTo.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute) {
                valueChanged = true;
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                String displayTime = DateTimeUtil.getTimeString(calendar.getTime());
                textviewTo.setText(displayTime);
            }
        });

        // number picker maxPower
        final String[] maxChargeValues = DeviceInformation.getMaxChargeValues();
        final NumberPicker maxPower = getActivity().findViewById(R.id.np_timecontrol_configuretimes_power_numberpicker);
        final TextView textviewPower = getActivity().findViewById(R.id.tv_timecontrol_configuretimes_power_value);
        maxPower.setSaveFromParentEnabled(false);
        maxPower.setSaveEnabled(true);
        maxPower.setMinValue(0);
        // The range covers indices 0 to length - 1, while setDisplayedValues shows the strings
        // themselves.
        maxPower.setMaxValue(maxChargeValues.length - 1);
        maxPower.setDisplayedValues(maxChargeValues);
        if (chargeData != null) {
            // The T1 value is the default; editing T2 replaces it, and in each case the temporary
            // field wins outside permanent save mode. For example, editing T2 in temporary mode
            // uses tMaxCurrT2.
            int maxCurrent = chargeData.maxCurrT1;
            if (useTemporaryValues) {
                maxCurrent = chargeData.tMaxCurrT1;
            }
            if (!mainTariff) {
                maxCurrent = chargeData.maxCurrT2;
                if (useTemporaryValues) {
                    maxCurrent = chargeData.tMaxCurrT2;
                }
            }
            // Clamps to the wallbox limit maxCurrWb; for example, a stored 32 with maxCurrWb 16
            // shows 16.
            if (maxCurrent > StateController.getInstance(false).getGeneralConfiguration().maxCurrWb) {
                maxCurrent = StateController.getInstance(false).getGeneralConfiguration().maxCurrWb;
            }
            // Selects the index whose entry equals maxCurrent; if none matches, the picker keeps
            // its current value.
            for (int i = 0; i < maxChargeValues.length; i++) {
                if (maxCurrent == Integer.valueOf(maxChargeValues[i])) {
                    maxPower.setValue(i);
                }
                textviewPower.setText(String.valueOf(maxCurrent));
            }
        }

        // Added after setValue, so the initial selection is not counted as an edit.
        maxPower.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                Log.d(TAG, "NumberPicker maxPower: onValueChange(): " + picker + " " + oldVal + " " + newVal);
                valueChanged = true;
                // newVal is an index into maxChargeValues, not a current.
                textviewPower.setText(String.valueOf(maxChargeValues[newVal]));
            }
        });
    }

    @Override
    public void onStateChange() {
        super.onStateChange();
        showWallboxSubtitleFragmentHeader(getString(R.string.WallboxSettings_DeviceModeTime_Header));
    }

    /**
     * Must be called before onStart, because prepareView reads mainTariff to choose the label and
     * the field order.
     */
    public void setTariffType(boolean mainTariff) {
        this.mainTariff = mainTariff;
    }

    @Override
    public boolean onBackPressed() {
        if (valueChanged) {
            new CloseWarningDialog().show(getFragmentManager(), CloseWarningDialog.class.getSimpleName());
            return true;
        }
        return false;
    }

    /**
     * Called after the tariff data was sent successfully, so leaving the screen no longer raises
     * the close warning.
     */
    public void changesPersisted() {
        valueChanged = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_timecontrol_configuretimes_from:
                extendView(timePickerFrom.getId());
                break;
            case R.id.rl_timecontrol_configuretimes_to:
                extendView(timePickerTo.getId());
                break;
            case R.id.rl_timecontrol_configuretimes_power:
                extendView(numberPickerPower.getId());
                break;
            default:
                break;
        }
    }


    /**
     * Keeps at most one picker visible. Passing -1 collapses all, passing the open id closes it,
     * and passing another id swaps them. Example: with From open, a tap on the To row hides From
     * and shows To.
     */
    private void extendView(int extendedViewId) {
        // After the view is destroyed there is nothing to show or hide.
        if (getView() == null) {
            return;
        }
        if (extendedViewId == -1) { // collapse all
            if (this.extendedViewId != -1) {
                getView().findViewById(this.extendedViewId).setVisibility(View.GONE);
            }
            this.extendedViewId = -1;
        } else if (this.extendedViewId == -1) { // all collapsed, make one visible
            this.extendedViewId = extendedViewId;
            getView().findViewById(this.extendedViewId).setVisibility(View.VISIBLE);
        } else if (this.extendedViewId == extendedViewId) { // the currently visible will collapse
            getView().findViewById(this.extendedViewId).setVisibility(View.GONE);
            this.extendedViewId = -1;
        } else { // already one visible, but another
            getView().findViewById(this.extendedViewId).setVisibility(View.GONE);
            getView().findViewById(extendedViewId).setVisibility(View.VISIBLE);
            this.extendedViewId = extendedViewId;
        }
    }
}
