/*
 * Runs the pairing flows end to end under Robolectric against WallboxStandIn servers reached over
 * loopback. The flows are app start through the splash screen, SSDP search, manual entry, the
 * choose screen, the offline screen and the more-info page, plus the serial and device-description
 * rules. Activities open through start, which records their controllers for tearDown. idleUntil
 * runs every service intent the app starts on the test thread, logs it in ran, and keeps it in
 * ssdpServices when it is an SSDPService. Tests mix two clocks: idleFor moves the main looper's
 * clock to reach the app's timeouts, while idleUntil polls in real time so that network replies
 * can arrive. setUp clears static state that outlives a test; tearDown destroys activities, stops
 * discoveries and stops the server.
 */
package de.dordatia.homecharger.ui.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.dordatia.homecharger.AppTestSupport;
import de.dordatia.homecharger.PreferencesManager;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.json.dto.GeneralConfiguration;
import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.pairing.SSDPSearchResponse;
import de.dordatia.homecharger.pairing.SSDPService;
import de.dordatia.homecharger.pairing.SerialNumberComparator;
import de.dordatia.homecharger.ui.SplashScreenActivity;
import de.dordatia.homecharger.ui.ecar.KilometerReadingsListFragment;
import de.dordatia.homecharger.ui.homescreen.HomeScreenActivity;
import de.dordatia.homecharger.ui.settings.UserManualFragment;
import de.dordatia.homecharger.ui.settings.WallboxConfigurationFragment;
import io.resourcepool.ssdp.client.SsdpClient;
import io.resourcepool.ssdp.client.response.SsdpResponse;
import standin.WallboxStandIn;

