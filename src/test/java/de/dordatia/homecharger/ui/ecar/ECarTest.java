package de.dordatia.homecharger.ui.ecar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import de.dordatia.homecharger.AppTestSupport;
import de.dordatia.homecharger.PreferencesManager;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.PeriodicSyncService;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.ExtChargeRecordsDao;
import de.dordatia.homecharger.db.dao.KmReadingsDao;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.enums.WifiConnectionState;
import de.dordatia.homecharger.json.dto.ExternalChargeRecord;
import de.dordatia.homecharger.json.dto.KilometerReading;
import de.dordatia.homecharger.network.NetworkHandler;
import de.dordatia.homecharger.ui.pairing.WallboxPairingActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.WallboxStandIn;

@RunWith(RobolectricTestRunner.class)
public class ECarTest {

    /**
     * Device key every DAO query here filters by; it is separate from the DevKey=1234 query
     * parameter that http() appends.
     */
    private static final String DEV = "DEV-1";
    /**
     * Seconds in a day: all dates here are Unix seconds, so now - 3 * DAY is three days ago.
     */
    private static final long DAY = 86400L;
    /**
     * Taken once per test instance, in seconds; JUnit builds a new instance for each test, so each
     * test has its own now.
     */
    private final long now = System.currentTimeMillis() / 1000;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set by start() and replaced by the periodic-sync test; tests that stop it themselves null it
     * so that tearDown does not stop it twice.
     */
    private WallboxStandIn standIn;
    private WallboxDao.Entity wallbox;
    /**
     * Controller of the last screen from open(); leaveWhilePosting destroys it itself and nulls
     * it.
     */
    private ActivityController<ECarActivity> screen;

    @After
    public void tearDown() {
        if (screen != null) {
            // ends the keep-alive of a list still shown, so it cannot reach the next test's stand-in
            screen.pause().stop().destroy();
        }
        if (standIn != null) {
            standIn.stop();
        }
    }

    // ---- one test a job

    @Test
    public void startSyncsBothListsPageByPageAndShowsTheSummary() throws Exception {
        start("--page", "2");
        // Five readings from ten to six days ago, 100000 to 120000 in steps of 5000; the newest,
        // 120000, is shown as 12,000 km, so KmRead counts tenths of a kilometre.
        for (int i = 0; i < 5; i++) {
            seedKm(now - (10 - i) * DAY, 100000 + i * 5000);
        }
        // A charge two days and a minute ago with energy and costs but no fuel values, so the fuel
        // sublabel stays "-".
        seedExt(now - 2 * DAY - 60, 9000, 300, null, null);
        storeKm(now - 20 * DAY, 90000, true);   // synced before, no longer on the wallbox
        storeKm(now - 30 * DAY, 80000, false);  // written here, not sent yet

        ECarActivity a = open();

        // After the sync the synced rows match the wallbox's five, the old synced row is gone, and
        // the unsent local row survives: 5 + 1 = 6 rows in all.
        assertEquals(5, KmReadingsDao.loadSynchronizedKilometerReadingObjectListFromDatabaseByDevKey(ctx, DEV).size());
        assertEquals(6, KmReadingsDao.loadKilometerReadingObjectListFromDatabaseByDevKey(ctx, DEV).size());
        assertEquals(1, ExtChargeRecordsDao.loadSynchronizedExternalChargesObjectListFromDatabaseByDevKey(ctx, DEV).size());
        // 120000 tenths of a kilometre, formatted with a thousands separator.
        assertEquals("12,000 km", text(a, R.id.tv_ecar_distance_mileage_value));
        assertEquals("2 days ago", text(a, R.id.tv_ecar_externalcharge_external_sublabel));
        assertEquals("-", text(a, R.id.tv_ecar_fuel_phev_sublabel));
        // No error alert was raised by the sync.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // both lists were closed after the sync
        assertEquals(200, http("127.0.0.2", "GET", "KmReadings?State=Open", null));
        assertEquals(200, http("127.0.0.2", "GET", "ExtChargeRecords?Start=0&End=0&State=Open", null));

        ((Switch) a.findViewById(R.id.tbt_ecar_activate)).setChecked(false);
        ((Switch) a.findViewById(R.id.tbt_ecar_reminder_value)).setChecked(true);
        // The switch writes through at once: the stored wallbox is read back from the database,
        // and the car button depends on the flag.
        assertFalse(stored().vehicleManagementEnabled);
        assertFalse(a.findViewById(R.id.ecar_mycar_btn).isEnabled());
        assertTrue(PreferencesManager.getInstance().getDailyReminder());
    }

