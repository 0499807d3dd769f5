/*
 * Holds the app's single shared view of one wallbox: its mode, charge state, error codes, Wi‑Fi
 * status, last received configuration and charge data, and the stored wallbox record. It turns
 * that state into resource IDs, strings, visibilities and click listeners for the home screen. A
 * configuration from the wallbox enters through setGeneralConfiguration, which maps its device
 * mode, charge state and error number onto the app enums unless debug mode is on; charge data is
 * set separately through setChargeData. Each getter recomputes its answer from the current fields
 * on every call, so the home screen must query again after any update. Everything goes through the
 * static instance from getInstance, which can be rebuilt on request, and that rebuild drops all
 * prior fields.
 */
package de.dordatia.homecharger.controller;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.greenrobot.event.EventBus;
import de.dordatia.homecharger.HomeChargerApplication;
import de.dordatia.homecharger.PreferencesManager;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.enums.ApplicationErrorCodes;
import de.dordatia.homecharger.enums.ApplicationModes;
import de.dordatia.homecharger.enums.ApplicationStates;
import de.dordatia.homecharger.enums.EnumTypes;
import de.dordatia.homecharger.enums.RequestErrorCodes;
import de.dordatia.homecharger.enums.WifiConnectionState;
import de.dordatia.homecharger.json.dto.ChargeData;
import de.dordatia.homecharger.json.dto.GeneralConfiguration;
import de.dordatia.homecharger.network.NetworkUtils;
import de.dordatia.homecharger.network.WifiConnectionStatusReceiver;
import de.dordatia.homecharger.pairing.SSDPConstants;
import de.dordatia.homecharger.pairing.SSDPService;
import de.dordatia.homecharger.ui.energymanager.EnergyManagerActivity;
import de.dordatia.homecharger.ui.homescreen.HomeScreenFragment;
import de.dordatia.homecharger.ui.remotecontrol.RemoteControlActivity;
import de.dordatia.homecharger.ui.switchcontrol.SwitchControlActivity;
import de.dordatia.homecharger.ui.timecontrol.TimeControlActivity;
import de.dordatia.homecharger.utils.ConvertUnitsUtil;

import java.util.Calendar;

/**
 * Callers get the object through getInstance rather than constructing it. A forced rebuild or
 * resetStateController replaces the static instance, so any reference kept from before still sees
 * the old object and its old fields.
 */
public class StateController {
    private static final String TAG = StateController.class.getSimpleName();
    /**
     * The one shared instance; it is null until the first getInstance call creates it.
     */
    private static StateController stateController;

    // State Management:
    private ApplicationModes currentMode;
    /**
     * Set at startup from the Wi‑Fi check, then from chgState in each non-debug configuration. It
     * drives the state-dependent getters below.
     */
    private ApplicationStates currentState;

    /**
     * DeviceError_ErrorNone means no device error. Any other value makes the top bar, the status
     * color and the top-left icon show their error variants, and it hides the bottom-right area.
     */
    private ApplicationErrorCodes currentErrorCode;
    private RequestErrorCodes currentRequestError;
    private WifiConnectionState currentWifiConnectionState;
    /**
     * Stays null until the first charge data arrives. The string getters then return empty
     * strings, but the charging branches of the top-bar getters read this field directly.
     */
    private ChargeData chargeData;

    /**
     * Last received configuration. While it is null, color lookups fall back to 0, the status
     * color is red and both mode opacities stay active.
     */
    private GeneralConfiguration generalConfiguration;

    /**
     * Cached database record of the chosen wallbox. getWallbox loads it lazily, and
     * setGeneralConfiguration writes it back when a configuration arrives.
     */
    private WallboxDao.Entity wallboxEntity;

    /**
     * Both flags come from the configuration's auth and autoChg. When both are on, RFID takes
     * priority in the bottom-right icon, text and listener.
     */
    private boolean rfidEnabled = false;
    private boolean autostartEnabled = false;

    // In debug mode a received configuration does not update state, error code and settings:
    private boolean debugMode = false;

    // static constants:
    private static final float OPACITY_ITEM_ACTIVE = 1.0f;
    /**
     * Alpha for a mode tile that the configuration reports as disabled; 1.0 above is fully opaque.
     */
    private static final float OPACITY_ITEM_INACTIVE = 0.3f;

    public boolean pauseSync = false;
    PeriodicWallboxCheckerLocalBroadcastReceiver periodicCheckerLocalBroadcastReceiver;
    /**
     * Raised when a lost connection starts a new search, and lowered only through
     * resetWallboxSearchIsOngoingFlag.
     */
    private boolean wallboxSearchIsOngoing;

    /**
     * Passing true forces a fresh instance even when one exists. That clears the wallbox cache,
     * configuration, charge data, flags and debug mode. Passing false reuses the existing
     * instance, or creates one if there is none.
     */
    public static StateController getInstance(boolean initStateController) {
        if (stateController == null || initStateController) {
            initStateController(true);
        }
        return stateController;
    }

