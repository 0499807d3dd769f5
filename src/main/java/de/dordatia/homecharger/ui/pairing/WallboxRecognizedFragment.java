/*
 * Pairs one wallbox found by the SSDP search, chosen by its index in SSDPService's shared response
 * list, after the user enters a PIN and a name. onViewCreated fills the screen from the response
 * at that index. The save button runs the checks and then restarts a loader that asks the wallbox
 * for its device info with the PIN. A null result shows the wrong-PIN dialog; otherwise
 * storeWallboxInDatabase persists the wallbox, sends the new name to it in the background, and
 * either offers the next found wallbox or hands over to the pairing activity. mPin and mName are
 * set on save and later read by the loader thread and the store step.
 */
package de.dordatia.homecharger.ui.pairing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.SQLException;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.dordatia.homecharger.PreferencesManager;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.json.dto.GeneralConfiguration;
import de.dordatia.homecharger.json.dto.GeneralConfigurationChange;
import de.dordatia.homecharger.pairing.PairingUtils;
import de.dordatia.homecharger.pairing.SSDPSearchResponse;
import de.dordatia.homecharger.pairing.SSDPService;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.dialog.OneButtonDialog;
import de.dordatia.homecharger.ui.util.WallboxNameInputFilter;
import de.dordatia.homecharger.utils.DeviceInformation;

import java.util.List;

public class WallboxRecognizedFragment extends BaseHomeChargerFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<GeneralConfiguration> {
    public static final String TAG = WallboxRecognizedFragment.class.getSimpleName();

    /**
     * Index into SSDPService.getSsdpSearchResponseList(); read from the arguments in onCreate and
     * incremented after a successful store.
     */
    private int mPosition;

    EditText mPinView;
    EditText mNameView;

    /**
     * Captured in onClickSaveWallbox before the loader starts; loadInBackground reads mPin on a
     * worker thread and onLoadFinished passes both values to storeWallboxInDatabase.
     */
    private String mPin;
    private String mName;
    /**
     * Name the wallbox itself reported, set in init; the uniqueness loop skips responses with this
     * name so that keeping the reported name is not rejected as a clash.
     */
    private String originalName;

    /**
     * Created in onCreate and used to post back-stack pops so they run after the current call
     * returns rather than inside it.
     */
    private Handler uiHandler;

    /**
     * The index is stored under "position"; onCreate reads it back and falls back to 0 if it is
     * absent.
     */
    public static WallboxRecognizedFragment newInstance(int positionNr) {
        WallboxRecognizedFragment f = new WallboxRecognizedFragment();

        Bundle args = new Bundle(1);
        args.putInt("position", positionNr);
        f.setArguments(args);

        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPosition = getArguments().getInt("position", 0);
        uiHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called for this fragment, which then empties the
        // menu.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_startscreen_wallbox_recognized, container, false);
        Button button =view.findViewById(R.id.startscreen_wallbox_recognized_bt_save);
        button.setOnClickListener(this);

        mPinView = view.findViewById(R.id.startscreen_wallbox_recognized_edt_pin);
        mNameView = view.findViewById(R.id.startscreen_wallbox_recognized_edt_name);

        return view;
    }