    @Test
    public void costsAreConfirmedPostedAndShown_failedTransferTellsSo() throws Exception {
        start();
        ECarActivity a = open();

        EditText old = a.findViewById(R.id.et_ecar_oldvehicle_value);
        // A comma is taken as the decimal separator: 12,5 is stored as 12500, a factor of 1000,
        // and shown back as 12.50.
        old.setText("12,5");
        old.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done does not post at once; the confirmation must be answered first.
        positive(ShadowAlertDialog.getLatestAlertDialog());
        AppTestSupport.idleUntil(() -> standIn.devInfo().contains("\"OldVehCosts\":12500"));
        assertEquals(12500, StateController.getInstance(false).getGeneralConfiguration().oldVehCosts);
        assertEquals("12.50", old.getText().toString());

        EditText fixed = a.findViewById(R.id.et_ecar_mycar_costs_value);
        fixed.setText("40");
        fixed.onEditorAction(EditorInfo.IME_ACTION_DONE);
        positive(ShadowAlertDialog.getLatestAlertDialog());
        AppTestSupport.idleUntil(() -> standIn.devInfo().contains("\"FixedVehCosts\":40000"));
        // Posting the fixed costs keeps the old-vehicle costs already on the wallbox.
        assertTrue(standIn.devInfo().contains("\"OldVehCosts\":12500"));
        assertEquals(40000, StateController.getInstance(false).getGeneralConfiguration().fixedVehCosts);

        standIn.stop();
        standIn = null;
        fixed.requestFocus();
        fixed.setText("50");
        fixed.onEditorAction(EditorInfo.IME_ACTION_DONE);
        positive(ShadowAlertDialog.getLatestAlertDialog());
        // Waits for the one-button dialog, whose message is read from its arguments.
        AppTestSupport.idleUntil(() -> message(a) != null);
        assertEquals(a.getString(R.string.TransferFailed), message(a));
        ((DialogFragment) a.getFragmentManager().findFragmentByTag("OneButtonDialog")).dismiss();

        // edited again and left for the other row: asked again
        fixed.requestFocus();
        fixed.setText("60");
        click(a, R.id.rl_ecar_oldvehicle_costs);
        // Leaving the edited field for another row raises the confirmation even after a failed
        // transfer.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(a.getString(R.string.AlertView_ConfirmAlert_Message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void conceptIsStoredAndHidesTheFuelRows_unsavedBackWarns() throws Exception {
        start();
        ECarActivity a = open();
        // The fuel row is shown while the stored vehicle type is 0.
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_ecar_fuel_phev).getVisibility());

        click(a, R.id.ecar_mycar_btn);
        click(a, R.id.rl_ecar_concept_pev);
        // Picking a concept only enables saving; nothing is stored yet.
        assertTrue(a.findViewById(R.id.btn_ecar_concept_save).isEnabled());
        // Back with an unsaved pick raises the close warning; confirming it leaves without saving,
        // so the stored type stays 0.
        a.onBackPressed();
        idle();
        DialogFragment warning = (DialogFragment) a.getFragmentManager().findFragmentByTag("CloseWarningDialog");
        positive((AlertDialog) warning.getDialog());
        assertTrue(top(a) instanceof ECarFragment);
        assertEquals(0, stored().vehicleType);

        click(a, R.id.ecar_mycar_btn);
        click(a, R.id.rl_ecar_concept_pev);
        // Saving stores type 1, returns to the start screen and hides both fuel views.
        click(a, R.id.btn_ecar_concept_save);
        assertTrue(top(a) instanceof ECarFragment);
        assertEquals(1, stored().vehicleType);
        assertEquals(View.GONE, a.findViewById(R.id.rl_ecar_fuel_phev).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_ecar_fuel_phev_overview).getVisibility());
    }

    @Test
    public void kilometerListAddsAReadingAndRejectsALowerOne() throws Exception {
        start();
        seedKm(now - 3 * DAY, 123450);
        ECarActivity a = open();
        // no external charges on the wallbox: the sync still succeeds and refreshes the summary
        assertEquals("12,345 km", text(a, R.id.tv_ecar_distance_mileage_value));
        // openList waits until the list shows exactly one row besides its footer.
        openList(a, R.id.ecar_distance_mileage_show_overview_btn, R.id.lv_ecar_kilometer_readings, 1);

        // The add button is found by its label anywhere in the top fragment's views.
        byText(top(a).getView(), a.getString(R.string.ECar_Button_Add)).performClick();
        idle();
        assertTrue(top(a) instanceof AddMileageFragment);
        // 100 km is below the newest reading of 12,345 km, so the save is refused and nothing new
        // is stored.
        setKm(a, 100);
        click(a, R.id.btn_ecar_mileage_save);
        assertEquals(a.getString(R.string.KilometerReading_ValidationAlert_Low_Message, "12,345"), message(a));
        assertEquals(1, KmReadingsDao.loadKilometerReadingObjectListFromDatabaseByDevKey(ctx, DEV).size());
        ((DialogFragment) a.getFragmentManager().findFragmentByTag("OneButtonDialog")).dismiss();

        setKm(a, 13000);
        click(a, R.id.btn_ecar_mileage_save);
        AppTestSupport.idleUntil(() -> standIn.entries("KmReadings").contains("\"KmRead\":130000")
                && KmReadingsDao.loadSynchronizedKilometerReadingObjectListFromDatabaseByDevKey(ctx, DEV).size() == 2
                && a.getString(R.string.Done).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void kilometerListHeldElsewhereGivesTheLockedAlert() throws Exception {
        start();
        // The second client opens the list first, so the app's own open is refused.
        assertEquals(200, http("127.0.0.2", "GET", "KmReadings?State=Open", null));
        ECarActivity a = open();
        click(a, R.id.ecar_distance_mileage_show_overview_btn);
        AppTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(a.getString(R.string.AlertView_List_Locked_Message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused open leaves the start screen on top.
        assertTrue(top(a) instanceof ECarFragment);
    }

    @Test
    public void kilometerReadingsAreDeletedOneAndAll() throws Exception {
        start();
        // Readings of 10000, 20000 and 30000 from five to three days ago; the list shows the
        // newest first, so row 0 is 30000.
        for (int i = 0; i < 3; i++) {
            seedKm(now - (5 - i) * DAY, 10000 * (i + 1));
        }
        ECarActivity a = open();
        ListView list = openList(a, R.id.ecar_distance_mileage_show_overview_btn, R.id.lv_ecar_kilometer_readings, 3);

        // Tapping a row opens a dialog with edit and delete buttons.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ecar_list_kilometer_delete).performClick();
        // another command's answer arrives first
        NetworkHandler.addDevice("127.0.0.1", "1234").getGeneralConfig(a);
        positive(ShadowAlertDialog.getLatestAlertDialog());
        AppTestSupport.idleUntil(() -> !standIn.entries("KmReadings").contains("\"KmRead\":30000") && rows(list) == 2);
        // The deleted reading is gone from the local database as well as from the wallbox.
        assertNull(KmReadingsDao.loadRecordsByMillisecondAndDevKey(ctx, now - 3 * DAY, DEV));

        // The footer's delete-all button asks once; afterwards the wallbox list is empty and no
        // rows remain marked for deletion locally.
        byText(footer(list), a.getString(R.string.ECar_Button_DeleteAll)).performClick();
        positive(ShadowAlertDialog.getLatestAlertDialog());
        AppTestSupport.idleUntil(() -> standIn.entries("KmReadings").equals("[]")
                && KmReadingsDao.loadDeletedKilometerReadingObjectListFromDatabaseByDevKey(ctx, DEV).isEmpty());
        assertTrue(KmReadingsDao.loadKilometerReadingObjectListFromDatabaseByDevKey(ctx, DEV).isEmpty());
    }

    @Test
    public void externalChargesAreSortedAddedAndDeleted() throws Exception {
        start();
        seedKm(now - 5 * DAY, 10000);
        // Two charges on the wallbox, one and three days ago.
        seedExt(now - DAY, 9000, 300, null, null);
        seedExt(now - 3 * DAY, 20000, 270, null, null);
        // A third charge, five days ago, only in the local database and not yet synced.
        ExtChargeRecordsDao.Entity local = new ExtChargeRecordsDao.Entity();
        local.devKey = DEV;
        local.record = new ExternalChargeRecord(now - 5 * DAY, 5000, 300, null, null, false, false);
        ExtChargeRecordsDao.storeExtChargeInDatabase(local, ctx);
        ECarActivity a = open();
        ListView list = openList(a, R.id.ecar_charge_external_show_overview_btn, R.id.lv_ecar_external_charges, 3);
        // the row not yet on the wallbox shows its tick darkened
        assertNull(status(list, 0).getColorFilter());
        assertEquals(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY), status(list, 2).getColorFilter());

        click(a, R.id.ecar_external_charges_btn_sort);
        // Picking the energy item sorts descending, so 20000 comes first, and the header names the
        // energy filter.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ExternalChargesListFragment.DESC_KWH);
        idle();
        assertEquals(20000, ((ExtChargeRecordsDao.Entity) list.getItemAtPosition(0)).record.chgNrg.intValue());
        assertEquals(a.getString(R.string.ExternalChargeList_HeaderLabel_Filter, a.getString(R.string.Popover_Energy)),
                text(top(a).getView(), R.id.common_page_header_tv_wallbox_description));

        // 32.3 and 0.25 become 32300 and 250 on the wallbox, again a factor of 1000.
        click(a, R.id.ecar_external_charges_btn_add);
        ((EditText) a.findViewById(R.id.et_ecar_externalcharge_amount_value)).setText("32.3");
        ((EditText) a.findViewById(R.id.et_ecar_externalcharge_tariff_value)).setText("0.25");
        click(a, R.id.btn_ecar_externalcharge_save);
        // The form returns to the list only after the post, which now shows four rows.
        AppTestSupport.idleUntil(() -> standIn.entries("ExtChargeRecords").contains("\"ChgNrg\":32300,\"ChgCosts\":250")
                && top(a) instanceof ExternalChargesListFragment && rows(list) == 4);

        // the next row is picked while the first delete still runs; its answer reloads the list
        pickAndDelete(list, 0, R.id.btn_ecar_list_charges_delete).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The second confirmation is opened before the first delete has been answered.
        AlertDialog confirm = pickAndDelete(list, 1, R.id.btn_ecar_list_charges_delete);
        AppTestSupport.idleUntil(() -> !standIn.entries("ExtChargeRecords").contains("\"ChgNrg\":32300") && rows(list) == 3);
        positive(confirm);
        AppTestSupport.idleUntil(() -> !standIn.entries("ExtChargeRecords").contains("\"ChgNrg\":9000") && rows(list) == 2);

        // The footer's delete-all clears the wallbox and the local table.
        footer(list).findViewById(R.id.btn_ecar_external_charges_delete).performClick();
        positive(ShadowAlertDialog.getLatestAlertDialog());
        AppTestSupport.idleUntil(() -> standIn.entries("ExtChargeRecords").equals("[]") && rows(list) == 0);
        assertTrue(ExtChargeRecordsDao.loadObjectListFromDatabaseByDevKey(ctx, DEV).isEmpty());
    }

    @Test
    public void fortyExternalChargesAtThreePricesSortByCostsAndEnergy() throws Exception {
        start();
        // Energy uses values[i / 3 % 3] * 40, giving 10000, 12000 and 14000 in runs of three;
        // costs use values[i % 4 % 3], giving 250, 300, 350, 250 over and over. For i = 5: 12000
        // and 300. So both sorts must handle many equal values.
        int[] values = {250, 300, 350};
        for (int i = 0; i < 40; i++) {
            seedExt(now - (i + 1) * DAY, values[i / 3 % 3] * 40, values[i % 4 % 3], null, null);
        }
        ECarActivity a = open();
        ListView list = openList(a, R.id.ecar_charge_external_show_overview_btn, R.id.lv_ecar_external_charges, 40);
        // Each mode is chosen through the sort dialog, then the whole list is checked to be
        // non-increasing in that mode's field.
        for (int mode : new int[]{ExternalChargesListFragment.DESC_COSTS, ExternalChargesListFragment.DESC_KWH}) {
            click(a, R.id.ecar_external_charges_btn_sort);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
            idle();
            // equal values together: each row's value is at most the one above it
            for (int i = 1; i < 40; i++) {
                ExternalChargeRecord above = ((ExtChargeRecordsDao.Entity) list.getItemAtPosition(i - 1)).record;
                ExternalChargeRecord row = ((ExtChargeRecordsDao.Entity) list.getItemAtPosition(i)).record;
                assertTrue(mode == ExternalChargesListFragment.DESC_KWH ? row.chgNrg <= above.chgNrg : row.chgCosts <= above.chgCosts);
            }
        }
    }

    @Test
    public void fuelRecordsAreAddedAndDeleted_missingPriceIsRejected() throws Exception {
        start();
        seedKm(now - 5 * DAY, 10000);
        // A fuel record only: 400 as fuel amount and 1700 as price, no energy.
        seedExt(now - 2 * DAY, null, null, 400, 1700);
        ECarActivity a = open();
        ListView list = openList(a, R.id.btn_ecar_fuel_phev_overview, R.id.lv_ecar_fuel_phev, 1);

        click(a, R.id.ecar_fuel_phev_btn_add);
        ((EditText) a.findViewById(R.id.et_ecar_fuelphev_amount_value)).setText("30.5");
        click(a, R.id.btn_ecar_fuelphev_save);
        assertEquals(a.getString(R.string.ExternalChargeModify_FuelPriceMissing), message(a));
        ((DialogFragment) a.getFragmentManager().findFragmentByTag("OneButtonDialog")).dismiss();
        ((EditText) a.findViewById(R.id.et_ecar_fuelphev_tariff_value)).setText("1.75");
        click(a, R.id.btn_ecar_fuelphev_save);
        AppTestSupport.idleUntil(() -> standIn.entries("ExtChargeRecords").contains("\"HybridNrg\":305,\"HybridCosts\":1750")
                && top(a) instanceof FuelPHEVRecordsListFragment && rows(list) == 2);

        // the other row is picked while the first delete still runs; its answer reloads the list
        pickAndDelete(list, 0, R.id.btn_ecar_list_fuel_delete).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog confirm = pickAndDelete(list, 1, R.id.btn_ecar_list_fuel_delete);
        AppTestSupport.idleUntil(() -> !standIn.entries("ExtChargeRecords").contains("\"HybridNrg\":305") && rows(list) == 1);
        positive(confirm);
        // Both fuel records are gone from the wallbox and the list is empty.
        AppTestSupport.idleUntil(() -> standIn.entries("ExtChargeRecords").equals("[]") && rows(list) == 0);
    }

    @Test
    public void aRecordDeletedJustBeforeLeavingItsListLeavesTheDatabaseToo() throws Exception {
        start();
        seedKm(now - 5 * DAY, 10000);
        seedExt(now - DAY, 9000, 300, null, null);
        seedExt(now - 2 * DAY, null, null, 400, 1700);
        ECarActivity a = open();
        // Each entry holds the row button that opens a list, the list, and the delete button of
        // its row dialog.
        int[][] lists = {{R.id.ecar_charge_external_show_overview_btn, R.id.lv_ecar_external_charges, R.id.btn_ecar_list_charges_delete},
                {R.id.btn_ecar_fuel_phev_overview, R.id.lv_ecar_fuel_phev, R.id.btn_ecar_list_fuel_delete}};
        for (int i = 0; i < lists.length; i++) {
            // Matches the seeds: the charge one day ago, the fuel record two days ago.
            long date = now - (i + 1) * DAY;
            ListView list = openList(a, lists[i][0], lists[i][1], 1);
            pickAndDelete(list, 0, lists[i][2]).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Back, as the platform does it, right after the confirmation and before the wallbox answers
            new Handler(Looper.getMainLooper()).post(() -> a.getFragmentManager().popBackStackImmediate());
            // The local row must go although its list is no longer shown when the wallbox answers.
            AppTestSupport.idleUntil(() -> ExtChargeRecordsDao.loadRecordsByMillisecondAndDevKey(ctx, date, DEV) == null);
            assertTrue(top(a) instanceof ECarFragment);
        }
        // Both deletes also reached the wallbox.
        assertEquals("[]", standIn.entries("ExtChargeRecords"));
    }

    @Test
    public void listsShownWhilePairingResumeTheSyncWhenLeft() throws Exception {
        start();
        ActivityController<WallboxPairingActivity> pairing = offlinePairing();
        WallboxPairingActivity p = pairing.get();
        // Each list is shown with a null view, as the pairing activity's handlers take one.
        for (Consumer<View> show : Arrays.<Consumer<View>>asList(p::onClickConfigureKilometer,
                p::onClickConfigureExternalCharge, p::onClickConfigureFuelPHEV)) {
            show.accept(null);
            idle();
            // While a list is shown the periodic sync is paused; leaving it must lift the pause.
            assertTrue(StateController.getInstance(false).pauseSync);
            p.getFragmentManager().popBackStackImmediate();
            assertFalse(StateController.getInstance(false).pauseSync);
        }
        pairing.pause().stop().destroy();
    }

    @Test
    public void restartAndBackWithAnEmptyBackStackCloseTheScreen() throws Exception {
        start();
        ECarActivity a = open();
        // Popping the start screen leaves an empty back stack.
        a.getFragmentManager().popBackStackImmediate();
        // Restarting with nothing on the back stack finishes the activity, and Back does the same.
        screen.pause().stop().restart();
        assertTrue(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void openListKeepsItsLockAliveAndClosesItWhenLeft() throws Exception {
        start("--lock-timeout", "3");
        seedKm(now - DAY, 10000);
        ECarActivity a = open();
        openList(a, R.id.ecar_distance_mileage_show_overview_btn, R.id.lv_ecar_kilometer_readings, 1);

        // Four and a half seconds is past the timeout: a 503 for the second client shows the app
        // still holds the list.
        Thread.sleep(4500);
        assertEquals(503, http("127.0.0.2", "GET", "KmReadings?State=Open", null));
        // Back, as the platform does it (Robolectric's Activity.onBackPressed only finishes)
        a.getFragmentManager().popBackStackImmediate();
        assertTrue(top(a) instanceof ECarFragment);
        // Within half a second of leaving, the list is free again for the second client.
        waitFor(() -> http("127.0.0.2", "GET", "KmReadings?State=Open", null) == 200, 500);
    }

    @Test
    public void listTakenOverElsewhereGoesBackToTheStartScreen() throws Exception {
        // A one-second lock timeout, so the app's hold on the list can lapse.
        start("--lock-timeout", "1");
        seedKm(now - DAY, 10000);
        ECarActivity a = open();
        openList(a, R.id.ecar_distance_mileage_show_overview_btn, R.id.lv_ecar_kilometer_readings, 1);

        waitFor(() -> http("127.0.0.2", "GET", "KmReadings?State=Open", null) == 200, 5000);
        // On every poll the second client keeps its own lock alive while the main looper runs,
        // until the app gives up the list and shows the start screen.
        AppTestSupport.idleUntil(() -> {
            http("127.0.0.2", "GET", "KmReadings?State=Alive", null);
            return top(a) instanceof ECarFragment;
        });
    }

    @Test
    public void periodicSyncPushesRecordsWrittenOffline() throws Exception {
        start();
        // An unsent reading and an unsent charge, both only local.
        storeKm(now - DAY, 54320, false);
        ExtChargeRecordsDao.Entity ext = new ExtChargeRecordsDao.Entity();
        ext.devKey = DEV;
        ext.record = new ExternalChargeRecord(now - 2 * DAY, 7000, 280, null, null, false, false);
        ExtChargeRecordsDao.storeExtChargeInDatabase(ext, ctx);
        // the wallbox is out of reach for the first pass: the records wait for the next one
        standIn.stop();

        // The work is queued and then run on its own thread.
        Intent work = new Intent(ctx, PeriodicSyncService.class).putExtra("syncMode", 0);
        PeriodicSyncService.enqueueWork(ctx, work);
        Thread job = AppTestSupport.runJob(PeriodicSyncService.class, work);
        Thread.sleep(1000);
        standIn = WallboxStandIn.start();
        // Up to 25 seconds for a later pass to push both records and mark them synced.
        waitFor(() -> standIn.entries("ExtChargeRecords").contains("\"ChgNrg\":7000")
                && ExtChargeRecordsDao.loadUnsyncExternalChargesObjectListFromDatabaseByDevKey(ctx, DEV).isEmpty(), 25000);
        assertTrue(standIn.entries("KmReadings").contains("\"KmRead\":54320"));
        assertTrue(KmReadingsDao.loadUnsyncKilometerReadingObjectListFromDatabaseByDevKey(ctx, DEV).isEmpty());
        // the pass is over: end the job's pauses, so that it stops before the next test
        PeriodicSyncService.stopService();
        waitFor(() -> {
            job.interrupt();
            return !job.isAlive();
        }, 2000);
    }

    // ---- rules

    @Test
    public void readingMustFitBetweenItsNeighbours_refusedSavesAreUndone() throws Exception {
        start();
        // 10,000 km ten days ago and 20,000 km five days ago.
        seedKm(now - 10 * DAY, 100000);
        seedKm(now - 5 * DAY, 200000);
        ECarActivity a = open();
        // Tapping the mileage row opens the add form.
        click(a, R.id.rl_ecar_distance_mileage);
        AppTestSupport.idleUntil(() -> top(a) instanceof AddMileageFragment);

        // Seven days ago lies between the two readings, so 25,000 km must fit between 10,000 and
        // 20,000; twenty days ago lies before both, so it must not exceed 10,000.
        String[] expected = {
                a.getString(R.string.KilometerReading_ValidationAlert_Between_Message, "10,000", "20,000"),
                a.getString(R.string.KilometerReading_ValidationAlert_High_Message, "10,000")};
        long[] dates = {now - 7 * DAY, now - 20 * DAY};
        for (int i = 0; i < dates.length; i++) {
            // Only the date is set; the time picker keeps its value.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(dates[i] * 1000);
            ((DatePicker) a.findViewById(R.id.dp_ecar_mileage_datetime))
                    .updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            setKm(a, 25000);
            click(a, R.id.btn_ecar_mileage_save);
            assertEquals(expected[i], message(a));
            ((DialogFragment) a.getFragmentManager().findFragmentByTag("OneButtonDialog")).dismiss();
            idle();
        }
        // Neither refused reading was stored.
        assertEquals(2, KmReadingsDao.loadKilometerReadingObjectListFromDatabaseByDevKey(ctx, DEV).size());

        // one that fits, then the older reading edited: the wallbox refuses both (wrong PIN)
        pickDay(a, R.id.dp_ecar_mileage_datetime, now - 7 * DAY);
        setKm(a, 15000);
        saveRefused(a);
        ListView list = openList(a, R.id.ecar_distance_mileage_show_overview_btn, R.id.lv_ecar_kilometer_readings, 2);
        // Row 1 is the older reading, 100000, which is edited to 120000.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ecar_list_kilometer_edit).performClick();
        AppTestSupport.idleUntil(() -> top(a) instanceof AddMileageFragment);
        setKm(a, 12000);
        saveRefused(a);
        // Both refused saves are undone locally: still two rows with their first values.
        assertEquals(2, KmReadingsDao.loadKilometerReadingObjectListFromDatabaseByDevKey(ctx, DEV).size());
        assertEquals(100000, KmReadingsDao.loadRecordsByMillisecondAndDevKey(ctx, now - 10 * DAY, DEV).reading.kmRead.intValue());
        assertEquals(200000, KmReadingsDao.loadRecordsByMillisecondAndDevKey(ctx, now - 5 * DAY, DEV).reading.kmRead.intValue());
    }

    @Test
    public void daysSinceTheLastRecordCountTodayAndOneDay() throws Exception {
        start();
        // One minute ago counts as today, one day and a minute ago as one day.
        seedExt(now - 60, 5000, 300, null, null);
        seedExt(now - DAY - 60, null, null, 300, 1700);
        ECarActivity a = open();
        assertEquals(a.getString(R.string.VehicleManagement_CellValue_SinceDays_Today),
                text(a, R.id.tv_ecar_externalcharge_external_sublabel));
        assertEquals("1 day ago", text(a, R.id.tv_ecar_fuel_phev_sublabel));
        // No readings at all: the mileage shows "-".
        assertEquals("-", text(a, R.id.tv_ecar_distance_mileage_value));
    }

    @Test
    public void syncOfALockedListFailsAndKeepsTheLocalRows() throws Exception {
        start();
        // On the wallbox: a reading and a charge one day ago; locally: a synced reading three days
        // ago.
        seedKm(now - DAY, 50000);
        seedExt(now - DAY, 5000, 300, null, null);
        storeKm(now - 3 * DAY, 40000, true);
        // The second client holds the kilometre list before the screen opens.
        assertEquals(200, http("127.0.0.2", "GET", "KmReadings?State=Open", null));

        open();

        // The failed sync raises no alert; the local synced row stays, and neither the wallbox's
        // reading nor its charge is copied.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(1, KmReadingsDao.loadSynchronizedKilometerReadingObjectListFromDatabaseByDevKey(ctx, DEV).size());
        assertNull(KmReadingsDao.loadRecordsByMillisecondAndDevKey(ctx, now - DAY, DEV));
        assertTrue(ExtChargeRecordsDao.loadObjectListFromDatabaseByDevKey(ctx, DEV).isEmpty());
    }

    // ---- add forms

    @Test
    public void readingAtTheSecondOfTheNewestTakesTheNextSecond() throws Exception {
        start();
        Calendar c = Calendar.getInstance();
        // Two days and three hours ago, with the second set to 0, since the pickers only set hour
        // and minute.
        c.setTimeInMillis((now - 2 * DAY - 3 * 3600) * 1000);
        c.set(Calendar.SECOND, 0);
        long date = c.getTimeInMillis() / 1000;
        // The form's save lands on the same second as this reading, so it is stored one second
        // later.
        seedKm(date, 100000);
        ECarActivity a = open();
        click(a, R.id.rl_ecar_distance_mileage);
        AppTestSupport.idleUntil(() -> top(a) instanceof AddMileageFragment);

        pickDay(a, R.id.dp_ecar_mileage_datetime, date);
        ((TimePicker) a.findViewById(R.id.tp_ecar_mileage_datetime)).setHour(c.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) a.findViewById(R.id.tp_ecar_mileage_datetime)).setMinute(c.get(Calendar.MINUTE));
        setKm(a, 12000);
        click(a, R.id.btn_ecar_mileage_save);
        AppTestSupport.idleUntil(() -> a.getString(R.string.Done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[{\"Date\":" + date + ",\"KmRead\":100000},{\"Date\":" + (date + 1) + ",\"KmRead\":120000}]",
                standIn.entries("KmReadings"));
        assertEquals(2, KmReadingsDao.loadSynchronizedKilometerReadingObjectListFromDatabaseByDevKey(ctx, DEV).size());
    }

    @Test
    public void formsLeftWhileTheirPostRunsKeepWhatTheWallboxTook() throws Exception {
        start();
        seedKm(now - 5 * DAY, 10000);
        // Each call opens a new screen, fills the form, saves and destroys the screen before the
        // post ends.
        leaveWhilePosting(R.id.rl_ecar_distance_mileage, AddMileageFragment.class, R.id.btn_ecar_mileage_save,
                a -> setKm(a, 2000));
        // The reading still arrives: two synced rows.
        AppTestSupport.idleUntil(() -> KmReadingsDao.loadSynchronizedKilometerReadingObjectListFromDatabaseByDevKey(ctx, DEV).size() == 2);

        leaveWhilePosting(R.id.rl_ecar_externalcharge_external, AddExternalChargeFragment.class, R.id.btn_ecar_externalcharge_save,
                a -> ((EditText) a.findViewById(R.id.et_ecar_externalcharge_amount_value)).setText("32.3"));
        AppTestSupport.idleUntil(() -> ExtChargeRecordsDao.loadSynchronizedExternalChargesObjectListFromDatabaseByDevKey(ctx, DEV).size() == 1);
        // records are keyed by their second, so the next one is saved in another second
        Thread.sleep(1000);

        // A fuel record goes into the same table as charges, so the count grows from one to two.
        leaveWhilePosting(R.id.rl_ecar_fuel_phev, AddFuelPHEVFragment.class, R.id.btn_ecar_fuelphev_save, a -> {
            ((EditText) a.findViewById(R.id.et_ecar_fuelphev_amount_value)).setText("30.5");
            ((EditText) a.findViewById(R.id.et_ecar_fuelphev_tariff_value)).setText("1.75");
        });
        AppTestSupport.idleUntil(() -> ExtChargeRecordsDao.loadSynchronizedExternalChargesObjectListFromDatabaseByDevKey(ctx, DEV).size() == 2);
    }

    @Test
    public void offlineFormsKeepTheirInputWhenTheUserComesBack() throws Exception {
        start();
        // The pairing activity hosts the forms while no wallbox sync runs.
        ActivityController<WallboxPairingActivity> pairing = offlinePairing();
        WallboxPairingActivity a = pairing.get();

        a.showAddFuelPHEVFragment(null);
        idle();
        ((EditText) a.findViewById(R.id.et_ecar_fuelphev_amount_value)).setText("30.5");
        ((EditText) a.findViewById(R.id.et_ecar_fuelphev_tariff_value)).setText("1.75");
        // The entered amounts must survive stopping and restarting the activity.
        pairing.pause().stop().restart().resume();
        click(a, R.id.btn_ecar_fuelphev_save);
        // The save lands in the local database right after the click: 30.5 is stored as 305.
        assertEquals(305, ExtChargeRecordsDao.loadFuelPHEVObjectListFromDatabaseByDevKey(ctx, DEV).get(0).record.hybridNrg.intValue());

        a.showAddExternalChargeFragment(null);
        idle();
        pickDay(a, R.id.dp_ecar_externalcharge_datetime, now - 3 * DAY);
        ((EditText) a.findViewById(R.id.et_ecar_externalcharge_amount_value)).setText("12.0");
        pairing.pause().stop().restart().resume();
        click(a, R.id.btn_ecar_externalcharge_save);
        long date = ExtChargeRecordsDao.loadExternalChargeObjectListFromDatabaseByDevKey(ctx, DEV).get(0).record.date;
        // The picked day is kept; the time of day comes from the picker, so the date is compared
        // within two minutes.
        assertTrue(Math.abs(date - (now - 3 * DAY)) < 120);
        pairing.pause().stop().destroy();
    }

    // ---- helpers

    private void start(String... args) throws Exception {
        standIn = AppTestSupport.startStandIn(args);
        wallbox = new WallboxDao.Entity();
        wallbox.uuid = "uuid:1";
        wallbox.devkey = DEV;
        wallbox.ip = "127.0.0.1";
        wallbox.port = 25000;
        wallbox.name = "Wallbox";
        wallbox.pin = "1234";
        wallbox.pin2 = "5678";
        wallbox.vehicleManagementEnabled = true;
        new WallboxDao(ctx).persistData(wallbox);
        // The same entity also goes into StateController with Wi-Fi marked connected, so the app
        // treats the wallbox as reachable.
        StateController.getInstance(false).setWallbox(wallbox);
        StateController.getInstance(false).setCurrentWifiConnectionState(WifiConnectionState.connected);
    }

    /** Opens the screen as the options menu does and lets its first sync finish. */
    private ECarActivity open() throws Exception {
        screen = Robolectric.buildActivity(ECarActivity.class, new Intent(ctx, ECarActivity.class)).setup();
        ECarActivity a = screen.get();
        // The first sync is run by a started service, so it is run here before the looper idles.
        AppTestSupport.runStartedServices();
        idle();
        return a;
    }

    /**
     * Taps the button, then waits until the list exists and shows count rows, footer not counted.
     */
    private ListView openList(ECarActivity a, int button, int listId, int count) throws Exception {
        click(a, button);
        AppTestSupport.idleUntil(() -> a.findViewById(listId) != null
                && rows((ListView) a.findViewById(listId)) == count);
        return a.findViewById(listId);
    }

    /**
     * Reads the stored wallbox back by id into a fresh entity, so the test sees the database and
     * not the in-memory object.
     */
    private WallboxDao.Entity stored() {
        WallboxDao.Entity e = new WallboxDao.Entity();
        new WallboxDao(ctx).refresh(wallbox.getId(), e);
        return e;
    }

    /**
     * Writes a reading only into the local database, marked synced or not.
     */
    private void storeKm(long date, int km, boolean synced) {
        KmReadingsDao.Entity e = new KmReadingsDao.Entity();
        e.devKey = DEV;
        e.reading = new KilometerReading(date, km, synced, false);
        KmReadingsDao.storeKmReadingInDatabase(e, ctx);
    }

    private void seedKm(long date, int km) throws Exception {
        assertEquals(200, http("127.0.0.1", "POST", "KmReadings", "{\"Date\":" + date + ",\"KmRead\":" + km + "}"));
    }

    /**
     * Null arguments are written as JSON null by the concatenation, for example "ChgNrg":null for
     * a fuel record.
     */
    private void seedExt(long date, Integer wh, Integer costs, Integer litres, Integer price) throws Exception {
        assertEquals(200, http("127.0.0.1", "POST", "ExtChargeRecords", "{\"Date\":" + date + ",\"ChgNrg\":" + wh
                + ",\"ChgCosts\":" + costs + ",\"HybridNrg\":" + litres + ",\"HybridCosts\":" + price + "}"));
    }

    /** A request to the stand-in from the given local address; answers the status code. */
    private static int http(String from, String method, String path, String body) {
        try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), 25000, InetAddress.getByName(from), 0)) {
            byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // DevKey is appended with & or ?, depending on whether the path already has a query;
            // the request is plain HTTP/1.0 with a Content-Length header.
            s.getOutputStream().write((method + " /MHCP/1.0/" + path + (path.contains("?") ? "&" : "?")
                    + "DevKey=1234 HTTP/1.0\r\nContent-Length: " + b.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().write(b);
            // Only the status line is read: "HTTP/1.0 200 OK" splits to 200.
            String status = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            return Integer.parseInt(status.split(" ")[1]);
        } catch (Exception e) {
            // Failures are rethrown unchecked, so http() can be called inside BooleanSupplier
            // lambdas.
            throw new IllegalStateException(e);
        }
    }

    /** Saves the form while the wallbox refuses the post, and goes back after the failure alert. */
    private void saveRefused(ECarActivity a) throws Exception {
        // A wrong PIN only for this save, so the wallbox refuses it; the right one is back before
        // the assertions.
        wallbox.pin = "0000";
        click(a, R.id.btn_ecar_mileage_save);
        AppTestSupport.idleUntil(() -> message(a) != null);
        wallbox.pin = "1234";
        assertEquals(a.getString(R.string.TransferFailed), message(a));
        ((DialogFragment) a.getFragmentManager().findFragmentByTag("OneButtonDialog")).dismiss();
        // After the alert, leaves the form for the screen below.
        a.getFragmentManager().popBackStackImmediate();
        idle();
    }

    /** Opens the form from its row and fills it, then saves and leaves the screen at once, as turning the device does. */
    private void leaveWhilePosting(int row, Class<? extends Fragment> form, int save, Consumer<ECarActivity> fill) throws Exception {
        ECarActivity a = open();
        click(a, row);
        AppTestSupport.idleUntil(() -> form.isInstance(top(a)));
        fill.accept(a);
        a.findViewById(save).performClick();
        // The screen is destroyed right after the click; nulling it keeps tearDown from destroying
        // it again.
        screen.pause().stop().destroy();
        screen = null;
    }

    // the pairing activity with no first screen, as it hosts the lists and forms of an offline wallbox
    private ActivityController<WallboxPairingActivity> offlinePairing() {
        // A start fragment of -1 shows no first screen.
        return Robolectric.buildActivity(WallboxPairingActivity.class,
                new Intent(ctx, WallboxPairingActivity.class).putExtra("start_fragment", -1)).setup();
    }

    /**
     * Sets only the date from a seconds timestamp; the picker's time is left as it is.
     */
    private static void pickDay(Activity a, int picker, long date) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date * 1000);
        ((DatePicker) a.findViewById(picker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    private static void setKm(Activity a, int km) {
        int[] ids = {R.id.np_ecar_mileage_kilometer_picker_million, R.id.np_ecar_mileage_kilometer_picker_hundredthousand,
                R.id.np_ecar_mileage_kilometer_picker_tenthousand, R.id.np_ecar_mileage_kilometer_picker_thousand,
                R.id.np_ecar_mileage_kilometer_picker_hundred, R.id.np_ecar_mileage_kilometer_picker_ten,
                R.id.np_ecar_mileage_kilometer_picker_one};
        // Fills seven digit pickers from the ones digit up: 13000 gives 0, 0, 0, 3, 1, 0, 0 from
        // ones to millions; digits above the millions are dropped.
        for (int i = ids.length - 1; i >= 0; i--, km /= 10) {
            ((NumberPicker) a.findViewById(ids[i])).setValue(km % 10);
        }
    }

    private static Fragment top(Activity a) {
        FragmentManager fm = a.getFragmentManager();
        // The top fragment is found by the tag stored as its back stack entry's name, so the back
        // stack must hold at least one entry.
        return fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
    }

    /** Taps a row and its delete button; returns the confirmation, not yet answered. */
    private static AlertDialog pickAndDelete(ListView list, int row, int deleteButton) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ShadowDialog.getLatestDialog().findViewById(deleteButton).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(Activity a) {
        Fragment d = a.getFragmentManager().findFragmentByTag("OneButtonDialog");
        // Null while no one-button dialog is shown; otherwise its message argument.
        return d == null ? null : d.getArguments().getString("message");
    }

    private static int rows(ListView list) {
        // Rows without the footer, as the lists here add one.
        return list.getCount() - list.getFooterViewsCount();
    }

    private static ImageView status(ListView list, int row) {
        return list.getAdapter().getView(row, null, list).findViewById(R.id.ecar_external_charges_image_status);
    }

    private static View footer(ListView list) {
        // The footer is taken to be the adapter's last position.
        return list.getAdapter().getView(list.getCount() - 1, null, list);
    }

    /**
     * Depth-first search for the first text view with exactly this text, or null.
     */
    private static View byText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = byText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Each click runs the main looper's queued tasks.
        idle();
    }

    private static void positive(Dialog d) {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper now, without waiting for other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls by wall clock, sleeping 100 ms between checks and running no main-looper tasks, and
     * fails the test once millis have passed.
     */
    private static void waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
