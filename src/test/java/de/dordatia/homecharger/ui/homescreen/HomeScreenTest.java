/*
 * Exercises the home screen against a WallboxStandIn server. The tests cover opening through the
 * splash screen, starting, pausing, continuing and stopping a charge, the switch to temporary
 * remote mode, and the tiles that open other screens. They also cover the periodic check that
 * refreshes the screen and notices a lost wallbox, losing Wi-Fi, the one-time dialogs, and the
 * debug screen's overrides. Most tests pair and load through HomeFixture before opening the
 * screen, then click views. They then either poll with idleUntil, which also runs started
 * services, or read the server's ChargeData and DevInfo to see what a click sent. setUp clears
 * what earlier tests left; tearDown ends the periodic checker and the server.
 */
package de.dordatia.homecharger.ui.homescreen;

import static de.dordatia.homecharger.ui.homescreen.HomeFixture.app;
import static de.dordatia.homecharger.ui.homescreen.HomeFixture.idle;
import static de.dordatia.homecharger.ui.homescreen.HomeFixture.json;
import static de.dordatia.homecharger.ui.homescreen.HomeFixture.open;
import static de.dordatia.homecharger.ui.homescreen.HomeFixture.string;
import static de.dordatia.homecharger.ui.homescreen.HomeFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import de.dordatia.homecharger.AppTestSupport;
import de.dordatia.homecharger.PreferencesManager;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.PeriodicWallboxCheckerService;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.enums.ApplicationErrorCodes;
import de.dordatia.homecharger.enums.ApplicationModes;
import de.dordatia.homecharger.enums.ApplicationStates;
import de.dordatia.homecharger.enums.WifiConnectionState;
import de.dordatia.homecharger.pairing.PairingUtils;
import de.dordatia.homecharger.ui.SplashScreenActivity;
import de.dordatia.homecharger.ui.pairing.WallboxPairingActivity;
import de.dordatia.homecharger.ui.remotecontrol.RemoteControlActivity;
import de.dordatia.homecharger.ui.rfid.RfidAdministrationActivity;
import de.dordatia.homecharger.ui.statistic.StatisticActivity;
import standin.WallboxStandIn;

