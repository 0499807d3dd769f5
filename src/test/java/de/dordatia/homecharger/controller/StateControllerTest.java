/*
 * Checks how StateController turns a wallbox's DevInfo and ChargeData JSON into the home screen's
 * state, mode, error code, top bar and bottom-right buttons. readStandIn captures one answer of
 * each kind from WallboxStandIn once. feed copies those answers, overwrites the fields a case
 * varies and hands both to the controller from getInstance(true). Each test then reads the
 * controller's getters, and some feed it further DevInfo to see what a later answer changes.
 */
package de.dordatia.homecharger.controller;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.enums.ApplicationErrorCodes;
import de.dordatia.homecharger.enums.ApplicationModes;
import de.dordatia.homecharger.enums.ApplicationStates;
import de.dordatia.homecharger.json.dto.ChargeData;
import de.dordatia.homecharger.json.dto.GeneralConfiguration;
import de.dordatia.homecharger.ui.homescreen.HomeFixture;
import standin.WallboxStandIn;

/** Issue 5: the rules the home screen rests on: state, mode and error mapping, the button matrix. */
@RunWith(RobolectricTestRunner.class)
public class StateControllerTest {
    /**
     * Kept as strings, which the property changes in feed cannot alter, so every case starts from
     * the same answers.
     */
    private static String devInfo, chargeData;

    /** DevInfo and ChargeData as the stand-in answers them, varied per case below. */
    @BeforeClass
    public static void readStandIn() throws Exception {
        // Started only long enough to read its two answers and stopped before any test runs.
        WallboxStandIn standIn = WallboxStandIn.start();
        devInfo = standIn.devInfo();
        chargeData = standIn.chargeData();
        standIn.stop();
    }

    /** A fresh controller fed with DevInfo (ChgState, DevMode, Err, Auth, AutoChg) and ChargeData (HCCP). */
    private static StateController feed(String chgState, String devMode, int err, boolean auth, boolean autoChg, String hccp) {
        // Only the fields a case varies are overwritten; every other DevInfo field keeps the value
        // WallboxStandIn answered.
        JsonObject config = HomeFixture.json(devInfo);
        config.addProperty("ChgState", chgState);
        config.addProperty("DevMode", devMode);
        config.addProperty("Err", err);
        config.addProperty("Auth", auth);
        config.addProperty("AutoChg", autoChg);
        JsonObject data = HomeFixture.json(chargeData);
        // HCCP decides between the charging and the pause message: a Charging state with the
        // default "B23" shows the pause message, with "C23" the charging one.
        data.addProperty("HCCP", hccp);
        StateController controller = StateController.getInstance(true);
        controller.setChargeData(new ChargeData(data));
        // ChargeData goes in first, so the HCCP value is already present when the DevInfo state is
        // applied.
        controller.setGeneralConfiguration(new GeneralConfiguration(config));
        return controller;
    }

    /**
     * For cases that vary only state, mode, Auth and AutoChg: no error code and HCCP "B23".
     */
    private static StateController feed(String chgState, String devMode, boolean auth, boolean autoChg) {
        return feed(chgState, devMode, 0, auth, autoChg, "B23");
    }

    @Test
    public void devInfoMapsToStateModeAndError() {
        // The two arrays are paired by index, and the ChgState string doubles as the assertion
        // message, so a failure names the state that mapped wrongly.
        String[] chgStates = {"Idle", "Paused", "StandbyConnect", "Terminated", "Charging", "Error", "StandbyAuthorize"};
        ApplicationStates[] states = {ApplicationStates.idle, ApplicationStates.paused, ApplicationStates.standby_connect,
                ApplicationStates.terminated, ApplicationStates.charging, ApplicationStates.error, ApplicationStates.standby_authorize};
        for (int i = 0; i < states.length; i++) {
            assertEquals(chgStates[i], states[i], feed(chgStates[i], "Remote", false, false).getCurrentState());
        }
        // The wallbox's mode names differ from the enum names, e.g. HomeManager maps to
        // energy_manager and Switch to switch_control.
        String[] devModes = {"HomeManager", "Switch", "Remote", "Time"};
        ApplicationModes[] modes = {ApplicationModes.energy_manager, ApplicationModes.switch_control,
                ApplicationModes.remote_control, ApplicationModes.time_control};
        for (int i = 0; i < modes.length; i++) {
            assertEquals(devModes[i], modes[i], feed("Idle", devModes[i], false, false).getCurrentMode());
        }
        // temporary remote mode shows as remote control
        StateController controller = feed("Charging", "Switch", 0, false, false, "C23");
        // With HCCP "C23" this Charging state shows the charging message, unlike the "B23" case
        // checked further down.
        assertEquals(R.string.ChargeState_Charging_ChargingStateMessage, controller.getResource_stringTopBar());
        // The same controller is fed a second DevInfo, so this checks that a later answer alone
        // moves the mode from Switch to remote_control for TempRemote.
        JsonObject config = HomeFixture.json(devInfo);
        config.addProperty("DevMode", "TempRemote");
        config.addProperty("ChgState", "Charging");
        controller.setGeneralConfiguration(new GeneralConfiguration(config));
        assertEquals(ApplicationModes.remote_control, controller.getCurrentMode());

        // the car pauses a charge (HCCP B), an error code wins over the state, and a later DevInfo clears it
        assertEquals(R.string.ChargeState_Charging_PauseStateMessage, feed("Charging", "Remote", false, false).getResource_stringTopBar());
        // Err 13 maps to the overtemperature error, which takes over the top bar's text, image and
        // status colour and hides the bottom-right box although the state is Charging.
        controller = feed("Charging", "Remote", 13, false, false, "C23");
        assertEquals(ApplicationErrorCodes.DeviceError_Overtemperature, controller.getCurrentErrorCode());
        assertEquals(R.string.DeviceError_Overtemperature_Message, controller.getResource_stringTopBar());
        assertEquals(R.drawable.state_error, controller.getResource_imageTopBar());
        assertEquals(R.color.status_red_medium, controller.getResource_colorStatus());
        assertEquals(View.INVISIBLE, controller.getVisibility_layoutBottomRight());
        // config still holds DevMode TempRemote and ChgState Charging; only Err goes back to 0,
        // and that alone clears the error code.
        config.addProperty("Err", 0);
        controller.setGeneralConfiguration(new GeneralConfiguration(config));
        assertEquals(ApplicationErrorCodes.DeviceError_ErrorNone, controller.getCurrentErrorCode());

        // in debug mode a DevInfo leaves state, mode and error alone
        controller.setDebugMode(true);
        // Set by hand so the next check can tell whether the incoming DevInfo, with ChgState
        // Charging and Err 13, overwrote it.
        controller.setCurrentState(ApplicationStates.paused);
        config.addProperty("Err", 13);
        controller.setGeneralConfiguration(new GeneralConfiguration(config));
        // Both values are the ones from before that DevInfo: the state stays paused and Err 13
        // does not come back as an error.
        assertEquals(ApplicationStates.paused, controller.getCurrentState());
        assertEquals(ApplicationErrorCodes.DeviceError_ErrorNone, controller.getCurrentErrorCode());
    }

