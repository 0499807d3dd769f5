package de.dordatia.homecharger.ui.rfid;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import de.dordatia.homecharger.AppTestSupport;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.db.dao.WhitelistDao;
import de.dordatia.homecharger.json.dto.WhitelistEntry;
import de.dordatia.homecharger.ui.settings.ChargeRecordsFilterFragment;
import de.dordatia.homecharger.ui.settings.SettingsActivity;
import standin.WallboxStandIn;

/**
 * RFID administration (issue 9) against the wallbox stand-in (PIN 1234, PIN2 5678, 4 entries a page).
 */
@RunWith(RobolectricTestRunner.class)
public class RfidAdministrationTest {

    private WallboxStandIn standIn;
    /**
     * The type is a wildcard because one test keeps a SettingsActivity controller here. A test
     * that destroys its screen itself sets the field to null, so tearDown skips it.
     */
    private ActivityController<? extends android.app.Activity> controller;
    private RfidAdministrationActivity activity;

    @After
    public void tearDown() {
        // Null when a test has already destroyed the screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (standIn != null) {
            standIn.stop();
        }
    }

    // ---- jobs

    @Test
    public void rightPin2ShowsWhitelistPageByPageWithMastersAndSearch() throws Exception {
        open();
        rest("127.0.0.1", "DELETE", "Whitelist?DevKey=1234&Pin=5678&Uid=0", "");
        // The masters sit first and last, so with 4 entries a page their numbering must span the
        // page break.
        String[][] cards = {{"Boss", "0B0B0B01", "true"}, {"Anna", "0A0A0A01", "false"}, {"Bert", "0A0A0A02", "false"},
                {"Carl", "0A0A0A03", "false"}, {"Dora", "0A0A0A04", "false"}, {"Vice", "0B0B0B02", "true"}};
        for (String[] c : cards) {
            rest("127.0.0.1", "POST", "Whitelist?DevKey=1234&Pin=5678",
                    "{\"Name\":\"" + c[0] + "\",\"Uid\":\"" + c[1] + "\",\"Master\":" + c[2] + "}");
        }
        // The save-PIN2 switch starts checked, so a successful login stores 5678 on the wallbox
        // row, as asserted below.
        assertTrue(((Switch) activity.findViewById(R.id.rfid_administration_save_pin2)).isChecked());
        login();

        // two Reads (4 + 2); masters marked by position
        assertEquals(6, rows().getCount());
        // Masters are labelled by their count among masters, and the other rows by their 1-based
        // position, so Anna at index 1 shows 2.
        assertEquals("Master 1", rowText(0, R.id.rfid_list_item_txt_linenumber));
        assertEquals("2", rowText(1, R.id.rfid_list_item_txt_linenumber));
        assertEquals("Master 2", rowText(5, R.id.rfid_list_item_txt_linenumber));
        assertEquals("Card ID: 0A0A0A01", rowText(1, R.id.rfid_list_item_txt_rfid_uid));
        // Reading the row back from the database shows the PIN2 was persisted, not just held in
        // memory.
        assertEquals("5678", WallboxDao.loadWallboxByUuid(activity, "uuid:rfid").pin2);

        SearchView search = activity.findViewById(R.id.rfid_list_search_view);
        // The name search ignores case: among Boss, Anna, Bert, Carl, Dora and Vice, only Bert
        // contains "er". Filtering completes later, hence the wait.
        search.setQuery("ER", false);
        AppTestSupport.idleUntil(() -> rows().getCount() == 1);
        assertEquals("Bert", rowText(0, R.id.rfid_list_item_txt_rfid_name));
        ((Switch) activity.findViewById(R.id.rfid_list_search_toggle)).setChecked(true);
        // With the toggle on, the query matches card IDs instead, again ignoring case: "0b0b"
        // finds the two masters, Boss and then Vice.
        search.setQuery("0b0b", false);
        AppTestSupport.idleUntil(() -> rows().getCount() == 2);
        assertEquals("Vice", rowText(1, R.id.rfid_list_item_txt_rfid_name));
    }

    @Test
    public void addCardAndChangeItsUid() throws Exception {
        open();
        login();
        // Add opens an empty edit screen; idling lets its fragment transaction finish before the
        // fields are looked up.
        activity.findViewById(R.id.rfid_list_btn_add).performClick();
        idle();
        editAndSave("Garage", "0C0C0C01");
        AppTestSupport.idleUntil(() -> listed() && rows().getCount() == 2);
        // New cards are stored as non-masters.
        assertTrue(standIn.entries("Whitelist").contains("\"Name\":\"Garage\",\"Uid\":\"0C0C0C01\",\"Master\":false"));

        // edit: a changed uid replaces the old card
        tapRow(1);
        // A row tap opens a context dialog, whose edit button opens the edit screen filled from
        // that row.
        click(ShadowDialog.getLatestDialog(), R.id.btn_rfid_list_context_menu_edit_entry);
        idle();
        assertEquals("Garage", ((EditText) activity.findViewById(R.id.rfid_add_new_entry_edt_identifier)).getText().toString());
        // A null name leaves the loaded name as it is, so only the UID changes.
        editAndSave(null, "0C0C0C02");
        AppTestSupport.idleUntil(() -> listed() && editScreen() == null);
        // Only two entries remain, so the changed UID replaced 0C0C0C01 rather than adding a third
        // card.
        assertEquals("[{\"Name\":\"Card 1\",\"Uid\":\"04A1B2C3\",\"Master\":false},"
                + "{\"Name\":\"Garage\",\"Uid\":\"0C0C0C02\",\"Master\":false}]", standIn.entries("Whitelist"));
    }

    @Test
    public void deleteOneThenSelectedThenAll() throws Exception {
        // read in pages of 2: each reload must show every card once
        open("--page", "2", "--card", "ZZ:Bad", "--card", "0A0A0A01:A", "--card", "0A0A0A02:B", "--card", "0A0A0A03:C",
                "--card", "0A0A0A04:D");
        login();
        assertEquals("ZZ 0A0A0A01 0A0A0A02 0A0A0A03 0A0A0A04", shownUids());

        // the wallbox refuses (400): the user is told
        deleteRow(0);
        AppTestSupport.idleUntil(() -> alertMessage() != null);
        assertEquals(activity.getString(R.string.TransferFailed), alertMessage());

        // Index 1 is still 0A0A0A01, because ZZ stays listed after its refused delete.
        deleteRow(1);
        AppTestSupport.idleUntil(this::listed);
        assertEquals("ZZ 0A0A0A02 0A0A0A03 0A0A0A04", shownUids());
        assertFalse(standIn.entries("Whitelist").contains("0A0A0A01"));

        // Menu item 1 switches the list into selection mode and shows the delete-selected button.
        menu(R.id.rfid_menu_item_1);
        View deleteSelected = activity.findViewById(R.id.rfid_list_btn_delete_entries);
        assertEquals(View.VISIBLE, deleteSelected.getVisibility());
        // D ticked, then B in the rows left by a search (Bad and B)
        tapRow(3);
        ((SearchView) activity.findViewById(R.id.rfid_list_search_view)).setQuery("b", false);
        // D, at index 3, was ticked on the full list. The query "b" leaves only Bad and B, and the
        // tick on D has to survive the filter.
        AppTestSupport.idleUntil(() -> rows().getCount() == 2);
        // Index 1 of the filtered rows is B, so D and B are both selected when the delete runs.
        tapRow(1);
        deleteSelected.performClick();
        confirm();
        AppTestSupport.idleUntil(this::listed);
        assertEquals("ZZ 0A0A0A03", shownUids());
        // After the delete, selection mode ends and the button is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.rfid_list_btn_delete_entries).getVisibility());
        assertEquals("[{\"Name\":\"Bad\",\"Uid\":\"ZZ\",\"Master\":false},{\"Name\":\"C\",\"Uid\":\"0A0A0A03\",\"Master\":false}]",
                standIn.entries("Whitelist"));

        // Menu item 2 deletes every card after confirmation, including ZZ, whose single delete was
        // refused above.
        menu(R.id.rfid_menu_item_2);
        confirm();
        AppTestSupport.idleUntil(() -> listed() && rows().getCount() == 0);
        assertEquals("[]", standIn.entries("Whitelist"));
    }

    @Test
    public void authorizeCardStartsChargingAndReturnsHome() throws Exception {
        // the wallbox fails the first start: the list is shown again, and the next try shows its hud
        open("--fail", "POST:ChargeData");
        login();
        tapRow(0);
        click(ShadowDialog.getLatestDialog(), R.id.btn_rfid_list_context_menu_authorize_entry);
        // Confirming starts the charge, which fails; the list is shown again and the screen stays
        // open.
        confirm();
        AppTestSupport.idleUntil(this::listed);
        assertFalse(activity.isFinishing());

        tapRow(0);
        Dialog context = ShadowDialog.getLatestDialog();
        // The authorize button's text names the card.
        assertEquals("Card 1: start charging",
                ((TextView) context.findViewById(R.id.btn_rfid_list_context_menu_authorize_entry)).getText().toString());
        click(context, R.id.btn_rfid_list_context_menu_authorize_entry);
        // Clicks the positive button and idles only the main looper, so the progress dialog is
        // caught while it is still showing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud instanceof ProgressDialog && hud.isShowing());
        AppTestSupport.idleUntil(() -> activity.isFinishing());
        assertTrue(standIn.chargeData().contains("\"Uid\":\"04A1B2C3\""));
    }

    @Test
    public void copyListToOtherWallboxesAsksTheirPin2() throws Exception {
        open();
        // Two more stored wallboxes become copy targets. Their stored PIN2 is empty, and the copy
        // asks for each target's PIN2.
        new WallboxDao(activity).persistData(wallbox("uuid:other", "Garage"));
        new WallboxDao(activity).persistData(wallbox("uuid:shed", "Shed"));
        login();
        // a card only the target holds: the copy replaces the target's list
        String old = "{\"Name\":\"Old\",\"Uid\":\"0D0D0D01\",\"Master\":false}";
        rest("127.0.0.1", "POST", "Whitelist?DevKey=1234&Pin=5678", old);

        menu(R.id.rfid_menu_item_3);
        ListView targets = activity.findViewById(android.R.id.list);
        // Three wallboxes are stored but two rows are offered: the current wallbox is not a
        // target.
        AppTestSupport.idleUntil(() -> targets.getAdapter().getCount() == 2);
        View copy = activity.findViewById(R.id.rfid_list_btn_copy_entries);
        // Copy stays disabled until a target is ticked.
        assertFalse(copy.isEnabled());
        // both ticked, the second in the row view that the first one leaves for reuse
        View row = targets.getAdapter().getView(0, null, targets);
        targets.performItemClick(row, 0, 0);
        // The first row's view is passed as convertView for the second, so the adapter must rebind
        // it to the second target.
        targets.performItemClick(targets.getAdapter().getView(1, row, targets), 1, 1);
        copy.performClick();

        // Targets are asked in list order, Garage first.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter the PIN2 of Garage.", ((TextView) ask.findViewById(android.R.id.text1)).getText().toString());
        ((EditText) ask.findViewById(R.id.rfid_copy_dialog_input)).setText("5678");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the next prompt follows the copy's hud
        AppTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // Old is gone, so the copy replaced the target's list with the shown one.
        assertEquals("[{\"Name\":\"Card 1\",\"Uid\":\"04A1B2C3\",\"Master\":false}]", standIn.entries("Whitelist"));

        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter the PIN2 of Shed.", ((TextView) next.findViewById(android.R.id.text1)).getText().toString());
        // Old is put back so the second copy has something to replace.
        rest("127.0.0.1", "POST", "Whitelist?DevKey=1234&Pin=5678", old);
        ((EditText) next.findViewById(R.id.rfid_copy_dialog_input)).setText("5678");
        // the user leaves while this copy runs (the stand-in's answers wait meanwhile): it ends without the screen
        synchronized (standIn) {
            next.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            controller.pause().stop().destroy();
            // Null tells tearDown that the screen is already destroyed.
            controller = null;
        }
        // tasks run one after another, so this one runs once the copy is done
        CountDownLatch copied = new CountDownLatch(1);
        // AsyncTask.execute uses the serial executor, so this runnable runs only after the copy
        // task queued before it.
        AsyncTask.execute(copied::countDown);
        AppTestSupport.idleUntil(() -> copied.getCount() == 0);
        idle();
        // The copy completed without its screen: Old is replaced again.
        assertEquals("[{\"Name\":\"Card 1\",\"Uid\":\"04A1B2C3\",\"Master\":false}]", standIn.entries("Whitelist"));
    }

    @Test
    public void saveListOnPhoneAndWriteItBack() throws Exception {
        // the wallbox fails the first delete of its list, and refuses the card ZZ when it is written back
        open("--card", "04A1B2C3:Card 1", "--card", "ZZ:Bad", "--fail", "DELETE:Whitelist");
        login();
        // The save on the next line stores this devkey with the entries, so loadFromDevice finds
        // them by 123456.
        StateController.getInstance(false).getWallbox().devkey = "123456";
        // Menu item 4 saves the shown list on the phone.
        menu(R.id.rfid_menu_item_4);
        assertTrue(new WhitelistDao(activity).hasStoredEntries());
        // the saved entries carry the key of the wallbox they came from
        Cursor saved = new WhitelistDao(activity).loadFromDevice("123456");
        // Both cards are saved, including ZZ, which the wallbox refuses on write.
        assertEquals(2, saved.getCount());
        saved.close();
        String card1 = "{\"Name\":\"Card 1\",\"Uid\":\"04A1B2C3\",\"Master\":false}";
        // On the first write-back the delete of the wallbox's list fails, so the list is unchanged
        // and TransferFailed is shown.
        writeBack();
        AppTestSupport.idleUntil(() -> alertMessage() != null && listed());
        assertEquals(activity.getString(R.string.TransferFailed), alertMessage());
        assertEquals("[" + card1 + ",{\"Name\":\"Bad\",\"Uid\":\"ZZ\",\"Master\":false}]", standIn.entries("Whitelist"));
        // On the second write-back the delete succeeds and Card 1 is written, but ZZ is refused,
        // so TransferFailed shows again and only Card 1 is left.
        writeBack();
        AppTestSupport.idleUntil(() -> alertMessage() != null && listed());
        assertEquals(activity.getString(R.string.TransferFailed), alertMessage());
        assertEquals("[" + card1 + "]", standIn.entries("Whitelist"));

        // Saving again replaces the phone's copy with the one-card list; New is then added on the
        // wallbox only.
        menu(R.id.rfid_menu_item_4);
        rest("127.0.0.1", "POST", "Whitelist?DevKey=1234&Pin=5678", "{\"Name\":\"New\",\"Uid\":\"0D0D0D01\",\"Master\":false}");
        writeBack();
        // Write-back removes New and leaves Card 1, and no alert appears because nothing is
        // refused.
        AppTestSupport.idleUntil(() -> !standIn.entries("Whitelist").contains("0D0D0D01") && listed());
        assertEquals("[" + card1 + "]", standIn.entries("Whitelist"));
        assertNull(alertMessage());
    }

    @Test
    public void chargeRecordsFilterPicksCardAfterPin2Check() throws Exception {
        standIn = AppTestSupport.startStandIn();
        StateController.getInstance(false).setWallbox(wallbox("uuid:rfid", "Wallbox"));
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Stored so that tearDown destroys the settings screen.
        controller = settings;
        settings.get().onClickChargeRecords(null);
        idle();
        settings.get().findViewById(R.id.ll_filter_rfid).performClick();
        idle();
        // the phone is turned before the wallbox answers (its answers wait meanwhile): the answer finds no screen
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Uncaught exceptions, such as one from the answer that arrives after the turn, are
        // collected instead of ending the run, and the list must be empty at the end.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        synchronized (standIn) {
            ((EditText) settings.get().findViewById(R.id.rfid_administration_edt_pin2)).setText("5678");
            settings.get().findViewById(R.id.rfid_administration_check_pin2).performClick();
            settings.recreate();
        }
        // the turned screen opens on the settings: the user goes to the card filter again
        SettingsActivity a = settings.get();
        idle();
        a.onClickChargeRecords(null);
        idle();
        a.findViewById(R.id.ll_filter_rfid).performClick();
        idle();
        ((EditText) a.findViewById(R.id.rfid_administration_edt_pin2)).setText("5678");
        a.findViewById(R.id.rfid_administration_check_pin2).performClick();
        AppTestSupport.idleUntil(() -> {
            ListView l = a.findViewById(android.R.id.list);
            return l != null && l.getAdapter().getCount() == 1;
        });
        ListView l = a.findViewById(android.R.id.list);
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        // Picking a card returns to the charge-records filter, which then shows the card's name.
        AppTestSupport.idleUntil(() -> a.getFragmentManager().findFragmentByTag("ChargeRecordsFilterFragment").isResumed());
        assertEquals("Card 1", ((TextView) a.findViewById(R.id.tv_filter_rfid)).getText().toString());
        // The old handler is restored before the assertion, so a failure does not leave the
        // collecting handler installed.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals("[]", crashes.toString());
    }

    // ---- rules, branches and error paths

    @Test
    public void pin2WrongOrLockedKeepsPinScreenAndUncheckedSwitchClearsStoredPin2() throws Exception {
        open();
        enterPin2("0000");
        // A wrong PIN2 shows the alert and keeps the PIN check fragment.
        assertEquals("The PIN2 is wrong.", alertMessage());
        assertTrue(activity.getFragmentManager().findFragmentByTag(PinCheckFragment.TAG).isAdded());

        // A request from a second local address opens the list for another client, so the app's
        // login finds it locked.
        assertEquals(200, rest("127.0.0.2", "GET", "Whitelist?DevKey=1234&Pin=5678&State=Open", ""));
        enterPin2("5678");
        assertEquals(activity.getString(R.string.AlertView_List_Locked_Message), alertMessage());
        // Closing it from that same address frees the list for the login below.
        rest("127.0.0.2", "GET", "Whitelist?DevKey=1234&Pin=5678&State=Close", "");

        // Back on the PIN screen is consumed: it neither leaves nor skips the check
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        ((Switch) activity.findViewById(R.id.rfid_administration_save_pin2)).setChecked(false);
        // With the save switch off, login clears the stored PIN2, and the row's pin2 reads back
        // null.
        login();
        assertNull(WallboxDao.loadWallboxByUuid(activity, "uuid:rfid").pin2);
    }

    @Test
    public void listTakenByAnotherPhoneAfterThePin2CheckShowsTheLockedAlert() throws Exception {
        open();
        ((EditText) activity.findViewById(R.id.rfid_administration_edt_pin2)).setText("5678");
        // Another client takes the list after the PIN2 has been entered but before the list is
        // loaded.
        assertEquals(200, rest("127.0.0.2", "GET", "Whitelist?DevKey=1234&Pin=5678&State=Open", ""));
        // as the PIN2 check's answer does: the list screen opens and its loader tries to open the list
        activity.onPin2CheckSuccessful();
        AppTestSupport.idleUntil(() -> alertMessage() != null);
        assertEquals(activity.getString(R.string.AlertView_List_Locked_Message), alertMessage());
    }

    @Test
    public void listReadAnsweredEmptyShowsTheTransferAlert() throws Exception {
        // The list read comes back empty, and the app treats this as a failed transfer.
        open("--empty-read", "Whitelist");
        enterPin2("5678");
        AppTestSupport.idleUntil(() -> alertMessage() != null);
        assertEquals(activity.getString(R.string.TransferFailed), alertMessage());
    }

    @Test
    public void saveRejectsEmptyInvalidAndOverflowingUidAndBackAsksBeforeDiscarding() throws Exception {
        // The limit is one card, already taken by the preset Card 1, so any valid new card
        // overflows.
        open("--whitelist-max", "1");
        login();
        activity.findViewById(R.id.rfid_list_btn_add).performClick();
        idle();
        // An empty UID is refused without any wait, and the alert is already there.
        editAndSave("Garage", "");
        assertEquals("Please enter a valid card ID (UID).", alertMessage());
        // XYZ gets the same invalid-UID message.
        editAndSave(null, "XYZ");
        AppTestSupport.idleUntil(() -> alertMessage() != null);
        assertEquals("Please enter a valid card ID (UID).", alertMessage());
        // A valid UID reaches the wallbox, which refuses it because the list is full; the stored
        // list is unchanged.
        editAndSave(null, "0C0C0C01");
        AppTestSupport.idleUntil(() -> alertMessage() != null);
        assertEquals("The list of cards is full.", alertMessage());
        assertEquals("[{\"Name\":\"Card 1\",\"Uid\":\"04A1B2C3\",\"Master\":false}]", standIn.entries("Whitelist"));

        // Back on the edit screen asks before discarding, and the screen stays added until the
        // user confirms.
        activity.onBackPressed();
        assertEquals("Discard your changes?", alertMessage());
        assertTrue(editScreen().isAdded());
        confirm();
        AppTestSupport.idleUntil(() -> listed() && editScreen() == null);
    }

    // ---- helpers

    private static WallboxDao.Entity wallbox(String uuid, String name) {
        WallboxDao.Entity w = new WallboxDao.Entity();
        w.uuid = uuid;
        w.ip = "127.0.0.1";
        w.port = 25000;
        w.pin = "1234";
        w.pin2 = "";
        w.name = name;
        return w;
    }

    /** A paired wallbox (as pairing leaves it), then the RFID administration as the home screen opens it. */
    private void open(String... args) throws Exception {
        standIn = AppTestSupport.startStandIn(args);
        WallboxDao.Entity w = wallbox("uuid:rfid", "Wallbox");
        // The wallbox is persisted and made current in StateController before setup creates the
        // activity that reads it.
        new WallboxDao(RuntimeEnvironment.getApplication()).persistData(w);
        StateController.getInstance(false).setWallbox(w);
        // setup creates, starts and resumes the activity, so the PIN screen is showing when open
        // returns.
        ActivityController<RfidAdministrationActivity> c = Robolectric.buildActivity(RfidAdministrationActivity.class).setup();
        controller = c;
        activity = c.get();
    }

    private void enterPin2(String pin2) throws Exception {
        // Reset so that alertMessage sees only an alert raised by this attempt.
        ShadowAlertDialog.reset();
        ((EditText) activity.findViewById(R.id.rfid_administration_edt_pin2)).setText(pin2);
        activity.findViewById(R.id.rfid_administration_check_pin2).performClick();
        // The wait ends on either result: an alert for a refused PIN2, or the list fragment for a
        // passed one.
        AppTestSupport.idleUntil(() -> alertMessage() != null || listFragment() != null);
    }

    private void login() throws Exception {
        enterPin2("5678");
        AppTestSupport.idleUntil(this::listed);
    }

    private RfidListFragment listFragment() {
        return (RfidListFragment) activity.getFragmentManager().findFragmentByTag(RfidListFragment.TAG);
    }

    private Fragment editScreen() {
        return activity.getFragmentManager().findFragmentByTag(EditRfidWhitelistEntryFragment.TAG);
    }

    /** The list screen is shown, loaded, and no progress hud is up. */
    private boolean listed() {
        RfidListFragment f = listFragment();
        // True only once the entries are loaded and no progress dialog is still showing.
        return f != null && f.isResumed() && f.getWhitelistEntries() != null
                && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    private ListView rows() {
        return activity.findViewById(R.id.lv_rfid_registered_cards);
    }

    /** The uids of the rows shown, in order. */
    private String shownUids() {
        StringBuilder uids = new StringBuilder();
        for (int i = 0; i < rows().getCount(); i++) {
            uids.append(i > 0 ? " " : "").append(((WhitelistEntry) rows().getItemAtPosition(i)).uid);
        }
        return uids.toString();
    }

    private String rowText(int position, int id) {
        // Builds a fresh row view for the position instead of reading the ListView's child views.
        return ((TextView) rows().getAdapter().getView(position, null, rows()).findViewById(id)).getText().toString();
    }

    private void tapRow(int position) {
        ListView l = rows();
        // Passes the position as the row id as well.
        l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
    }

    private void deleteRow(int position) throws Exception {
        tapRow(position);
        click(ShadowDialog.getLatestDialog(), R.id.btn_rfid_list_context_menu_delete_entry);
        // The ask dialog is kept before the reset, so any later alert is the delete's own result.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void menu(int item) throws Exception {
        activity.findViewById(R.id.rfid_list_btn_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the chosen item instead of showing the popup.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    /** Writes the list saved on the phone back to the wallbox, whose list is not empty, so the dialog asks first. */
    private void writeBack() throws Exception {
        // Menu item 5 writes the phone's saved list back.
        menu(R.id.rfid_menu_item_5);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The ask dialog is kept before the reset, so alertMessage later sees only the
        // write-back's result.
        ShadowAlertDialog.reset();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void editAndSave(String name, String uid) throws Exception {
        ShadowAlertDialog.reset();
        if (name != null) {
            ((EditText) activity.findViewById(R.id.rfid_add_new_entry_edt_identifier)).setText(name);
        }
        ((EditText) activity.findViewById(R.id.rfid_add_new_entry_edt_uid)).setText(uid);
        ArrayList<View> save = new ArrayList<>();
        // Finds the save button by its text "Save" rather than by an id.
        editScreen().getView().findViewsWithText(save, "Save", View.FIND_VIEWS_WITH_TEXT);
        save.get(0).performClick();
        // Started services are run explicitly after the click.
        AppTestSupport.runStartedServices();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private void confirm() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The message of the latest alert; progress huds do not count. */
    private static String alertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when there is no alert or the latest one is a progress dialog, so callers
        // can wait for a real message.
        return d == null || d instanceof ProgressDialog ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static void idle() throws Exception {
        AppTestSupport.idleUntil(() -> true);
    }

    /** One request to the stand-in from the given local address, as another client would send it. */
    private static int rest(String from, String method, String path, String body) throws IOException {
        try (Socket s = new Socket()) {
            s.bind(new InetSocketAddress(from, 0));
            s.connect(new InetSocketAddress("127.0.0.1", 25000));
            byte[] b = body.getBytes(UTF_8);
            // The request is HTTP/1.0 with a Content-Length header. The result is the second
            // space-separated token of the first response line, the status code such as 200.
            s.getOutputStream().write((method + " /MHCP/1.0/" + path + " HTTP/1.0\r\nContent-Length: " + b.length
                    + "\r\n\r\n").getBytes(UTF_8));
            s.getOutputStream().write(b);
            return Integer.parseInt(new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8)).readLine().split(" ")[1]);
        }
    }
}
