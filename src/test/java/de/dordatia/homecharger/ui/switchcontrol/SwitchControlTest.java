/*
 * Tests the switch-control screen, which saves the two maximum currents, MaxCurrT1 and MaxCurrT2,
 * to the wallbox. setUp starts a fresh WallboxStandIn for each test, and tearDown stops it. Both
 * tests set the application mode and pair and load through HomeFixture, then open the screen, from
 * the home tile or from the settings. They set the pickers with RemoteControlTest.pick, save, wait
 * for the activity to finish, and then read the values back from the WallboxStandIn's charge data
 * JSON.
 */
package de.dordatia.homecharger.ui.switchcontrol;

import static de.dordatia.homecharger.ui.homescreen.HomeFixture.json;
import static de.dordatia.homecharger.ui.homescreen.HomeFixture.open;
import static de.dordatia.homecharger.ui.homescreen.HomeFixture.string;
import static de.dordatia.homecharger.ui.homescreen.HomeFixture.text;
import static de.dordatia.homecharger.ui.remotecontrol.RemoteControlTest.pick;
import static de.dordatia.homecharger.ui.remotecontrol.RemoteControlTest.turn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.enums.ApplicationModes;
import de.dordatia.homecharger.ui.homescreen.HomeFixture;
import de.dordatia.homecharger.ui.homescreen.HomeScreenActivity;
import de.dordatia.homecharger.ui.settings.SettingsActivity;
import standin.WallboxStandIn;

/** Issue 6: switch control. */
@RunWith(RobolectricTestRunner.class)
public class SwitchControlTest {
    private WallboxStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = HomeFixture.startStandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void modeTileOpensSwitchControlWhichSavesBothMaxCurrents() throws Exception {
        HomeFixture.mode(ApplicationModes.switch_control);
        HomeFixture.pairAndLoad();
        HomeScreenActivity home = open(HomeScreenActivity.class);
        // The upper-left home tile is the mode tile, and in switch_control mode it starts the next
        // activity.
        home.findViewById(R.id.rl_homescreen_content_upperLeft).performClick();
        // The started intent is read from the home activity's shadow and used to open
        // SwitchControlActivity.
        SwitchControlActivity activity = open(SwitchControlActivity.class, shadowOf(home).getNextStartedActivity());
        View t1 = activity.findViewById(R.id.rl_switchcontrol_maxampere_t1_numberpicker);
        View t2 = activity.findViewById(R.id.rl_switchcontrol_maxampere_t2_numberpicker);

        // one picker open at a time
        activity.findViewById(R.id.rl_switchcontrol_maxampere_t1).performClick();
        // Opening the T2 picker right after T1 closes T1.
        activity.findViewById(R.id.rl_switchcontrol_maxampere_t2).performClick();
        assertEquals(View.GONE, t1.getVisibility());
        assertEquals(View.VISIBLE, t2.getVisibility());
        // A second click on the open T2 header closes it again, leaving both pickers hidden.
        activity.findViewById(R.id.rl_switchcontrol_maxampere_t2).performClick();
        assertEquals(View.GONE, t2.getVisibility());

        pick(activity, R.id.np_switchcontrol_maxampere_t1_numberpicker, 10);
        pick(activity, R.id.np_switchcontrol_maxampere_t2_numberpicker, 20);
        activity.findViewById(R.id.btn_switchcontrol_save).performClick();
        // Saving finishes the activity, so waiting for isFinishing means the values have gone out
        // before the charge data is read.
        HomeFixture.idleUntil(activity::isFinishing);
        JsonObject chargeData = json(standIn.chargeData());
        assertEquals(10, chargeData.get("MaxCurrT1").getAsInt());
        assertEquals(20, chargeData.get("MaxCurrT2").getAsInt());
    }

    /** Opened from the settings while charging and turned before saving: one screen, still saving for good. */
    @Test
    public void openedFromSettingsAndRecreatedSavesPermanentlyAndCloses() throws Exception {
        HomeFixture.mode(ApplicationModes.switch_control);
        // Charging is started before pairing, so the screen is opened while charging.
        HomeFixture.startCharging();
        HomeFixture.pairAndLoad();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // onClickEditMode starts the switch-control screen for a result, and settings is paused as
        // a started activity would be.
        settings.get().onClickEditMode(null);
        settings.pause();
        // The intent comes from the settings' next started-for-result activity, and the controller
        // is passed through turn before the checks.
        SwitchControlActivity activity = turn(Robolectric.buildActivity(SwitchControlActivity.class,
                shadowOf(settings.get()).getNextStartedActivityForResult().intent).setup());
        assertEquals(string(R.string.Button_SavePermanentCaption), text(activity, R.id.btn_switchcontrol_save));
        // its fragment came back with the saved state, and is not pushed a second time
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());

        pick(activity, R.id.np_switchcontrol_maxampere_t1_numberpicker, 10);
        activity.findViewById(R.id.btn_switchcontrol_save).performClick();
        // Only T1 is picked and checked here, at 10.
        HomeFixture.idleUntil(activity::isFinishing);
        assertEquals(10, json(standIn.chargeData()).get("MaxCurrT1").getAsInt());
    }
}
