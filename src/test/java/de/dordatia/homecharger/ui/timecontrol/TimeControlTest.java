package de.dordatia.homecharger.ui.timecontrol;

import static de.dordatia.homecharger.ui.homescreen.HomeFixture.idle;
import static de.dordatia.homecharger.ui.homescreen.HomeFixture.json;
import static de.dordatia.homecharger.ui.homescreen.HomeFixture.open;
import static de.dordatia.homecharger.ui.homescreen.HomeFixture.string;
import static de.dordatia.homecharger.ui.homescreen.HomeFixture.text;
import static de.dordatia.homecharger.ui.remotecontrol.RemoteControlTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.enums.ApplicationModes;
import de.dordatia.homecharger.ui.homescreen.HomeFixture;
import de.dordatia.homecharger.ui.homescreen.HomeScreenActivity;
import de.dordatia.homecharger.ui.settings.CloseWarningDialog;
import standin.WallboxStandIn;

/** Issue 6: time control (stand-in: T1 from 06:00, T2 from 22:00, both 16 A). */
@RunWith(RobolectricTestRunner.class)
public class TimeControlTest {
    private WallboxStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = HomeFixture.startStandIn();
        // The expected texts such as "07:30" and "06:00 - 22:00" assume the 24-hour format, so it
        // is set before any screen opens.
        Settings.System.putString(HomeFixture.app().getContentResolver(), Settings.System.TIME_12_24, "24");
        HomeFixture.mode(ApplicationModes.time_control);
        HomeFixture.pairAndLoad();
    }

    @After
    public void tearDown() {
        // This frees the REST, web and SSDP ports, so the next test's setUp can bind them again.
        standIn.stop();
    }

    /**
     * The click goes to the parent of the given label, the tile holding it, and idling lets the
     * configure view appear before the test reads it.
     */
    private static void configure(TimeControlActivity activity, int topId) {
        ((View) activity.findViewById(topId).getParent()).performClick();
        idle();
    }

    /**
     * Only the "from" picker is set, and the tests check its value label and the saved begin hour
     * and minute.
     */
    private static void from(TimeControlActivity activity, int hour, int minute) {
        TimePicker picker = activity.findViewById(R.id.tp_timecontrol_configuretimes_from_timepicker);
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    private JsonObject save(TimeControlActivity activity) throws Exception {
        activity.findViewById(R.id.btn_configuretariff_save).performClick();
        // The charge data is read only after the activity is finishing, so the read comes after
        // the save.
        HomeFixture.idleUntil(activity::isFinishing);
        return json(standIn.chargeData());
    }

    @Test
    public void modeTileOpensTimeControlWhichSavesTheMainTariff() throws Exception {
        HomeScreenActivity home = open(HomeScreenActivity.class);
        home.findViewById(R.id.rl_homescreen_content_upperLeft).performClick();
        ActivityController<TimeControlActivity> screen = Robolectric.buildActivity(TimeControlActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        TimeControlActivity activity = screen.get();
        idle();
        assertTrue(text(activity, R.id.tv_timecontrol_changeT1_bottom).startsWith("06:00 - 22:00"));
        assertTrue(text(activity, R.id.tv_timecontrol_changeT2_bottom).startsWith("22:00 - 06:00"));
        // a periodic check sets the chart's tariff again: its slices are redrawn too
        View slices = ((ViewGroup) activity.findViewById(R.id.settings_timecontroll_chart)).getChildAt(0);
        // The flag is cleared first, so only a redraw caused by the periodic check makes the
        // assertion pass.
        shadowOf(slices).clearWasInvalidated();
        activity.onPeriodicCheckSuccessful();
        assertTrue(shadowOf(slices).wasInvalidated());

        configure(activity, R.id.tv_timecontrol_changeT1_top);
        assertEquals(string(R.string.TariffT1), text(activity, R.id.tv_timecontrol_configuretimes_tarifflabel));
        // Home and back to the app: the activity stops and starts again
        screen.pause().stop().restart().resume();
        idle();
        // After the restart the configure view must still work: the from row still opens its
        // picker.
        activity.findViewById(R.id.rl_timecontrol_configuretimes_from).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tp_timecontrol_configuretimes_from_timepicker).getVisibility());
        from(activity, 7, 30);
        assertEquals("07:30", text(activity, R.id.tv_timecontrol_configuretimes_from_value));
        pick(activity, R.id.np_timecontrol_configuretimes_power_numberpicker, 20);

        JsonObject data = save(activity);
        assertEquals(7, data.get("BeginH_T1").getAsInt());
        assertEquals(30, data.get("BeginM_T1").getAsInt());
        assertEquals(20, data.get("MaxCurrT1").getAsInt());
        assertEquals(22, data.get("BeginH_T2").getAsInt());
        assertEquals(16, data.get("MaxCurrT2").getAsInt());
    }

    @Test
    public void subTariffFromIsT2BeginAndToIsT1BeginAndUnsavedEditsWarnOnBack() throws Exception {
        TimeControlActivity activity = open(TimeControlActivity.class);
        configure(activity, R.id.tv_timecontrol_changeT2_top);
        assertEquals("22:00", text(activity, R.id.tv_timecontrol_configuretimes_from_value));
        assertEquals("06:00", text(activity, R.id.tv_timecontrol_configuretimes_to_value));
        from(activity, 21, 15);
        // The from-time change is still unsaved, so pressing back must show the close warning,
        // found by its class simple name as tag.
        activity.onBackPressed();
        idle();
        DialogFragment warning = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(CloseWarningDialog.class.getSimpleName());
        assertNotNull(warning);
        // The positive button is pressed, and the test then expects the tariff fragment's view to
        // be present.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag(TimeControlFragment.TAG).getView());

        configure(activity, R.id.tv_timecontrol_changeT2_top);
        from(activity, 21, 15);
        pick(activity, R.id.np_timecontrol_configuretimes_power_numberpicker, 10);
        JsonObject data = save(activity);
        assertEquals(21, data.get("BeginH_T2").getAsInt());
        assertEquals(15, data.get("BeginM_T2").getAsInt());
        assertEquals(10, data.get("MaxCurrT2").getAsInt());
        // T1 must keep its defaults, 06:00 at 16 A, after only T2 was saved.
        assertEquals(6, data.get("BeginH_T1").getAsInt());
        assertEquals(16, data.get("MaxCurrT1").getAsInt());
    }
}