/** Issue 5: the home screen against the wallbox stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Started fresh in setUp. The periodic check test stops it midway to lose the wallbox, and
     * tearDown stops it again.
     */
    private WallboxStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = HomeFixture.startStandIn();
    }

    @After
    public void tearDown() {
        // Ends the periodic checker a test may have started, before its server goes away.
        PeriodicWallboxCheckerService.stopService();
        standIn.stop();
    }

    /**
     * Reads the charge state from the server's own ChargeData, so assertions check what the clicks
     * sent rather than what the screen shows.
     */
    private String chgState() {
        return json(standIn.chargeData()).get("ChgState").getAsString();
    }

    private static void click(HomeScreenActivity home, int id) {
        home.findViewById(id).performClick();
    }

    @Test
    public void splashOpensHomeScreenShowingTheWallboxState() throws Exception {
        HomeFixture.wifi(true);
        HomeFixture.store("Wallbox");
        // Wi-Fi is on and one wallbox is stored, but no state is loaded and no wallbox is marked
        // last used: the splash screen has to do both itself.
        SplashScreenActivity splash = open(SplashScreenActivity.class);
        AtomicReference<Intent> next = new AtomicReference<>();
        // getNextStartedActivity hands each started intent out only once, so the first one seen is
        // kept in the reference instead of being polled again.
        HomeFixture.idleUntil(() -> {
            if (next.get() == null) {
                next.set(shadowOf(splash).getNextStartedActivity());
            }
            return next.get() != null;
        });
        assertEquals(HomeScreenActivity.class.getName(), next.get().getComponent().getClassName());

        // The home screen opens with the splash screen's own intent and must show the state the
        // splash loaded.
        HomeScreenActivity home = open(HomeScreenActivity.class, next.get());
        assertEquals("Wallbox", text(home, R.id.tv_homescreen_wallbox));
        assertEquals(string(R.string.ChargeState_Idle_StateMessage), text(home, R.id.tv_homescreen_topbar_text));
        assertEquals(string(R.string.HomeScreen_Header_DeviceMode_Remote), text(home, R.id.tv_homescreen_box_upperLeft_header));
        assertEquals(StateController.getInstance(false).getValue_textMiddleRight(),
                text(home, R.id.tv_homescreen_box_middleRight_content_value));
        assertFalse(text(home, R.id.tv_homescreen_box_bottomLeft_content_value).isEmpty());
        // the stand-in asks for an RFID card (Auth), so the one button is the RFID button
        assertEquals(string(R.string.ChargeAction_RFID), text(home, R.id.tv_homescreen_box_bottomRight_content));
    }

    @Test
    public void startPauseContinueAndStopReachTheStandIn() throws Exception {
        HomeFixture.pairAndLoad();
        HomeScreenActivity home = open(HomeScreenActivity.class);
        // With RFID off, the bottom-right tile offers Start instead of the RFID button. Calling
        // onStateChange redraws it at once rather than waiting for the next state change.
        StateController.getInstance(false).setRfidEnabled(false);
        HomeScreenFragment.getInstance().onStateChange();
        assertEquals(string(R.string.ChargeAction_Start), text(home, R.id.tv_homescreen_box_bottomRight_content));

        click(home, R.id.ib_homescreen_box_bottomRight_content);
        // The Stop and Pause views exist only in the split layout shown while charging, so their
        // presence shows the screen has redrawn.
        HomeFixture.idleUntil(() -> home.findViewById(R.id.tv_homescreen_box_bottomRight_left) != null);
        assertEquals("Charging", chgState());
        assertEquals(string(R.string.ChargeAction_Stop), text(home, R.id.tv_homescreen_box_bottomRight_left));
        assertEquals(string(R.string.ChargeAction_Pause), text(home, R.id.tv_homescreen_box_bottomRight_right));

        click(home, R.id.ib_homescreen_box_bottomRight_right);
        // The single content button returns once the charge is paused.
        HomeFixture.idleUntil(() -> home.findViewById(R.id.tv_homescreen_box_bottomRight_content) != null);
        assertEquals("Paused", chgState());
        assertEquals(string(R.string.ChargeState_Paused_StateMessage), text(home, R.id.tv_homescreen_topbar_text));

        click(home, R.id.ib_homescreen_box_bottomRight_content);
        HomeFixture.idleUntil(() -> home.findViewById(R.id.tv_homescreen_box_bottomRight_left) != null);
        assertEquals("Charging", chgState());

        click(home, R.id.ib_homescreen_box_bottomRight_left);
        // Stop asks for confirmation first; only the positive button sends it.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.AlertView_StopChargeMessage), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String terminated = string(R.string.ChargeState_Terminated_StateMessage);
        HomeFixture.idleUntil(() -> terminated.equals(text(home, R.id.tv_homescreen_topbar_text)));
        assertEquals("Terminated", chgState());
        // Once the charge is terminated, the bottom-right frame holds no buttons at all.
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.fl_homescreen_content_bottomRight)).getChildCount());
    }

    @Test
    public void switchModeButtonAsksForTemporaryRemoteMode() throws Exception {
        // Time control mode and a running charge are set on the server before pairAndLoad, so the
        // loaded state has both and the right button offers the mode switch.
        HomeFixture.mode(ApplicationModes.time_control);
        HomeFixture.startCharging();
        HomeFixture.pairAndLoad();
        HomeScreenActivity home = open(HomeScreenActivity.class);
        assertEquals(string(R.string.ChargeAction_SwitchMode), text(home, R.id.tv_homescreen_box_bottomRight_right));

        click(home, R.id.ib_homescreen_box_bottomRight_right);
        // The switch lands on the server as DevMode TempRemote. The extra idle lets the screen
        // redraw and close its dialog before the checks.
        HomeFixture.idleUntil(() -> json(standIn.devInfo()).get("DevMode").getAsString().equals("TempRemote"));
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(string(R.string.HomeScreen_Header_DeviceMode_Remote), text(home, R.id.tv_homescreen_box_upperLeft_header));
        assertEquals(string(R.string.ChargeAction_Pause), text(home, R.id.tv_homescreen_box_bottomRight_right));
    }

    @Test
    public void modeStatisticAndRfidTilesOpenTheirScreens() {
        HomeFixture.pairAndLoad();
        HomeScreenActivity home = open(HomeScreenActivity.class);
        // Each getNextStartedActivity call takes the next intent, so each click is checked before
        // the next one is made.
        click(home, R.id.rl_homescreen_content_upperLeft);
        assertEquals(RemoteControlActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        ((View) home.findViewById(R.id.tv_homescreen_box_upperRight_content_value).getParent()).performClick();
        assertEquals(StatisticActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // With RFID left on, as the server reports it, the bottom-right button opens RFID
        // administration.
        click(home, R.id.ib_homescreen_box_bottomRight_content);
        assertEquals(RfidAdministrationActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void periodicCheckRefreshesTheScreenAndNoticesALostWallbox() throws Exception {
        HomeFixture.pairAndLoad();
        HomeScreenActivity home = open(HomeScreenActivity.class);
        assertEquals(string(R.string.ChargeState_Idle_StateMessage), text(home, R.id.tv_homescreen_topbar_text));

        HomeFixture.startCharging();
        // The checker runs on its own thread and picks up the charge started just above; the wait
        // below ends when the charging layout appears.
        Thread checker = AppTestSupport.runJob(PeriodicWallboxCheckerService.class,
                new Intent(app(), PeriodicWallboxCheckerService.class));
        HomeFixture.idleUntil(() -> home.findViewById(R.id.tv_homescreen_box_bottomRight_left) != null);
        assertEquals(ApplicationStates.charging, StateController.getInstance(false).getCurrentState());

        // With the server gone, the next checks fail. The home screen is then expected to open
        // pairing and finish.
        standIn.stop();
        AtomicReference<Intent> next = new AtomicReference<>();
        HomeFixture.idleUntil(() -> {
            checker.interrupt(); // skips the 5 s pauses between the checks
            Intent started = shadowOf(home).getNextStartedActivity();
            // Other activities the home screen starts meanwhile are passed over; only the pairing
            // screen ends the wait.
            if (started != null && started.getComponent().getClassName().equals(WallboxPairingActivity.class.getName())) {
                next.set(started);
            }
            return next.get() != null;
        });
        // Start fragment 2 is the choose screen, the one pairing(2) opens in PairingTest.
        assertEquals(2, next.get().getIntExtra("start_fragment", -1));
        assertTrue(home.isFinishing());
    }

    @Test
    public void wifiChangesReachStateControllerAndBlockTheButtons() throws Exception {
        HomeFixture.pairAndLoad();
        HomeScreenActivity home = open(HomeScreenActivity.class);
        StateController.getInstance(false).setRfidEnabled(false);
        HomeScreenFragment.getInstance().onStateChange();

        while (shadowOf(app()).getNextStartedService() != null) {
            // only services started from here on count
        }
        // The shadow network info is changed first; the broadcast then lets the app's receivers
        // read it.
        HomeFixture.wifi(false);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(WifiConnectionState.offline, StateController.getInstance(false).getCurrentWifiConnectionState());
        Dialog noWifi = ShadowDialog.getLatestDialog();
        assertTrue(noWifi.isShowing());
        // While offline, the Start click starts no service, so nothing is sent.
        click(home, R.id.ib_homescreen_box_bottomRight_content);
        assertNull(shadowOf(app()).getNextStartedService());

        HomeFixture.wifi(true);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(WifiConnectionState.connected, StateController.getInstance(false).getCurrentWifiConnectionState());
        // Reconnecting closes the same no-Wi-Fi dialog rather than showing a new one.
        assertFalse(noWifi.isShowing());
    }

    @Test
    public void navigationHintAndDailyReminderShowOnce() {
        WallboxDao.Entity wallbox = HomeFixture.pairAndLoad();
        // Vehicle management, a second stored wallbox and the daily reminder are all set before
        // the screen opens; the test then expects two dialogs.
        wallbox.vehicleManagementEnabled = true;
        new WallboxDao(app()).persistData(wallbox);
        HomeFixture.store("Garage", "2.0.65432");
        PreferencesManager.getInstance(app()).setDailyReminder(true);

        open(HomeScreenActivity.class);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.AlertView_NavigationMessage), shadowOf(hint).getMessage().toString());
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the hint clears the preference that would show it again.
        assertFalse(PreferencesManager.getInstance(app()).getShowNaviHintOnHomeScreen());

        open(HomeScreenActivity.class);
        // The list of shown dialogs keeps growing within a test, so the same count of 2 after the
        // second open means neither dialog showed again.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void debugScreenSetsModeStateAndErrorShownOnTheHomeScreen() {
        HomeFixture.pairAndLoad();
        DebugScreenActivity debug = open(DebugScreenActivity.class);
        // Debug mode is switched on before the spinners are set. Each selection uses an enum
        // ordinal, so each spinner must list its enum in declaration order.
        debug.findViewById(R.id.tbt_debugscreen_activate).performClick();
        ((Spinner) debug.findViewById(R.id.sp_debugscreen_devicemode)).setSelection(ApplicationModes.switch_control.ordinal());
        ((Spinner) debug.findViewById(R.id.sp_debugscreen_chargestate)).setSelection(ApplicationStates.charging.ordinal());
        ((Spinner) debug.findViewById(R.id.sp_debugscreen_errorcode)).setSelection(ApplicationErrorCodes.DeviceError_Overtemperature.ordinal());
        // The idle lets the spinners' selection callbacks run and write into StateController.
        idle();
        StateController state = StateController.getInstance(false);
        assertTrue(state.isDebugMode());
        assertEquals(ApplicationModes.switch_control, state.getCurrentMode());
        assertEquals(ApplicationStates.charging, state.getCurrentState());
        assertEquals(ApplicationErrorCodes.DeviceError_Overtemperature, state.getCurrentErrorCode());

        // while debugging, a refresh from the wallbox keeps what the debug screen set
        state.setGeneralConfiguration(PairingUtils.requestDevInfo(HomeFixture.IP, HomeFixture.PIN).devInfo);
        HomeScreenActivity home = open(HomeScreenActivity.class);
        assertEquals(string(R.string.HomeScreen_Header_DeviceMode_Switch), text(home, R.id.tv_homescreen_box_upperLeft_header));
        assertEquals(string(R.string.DeviceError_Overtemperature_Message), text(home, R.id.tv_homescreen_topbar_text));
    }
}
