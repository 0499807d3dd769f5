/*
 * Lets a developer view and override the values held by the StateController singleton. Four
 * spinners list every constant of the mode, state, error-code and request-error enums, and toggles
 * set the RFID flag and debug mode. Each spinner is filled and preselected from the controller's
 * current value, and each later selection writes the chosen constant back. Mode, state and
 * request-error positions map to enum values with an offset of one, while error codes map by
 * ordinal. The activation toggle switches debug mode and enables or disables the layout's buttons
 * and spinners with it.
 */
package de.dordatia.homecharger.ui.homescreen;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.enums.ApplicationErrorCodes;
import de.dordatia.homecharger.enums.ApplicationModes;
import de.dordatia.homecharger.enums.ApplicationStates;
import de.dordatia.homecharger.enums.RequestErrorCodes;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Debugging screen which allows for debugging state, mode and error handling.
 */
public class DebugScreenActivity extends BaseHomeChargerActivity {
    private static final String TAG = DebugScreenActivity.class.getSimpleName();

    /**
     * Snapshot of the content layout's touchable views, taken once in initActivationButton and
     * reused by the activation listener to enable or disable them together.
     */
    private List<View> touchables;

    private Spinner modeSpinner;
    private Spinner stateSpinner;
    private Spinner colorSpinner;
    private Spinner errorCodeSpinner;
    private Spinner requestErrorSpinner;

    private ToggleButton rfidButton;
    private ToggleButton demotimerButton;
    private ToggleButton autostartButton;

    private ToggleButton  activationButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debugscreen);

        // Filling the spinners and reading the toggles' initial state happens first, so each
        // widget already shows the controller's current values when its change listener is
        // attached.
        addItemsOnModeSpinner();
        addItemsOnStateSpinner();
        addItemsOnErrorCodeSpinner();
        addItemsOnRequestErrorCodeSpinner();
        initRFIDButton();
        initActivationButton();

        // findViewById returns the same spinner that addItemsOnModeSpinner already stored, so this
        // assignment leaves the field pointing at the same view.
        this.modeSpinner = (Spinner) findViewById(R.id.sp_debugscreen_devicemode);
        this.modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Adds one to the zero-based position, the inverse of the getValue() - 1 used when
                // preselecting: position 2 becomes fromInt(3).
                StateController.getInstance(false).setCurrentMode(ApplicationModes.fromInt(position + 1));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        this.stateSpinner = (Spinner) findViewById(R.id.sp_debugscreen_chargestate);
        this.stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                StateController.getInstance(false).setCurrentState(ApplicationStates.fromInt(position + 1));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        this.errorCodeSpinner = (Spinner) findViewById(R.id.sp_debugscreen_errorcode);
        this.errorCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Error codes are indexed by ordinal instead, matching the ordinal() preselection,
                // so position 0 is the first declared constant.
                StateController.getInstance(false).setCurrentErrorCode(ApplicationErrorCodes.values()[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        this.requestErrorSpinner = (Spinner) findViewById(R.id.sp_debugscreen_requesterror);
        this.requestErrorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same plus-one mapping as the mode spinner: position 0 becomes fromInt(1).
                StateController.getInstance(false).setCurrentRequestError(RequestErrorCodes.fromInt(position + 1));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    public void addItemsOnModeSpinner() {
        this.modeSpinner = (Spinner) findViewById(R.id.sp_debugscreen_devicemode);
        List<String> list = new ArrayList<String>();
        for (ApplicationModes mode : ApplicationModes.values()) {
            list.add(mode.toString());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        StateController stateController = StateController.getInstance(false);
        this.modeSpinner.setAdapter(dataAdapter);
        // The list is built in values() order, so this selects the right entry only while each
        // mode's getValue() minus one equals its position in that order; a current value of 1
        // selects entry 0.
        this.modeSpinner.setSelection(stateController.getCurrentMode().getValue() -1);
    }

    public void addItemsOnErrorCodeSpinner() {
        this.errorCodeSpinner = (Spinner) findViewById(R.id.sp_debugscreen_errorcode);
        List<String> list = new ArrayList<String>();
        for (ApplicationErrorCodes errorCode : ApplicationErrorCodes.values()) {
            list.add(errorCode.toString());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        StateController stateController = StateController.getInstance(false);
        this.errorCodeSpinner.setAdapter(dataAdapter);
        // Uses the ordinal directly, which always matches the values() order the list was built
        // in.
        this.errorCodeSpinner.setSelection(stateController.getCurrentErrorCode().ordinal());
    }

    public void addItemsOnStateSpinner() {
        this.stateSpinner = (Spinner) findViewById(R.id.sp_debugscreen_chargestate);
        List<String> list = new ArrayList<String>();
        for (ApplicationStates state : ApplicationStates.values()) {
            list.add(state.toString());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        StateController stateController = StateController.getInstance(false);
        this.stateSpinner.setAdapter(dataAdapter);
        this.stateSpinner.setSelection(stateController.getCurrentState().getValue() - 1);
    }

    public void addItemsOnRequestErrorCodeSpinner() {
        this.requestErrorSpinner = (Spinner) findViewById(R.id.sp_debugscreen_requesterror);
        List<String> list = new ArrayList<String>();
        for (RequestErrorCodes errorCode : RequestErrorCodes.values()) {
            list.add(errorCode.toString());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        StateController stateController = StateController.getInstance(false);
        this.requestErrorSpinner.setAdapter(dataAdapter);
        this.requestErrorSpinner.setSelection(stateController.getCurrentRequestError().getValue() - 1);
    }

    public void initRFIDButton() {
        StateController stateController = StateController.getInstance(false);
        this.rfidButton = (ToggleButton) findViewById(R.id.tbt_debugscreen_rfid);
        // The toggle starts from the controller's stored RFID flag, and the listener is attached
        // only afterwards, so this initial setChecked does not write back.
        this.rfidButton.setChecked(stateController.isRFIDEnabled());
        this.rfidButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                StateController.getInstance(false).setRfidEnabled(isChecked);
            }
        });
    }

    public void initActivationButton() {
        this.activationButton = (ToggleButton) findViewById(R.id.tbt_debugscreen_activate);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_debugscreen_content);
        // getTouchables is read once here, so views that become touchable later are not in the
        // list the listener below toggles.
        touchables = layout.getTouchables();
        // All buttons and spinners start enabled, whatever the activation toggle's initial checked
        // state is.
        for (View v : touchables) {
            if ((v instanceof Button) || (v instanceof Spinner)) {
                v.setEnabled(true);
            }
        }
        this.activationButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Debug mode follows the toggle, and the same snapshot of widgets is enabled when
                // checked and disabled when unchecked.
                StateController.getInstance(false).setDebugMode(isChecked);
                for (View v : touchables) {
                    if ((v instanceof Button) || (v instanceof Spinner)) {
                        v.setEnabled(isChecked);
                    }
                }
            }
        });
    }
}
