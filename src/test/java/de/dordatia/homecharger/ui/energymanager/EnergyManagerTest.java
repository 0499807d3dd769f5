/*
 * Drives the energy manager screen under Robolectric against a WallboxStandIn server that each
 * test starts fresh. setUp puts that server into energy-manager mode and loads its state into
 * StateController before any screen opens. One test reaches the screen through the home screen's
 * mode tile. It sets the pickers, saves, and reads the server's own ChargeData and DevInfo to
 * check what arrived. The other test checks that a demand the charging time cannot reach is
 * refused with an alert, that nothing is sent, and that the screen stays open.
 */
package de.dordatia.homecharger.ui.energymanager;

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

import android.widget.NumberPicker;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.enums.ApplicationModes;
import de.dordatia.homecharger.ui.homescreen.HomeFixture;
import de.dordatia.homecharger.ui.homescreen.HomeScreenActivity;
import de.dordatia.homecharger.utils.ConvertUnitsUtil;
import standin.WallboxStandIn;

/** Issue 6: energy manager (stand-in: 3 phases, 32 A, battery 40 kWh). */
@RunWith(RobolectricTestRunner.class)
public class EnergyManagerTest {
    private WallboxStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = HomeFixture.startStandIn();
        // The mode is set before pairAndLoad so the state it loads already carries energy_manager.
        // mode posts to the server, so startStandIn has to run first.
        HomeFixture.mode(ApplicationModes.energy_manager);
        HomeFixture.pairAndLoad();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * NumberPicker.setValue does not call the picker's change listener, so a value set here counts
     * only where the activity reads the pickers when Save is clicked.
     */
    private static void set(EnergyManagerActivity activity, int pickerId, int value) {
        ((NumberPicker) activity.findViewById(pickerId)).setValue(value);
    }

    @Test
    public void modeTileOpensEnergyManagerWhichSavesDemandTimeExcessAndBattery() throws Exception {
        HomeScreenActivity home = open(HomeScreenActivity.class);
        home.findViewById(R.id.rl_homescreen_content_upperLeft).performClick();
        // The screen opens with the very intent the mode tile started, so the test follows the
        // app's own navigation.
        EnergyManagerActivity activity = open(EnergyManagerActivity.class, shadowOf(home).getNextStartedActivity());
        assertEquals("40", text(activity, R.id.tv_energymanager_batterycapacity_value));

        activity.findViewById(R.id.tbt_energymanager_excessnrg_value).performClick();
        idle();
        assertEquals(string(R.string.ExcessCharging_Message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With excess charging on, the energy demand row is disabled; the demand picker is still
        // set below, and its value is still saved.
        assertFalse(activity.findViewById(R.id.rl_energymanager_energydemand).isEnabled());

        set(activity, R.id.np_energymanager_batterycapacity_numberpicker, 50);
        set(activity, R.id.np_energymanager_energydemand_numberpicker, 20);
        set(activity, R.id.np_energymanager_maxchargingtime_picker_hours, 5);
        activity.findViewById(R.id.btn_energymanager_save).performClick();
        // idleUntil also runs the services the save starts, which is how the POSTs reach the
        // server before the activity finishes.
        HomeFixture.idleUntil(activity::isFinishing);
        JsonObject chargeData = json(standIn.chargeData());
        // The picker values are scaled on the way out: 20 on the demand picker arrives as 20000, 5
        // hours as 300 minutes, and 50 for the battery as 50000.
        assertEquals(20000, chargeData.get("NrgDemand").getAsInt());
        assertEquals(300, chargeData.get("EmTime").getAsInt());
        assertTrue(chargeData.get("ExcessNrg").getAsBoolean());
        assertEquals(50000, json(standIn.devInfo()).get("Battery").getAsInt());
    }

    @Test
    public void demandTheTimeCannotReachIsRejected() {
        EnergyManagerActivity activity = open(EnergyManagerActivity.class);
        set(activity, R.id.np_energymanager_energydemand_numberpicker, 40);
        set(activity, R.id.np_energymanager_maxchargingtime_picker_hours, 1);
        set(activity, R.id.np_energymanager_maxchargingtime_picker_minutes, 30);
        activity.findViewById(R.id.btn_energymanager_save).performClick();
        idle();
        // 32 A on 3 phases is 22.08 kW, 33.12 kWh in 1:30
        assertEquals(string(R.string.DeviceMode_HomeManager_ValidationError_Message,
                        ConvertUnitsUtil.convertAmpereToKiloWattString(32, 3, 2), 40, 1, 30),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No started service means no request went out, and the screen stays open so the user can
        // correct the input.
        assertNull(shadowOf(app()).getNextStartedService());
        assertFalse(activity.isFinishing());
    }
}