/**
 * The pairing jobs, from the app's start to the home screen, against the wallbox stand-in.
 * Run only inside the loopback-only network namespace (SSDP).
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /** The stand-in's UDN and serial number for its defaults (serial 123456, model 2.0, type 3). */
    private static final String UUID = "0001E240-0003-0000-0000-02000001E240";
    /**
     * Model 2.0 plus the last five digits of serial 123456. This is the devkey a pairing stores
     * and the one the serial comparison checks against.
     */
    private static final String SERIAL = "2.0.23456";
    /**
     * SkipWallboxFragment is looked up under its simple class name, used here as its tag.
     */
    private static final String SKIP_TAG = SkipWallboxFragment.class.getSimpleName();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service intent idleUntil has run, in order; tests search it for the requests the app
     * sent.
     */
    private final List<Intent> ran = new ArrayList<>();
    /**
     * SSDPService instances built by idleUntil, kept so tearDown can stop their SSDP clients.
     */
    private final List<SSDPService> ssdpServices = new ArrayList<>();
    /**
     * The controller of every activity opened through start, destroyed in tearDown.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private WallboxStandIn standIn;

    @Before
    public void setUp() throws Exception {
        // Clears the shared app state before the extra resets below.
        AppTestSupport.reset();
        // Subscribers of activities that other tests left behind must not get this test's events.
        Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // With the default instance nulled, EventBus.getDefault builds a new bus on its next use.
        bus.set(null, null);
        // SSDPService keeps discovery state in static fields, which would otherwise carry a found
        // wallbox or a running search into this test.
        SSDPService.discoveryInProgress = false;
        SSDPService.lastDiscoveredWallbox = null;
        SSDPService.resetSsdpSearchResponseList();
        // Tests start with Wi-Fi connected; the offline-screen test turns it off.
        wifi(true);
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : controllers) {
            // Each activity goes through pause, stop and destroy, in lifecycle order.
            c.pause().stop().destroy();
        }
        // The app never stops a discovery that found something; the platform would end the process.
        for (SSDPService s : ssdpServices) {
            // client is private in SSDPService, so it is read by reflection.
            Field client = SSDPService.class.getDeclaredField("client");
            client.setAccessible(true);
            try {
                ((SsdpClient) client.get(s)).stopDiscovery();
            } catch (RuntimeException alreadyStopped) {
                // a discovery that the app ended itself
            }
        }
        // Some tests start no server, and one sets the field to null after stopping it.
        if (standIn != null) {
            standIn.stop();
        }
    }

    // ---- job 1: app start

    @Test
    public void startWithOneMatchingWallboxSyncsTimeAndOpensHomeScreen() throws Exception {
        standIn = AppTestSupport.startStandIn();
        // The entry is stored with the server's own UUID and serial, so the splash screen's check
        // matches and goes straight to the home screen.
        store("Wallbox", "127.0.0.1", UUID, SERIAL);

        Intent next = nextActivity(start(SplashScreenActivity.class, null));

        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        // The first intent whose command equals POST_GENERAL_CONFIG's type is taken as the time
        // sync.
        Intent sync = ran.stream().filter(i -> i.getIntExtra("command", -1) == DordatiaUri.POST_GENERAL_CONFIG.getType())
                .findFirst().orElse(null);
        assertNotNull("time sync POST", sync);
        // The URI carries the stored IP, port 25000, and PIN 1234 as DevKey.
        assertEquals("http://127.0.0.1:25000/MHCP/1.0/DevInfo?DevKey=1234", sync.getStringExtra("uri"));
    }

    @Test
    public void startWithForeignSerialOpensChooseScreen() throws Exception {
        standIn = AppTestSupport.startStandIn();
        // Only the serial differs from the server's, which is enough for the splash screen to send
        // the user to the choose screen.
        store("Wallbox", "127.0.0.1", UUID, "2.0.99999");

        Intent next = nextActivity(start(SplashScreenActivity.class, null));

        assertEquals(WallboxPairingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("start_fragment", -1));
    }

    // ---- job 2: search

    @Test
    public void searchAddsFoundWallboxAndOpensHomeScreen() throws Exception {
        standIn = AppTestSupport.startStandIn();
        // Start fragment 0 opens the start screen with its Search button.
        WallboxPairingActivity a = pairing(0);

        search(a);
        idleUntil(() -> visible(a, SKIP_TAG));
        View skip = fragment(a, SKIP_TAG).getView();
        // The skip screen shows the found wallbox's serial, 2.0.23456.
        assertTrue(text(skip, R.id.pairing_skip_tv_serial).contains(SERIAL));

        skip.findViewById(R.id.startscreen_wallbox_skip_bt_add).performClick();
        idleUntil(() -> visible(a, WallboxRecognizedFragment.TAG));
        View recognized = fragment(a, WallboxRecognizedFragment.TAG).getView();
        // The name field is prefilled with the name the server reports.
        assertEquals("Wallbox", text(recognized, R.id.startscreen_wallbox_recognized_edt_name));
        ((EditText) recognized.findViewById(R.id.startscreen_wallbox_recognized_edt_pin)).setText("1234");
        ((EditText) recognized.findViewById(R.id.startscreen_wallbox_recognized_edt_name)).setText("Garage");
        recognized.findViewById(R.id.startscreen_wallbox_recognized_bt_save).performClick();

        // The save's requests run as services inside idleUntil. The success dialog's negative
        // button then goes on to the home screen.
        idleUntil(() -> a.getString(R.string.Wallbox_Found_SaveSuccessfulAlertViewMessage).equals(dialogMessage()));
        lastDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        assertEquals(HomeScreenActivity.class.getName(), nextActivity(a).getComponent().getClassName());
        WallboxDao.Entity stored = WallboxDao.loadWallboxByName(app, "Garage");
        assertEquals(SERIAL, stored.devkey);
        assertEquals(UUID, stored.uuid);
        assertEquals("1234", stored.pin);
        // The new name reaches the server's DevInfo a little later, so it is polled rather than
        // asserted once.
        idleUntil(() -> standIn.devInfo().contains("\"Garage\""));
    }

    @Test
    public void skippingTheLastFoundWallboxOpensNoWallboxScreen() throws Exception {
        standIn = AppTestSupport.startStandIn();
        WallboxPairingActivity a = pairing(0);

        search(a);
        idleUntil(() -> visible(a, SKIP_TAG));
        // Skipping the only found wallbox leaves nothing to pair.
        fragment(a, SKIP_TAG).getView().findViewById(R.id.startscreen_wallbox_skip_bt_skip).performClick();

        Intent next = nextActivity(a);
        assertEquals(WallboxPairingActivity.class.getName(), next.getComponent().getClassName());
        // With nothing found and nothing stored, pairing reopens with start fragment 3.
        assertEquals(3, next.getIntExtra("start_fragment", -1));
    }

    /** Also: a reply from another device counts as no wallbox, and Back offers to quit pairing. */
    @Test
    public void searchWithoutWallboxShowsNoWallboxScreen() throws Exception {
        // No server runs yet, so this search gets no answer.
        WallboxPairingActivity a = pairing(0);
        search(a);
        idle();
        assertFalse(visible(a, NoWallboxAvailableFragment.TAG));
        // The search timeout runs on the main looper, so moving its clock forward 20 s reaches the
        // timeout without waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue("no answer in 20 s", visible(a, NoWallboxAvailableFragment.TAG));

        clickText(fragment(a, NoWallboxAvailableFragment.TAG).getView(), R.string.Pairing_Button_SearchAgain);
        Intent again = shadowOf(app).getNextStartedService();
        // Search again starts SSDPService with action type 2, the same type the choose-screen
        // menu's Add starts.
        assertEquals(2, again.getIntExtra("ssdp.action.type", -1));

        // Back asks before quitting. With no stored wallbox, it then returns to the start screen.
        a.onBackPressed();
        assertEquals(a.getString(R.string.AlertView_StopPairingMessage), dialogMessage());
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue("no wallbox stored: start screen", visible(a, StartScreenFragment.TAG));

        // This server answers with its SERVER header set to Other, and its reply must count as no
        // wallbox.
        standIn = WallboxStandIn.start("--server", "Other");
        search(a);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // After the 20 s jump, idleUntil lets any reply that arrived be handled before the check.
        idleUntil(() -> visible(a, NoWallboxAvailableFragment.TAG));
        // nor does a reply without a SERVER header
        assertFalse(new SSDPSearchResponse().initBySsdpService(new SsdpResponse(SsdpResponse.Type.DISCOVERY_RESPONSE,
                Map.of("LOCATION", "http://127.0.0.9:80/d.xml", "ST", "upnp:rootdevice", "USN", "uuid:1::upnp:rootdevice"),
                null, 0, null).toService()));
    }

    /** A search started again within the first one's 20 s is not ended by the first one's timeout. */
    @Test
    public void searchAgainRunsItsOwnTimeout() throws Exception {
        standIn = AppTestSupport.startStandIn();
        WallboxPairingActivity a = pairing(0);
        search(a);
        // The first search finds the server; stopping it keeps the second search from finding
        // anything.
        idleUntil(() -> visible(a, SKIP_TAG));
        standIn.stop();
        standIn = null;
        // At 10 s into the first search, the user backs out and searches again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        a.onBackPressed();
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        search(a);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // 15 s into the second search is 25 s after the first began, past the first's 20 s, yet
        // the second is still running.
        assertFalse("still searching", visible(a, NoWallboxAvailableFragment.TAG));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // At 20 s, the second search's own timeout shows the no-wallbox screen.
        assertTrue("no answer in its 20 s", visible(a, NoWallboxAvailableFragment.TAG));
    }

    /** A paired wallbox that answers first does not end the search; with no other, the timeout does. */
    @Test
    public void searchPassesOverPairedWallboxesUntilTheTimeout() throws Exception {
        standIn = AppTestSupport.startStandIn();
        // Stored as paired with the server's UUID and serial, so that server's reply is not
        // treated as a new wallbox.
        store("Carport", "127.0.0.1", UUID, SERIAL);
        WallboxPairingActivity a = pairing(0);
        search(a);
        // Two real seconds give the server's SSDP reply time to arrive over the network.
        long answered = System.currentTimeMillis() + 2000;
        idleUntil(() -> System.currentTimeMillis() > answered);
        assertFalse(visible(a, NoWallboxAvailableFragment.TAG));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue("only the paired wallbox in 20 s", visible(a, NoWallboxAvailableFragment.TAG));

        // A second server on another loopback address with serial 654321. The skip screen shows it
        // as 2.0.54321: model prefix plus the last five digits.
        WallboxStandIn second = WallboxStandIn.start("--host", "127.0.0.5", "--serial", "654321");
        try {
            clickText(fragment(a, NoWallboxAvailableFragment.TAG).getView(), R.string.Pairing_Button_SearchAgain);
            idleUntil(() -> visible(a, SKIP_TAG));
            assertTrue(text(fragment(a, SKIP_TAG).getView(), R.id.pairing_skip_tv_serial).contains("2.0.54321"));
        } finally {
            // The finally block stops it even when an assertion fails, since tearDown stops only
            // standIn.
            second.stop();
        }
    }

    // ---- job 3: manual configuration

    @Test
    public void manualConfigurationStoresWallboxAndOpensHomeScreen() throws Exception {
        standIn = AppTestSupport.startStandIn();
        WallboxPairingActivity a = pairing(0);

        // The manual-configuration button has no id, so it is found by its text.
        clickText(fragment(a, StartScreenFragment.TAG).getView(), R.string.Pairing_Button_ManualConfiguration);
        idle();
        // Carport differs from the Wallbox name the server reports. The stored entry keeps the
        // typed name, and the server is told the new name.
        saveManual(a, "127.0.0.1", "1234", "Carport");
        idleUntil(() -> a.getString(R.string.Wallbox_Found_SaveSuccessfulAlertViewMessage).equals(dialogMessage()));
        lastDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        assertEquals(HomeScreenActivity.class.getName(), nextActivity(a).getComponent().getClassName());
        WallboxDao.Entity stored = WallboxDao.loadWallboxByName(app, "Carport");
        assertEquals(SERIAL, stored.devkey);
        assertEquals("127.0.0.1", stored.ip);
        // Saving also marks this wallbox as the last one used.
        assertEquals(stored.getId(), PreferencesManager.getInstance(app).getLastUsedWallboxDatabaseId());
        assertTrue(standIn.devInfo().contains("\"Carport\""));
    }

    @Test
    public void manualConfigurationRejectsWrongInput() throws Exception {
        // the new wallbox reports the name of the paired one
        standIn = AppTestSupport.startStandIn("--name", "Garage");
        // A paired wallbox at another address already holds the name the new server reports.
        store("Garage", "127.0.0.3", "other-uuid", "2.0.11111");
        WallboxPairingActivity a = pairing(0);
        a.onClickManualConfiguration(null);
        idle();

        // Each bad field gets its own message, checked in turn: empty IP, empty PIN, blank name,
        // then a name already stored.
        saveManual(a, "", "1234", "Carport");
        assertEquals(a.getString(R.string.WallboxSettings_InvalidIP), dialogMessage());
        saveManual(a, "127.0.0.1", "", "Carport");
        assertEquals(a.getString(R.string.Wallbox_No_PIN), dialogMessage());
        saveManual(a, "127.0.0.1", "1234", "  ");
        assertEquals(a.getString(R.string.WallboxSettings_InvalidName), dialogMessage());
        saveManual(a, "127.0.0.1", "1234", "Garage");
        assertEquals(a.getString(R.string.Wallbox_NameNotUnique, "Garage"), dialogMessage());
        // All of these checks ran before any request: no service was started.
        assertTrue("no request for wrong input", ran.isEmpty());

        saveManual(a, "127.0.0.2", "1234", "Carport");
        idleUntil(() -> a.getString(R.string.Wallbox_WrongIpAddress_Message, "127.0.0.2").equals(dialogMessage()));
        // The right address with PIN 9999 is refused. After either failure, nothing has been
        // stored.
        saveManual(a, "127.0.0.1", "9999", "Carport");
        idleUntil(() -> a.getString(R.string.Wallbox_Wrong_PIN).equals(dialogMessage()));
        assertNull(WallboxDao.loadWallboxByName(app, "Carport"));
        saveManual(a, "127.0.0.1", "1234", "Carport");
        idleUntil(() -> a.getString(R.string.Wallbox_Found_SaveSuccessfulAlertViewMessage).equals(dialogMessage()));
        // A successful save takes the UUID from the server, not from the input.
        assertEquals(UUID, WallboxDao.loadWallboxByName(app, "Carport").uuid);
    }

    // ---- job 4: choose screen

    /** The SSDP refresh finds the moved wallbox, the ping then reaches it and pushes the local rename; later refreshes run too. */
    @Test
    public void chooseScreenRefreshesAddressPingsAndOpensHomeScreen() throws Exception {
        standIn = AppTestSupport.startStandIn();
        WallboxDao.Entity moved = store("Carport", "127.0.0.3", UUID, SERIAL);
        moved.nameChanged = true;
        // update writes the flag back, since persistData saved the entry before the flag was set.
        new WallboxDao(app).update(moved.getId(), moved);
        // A second wallbox at an address where nothing answers, to show the not-reachable row.
        store("Alpha", "127.0.0.2", "other-uuid", "2.0.11111");
        WallboxPairingActivity a = pairing(2);
        ListView list = (ListView) fragment(a, ChooseWallboxFragment.TAG).getView().findViewById(android.R.id.list);

        // Waiting on nameChanged covers the whole chain: address refreshed, ping answered, rename
        // pushed.
        idleUntil(() -> !WallboxDao.loadWallboxByName(app, "Carport").nameChanged);
        assertEquals("127.0.0.1", WallboxDao.loadWallboxByName(app, "Carport").ip);
        assertTrue(standIn.devInfo().contains("\"Carport\""));
        // Row 0 gets its devInfo from the ping asynchronously; the rows are built after it
        // arrives, so the reachable label is in place.
        idleUntil(() -> ((ChooseWallboxFragment.WallBoxItem) list.getAdapter().getItem(0)).devInfo != null);
        View row0 = list.getAdapter().getView(0, null, list), row1 = list.getAdapter().getView(1, null, list);
        // Carport is the first row and reachable. Alpha is second, with its separator shown and
        // reading not reachable.
        assertEquals("Carport", text(row0, android.R.id.text1));
        assertEquals(a.getString(R.string.SelectWallbox_DeviceReachable), text(row0, R.id.separator));
        assertEquals(a.getString(R.string.SelectWallbox_DeviceNotReachable), text(row1, R.id.separator));
        assertEquals(View.VISIBLE, row1.findViewById(R.id.separator).getVisibility());

        // Choosing the row opens the home screen and marks Carport as last used.
        list.performItemClick(row0, 0, 0);
        assertEquals(HomeScreenActivity.class.getName(), nextActivity(a).getComponent().getClassName());
        assertEquals(moved.getId(), PreferencesManager.getInstance(app).getLastUsedWallboxDatabaseId());

        // the run ends after its wait time, so the timer's next round, 20 s on, finds the wallbox moved again
        standIn.stop();
        // The server moves to 127.0.0.5. The looper clock is advanced before the stored address is
        // polled in real time.
        standIn = WallboxStandIn.start("--host", "127.0.0.5");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        idleUntil(() -> "127.0.0.5".equals(WallboxDao.loadWallboxByName(app, "Carport").ip));
    }

    @Test
    public void chooseScreenMenuAddsDeletesAndOpensUserGuide() throws Exception {
        // One stored wallbox gives the choose screen something to list; no server runs in this
        // test.
        store("Alpha", "127.0.0.2", "other-uuid", "2.0.11111");
        WallboxPairingActivity a = pairing(2);

        shadowOf(a).clickMenuItem(R.id.item_menu_startscreen_choosewallbox_add_wallbox);
        idle();
        // Add starts SSDPService with action type 2, the search.
        assertTrue("search started", ran.stream().anyMatch(i -> i.getIntExtra("ssdp.action.type", -1) == 2));

        shadowOf(a).clickMenuItem(R.id.item_menu_startscreen_choosewallbox_userguide);
        idle();
        // The user guide opens as a fragment in the same activity.
        assertNotNull(a.getFragmentManager().findFragmentByTag(UserManualFragment.TAG));

        shadowOf(a).clickMenuItem(R.id.item_menu_startscreen_choosewallbox_delete_all_wallboxes);
        assertEquals(a.getString(R.string.AlertView_DeleteAllWallboxes_Message), dialogMessage());
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming removes every stored wallbox and sends pairing back to start fragment 0.
        assertEquals(0, new WallboxDao(app).count());
        Intent next = nextActivity(a);
        assertEquals(WallboxPairingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("start_fragment", -1));
    }

    // ---- job 5: offline screen

    @Test
    public void unreachableWallboxOpensOfflineScreenWithItsRows() throws Exception {
        WallboxDao.Entity offline = store("Alpha", "127.0.0.2", "other-uuid", "2.0.11111");
        // Vehicle management with vehicle type 0 is what makes the offline screen show its e-car
        // rows.
        offline.vehicleManagementEnabled = true;
        offline.vehicleType = 0;
        new WallboxDao(app).update(offline.getId(), offline);
        // No server runs and Wi-Fi is off, so choosing the wallbox leads to the offline screen.
        wifi(false);
        WallboxPairingActivity a = pairing(2);
        ListView list = (ListView) fragment(a, ChooseWallboxFragment.TAG).getView().findViewById(android.R.id.list);
        // Waits until the adapter holds its single row.
        idleUntil(() -> list.getAdapter().getCount() == 1);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        View v = fragment(a, WallboxOfflineFragment.TAG).getView();
        assertEquals("Alpha", text(v, R.id.tv_homescreen_wallbox));
        assertEquals(a.getString(R.string.Wallbox_ConnectionFailed_ErrorMessage), text(v, R.id.wallbox_offline_message));
        assertEquals(View.VISIBLE, v.findViewById(R.id.wallbox_offline_ecar_content).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.wallbox_offline_ecar_fueling).getVisibility());

        clickText(v, R.string.KilometerReadingList_HeaderLabel);
        idle();
        assertTrue(visible(a, KilometerReadingsListFragment.TAG));
        // Pops back to the offline screen before opening the configuration from it.
        a.getFragmentManager().popBackStackImmediate();
        fragment(a, WallboxOfflineFragment.TAG).getView().findViewById(R.id.wallbox_offline_config).performClick();
        idle();
        assertTrue(visible(a, WallboxConfigurationFragment.TAG));
    }

    // ---- job 6: more info

    @Test
    public void moreInfoShowsDemoPageWithoutActionBar() throws Exception {
        WallboxPairingActivity a = pairing(0);

        clickText(fragment(a, StartScreenFragment.TAG).getView(), R.string.Pairing_Button_MoreInfo);
        idle();
        WebView web = (WebView) fragment(a, MoreInfoWebviewFragment.TAG).getView().findViewById(R.id.startscreen_moreinfo_webview);
        assertEquals("http://127.0.0.1:10080/demo.html", shadowOf(web).getLastLoadedUrl());
        // The more-info page hides the action bar while it shows.
        assertFalse(a.getActionBar().isShowing());

        // Back, as the platform does it (Robolectric's Activity.onBackPressed only finishes).
        a.getFragmentManager().popBackStackImmediate();
        assertNull(a.getFragmentManager().findFragmentByTag(MoreInfoWebviewFragment.TAG));
        // Leaving the page brings the action bar back.
        assertTrue(a.getActionBar().isShowing());
    }

    // ---- rules

    @Test
    public void serialNumberComparison() throws Exception {
        standIn = AppTestSupport.startStandIn();
        // The server's DevInfo is the reference the keys are compared against; json is changed in
        // place further down.
        JsonObject json = JsonParser.parseString(standIn.devInfo()).getAsJsonObject();
        WallboxDao.Entity e = new WallboxDao.Entity();

        e.devkey = SERIAL;
        assertTrue(SerialNumberComparator.describesSameWallbox(new GeneralConfiguration(json), e));
        // One digit off in the serial no longer matches.
        e.devkey = "2.0.23457";
        assertFalse(SerialNumberComparator.describesSameWallbox(new GeneralConfiguration(json), e));
        // A missing key never matches.
        e.devkey = null;
        assertFalse(SerialNumberComparator.describesSameWallbox(new GeneralConfiguration(json), e));
        // An old device's key has no model prefix.
        e.devkey = "23456";
        // With ItemNo 1.0, the key 23456 without a model prefix matches the same serial.
        json.addProperty("ItemNo", "1.0");
        assertTrue(SerialNumberComparator.describesSameWallbox(new GeneralConfiguration(json), e));
    }

    @Test
    public void deviceDescriptionGivesSerialAndProductType() throws Exception {
        standIn = AppTestSupport.startStandIn("--model", "1.0", "--serial", "1048575", "--type", "18", "--name", "Box");
        // Action type 4 asks SSDPService for the device description at the given address instead
        // of searching.
        Intent lookup = new Intent(app, SSDPService.class).putExtra("ssdp.action.type", 4)
                .putExtra("ssdp.key_ip_address", "127.0.0.1");
        // startService only queues the intent; idle then runs it through idleUntil.
        app.startService(lookup);
        idle();

        // Only the last five digits of 1048575 are kept as the serial. The type 18 and the name
        // Box come from the server's arguments.
        assertEquals("48575", SSDPService.lastDiscoveredWallbox.getSerialNumber());
        assertEquals(18, SSDPService.lastDiscoveredWallbox.getProductType());
        assertEquals("Box", SSDPService.lastDiscoveredWallbox.getName());
        assertEquals("000FFFFF-0012-0000-0000-0200000FFFFF", SSDPService.lastDiscoveredWallbox.getUuid());
        assertEquals("127.0.0.1", SSDPService.lastDiscoveredWallbox.getIpAddress());
    }

    // ---- helpers

    private WallboxDao.Entity store(String name, String ip, String uuid, String devkey) throws Exception {
        // Builds an entry with PIN 1234 and port 25000, and fails the test if the entry cannot be
        // saved.
        WallboxDao.Entity e = new WallboxDao.Entity();
        e.name = name;
        e.ip = ip;
        e.port = 25000;
        e.pin = "1234";
        e.pin2 = "";
        e.uuid = uuid;
        e.devkey = devkey;
        assertTrue(new WallboxDao(app).persistData(e));
        return e;
    }

    private void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network info is replaced; the last argument sets whether it is connected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start and resume; the controller is kept for tearDown.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /**
     * The start_fragment extra picks the first screen: these tests use 0 for the start screen and
     * 2 for the choose screen.
     */
    private WallboxPairingActivity pairing(int startFragment) throws Exception {
        WallboxPairingActivity a = start(WallboxPairingActivity.class,
                new Intent(app, WallboxPairingActivity.class).putExtra("start_fragment", startFragment));
        // The idle runs any services the first screen starts.
        idle();
        return a;
    }

    private Intent nextActivity(Activity a) throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity hands each intent out once, so the one seen is kept in an array
        // the lambda can write to.
        idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Fills the three fields and clicks Save. The idle afterwards runs the requests the save
     * starts, so the resulting dialog is there when the caller checks.
     */
    private void saveManual(WallboxPairingActivity a, String ip, String pin, String name) throws Exception {
        View v = fragment(a, ManualConfigurationFragment.TAG).getView();
        ((EditText) v.findViewById(R.id.startscreen_manual_config_edt_ip)).setText(ip);
        ((EditText) v.findViewById(R.id.startscreen_manual_config_edt_pin1)).setText(pin);
        ((EditText) v.findViewById(R.id.startscreen_manual_config_edt_name)).setText(name);
        v.findViewById(R.id.startscreen_manual_config_save).performClick();
        idle();
    }

    /** Taps "Search" on the start screen. */
    private static void search(WallboxPairingActivity a) {
        fragment(a, StartScreenFragment.TAG).getView().findViewById(R.id.startscreen_bt_search_wallbox).performClick();
    }

    private static Fragment fragment(Activity a, String tag) {
        return a.getFragmentManager().findFragmentByTag(tag);
    }

    private static boolean visible(Activity a, String tag) {
        Fragment f = fragment(a, tag);
        return f != null && f.isVisible();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the view that shows the string, as a user would; these buttons have no id. */
    private static void clickText(View root, int stringId) {
        // The text is read from resources, so the lookup matches whatever language the resources
        // resolve to.
        String wanted = root.getResources().getString(stringId);
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, wanted, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view must show the text; otherwise the click could land on the wrong one.
        assertEquals(wanted, 1, out.size());
        out.get(0).performClick();
    }

    private static AlertDialog lastDialog() {
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back. ProgressDialog is an AlertDialog subclass and is
        // skipped, so a progress spinner never hides a message.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    private static String dialogMessage() {
        AlertDialog d = lastDialog();
        // Null when no dialog has been shown yet.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private void idle() throws Exception {
        // A single pass of idleUntil: the looper and any queued services run once.
        idleUntil(() -> true);
    }

    /**
     * Like AppTestSupport.idleUntil, but keeps the SSDP services it runs, so that tearDown can end
     * their discoveries.
     */
    private void idleUntil(BooleanSupplier condition) throws Exception {
        // 30 s of real time, not looper time, since the servers reply over real sockets.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Services the app starts are built and run here, one after another, on the test
            // thread; the shadow only records the started intents.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                ran.add(intent);
                Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(IntentService.class);
                // create runs onCreate but not onStartCommand, so the work is done by calling
                // onHandleIntent directly.
                IntentService service = Robolectric.buildService(type, intent).create().get();
                if (service instanceof SSDPService) {
                    ssdpServices.add((SSDPService) service);
                }
                // onHandleIntent is protected, so it is reached through reflection.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                // Lets the main looper handle what the service posted before the next intent runs.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The condition is checked only after the looper and services have run, so even a
            // condition that is already true gets one full pass.
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            // Short real sleeps give network threads and server replies time to progress.
            Thread.sleep(20);
        }
    }
}
