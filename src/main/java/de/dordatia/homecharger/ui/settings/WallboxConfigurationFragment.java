/*
 * Edits the stored settings of one wallbox (IP address, PIN, name and, for the paired wallbox,
 * autostart) and deletes wallboxes. The wallbox comes from the fragment arguments or, when none is
 * given, from StateController, which marks it as the paired one. Saving validates the inputs in
 * onClick. For the paired wallbox, an AsyncTaskLoader then checks the PIN over the network and
 * pushes the name and autostart to the device, and onLoadFinished passes success to uiHandler,
 * which persists and pops the back stack. Other wallboxes skip the network step and go straight
 * through the same handler.
 */
package de.dordatia.homecharger.ui.settings;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import de.dordatia.homecharger.PreferencesManager;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.json.dto.ChargeDataChange;
import de.dordatia.homecharger.json.dto.GeneralConfigurationChange;
import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkConnection;
import de.dordatia.homecharger.pairing.PairingUtils;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.dialog.OneButtonDialog;
import de.dordatia.homecharger.ui.pairing.WallboxOfflineFragment;
import de.dordatia.homecharger.ui.util.IpAddressInputFilter;
import de.dordatia.homecharger.ui.util.WallboxNameInputFilter;
import de.dordatia.homecharger.ui.SplashScreenActivity;

