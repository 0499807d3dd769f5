/*
 * Tests the statistics screen against a WallboxStandIn started with a PIN and charge records,
 * where each record reads as days back, energy in thousandths of a kWh, and tariff. Each test
 * calls open() or start() first, then waits through AppTestSupport.idleUntil for the screen's text
 * to settle before asserting. Periods are switched with pick(), which drives the period button's
 * list dialog. The chart fields ratios, colors, legend and labels are read directly, and draw()
 * then renders each chart once.
 */
package de.dordatia.homecharger.ui.statistic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import de.dordatia.homecharger.AppTestSupport;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.WallboxDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.WallboxStandIn;

@RunWith(RobolectricTestRunner.class)
public class StatisticTest {

    private WallboxStandIn standIn;
    private StatisticActivity a;

    @After
    public void tearDown() {
        // standIn stays null when a test fails before starting it, so stop() is guarded.
        if (standIn != null) {
            standIn.stop();
        }
    }

    @Test
    public void dayShowsTodaysFiguresAndTariffShares() throws Exception {
        // Only the three day-0 records count for today, 6+2+2 = 10 kWh; the 3-day-old 5000 is left
        // out.
        open("1234", "0:6000:T1", "0:2000:T2", "0:2000:Solar", "3:5000:T1");

        assertEquals(subtitle(R.string.Statistics_Subtitle_Today), text(R.id.settings_charge_records_txt_subtitle));
        assertEquals("10.0", text(R.id.statistic_cell_loaded_energy));
        // 6 kWh at 300, 2 kWh at 200 and 2 kWh at 100 thousandths
        assertEquals(String.format("%,.2f", 2.4f), text(R.id.statistic_cell_energy_costs));
        assertEquals(View.GONE, a.findViewById(R.id.statistic_cell_loaded_energy_cmp).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.statistic_data_empty).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.statistic_chart_empty).getVisibility());

        PieChart pie = a.findViewById(R.id.statistic_time_period_chart);
        assertEquals(View.VISIBLE, pie.getVisibility());
        // Shares run solar, beside, main: 2/10 = 20, 2/10 = 20, 6/10 = 60, matching the colour
        // order below.
        assertArrayEquals(new int[]{20, 20, 60}, pie.ratios);
        assertArrayEquals(new int[]{color(R.color.background_button_tariff_solar),
                color(R.color.background_button_tariff_beside), color(R.color.background_button_tariff_main)}, pie.colors);
        assertArrayEquals(new String[]{"20 %", "20 %", "60 %"}, pie.legend);
        // One label joins the total, 10 kWh, formatted with the default locale's separators.
        assertEquals(String.format("%,.1f kWh", 10.0f), String.join(" ", pie.labels));
        draw(pie);
    }

    @Test
    public void benchmarkShowsLastAndThisYearAsBars() throws Exception {
        // days back to a date in last year, whatever today is
        int lastYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) + 10;
        // Going back day-of-year + 10 days always lands in the previous calendar year, e.g. on day
        // 40 it goes 50 days back.
        open("1234", "0:3000:T1", "0:1000:Solar", lastYear + ":2000:T2");

        // Item 5 of the period list is the benchmark, which swaps the pie for two bar charts.
        pick(5, subtitle(R.string.Statistics_Subtitle_Benchmark));

        assertEquals(View.GONE, a.findViewById(R.id.statistic_time_period_chart).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.statistic_benchmark_chart).getVisibility());
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(String.valueOf(year - 1), text(R.id.statistic_benchmark_bar_left_title));
        assertEquals(String.valueOf(year), text(R.id.statistic_benchmark_bar_right_title));

        BarChart left = a.findViewById(R.id.statistic_benchmark_bar_left);
        BarChart right = a.findViewById(R.id.statistic_benchmark_bar_right);
        // Last year holds only the 2 kWh T2 record, so its single bar is 100 % beside.
        assertArrayEquals(new int[]{100}, left.ratios[0]);
        assertArrayEquals(new int[]{color(R.color.background_button_tariff_beside)}, left.colors);
        // This year has 1 kWh solar and 3 kWh T1, so 1/4 = 25 and 3/4 = 75, solar first.
        assertArrayEquals(new int[]{25, 75}, right.ratios[0]);
        assertArrayEquals(new String[]{"25 %", "75 %"}, right.legend);
        draw(left);
        draw(right);

        // The main cell shows this year's 4 kWh, and the bracketed compare cell shows last year's
        // 2 kWh.
        assertEquals("4.0", text(R.id.statistic_cell_loaded_energy));
        assertEquals(View.VISIBLE, a.findViewById(R.id.statistic_cell_loaded_energy_cmp).getVisibility());
        assertEquals(String.format("(%,.2f)", 2.0f), text(R.id.statistic_cell_loaded_energy_cmp));
    }

    @Test
    public void eachPeriodAsksForItsOwnSpan() throws Exception {
        // Records at 0, 5, 20, 100 and 300 days back double in energy, so each longer span adds
        // exactly one record.
        open("1234", "0:1000:T1", "5:2000:T1", "20:4000:T1", "100:8000:T1", "300:16000:T1");

        // The running sums are 1+2 = 3 for 7 days, +4 = 7 for 30, +8 = 15 for 180 and +16 = 31 for
        // 365.
        String[] energy = {"3.0", "7.0", "15.0", "31.0"};
        int[] days = {7, 30, 180, 365};
        // List items 1 to 4 are the day spans, and the subtitle for each is built from its day
        // count.
        for (int i = 0; i < 4; i++) {
            pick(i + 1, a.getString(R.string.Statistics_Subtitle, a.getString(R.string.Statistics_Subtitle_Days, days[i])));
            assertEquals(energy[i], text(R.id.statistic_cell_loaded_energy));
        }
        // back to today: the period's own span again
        pick(0, subtitle(R.string.Statistics_Subtitle_Today));
        // Back on today, only the 1 kWh day-0 record is counted, not the last span's total.
        assertEquals("1.0", text(R.id.statistic_cell_loaded_energy));
    }

    @Test
    public void dayWithoutChargesShowsBothNotices() throws Exception {
        // The only record is three days old, so today has no charges.
        open("1234", "3:5000:T1");

        for (int id : new int[]{R.id.statistic_cell_loaded_energy_layout, R.id.statistic_cell_energy_costs_layout,
                R.id.statistic_cell_drive_distance_layout, R.id.statistic_cell_costs_vehicle_layout,
                R.id.statistic_cell_compare_vehicle_layout, R.id.statistic_charts_layout}) {
            // Every figure cell and the chart area are hidden when there is no data.
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.statistic_data_empty).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.statistic_chart_empty).getVisibility());
    }

    @Test
    public void refusedRequestShowsTheErrorAlert() throws Exception {
        // The WallboxStandIn expects 9999 but the screen is given 1234, so the request is refused.
        standIn = AppTestSupport.startStandIn("--pin", "9999");
        a = start("1234");
        // The wait is on the fragment tagged "error", because no figures will ever arrive.
        AppTestSupport.idleUntil(() -> a.getFragmentManager().findFragmentByTag("error") != null);

        DialogFragment error = (DialogFragment) a.getFragmentManager().findFragmentByTag("error");
        assertTrue(error instanceof ErrorAlertDialog);
        assertTrue(error.getDialog().isShowing());
        // The energy cell keeps its empty text after the failed request.
        assertEquals("", text(R.id.statistic_cell_loaded_energy));
    }

    /** Starts the stand-in with these charge records and opens the screen as the home tile does. */
    private void open(String pin, String... records) throws Exception {
        // Each record becomes a separate "--record" argument after the PIN pair.
        List<String> args = new ArrayList<>(Arrays.asList("--pin", pin));
        for (String r : records) {
            args.add("--record");
            args.add(r);
        }
        standIn = AppTestSupport.startStandIn(args.toArray(new String[0]));
        a = start(pin);
        String today = subtitle(R.string.Statistics_Subtitle_Today);
        // Both conditions are waited for, so the figures, and not just the subtitle, have been
        // filled in before asserting.
        AppTestSupport.idleUntil(() -> today.equals(text(R.id.settings_charge_records_txt_subtitle))
                && !text(R.id.statistic_cell_loaded_energy).isEmpty());
    }

    /**
     * The wallbox is put on the StateController before the activity is built, so setup() runs with
     * it already set.
     */
    private StatisticActivity start(String pin) {
        WallboxDao.Entity wallbox = new WallboxDao.Entity();
        wallbox.uuid = "uuid:1";
        wallbox.ip = "127.0.0.1";
        // The address is the local host on port 25000.
        wallbox.port = 25000;
        wallbox.name = "Wallbox";
        wallbox.pin = pin;
        StateController.getInstance(false).setWallbox(wallbox);
        return Robolectric.buildActivity(StatisticActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StatisticActivity.class)).setup().get();
    }

    /** Picks a period in the period button's list and waits for its figures. */
    private void pick(int item, String subtitle) throws Exception {
        a.findViewById(R.id.statistic_menubutton_time_period).performClick();
        // Clicking the latest alert dialog's item picks the period by its list index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The wait ends only once the subtitle shows the chosen period.
        AppTestSupport.idleUntil(() -> subtitle.equals(text(R.id.settings_charge_records_txt_subtitle)));
    }

    private String subtitle(int period) {
        return a.getString(R.string.Statistics_Subtitle, a.getString(period));
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int color(int id) {
        return a.getResources().getColor(id);
    }

    /** The charts draw with the colour values they were given. */
    private static void draw(View chart) {
        // Laying out at 400×400 gives the chart a size, so draw() runs its drawing code into the
        // bitmap; any exception fails the test.
        chart.layout(0, 0, 400, 400);
        chart.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
    }
}
