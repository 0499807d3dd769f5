/*
 * Shows the wallbox's RFID whitelist in a searchable list and lets the user delete, edit,
 * authorize, copy, store locally or restore entries. On start it pauses the state controller's
 * sync and runs a loader that closes and reopens a whitelist session on the wallbox for up to ten
 * seconds, then reads pages until no entries remain. When the load ends, the activity's lock is
 * taken and a timer sends an alive request every two seconds to keep the session; releaseLock
 * cancels that timer and sends a close request. The loaded list is shared by the adapter, its
 * search filter, the delete selection and the popup menu. Changes go through
 * RfidAdministrationActivity or RfidIntentService, and events from that service trigger a reload.
 */
package de.dordatia.homecharger.ui.rfid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.greenrobot.event.EventBus;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.WhitelistDao;
import de.dordatia.homecharger.enums.EnumTypes.ChargeState;
import de.dordatia.homecharger.enums.WallboxConnectionState;
import de.dordatia.homecharger.eventbus.Message;
import de.dordatia.homecharger.json.dto.ChargeData;
import de.dordatia.homecharger.json.dto.Whitelist;
import de.dordatia.homecharger.json.dto.WhitelistEntry;
import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkConnection;
import de.dordatia.homecharger.network.NetworkConnection.ConnectionResult;
import de.dordatia.homecharger.network.NetworkConnection.Method;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RfidListFragment extends BaseHomeChargerFragment implements
        LoaderCallbacks<ArrayList<WhitelistEntry>>, AdapterView.OnItemClickListener,
        OnClickListener, OnQueryTextListener,CompoundButton.OnCheckedChangeListener {

    /**
     * Upper bound in milliseconds for the loader's open loop. Each failed attempt sleeps 500 ms,
     * so with instant replies this allows about twenty close/open attempts.
     */
    private static final long OPEN_REQUEST_MAX_DELAY = 10000;
    /**
     * Period in milliseconds of the alive request that keeps the wallbox session open after the
     * list has loaded.
     */
    private static final long RFID_LIST_LOCK_INTERVAL = 2000L;

    private WhitelistEntriesAdapter mAdapter;
    public static String TAG = RfidListFragment.class.getSimpleName();
    /**
     * Last text typed into the search view, kept so the name/uid toggle can re-run the filter with
     * it.
     */
    private String searchQuery;
    /**
     * Written on the loader's worker thread and read in onLoadFinished to choose the error
     * message. It holds 200 on success and 0 when a request returned no result.
     */
    private int mResponseCode;
    /**
     * Non-null while the alive timer holds a wallbox session; releaseLock sends a close request
     * only in that case.
     */
    private Timer aliveTimer;
    /**
     * While true, rows show checkboxes, a row tap toggles its box, and any button click only
     * leaves delete mode.
     */
    private boolean isDeleteMode;
    /**
     * Keys are the uids of the checked cards; only checked rows are present.
     */
    private Map<String, Boolean> entriesToDelete;
    /**
     * Last completely loaded list, or null before the first load or after a failed one. The
     * filter, the popup menu, the master count and getWhitelistEntries all read this list rather
     * than the adapter's filtered data.
     */
    private ArrayList<WhitelistEntry> listEntries;
    private Button deleteButton;

    /**
     * Held by the filter's worker thread while it copies listEntries.
     */
    private final Object mLock = new Object();

    /**
     * Shows error dialogs on the main thread: message 0 selects the list-locked text and 1 the
     * transfer-failed text.
     */
    private RfidListHandler mHandler = new RfidListHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDeleteMode = false;
        // The adapter constructor reads getActivity for its inflater, so it must be created once
        // the fragment is attached.
        mAdapter = new WhitelistEntriesAdapter();
    }

    /**
     * Lets the state controller resume the sync that onStart paused, then ends the wallbox session
     * and the activity's lock.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        StateController.getInstance(false).pauseSync = false;
        releaseLock();
    }

    /**
     * When a session is held, this cancels the alive timer and sends Close. In every case it tells
     * the activity to release its lock, including when no timer existed.
     */
    protected void releaseLock() {
        if (aliveTimer != null) {
            aliveTimer.cancel();
            aliveTimer = null;
            // The close request is a blocking network call, so it runs on an AsyncTask thread. If
            // the fragment is already detached when it runs, sendRequest finds no activity and
            // sends an empty second pin.
            AsyncTask.execute(new Runnable() {

                @Override
                public void run() {
                    sendRequest(WallboxConnectionState.Close);
                }
            });
        }

        RfidAdministrationActivity activity = (RfidAdministrationActivity) getActivity();
        activity.releaseLock();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called, which clears the activity's menu items.
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View contentView = inflater.inflate(R.layout.fragment_rfid_list, container, false);

        ListView lvWhitelist = ((ListView) contentView.findViewById(R.id.lv_rfid_registered_cards));
        // The empty view appears whenever the adapter count is zero: before loading, after a
        // failed load, or when a search has no match.
        lvWhitelist.setEmptyView(contentView.findViewById(android.R.id.empty));
        lvWhitelist.setAdapter(mAdapter);
        lvWhitelist.setOnItemClickListener(this);
        // Menu
        contentView.findViewById(R.id.rfid_list_btn_menu).setOnClickListener(this);
        // Add
        contentView.findViewById(R.id.rfid_list_btn_add).setOnClickListener(this);
        SearchView searchView = (SearchView) contentView.findViewById(R.id.rfid_list_search_view);
        searchView.setOnQueryTextListener(this);
        Switch searchToogle = (Switch) contentView.findViewById(R.id.rfid_list_search_toggle);
        // Checked means filter by uid and unchecked means filter by name. setFilterBy drops the
        // cached filter, and the current query is applied again at once.
        searchToogle.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mAdapter.setFilterBy(!b);
                mAdapter.getFilter().filter(searchQuery);
            }
        });
        // Made visible only in delete mode by refreshListInDeleteMode, and enabled by
        // onCheckedChanged only while at least one row is checked.
        deleteButton = (Button)contentView.findViewById(R.id.rfid_list_btn_delete_entries);
        return contentView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item other components added, so this screen offers its actions only
        // through the popup behind rfid_list_btn_menu.
        menu.clear();
    }


    @Override
    public void onStart() {
        super.onStart();

        // Sync stays paused for as long as the fragment is attached; onDetach clears the flag.
        StateController.getInstance(false).pauseSync = true;
        Loader<ArrayList<WhitelistEntry>> rfidLoader = getLoaderManager().getLoader(0);
        // A load starts only when no loader 0 exists. The add and edit paths destroy loader 0
        // before navigating away, so coming back from them reloads the list. The anonymous loader
        // does not override onStartLoading, so forceLoad is what starts loadInBackground.
        if (rfidLoader == null) {
            // Stopped again in onLoadFinished or onLoaderReset.
            getBaseActivity().startProgressDialog(null,
                    getString(R.string.ProgressHUD_LoadingEntries_Reduced));
            getLoaderManager().initLoader(0, null, this).forceLoad();
        }
        onStateChange();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed, so RfidIntentService events sent while paused do not
        // reach this fragment.
        EventBus.getDefault().register(this);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sets the header subtitle to the RFID list label and hides the keyboard. onStart calls it
     * directly after starting the load.
     */
    @Override
    public void onStateChange() {
        super.onStateChange();

        // Update Wallbox Subtitle Label in the fragment header
        showWallboxSubtitleFragmentHeader(getString(R.string.RFIDList_HeaderLabel));

        closeKeyboard();
    }

    public void refreshListInDeleteMode(boolean value) {
        isDeleteMode = value;
        // deleteButton is set in onCreateView, so this must run after the view exists.
        deleteButton.setVisibility(isDeleteMode ? View.VISIBLE : View.GONE);
        // Both entering and leaving delete mode start with an empty selection. Resetting the
        // adapter to the full list also drops any active search filter.
        entriesToDelete = new HashMap<>();
        mAdapter.changeData(listEntries);
    }

    @Override
    public Loader<ArrayList<WhitelistEntry>> onCreateLoader(int id, Bundle args) {

        // The loader runs on a worker thread but writes the fragment's mResponseCode and
        // aliveTimer, which the main thread reads in onLoadFinished.
        return new AsyncTaskLoader<ArrayList<WhitelistEntry>>(getActivity()) {

            @Override
            public ArrayList<WhitelistEntry> loadInBackground() {
                ArrayList<WhitelistEntry> entries = new ArrayList<WhitelistEntry>();
                // Starts at 1 so the read loop runs at least once. If no open attempt gets a 200,
                // it stays 1 and the method returns null.
                int entriesLeft = 1;
                boolean connected = false;
                // Clears any earlier load's code. The open loop always runs at least once, because
                // its deadline is measured from this moment, so the value is overwritten.
                mResponseCode = 200;
                // Try to contact the wallbox for OPEN_REQUEST_MAX_DELAY ms.
                long start = System.currentTimeMillis();
                // Example: a wallbox that keeps answering 503 is retried until ten seconds have
                // passed. mResponseCode then stays 503, the read loop is skipped, null is
                // returned, and onLoadFinished shows the list-locked message.
                while (!connected && (System.currentTimeMillis() - start < OPEN_REQUEST_MAX_DELAY)) {
                    // Stop the alive timer to allow opening a connection
                    if (aliveTimer != null) {
                        // Stops alive requests from an earlier session so they do not run while a
                        // new session is opened.
                        aliveTimer.cancel();
                        aliveTimer = null;
                    }
                    // trying to close a open request
                    sendRequest(WallboxConnectionState.Close);

                    // try to open a Connection to it
                    ConnectionResult result = sendRequest(WallboxConnectionState.Open);
                    // A missing result counts as code 0, which onLoadFinished treats through its
                    // default case.
                    mResponseCode = result != null ? result.responseCode : 0;
                    if (mResponseCode == 200) {
                        connected = true;
                    } else {
                        // wait 0,5 sec
                        try {
                            // An interrupt is swallowed, and the loop goes on until it connects or
                            // the deadline passes.
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                        }
                    }
                }

                // If connects to the wallbox, read all entries
                while (entriesLeft > 0 && mResponseCode == 200) {
                    // A failed read keeps its code for onLoadFinished and ends the loop.
                    ConnectionResult result = sendRequest(WallboxConnectionState.Read);
                    mResponseCode = result != null ? result.responseCode : 0;
                    if (mResponseCode != 200) {
                        break;// we didn't actually finish
                    }

                    JsonParser parser = new JsonParser();
                    JsonElement root = parser.parse(result.body);
                    if (!result.body.isEmpty()) {
                        JsonObject wbAnswer = root.getAsJsonObject();
                        Whitelist rfidList = new Whitelist(wbAnswer);
                        // Calculate the amount of remaining entries
                        entriesLeft = rfidList.remEntries - rfidList.entries.size();
                        entries.addAll(rfidList.entries);
                        Log.d(TAG, String.format("loadInBackground(): remaining records: %d",
                                entriesLeft));
                    } else {
                        break;// an empty answer holds no page, so the list is not read to its end
                    }
                }

                // A list not read to its end is none; onLoadFinished tells why from mResponseCode.
                return entriesLeft > 0 ? null : entries;
            }
        };
    }

    /**
     * When data is null, a 503 selects the list-locked message and every other code the
     * transfer-failed message; the IOException case and the default case post the same message.
     * After that, and even after a failure, the activity lock and alive timer are started and the
     * adapter is refreshed.
     */
    @Override
    public void onLoadFinished(Loader<ArrayList<WhitelistEntry>> loader,
                               ArrayList<WhitelistEntry> data) {
        ((BaseHomeChargerActivity) getActivity()).stopProgressDialog();
        if (data == null) {
            switch (mResponseCode) {
                case 503: {
                    // The dialog is posted through the handler, so it appears after this method
                    // returns and the progress dialog is gone.
                    mHandler.sendEmptyMessage(0);
                    break;
                }
                case NetworkConnection.ERROR_CODE_IOEXCEPTION: {
                    mHandler.sendEmptyMessage(1);
                    break;
                }
                default: {
                    mHandler.sendEmptyMessage(1);
                }
            }
        }

        ((RfidAdministrationActivity) getActivity()).acquireLock(this);
        // Covers a second delivery to this fragment, such as a reload after a clean-copy event, so
        // that two timers never send alive requests at once.
        if (aliveTimer != null) {
            aliveTimer.cancel();
        }
        aliveTimer = new Timer();

        TimerTask timerTask = new TimerTask() {

            // Counts failed alive requests in a row; any response that does not count as a failure
            // resets it to 0.
            int errors = 0;

            @Override
            public void run() {
                // The activity is taken before the request, which may end after the screen was left.
                final BaseHomeChargerActivity activity = getBaseActivity();
                // After detach the task sends nothing; it keeps being scheduled until releaseLock
                // cancels the timer.
                if (activity == null) {
                    return;
                }
                // Runs on the Timer's own thread, so this blocking request does not stall the UI.
                ConnectionResult result = sendRequest(WallboxConnectionState.Alive);

                // A failure counts only while the activity is resumed. A failure while it is
                // paused falls to the else branch and resets the count.
                if (result.responseCode != 200 && activity.isResumed) {
                    if (result.responseCode == 503) {
                        Log.i(TAG, "Backend Service unavailable... Return to Homescreen. ");
                        // A 503 stops the task and closes the activity at once, without waiting
                        // for repeated failures.
                        cancel();
                        activity.finish();
                    } else if (errors > 2) {
                        cancel();
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                activity.handleWallboxConnectionInterrupted();
                            }
                        });

                    } else {
                        errors++;
                    }
                } else {
                    errors = 0;
                }
            }
        };

        // First alive request is sent immediately, then every RFID_LIST_LOCK_INTERVAL ms at a
        // fixed rate.
        aliveTimer.scheduleAtFixedRate(timerTask, 0, RFID_LIST_LOCK_INTERVAL);

        // After a failed load this is null, so the popup hides its list-only items and the master
        // count is 0.
        listEntries = data;
        // Shows the full list and drops any filtered view; the SearchView keeps its text until the
        // user types again.
        mAdapter.changeData(data);

        SearchView searchView = (SearchView) getView().findViewById(R.id.rfid_list_search_view);
        ((BaseHomeChargerActivity) getActivity()).closeKeyboard(searchView.getWindowToken());
    }

    /**
     * Runs when loader 0 is destroyed, as the add and edit paths do before navigating. It empties
     * the adapter but leaves listEntries as it is.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<WhitelistEntry>> loader) {
        mAdapter.changeData(null);
        ((BaseHomeChargerActivity) getActivity()).stopProgressDialog();
    }

    /**
     * Items 1–4 act on the loaded list and appear only when it is non-empty. Item 5 appears only
     * when the local database holds stored entries.
     */
    public void showActionPopup(View anchor) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        popupMenu.inflate(R.menu.rfid_list);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.rfid_menu_item_1: {
                        // Delete mode is left through onClick, where any button press while in
                        // delete mode resets it.
                        refreshListInDeleteMode(true);
                        break;
                    }
                    case R.id.rfid_menu_item_2: {
                        // Confirmation before the activity removes every entry; the dialog cannot
                        // be dismissed by back or outside touch.
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setCancelable(false);
                        alert.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert));
                        alert.setTitle(R.string.RFIDList_DeleteAlert_Title);
                        alert.setMessage(R.string.RFIDList_DeleteAllEntriesAlert_Message)
                                .setPositiveButton(R.string.RFIDList_DeleteAllEntriesAlert_Confirm,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                ((RfidAdministrationActivity) getActivity())
                                                        .deleteAllRfidListEntries();
                                            }
                                        })
                                .setNegativeButton(R.string.RFIDList_DeleteAllEntriesAlert_Abort,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                        break;
                    }
                    case R.id.rfid_menu_item_3: {
                        getFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container, new RfidCopyWallboxListFragment(),
                                        RfidCopyWallboxListFragment.TAG)
                                .addToBackStack(RfidCopyWallboxListFragment.TAG)
                                .commit();
                        break;
                    }
                    case R.id.rfid_menu_item_4: {
                        WhitelistDao whitelistDao = new WhitelistDao(getActivity());
                        // Saves the current wallbox list through WhitelistDao; the item is hidden
                        // while the list is empty, so a null list is not passed from here.
                        whitelistDao.insert(listEntries, true);
                        break;
                    }
                    case R.id.rfid_menu_item_5: {
                        // With nothing on the wallbox, the local copy is restored at once;
                        // otherwise AddLocalEntriesDialog is shown first.
                        if (listEntries == null || listEntries.isEmpty()) {
                            addLocalEntries();
                        } else {
                            AddLocalEntriesDialog.showDialog(getFragmentManager());
                        }

                        break;
                    }
                    default: {
                        Log.e(TAG, "onClick(): not implemented!");
                    }
                }
                return true;
            }
        });

        // Visibility is worked out each time the popup opens, so it follows the latest load and
        // the latest local database state.
        boolean emptyList = listEntries == null || listEntries.isEmpty();
        popupMenu.getMenu().findItem(R.id.rfid_menu_item_1).setVisible(!emptyList);
        popupMenu.getMenu().findItem(R.id.rfid_menu_item_2).setVisible(!emptyList);
        popupMenu.getMenu().findItem(R.id.rfid_menu_item_3).setVisible(!emptyList);
        popupMenu.getMenu().findItem(R.id.rfid_menu_item_4).setVisible(!emptyList);
        WhitelistDao whitelistDao = new WhitelistDao(getActivity());
        boolean localEntries = whitelistDao.hasStoredEntries();
        popupMenu.getMenu().findItem(R.id.rfid_menu_item_5).setVisible(localEntries);
        popupMenu.show();
    }

    /**
     * In delete mode, a tap on the menu or add button only leaves delete mode and clears the
     * selection; the button's own action does not run.
     */
    @Override
    public void onClick(View v) {
        if (isDeleteMode) {
            refreshListInDeleteMode(false);
        } else {
            switch (v.getId()) {
                case R.id.rfid_list_btn_menu: {
                    showActionPopup(v);
                    break;
                }
                case R.id.rfid_list_btn_add: {

                    // At most two master cards are allowed, so with two masters already loaded a
                    // new entry may not be a master.
                    boolean allowMaster = getNumberOfMasterEntries() < 2;

                    // Destroying the loader makes onStart load the list again when this fragment
                    // returns from the back stack.
                    getLoaderManager().destroyLoader(0);

                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container,
                                    EditRfidWhitelistEntryFragment.newInstance(null, allowMaster),
                                    EditRfidWhitelistEntryFragment.TAG)
                            .addToBackStack(EditRfidWhitelistEntryFragment.TAG).commit();
                    break;
                }
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

        if (isDeleteMode) {
            View cb = view.findViewById(R.id.rfid_list_item_cb_delete);
            // performClick toggles the box, which fires onCheckedChanged and updates
            // entriesToDelete and the delete button.
            cb.performClick();
        } else {
            // Handles item click
            final Dialog contextDialog = new Dialog(getActivity());
            contextDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            contextDialog.setContentView(R.layout.dialog_rfid_list_entry_context_menu);

            final Button btnDeleteEntry = (Button) contextDialog
                    .findViewById(R.id.btn_rfid_list_context_menu_delete_entry);
            final Button btnEditEntry = (Button) contextDialog
                    .findViewById(R.id.btn_rfid_list_context_menu_edit_entry);
            final Button btnAuthorizeEntry = (Button) contextDialog
                    .findViewById(R.id.btn_rfid_list_context_menu_authorize_entry);
            final Button btnCancel = (Button) contextDialog
                    .findViewById(R.id.btn_rfid_list_context_menu_cancel);
            final LinearLayout llAuthorizeEntry = (LinearLayout) contextDialog
                    .findViewById(R.id.ll_rfid_list_context_menu_authorize_entry);

            // Whether the authorize row is visible is decided below from the charge state and the
            // entry's master flag.
            btnAuthorizeEntry.setEnabled(true);

            // Check the Charge State
            ChargeData chargeData = StateController.getInstance(false).getChargeData();
            // With no charge data, the state counts as Idle, so the authorize row stays visible.
            ChargeState state = ChargeState.Idle;

            if (chargeData != null) {
                state = chargeData.chgState;
            } else {
                Log.e(TAG, "onItemClick(): StateController has no ChargeData");
            }

            // Hide "Authorize" button while Charging or in StandbyConnect
            if (state == ChargeState.Charging || state == ChargeState.StandbyConnect) {
                llAuthorizeEntry.setVisibility(View.GONE);
            }

            String cellName = getString(R.string.RFIDEdit_Cell_RFID) + " ";
            // Taken from the adapter's current data, so position is the row's index in the
            // possibly filtered list.
            final WhitelistEntry entry = (WhitelistEntry) mAdapter.getItem(position);

            if (entry.master) {
                // Hide "Authorize" button for Master entries
                llAuthorizeEntry.setVisibility(View.GONE);

                // Masters are labelled by position: index 0 as Master1 and index 1 as Master2. A
                // master at any other index keeps the layout's default button texts.
                if (position == 0) {
                    btnDeleteEntry.setText(String.format(
                            getString(R.string.RFIDList_ActionSheet_Delete),
                            getString(R.string.RFIDList_Master1)));
                    btnEditEntry.setText(String.format(
                            getString(R.string.RFIDList_ActionSheet_Edit),
                            getString(R.string.RFIDList_Master1)));
                } else if (position == 1) {
                    btnDeleteEntry.setText(String.format(
                            getString(R.string.RFIDList_ActionSheet_Delete),
                            getString(R.string.RFIDList_Master2)));
                    btnEditEntry.setText(String.format(
                            getString(R.string.RFIDList_ActionSheet_Edit),
                            getString(R.string.RFIDList_Master2)));
                }

            } else {
                // Example: the row at index 4 is labelled 5, the same number getView shows in its
                // line-number column.
                btnDeleteEntry.setText(cellName
                        + String.format(getString(R.string.RFIDList_ActionSheet_Delete), position + 1));
                btnEditEntry.setText(cellName
                        + String.format(getString(R.string.RFIDList_ActionSheet_Edit), position + 1));
                btnAuthorizeEntry.setText(cellName
                        + String.format(getString(R.string.RFIDList_ActionSheet_Authorize),
                        position + 1));
            }

            // The button handlers below look the entry up again by position when pressed, so they
            // read the list view's data at that moment.
            final ListView listRfidWhitelist = (ListView) getView().findViewById(
                    R.id.lv_rfid_registered_cards);
            // Listener for context popup
            btnDeleteEntry.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    contextDialog.dismiss();

                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setCancelable(false);
                    alert.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert));
                    alert.setTitle(R.string.RFIDList_DeleteAlert_Title);
                    alert.setMessage(R.string.RFIDList_DeleteAlert_Message)
                            .setPositiveButton(R.string.RFIDList_DeleteAllEntriesAlert_Confirm,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            dialog.dismiss();

                                            // Get the item at the specific position
                                            WhitelistEntry entry = (WhitelistEntry) listRfidWhitelist
                                                    .getItemAtPosition(position);

                                            // Delete the right entry
                                            ((RfidAdministrationActivity) getActivity())
                                                    .deleteRfidListEntry(entry);
                                        }
                                    })
                            .setNegativeButton(R.string.RFIDList_DeleteAllEntriesAlert_Abort,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }
            });

            btnEditEntry.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    contextDialog.dismiss();

                    WhitelistEntry entry = (WhitelistEntry) listRfidWhitelist
                            .getItemAtPosition(position);

                    // An existing master may stay a master while it is edited, even when two
                    // masters are already loaded.
                    boolean allowMaster = getNumberOfMasterEntries() < 2 || entry.master;

                    // As on the add path, this forces a fresh load when the user comes back.
                    getLoaderManager().destroyLoader(0);

                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container,
                                    EditRfidWhitelistEntryFragment.newInstance(entry, allowMaster),
                                    EditRfidWhitelistEntryFragment.TAG)
                            .addToBackStack(EditRfidWhitelistEntryFragment.TAG).commit();
                }
            });

            // The authorize row is hidden for masters and while the charge state is Charging or
            // StandbyConnect, so this handler is only reachable for other entries.
            btnAuthorizeEntry.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    contextDialog.dismiss();
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setCancelable(false);
                    alert.setTitle(R.string.RFIDList_Authorize_Entry_Title);
                    alert.setMessage(R.string.RFIDList_Authorize_Entry_Message)
                            .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                    // Get the item at the specific position
                                    WhitelistEntry entry = (WhitelistEntry) listRfidWhitelist
                                            .getItemAtPosition(position);

                                    // Authorize the entry
                                    ((RfidAdministrationActivity) getActivity())
                                            .authorizeRfidCard(entry);
                                }
                            }).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }
            });

            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    contextDialog.dismiss();
                }
            });

            contextDialog.show();
        }

    }

    /**
     * Asks for confirmation, then passes the uids of all checked rows to the activity, which
     * performs the deletion.
     */
    public void onClickDeleteChoosenEntries() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setCancelable(false);
        alert.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert));
        alert.setTitle(R.string.RFIDList_DeleteAlert_Title);
        alert.setMessage(R.string.RFIDList_DeleteAlert_Message)
                .setPositiveButton(R.string.RFIDList_DeleteAllEntriesAlert_Confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();
                                // The keys are the uids. Their order follows the HashMap, not
                                // the list.
                                ArrayList<String> list = new ArrayList<>(entriesToDelete.keySet());

                                ((RfidAdministrationActivity) getActivity())
                                        .deleteMultipleRfidListEntries(list);

                            }
                        })
                .setNegativeButton(R.string.RFIDList_DeleteAllEntriesAlert_Abort,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Builds the whitelist URL from the controller's IP, port and pin, the activity's second pin
     * (empty once detached) and the given state, then runs a blocking GET. Every caller here runs
     * it off the main thread: the loader thread, an AsyncTask or the Timer thread.
     */
    private ConnectionResult sendRequest(WallboxConnectionState state) {
        String wallboxIp = StateController.getInstance(false).getWallboxIp();
        int wallboxPort = StateController.getInstance(false).getWallboxPort();
        String wallboxPin = StateController.getInstance(false).getWallboxPin();

        RfidAdministrationActivity activity = (RfidAdministrationActivity) getActivity();

        String wallboxPin2 = "";
        if (activity != null) {
            wallboxPin2 = activity.getPin2();
        }

        String url = DordatiaUri.getBaseUrl(wallboxIp, wallboxPort).concat(
                String.format(DordatiaUri.GET_WHITELIST_ENTRIES.getPath(), wallboxPin, wallboxPin2,
                        state));
        return NetworkConnection.execute(url, Method.GET,
                NetworkConnection.getJsonHeaders(), null);
    }

    /**
     * Stores the query for the name/uid toggle and filters on every keystroke. Returning false
     * keeps the SearchView's default handling.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        this.searchQuery = newText;

        mAdapter.getFilter().filter(searchQuery);

        return false;
    }

    /**
     * Nothing to do on submit, because filtering already happened as the text changed.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * data is what the list shows: the full list set by changeData, or the result the filter last
     * published. The filter itself always works from listEntries, never from data.
     */
    private class WhitelistEntriesAdapter extends BaseAdapter implements Filterable {
        /**
         * Starts empty so getCount returns 0 before the first load.
         */
        private List<WhitelistEntry> data = Collections.emptyList();
        private Filter mFilter;
        private LayoutInflater inflater;

        /**
         * true filters on the entry name and false on the uid; the search toggle sets the inverse
         * of its checked state.
         */
        private boolean filterByName = true;

        public WhitelistEntriesAdapter() {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setFilterBy(boolean filterByName) {
            this.filterByName = filterByName;
            // Dropping the cached filter makes the next getFilter call build a new one.
            mFilter = null;
        }

        public void changeData(List<WhitelistEntry> data) {
            // Null is replaced by an empty list, so getItem and getView never read from a null
            // list after this call.
            this.data = data != null ? data : Collections.<WhitelistEntry>emptyList();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data != null ? data.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so ids change when the list is filtered.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            // A recycled row is reused as is; every field below is set again for the new entry.
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_rfid_card, viewGroup, false);
            }
            WhitelistEntry entry = data.get(position);

            //Elements auf Layout
            CheckBox cb = (CheckBox) view.findViewById(R.id.rfid_list_item_cb_delete);
            TextView txtLinenumber = (TextView) view.findViewById(R.id.rfid_list_item_txt_linenumber);
            TextView txtName = (TextView) view.findViewById(R.id.rfid_list_item_txt_rfid_name);
            TextView txtUid = (TextView) view.findViewById(R.id.rfid_list_item_txt_rfid_uid);


            //Checkbox anzeige steuern
            if (isDeleteMode) {
                cb.setVisibility(View.VISIBLE);
                // The tag holds this row's uid and is set before setChecked. If the recycled view
                // still has the listener attached, it fires for this row's own key with the value
                // already stored, which leaves the map unchanged.
                cb.setTag(entry.uid);
                cb.setChecked(entriesToDelete.containsKey(cb.getTag()) ? true : false);
                cb.setOnCheckedChangeListener(RfidListFragment.this);
            } else {
                // Hidden boxes cannot be tapped, so the listener left on a recycled box does not
                // change the selection here.
                cb.setVisibility(View.GONE);
            }

            //Positionsnummer
            if (entry.master) {
                // A master at index 0 is labelled Master1 and a master at any other index Master2.
                // Other rows show their 1-based position, for example index 2 shows 3.
                if (position == 0) {
                    txtLinenumber.setText(getString(R.string.RFIDList_Master1));
                } else {
                    txtLinenumber.setText(getString(R.string.RFIDList_Master2));
                }
            } else {
                txtLinenumber.setText(String.valueOf(position + 1));
            }

            //Name , Utf8 Kompatibilität
            try {
                // Encodes the name with the platform default charset and decodes the bytes as
                // UTF-8. If UTF-8 is not supported, the name is shown unchanged.
                txtName.setText(new String(entry.name.getBytes(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                txtName.setText(entry.name);
            }

            //RFID/UID
            if (entry.uid != null) {
                // The uid is inserted into the formatted RFID label string.
                txtUid.setText(getString(R.string.WallboxSettings_ViewChargeRecords_RFID,
                        entry.uid));
            }

            return view;
        }

        @Override
        public android.widget.Filter getFilter() {
            // Built lazily and cached until setFilterBy clears it.
            if (mFilter == null) {
                mFilter = new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence prefix) {
                        FilterResults results = new FilterResults();

                        ArrayList<WhitelistEntry> values;
                        synchronized (RfidListFragment.this.mLock) {
                            if (listEntries != null) {
                                values = new ArrayList<>(listEntries);
                            } else {
                                values = new ArrayList<>();
                            }
                        }

                        // An empty or null query publishes the whole list again.
                        if (prefix == null || prefix.length() == 0) {

                            results.values = values;
                            results.count = values.size();
                        } else {
                            // Matches anywhere in the value and ignores case; for example "ab"
                            // matches the name "Garage Abc".
                            String prefixString = prefix.toString().toLowerCase();

                            List<WhitelistEntry> filtered = new ArrayList();
                            for (WhitelistEntry entry : values) {
                                String value = (filterByName ? entry.name.toLowerCase() : entry.uid.toLowerCase());

                                if (value.contains(prefixString)) {
                                    filtered.add(entry);
                                }
                            }

                            results.values = filtered;
                            results.count = filtered.size();
                        }

                        return results;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        // Runs on the UI thread. With zero matches the data set is reported
                        // invalid, and the list view shows its empty view.
                        data = (List<WhitelistEntry>) results.values;
                        if (results.count > 0) {
                            notifyDataSetChanged();
                        } else {
                            notifyDataSetInvalidated();
                        }
                    }
                };
            }

            return mFilter;
        }
    }

    /**
     * Returns the fragment's own list object, or null before a load or after a failed one.
     */
    public ArrayList<WhitelistEntry> getWhitelistEntries() {
        return listEntries;
    }

    /**
     * Counts masters in the full loaded list, not the filtered view; the add and edit paths
     * compare the result with 2.
     */
    private int getNumberOfMasterEntries() {
        int numberOfMasterEntries = 0;
        if (listEntries != null) {
            for (WhitelistEntry entry : listEntries) {
                if (entry.master) {
                    numberOfMasterEntries++;
                }
            }
        }

        return numberOfMasterEntries;
    }

    /**
     * The checkbox tag holds the row's uid. Checking adds it and unchecking removes it, so rows
     * sharing a uid share one key. The delete button is enabled only while at least one uid is
     * selected.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            entriesToDelete.put((String) compoundButton.getTag(), true);

        } else {
            entriesToDelete.remove(compoundButton.getTag());
        }
        deleteButton.setEnabled(entriesToDelete.size() > 0);
    }

    public void addLocalEntries() {
        // The progress dialog is closed by onLoadFinished once the service's event has triggered a
        // reload.
        getBaseActivity().startProgressDialog(null, getString(R.string.ProgressHUD_LoadingEntries_Reduced));
        RfidIntentService.startCleanCopy(getActivity(), StateController.getInstance(false).getWallbox(), ((RfidAdministrationActivity) getActivity()).getPin2());
    }

    /**
     * EventBus delivers this on the main thread. Any message published by RfidIntentService,
     * whatever its action, restarts the load.
     */
    public void onEventMainThread(Message message) {
        if (message.getPublisher().equals(RfidIntentService.class.getSimpleName())) {
            // restartLoader replaces the old loader, and forceLoad starts it; its open loop first
            // cancels the alive timer and then reopens the session.
            getLoaderManager().restartLoader(0, null, this).forceLoad();
            // A failed copy is told as a failed transfer; the reload shows what the wallbox holds.
            if (RfidIntentService.EVENT_CLEAN_COPY_FAILED.equals(message.getAction())) {
                mHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Static, holding the fragment only through a weak reference, so a queued message does not
     * keep the fragment alive.
     */
    static class RfidListHandler extends Handler {
        private final WeakReference<RfidListFragment> mFragment;

        RfidListHandler(RfidListFragment fragment) {
            mFragment = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            RfidListFragment fragment = mFragment.get();
            int messageString;
            // what 0 comes from a 503 load result; 1 and any other value select the
            // transfer-failed text.
            switch (msg.what) {
                case 0: {
                    messageString = R.string.AlertView_List_Locked_Message;
                    break;
                }

                case 1:
                default: {
                    messageString = R.string.TransferFailed;
                    break;
                }
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(fragment.getActivity());
            // The error dialog can only be closed with its single OK button.
            alert.setCancelable(false);
            alert.setTitle(R.string.AlertView_Error_Title)
                    .setMessage(messageString)
                    .setNeutralButton(R.string.AlertView_OK_Button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });


            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }


}