public class WallboxConfigurationFragment extends BaseHomeChargerFragment
        implements LoaderManager.LoaderCallbacks<Integer>, View.OnClickListener
{
    public static final String TAG = WallboxConfigurationFragment.class.getSimpleName();
    /**
     * Snapshots of the input fields taken on save; the loader and persistConfiguration read these
     * rather than the live views.
     */
    private String mIp;
    private String mPin;
    private String mName;
    private boolean mAutostart;
    /**
     * True when editing the wallbox held by StateController rather than one passed as an argument.
     * It shows the autostart row, routes save through the network check and adds the reset and
     * choose-screen steps on delete.
     */
    private boolean isWBPaired = false;
    private EditText mIpView, mPinView, mNameView;
    private Switch mAutoStartView;
    /**
     * The entity being edited; persistConfiguration updates it in place and writes it back.
     */
    private WallboxDao.Entity mWallbox;

    /**
     * A null wallbox here makes onCreate fall back to the wallbox held by StateController.
     */
    public static WallboxConfigurationFragment newInstance(final WallboxDao.Entity wallbox)
    {
        WallboxConfigurationFragment fragment = new WallboxConfigurationFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("wallbox", wallbox);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        final Bundle arguments = getArguments();
        if (arguments != null)
        {
            mWallbox = (WallboxDao.Entity) arguments.getSerializable("wallbox");
        }
        // No wallbox in the arguments means the screen edits the currently paired wallbox.
        if (mWallbox == null)
        {
            isWBPaired = true;
            mWallbox = StateController.getInstance(false).getWallbox();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Removes the menu items added before this call, so this screen shows no options.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_settings_wallbox_configuration, container, false);
        mIpView = (EditText) view.findViewById(R.id.settings_wallbox_configuration_edt_ip);
        mPinView = (EditText) view.findViewById(R.id.settings_wallbox_configuration_edt_pin1);
        mNameView = (EditText) view.findViewById(R.id.settings_wallbox_configuration_edt_name);
        mAutoStartView = (Switch) view.findViewById(R.id.settings_wallbox_configuration_tb_autostart);
        View mAutoStartViewLable = view.findViewById(R.id.settings_wallbox_configuration_tv_label_autostart);
        // With RFID enabled, the autostart switch and its label are hidden. The switch still holds
        // the stored value, so saving writes back the same autostart.
        boolean isRFIDInstalled = StateController.getInstance(false).isRFIDEnabled();
        if (isRFIDInstalled)
        {
            mAutoStartView.setVisibility(View.GONE);
            mAutoStartViewLable.setVisibility(View.GONE);
        }
        else
        {
            mAutoStartView.setVisibility(View.VISIBLE);
            mAutoStartViewLable.setVisibility(View.VISIBLE);
        }

        // Fields start from the stored entity, so saving without edits writes back the same
        // values.
        mIpView.setText(mWallbox.ip);
        mPinView.setText(mWallbox.pin);
        mNameView.setText(mWallbox.name);
        mAutoStartView.setChecked(mWallbox.autostart);

        mNameView.setFilters(new InputFilter[] { new WallboxNameInputFilter() });

        // For a wallbox that is not paired, the whole autostart row is hidden and save reuses the
        // stored autostart value.
        if (!isWBPaired)
            view.findViewById(R.id.settings_wallbox_configuration_layout_autostart).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        EditText ipView = (EditText) view.findViewById(R.id.settings_wallbox_configuration_edt_ip);
        view.findViewById(R.id.settings_wallbox_configuration_save).setOnClickListener(this);
        view.findViewById(R.id.settings_wallbox_configuration_delete_wallbox).setOnClickListener(this);
        // The IP filter is set here and the name filter in onCreateView; both apply from the first
        // keystroke.
        ipView.setFilters(new InputFilter[] { new IpAddressInputFilter() });
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Sets the header title on each start as well as on later state changes.
        onStateChange();
    }

    /**
     * Closes the soft keyboard when the fragment is paused.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        ((BaseHomeChargerActivity) getActivity()).closeKeyboard(mIpView.getWindowToken());
    }

    @Override
    public void onStateChange()
    {
        super.onStateChange();
        showWallboxSubtitleFragmentHeader(getString(R.string.WallboxSettings_ConfigureWallbox));
    }

    @Override
    public Loader<Integer> onCreateLoader(int id, Bundle args)
    {
        return new AsyncTaskLoader<Integer>(getActivity())
        {

            @Override
            public Integer loadInBackground()
            {
                // Requests the general configuration with the entered PIN, so this call acts as
                // the PIN check before anything is written to the device.
                String url = String.format(DordatiaUri.GET_GENERAL_CONFIG.getPath(), mPin);
                NetworkConnection.ConnectionResult result = NetworkConnection.execute(Uri
                        .parse(DordatiaUri.getBaseUrl(mIp, StateController.getInstance(false).getWallboxPort()) + url).toString(),
                        NetworkConnection.Method.GET, NetworkConnection.getJsonHeaders(), null);
                // Returns 0 when no connection result came back; otherwise the first non-200 code
                // stops the chain, so each post runs only after every earlier step returned 200.
                // Example: the GET answers 403, nothing is posted, and 403 reaches onLoadFinished
                // as a wrong PIN.
                if (result == null)
                    return 0;
                else if (result.responseCode != 200)
                    return result.responseCode;

                int resultCode;
                // Only the name is sent in this change; every other field is passed as null.
                GeneralConfigurationChange generalData = new GeneralConfigurationChange(mName, null, null, null, null, null, null,
                        null);
                if ((resultCode = PairingUtils.postDeviceInfo(mIp, mPin, generalData)) != 200)
                    return resultCode;

                // Sends autostart together with the current permanent save mode from
                // StateController. The code of this last post is the loader result.
                ChargeDataChange changeData = new ChargeDataChange(StateController.getInstance(false).isPermamentSaveMode(), null,
                        mAutostart, null, null);
                return PairingUtils.postChargeData(mIp, mPin, changeData);
            }
        };
    }

    /**
     * Messages run on the looper of the thread that creates the fragment. Message 0 is the single
     * success path, used both after the loader and for the direct save of a non-paired wallbox.
     */
    Handler uiHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                // fill and save WallboxDao.Entity with configuration infos
                persistConfiguration();

                // dismiss progress dialog
                getBaseActivity().stopProgressDialog();

                // go back to settings fragment
                getFragmentManager().popBackStack();
            }
        }
    };

    @Override
    public void onLoadFinished(Loader<Integer> loader, Integer result)
    {
        ((BaseHomeChargerActivity) getActivity()).stopProgressDialog();



        // Nothing is persisted on any non-200 result, so the user can correct the input and save
        // again. A result of 0, meaning no connection, falls into the IP dialog branch.
        if (result.intValue() == 200)
        {
            uiHandler.sendEmptyMessage(0);
        }
        else if (result.intValue() == 403)
        {
            ((BaseHomeChargerActivity) getActivity()).showDialogOnWrongPin();
        }
        else
        {
            // all other errors are reported as an ip configuration problem
            ((BaseHomeChargerActivity) getActivity()).showDialogOnWrongIpAddress(mIp);

        }
    }

    /**
     * Also stops the dialog when the loader is reset while the check is still running.
     */
    @Override
    public void onLoaderReset(Loader<Integer> loader)
    {
        ((BaseHomeChargerActivity) getActivity()).stopProgressDialog();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.settings_wallbox_configuration_save:
                /**
                 * (1) read configuration parameters from input fields
                 */
                mIp = mIpView.getText().toString();
                // IP and PIN are taken as typed. Only the name is trimmed, so a name made only of
                // spaces counts as empty.
                mPin = mPinView.getText().toString();
                mName = mNameView.getText().toString().trim();
                /**
                 * (1,1') name must not be empty
                 */
                if (mName.length() == 0)
                {
                    OneButtonDialog.createDialog(getString(R.string.WallboxSettings_InvalidName)).show(getFragmentManager());
                    return;
                }
                // The paired wallbox takes autostart from the switch; any other wallbox keeps its
                // stored value.
                if (isWBPaired)
                    mAutostart = mAutoStartView.isChecked();
                else
                    mAutostart = mWallbox.autostart;
                /**
                 * (1.1) name has to be unique branch:
                 */
                boolean shouldCheckNameUniqueness = false;
                // The uniqueness lookup runs only when the name differs, ignoring case, from the
                // edited wallbox's stored name. A case-only rename of that wallbox skips it.
                if (StateController.getInstance(false) != null)
                {
                    final String currentWallboxName = mWallbox.name;
                    if (!mName.equalsIgnoreCase(currentWallboxName)) // has name changed?
                    {
                        shouldCheckNameUniqueness = true;
                    }
                }
                if (shouldCheckNameUniqueness)
                {
                    final WallboxDao.Entity wallboxWithSameName = WallboxDao.loadWallboxByName(getActivity(), mName);
                    if (wallboxWithSameName != null) // do not accept wallbox name already given
                    {
                        OneButtonDialog.createDialog(String.format(getString(R.string.Wallbox_NameNotUnique), mName)).show(getFragmentManager());
                        return;
                    }
                }

                // ensure wallbox ip address is not used for any currently defined wallbox:
                if (!mIp.equals(mWallbox.ip))
                {
                    // ip address has changed, check if new ip address is used for any other wallbox
                    final WallboxDao.Entity existingWallbox = WallboxDao.loadWallboxByIp(getActivity(), mIp);
                    if (existingWallbox != null)
                    {
                        OneButtonDialog.createDialog(getString(R.string.Wallbox_Existing, existingWallbox.name))
                                .show(getFragmentManager());
                        return;
                    }
                }
                /**
                 * (2) if user data is valid, start progress dialog and check PIN
                 */
                if (isWBPaired)
                {
                    ((BaseHomeChargerActivity) getActivity()).startProgressDialog(null, getString(R.string.Wallbox_Checking_PIN));
                    // restartLoader drops any earlier result for id 0. forceLoad is needed because
                    // this AsyncTaskLoader does not override onStartLoading and so would not begin
                    // loading by itself.
                    this.getLoaderManager().restartLoader(0, null, WallboxConfigurationFragment.this).forceLoad();
                }
                else
                {
                    // A non-paired wallbox is saved locally only, without contacting the device.
                    uiHandler.sendEmptyMessage(0);
                }
                break;

            case R.id.settings_wallbox_configuration_delete_wallbox:
                deleteWallbox();
                break;
        }
    }

    /**
     * Asks for confirmation in a dialog that cannot be dismissed without a choice. On yes, it
     * deletes the entity and chooses where to go from the number of wallboxes left.
     */
    private void deleteWallbox()
    {
        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setCancelable(false);
        alert.setTitle(getText(de.dordatia.homecharger.R.string.AlertView_DeleteWallbox_Title));
        alert.setMessage(getText(R.string.AlertView_DeleteWallbox_Message));
        alert.setPositiveButton(getText(de.dordatia.homecharger.R.string.AlertView_Yes_Button), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                final WallboxDao wallboxDao = new WallboxDao(getActivity());
                final boolean success = wallboxDao.delete(mWallbox.getId());
                // A failed delete is only logged; the reset and navigation below still run.
                if (!success)
                {
                    android.util.Log.w(TAG, "deleteWallbox::onClick(): unable to delete wallbox");
                }

                if (isWBPaired)
                {
                    // Clears the paired wallbox in StateController before the remaining wallboxes
                    // are counted.
                    StateController.getInstance(false).resetWallbox();
                }
                // number of remaining wallbox entities
                final long cnt = wallboxDao.count();

                // The navigation hint on the home screen is turned on when at most one wallbox
                // remains.
                if (cnt < 2)
                    PreferencesManager.getInstance().activateNaviHintOnHomeScreen();

                if (cnt == 0) // user has deleted last wallbox, go to pairing
                {
                    ((BaseHomeChargerActivity) getActivity()).startPairingActivity(SplashScreenActivity.FLAG_EXTRA_SHOW_START_SCREEN, true);
                }
                else if (isWBPaired) // user has been deleting the current wallbox
                {
                    ((BaseHomeChargerActivity) getActivity()).startPairingActivity(SplashScreenActivity.FLAG_EXTRA_SHOW_CHOOSE_SCREEN,
                            true);
                }
                else // user has been deleting any other wallbox than the currently online one
                {
                    // Pops every back stack entry down to and including the one tagged
                    // WallboxOfflineFragment.TAG.
                    getFragmentManager().popBackStack(WallboxOfflineFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        });
        alert.setNegativeButton(getText(de.dordatia.homecharger.R.string.AlertView_No_Button), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * fill and save WallboxDao.Entity with configuration infos
     */
    private void persistConfiguration()
    {
        final WallboxDao dao = new WallboxDao(getActivity());
        mWallbox.ip = mIp;
        mWallbox.pin = mPin;
        // A name change is flagged only for a non-paired wallbox, and the comparison is
        // case-sensitive. Example: renaming Garage to garage skips the case-insensitive uniqueness
        // lookup in onClick but still sets nameChanged.
        if ((!isWBPaired) && (!TextUtils.equals(mName, mWallbox.name)))
            mWallbox.nameChanged = true;
        mWallbox.name = mName;
        mWallbox.autostart = mAutostart;
        // Writes ip, pin, name and autostart together in one persistData call.
        dao.persistData(mWallbox);
    }
}
