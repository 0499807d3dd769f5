package de.dordatia.homecharger.ui.homescreen;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.enums.Action;
import de.dordatia.homecharger.enums.ApplicationModes;
import de.dordatia.homecharger.enums.ApplicationStates;
import de.dordatia.homecharger.json.dto.ChargeDataChange;
import de.dordatia.homecharger.json.dto.GeneralConfigurationChange;
import de.dordatia.homecharger.network.NetworkHandler;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.SplashScreenActivity;
import de.dordatia.homecharger.ui.dialog.OneButtonDialog;
import de.dordatia.homecharger.ui.rfid.RfidAdministrationActivity;
import de.dordatia.homecharger.utils.DeviceInformation;
import de.dordatia.homecharger.utils.LocaleUnitsUtil;

/**
 * <p>
 * This fragment offers the main view of this application.
 * </p>
 * <p>
 * It shows a state dependent top bar with the wall box image, information tiles and a bottom area with a left and a
 * right box. All displayed values, images, colors and layouts are provided by the state controller.
 * </p>
 */

public class HomeScreenFragment extends BaseHomeChargerFragment {

    public static final String TAG = HomeScreenFragment.class.getSimpleName();

    /** Singleton */
    private static HomeScreenFragment instance;

    /**
     * The instance is created lazily with no locking, and the same instance, with its receiver and
     * handler fields, is returned on every call.
     */
    public static HomeScreenFragment getInstance() {
        if (instance == null) {
            instance = new HomeScreenFragment();
        }
        return instance;
    }

    // receivers for the transfer results
    private TransferChargeStateLocalBroadcastReceiver chargeStateReceiver = null;
    private ChangedToRemoteControlLocalBroadcastReceiver remoteControlReceiver = null;
    private NetworkHandler networkHandler = null;

    // height shares of the available content height for wallbox text, top bar and tiles
    private static double HEIGHT_WALLBOX_PERCENT = 0.15;
    private static double HEIGHT_TOPBAR_PERCENT = 0.15;
    private static double HEIGHT_TILES_NORMALDEVICE_PERCENT = 0.7100d;
    private static double HEIGHT_TILES_NORMALDEVICE_Z10_PERCENT = 0.7100d;
    private static double HEIGHT_TILES_NORMALDEVICE_SOFTKEYS_PERCENT = 0.7105d;
    private static double HEIGHT_TILES_SMALLDEVICE_PERCENT = 0.7130d;

    // screen height thresholds in pixels for the different device classes
    private static int THRESHOLD_HEIGHT_SMALLDEVICE = 800;
    /**
     * This threshold is public, unlike the other device thresholds.
     */
    public static int THRESHOLD_HEIGHT_Q10 = 620;
    private static int THRESHOLD_HEIGHT_NORMALDEVICE_Z10 = 1180;
    private static int THRESHOLD_HEIGHT_NORMALDEVICE_SOFTKEYS = 1776;
    private static int THRESHOLD_HEIGHT_LARGEDEVICE = 2900;

    // used to execute the pause/off animation of the view
    private AnimatorSet mPauseAnim;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // we initialise them on demand later
        networkHandler = null;

        // inflates the view from the resources
        final View view = inflater.inflate(R.layout.fragment_homescreen, container, false);

