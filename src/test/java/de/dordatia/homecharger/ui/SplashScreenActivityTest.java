/*
 * Checks the first launch with no stored wallbox: the splash screen must hand over to
 * WallboxPairingActivity, whose start screen fragment then shows the search button.
 */
package de.dordatia.homecharger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.dordatia.homecharger.AppTestSupport;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.ui.pairing.StartScreenFragment;
import de.dordatia.homecharger.ui.pairing.WallboxPairingActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Before
    public void setUp() throws Exception {
        // Clears the singletons an earlier test left behind, which this test needs for its
        // empty-database start.
        AppTestSupport.reset();
    }

    /** Without a stored wallbox the app starts on the pairing start screen. */
    @Test
    public void emptyDatabaseOpensPairingStartScreen() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // A one-element array lets the lambda keep the intent it polled, since a lambda captures
        // only effectively final locals.
        Intent[] next = new Intent[1];
        // idleUntil also runs started services, so work the splash screen hands to a service can
        // finish while the test waits.
        AppTestSupport.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);

        assertEquals(WallboxPairingActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(0, next[0].getIntExtra("start_fragment", -1));

        // Robolectric only records the start, so the pairing activity is built here from the
        // captured intent.
        WallboxPairingActivity pairing = Robolectric.buildActivity(WallboxPairingActivity.class, next[0]).setup().get();
        AppTestSupport.idleUntil(() -> pairing.getFragmentManager().findFragmentByTag(StartScreenFragment.TAG) != null);
        Fragment start = pairing.getFragmentManager().findFragmentByTag(StartScreenFragment.TAG);
        assertTrue(start.isVisible());
        assertTrue(start.getView().findViewById(R.id.startscreen_bt_search_wallbox).isShown());
    }
}
