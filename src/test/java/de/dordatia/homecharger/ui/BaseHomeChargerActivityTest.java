/*
 * Exercises the options menu and the periodic wallbox check that the app's screens share, each
 * test running against a WallboxStandIn that setUp starts and tearDown stops. Tests that need a
 * paired wallbox call HomeFixture.pairAndLoad first. Instead of opening the next screens, the
 * tests read the intents that the activity shadows record, and they run the periodic check
 * themselves through AppTestSupport.runJob.
 */
package de.dordatia.homecharger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowChoreographer;

import de.dordatia.homecharger.AppTestSupport;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.PeriodicWallboxCheckerService;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.json.dto.GeneralConfigurationChange;
import de.dordatia.homecharger.pairing.PairingUtils;
import de.dordatia.homecharger.ui.ecar.ECarActivity;
import de.dordatia.homecharger.ui.homescreen.DebugScreenActivity;
import de.dordatia.homecharger.ui.homescreen.HomeFixture;
import de.dordatia.homecharger.ui.homescreen.HomeScreenActivity;
import de.dordatia.homecharger.ui.pairing.WallboxPairingActivity;
import de.dordatia.homecharger.ui.settings.SettingsActivity;
import standin.WallboxStandIn;

/** The base activity's menu and its wiring of the periodic wallbox check. */
@RunWith(RobolectricTestRunner.class)
public class BaseHomeChargerActivityTest {
    private WallboxStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = HomeFixture.startStandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * Runs onCreateOptionsMenu and then onPrepareOptionsMenu, the order the platform uses, on a
     * RoboMenu, so the tests read each item's visibility after both steps.
     */
    private static RoboMenu optionsMenu(BaseHomeChargerActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The home screen's options menu is the way into settings, vehicle management and the debug screen. */
    @Test
    public void optionsMenuOpensSettingsVehicleManagementAndDebugScreen() throws Exception {
        HomeFixture.pairAndLoad();
        HomeScreenActivity home = HomeFixture.open(HomeScreenActivity.class);
        RoboMenu menu = optionsMenu(home);
        int[] items = {R.id.item_menu_homescreen_wallbox_setup, R.id.item_menu_homescreen_ecar,
                R.id.item_menu_homescreen_debugscreen};
        Class<?>[] screens = {SettingsActivity.class, ECarActivity.class, DebugScreenActivity.class};
        // items and screens are paired by index; each selection must be consumed, returning true,
        // and the next recorded intent must name the paired activity.
        for (int i = 0; i < items.length; i++) {
            assertTrue(menu.findItem(items[i]).isVisible());
            assertTrue(home.onOptionsItemSelected(menu.findItem(items[i])));
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Settings and vehicle management need a paired wallbox; the debug screen does not. */
    @Test
    public void optionsMenuWithoutWallboxOffersOnlyDebugScreen() throws Exception {
        // No pairAndLoad here, so no wallbox is paired; DebugScreenActivity is a
        // BaseHomeChargerActivity and builds its menu through the same two calls.
        RoboMenu menu = optionsMenu(HomeFixture.open(DebugScreenActivity.class));
        assertFalse(menu.findItem(R.id.item_menu_homescreen_wallbox_setup).isVisible());
        assertFalse(menu.findItem(R.id.item_menu_homescreen_ecar).isVisible());
        assertTrue(menu.findItem(R.id.item_menu_homescreen_debugscreen).isVisible());
    }

    /** A resumed screen runs the periodic wallbox check; each result refreshes the fragment on top. */
    @Test
    public void periodicCheckRefreshesTopFragmentUntilScreenIsLeft() throws Exception {
        HomeFixture.pairAndLoad();
        ShadowChoreographer.setPaused(true);
        // setup() takes the activity through create, start and resume, and HomeFixture.idle lets
        // the first load show the name "Wallbox".
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        HomeFixture.idle();
        assertEquals("Wallbox", HomeFixture.text(controller.get(), R.id.tv_homescreen_wallbox));

        // another client renames the wallbox; the next check shows the new name
        PairingUtils.postDeviceInfo(HomeFixture.IP, HomeFixture.PIN,
                new GeneralConfigurationChange("Garage", null, null, null, null, null, null, null));
        // runJob calls the checker's onHandleWork on a daemon thread, as JobScheduler would;
        // idleUntil keeps pumping the main looper until a check's result has reached the fragment.
        Thread check = AppTestSupport.runJob(PeriodicWallboxCheckerService.class, new Intent());
        HomeFixture.idleUntil(() -> "Garage".equals(HomeFixture.text(controller.get(), R.id.tv_homescreen_wallbox)));

        // Leaving the screen must end the job: the thread gets up to 15 s after pause to finish
        // and must then no longer be alive.
        controller.pause();
        check.join(15000);
        assertFalse(check.isAlive());
    }

    /** A lost wallbox leads once to the choose-wallbox screen, however often the loss is reported. */
    @Test
    public void lostWallboxOpensChooseScreenOnce() throws Exception {
        HomeFixture.pairAndLoad();
        HomeScreenActivity home = HomeFixture.open(HomeScreenActivity.class);
        // Reported twice in a row to show that the second report starts no further screen.
        StateController.getInstance(false).handleConnectionToWallboxInterrupted();
        StateController.getInstance(false).handleConnectionToWallboxInterrupted();
        // Idles the main looper before the recorded intents are read.
        HomeFixture.idle();

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(WallboxPairingActivity.class.getName(), next.getComponent().getClassName());
        // 2 is the start_fragment value expected for the choose-wallbox screen;
        // SplashScreenActivityTest expects 0 for the pairing start screen.
        assertEquals(2, next.getIntExtra("start_fragment", -1));
        assertTrue(home.isFinishing());
        // The home screen finishes and no second intent is queued, which is what once means here.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
