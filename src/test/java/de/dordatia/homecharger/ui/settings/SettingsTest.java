/*
 * Robolectric tests that drive the app's settings screens against a WallboxStandIn server,
 * checking views, dialogs, started intents, the server's reported JSON and the WallboxDao
 * database. Each test begins the way the app does: one wallbox is stored, SplashScreenActivity
 * runs until it starts HomeScreenActivity, and then SettingsActivity is opened. The helpers share
 * the fields controller and activity, and startActivity replaces both. Each UI helper idles the
 * main looper after acting, so that posted work has run before the next assertion.
 * PlatformBackShadow makes back presses pop the fragment back stack first, which the row-by-row
 * navigation checks rely on.
 */
package de.dordatia.homecharger.ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import de.dordatia.homecharger.AppTestSupport;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.ui.SplashScreenActivity;
import de.dordatia.homecharger.ui.homescreen.HomeScreenActivity;
import de.dordatia.homecharger.ui.pairing.WallboxPairingActivity;
import de.dordatia.homecharger.ui.remotecontrol.RemoteControlActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import standin.WallboxStandIn;

/**
 * The settings jobs of issue 10 against the wallbox stand-in, starting as the app does: a paired
 * wallbox is stored, the splash screen loads its state and settings is opened as from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.PlatformBackShadow.class)
public class SettingsTest {

    /** Robolectric's Activity.onBackPressed only finishes; the platform's pops the fragment back stack first. */
    @Implements(Activity.class)
    public static class PlatformBackShadow extends ShadowActivity {
        /**
         * The shadowed Activity instance, so that the platform method can be called on it.
         */
        @RealObject
        private Activity real;

        @Implementation
        @Override
        protected void onBackPressed() {
            // The @Direct reflector calls Activity's own onBackPressed rather than this shadow
            // method, so the call does not recurse into itself.
            reflector(PlatformActivity.class, real).onBackPressed();
        }
    }

    /**
     * Reflector interface used only by PlatformBackShadow to reach the unshadowed onBackPressed.
     */
    @ForType(Activity.class)
    interface PlatformActivity {
        @Direct
        void onBackPressed();
    }

    /**
     * Replaced by tests that need other server behaviour; tearDown stops whichever one is current.
     */
    private WallboxStandIn standIn;
    private Application app;
    /**
     * The controller of the activity currently under test; tearDown destroys only this one.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Always controller.get() of the current controller, and recreate or startActivity must
     * reassign it.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Started before anything is stored or launched, so the splash screen has a server to load
        // the state from.
        standIn = AppTestSupport.startStandIn();
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps its roots in a static cache, which would outlive this test's directories
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so it is made accessible before the static map is cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        storeWallbox("uuid-1", "2.0.23456", "127.0.0.1", "Wallbox");
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Passing null accepts the first started activity of any action, and it must be the home
        // screen before settings is opened.
        assertEquals(HomeScreenActivity.class.getName(), idleUntilStarted(null).getComponent().getClassName());
        // The splash is torn down here because tearDown only destroys the settings controller.
        splash.pause().stop().destroy();
        // as the home screen's options menu item starts it
        startActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class));
    }

    @After
    public void tearDown() {
        // Destroys the activity of the latest startActivity call, which may be the pairing
        // activity instead of settings.
        controller.pause().stop().destroy();
        standIn.stop();
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        assertTrue(top() instanceof SettingsFragment);
        Object[][] rows = {
                {R.string.WallboxSettings_ChangeMode, ChangeModeFragment.class},
                {R.string.WallboxSettings_ViewChargeRecords, ChargeRecordsFilterFragment.class},
                {R.string.WallboxSettings_ConfigureTariffs, ConfigureTariffsFragment.class},
                {R.string.WallboxSettings_ConfigureWallbox, WallboxConfigurationFragment.class},
                {R.string.WallboxSettings_WallboxInfos, WallboxInformationFragment.class},
                {R.string.WallboxSettings_Terms_TitleLabel, TermsOfUseFragment.class}};
        // Each row opens its screen, checks the fragment type, and goes back, and back must land
        // on the settings list again.
        for (Object[] row : rows) {
            open((Integer) row[0]);
            assertEquals(row[1], top().getClass());
            activity.onBackPressed();
            idle();
            assertTrue(top() instanceof SettingsFragment);
        }
        // With the back stack empty, the platform back press finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editModeOpensTheModeScreenAndSettingsClosesAfterItsSave() throws Exception {
        open(R.string.Settings_EditMode);
        // Reading the next started-for-result intent also consumes it from the shadow's record.
        Intent mode = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RemoteControlActivity.class.getName(), mode.getComponent().getClassName());
        assertTrue(RemoteControlActivity.calledFromSettings);
        // Sending CODE_ACTIVITY_FINISH as the result code is what makes settings finish itself.
        shadowOf(activity).receiveResult(mode, SettingsActivity.CODE_ACTIVITY_FINISH, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changingTheModeIsPostedAndLeadsHome() throws Exception {
        open(R.string.WallboxSettings_ChangeMode);
        // the device turns while the mode is sent, so the answer finds the screen gone
        List<Runnable> sending = new ArrayList<>();
        // AsyncTask work is collected into sending instead of running, so the mode request is held
        // back until after the recreation.
        ShadowPausedAsyncTask.overrideExecutor(sending::add);
        click(R.id.ctv_changemode_switch);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Restores the normal executor so that later tasks in this test run on their own.
        ShadowPausedAsyncTask.overrideExecutor(null);
        controller.recreate();
        // The recreated instance is a new object, so the helpers must be pointed at it.
        activity = controller.get();
        // The held request now completes while the new activity is showing, and the server must
        // still record Switch.
        sending.forEach(Runnable::run);
        idle();
        assertEquals("Switch", json(standIn.devInfo()).get("DevMode").getAsString());

        open(R.string.WallboxSettings_ChangeMode);
        click(R.id.ctv_changemode_time);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent home = idleUntilStarted(null);
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        // Checks the flag bit with a mask, since other flags may be set as well.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("Time", json(standIn.devInfo()).get("DevMode").getAsString());
    }

    @Test
    public void tariffsArePostedAndBackWithEditsAsksFirst() throws Exception {
        open(R.string.WallboxSettings_ConfigureTariffs);
        assertEquals("0.30", text(R.id.et_tariff_day));
        // The expected values trace as follows: "2,01" becomes 2010 and "0.2" becomes 200, so both
        // decimal separators are accepted and the price is stored times 1000; an empty field is
        // posted as 0.
        type(R.id.et_tariff_day, "2,01");
        type(R.id.et_tariff_night, "0.2");
        type(R.id.et_tariff_solar, "");
        findText(top().getView(), activity.getString(R.string.Settings_Save)).performClick();
        // Saving returns to the settings list once the post is done, and only then does the
        // server's chargeData hold the prices.
        AppTestSupport.idleUntil(() -> top() instanceof SettingsFragment);
        JsonObject chargeData = json(standIn.chargeData());
        assertEquals(2010, chargeData.get("PriceT1").getAsInt());
        assertEquals(200, chargeData.get("PriceT2").getAsInt());
        assertEquals(0, chargeData.get("SolarPrice").getAsInt());

        open(R.string.WallboxSettings_ConfigureTariffs);
        EditText day = activity.findViewById(R.id.et_tariff_day);
        day.requestFocus();
        // Only an ACTION_UP back key is sent, through the focused field, and the tariffs screen
        // has to catch it there.
        day.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        // The screen stays on top until the discard question is answered, and the positive button
        // leaves to settings.
        assertTrue(top() instanceof ConfigureTariffsFragment);
        assertEquals("Discard your changes?", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(top() instanceof SettingsFragment);
    }

    @Test
    public void wallboxConfigurationIsCheckedPostedAndStored() throws Exception {
        open(R.string.WallboxSettings_ConfigureWallbox);
        // the stand-in's wallbox has RFID authorisation, which hides autostart
        assertEquals(View.GONE, activity.findViewById(R.id.settings_wallbox_configuration_tb_autostart).getVisibility());
        type(R.id.settings_wallbox_configuration_edt_name, "Garage");
        click(R.id.settings_wallbox_configuration_save);
        AppTestSupport.idleUntil(() -> top() instanceof SettingsFragment);
        assertEquals("Garage", json(standIn.devInfo()).get("DevName").getAsString());
        // The new name reaches both the server's DevName and the local database.
        assertNotNull(WallboxDao.loadWallboxByName(app, "Garage"));
    }

    @Test
    public void wallboxConfigurationErrorsShowTheirDialogs() throws Exception {
        storeWallbox("uuid-2", "2.0.11111", "127.0.0.3", "Other");
        open(R.string.WallboxSettings_ConfigureWallbox);
        // Each case is address, PIN, name and the expected dialog message; a name of only a space
        // counts as invalid.
        String[][] cases = {
                {"127.0.0.1", "1234", " ", activity.getString(R.string.WallboxSettings_InvalidName)},
                {"127.0.0.1", "1234", "Other", activity.getString(R.string.Wallbox_NameNotUnique, "Other")},
                {"127.0.0.3", "1234", "Wallbox", activity.getString(R.string.Wallbox_Existing, "Other")},
                {"127.0.0.1", "9999", "Wallbox", activity.getString(R.string.Wallbox_Wrong_PIN)},
                // nothing listens there
                {"127.0.0.2", "1234", "Wallbox", activity.getString(R.string.Wallbox_WrongIpAddress_Message, "127.0.0.2")}};
        for (String[] c : cases) {
            type(R.id.settings_wallbox_configuration_edt_ip, c[0]);
            type(R.id.settings_wallbox_configuration_edt_pin1, c[1]);
            type(R.id.settings_wallbox_configuration_edt_name, c[2]);
            click(R.id.settings_wallbox_configuration_save);
            // Waits for that case's message, because the address and PIN cases need a server round
            // trip.
            AppTestSupport.idleUntil(() -> c[3].equals(dialogMessage()));
            // Dismissed before the next case types into the same form.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // None of the failing saves changed the stored address of the first wallbox.
        assertEquals("127.0.0.1", WallboxDao.loadWallboxByName(app, "Wallbox").ip);
    }

    @Test
    public void otherWallboxTakesANewAddressKeepsItsAutostartAndNoNameInUse() throws Exception {
        WallboxDao.Entity other = storeWallbox("uuid-2", "2.0.11111", "127.0.0.3", "Other");
        // Autostart is set after the first store and then persisted again, so the database holds
        // it as true.
        other.autostart = true;
        new WallboxDao(app).persistData(other);
        // Settings is closed before the pairing activity is started, because startActivity
        // overwrites controller.
        controller.pause().stop().destroy();
        startActivity(WallboxPairingActivity.class, new Intent(app, WallboxPairingActivity.class).putExtra("start_fragment", 0));
        // as the offline screen's configuration button does
        activity.getFragmentManager().beginTransaction().replace(android.R.id.content,
                WallboxConfigurationFragment.newInstance(other)).addToBackStack(WallboxConfigurationFragment.TAG).commit();
        idle();
        // Renaming Other to the name of the first stored wallbox must be refused.
        type(R.id.settings_wallbox_configuration_edt_name, "Wallbox");
        click(R.id.settings_wallbox_configuration_save);
        // Read right after the click and its idle, so this refusal needs no server answer.
        assertEquals(activity.getString(R.string.Wallbox_NameNotUnique, "Wallbox"), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(R.id.settings_wallbox_configuration_edt_name, "Other");
        type(R.id.settings_wallbox_configuration_edt_ip, "127.0.0.4");
        click(R.id.settings_wallbox_configuration_save);
        // The entity is read back from the database to show the new address was saved and
        // autostart kept.
        WallboxDao.Entity stored = WallboxDao.loadWallboxByName(app, "Other");
        assertEquals("127.0.0.4", stored.ip);
        assertTrue(stored.autostart);
    }

    @Test
    public void deletingTheOnlyWallboxLeadsToPairing() throws Exception {
        open(R.string.WallboxSettings_ConfigureWallbox);
        click(R.id.settings_wallbox_configuration_delete_wallbox);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The wallbox is gone from the database as soon as the dialog is confirmed, before any
        // activity starts.
        assertEquals(0, new WallboxDao(app).count());
        Intent pairing = idleUntilStarted(null);
        assertEquals(WallboxPairingActivity.class.getName(), pairing.getComponent().getClassName());
        // start_fragment 0 is the same extra the other tests pass to open pairing at its first
        // screen.
        assertEquals(0, pairing.getIntExtra("start_fragment", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wallboxInformationShowsTheWallboxState() {
        open(R.string.WallboxSettings_WallboxInfos);
        assertEquals("Wallbox", text(R.id.txt_name));
        assertEquals("127.0.0.1", text(R.id.txt_ip));
        // Serial number, maximum power and the states below are what the server reports for the
        // stored wallbox.
        assertEquals("123456", text(R.id.txt_serial_number));
        assertEquals("22.08", text(R.id.txt_max_power));
        assertEquals(activity.getString(R.string.DeviceModeSelection_Remote), text(R.id.txt_current_mode));
        assertEquals(activity.getString(R.string.Activated), text(R.id.txt_authorization));
        assertEquals(activity.getString(R.string.Disabled), text(R.id.txt_automatic_load));
    }

    @Test
    public void chargeRecordsAreListedSortedAndExportedAsCsvAndPdf() throws Exception {
        showRecords(6);
        click(R.id.settings_charge_records_btn_sort);
        // Option index 2 of the sort dialog is the energy sort, as the subtitle then shows.
        clickSingleChoice(2);
        assertEquals(activity.getString(R.string.WallboxSettings_ViewChargeRecords_Filter_Energy), text(R.id.settings_charge_records_txt_subtitle));
        assertEquals("21 kWh", rowText(0, R.id.settings_charge_records_txt_charge_energy));
        // a row scrolled away from a card's record and reused for one without a card shows none
        View row = list().getAdapter().getView(1, null, list());
        list().getAdapter().getView(0, row, list());
        assertEquals("", ((TextView) row.findViewById(R.id.settings_charge_records_txt_rfid)).getText().toString());

        click(R.id.settings_charge_records_btn_export);
        List<String> csv = export(R.id.settings_charge_records_export_csv);
        // Six records plus the header line.
        assertEquals(7, csv.size());
        assertEquals("Wallbox;Start;End;Duration;Energy (kWh);RFID;", csv.get(0));
        // the oldest record first: 380 days ago, 18000 Wh, a card
        assertTrue(csv.get(1), csv.get(1).matches("Wallbox;\\S+ \\d\\d:\\d\\d( [AP]M)?;\\S+ \\d\\d:\\d\\d( [AP]M)?;\\d\\d:\\d\\d;18[.,]0;04A1B2C3;"));
        // a charge without a card leaves the RFID column empty
        assertTrue(csv.get(2), csv.get(2).endsWith(";12.5;;"));

        // Six records fit on a single page.
        try (PDDocument pdf = PDDocument.load(exportedFile(R.id.settings_charge_records_export_pdf))) {
            assertEquals(1, pdf.getNumberOfPages());
        }
    }

    @Test
    public void chargeRecordsReadWithoutContentShowTheFailure() throws Exception {
        standIn.stop();
        // Restarted with options under which the ChargeRecords read returns no content.
        standIn = WallboxStandIn.start("--empty-read", "ChargeRecords");
        open(R.string.WallboxSettings_ViewChargeRecords);
        click(R.id.btn_apply_filter);
        AppTestSupport.idleUntil(() -> activity.getString(R.string.TransferFailed).equals(dialogMessage()));
    }

    @Test
    public void filterByDateRangeAndCardPickedBehindPin2() throws Exception {
        open(R.string.WallboxSettings_ViewChargeRecords);
        click(R.id.ll_filter_date);
        // The range start shows this date before any day has been picked.
        assertEquals("01.05.14", text(R.id.tv_range_start));
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, -100);
        // The start of the range is moved to 100 days ago, and the range is applied back on the
        // filter screen.
        pickDay(R.id.ll_range_start, start);
        click(R.id.btn_apply_range);
        assertTrue(top() instanceof ChargeRecordsFilterFragment);

        click(R.id.ll_filter_rfid);
        type(R.id.rfid_administration_edt_pin2, "5678");
        click(R.id.rfid_administration_check_pin2);
        // The card list appears only after PIN2 is checked, and it must hold exactly one card.
        AppTestSupport.idleUntil(() -> list() != null && list().getCount() == 1);
        // A click on position 0 picks that card, and the filter row then shows its name.
        list().performItemClick(null, 0, 0);
        idle();
        assertEquals("Card 1", text(R.id.tv_filter_rfid));

        // of the records of the last 100 days, the card charged only today's
        showRecords(1);
        assertEquals("9 kWh", rowText(0, R.id.settings_charge_records_txt_charge_energy));
    }

    @Test
    public void pickedRangeHoldsItsFirstAndLastDayWholeAndRoundsTheEnergy() throws Exception {
        standIn.stop();
        // the evening before, the morning of the first day, the evening of the last day, the midnight after
        standIn = WallboxStandIn.start("--record", "3@23:5000:T1", "--record", "2@8:16600:T1",
                "--record", "1@20:16600:T1", "--record", "0@0:5000:T1");
        open(R.string.WallboxSettings_ViewChargeRecords);
        click(R.id.ll_filter_date);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -1);
        // The end is set to yesterday before the start is set to the day before, so the range
        // never runs backwards while it is being picked.
        pickDay(R.id.ll_range_end, day);
        day.add(Calendar.DAY_OF_YEAR, -1);
        pickDay(R.id.ll_range_start, day);
        click(R.id.btn_apply_range);
        // Only the two records inside the range are listed, because the start and end days are
        // taken whole.
        showRecords(2);
        assertEquals("17 kWh", rowText(0, R.id.settings_charge_records_txt_charge_energy));
    }

    @Test
    public void exportTakesOnlyRecordsInsideTheRangeAndChecksIt() throws Exception {
        // The export dialog is opened from a list of all six records.
        showRecords(6);
        click(R.id.settings_charge_records_btn_export);
        DatePicker from = activity.findViewById(R.id.settings_charge_records_export_from_picker);
        DatePicker to = activity.findViewById(R.id.settings_charge_records_export_to_picker);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -200);
        // Only the "from" picker is moved, and "to" keeps its initial value.
        setDate(from, day);
        // the records of 200 days ago and later, after the headline
        assertEquals(6, export(R.id.settings_charge_records_export_csv).size());

        // a whole day without a record
        day.add(Calendar.DAY_OF_YEAR, 1);
        // From and to are both set to 199 days ago, and that day holds no record.
        setDate(from, day);
        setDate(to, day);
        click(R.id.settings_charge_records_export_csv);
        // An export of an empty range gives the Empty message rather than a file.
        AppTestSupport.idleUntil(() -> activity.getString(R.string.WallboxSettings_ViewChargeRecords_Empty).equals(dialogMessage()));

        day.add(Calendar.DAY_OF_YEAR, -1);
        // The "to" date now lies one day before "from", which the PDF export rejects at once.
        setDate(to, day);
        click(R.id.settings_charge_records_export_pdf);
        assertEquals(activity.getString(R.string.WallboxSettings_Export_ValidationAlert_Message), dialogMessage());
    }

    @Test
    public void pdfRepeatsTheHeaderPerPageAndEachExportStartsAtTheTop() throws Exception {
        standIn.stop();
        List<String> args = new ArrayList<>();
        // 32 records, one more than a page holds.
        for (int i = 0; i < 32; i++) {
            args.add("--record");
            args.add(i + ":1000:T1");
        }
        standIn = WallboxStandIn.start(args.toArray(new String[0]));
        showRecords(32);
        click(R.id.settings_charge_records_btn_export);
        byte[][] pages = new byte[2][];
        // Exports twice from the same dialog, and the first page of each must be byte-equal.
        for (int export = 0; export < 2; export++) {
            try (PDDocument pdf = PDDocument.load(exportedFile(R.id.settings_charge_records_export_pdf))) {
                // 31 rows fit on a page
                assertEquals(2, pdf.getNumberOfPages());
                // getContents gives the raw content stream of page 0 for comparison.
                try (InputStream in = pdf.getPage(0).getContents()) {
                    byte[] page = in.readAllBytes();
                    // On the first pass there is nothing to compare, and the page is only kept.
                    if (pages[0] != null) {
                        assertArrayEquals(pages[0], page);
                    }
                    pages[0] = page;
                }
            }
        }
    }

    @Test
    public void termsPrivacyAndLicenceShowTheBundledTexts() throws Exception {
        open(R.string.WallboxSettings_Terms_TitleLabel);
        // The version button shows the app version formatted into its string.
        assertEquals(activity.getString(R.string.WallboxSettings_Version, "1.0"), text(R.id.btn_version));
        // Each entry pairs the row text with the raw resource the WebView must load unchanged.
        Object[][] documents = {{R.string.Settings_TermsOfUse, R.raw.license},
                {R.string.Settings_Privacy, R.raw.privacy}, {R.string.Settings_Licence, R.raw.legal_notice}};
        for (Object[] document : documents) {
            findText(top().getView(), activity.getString((Integer) document[0])).performClick();
            idle();
            WebView web = activity.findViewById(R.id.settings_tos_webview);
            try (InputStream in = activity.getResources().openRawResource((Integer) document[1])) {
                // The loaded data must match the whole raw file read as a String.
                assertEquals(new String(in.readAllBytes()), shadowOf(web).getLastLoadDataWithBaseURL().data);
            }
            // The action bar is hidden while a document is shown and must come back after back is
            // pressed.
            assertFalse(activity.getActionBar().isShowing());
            activity.onBackPressed();
            idle();
            assertTrue(top() instanceof TermsOfUseFragment);
            assertTrue(activity.getActionBar().isShowing());
        }
    }

    @Test
    public void userManualIsUpdatedFromTheStandInAndOpened() throws Exception {
        // a device with mounted storage and a PDF viewer
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.PdfActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        // The filter registers the viewer for ACTION_VIEW of application/pdf, so a resolver finds
        // an activity for the manual.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        // Settings is closed and pairing started, because the fragment is attached to the pairing
        // activity here.
        controller.pause().stop().destroy();
        startActivity(WallboxPairingActivity.class, new Intent(app, WallboxPairingActivity.class).putExtra("start_fragment", 0));
        // as the offline screen's manual button does
        activity.getFragmentManager().beginTransaction().add(new UserManualFragment(), UserManualFragment.TAG).commit();
        AppTestSupport.idleUntil(() -> activity.getString(R.string.UserManual_DownloadAlert_Message).equals(dialogMessage()));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The chooser wraps the view intent, which is read back from EXTRA_INTENT.
        Intent chooser = idleUntilStarted(Intent.ACTION_CHOOSER);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // The file name comes from the last segment of the view URI, inside the app's external
        // files directory.
        File manual = new File(app.getExternalFilesDir(null), view.getData().getLastPathSegment());
        assertTrue(new String(Files.readAllBytes(manual.toPath())).contains("Wallbox user manual"));
        // The fragment removes itself once the viewer has been started.
        assertNull(activity.getFragmentManager().findFragmentByTag(UserManualFragment.TAG));
    }

    // --- helpers

    private WallboxDao.Entity storeWallbox(String uuid, String devkey, String ip, String name) {
        // Each stored wallbox gets port 25000 and PIN 1234, and the entity is returned so callers
        // can change it and persist it again.
        WallboxDao.Entity wallbox = new WallboxDao.Entity();
        wallbox.uuid = uuid;
        wallbox.devkey = devkey;
        wallbox.ip = ip;
        wallbox.port = 25000;
        wallbox.pin = "1234";
        wallbox.name = name;
        new WallboxDao(app).persistData(wallbox);
        return wallbox;
    }

    private <T extends Activity> void startActivity(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume; the previous controller must
        // be destroyed by the caller first.
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        controller = started;
        activity = started.get();
        idle();
    }

    /** Applies the filter and waits for the list of the given size. */
    private void showRecords(int count) throws Exception {
        // Reuses the filter screen when it is already on top, so a filter set just before is kept.
        if (!(top() instanceof ChargeRecordsFilterFragment)) {
            open(R.string.WallboxSettings_ViewChargeRecords);
        }
        click(R.id.btn_apply_filter);
        // Waits for the list screen, the exact row count and an enabled export button.
        AppTestSupport.idleUntil(() -> top() instanceof ChargeRecordsListFragment && list().getCount() == count
                && activity.findViewById(R.id.settings_charge_records_btn_export).isEnabled());
    }

    private List<String> export(int button) throws Exception {
        // Reads the exported file line by line, so a CSV header counts as one line.
        return Files.readAllLines(exportedFile(button).toPath());
    }

    private File exportedFile(int button) throws Exception {
        click(button);
        // The chooser intent is consumed, and the SEND intent inside it carries the file.
        Intent send = idleUntilStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI must come from the app's FileProvider authority.
        assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
        // The URI is mapped back to a file by its last segment, so the export is expected directly
        // in the external cache directory.
        return new File(app.getExternalCacheDir(), uri.getLastPathSegment());
    }

    private static void setDate(DatePicker picker, Calendar day) {
        // Calendar months and DatePicker months are both zero-based, so the month is passed
        // unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    /** Taps a range row and sets its date picker dialog to the day. */
    private void pickDay(int row, Calendar day) {
        // Clicking the row opens a DatePickerDialog, and the latest dialog is taken to be that
        // one.
        click(row);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        setDate(picker.getDatePicker(), day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private Fragment top() {
        // Null when no fragment is in fragment_container.
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private ListView list() {
        // Null until a screen with a ListView of this id is showing, and callers check for that.
        return activity.findViewById(android.R.id.list);
    }

    private String rowText(int row, int id) {
        // Builds a new row view with no convertView, so no text is left over from another row.
        View item = list().getAdapter().getView(row, null, list());
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, without key events and without idling.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the settings row with this text; the rows call the activity through android:onClick. */
    private void open(int rowText) {
        // performClick returns true only when a click listener handled the tap.
        assertTrue(findText(activity.findViewById(R.id.fragment_container), activity.getString(rowText)).performClick());
        idle();
    }

    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    private static void clickDialog(int which) {
        // Acts on the most recently shown AlertDialog, which must be the one just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    private static void clickSingleChoice(int index) {
        // The single-choice list item is clicked through the shadow.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog has been shown or the latest one has no message, such as a
        // list dialog, which keeps idleUntil conditions from throwing.
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static JsonObject json(String text) {
        // Throws if the text is not a JSON object.
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private Intent idleUntilStarted(String action) throws Exception {
        // A one-element array lets the lambda keep its result.
        Intent[] started = new Intent[1];
        AppTestSupport.idleUntil(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            // Started intents that do not match the action are consumed and dropped while waiting.
            if (next != null && (action == null || action.equals(next.getAction()))) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    private static void idle() {
        // Runs all tasks due on the main looper, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findText(View view, String text) {
        // contentEquals compares against the CharSequence, so styled text matches by its
        // characters.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth-first in child order, and the first match wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
