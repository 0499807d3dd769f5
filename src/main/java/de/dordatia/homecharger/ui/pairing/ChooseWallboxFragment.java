/*
 * Shows the stored wallboxes in a list, keeps their reachability current, and opens either the
 * home screen or an offline screen for the chosen one. onStart loads the entries from the database
 * into mWallboxes and schedules one repeating ping per entry on a shared thread pool. It also
 * starts a timer that asks SSDPService for a multicast update every 20 seconds, unless a discovery
 * is already running. onStop cancels both, so each start/stop pair leaves no tasks behind. Each
 * ping stores the device's answer in its WallBoxItem, syncs the name between device and database,
 * and posts a message to a main-thread handler, which re-sorts the list so reachable boxes come
 * first under section headers.
 */
package de.dordatia.homecharger.ui.pairing;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import de.dordatia.homecharger.PreferencesManager;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.db.dao.WallboxDao.Entity;
import de.dordatia.homecharger.enums.ApplicationStates;
import de.dordatia.homecharger.json.dto.GeneralConfiguration;
import de.dordatia.homecharger.json.dto.GeneralConfigurationChange;
import de.dordatia.homecharger.pairing.DevInfoResponse;
import de.dordatia.homecharger.pairing.PairingResult;
import de.dordatia.homecharger.pairing.PairingUtils;
import de.dordatia.homecharger.pairing.SSDPConstants;
import de.dordatia.homecharger.pairing.SSDPService;
import de.dordatia.homecharger.pairing.SerialNumberComparator;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.SplashScreenActivity;
import de.dordatia.homecharger.ui.homescreen.HomeScreenActivity;
import de.dordatia.homecharger.ui.homescreen.HomeScreenFragment;
import de.dordatia.homecharger.ui.settings.UserManualFragment;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This fragment allows to choose between different wallboxes.
 * @see de.dordatia.homecharger.ui.homescreen.HomeScreenActivity
 *
 */
public class ChooseWallboxFragment extends BaseHomeChargerFragment implements AdapterView.OnItemClickListener {

    // Logging.
    public static final String TAG = ChooseWallboxFragment.class.getSimpleName();
    
    // Interval to ping all stored wallboxes at. In seconds.
    private static final int    PING_INTERVAL_SEC = 5;
    
    // Field to get last configured wallbox.
    private long lastUsedWallboxDatabaseId;
    
    /**
     * Holds the entries shown in the list. The adapter keeps this same list object as its data, so
     * sorting in the adapter reorders this list too. Clearing it makes the next loadWallboxes
     * reload every row from the database.
     */
    private final List<WallBoxItem> mWallboxes = new ArrayList<WallBoxItem>();

    private WallboxDao mWallboxDao;
    private WallboxAdapter mAdapter;
    /**
     * Created by each loadWallboxes call, then cancelled and set to null in onStop. onStop
     * therefore relies on onStart having run loadWallboxes first.
     */
    private Timer multicastSearchTimer;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mWallboxDao = new WallboxDao(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_startscreen_choose_wallbox, container, false);
    
        if(getResources().getDisplayMetrics().heightPixels <= HomeScreenFragment.THRESHOLD_HEIGHT_Q10) {
            // Hide product picture on small screens.
            ImageView ivWallboxProduct = (ImageView) rootView.findViewById(R.id.startscreen_wallbox_recognized_iv_productpic);
            ivWallboxProduct.setVisibility(View.GONE);
        }

        // Reset the state controller.
        StateController.resetStateController();
        
        // The adapter's constructor calls getActivity(), so it is built here while the fragment is
        // attached. It stays empty until loadWallboxes hands it the list.
        mAdapter = new WallboxAdapter();

        // Prepare and display dynamic wallbox list and assign control item listener.
        ListView listView = (ListView)rootView.findViewById(android.R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits PairingResult delivery to the
        // span between those two callbacks.
        EventBus.getDefault().register(this);
        // Runs on every start, so returning from another screen reloads or refreshes the entries
        // and restarts the pings and the discovery timer that onStop cancelled.
        loadWallboxes();
    }
    