    /** One row: what the bottom right box shows and which buttons act. */
    private static void oneButton(StateController c, int text, int image, boolean acts) {
        // acts is compared with a null check on the handler, so false means the image is shown but
        // nothing happens on a tap.
        assertEquals(View.VISIBLE, c.getVisibility_layoutBottomRight());
        assertEquals(R.layout.fragment_homescreen_bottom_right_one_image, c.getresource_layoutBottomRight());
        assertEquals(text, c.getresource_textBottomRight());
        assertEquals(image, c.getresource_imageBottomRight());
        assertEquals(acts, c.getHandler_imageBottomRight() != null);
    }

    private static void twoButtons(StateController c, int left, int right) {
        assertEquals(View.VISIBLE, c.getVisibility_layoutBottomRight());
        assertEquals(R.layout.fragment_homescreen_bottom_right_two_images, c.getresource_layoutBottomRight());
        assertEquals(left, c.getResource_textBottomRight_left());
        assertEquals(right, c.getResource_textBottomRight_right());
        // Both sides of a two-button row must have a handler.
        assertEquals(true, c.getHandler_imageBottomRight_left() != null && c.getHandler_imageBottomRight_right() != null);
    }

    @Test
    public void bottomRightButtonsFollowStateModeRfidAndAutostart() {
        // In Idle under Remote, Auth shows a blue RFID button that acts, while AutoChg shows
        // Autostart without an action.
        oneButton(feed("Idle", "Remote", true, false), R.string.ChargeAction_RFID, R.drawable.control_rfid_blue, true);
        oneButton(feed("Idle", "Remote", false, true), R.string.ChargeAction_Autostart, R.drawable.control_autostart_blue, false);
        oneButton(feed("Idle", "Time", false, false), R.string.ChargeAction_Start, R.drawable.control_start_blue, true);
        // The standby states and Paused show gray images; RFID and Start still act there, except
        // Start in StandbyConnect, which has no handler.
        oneButton(feed("StandbyAuthorize", "Remote", true, false), R.string.ChargeAction_RFID, R.drawable.control_rfid_gray, true);
        oneButton(feed("StandbyConnect", "Remote", false, false), R.string.ChargeAction_Start, R.drawable.control_start_gray, false);
        oneButton(feed("Paused", "Remote", false, false), R.string.ChargeAction_Start, R.drawable.control_start_gray, true);
        // Paused under Time offers Start beside SwitchMode; Charging pairs Stop with Pause under
        // Remote and with SwitchMode under HomeManager.
        twoButtons(feed("Paused", "Time", false, false), R.string.ChargeAction_Start, R.string.ChargeAction_SwitchMode);
        twoButtons(feed("Charging", "Remote", false, false), R.string.ChargeAction_Stop, R.string.ChargeAction_Pause);
        twoButtons(feed("Charging", "HomeManager", false, false), R.string.ChargeAction_Stop, R.string.ChargeAction_SwitchMode);
        // Terminated and Error hide the bottom-right box altogether.
        assertEquals(View.INVISIBLE, feed("Terminated", "Remote", false, false).getVisibility_layoutBottomRight());
        assertEquals(View.INVISIBLE, feed("Error", "Remote", false, false).getVisibility_layoutBottomRight());
    }
}
