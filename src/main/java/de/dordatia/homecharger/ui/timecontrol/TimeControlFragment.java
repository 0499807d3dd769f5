/*
 * Shows the tariff overview: two rows give the time span, price and maximum power of T1 and T2,
 * and a TariffChart marks the T1 span across the day. All values come from StateController's
 * ChargeData and GeneralConfiguration and are rebuilt on each onStateChange, which onStart calls.
 */
package de.dordatia.homecharger.ui.timecontrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.json.dto.ChargeData;
import de.dordatia.homecharger.json.dto.GeneralConfiguration;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.views.TariffChart;
import de.dordatia.homecharger.utils.LocaleUnitsUtil;

import java.util.Calendar;

public class TimeControlFragment extends BaseHomeChargerFragment {
    public static final String TAG = TimeControlFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mode_timecontrol, container, false);
    }

    @Override
    public void onStart() {
        // onStateChange runs before super.onStart; it reads views that already exist once
        // onCreateView has run.
        onStateChange();
        super.onStart();
    }

    @Override
    public void onStateChange() {
        super.onStateChange();
        showWallboxSubtitleFragmentHeader(getString(R.string.WallboxSettings_DeviceModeTime_Header));

        GeneralConfiguration generalConfiguration = StateController.getInstance(false).getGeneralConfiguration();
        ChargeData chargeData = StateController.getInstance(false).getChargeData();

        TextView tvTopT1 = getActivity().findViewById(R.id.tv_timecontrol_changeT1_top);
        TextView tvBottomT1 = getActivity().findViewById(R.id.tv_timecontrol_changeT1_bottom);

        TextView tvTopT2 = getActivity().findViewById(R.id.tv_timecontrol_changeT2_top);
        TextView tvBottomT2 = getActivity().findViewById(R.id.tv_timecontrol_changeT2_bottom);

        tvTopT1.setText(getString(R.string.WallboxSettings_ConfigureTariffs_T1_Button));
        // The phase count is passed so the maximum current can be shown in kilowatts.
        tvBottomT1.setText(getT1String(chargeData, generalConfiguration.phases));

        tvTopT2.setText(getString(R.string.WallboxSettings_ConfigureTariffs_T2_Button));
        tvBottomT2.setText(getT2String(chargeData, generalConfiguration.phases));

        // graph
        boolean useTemporaryValues = !StateController.getInstance(false).isPermamentSaveMode();
        int minutesStart = 0;
        int minutesEnd = 0;
        Calendar beginT1Calendar = Calendar.getInstance();
        if (useTemporaryValues) {
            beginT1Calendar.setTime(chargeData.tBeginT1);
        } else {
            beginT1Calendar.setTime(chargeData.beginT1);
        }
        // Minutes since midnight; for example, 22:30 gives 30 + 22 * 60 = 1350.
        minutesStart = beginT1Calendar.get(Calendar.MINUTE) + beginT1Calendar.get(Calendar.HOUR_OF_DAY) * 60;

        Calendar beginT2Calendar = Calendar.getInstance();
        if (useTemporaryValues) {
            beginT2Calendar.setTime(chargeData.tBeginT2);
        } else {
            beginT2Calendar.setTime(chargeData.beginT2);
        }
        // T2's begin marks T1's end; for example, 06:00 gives 360, so the start exceeds the end
        // when T1 runs past midnight.
        minutesEnd = beginT2Calendar.get(Calendar.MINUTE) + beginT2Calendar.get(Calendar.HOUR_OF_DAY) * 60;

        TariffChart tariffChart = getView().findViewById(R.id.settings_timecontroll_chart);
        tariffChart.setTariff(minutesStart, minutesEnd,
                getResources().getColor(R.color.background_button_tariff_main),
                getResources().getColor(R.color.background_button_tariff_beside));
    }

    /**
     * T1 runs from T1's begin to T2's begin, followed by its price and its maximum power.
     */
    private String getT1String(ChargeData chargeData, int phases) {
        return chargeData.getBeginT1AsString()
                + " - "
                + chargeData.getBeginT2AsString()
                + ", "
                + chargeData.getPriceT1AsString()
                + " " + getString(R.string.Unit_EuroPerKwh, LocaleUnitsUtil.getLocalCurrencySymbol(getActivity()))
                + ", max. "
                + chargeData.getMaxCurrT1InKiloWatt_twoFractions(phases)
                + " " + getString(R.string.Unit_kW);
    }

    /**
     * The reverse span: T2 runs from T2's begin to T1's begin.
     */
    private String getT2String(ChargeData chargeData, int phases) {
        return chargeData.getBeginT2AsString()
                + " - "
                + chargeData.getBeginT1AsString()
                + ", "
                + chargeData.getPriceT2AsString()
                + " " + getString(R.string.Unit_EuroPerKwh, LocaleUnitsUtil.getLocalCurrencySymbol(getActivity()))
                + ", max. "
                + chargeData.getMaxCurrT2InKiloWatt_twoFractions(phases)
                + " " + getString(R.string.Unit_kW);
    }
}