    /**
     * Delivered on the main thread. Only a finished update run re-reads the stored wallboxes;
     * other codes are ignored.
     */
    public void onEventMainThread(PairingResult result) {
        if (result.resultCode == SSDPService.COMMAND_WALLBOX_UPDATE_FINISHED) {
            updateWallboxes();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Stops the five-second pings and the 20-second discovery timer started by loadWallboxes.
        // The next onStart creates a new timer.
        cancelAllPings();
        multicastSearchTimer.cancel();
        multicastSearchTimer = null;
    }

    private void cancelAllPings() {
    
        for (ScheduledFuture<?> t : pingThreads) {
            // cancel(true) also interrupts a ping that is running at this moment. The list is then
            // emptied so later calls only see futures started afterwards.
            t.cancel(true);
        }
        
        pingThreads.clear();
    }

    private void updateWallboxes() {
        
        // Holds the lock on mWallboxes while each entity is refreshed in place from its database
        // row. The item objects stay the same, so list order and each item's devInfo are kept, and
        // the adapter only redraws.
        synchronized (mWallboxes) {
            
            for (WallBoxItem item : mWallboxes) {
                mWallboxDao.refresh(item.entity.getId(), item.entity);
            }
        }
        
        mAdapter.notifyDataSetChanged();
        
    }
    
    private void loadWallboxes() {

        // An empty list means a first load, or a list cleared by the add or delete-all menu item.
        // All rows are then read ordered by name, and each starts with devInfo null, so it shows
        // as not reachable until its first ping answers.
        if (mWallboxes.size() == 0) {
            
            Cursor c = mWallboxDao.loadAllOrderByName();
            
            if (c.moveToFirst()) {
                
                do {
                    
                    // The row id is set on the new Entity before refreshContainer fills its other
                    // fields from the current cursor row.
                    long dbId = c.getLong(c.getColumnIndex(BaseColumns._ID));
                    Entity wallbox = new Entity();
                    wallbox.setId(dbId);
                    
                    mWallboxDao.refreshContainer(wallbox, c);
                    mWallboxes.add(new WallBoxItem(wallbox, null));
                    
                } while(c.moveToNext());
                
            }
            
            c.close();
            
        }
        else {
            
            List<WallBoxItem> toRemove = new ArrayList<WallBoxItem>();
            
            for (WallBoxItem item : mWallboxes) {
                
                // Otherwise the existing entities are refreshed from the database, and an entry
                // whose refresh returns false is collected for removal.
                boolean isUpdated = mWallboxDao.refresh(item.entity.getId(), item.entity);
                
                if (isUpdated == false) {
                    toRemove.add(item);
                }
                
            }
            
            // Removal happens after the loop because removing from the list inside the for-each
            // would throw a ConcurrentModificationException.
            mWallboxes.removeAll(toRemove);
            
        }
        
        // Read before the adapter gets the data, so getView can mark the last used wallbox with
        // the small arrow.
        lastUsedWallboxDatabaseId = PreferencesManager.getInstance().getLastUsedWallboxDatabaseId();
        
        mAdapter.changeData(mWallboxes);
        
        // Each entry gets its own repeating ping, including entries kept from an earlier start
        // whose old pings onStop cancelled.
        for (WallBoxItem wallbox : mWallboxes) {
            startNewPingTask(wallbox);
        }
        
        multicastSearchTimer = new Timer();
        // The task runs on the Timer's own thread, first at once (delay 0) and then every 20000
        // ms. It skips the request while SSDPService.discoveryInProgress is true, so requests do
        // not pile up during a running discovery.
        multicastSearchTimer.scheduleAtFixedRate(new TimerTask() {
            
            public void run() {
                
                if (SSDPService.discoveryInProgress == false) {
                    // Multicast to discover wallboxes every 20 seconds.
                    Intent requestMulticast = new Intent(getActivity(), SSDPService.class);
                    requestMulticast.putExtra(SSDPConstants.KEY_SSDPSERVICE_ACTION_TYPE, SSDPConstants.TYPE_MULTICAST_UPDATE);
                    getActivity().startService(requestMulticast);
                }
                
            }
        }, 0, 20000L);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clear tab-bar menu.
        menu.clear();

        // Inflate the menu; menu items will be added to the action bar.
        inflater.inflate(R.menu.choose_wallbox, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        switch (item.getItemId()) {
        case R.id.item_menu_startscreen_choosewallbox_add_wallbox:
            // Clearing the list makes the next loadWallboxes take the first-load path and read all
            // rows from the database, so any wallbox stored meanwhile appears.
            mWallboxes.clear();
            ((BaseHomeChargerActivity)getActivity()).onClickSearchWallbox(null);
            return true;
            
        case R.id.item_menu_startscreen_choosewallbox_delete_all_wallboxes:
            deleteAllWallboxes();
            return true;
          
        case R.id.item_menu_startscreen_choosewallbox_userguide:
            // The user manual fragment is added with only a tag, without replacing this fragment
            // and without a back-stack entry.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(new UserManualFragment(), UserManualFragment.TAG);
            ft.commit();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Displays a dialog in order to delete all saved wallboxes and to start
     * the pairing again.
     */
    private void deleteAllWallboxes() {

        // Setup an alert view.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Define the view behavior.
        builder.setCancelable(false);
        // Add a localized message.
        builder.setTitle(getText(R.string.AlertView_DeleteAllWallboxes_Title));
        builder.setMessage(getText(R.string.AlertView_DeleteAllWallboxes_Message));
        // Add a localized YES-button and define its behavior.
        builder.setPositiveButton(getText(R.string.AlertView_Yes_Button), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                
                WallboxDao wbDao = new WallboxDao(getActivity());
                int numDeletedWallboxes = wbDao.deleteAll();
                
                // Only when at least one row was deleted does it clear the list, switch on the
                // navigation hint for the home screen and restart the pairing flow with the start
                // screen. Zero deleted rows only logs a warning and leaves the list unchanged.
                if (numDeletedWallboxes > 0) {
                    mWallboxes.clear();
                    PreferencesManager.getInstance().activateNaviHintOnHomeScreen();
                    ((BaseHomeChargerActivity)getActivity()).startPairingActivity(SplashScreenActivity.FLAG_EXTRA_SHOW_START_SCREEN, true);
                }
                else {
                    Log.w(TAG, "deleteWallbox::onClick(): unable to delete wallboxes");
                }
            }
        });
        
        // Add a localized NO-button and define its behavior.
        builder.setNegativeButton(getText(R.string.AlertView_No_Button), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Show this message.
        builder.show();
    }

    public void onItemClick(final AdapterView<?> adapterView, View v, int position, long rowId) {
    
        // The list is disabled for 1000 ms so a quick second tap cannot start a second navigation.
        // The delayed runnable re-enables it on the UI thread.
        adapterView.setEnabled(false);
        adapterView.postDelayed(new Runnable() {
            
            public void run() {
                adapterView.setEnabled(true);
            }
        }, 1000);
        
        // getItemId returns the position, so the database id is taken from the item's entity
        // rather than from rowId.
        WallBoxItem item = (WallBoxItem)adapterView.getAdapter().getItem(position);
        // devInfo is null until a ping has answered, and again after a failed ping or an answer
        // from a different device. Such entries open the offline screen with the application state
        // set to error.
        long databaseId = item.entity.getId();
    
        // If the wallbox is offline open WallboxOfflineFragment
        if (item.devInfo == null) {
            // set application state to error
            StateController.getInstance(false).setCurrentState(ApplicationStates.error);
    
            // launch WallboxOfflineFragment
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, WallboxOfflineFragment.newInstance(databaseId), WallboxOfflineFragment.TAG)
                    .addToBackStack(WallboxOfflineFragment.TAG)
                    .commit();
        }
        else {
            // A reachable wallbox becomes the last used one, so it gets the small arrow next time.
            // The state controller's wallbox is cleared before the home screen starts.
            PreferencesManager.getInstance().setLastUsedWallboxDatabaseId(databaseId);
            
            // Initialize state controller for reuse.
            StateController.getInstance(false).setWallbox(null);
            
            // Start the home screen.
            ((WallboxPairingActivity)this.getActivity()).startHomeScreenActivity(false);
        }
    }

    /**
     * Reachable boxes show the name the device reported, and unreachable ones fall back to the
     * stored name. A successful ping makes the two equal.
     */
    private String getDevName(WallBoxItem wallbox) {
        
        String name;
        
        if (wallbox.devInfo == null) {
            name = wallbox.entity.name;
        }
        else {
            name = wallbox.devInfo.devName;
        }
        
        return name;
    }

    
    /**
     * Adapter over the WallBoxItem list that draws a section header above the first row and above
     * the first unreachable row that follows a reachable one. mCellStates caches, per position,
     * whether that header is shown.
     */
    private class WallboxAdapter extends BaseAdapter {

        private static final int STATE_UNKNOWN = 0;
        private static final int STATE_SECTIONED_CELL = 1;
        private static final int STATE_REGULAR_CELL = 2;
        
        /**
         * A raw List so that Collections.sort works through WallBoxItem's compareTo. It starts as
         * an empty list, so getCount is 0 until changeData.
         */
        private List data = Collections.emptyList();
        
        private LayoutInflater inflater;
        private int[] mCellStates;

        public WallboxAdapter() {
            inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mCellStates = new int[data.size()];
        }
        
        public void changeData(List<WallBoxItem> data) {
            if (data != null) {
                this.data = data;
            }
            else {
                this.data = Collections.emptyList();
            }
            
            // The header cache is rebuilt at the new size. Every slot starts at STATE_UNKNOWN (0),
            // so getView computes each position afresh.
            mCellStates = new int[this.data.size()];
            
            notifyDataSetChanged();
        }
        
        public void sortData() {
            // Sorts the shared list in place, reachable entries first and then by name. It resets
            // the header cache because positions now hold other items. Called on the main thread
            // through mMessageHandler.
            Collections.sort(data);
            mCellStates = new int[data.size()];
            notifyDataSetChanged();
        }
        
        public int getCount() {
            return data.size();
        }

        public Object getItem(int position) {
            return data.get(position);
        }

        public long getItemId(int position) {
            // Returns the position, not a database id, so onItemClick reads the id from the item.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            
            View localconvertView = convertView;
            
            if (localconvertView == null) {
                // A passed-in convertView is reused, so every varying property (text, color, check
                // mark, header visibility) is set on each call.
                localconvertView = inflater.inflate(R.layout.wallbox_list_item, parent, false);
            }
            
            WallBoxItem wallbox = (WallBoxItem) data.get(position);

            // Item Text
            CheckedTextView textView = (CheckedTextView) localconvertView.findViewById(android.R.id.text1);
            textView.setText(getDevName(wallbox));
            // The color comes from GeneralConfiguration.getStateColor with this item's devInfo,
            // which is null for an unreachable box.
            textView.setTextColor(getResources().getColor(GeneralConfiguration.getStateColor(wallbox.devInfo)));
            
            if(wallbox.entity.getId() == lastUsedWallboxDatabaseId) {
                textView.setCheckMarkDrawable(R.drawable.arrow_small);
            }
            else {
                textView.setCheckMarkDrawable(R.drawable.arrow_list);
            }

            // Section header with state: reachable / not reachable
            TextView separatorView = (TextView) localconvertView.findViewById(R.id.separator);
            // The header text follows this row's own reachability, so a header over the first row
            // shows the not-reachable text when that box has not answered.
            separatorView.setText((wallbox.devInfo != null) ? R.string.SelectWallbox_DeviceReachable : R.string.SelectWallbox_DeviceNotReachable);
            
            boolean drawSection;
            
            switch(mCellStates[position]) {
            
            case STATE_UNKNOWN:
                // Example: for [A reachable, B reachable, C unreachable], position 0 gets a
                // header, 1 none, and 2 a header because the row before it is reachable and this
                // one is not. An unreachable row followed by a reachable one gets no header, which
                // the sort order never produces.
                drawSection = (position == 0)
                        || (((WallBoxItem)data.get(position - 1)).devInfo != null
                            && wallbox.devInfo == null);
                
                // The result is cached so later calls for this position skip the neighbour check
                // until changeData or sortData clears the cache.
                mCellStates[position] = drawSection ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
                break;
            case STATE_SECTIONED_CELL:
                drawSection = true;
                break;
            case STATE_REGULAR_CELL:
                drawSection = false;
                break;
            default:
                drawSection = false;
            }
            
            if (drawSection) {
                separatorView.setVisibility(View.VISIBLE);
            }
            else {
                separatorView.setVisibility(View.GONE);
            }
            
            return localconvertView;
        }
    }

    /**
     * Static, so every instance of this fragment shares one list of futures, and cancelAllPings in
     * any instance cancels all of them.
     */
    private static List<ScheduledFuture<?>> pingThreads = new ArrayList<ScheduledFuture<?>>();
    /**
     * Static pool of 16 threads shared by all instances. With more wallboxes than threads, some
     * pings wait for a free thread.
     */
    private static final ScheduledExecutorService pingScheduler = Executors.newScheduledThreadPool(16);

    /**
     * Bound to the main looper because ping tasks run on pool threads and must not touch the
     * adapter. A MSG_WB_LIST_UPDATE message re-sorts and redraws the list, and any other message
     * is ignored.
     */
    private final Handler mMessageHandler = new Handler(Looper.getMainLooper()) {

        public void handleMessage(Message msg) {
            
            if (msg == null) {
                return;
            }
            
            switch (msg.what) {
            
            case MSG_WB_LIST_UPDATE:
                
                mAdapter.sortData();
                
                break;
                
            default:
                
            }
        }
        
    };
    
    private static final int MSG_WB_LIST_UPDATE = 1;
    
    private void startNewPingTask(final WallBoxItem wallbox) {
        
        // A null item is skipped and gets no ping.
        if (wallbox == null) {
            return;
        }
        
        Runnable r = new Runnable() {
            
            public void run() {
                
                // Runs on a pool thread every PING_INTERVAL_SEC seconds. The answer is kept only
                // if it has devInfo and SerialNumberComparator says it describes the same wallbox
                // as the stored entity. Any other answer marks the entry unreachable.
                DevInfoResponse response = PairingUtils.requestDevInfo(wallbox.entity.ip, wallbox.entity.pin);
                
                if(response.devInfo != null && SerialNumberComparator.describesSameWallbox(response.devInfo, wallbox.entity)) {
                    wallbox.devInfo = response.devInfo;
                }
                else {
                    wallbox.devInfo = null;
                }
                
                if (wallbox.devInfo != null) {
                
                    // A locally changed name is sent to the device with only the name set in the
                    // change object; the other seven arguments are null. The flag is cleared only
                    // on HTTP 200, so a failed post is retried on the next ping five seconds
                    // later, while the list shows the local name either way. Without a local
                    // change, the device's name overwrites the stored one.
                    if (wallbox.entity.nameChanged) {
                        
                        GeneralConfigurationChange dto = new GeneralConfigurationChange(wallbox.entity.name, null, null, null, null, null, null, null);
                        
                        if (PairingUtils.postDeviceInfo(wallbox.entity.ip, wallbox.entity.pin, dto) == HttpURLConnection.HTTP_OK) {
                            wallbox.entity.nameChanged = false;
                        }
                        
                        wallbox.devInfo.devName = wallbox.entity.name;
                        
                    }
                    else {
                        wallbox.entity.name = wallbox.devInfo.devName;
                    }
        
                    // The entity is written to the database only when the device answered.
                    mWallboxDao.update(wallbox.entity.getId(), wallbox.entity);
                    
                }
                
                // Sent after every ping, reachable or not, so the main thread re-sorts and entries
                // move between the reachable and not-reachable sections.
                Message msg = Message.obtain();
                msg.what = MSG_WB_LIST_UPDATE;
                mMessageHandler.sendMessage(msg);
                
            }
            
        };
        
        // First run at once, then every PING_INTERVAL_SEC (5) seconds until the future is
        // cancelled. The future is kept so cancelAllPings can stop it.
        ScheduledFuture<?> t = pingScheduler.scheduleAtFixedRate(r, 0, PING_INTERVAL_SEC, TimeUnit.SECONDS);
        pingThreads.add(t);
        
    }
    
    /**
     * List entry that pairs the stored Entity with the last devInfo a ping accepted; null devInfo
     * means not reachable. Ping threads write both fields while the main thread reads them.
     */
    public static class WallBoxItem implements Comparable<WallBoxItem>{
        
        public Entity entity;
        public GeneralConfiguration devInfo;
        
        public WallBoxItem(Entity wallbox, GeneralConfiguration devInfo) {
            this.entity     = wallbox;
            this.devInfo    = devInfo;
        }

        /**
         * Reachable items sort before unreachable ones, and items in the same group sort by stored
         * name. Example: reachable "Garage" vs unreachable "Carport" gives a true XOR with item1
         * reachable, so -1 and Garage comes first. Two reachable items compare "Carport" before
         * "Garage" by the case-sensitive String.compareTo.
         */
        public int compareTo(WallBoxItem other) {
            
            int value;
            
            boolean item1Unreachable  = (devInfo == null);
            boolean item2Unreachable  = (other.devInfo == null);
            
            boolean onlineDiscrepancy = item1Unreachable ^ item2Unreachable;
            
            if (onlineDiscrepancy) {
                value = !item1Unreachable ? -1 : 1;
            }
            else {
                value = entity.name.compareTo(other.entity.name);
            }
            
            return value;
        }
        
    }
}
