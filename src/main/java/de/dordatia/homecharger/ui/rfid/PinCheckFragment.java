/*
 * Asks for pin2 and checks it against the wallbox, in one of two workflows chosen by the host
 * activity. Inside RfidAdministrationActivity the check button hands the work to the activity.
 * Anywhere else, checkPin2 requests the whitelist with pin1 and pin2 and treats HTTP 200 as a
 * correct pin. On success, savePin2 stores or clears pin2 on the wallbox record according to the
 * switch, and RfidSimpleListFragment for that pin replaces this fragment; any other code shows an
 * error alert.
 */
package de.dordatia.homecharger.ui.rfid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.enums.WallboxConnectionState;
import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkConnection;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;

import java.io.IOException;

public class PinCheckFragment extends BaseHomeChargerFragment implements View.OnClickListener {

    public static final String TAG = PinCheckFragment.class.getSimpleName();

    /**
     * Mirrors the save switch through its change listener and is read only by savePin2.
     */
    protected boolean savePin2;
    private EditText mPin2View;

    public static PinCheckFragment newInstance() {

        PinCheckFragment fragment = new PinCheckFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_rfid_pin_check, container, false);

        ((BaseHomeChargerActivity) getActivity()).stopProgressDialog();

        Switch savePin2Switch = (Switch) contentView.findViewById(R.id.rfid_administration_save_pin2);

        WallboxDao.Entity wallboxDbEntity = StateController.getInstance(false).getWallbox();

        // find the input field of the view
        mPin2View = (EditText) contentView.findViewById(R.id.rfid_administration_edt_pin2);
        // Prefills the field with the stored pin2, which is null when none was saved.
        mPin2View.setText(wallboxDbEntity.pin2);

        // The listener is attached before setChecked, so the state loaded from the database also
        // reaches savePin2. Example: a stored pin2 of "1234" checks the switch and sets savePin2
        // to true.
        savePin2Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                savePin2 = isChecked;
            }
        });

        // set switch according to string parameter presence
        savePin2Switch.setChecked(wallboxDbEntity.pin2 != null);

        contentView.findViewById(R.id.rfid_administration_check_pin2).setOnClickListener(this);

        // Outside the RFID admin screen, the explanation text is replaced with the export filter
        // message.
        if (!isRfidAdminWorkflow()) {
            TextView tv_explanation = (TextView) contentView.findViewById(R.id.rfid_administration_tv_explanation);
            tv_explanation.setText(R.string.ChargeRecordsExport_Filter_Pin2_IntroductionMessage);
        }

        return contentView;
    }

    @Override
    public void onStart() {
        onStateChange();
        super.onStart();
    }

    @Override
    public void onStateChange() {
        super.onStateChange();

        // The same fragment serves two screens, so the subtitle follows the host activity: the pin
        // check header or the export header.
        if (isRfidAdminWorkflow()) {
            showWallboxSubtitleFragmentHeader(R.string.RFID_CheckPin_Header);
        } else {
            showWallboxSubtitleFragmentHeader(R.string.WallboxSettings_Export);
        }
    }

    protected String getPin2() {
        return mPin2View.getText().toString();
    }

    /**
     * In the RFID admin activity the back press is consumed, so this screen can't be left that
     * way; elsewhere, false leaves it to the default handling.
     */
    @Override
    public boolean onBackPressed() {
        if (getActivity() instanceof RfidAdministrationActivity) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rfid_administration_check_pin2:
                closeKeyboard();
                // The admin activity runs the check itself; any other host has this fragment call
                // the wallbox directly.
                if (getActivity() instanceof RfidAdministrationActivity) {
                    ((RfidAdministrationActivity) getActivity()).onClickRfidCheckPin2(v);
                } else {
                    checkPin2();
                }
                break;
        }
    }

    private void checkPin2() {

        // The answer may come after the screen was left or rotated, so it uses this activity.
        final BaseHomeChargerActivity activity = getBaseActivity();
        // Both callbacks stop this dialog, so a network failure also ends it, though without any
        // message.
        activity.startProgressDialog(null, getString(R.string.ProgressHUD_SendingInProgress));

        // Read once here, so the success path saves and passes on the pin that was actually sent,
        // even if the field changes meanwhile.
        final String pin2 = mPin2View.getText().toString();

        // The path template is filled with pin1, pin2 and the Open connection state, in that
        // order.
        String path = String.format(DordatiaUri.GET_WHITELIST_ENTRIES.getPath(),
                StateController.getInstance(false).getWallboxPin(),
                pin2,
                WallboxConnectionState.Open);

        String baseUrl = DordatiaUri.getBaseUrl(StateController.getInstance(false).getWallboxIp(), StateController.getInstance(false).getWallboxPort());
        NetworkConnection.executeAsync(baseUrl + path,
                NetworkConnection.Method.GET,
                null,
                null,
                new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        activity.stopProgressDialog();
                    }

                    @Override
                    public void onResponse(final Response response) throws IOException {
                        // OkHttp runs these callbacks off the UI thread, so all view and fragment
                        // work below is posted with runOnUiThread.
                        activity.stopProgressDialog();

                        if (response.code() == 200) {
                            // correct - show new fragment
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A screen left meanwhile takes no answer.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // The pin is saved only after a confirmed 200, so a rejected
                                    // pin is never stored.
                                    savePin2();

                                    // Adding to the back stack lets back return to this pin
                                    // screen.
                                    getFragmentManager().beginTransaction()
                                            .replace(R.id.fragment_container, RfidSimpleListFragment.newInstance(pin2), "RfidSimpleListFragment")
                                            .addToBackStack("RfidSimpleListFragment")
                                            .commit();
                                }
                            });
                        } else {
                            // wrong or blocked - show error
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                    alert.setCancelable(false);
                                    alert.setTitle(R.string.AlertView_Error_Title);
                                    // 503 means the list is locked; every other code except 200 is
                                    // reported as a wrong pin2.
                                    if (response.code() == 503) {
                                        alert.setMessage(getString(R.string.AlertView_List_Locked_Message));
                                    } else {
                                        alert.setMessage(getString(R.string.AlertView_PIN2_Wrong_Message));
                                    }
                                    alert.setPositiveButton(R.string.AlertView_OK_Button, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                                    alert.show();
                                }
                            });
                        }
                    }
                });
    }

    private void savePin2() {
        // store in db if switch is checked
        WallboxDao.Entity wallboxDbEntry = StateController.getInstance(false).getWallbox();
        // An unchecked switch clears any stored pin2 instead of keeping it.
        if (savePin2) {
            wallboxDbEntry.pin2 = getPin2();
        } else {
            wallboxDbEntry.pin2 = null;
        }
        // The shared wallbox entity from StateController is updated in place and then persisted
        // through WallboxDao.
        new WallboxDao(getActivity()).persistData(wallboxDbEntry);
    }


    private boolean isRfidAdminWorkflow() {
        return getActivity() instanceof RfidAdministrationActivity;
    }

}