    /**
     * Rechecks Wi-Fi on every resume so the missing-connection dialog also appears when the user
     * comes back to this screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((BaseHomeChargerActivity) getActivity()).showDialogOnMissingWifiConnection();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the PIN and name views that init fills are already assigned;
        // get(mPosition) has no bounds check, so the index must be valid in the current list.
        init(SSDPService.getSsdpSearchResponseList().get(mPosition), view);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items the activity or other fragments added while this screen is shown.
        menu.clear();
    }

    /**
     * Both activity helpers are used as guards: pairing only proceeds when neither the
     * wallbox-limit check nor the Wi-Fi check reports a blocking dialog.
     */
    public void onClickSaveWallbox() {
        // Test if limit of wallboxes is already reached
        if (!((BaseHomeChargerActivity) getActivity()).showDialogOnWallboxCountLimitReached()) {
            if (!((BaseHomeChargerActivity) getActivity()).showDialogOnMissingWifiConnection()) {
                mPin = mPinView.getText().toString();
                // Only the name is trimmed: a name of spaces becomes empty and is rejected below,
                // while a PIN of spaces passes the empty check.
                mName = mNameView.getText().toString().trim();
                if (TextUtils.isEmpty(mPin)) {
                    OneButtonDialog.createDialog(getString(R.string.Wallbox_No_PIN)).show(getFragmentManager());
                    return;
                }

                if (TextUtils.isEmpty(mName)) {
                    OneButtonDialog.createDialog(getString(R.string.WallboxSettings_InvalidName)).show(getFragmentManager());
                    return;
                }

                // A name is rejected if a stored wallbox already has it, or if another search
                // response carries it.
                if (WallboxDao.loadWallboxByName(getActivity(), mName) != null) {
                    OneButtonDialog.createDialog(String.format(getString(R.string.Wallbox_NameNotUnique), mName)).show(getFragmentManager());
                    return;
                } else {
                    for (SSDPSearchResponse searchResponse : SSDPService.getSsdpSearchResponseList()) {
                        // Example: originalName is "Box A" and another response is named "Box B";
                        // typing "box b" is rejected, while typing "box a" fails the first test
                        // and is not counted as a clash.
                        if (!searchResponse.getName().equalsIgnoreCase(originalName)
                                && searchResponse.getName().equalsIgnoreCase(mName)) {
                            OneButtonDialog.createDialog(String.format(getString(R.string.Wallbox_NameNotUnique), mName)).show(getFragmentManager());
                            return;
                        }
                    }
                }

                // restartLoader discards any earlier result so the new load uses the current mPin;
                // forceLoad is needed because a plain AsyncTaskLoader does not start loading by
                // itself.
                getLoaderManager().restartLoader(0, null, this).forceLoad();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((BaseHomeChargerActivity) getActivity()).closeKeyboard(mPinView.getWindowToken());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startscreen_wallbox_recognized_bt_save:
                onClickSaveWallbox();
                break;
            default:
                break;
        }
    }

    @Override
    public Loader<GeneralConfiguration> onCreateLoader(int id, Bundle args) {
        // Returns null when the list is missing or too short for mPosition, which onLoadFinished
        // handles the same way as a rejected PIN.
        AsyncTaskLoader<GeneralConfiguration> loader = new AsyncTaskLoader<GeneralConfiguration>(getActivity()) {
            @Override
            public GeneralConfiguration loadInBackground() {
                List<SSDPSearchResponse> list = SSDPService.getSsdpSearchResponseList();
                GeneralConfiguration devInfo = null;
                if (list != null && list.size() > mPosition) {
                    SSDPSearchResponse searchResponse = list.get(mPosition);
                    devInfo = PairingUtils.requestDevInfo(searchResponse.getIpAddress(), mPin).devInfo;
                }
                return devInfo;
            }
        };
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<GeneralConfiguration> loader, GeneralConfiguration data) {
        // A null result covers both an out-of-range index and no device info from the wallbox;
        // both lead to the wrong-PIN dialog.
        if (data == null) {
            ((BaseHomeChargerActivity) getActivity()).showDialogOnWrongPin();
        } else {
            storeWallboxInDatabase(mPin, mName);
        }
    }

    @Override
    public void onLoaderReset(Loader<GeneralConfiguration> loader) {
    }

    /**
     * Not cancelable, so the user has to press Continue; the button only dismisses the dialog.
     */
    private Dialog createNextWallboxDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Wallbox_Found_AlertViewTitle)
                .setMessage(R.string.Wallbox_Search_AnotherBoxFound)
                .setNeutralButton(R.string.AlertView_Continue_Button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // close dialog
                                dialog.dismiss();
                            }
                        });
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Looks the wallbox up by UUID: an unknown wallbox is stored; a known one returns to the
     * previous screen and the already-registered dialog is shown.
     */
    public void storeWallboxInDatabase(String pin, String name) {
        final SSDPSearchResponse searchResponse = SSDPService.getSsdpSearchResponseList().get(mPosition);

        WallboxDao.Entity savedWallbox = WallboxDao.loadWallboxByUuid(getActivity(), searchResponse.getUuid());

        if (savedWallbox == null) {
            // The SSID of the current Wi-Fi connection is saved with the wallbox.
            WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WallboxDao.Entity wallboxToSave = WallboxDao.createFromSsdpSearchResponse(searchResponse);
            wallboxToSave.pin = pin;
            wallboxToSave.name = name;
            wallboxToSave.wifiSSID = wifiManager.getConnectionInfo().getSSID();
            try {
                WallboxDao wbDao = new WallboxDao(getActivity());
                if (wbDao.persistData(wallboxToSave) == true) {
                    // The last-used wallbox preference is only updated when persistData returns
                    // true.
                    PreferencesManager.getInstance(getActivity()).setLastUsedWallboxDatabaseId(wallboxToSave.getId());

                    // Only the name is filled in; the other seven fields of the change are passed
                    // as null.
                    final GeneralConfigurationChange genConfig = new GeneralConfigurationChange(name, null, null, null, null, null, null, null);

                    // Runs on AsyncTask's background executor and its result is ignored, so the
                    // local record stays saved even if sending the name fails.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            String wallboxIp = searchResponse.getIpAddress();
                            PairingUtils.postDeviceInfo(wallboxIp, pin, genConfig);
                        }
                    });
                    // Example: with three responses and mPosition 0 it becomes 1, which is less
                    // than 3, so the next-wallbox dialog is shown; with one response it becomes 1
                    // and the activity's register-another dialog is shown instead.
                    ++mPosition;
                    // show next dialog if there are still wallboxes available
                    if (mPosition < SSDPService.getSsdpSearchResponseList().size()) {
                        // When the limit is reached, the helper shows its own dialog and this
                        // screen is not popped.
                        if (!((BaseHomeChargerActivity) getActivity()).showDialogOnWallboxCountLimitReached()) {
                            Dialog dialog = createNextWallboxDialog();
                            dialog.show();

                            uiHandler.post(new Runnable() {
                                public void run() {
                                    getFragmentManager().popBackStack();
                                }
                            });
                        }

                    } else {
                        ((WallboxPairingActivity) getActivity()).showDialogRegisterAnotherWallbox();
                    }
                }
            } catch (android.database.SQLException ex) {
                // Catches SQLException from the DAO constructor or persistData and reports it with
                // the name-not-unique message filled with the chosen name.
                OneButtonDialog.createDialog(getString(R.string.Wallbox_NameNotUnique, wallboxToSave.name)).show(getFragmentManager());
            }
        } else {
            // Popping and showing the dialog are posted together, so the activity shows the
            // already-registered message once this screen is left.
            uiHandler.post(new Runnable() {
                public void run() {
                    getFragmentManager().popBackStack();
                    ((WallboxPairingActivity) getActivity()).showDialogWallboxAlreadyRegistered(searchResponse.getName());
                }
            });
        }
    }

    /**
     * Fills the screen from one search response: product image, serial number and preset name,
     * with an empty PIN.
     */
    private void init(SSDPSearchResponse searchResponse, View rootView) {
        ImageView iv_recognizedWallboxImage = rootView.findViewById(R.id.startscreen_wallbox_recognized_iv_productpic);

        // show product image
        int imageResource = DeviceInformation.getImage(searchResponse.getProductType());
        // A value of 0 or less leaves the image from the layout in place.
        if (imageResource > 0) {
            iv_recognizedWallboxImage.setImageResource(imageResource);
        }

        TextView tv_serialNr = rootView.findViewById(R.id.startscreen_wallbox_recognized_tv_serial_number);
        String formatString = getString(R.string.Wallbox_Search_SerialNumberLabel);
        tv_serialNr.setText(String.format(formatString, searchResponse.getSerialNumber()));

        mNameView.setText(searchResponse.getName());
        // The filter is set after setText, so the reported name is shown unfiltered and only the
        // user's later edits pass through WallboxNameInputFilter.
        mNameView.setFilters(new InputFilter[]{new WallboxNameInputFilter()});
        originalName = searchResponse.getName();

        mPinView.setText("");
    }
}