        // resolves its relative topImage size
        view.post(new Runnable() {
            @Override
            public void run() {
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int screenHeight = size.y;

                // Screens of 620 px or less keep the heights from the XML layout unchanged.
                if (screenHeight > THRESHOLD_HEIGHT_Q10) {
                    // subtract the reserved areas at the top and bottom
                    int contentHeight = screenHeight - DeviceInformation.getReservedHeightTop(getActivity());
                    contentHeight -= view.findViewById(R.id.v_homescreen_bottom).getHeight();

                    LinearLayout ll_tiles = (LinearLayout) view.findViewById(R.id.ll_homescreen_tiles);
                    ViewGroup.LayoutParams params = ll_tiles.getLayoutParams();

                    // The thresholds are checked in ascending order, so each branch covers the
                    // range up to its limit. For example, a 1280 px screen falls into the softkeys
                    // branch, and with 1000 px of content the tiles get (int)(1000 * 0.7105) =
                    // 710, because the cast truncates 710.5.
                    if (screenHeight <= THRESHOLD_HEIGHT_SMALLDEVICE) {
                        params.height = (int) (contentHeight * HEIGHT_TILES_SMALLDEVICE_PERCENT);
                    } else if (screenHeight <= THRESHOLD_HEIGHT_NORMALDEVICE_Z10) {
                        params.height = (int) (contentHeight * HEIGHT_TILES_NORMALDEVICE_Z10_PERCENT);
                    } else if (screenHeight <= THRESHOLD_HEIGHT_NORMALDEVICE_SOFTKEYS) {
                        params.height = (int) (contentHeight * HEIGHT_TILES_NORMALDEVICE_SOFTKEYS_PERCENT);
                    } else if (screenHeight <= THRESHOLD_HEIGHT_LARGEDEVICE) {
                        params.height = (int) (contentHeight * HEIGHT_TILES_NORMALDEVICE_PERCENT);
                    } else {
                        // the tiles take the space left by top bar, wallbox text and triangle
                        View topBar = view.findViewById(R.id.rl_homescreen_topbar);
                        View wallboxText = view.findViewById(R.id.tv_homescreen_wallbox);
                        View topTriangle = view.findViewById(R.id.iv_homescreen_wallbox_triangle);

                        // Above the large-device threshold the tiles get whatever remains. The top
                        // bar and wallbox text are only resized further down, so this subtraction
                        // uses their heights from the XML layout. A view that is not found counts
                        // as 0.
                        params.height = contentHeight
                                - ((topBar == null) ? 0 : topBar.getHeight())
                                - ((wallboxText == null) ? 0 : wallboxText.getHeight())
                                - ((topTriangle == null) ? 0 : topTriangle.getHeight());
                    }

                    ll_tiles.setLayoutParams(params);

                    // top bar height relative to the available content height
                    RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rl_homescreen_topbar);
                    params = rl.getLayoutParams();
                    params.height = (int) (contentHeight * HEIGHT_TOPBAR_PERCENT);
                    rl.setLayoutParams(params);

                    // wallbox text height relative to the available content height
                    final TextView wallBoxText = (TextView) view.findViewById(R.id.tv_homescreen_wallbox);
                    // The name is set here as well because this runnable may run after onStart has
                    // already set it.
                    wallBoxText.setText(StateController.getInstance(false).getWallboxName());
                    params = wallBoxText.getLayoutParams();
                    params.height = (int) (contentHeight * HEIGHT_WALLBOX_PERCENT);
                    wallBoxText.setLayoutParams(params);
                }
            }
        });

        return view;
    }

    /** HomeScreenFragment is the main page. It always handles the back press and finishes the activity. */
    @Override
    public boolean onBackPressed() {
        // Back on the main page always closes the activity and reports the press as handled.
        getActivity().finish();
        return true;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // the app version is not shown on the home screen
        TextView version = (TextView) view.findViewById(R.id.homescreen_txt_app_version);
        // The view is hidden before the base class handles onViewCreated.
        version.setVisibility(View.GONE);

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * on entering the home screen, the view is refreshed.
     */
    @Override
    public void onStart() {
        super.onStart();
        // show current information
        onStateChange();

        WallboxDao.Entity wallbox = StateController.getInstance(false).getWallbox();
        // Without a stored wallbox the pairing flow is opened instead of filling in the name.
        if (wallbox == null) {
            // no wallbox yet - start the pairing
            ((BaseHomeChargerActivity) getActivity()).startPairingActivity(SplashScreenActivity.FLAG_EXTRA_SHOW_START_SCREEN, true);
        } else {
            // update wallBox name
            final TextView wallBoxText = (TextView) getActivity().findViewById(R.id.tv_homescreen_wallbox);
            // The lookup goes through the activity's view hierarchy, not through getView().
            wallBoxText.setText(wallbox.name);
        }
    }

    /**
     * for every change of state, the view needs to be refreshed and adapted to the new state
     */
    @Override
    public void onStateChange() {
        // the options menu depends on state controller entries.
        getActivity().invalidateOptionsMenu();

        // nothing to update without a view
        if (getView() == null) {
            return;
        }

        // get current information set from state controller
        StateController info = StateController.getInstance(false);

        /*********************** top left - start - consists of image button, relative layout (as a button) and text */
        // set the status dependent image to the top left
        ImageButton imageButtonUpperLeft = (ImageButton) getView().findViewById(R.id.ib_homescreen_box_upperLeft_content_symbol);
        imageButtonUpperLeft.setImageDrawable(getResources().getDrawable(info.getresource_imageTopLeft()));

        // set also the headline - that also is dependent on the current state
        TextView headlineUpperLeft = (TextView) getView().findViewById(R.id.tv_homescreen_box_upperLeft_header);
        headlineUpperLeft.setText(info.getresource_headerTopLeft());

        // only show the detail button if it should be shown
        ImageButton contextButtonUpperLeft = (ImageButton) getView().findViewById(R.id.ib_homescreen_box_upperLeft_content_context);
        RelativeLayout clickSurfaceUpperLeft = (RelativeLayout) getView().findViewById(R.id.rl_homescreen_content_upperLeft);
        // The symbol and the surrounding click area are enabled and disabled together. INVISIBLE
        // keeps the context button's space, so the tile layout does not shift.
        if (info.getVisibility_detailsTopLeft() == View.VISIBLE) {
            imageButtonUpperLeft.setEnabled(true);
            clickSurfaceUpperLeft.setEnabled(true);
            contextButtonUpperLeft.setVisibility(View.VISIBLE);
        } else {
            imageButtonUpperLeft.setEnabled(false);
            clickSurfaceUpperLeft.setEnabled(false);
            contextButtonUpperLeft.setVisibility(View.INVISIBLE);
        }
        /*********************** top left - end */

        /*********************** top bar - start - gets an image resource and text resource - can change depending on state */
        // only replace the image if its resource changed
        ImageView topBarImage = ((ImageView) getView().findViewById(R.id.iv_homescreen_topbar_image));
        int resId = info.getResource_imageTopBar();
        // Only a changed resource ID replaces the image, so a refresh with the same state neither
        // restarts an AnimationDrawable nor resets the pause pulse. The instanceof test covers the
        // first call, when the tag is still null.
        if (!(topBarImage.getTag() instanceof Integer) || resId != (Integer) topBarImage.getTag()) {
            topBarImage.setTag(resId);

            // the resource ID given by the info state is used to fetch the image itself
            Drawable topBarDrawable = getResources().getDrawable(info.getResource_imageTopBar());
            topBarImage.setImageDrawable(topBarDrawable);

            // start animated images
            if (topBarDrawable instanceof AnimationDrawable)
                ((AnimationDrawable) topBarDrawable).start();

            // Without charge data the pause animation is left in whatever state it already had.
            if (StateController.getInstance(false).getChargeData() != null) {
                if (StateController.getInstance(false).getChargeData().isChargingStatePausedByCar())
                    startPauseAnimation(topBarImage);
                else {
                    cancelPauseAnimation();
                    topBarDrawable.setAlpha(255);
                }
            }
        }

        // now set the status color for the top bar
        ((RelativeLayout) getView().findViewById(R.id.rl_homescreen_topbar)).setBackgroundResource(info.getResource_colorStatus());

        // and set the appropriate text next to the logo
        ((TextView) getView().findViewById(R.id.tv_homescreen_topbar_text)).setText(info.getResource_stringTopBar());

        // update wallbox description
        final TextView wallBoxText = (TextView) getView().findViewById(R.id.tv_homescreen_wallbox);
        wallBoxText.setTextColor(getResources().getColor(info.getResource_colorStatus()));
        wallBoxText.setText(StateController.getInstance(false).getWallboxName());
        /*********************** top bar - end */

        /*********************** middle  - start - not changing layout but text and symbols, still state dependent */
        // update upperRight text - very easy just get it and show it from the information set
        ((TextView) getView().findViewById(R.id.tv_homescreen_box_upperRight_content_value)).setText(info.getValue_textTopRight());
        // update middleLeft text
        ((TextView) getView().findViewById(R.id.tv_homescreen_box_middleLeft_content_value)).setText(info.getValue_textMiddleLeft());
        TextView text = (TextView) getView().findViewById(R.id.tv_homescreen_box_middleLeft_content_subvalue);
        text.setVisibility(info.getVisibility_subtextMiddleLeft());
        // Visibility is applied first. The subtext is only updated while it is shown, so a hidden
        // subtext keeps its previous value.
        if (info.getVisibility_subtextMiddleLeft() == View.VISIBLE) {
            text.setText(info.getValue_textMiddleLeft_subtext());
        }
        // update middleRightText
        ((TextView) getView().findViewById(R.id.tv_homescreen_box_middleRight_content_value)).setText(info.getValue_textMiddleRight());
        text = (TextView) getView().findViewById(R.id.tv_homescreen_box_middleRight_content_subvalue);
        text.setVisibility(info.getVisibility_subtextMiddleRight());
        if (info.getVisibility_subtextMiddleRight() == View.VISIBLE) {
            text.setText(info.getValue_textMiddleRight_subtext());
        }
        /*********************** middle - end */

        /*********************** bottom left rectangle - start - layouts and content is dependent of the current state*/
        // clear views on layout
        // The layout is inflated again every time the screen is refreshed.
        FrameLayout layoutBottomLeft = (FrameLayout) getView().findViewById(R.id.fl_homescreen_content_bottomLeft);
        // inflate() with a root attaches the new layout to the container, so the old content must
        // be removed first. Otherwise every refresh would stack another copy.
        layoutBottomLeft.removeAllViews();

        // add content layout
        int layout_ResourceId = info.getresource_layoutBottomLeft();
        getActivity().getLayoutInflater().inflate(layout_ResourceId, layoutBottomLeft);

        // set proper content - find the layout with the exact instance
        switch (layout_ResourceId) {
            case R.layout.fragment_homescreen_bottom_left_remote:
                TextView value = (TextView) getView().findViewById(R.id.tv_homescreen_box_bottomLeft_content_value);
                TextView measure = (TextView) getView().findViewById(R.id.tv_homescreen_box_bottomLeft_content_measure);
                value.setText(info.getValue_textBottomLeft_remote());
                measure.setText(getString(R.string.Unit_EuroPerKwh, LocaleUnitsUtil.getLocalCurrencySymbol(getActivity())));
                break;

            case R.layout.fragment_homescreen_bottom_left_energy:
                TextView first = (TextView) getView().findViewById(R.id.tv_homescreen_box_bottomLeft_content_upper_value);
                TextView firstMeasure = (TextView) getView().findViewById(R.id.tv_homescreen_box_bottomLeft_content_middle_value);
                TextView second = (TextView) getView().findViewById(R.id.tv_homescreen_box_bottomLeft_content_lower_value);
                TextView firstHeadline = (TextView) getView().findViewById(R.id.tv_homescreen_box_bottomLeft_content_middle);
                TextView secondHeadline = (TextView) getView().findViewById(R.id.tv_homescreen_box_bottomLeft_content_middle_measure);
                first.setText(info.getValue_textBottomLeft_energy_remEnergy());
                firstMeasure.setText(info.getValue_textBottomLeft_energy_remChrgTime());
                firstHeadline.setTextColor(getResources().getColor( StateController.getInstance(false).getColor_colorBottomLeft_remChargingTime()));
                firstMeasure.setTextColor(getResources().getColor( StateController.getInstance(false).getColor_colorBottomLeft_remChargingTime()));
                secondHeadline.setTextColor(getResources().getColor( StateController.getInstance(false).getColor_colorBottomLeft_remChargingTime()));
                second.setText(info.getValue_textBottomLeft_energy_excessCharging());
                secondHeadline.setText(info.getValue_textBottomLeft_energy_remChrgTime_measure());
                second.setTextColor(getResources().getColor(info.getResource_colorBottomLeft_energyManager_excessCharging()));
                break;

            default:
                TextView topValue = (TextView) getView().findViewById(R.id.tv_homescreen_box_bottomLeft_content_upper_value);
                TextView topMeasure = (TextView) getView().findViewById(R.id.tv_homescreen_box_bottomLeft_content_upper_measure);
                TextView topHeader = (TextView) getView().findViewById(R.id.tv_homescreen_box_bottomLeft_content_upper);
                TextView lowerValue = (TextView) getView().findViewById(R.id.tv_homescreen_box_bottomLeft_content_lower_value);
                TextView lowerMeasure = (TextView) getView().findViewById(R.id.tv_homescreen_box_bottomLeft_content_lower_measure);
                TextView lowerHeader = (TextView) getView().findViewById(R.id.tv_homescreen_box_bottomLeft_content_lower);
                topValue.setText(info.getValue_textBottomLeft_switch_time_t1());
                lowerValue.setText(info.getValue_textBottomLeft_switch_time_t2());
                topHeader.setTextColor(getResources().getColor(info.getStateResource_colorBottomLeft_t1()));
                topValue.setTextColor(getResources().getColor(info.getStateResource_colorBottomLeft_t1()));
                topMeasure.setTextColor(getResources().getColor(info.getStateResource_colorBottomLeft_t1()));
                topMeasure.setText(getString(R.string.Unit_EuroPerKwh, LocaleUnitsUtil.getLocalCurrencySymbol(getActivity())));
                lowerHeader.setTextColor(getResources().getColor(info.getStateResource_colorBottomLeft_t2()));
                lowerValue.setTextColor(getResources().getColor(info.getStateResource_colorBottomLeft_t2()));
                lowerMeasure.setTextColor(getResources().getColor(info.getStateResource_colorBottomLeft_t2()));
                lowerMeasure.setText(getString(R.string.Unit_EuroPerKwh, LocaleUnitsUtil.getLocalCurrencySymbol(getActivity())));
                break;
        }
        /*********************** bottom left rectangle - end */

        /*********************** bottom right square - start - consits of images, text, headline - everything is state dependent*/
        // clear views on layout
        // The layout is inflated again every time the screen is refreshed.
        FrameLayout layoutBottomRight = (FrameLayout) getView().findViewById(R.id.fl_homescreen_content_bottomRight);
        layoutBottomRight.removeAllViews();
        // When the bottom right area is not visible, its container stays empty after the clear
        // above.
        if (info.getVisibility_layoutBottomRight() == View.VISIBLE) {
            layout_ResourceId = info.getresource_layoutBottomRight();
            // add content layout
            getActivity().getLayoutInflater().inflate(layout_ResourceId, layoutBottomRight);

            // two buttons
            if (layout_ResourceId == R.layout.fragment_homescreen_bottom_right_two_images) {
                ImageButton leftButton = (ImageButton) getView().findViewById(R.id.ib_homescreen_box_bottomRight_left);
                leftButton.setImageDrawable(getResources().getDrawable(info.getresource_imageBottomRight_left()));
                // Button has listener? Than set it.
                View.OnClickListener listener = StateController.getInstance(false).getHandler_imageBottomRight_left();
                // The buttons are freshly inflated, so if the handler is null the button has no
                // click listener.
                if (listener != null)
                    leftButton.setOnClickListener(listener);

                // two buttons
                ImageButton rightButton = (ImageButton) getView().findViewById(R.id.ib_homescreen_box_bottomRight_right);
                rightButton.setImageDrawable(getResources().getDrawable(info.getResource_imageBottomRight_right()));

                // Button has listener? Than set it.
                listener = StateController.getInstance(false).getHandler_imageBottomRight_right();
                if (listener != null)
                    rightButton.setOnClickListener(listener);

                // get text for the two buttons
                TextView leftText = (TextView) getView().findViewById(R.id.tv_homescreen_box_bottomRight_left);
                leftText.setText(info.getResource_textBottomRight_left());
                leftText.setTextColor(getResources().getColor(info.getResource_colorStatus()));
                TextView rightText = (TextView) getView().findViewById(R.id.tv_homescreen_box_bottomRight_right);
                rightText.setText(info.getResource_textBottomRight_right());
                rightText.setTextColor(getResources().getColor(info.getResource_colorStatus()));

            } else if (layout_ResourceId == R.layout.fragment_homescreen_bottom_right_one_image) {
                // one button
                ImageButton buttonMiddle = (ImageButton) getView().findViewById(R.id.ib_homescreen_box_bottomRight_content);
                buttonMiddle.setImageDrawable(getResources().getDrawable(info.getresource_imageBottomRight()));
                // Button has listener? Than set it.
                View.OnClickListener listener = StateController.getInstance(false).getHandler_imageBottomRight();
                if (listener != null)
                    buttonMiddle.setOnClickListener(listener);

                // and get text for the one button
                TextView buttonMiddleText = (TextView) getView().findViewById(R.id.tv_homescreen_box_bottomRight_content);
                buttonMiddleText.setText(info.getresource_textBottomRight());
                buttonMiddleText.setTextColor(getResources().getColor(info.getResource_colorStatus()));
            }
        }
        /*********************** bottom right square - end */
    }


    /**
     * sends a ChargeData message to the wallbox to start a charging process
     */
    public void sendStartRequestToWallbox() {
        // create the message
        Action action = Action.Start;
        // A paused charge is resumed with Continue rather than a new Start.
        if (StateController.getInstance(false).getCurrentState() == ApplicationStates.paused)
            action = Action.Continue;
        ChargeDataChange msg = new ChargeDataChange(StateController.getInstance(false).isPermamentSaveMode(), null, null, action, "00000000");

        // create the broadcast receiver to get the result back
        if (chargeStateReceiver == null) {
            IntentFilter intentFilter = TransferChargeStateLocalBroadcastReceiver.createFilterForChargeDataTransfer();
            chargeStateReceiver = new TransferChargeStateLocalBroadcastReceiver((HomeScreenActivity) this.getActivity());
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chargeStateReceiver, intentFilter);

            // show the modal progress dialog
            chargeStateReceiver.startProgressDialog(null, null, getString(R.string.ProgressHUD_PleaseWait));
        }

        // create the handler to make the network request
        if (networkHandler == null) {
            networkHandler = NetworkHandler.addDevice(StateController.getInstance(false).getWallboxIp(), StateController.getInstance(false).getWallboxPin());
        }

        networkHandler.postChargeData(getActivity(), msg);
    }

    /**
     * shows an alert view to ask the user for a confirmation to stop the charging process
     */
    public void sendStopRequestToWallbox() {
        // create an alertView to ask the user for its confirmation
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

        // The dialog cannot be dismissed by back or outside touch, so the user must answer Yes or
        // No.
        adb.setCancelable(false);
        adb.setTitle(getText(R.string.AlertView_StopChargeTitle));
        adb.setMessage(getText(R.string.AlertView_StopChargeMessage));
        adb.setPositiveButton(getText(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ok - create the message
                ChargeDataChange msg = new ChargeDataChange(StateController.getInstance(false).isPermamentSaveMode(), null, false, Action.Terminate, null);

                // create the broadcast receiver to get the result back
                if (chargeStateReceiver == null) {
                    IntentFilter intentFilter = TransferChargeStateLocalBroadcastReceiver.createFilterForChargeDataTransfer();
                    chargeStateReceiver = new TransferChargeStateLocalBroadcastReceiver((HomeScreenActivity) getActivity());
                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chargeStateReceiver, intentFilter);

                    // show a progress animation
                    chargeStateReceiver.startProgressDialog(getActivity(), null, getString(R.string.ProgressHUD_PleaseWait));
                }

                // create the handler to make the network request
                if (networkHandler == null) {
                    networkHandler = NetworkHandler.addDevice(StateController.getInstance(false).getWallboxIp(), StateController.getInstance(false).getWallboxPin());
                }

                networkHandler.postChargeData(getActivity(), msg);
            }
        });
        adb.setNegativeButton(getText(R.string.No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // just cancel
                dialog.cancel();
            }
        });
        adb.show();
    }

    /**
     * sends a ChargeData message to the wallbox to pause a charging process
     */
    public void sendPauseRequestToWallbox() {
        // create the message
        ChargeDataChange msg = new ChargeDataChange(StateController.getInstance(false).isPermamentSaveMode(), null, null, Action.Pause, "00000000");

        // create the broadcast receiver to get the result back
        if (chargeStateReceiver == null) {
            IntentFilter intentFilter = TransferChargeStateLocalBroadcastReceiver.createFilterForChargeDataTransfer();
            chargeStateReceiver = new TransferChargeStateLocalBroadcastReceiver((HomeScreenActivity) this.getActivity());
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chargeStateReceiver, intentFilter);
        }

        // create the handler to make the network request
        if (networkHandler == null) {
            networkHandler = NetworkHandler.addDevice(StateController.getInstance(false).getWallboxIp(), StateController.getInstance(false).getWallboxPin());
        }

        networkHandler.postChargeData(getActivity(), msg);
    }

    /**
     * changes the charge point to temporary remote control mode
     */
    public void changeToRemoteControlMode() {
        // create the message
        GeneralConfigurationChange config = new GeneralConfigurationChange(null, null, null, null, null, null, null, ApplicationModes.temp_remote);

        // create the broadcast receiver to get the result back
        if (remoteControlReceiver == null) {
            IntentFilter intentFilter = ChangedToRemoteControlLocalBroadcastReceiver.createFilterForConfigTransfer();
            remoteControlReceiver = new ChangedToRemoteControlLocalBroadcastReceiver((HomeScreenActivity) this.getActivity());
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(remoteControlReceiver, intentFilter);

            // show the modal progress dialog
            remoteControlReceiver.startProgressDialog(null, null, getString(R.string.ProgressHUD_PleaseWait));
        }

        // create the handler to make the network request
        if (networkHandler == null) {
            networkHandler = NetworkHandler.addDevice(StateController.getInstance(false).getWallboxIp(), StateController.getInstance(false).getWallboxPin());
        }

        networkHandler.postGeneralConfig(getActivity(), config);
    }


    /**
     * actually this method starts the RFID administration activity
     */
    public void onRFIDClick() {
        Intent intent = new Intent(this.getActivity(), RfidAdministrationActivity.class);
        // Opens the RFID administration screen on top of the home screen.
        startActivity(intent);
    }

    /**
     * method to be invoked after a successful change to application mode
     */
    public void onApplicationModeChangeSuccessful() {

        // check whether to remove the broadcast receiver
        if (remoteControlReceiver != null) {
            // close the progress
            remoteControlReceiver.stopProgressDialog();
            // Unregistering and clearing the field lets the next mode change register a fresh
            // receiver and show its progress dialog again.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(remoteControlReceiver);
            // make sure to set it null to avoid a second receival
            remoteControlReceiver = null;
        }

        // and update the display
        onStateChange();
    }

    /**
     * method to be invoked after a failed change to application mode
     */
    public void onApplicationModeChangeFailed() {
        if (remoteControlReceiver != null) {
            // close the progress
            remoteControlReceiver.stopProgressDialog();
            // The receiver is removed before the failure dialog, so a late result for this
            // transfer no longer reaches the fragment.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(remoteControlReceiver);
            // make sure to set it null to avoid a second receival
            remoteControlReceiver = null;
        }

        OneButtonDialog.createDialog(getString(R.string.TransferFailed)).show(getFragmentManager());
    }

    /**
     * method to be invoked after a successful change to ChargeData
     */
    public void onChargeStateTransferSuccessful() {
        // check whether to remove the broadcast receiver
        if (chargeStateReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(chargeStateReceiver);
            // make sure to set it null to avoid a second receival
            chargeStateReceiver = null;
        }
        // and update the display
        onStateChange();
    }

    /**
     * method to be invoked after a failed change to ChargeData
     */
    public void onChargeStateTransferFailed() {
        if (chargeStateReceiver != null) {
            // The failed transfer ends the same way as a successful one, except that the failure
            // dialog replaces the refresh.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(chargeStateReceiver);
            // make sure to set it null to avoid a second receival
            chargeStateReceiver = null;
        }
        OneButtonDialog.createDialog(getString(R.string.TransferFailed)).show(getFragmentManager());
    }

    /**
     * Dims the top bar image to 30 % and back in a loop, to mark that the car has paused charging.
     */
    private void startPauseAnimation(View topbarAnimView) {
        // The set is built only once and stays bound to the view passed on that first call. Later
        // calls reuse it until cancelPauseAnimation drops it.
        if (mPauseAnim == null) {
            Log.d(TAG, "pauseAnimation(): create new instance");
            mPauseAnim = new AnimatorSet();

            // alpha: 1 -> 0.3 -> 1
            final ObjectAnimator anim1 = ObjectAnimator.ofFloat(topbarAnimView, View.ALPHA, 1.f, 0.3f, 1.f);
            anim1.setDuration(1500L);
            final ObjectAnimator anim2 = ObjectAnimator.ofFloat(topbarAnimView, View.ALPHA, 1.f, 0.3f, 1.f);
            anim2.setDuration(1500L);

            // anim2 runs after anim1, so one pass of the set is two identical 1.5 s dips, 3 s in
            // total.
            mPauseAnim.play(anim2).after(anim1);
            // restart the animation when it ends, as long as it is not cancelled
            mPauseAnim.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                // AnimatorSet has no repeat count of its own, so looping is done by starting the
                // set again when it ends. The restart happens only while the field still holds a
                // set.
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mPauseAnim != null)
                        mPauseAnim.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        }

        // start if it's not running
        if (!mPauseAnim.isStarted() && !mPauseAnim.isRunning()) {
            Log.d(TAG, "pauseAnimation(): start anim");
            mPauseAnim.start();
        }

    }

    /**
     * Stops the pause pulse and drops the set, so the next pause builds a new one for the current
     * view.
     */
    private void cancelPauseAnimation() {
        if (mPauseAnim != null) {
            // end() jumps both animators to their final value, alpha 1, so the image is not left
            // dimmed; the restarting listener is taken off first.
            mPauseAnim.removeAllListeners();
            mPauseAnim.end();
            mPauseAnim = null;
        }
    }
}
