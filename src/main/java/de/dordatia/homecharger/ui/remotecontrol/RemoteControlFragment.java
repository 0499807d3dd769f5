/*
 * Fragment that holds the max-current picker of the remote control screen. onStart fills the
 * label, the save button text and the picker from StateController's cached data before calling
 * super.onStart, then sets the header. The preselected value is the permanent or temporary remote
 * current, capped at the wallbox's maximum. A listener copies each picker change into a text view,
 * and RemoteControlActivity reads the picker when the user saves.
 */
package de.dordatia.homecharger.ui.remotecontrol;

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

public class RemoteControlFragment extends BaseHomeChargerFragment {
    public static final String TAG = RemoteControlFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mode_remotecontrol, container, false);
    }

    @Override
    public void onStart() {
        initializeView();
        onStateChange();
        super.onStart();
    }

    @Override
    public void onStateChange() {
        super.onStateChange();
        showWallboxSubtitleFragmentHeader(getString(R.string.WallboxSettings_DeviceModeRemote_Header));
    }

    private void initializeView()
    {
        // Views are looked up through the activity, which works because this fragment's layout is
        // attached to the activity by onStart.
        TextView textview = (TextView) getActivity().findViewById(R.id.tv_remotecontrol_maxampere_label);
        textview.setText(getString(R.string.DeviceMode_Remote_MaxAmpere) + " (" + getString( R.string.Unit_Ampere ) + ")");

        // The save button is held in a TextView variable, which is possible because Button extends
        // TextView.
        textview = (Button) getActivity().findViewById( R.id.btn_remotecontrol_save);
        textview.setText(getResources().getString(StateController.getInstance(false).getStateResource_save_button()));

        ChargeData chargeData = StateController.getInstance(false).getChargeData();

        final NumberPicker np = (NumberPicker) getActivity().findViewById(R.id.np_remotecontrol_maxampere_numberpicker);
        final String[] maxChargeValues = DeviceInformation.getMaxChargeValues();
        np.setDisplayedValues(maxChargeValues);
        np.setMinValue(0);
        np.setMaxValue(maxChargeValues.length - 1);

        final TextView textviewMaxAmpere = (TextView) getActivity().findViewById(R.id.tv_remotecontrol_maxampere_value);

        if (chargeData != null) {
            // Temporary mode shows tRemoteCurr; permanent mode shows remoteCurr.
            boolean isTemporary = !StateController.getInstance(false).isPermamentSaveMode();
            short currentMaxCurrent = chargeData.remoteCurr;
            if (isTemporary){currentMaxCurrent = chargeData.tRemoteCurr;}
            int maxCurrWb = StateController.getInstance(false).getGeneralConfiguration().maxCurrWb;
            // A wallbox maximum below 6 is treated as 0, so any positive current is then capped to
            // 0.
            if (maxCurrWb < 6) {
                maxCurrWb = 0;
            }

            // Example: a cached current of 32 with maxCurrWb 16 is shown as 16.
            if (currentMaxCurrent > maxCurrWb)
            {
                currentMaxCurrent = (short) maxCurrWb;
            }

            // Selects the entry whose number equals the current; if no entry matches, the picker
            // stays where it was, and the text below still shows the capped value.
            for (int i = 0; i < maxChargeValues.length; ++i) {
                short val = Short.valueOf(maxChargeValues[i]);
                if (currentMaxCurrent == val) {
                    np.setValue(i);
                }
            }
            String currentMaxCurrentString = String.valueOf( currentMaxCurrent );
            textviewMaxAmpere.setText(currentMaxCurrentString);
        }

        // define a callback
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // newVal is a picker index, so the matching entry of the same array is shown.
                String ampere = String.valueOf(maxChargeValues[newVal]);
                textviewMaxAmpere.setText(ampere);
            }
        });
    }
}