    /**
     * Replaces the instance in the same way as a forced getInstance call, so a caller still
     * holding the old reference keeps seeing its stale fields.
     */
    public static void resetStateController() {
        initStateController(false);
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    // Methods:
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    private static void initStateController(boolean checkWifi) {
        // A new object starts every field at its declared default before the start values below
        // are applied.
        stateController = new StateController();
        // Starts as offline and is raised to connected only if the device is on Wi‑Fi at this
        // moment.
        boolean isConnectedToWifi = NetworkUtils.isConnectedWifi(HomeChargerApplication.getApplicationContextGlobal());
        stateController.setCurrentWifiConnectionState(WifiConnectionState.offline);
        if (isConnectedToWifi) {
            stateController.setCurrentWifiConnectionState(WifiConnectionState.connected);
        }
        // Time control is the start mode until a configuration supplies devMode.
        stateController.currentMode = ApplicationModes.time_control;

        // Without Wi‑Fi the state starts as error. The top bar then shows the generic error text
        // and the error images even though the error code stays at none.
        if (isConnectedToWifi) {
            stateController.currentState = ApplicationStates.idle;
        } else {
            stateController.currentState = ApplicationStates.error;
        }
        // Both error codes start clean, so the top bar is chosen by state rather than by a device
        // error.
        stateController.currentErrorCode = ApplicationErrorCodes.DeviceError_ErrorNone;
        stateController.currentRequestError = RequestErrorCodes.NONE_0;
    }

    // State Setter:
    // ------------------------------
    public void setCurrentMode(ApplicationModes currentMode) {
        this.currentMode = currentMode;
    }

    public void setCurrentState(ApplicationStates currentState) {
        this.currentState = currentState;
    }

    // State Getter:
    // ------------------------------
    public ApplicationModes getCurrentMode() {
        return currentMode;
    }

    public ApplicationStates getCurrentState() {
        return currentState;
    }

    public void setRfidEnabled(boolean rfidEnabled) {
        this.rfidEnabled = rfidEnabled;
    }

    public ApplicationErrorCodes getCurrentErrorCode() {
        return currentErrorCode;
    }

    public void setCurrentRequestError(RequestErrorCodes currentRequestError) {
        this.currentRequestError = currentRequestError;
    }

    public RequestErrorCodes getCurrentRequestError() {
        return currentRequestError;
    }

    public void setCurrentErrorCode(ApplicationErrorCodes currentErrorCode) {
        this.currentErrorCode = currentErrorCode;
    }

    public boolean isRFIDEnabled() {
        return rfidEnabled;
    }

    public WifiConnectionState getCurrentWifiConnectionState() {
        return currentWifiConnectionState;
    }

    public void setCurrentWifiConnectionState(WifiConnectionState currentWifiConnectionState) {
        this.currentWifiConnectionState = currentWifiConnectionState;
    }

    public void handleCurrentWifiConnectionStateAfterNetworkStateChange(WifiConnectionState connectionState) {
        // Repeated reports of the same state return here, so subscribers get one event per actual
        // change.
        if (this.currentWifiConnectionState == connectionState) {
            return;
        }

        this.currentWifiConnectionState = connectionState;

        // Going offline marks the connection as interrupted and clears the SSDP search results, so
        // a later search starts empty. EventBus subscribers for Boolean receive FALSE for offline
        // and TRUE for any other state.
        if (this.currentWifiConnectionState == WifiConnectionState.offline) {
            WifiConnectionStatusReceiver.connectionInterrupted = true;
            SSDPService.resetSsdpSearchResponseList();
            EventBus.getDefault().post(Boolean.FALSE);
        } else {
            EventBus.getDefault().post(Boolean.TRUE);
        }
    }

    public void handleConnectionToWallboxInterrupted() {
        // Does the same cleanup as going offline, but posts no EventBus event and leaves
        // currentWifiConnectionState as it is.
        WifiConnectionStatusReceiver.connectionInterrupted = true;
        SSDPService.resetSsdpSearchResponseList();

        // Try searching immediately a new wallbox:
        wallboxSearchIsOngoing = true;
        // A LocalBroadcastManager broadcast reaches only receivers in this process registered for
        // the search-all filter. It carries the search-finished command as its callback status.
        Intent intent = new Intent(SSDPConstants.FILTER_NAME_WALLBOX_SEARCH_ALL);
        intent.putExtra(SSDPConstants.KEY_CALLBACK_STATUS, SSDPService.COMMAND_WALLBOX_SEARCH_FINISHED);
        LocalBroadcastManager.getInstance(HomeChargerApplication.getApplicationContextGlobal()).sendBroadcast(intent);
    }

    public GeneralConfiguration getGeneralConfiguration() {
        return generalConfiguration;
    }

    /**
     * Precondition: generalConfiguration must be non-null whenever a wallbox is cached or debug
     * mode is off, because its fields are then read directly.
     */
    public void setGeneralConfiguration(GeneralConfiguration generalConfiguration) {
        this.generalConfiguration = generalConfiguration;

        // Keeps the stored record's name and autostart in step with the device. It writes the
        // record to the database on every configuration received while a wallbox is cached, in
        // debug mode too.
        if (wallboxEntity != null) {
            wallboxEntity.name = generalConfiguration.devName;
            wallboxEntity.autostart = generalConfiguration.autoChg;

            new WallboxDao(HomeChargerApplication.getApplicationContextGlobal()).persistData(wallboxEntity);
        }

        // Order is state first, then the error code from the numeric err, then mode and flags. In
        // debug mode only the stored configuration and the record change, so state, error and mode
        // values set by hand survive.
        if (!debugMode) {
            onReceiveCheckState();
            setCurrentErrorCode(ApplicationErrorCodes.fromInt(generalConfiguration.err));
            onReceiveCheckSettings();
        }
    }

    private void onReceiveCheckSettings() {
        // Remote and TempRemote both become remote_control. A devMode that matches none of the
        // cases leaves currentMode as it was.
        switch (generalConfiguration.devMode) {
            case HomeManager:
                currentMode = ApplicationModes.energy_manager;
                break;
            case Switch:
                currentMode = ApplicationModes.switch_control;
                break;
            case Remote:
            case TempRemote:
                currentMode = ApplicationModes.remote_control;
                break;
            case Time:
                currentMode = ApplicationModes.time_control;
        }
        // Copied on every non-debug configuration, which overwrites any value set earlier through
        // setRfidEnabled.
        autostartEnabled = generalConfiguration.autoChg;
        rfidEnabled = generalConfiguration.auth;
    }

    private void onReceiveCheckState() {
        // A configuration without chgState keeps the previous state instead of forcing a new one.
        if (generalConfiguration == null || generalConfiguration.chgState == null) {
            return;
        }

        // Maps each charge state one to one. A value that matches no case leaves currentState
        // unchanged.
        switch (generalConfiguration.chgState) {
            case Idle:
                currentState = ApplicationStates.idle;
                break;
            case Paused:
                currentState = ApplicationStates.paused;
                break;
            case StandbyConnect:
                currentState = ApplicationStates.standby_connect;
                break;
            case Terminated:
                currentState = ApplicationStates.terminated;
                break;
            case Charging:
                currentState = ApplicationStates.charging;
                break;
            case Error:
                currentState = ApplicationStates.error;
                break;
            case StandbyAuthorize:
                currentState = ApplicationStates.standby_authorize;
        }
    }

    public ChargeData getChargeData() {
        return chargeData;
    }

    public void setChargeData(ChargeData chargeData) {
        this.chargeData = chargeData;
    }

    // INNER CHANGE VALUES GETTER:
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Basic Functions
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    public int getresource_headerTopLeft() {
        // standard behaviour regardless error or not:
        int result = 0;
        // Header string for the current mode. The result stays 0 only for a mode outside these
        // four cases, such as temp_remote.
        switch (currentMode) {
            case energy_manager:
                result = R.string.HomeScreen_Header_DeviceMode_HomeManager;
                break;
            case remote_control:
                result = R.string.HomeScreen_Header_DeviceMode_Remote;
                break;
            case switch_control:
                result = R.string.HomeScreen_Header_DeviceMode_Switch;
                break;
            case time_control:
                result = R.string.HomeScreen_Header_DeviceMode_Time;
                break;
        }
        return result;
    }

    /**
     * Any device error code wins over the charge state, and codes without their own message fall
     * back to the generic error text. Example: state charging with DeviceError_WrongCable yields
     * the wrong-cable message.
     */
    public int getResource_stringTopBar() {
        // default:
        int result = R.string.ChargeState_Charging_StateMessage;

        if (currentErrorCode != ApplicationErrorCodes.DeviceError_ErrorNone) {
            switch (currentErrorCode) {
                case DeviceError_BadlyPluggedCable:
                    result = R.string.DeviceError_BadlyPluggedCable_Message;
                    break;
                case DeviceError_WrongCable:
                    result = R.string.DeviceError_WrongCable_Message;
                    break;
                case DeviceError_DeviceStartup:
                    result = R.string.DeviceError_DeviceStartup_Message;
                    break;
                case DeviceError_ControllerFault:
                    result = R.string.DeviceError_ControllerFault_Message;
                    break;
                case DeviceError_DefectCable:
                    result = R.string.DeviceError_DefectCable_Message;
                    break;
                case DeviceError_HMINoConnection:
                    result = R.string.DeviceError_HMINoConnection_Message;
                    break;
                case DeviceError_InstallationFault:
                    result = R.string.DeviceError_InstallationFault_Message;
                    break;
                case DeviceError_InternalTestsNotPassed:
                    result = R.string.DeviceError_InternalTestsNotPassed_Message;
                    break;
                case DeviceError_Misconfiguration:
                    result = R.string.DeviceError_Misconfiguration_Message;
                    break;
                case DeviceError_MirrorContactError:
                    result = R.string.DeviceError_MirrorContactError_Message;
                    break;
                case DeviceError_Overtemperature:
                    result = R.string.DeviceError_Overtemperature_Message;
                    break;
                case DeviceError_InvalidDeviceTime:
                    result = R.string.DeviceError_InvalidDeviceTime_Message;
                    break;
                case DeviceError_HomeManagerConnectionError:
                    result = R.string.DeviceError_HomeManagerConnectionError_Message;
                    break;
                default:
                    result = R.string.ChargeState_GenericError_StateMessage;
            }
        } else {
            switch (currentState) {
                case idle:
                    result = R.string.ChargeState_Idle_StateMessage;
                    break;
                case terminated:
                    result = R.string.ChargeState_Terminated_StateMessage;
                    break;
                case charging:
                    // Only a three-character hccp value is inspected. For any other length, or
                    // when neither active charging nor a car pause is reported, the default
                    // charging message from the top stays. chargeData must be set while the state
                    // is charging.
                    if (chargeData.hccp.length() == 3) {
                        if (chargeData.isChargingStateChargingActive()) {
                            result = R.string.ChargeState_Charging_ChargingStateMessage;
                        } else if (chargeData.isChargingStatePausedByCar()) {
                            result = R.string.ChargeState_Charging_PauseStateMessage;
                        }
                    }
                    break;
                case paused:
                    result = R.string.ChargeState_Paused_StateMessage;
                    break;
                case standby_authorize:
                    result = R.string.ChargeState_StandbyAuthorize_StateMessage;
                    break;
                case standby_connect:
                    result = R.string.ChargeState_StandbyConnect_StateMessage;
                    break;
                case error:
                    result = R.string.ChargeState_GenericError_StateMessage;
                    break;
                default:
                    // Any state not listed gives 0, so the caller receives no string resource.
                    result = 0;
            }
        }

        return result;
    }

    /**
     * Any device error returns the error image at once, before state or color are looked at.
     */
    public int getResource_imageTopBar() {
        int result = R.drawable.state_error;

        if (currentErrorCode != ApplicationErrorCodes.DeviceError_ErrorNone) {
            return result;
        }

        // Color 0 is also used when no configuration exists. For idle, 0 picks blue; for charging,
        // 0 picks green. So with color 0 an idle box shows blue and a charging one green, and with
        // color 1 it is the other way round.
        int color = generalConfiguration == null ? 0 : generalConfiguration.color;

        switch (currentState) {
            case idle:
                result = color == 0 ? R.drawable.state_idle_blue : R.drawable.state_idle_green;
                break;
            case error:
                result = R.drawable.state_error;
                break;
            case terminated:
            case paused:
            case standby_authorize:
            case standby_connect:
                result = R.drawable.state_waiting;
                break;
            case charging:
                // With a three-character hccp, active charging shows the layered image, a car
                // pause the half-full image, and anything else the plain charging image. Any other
                // hccp length always uses the plain image.
                if (chargeData.hccp.length() == 3) {
                    if (chargeData.isChargingStateChargingActive()) {
                        result = color == 0 ? R.drawable.state_charging_green_layer : R.drawable.state_charging_blue_layer;
                    } else if (chargeData.isChargingStatePausedByCar()) {
                        result = color == 0 ? R.drawable.state_half_full_green : R.drawable.state_half_full_blue;
                    } else {
                        result = color == 0 ? R.drawable.state_charging_green : R.drawable.state_charging_blue;
                    }
                } else {
                    result = color == 0 ? R.drawable.state_charging_green : R.drawable.state_charging_blue;
                }
                break;
            default:
                result = 0;
        }

        return result;
    }

    /**
     * A missing configuration returns red before the error code is checked; after that, any device
     * error also returns red.
     */
    public int getResource_colorStatus() {
        if (generalConfiguration == null) {
            return R.color.status_red_medium;
        }

        int color = generalConfiguration.color;
        int result = R.color.status_red_medium;

        if (currentErrorCode != ApplicationErrorCodes.DeviceError_ErrorNone) {
            return R.color.status_red_medium;
        }

        switch (currentState) {
            case idle:
                // Same color split as the top-bar image: with color 0, idle is blue and charging
                // is green.
                result = color == 0 ? R.color.status_blue_medium : R.color.status_green_medium;
                break;
            case error:
                result = R.color.status_red_medium;
                break;
            case terminated:
            case paused:
            case standby_authorize:
            case standby_connect:
                result = R.color.status_grey_medium;
                break;
            case charging:
                result = color == 0 ? R.color.status_green_medium : R.color.status_blue_medium;
                break;
            default:
                result = 0;
        }

        return result;
    }

    /**
     * Time and switch modes share one layout; a mode outside the four cases gives 0.
     */
    public int getresource_layoutBottomLeft() {
        int result = 0;
        switch (currentMode) {
            case energy_manager:
                result = R.layout.fragment_homescreen_bottom_left_energy;
                break;
            case remote_control:
                result = R.layout.fragment_homescreen_bottom_left_remote;
                break;
            case time_control:
                result = R.layout.fragment_homescreen_bottom_left_switch_time;
                break;
            case switch_control:
                result = R.layout.fragment_homescreen_bottom_left_switch_time;
        }
        return result;
    }

    public int getresource_layoutBottomRight() {
        // Because && binds tighter than ||, charging gets the two-image layout in every mode,
        // while paused gets it only outside remote control. Example: paused in remote_control
        // returns the one-image layout.
        if (currentState == ApplicationStates.charging || currentState == ApplicationStates.paused && currentMode != ApplicationModes.remote_control) {
            return R.layout.fragment_homescreen_bottom_right_two_images;
        } else {
            return R.layout.fragment_homescreen_bottom_right_one_image;
        }
    }

    /**
     * Visible only while charging in energy-manager or time-control mode, the same combinations
     * for which getValue_textMiddleLeft_subtext can produce text.
     */
    public int getVisibility_subtextMiddleLeft() {
        int result = View.GONE;

        if (currentState == ApplicationStates.charging && (currentMode == ApplicationModes.energy_manager || currentMode == ApplicationModes.time_control)) {
            result = View.VISIBLE;
        }
        return result;
    }

    public int getVisibility_subtextMiddleRight() {
        // Only time control shows it. It is visible in every state except terminated, and visible
        // even when terminated if RFID and autostart are both on.
        if (currentMode == ApplicationModes.time_control && (!(currentState == ApplicationStates.terminated) || (rfidEnabled && autostartEnabled))) {
            return View.VISIBLE;
        } else {
            return View.GONE;
        }
    }

    /**
     * A null configuration keeps the tile active; only an explicit false in emEnabled dims it to
     * 0.3.
     */
    public float getOpacity_changeMode_energy() {
        if (generalConfiguration != null && !generalConfiguration.emEnabled) {
            return OPACITY_ITEM_INACTIVE;
        }
        return OPACITY_ITEM_ACTIVE;
    }

    /**
     * Same rule as the energy tile, but driven by dsoEnabled.
     */
    public float getOpacity_changeMode_switch() {
        if (generalConfiguration != null && !generalConfiguration.dsoEnabled) {
            return OPACITY_ITEM_INACTIVE;
        }
        return OPACITY_ITEM_ACTIVE;
    }

    // Reasons for view being erased:
    public int getVisibility_layoutBottomRight() {

        // Lock bottom right area when error is displayed
        if (currentErrorCode != ApplicationErrorCodes.DeviceError_ErrorNone) {
            return View.INVISIBLE;
        } else if (currentState == ApplicationStates.paused || currentState == ApplicationStates.charging || currentState == ApplicationStates.standby_authorize || currentState == ApplicationStates.standby_connect || currentState == ApplicationStates.idle) {
            return View.VISIBLE;
        }

        return View.INVISIBLE;
    }

    /**
     * Hidden in the error, terminated and both standby states; shown in idle, paused and charging.
     */
    public int getVisibility_detailsTopLeft() {
        if (this.currentState == ApplicationStates.error || this.currentState == ApplicationStates.terminated || this.currentState == ApplicationStates.standby_authorize || this.currentState == ApplicationStates.standby_connect) {
            return View.INVISIBLE;
        } else {
            return View.VISIBLE;
        }
    }


    /**
     * Unlike the details area, this image is hidden only in the error state.
     */
    public int getVisibility_imageTopLeftDetail() {
        int result = View.VISIBLE;

        if (currentState == ApplicationStates.error) {
            result = View.INVISIBLE;
        }
        return result;
    }


    /**
     * True in every state except charging. That matches getStateResource_save_button, which can
     * offer the temporary caption only while charging.
     */
    public boolean isPermamentSaveMode() {
        return currentState != ApplicationStates.charging;
    }


    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Dynamic Elements Basic-Modes (not depending on device states):
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++


    public int getresource_headerBottomLeft() {
        // Only energy manager gets its own header; the other three modes share the current-tariff
        // header.
        int result = 0;
        switch (currentMode) {
            case energy_manager:
                result = R.string.HomeScreen_Header_EnergyManagerInfo;
                break;
            case remote_control:
            case time_control:
            case switch_control:
                result = R.string.HomeScreen_Header_CurrentTariff;
        }
        return result;
    }

    /**
     * Dispatches to one of four per-mode helpers that follow the same scheme. The icon is red on a
     * device error or in the error state, gray while terminated, paused or waiting, and
     * color-dependent when idle or charging.
     */
    public int getresource_imageTopLeft() {
        int result = 0;
        switch (currentMode) {
            case energy_manager:
                result = getStateResource_imageTopLeft_energyManager();
                break;
            case remote_control:
                result = getStateResource_imageTopLeft_remote();
                break;
            case time_control:
                result = getStateResource_imageTopLeft_time();
                break;
            case switch_control:
                result = getStateResource_imageTopLeft_switch();
        }
        return result;
    }

    /**
     * With color 0, idle is blue and charging is green; any other color swaps them. Example: color
     * 1 while charging returns the blue home manager icon. A state outside the listed cases gives
     * 0.
     */
    private int getStateResource_imageTopLeft_energyManager() {
        int result = R.drawable.devicemode_homemanager_red;

        if (currentErrorCode != ApplicationErrorCodes.DeviceError_ErrorNone) {
            return result;
        }

        int color = generalConfiguration == null ? 0 : generalConfiguration.color;

        switch (currentState) {
            case idle:
                result = color == 0 ? R.drawable.devicemode_homemanager_blue : R.drawable.devicemode_homemanager_green;
                break;
            case error:
                result = R.drawable.devicemode_homemanager_red;
                break;
            case terminated:
            case paused:
            case standby_authorize:
            case standby_connect:
                result = R.drawable.devicemode_homemanager_gray;
                break;
            case charging:
                result = color == 0 ? R.drawable.devicemode_homemanager_green : R.drawable.devicemode_homemanager_blue;
                break;
            default:
                result = 0;
        }

        return result;
    }

    /**
     * Same scheme as the energy manager helper, using the remote icon set.
     */
    private int getStateResource_imageTopLeft_remote() {
        int result = R.drawable.devicemode_remote_red;

        if (currentErrorCode != ApplicationErrorCodes.DeviceError_ErrorNone) {
            return result;
        }

        int color = generalConfiguration == null ? 0 : generalConfiguration.color;

        switch (currentState) {
            case idle:
                result = color == 0 ? R.drawable.devicemode_remote_blue : R.drawable.devicemode_remote_green;
                break;
            case error:
                result = R.drawable.devicemode_remote_red;
                break;
            case terminated:
            case paused:
            case standby_authorize:
            case standby_connect:
                result = R.drawable.devicemode_remote_gray;
                break;
            case charging:
                result = color == 0 ? R.drawable.devicemode_remote_green : R.drawable.devicemode_remote_blue;
                break;
            default:
                result = 0;
        }

        return result;
    }


    /**
     * Same scheme again, using the switch icon set.
     */
    private int getStateResource_imageTopLeft_switch() {
        int result = R.drawable.devicemode_switch_red;

        if (currentErrorCode != ApplicationErrorCodes.DeviceError_ErrorNone) {
            return result;
        }

        int color = generalConfiguration == null ? 0 : generalConfiguration.color;

        switch (currentState) {
            case idle:
                result = color == 0 ? R.drawable.devicemode_switch_blue : R.drawable.devicemode_switch_green;
                break;
            case error:
                result = R.drawable.devicemode_switch_red;
                break;
            case terminated:
            case paused:
            case standby_authorize:
            case standby_connect:
                result = R.drawable.devicemode_switch_gray;
                break;
            case charging:
                result = color == 0 ? R.drawable.devicemode_switch_green : R.drawable.devicemode_switch_blue;
                break;
            default:
                result = 0;
        }

        return result;
    }

    /**
     * Same scheme again, using the timer icon set.
     */
    private int getStateResource_imageTopLeft_time() {
        int result = R.drawable.devicemode_timer_red;

        if (currentErrorCode != ApplicationErrorCodes.DeviceError_ErrorNone) {
            return result;
        }

        int color = generalConfiguration == null ? 0 : generalConfiguration.color;

        switch (currentState) {
            case idle:
                result = color == 0 ? R.drawable.devicemode_timer_blue : R.drawable.devicemode_timer_green;
                break;
            case error:
                result = R.drawable.devicemode_timer_red;
                break;
            case terminated:
            case paused:
            case standby_authorize:
            case standby_connect:
                result = R.drawable.devicemode_timer_gray;
                break;
            case charging:
                result = color == 0 ? R.drawable.devicemode_timer_green : R.drawable.devicemode_timer_blue;
                break;
            default:
                result = 0;
        }

        return result;
    }

    public int getresource_imageBottomRight() {
        // Stays 0 for charging, terminated and error, since none of them has a case here.
        int result = 0;
        int color = generalConfiguration == null ? 0 : generalConfiguration.color;
        switch (currentState) {
            case idle:
                // In idle the priority is RFID, then autostart, then manual start, each tinted by
                // color; color 0 picks the blue variant.
                if (rfidEnabled) {
                    result = color == 0 ? R.drawable.control_rfid_blue : R.drawable.control_rfid_green;
                } else if (autostartEnabled) {
                    result = color == 0 ? R.drawable.control_autostart_blue : R.drawable.control_autostart_green;
                } else {
                    result = color == 0 ? R.drawable.control_start_blue : R.drawable.control_start_green;
                }
                break;
            case standby_authorize:
            case standby_connect:
                // The breaks sit inside the if branches. With neither RFID nor autostart, both
                // standby states fall through into the paused case and show the gray start icon.
                if (rfidEnabled) {
                    result = R.drawable.control_rfid_gray;
                    break;
                } else if (autostartEnabled) {
                    result = R.drawable.control_autostart_gray;
                    break;
                }
            case paused:
                result = R.drawable.control_start_gray;
                break;
        }
        return result;
    }

    /**
     * Idle with autostart and no RFID returns null, so the icon is not clickable. Standby_connect,
     * charging, terminated and error also return null, while paused always offers start.
     */
    public View.OnClickListener getHandler_imageBottomRight() {
        View.OnClickListener result = null;

        switch (currentState) {
            case idle:
                if (rfidEnabled) {
                    result = handleRFIDSymbolClick();
                } else if (!autostartEnabled) {
                    // Autostart is not used, User can initiate start action by himself
                    result = handleStartRequestClickHandler();
                } else {
                    result = null;
                }
                break;
            case standby_connect:
                // No click action in this state
                break;
            case standby_authorize:
                if (rfidEnabled) {
                    result = handleRFIDSymbolClick();
                } else if (!autostartEnabled) {
                    // Autostart is not used, User can initiate start action by himself
                    result = handleStartRequestClickHandler();
                }
                break;
            case paused:
                result = handleStartRequestClickHandler();
                break;
        }
        return result;
    }

    /**
     * Follows the same priority as the icon: RFID, then autostart, otherwise the start text set
     * here. Paused returns the start text, and every other state gives 0.
     */
    public int getresource_textBottomRight() {
        int result = R.string.ChargeAction_Start;
        switch (currentState) {
            case idle:
            case standby_authorize:
            case standby_connect:
                if (rfidEnabled) {
                    result = R.string.ChargeAction_RFID;
                } else if (autostartEnabled) {
                    result = R.string.ChargeAction_Autostart;
                }
                break;
            case paused:
                return R.string.ChargeAction_Start;
            default:
                result = 0;
        }
        return result;
    }

    /**
     * Picks the left icon of the two-image bottom-right layout for the current mode.
     */
    public int getresource_imageBottomRight_left() {
        int result = 0;
        switch (currentMode) {
            case energy_manager:
                result = getStateResource_imageBottomRight_left_energyManager();
                break;
            case remote_control:
                result = getStateResource_imageBottomRight_left_remote();
                break;
            case time_control:
                result = getStateResource_imageBottomRight_left_time();
                break;
            case switch_control:
                result = getStateResource_imageBottomRight_left_switch();
        }
        return result;
    }

    /**
     * In the three non-remote modes, charging gets stop and paused gets start. Remote control
     * offers stop only while charging. Every other combination returns null.
     */
    public View.OnClickListener getHandler_imageBottomRight_left() {

        switch (currentMode) {
            case energy_manager:
            case time_control:
            case switch_control:
                if (currentState == ApplicationStates.charging) {
                    return handleStopRequestClickHandler();
                } else if (currentState == ApplicationStates.paused) {
                    return handleStartRequestClickHandler();
                }
                return null;
            case remote_control:
                if (currentState == ApplicationStates.charging) {
                    return handleStopRequestClickHandler();
                } else {
                    return null;
                }
        }
        return null;
    }


    /**
     * Left text of the two-image layout, per mode; it pairs with the left icon and listener above.
     */
    public int getResource_textBottomRight_left() {
        int result = 0;
        switch (currentMode) {
            case energy_manager:
                result = getStateResource_textBottomRight_left_energyManager();
                break;
            case remote_control:
                result = getStateResource_textBottomRight_left_remote();
                break;
            case time_control:
                result = getStateResource_textBottomRight_left_time();
                break;
            case switch_control:
                result = getStateResource_textBottomRight_left_switch();
                break;
        }
        return result;
    }

    /**
     * The right text is the switch-mode label while charging or paused. Remote control shows pause
     * instead, and only while charging.
     */
    public int getResource_textBottomRight_right() {
        int result = 0;
        switch (currentMode) {
            case energy_manager:
                result = getStateResource_textBottomRight_right_energyManager();
                break;
            case remote_control:
                result = getStateResource_textBottomRight_right_remote();
                break;
            case time_control:
                result = getStateResource_textBottomRight_right_time();
                break;
            case switch_control:
                result = getStateResource_textBottomRight_right_switch();
                break;
        }
        return result;
    }

    /**
     * Right icon of the two-image layout for the current mode.
     */
    public int getResource_imageBottomRight_right() {
        int result = 0;
        switch (currentMode) {
            case energy_manager:
                result = getStateResource_imageBottomRight_right_energyManager();
                break;
            case remote_control:
                result = getStateResource_imageBottomRight_right_remote();
                break;
            case time_control:
                result = getStateResource_imageBottomRight_right_time();
                break;
            case switch_control:
                result = getStateResource_imageBottomRight_right_switch();
                break;
        }
        return result;
    }

    /**
     * From the three other modes, the right button opens remote control in every state. In remote
     * control it pauses, and only while charging.
     */
    public View.OnClickListener getHandler_imageBottomRight_right() {
        switch (currentMode) {
            case energy_manager:
            case time_control:
            case switch_control:
                return handleRemoteControlRequestClickHandler();
            case remote_control:
                if (currentState == ApplicationStates.charging) {
                    return handlePauseRequestClickHandler();
                } else {
                    return null;
                }
        }
        return null;
    }


    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Event Handlers Concrete Elements:
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    private View.OnClickListener handleRemoteControlRequestClickHandler() {
        // The connection state is read at click time, not when the listener is built. A listener
        // created while online therefore does nothing if the Wi‑Fi has gone offline since.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentWifiConnectionState != WifiConnectionState.offline) {
                    HomeScreenFragment.getInstance().changeToRemoteControlMode();
                }
            }
        };
    }

    /**
     * Same offline guard as above, then asks the home screen fragment to send a start request.
     */
    private View.OnClickListener handleStartRequestClickHandler() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentWifiConnectionState != WifiConnectionState.offline) {
                    HomeScreenFragment.getInstance().sendStartRequestToWallbox();
                }
            }
        };
    }

    /**
     * Same offline guard, forwarding a stop request.
     */
    private View.OnClickListener handleStopRequestClickHandler() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentWifiConnectionState != WifiConnectionState.offline) {
                    HomeScreenFragment.getInstance().sendStopRequestToWallbox();
                }
            }
        };
    }

    /**
     * Same offline guard, forwarding a pause request.
     */
    private View.OnClickListener handlePauseRequestClickHandler() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentWifiConnectionState != WifiConnectionState.offline) {
                    HomeScreenFragment.getInstance().sendPauseRequestToWallbox();
                }
            }
        };
    }

    /**
     * Unlike the other listeners, this one has no offline check and always forwards the click.
     */
    private View.OnClickListener handleRFIDSymbolClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeScreenFragment.getInstance().onRFIDClick();
            }
        };
    }


    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Private BottomRight Helper (Private): Skemas of Icons-displaying similar for all modes + Listener
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++


    private int getStateResource_imageBottomRight_left_energyManager() {
        // Charging shows a color-dependent stop icon and paused a gray start icon; other states
        // give 0. The switch and time helpers below repeat this mapping exactly.
        int color = generalConfiguration == null ? 0 : generalConfiguration.color;
        int result = 0;
        switch (currentState) {
            case charging:
                result = color == 0 ? R.drawable.control_stop_green : R.drawable.control_stop_blue;
                break;
            case paused:
                result = R.drawable.control_start_gray;
        }
        return result;
    }

    /**
     * Charging uses a color-dependent app-control icon and paused the gray one; color 0 picks
     * green.
     */
    private int getStateResource_imageBottomRight_right_energyManager() {
        int color = generalConfiguration == null ? 0 : generalConfiguration.color;
        int result = 0;
        switch (currentState) {
            case charging:
                result = color == 0 ? R.drawable.control_appcontrol_green : R.drawable.control_appcontrol_blue;
                break;
            case paused:
                result = R.drawable.control_appcontrol_gray;
        }
        return result;
    }

    /**
     * Stop while charging, start while paused, 0 otherwise, matching the left listener for this
     * mode.
     */
    private int getStateResource_textBottomRight_left_energyManager() {
        int result = 0;
        switch (currentState) {
            case charging:
                result = R.string.ChargeAction_Stop;
                break;
            case paused:
                result = R.string.ChargeAction_Start;
                break;
        }
        return result;
    }

    /**
     * Both charging and paused label the right button for switching to remote control.
     */
    private int getStateResource_textBottomRight_right_energyManager() {
        int result = 0;
        switch (currentState) {
            case charging:
                result = R.string.ChargeAction_SwitchMode;
                break;
            case paused:
                result = R.string.ChargeAction_SwitchMode;
                break;
        }
        return result;
    }

    /**
     * Remote mode has icons only while charging. Paused returns 0 here, consistent with the
     * one-image layout that paused remote control receives.
     */
    private int getStateResource_imageBottomRight_left_remote() {
        int color = generalConfiguration == null ? 0 : generalConfiguration.color;
        int result = 0;
        switch (currentState) {
            case charging:
                result = color == 0 ? R.drawable.control_stop_green : R.drawable.control_stop_blue;
                break;
        }
        return result;
    }

    /**
     * Color 0 gives the green pause icon, any other value the blue one.
     */
    private int getStateResource_imageBottomRight_right_remote() {
        int color = generalConfiguration == null ? 0 : generalConfiguration.color;
        int result = 0;
        switch (currentState) {
            case charging:
                result = color == 0 ? R.drawable.control_pause_green : R.drawable.control_pause_blue;
                break;
        }
        return result;
    }

    /**
     * Stop text only while charging, matching the remote branch of the left listener.
     */
    private int getStateResource_textBottomRight_left_remote() {
        int result = 0;
        switch (currentState) {
            case charging:
                result = R.string.ChargeAction_Stop;
                break;
        }
        return result;
    }

    /**
     * Pause text only while charging, matching the remote branch of the right listener.
     */
    private int getStateResource_textBottomRight_right_remote() {
        int result = 0;
        switch (currentState) {
            case charging:
                result = R.string.ChargeAction_Pause;
                break;
        }
        return result;
    }

    /**
     * Same mapping as the energy manager left icon.
     */
    private int getStateResource_imageBottomRight_left_switch() {
        int color = generalConfiguration == null ? 0 : generalConfiguration.color;
        int result = 0;
        switch (currentState) {
            case charging:
                result = color == 0 ? R.drawable.control_stop_green : R.drawable.control_stop_blue;
                break;
            case paused:
                result = R.drawable.control_start_gray;
        }
        return result;
    }

    /**
     * Same mapping as the energy manager right icon.
     */
    private int getStateResource_imageBottomRight_right_switch() {
        int color = generalConfiguration == null ? 0 : generalConfiguration.color;
        int result = 0;
        switch (currentState) {
            case charging:
                result = color == 0 ? R.drawable.control_appcontrol_green : R.drawable.control_appcontrol_blue;
                break;
            case paused:
                result = R.drawable.control_appcontrol_gray;
        }
        return result;
    }

    /**
     * Same texts as the energy manager left button.
     */
    private int getStateResource_textBottomRight_left_switch() {
        int result = 0;
        switch (currentState) {
            case charging:
                result = R.string.ChargeAction_Stop;
                break;
            case paused:
                result = R.string.ChargeAction_Start;
                break;
        }
        return result;
    }

    /**
     * Switch-mode text in both charging and paused, through a shared case.
     */
    private int getStateResource_textBottomRight_right_switch() {
        int result = 0;
        switch (currentState) {
            case charging:
            case paused:
                result = R.string.ChargeAction_SwitchMode;
                break;
        }
        return result;
    }

    /**
     * Same mapping as the energy manager left icon, for time control.
     */
    private int getStateResource_imageBottomRight_left_time() {
        int color = generalConfiguration == null ? 0 : generalConfiguration.color;
        int result = 0;
        switch (currentState) {
            case charging:
                result = color == 0 ? R.drawable.control_stop_green : R.drawable.control_stop_blue;
                break;
            case paused:
                result = R.drawable.control_start_gray;
        }
        return result;
    }

    /**
     * Same app-control mapping, for time control.
     */
    private int getStateResource_imageBottomRight_right_time() {
        int color = generalConfiguration == null ? 0 : generalConfiguration.color;
        int result = 0;
        switch (currentState) {
            case charging:
                result = color == 0 ? R.drawable.control_appcontrol_green : R.drawable.control_appcontrol_blue;
                break;
            case paused:
                result = R.drawable.control_appcontrol_gray;
        }
        return result;
    }

    /**
     * Stop while charging, start while paused, as in the other non-remote modes.
     */
    private int getStateResource_textBottomRight_left_time() {
        int result = 0;
        switch (currentState) {
            case charging:
                result = R.string.ChargeAction_Stop;
                break;
            case paused:
                result = R.string.ChargeAction_Start;
                break;
        }
        return result;
    }

    /**
     * Switch-mode text in both charging and paused.
     */
    private int getStateResource_textBottomRight_right_time() {
        int result = 0;
        switch (currentState) {
            case charging:
            case paused:
                result = R.string.ChargeAction_SwitchMode;
                break;
        }
        return result;
    }


    // --------------------- LEFT-BOTTOM Text:

    public int getStateResource_colorBottomLeft_t1() {
        // default:
        int result = R.color.text_black;

        // The T1 text stays black when T1 is the current tariff and turns gray otherwise. With no
        // charge data or no tariff it stays black.
        if (chargeData != null && chargeData.tariff != null) {
            switch (chargeData.tariff) {
                case T1:
                    break;
                case T2:
                    result = R.color.text_deactivated;
                    break;
                default:
                    // Tariff neither T1 nor T2: derive it from the current time
                    if (getCurrentTariffByTime() != EnumTypes.Tariff.T1) {
                        result = R.color.text_deactivated;
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * The remaining-time text is grayed while excess charging, because the time getter then shows
     * only a dash.
     */
    public int getColor_colorBottomLeft_remChargingTime() {
        return isExcessCharging() ? R.color.text_deactivated : R.color.text_black;
    }

    public int getStateResource_colorBottomLeft_t2() {
        // default:
        int result = R.color.text_black;

        // Mirror of the T1 color: T2 text is grayed whenever T1 is, or is computed to be, the
        // current tariff.
        if (chargeData != null && chargeData.tariff != null) {
            switch (chargeData.tariff) {
                case T1:
                    result = R.color.text_deactivated;
                    break;
                case T2:
                    break;
                default:
                    // Tariff neither T1 nor T2: derive it from the current time
                    if (getCurrentTariffByTime() == EnumTypes.Tariff.T1) {
                        result = R.color.text_deactivated;
                    }
            }
        }

        return result;
    }

    /**
     * Computes the current tariff from the two begin times when the charge data names neither T1
     * nor T2. The later of the two begin times splits the timeline: the tariff that begins earlier
     * holds from its own begin up to the later begin, and the other tariff holds outside that
     * window.
     */
    private EnumTypes.Tariff getCurrentTariffByTime() {
        Calendar t1Begin = Calendar.getInstance();
        // Callers check only that chargeData is non-null, so beginT1 and beginT2 must both be
        // present here.
        t1Begin.setTime(chargeData.beginT1);

        Calendar t2Begin = Calendar.getInstance();
        t2Begin.setTime(chargeData.beginT2);

        Calendar currentTime = Calendar.getInstance();

        // The comparison uses full timestamps, date included. Example: T1 begins at 22:00 and T2
        // at 06:00 on the same day. T1 is later, so 12:00 lies in the T2 window and gives T2,
        // while 23:00 or 05:00 gives T1.
        if (t1Begin.compareTo(t2Begin) >= 0) {
            if (currentTime.compareTo(t1Begin) < 0 && currentTime.compareTo(t2Begin) >= 0) {
                return EnumTypes.Tariff.T2;
            } else {
                return EnumTypes.Tariff.T1;
            }
        } else {
            // Here T1 begins first. Example: T1 at 06:00 and T2 at 22:00 give T1 at 12:00, and T2
            // at 23:00 or 05:00.
            if (currentTime.compareTo(t1Begin) >= 0 && currentTime.compareTo(t2Begin) < 0) {
                return EnumTypes.Tariff.T1;
            } else {
                return EnumTypes.Tariff.T2;
            }
        }
    }


    // --------------------- GETTER UI-Values:

    public String getValue_textTopRight() {
        // Like the other value getters, returns an empty string without charge data, so the view
        // clears its text.
        if (chargeData != null) {
            return ConvertUnitsUtil.convertWHToKWH(chargeData.chgNrg, 2);
        }
        return "";
    }

    public String getValue_textMiddleLeft() {
        if (chargeData != null) {
            return chargeData.getActPwrAsString();
        }
        return "";
    }

    public String getValue_textMiddleLeft_subtext() {
        if (chargeData != null) {
            // A value of -1 marks no sublabel and yields an empty string. Energy manager shows the
            // solar label when either excess flag is set. Time control shows the T1 label for T1
            // and the T2 label for any other tariff, null included.
            int resId = -1;
            if (currentState == ApplicationStates.charging) {
                switch (this.getCurrentMode()) {
                    case energy_manager:
                        if ((this.chargeData.excessNrg || this.chargeData.tExcessNrg)) {
                            resId = R.string.HomeScreen_Header_CurrentCharge_Sublabel_Solar;
                        }
                        break;
                    case time_control:
                        if (this.chargeData.tariff == EnumTypes.Tariff.T1) {
                            resId = R.string.HomeScreen_Header_CurrentCharge_Sublabel_TariffT1;
                        } else {
                            resId = R.string.HomeScreen_Header_CurrentCharge_Sublabel_TariffT2;
                        }
                }
            }
            if (resId == -1) {
                return "";
            } else {
                return HomeChargerApplication.getApplicationContextGlobal().getResources().getString(resId);
            }
        }

        return "";
    }

    public String getValue_textMiddleRight() {
        // Both objects must be present, although only the configuration supplies the value shown.
        if (chargeData != null && generalConfiguration != null) {
            return generalConfiguration.getMaxPwrAsString();
        }
        return "";
    }


    public String getValue_textMiddleRight_subtext() {
        if (chargeData != null) {
            String currentTariffMaxValue = "";
            String textTariffChange = "";

            // Shows when the other tariff begins and its max power. Under T1 it names T2's begin
            // and limit; under any other tariff, T1's. Without a configuration both arguments stay
            // empty, but the format string is still filled and returned.
            if (generalConfiguration != null) {
                if (chargeData.tariff == EnumTypes.Tariff.T1) {
                    currentTariffMaxValue = chargeData.getMaxCurrT2InKiloWatt_oneFraction(generalConfiguration.phases);
                    textTariffChange = chargeData.getBeginT2AsString();
                } else {
                    currentTariffMaxValue = chargeData.getMaxCurrT1InKiloWatt_oneFraction(generalConfiguration.phases);
                    textTariffChange = chargeData.getBeginT1AsString();
                }
            }
            return HomeChargerApplication.getApplicationContextGlobal().getResources().getString(R.string.HomeScreen_Header_MaxCharge_Sublabel, textTariffChange, currentTariffMaxValue);
        }
        return "";
    }

    public String getValue_textBottomLeft_remote() {
        if (chargeData != null) {
            return chargeData.getPriceAsString();
        }
        return "";
    }

    public String getValue_textBottomLeft_switch_time_t1() {
        if (chargeData != null) {
            return chargeData.getPriceT1AsString();
        }
        return "";
    }

    public String getValue_textBottomLeft_switch_time_t2() {
        if (chargeData != null) {
            return chargeData.getPriceT2AsString();
        }
        return "";
    }


    /**
     * Only while charging can the caption become temporary. It does so unless the activity for the
     * current mode was opened from settings, and a mode with no case counts as temporary. Every
     * other state gets the permanent caption.
     */
    public int getStateResource_save_button() {
        int result = R.string.Button_SavePermanentCaption;

        switch (currentState) {
            case charging:
                boolean isTempSave;
                switch (currentMode) {
                    case energy_manager:
                        isTempSave = !EnergyManagerActivity.calledFromSettings;
                        break;
                    case remote_control:
                    case temp_remote:
                        isTempSave = !RemoteControlActivity.calledFromSettings;
                        break;
                    case time_control:
                        isTempSave = !TimeControlActivity.calledFromSettings;
                        break;
                    case switch_control:
                        isTempSave = !SwitchControlActivity.calledFromSettings;
                        break;
                    default:
                        isTempSave = true;
                }

                return isTempSave ? R.string.Button_SaveTemporaryCaption : result;
        }

        return result;
    }

    public String getValue_textBottomLeft_energy_remEnergy() {
        if (chargeData != null) {
            return chargeData.getRemEnergyInKiloWatt();
        }
        return "";
    }

    public String getValue_textBottomLeft_energy_remChrgTime() {
        if (chargeData != null) {
            // While excess charging only a dash is shown, and the unit getter below then returns
            // no hour unit, so no unit follows the dash.
            return isExcessCharging() ? "-" : chargeData.getRemainingChargeTimeAsString();
        }
        return "";
    }

    /**
     * Uses only tExcessNrg, whereas the middle-left sublabel also counts excessNrg.
     */
    public boolean isExcessCharging() {
        return chargeData != null ? chargeData.tExcessNrg : false;
    }

    public int getResource_colorBottomLeft_energyManager_excessCharging() {
        // Always black, whatever the state or charge data.
        return R.color.text_black;
    }

    public String getValue_textBottomLeft_energy_remChrgTime_measure() {
        if (chargeData != null) {
            // The hour unit is dropped exactly when the remaining time shows a dash.
            return chargeData.tExcessNrg ? "" : HomeChargerApplication.getApplicationContextGlobal().getString(R.string.Unit_Hour);
        }
        return "";
    }

    public String getValue_textBottomLeft_energy_excessCharging() {
        if (chargeData != null) {
            return chargeData.getExcessChrgAsString();
        }
        return "";
    }

    public boolean isWallboxSearchOngoing() {
        return wallboxSearchIsOngoing;
    }

    public void resetWallboxSearchIsOngoingFlag() {
        this.wallboxSearchIsOngoing = false;
    }

    public WallboxDao.Entity getWallbox() {
        // Lazy load on first use. It reads the last used database id from preferences and, if that
        // id is positive, fills a new entity through refresh and caches it. An id of 0 or below
        // leaves the cache null, so every later call reads preferences again until a wallbox is
        // stored or set.
        if (wallboxEntity == null) {
            long id = PreferencesManager.getInstance(HomeChargerApplication.getApplicationContextGlobal()).getLastUsedWallboxDatabaseId();
            if (id > 0L) {
                WallboxDao wallboxDao = new WallboxDao(HomeChargerApplication.getApplicationContextGlobal());
                WallboxDao.Entity ret = new WallboxDao.Entity();
                wallboxDao.refresh(id, ret);
                wallboxEntity = ret;
            }
        }

        return wallboxEntity;
    }

    public void setWallbox(WallboxDao.Entity wallboxEntity) {
        // Only swaps the cache. Unlike resetWallbox, it does not change the last-used id in
        // preferences.
        this.wallboxEntity = wallboxEntity;

    }

    public void resetWallbox() {
        this.wallboxEntity = null;
        // Setting the stored id to 0 stops the next getWallbox from reloading the record.
        PreferencesManager.getInstance(HomeChargerApplication.getApplicationContextGlobal()).setLastUsedWallboxDatabaseId(0);
    }


    public String getWallboxDeviceKey() {

        // The wallbox getters below all go through getWallbox, so any of them may trigger a
        // database load. They return empty text, or port 0, when no wallbox is stored.
        WallboxDao.Entity wallbox = getWallbox();
        if (wallbox != null) {
            return wallbox.devkey;
        }

        return "";
    }

    public String getWallboxIp() {
        WallboxDao.Entity wallbox = getWallbox();
        if (wallbox != null) {
            return wallbox.ip;
        }

        return "";
    }

    public int getWallboxPort() {
        WallboxDao.Entity wallbox = getWallbox();
        if (wallbox != null) {
            return wallbox.port;
        }

        return 0;
    }

    public String getWallboxPin() {
        WallboxDao.Entity wallbox = getWallbox();
        if (wallbox != null) {
            return wallbox.pin;
        }

        return "";
    }

    /**
     * Falls back to a placeholder name resource rather than to empty text.
     */
    public String getWallboxName() {
        WallboxDao.Entity wallbox = getWallbox();
        if (wallbox != null) {
            return wallbox.name;
        }

        return HomeChargerApplication.getApplicationContextGlobal().getResources().getString(R.string.Wallbox_Found_Name_Placeholder);
    }


    public boolean isAutostart() {
        // True only when RFID and autostart are both on, a stricter test than the autostart checks
        // used for the bottom-right icon and text.
        return rfidEnabled && autostartEnabled;
    }

    public void startPeriodicWallboxCheckerService() {
        // Does nothing without a stored wallbox. The check goes through the static instance, which
        // is this object unless a reset has replaced it.
        if (stateController.getWallbox() == null) {
            return;
        }

        Context applicationContext = HomeChargerApplication.getApplicationContextGlobal();
        Intent intent = new Intent(applicationContext, PeriodicWallboxCheckerService.class);
        PeriodicWallboxCheckerService.enqueueWork(applicationContext, intent);
    }

    public void startPeriodicSyncService(int syncMode) {
        Context applicationContext = HomeChargerApplication.getApplicationContextGlobal();
        Intent intent = new Intent(applicationContext, PeriodicSyncService.class);
        // The sync mode travels as the syncMode extra for the service to read.
        intent.putExtra("syncMode", syncMode);
        PeriodicSyncService.enqueueWork(applicationContext, intent);
    }


    /**
     * Static, so it works without an instance. It starts the service directly rather than through
     * enqueueWork, and stores the last argument under the key closeConnection, which the receiving
     * service must read by that name.
     */
    public static void startSyncDatabaseService(int syncMode, boolean connectionOpened, boolean closeConnectionAfterSync) {
        Context applicationContext = HomeChargerApplication.getApplicationContextGlobal();
        Intent intent = new Intent(applicationContext, SyncDatabaseService.class);
        intent.putExtra("syncMode", syncMode);
        intent.putExtra("connectionOpened", connectionOpened);
        intent.putExtra("closeConnection", closeConnectionAfterSync);
        applicationContext.startService(intent);
    }


}
