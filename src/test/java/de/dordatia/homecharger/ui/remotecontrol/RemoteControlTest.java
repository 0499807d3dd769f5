package de.dordatia.homecharger.ui.remotecontrol;

import static de.dordatia.homecharger.ui.homescreen.HomeFixture.json;
import static de.dordatia.homecharger.ui.homescreen.HomeFixture.open;
import static de.dordatia.homecharger.ui.homescreen.HomeFixture.string;
import static de.dordatia.homecharger.ui.homescreen.HomeFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.NumberPicker;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.ui.homescreen.HomeFixture;
import de.dordatia.homecharger.ui.homescreen.HomeScreenActivity;
import de.dordatia.homecharger.ui.settings.SettingsActivity;
import de.dordatia.homecharger.utils.DeviceInformation;
import standin.WallboxStandIn;

/** Issue 6: remote control, and the permanent/temporary save rule all mode screens share. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    private WallboxStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = HomeFixture.startStandIn();
        // The flag is static, so its value would carry over from one test to the next in the same
        // run; it is reset to the home-screen case before each test.
        RemoteControlActivity.calledFromSettings = false;
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** Sets a current picker to the entry of the given amperes. */
    public static void pick(Activity activity, int pickerId, int ampere) {
        ((NumberPicker) activity.findViewById(pickerId))
                .setValue(Arrays.asList(DeviceInformation.getMaxChargeValues()).indexOf(String.valueOf(ampere)));
    }

    /** Turns the device, so the screen is recreated; returns the new activity. */
    public static <T extends Activity> T turn(ActivityController<T> screen) {
        // Copies the current configuration so that only the orientation differs;
        // configurationChange recreates the activity, and get() then returns the new instance, not
        // the one the caller held.
        Configuration turned = new Configuration(screen.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        T activity = screen.configurationChange(turned).get();
        HomeFixture.idle();
        return activity;
    }

    /**
     * Picks the value, taps save and waits until the activity is finishing. A save that keeps the
     * screen open would never meet this wait, so the failing case drives its save by hand instead.
     */
    private RemoteControlActivity saveMaxCurrent(RemoteControlActivity remote, int ampere) throws Exception {
        pick(remote, R.id.np_remotecontrol_maxampere_numberpicker, ampere);
        remote.findViewById(R.id.btn_remotecontrol_save).performClick();
        HomeFixture.idleUntil(remote::isFinishing);
        return remote;
    }

    @Test
    public void modeTileOpensRemoteControlWhichSavesTheMaxCurrent() throws Exception {
        HomeFixture.pairAndLoad();
        HomeScreenActivity home = open(HomeScreenActivity.class);
        // The upper-left home tile starts the remote control; the started intent is taken from the
        // shadow and opened as an activity.
        home.findViewById(R.id.rl_homescreen_content_upperLeft).performClick();
        RemoteControlActivity remote = open(RemoteControlActivity.class, shadowOf(home).getNextStartedActivity());
        // 16 A is the max current that the loaded charge data starts with; the test changes it to
        // 20.
        assertEquals("16", text(remote, R.id.tv_remotecontrol_maxampere_value));
        // Tapping the max-current row shows its number picker.
        remote.findViewById(R.id.rl_remotecontrol_maxampere).performClick();
        assertEquals(View.VISIBLE, remote.findViewById(R.id.rl_remotecontrol_maxampere_numberpicker).getVisibility());

        saveMaxCurrent(remote, 20);
        JsonObject chargeData = json(standIn.chargeData());
        assertEquals(20, chargeData.get("RemoteCurr").getAsInt());
        assertEquals(20, StateController.getInstance(false).getChargeData().remoteCurr);
        assertEquals(string(R.string.Done), ShadowToast.getTextOfLatestToast());
        // CODE_ACTIVITY_FINISH is the result that also closes the settings when they started the
        // screen, as the next test shows.
        assertEquals(SettingsActivity.CODE_ACTIVITY_FINISH, shadowOf(remote).getResultCode());
    }

    @Test
    public void whileChargingSavesForThisChargeUnlessOpenedFromSettings() throws Exception {
        // Charging starts before pairAndLoad, so the loaded state already sees a charge and the
        // save button shows the temporary caption.
        HomeFixture.startCharging();
        HomeFixture.pairAndLoad();
        RemoteControlActivity remote = open(RemoteControlActivity.class);
        assertEquals(string(R.string.Button_SaveTemporaryCaption), text(remote, R.id.btn_remotecontrol_save));
        saveMaxCurrent(remote, 10);
        // A temporary save leaves RemoteCurr at 16 and writes the new 10 to TRemoteCurr instead.
        assertEquals(16, json(standIn.chargeData()).get("RemoteCurr").getAsInt());
        assertEquals(10, json(standIn.chargeData()).get("TRemoteCurr").getAsInt());

        SettingsActivity settings = open(SettingsActivity.class);
        // onClickEditMode starts the mode screen for a result; the test builds that activity
        // itself from the captured intent.
        settings.onClickEditMode(null);
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // turned before saving
        remote = turn(Robolectric.buildActivity(RemoteControlActivity.class, started.intent).setup());
        // After recreation exactly one entry is on the back stack, not one for each creation.
        assertEquals(1, remote.getFragmentManager().getBackStackEntryCount());
        // When opened from the settings, the button saves permanently even while charging, and 20
        // lands in RemoteCurr.
        assertEquals(string(R.string.Button_SavePermanentCaption), text(remote, R.id.btn_remotecontrol_save));
        saveMaxCurrent(remote, 20);
        assertEquals(20, json(standIn.chargeData()).get("RemoteCurr").getAsInt());
        // the mode screen's result closes the settings too
        shadowOf(settings).receiveResult(started.intent, shadowOf(remote).getResultCode(), null);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void failedTransferShowsTransferFailedAndStays() throws Exception {
        HomeFixture.pairAndLoad();
        RemoteControlActivity remote = open(RemoteControlActivity.class);
        standIn.stop();
        pick(remote, R.id.np_remotecontrol_maxampere_numberpicker, 20);
        remote.findViewById(R.id.btn_remotecontrol_save).performClick();
        String failed = string(R.string.TransferFailed);
        // Polls until the newest alert dialog carries the TransferFailed text; a failed save
        // leaves the screen open instead of finishing it.
        HomeFixture.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertFalse(remote.isFinishing());
    }
}
