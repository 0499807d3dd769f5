/*
 * Edits the day, night and solar tariff prices, pre-filled from the charge data held by
 * StateController. Input is limited by a DecimalDigitsInputFilter, and tapping a row focuses its
 * field and opens the keyboard. The fragment does not save anything itself:
 * SettingsActivity.onClickSaveTariffCharge reads the same three field ids. A back key in a field
 * opens CloseWarningDialog, whose positive answer SettingsActivity turns into a pop of this
 * screen.
 */
package de.dordatia.homecharger.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.json.dto.ChargeData;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.util.DecimalDigitsInputFilter;

public class ConfigureTariffsFragment extends BaseHomeChargerFragment implements View.OnClickListener, View.OnKeyListener {

    /**
     * Used by SettingsActivity as the back stack name, which it later resolves back to this
     * fragment by tag.
     */
    public static final String TAG = ConfigureTariffsFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_tariff_config, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final EditText panelDayPrice = (EditText) view.findViewById(R.id.et_tariff_day);
        final EditText panelNightPrice = (EditText) view.findViewById(R.id.et_tariff_night);
        final EditText panelSolarPrice = (EditText) view.findViewById(R.id.et_tariff_solar);

        // Prices shown are whatever the controller currently holds; no request is made here.
        StateController stateController = StateController.getInstance(false);
        ChargeData chargeData = stateController.getChargeData();
        panelDayPrice.setText(chargeData.getPriceT1AsString());
        panelNightPrice.setText(chargeData.getPriceT2AsString());
        panelSolarPrice.setText(chargeData.getPriceSolarAsString());

        view.findViewById(R.id.ll_tariff_day).setOnClickListener(this);
        view.findViewById(R.id.ll_tariff_night).setOnClickListener(this);
        view.findViewById(R.id.ll_tariff_solar).setOnClickListener(this);

        // One filter array, and so one filter instance, is shared by all three fields.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new DecimalDigitsInputFilter(1,2);
        panelDayPrice.setFilters(filterArray);
        panelNightPrice.setFilters(filterArray);
        panelSolarPrice.setFilters(filterArray);

        // The key listener is set on the fields themselves, so onKey only sees keys while a field
        // has focus.
        view.findViewById(R.id.et_tariff_day).setOnKeyListener(this);
        view.findViewById(R.id.et_tariff_night).setOnKeyListener(this);
        view.findViewById(R.id.et_tariff_solar).setOnKeyListener(this);
    }

    @Override
    public void onClick(View v) {
        // Tapping a tariff row focuses its input field (second child) and opens the keyboard
        if (v instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v;
            // Rows with fewer than two children are ignored; the layout is expected to put the
            // EditText at index 1.
            if (viewGroup.getChildCount() > 1) {
                View editText = viewGroup.getChildAt(1);
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Reacting only on ACTION_UP shows the dialog once per press instead of on both key down
        // and key up.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // The tag must equal CloseWarningDialog's simple class name, because
            // SettingsActivity.onDialogPositiveClick compares against it.
            new CloseWarningDialog().show(getFragmentManager(), CloseWarningDialog.class.getSimpleName());
            // Returning true consumes the back key, so the screen is not left until the dialog is
            // answered.
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        // The subtitle header is set before the base onStart runs.
        onStateChange();
        super.onStart();
    }

    @Override
    public void onStateChange() {
        super.onStateChange();
        showWallboxSubtitleFragmentHeader(getString(R.string.WallboxSettings_ConfigureTariffs));

    }
}
