/*
 * Lets the user pick other paired wallboxes and copies the RFID whitelist held by RfidListFragment
 * onto each chosen one, one after another. A background loader lists the paired wallboxes other
 * than the current one and asks each for its device info, keeping only those that report
 * authorization. Tapping a row toggles its list position in wallboxPositionsToCopy. The copy
 * button turns those positions into copyWBQueue and starts the first copy. Each copy asks for PIN2
 * and runs a CopyWhiteListTask, whose onPostExecute takes the next wallbox from the queue, so
 * copyWBQueue and rfidWhitelist are shared across the whole chain.
 */
package de.dordatia.homecharger.ui.rfid;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.enums.WallboxConnectionState;
import de.dordatia.homecharger.json.dto.GeneralConfiguration;
import de.dordatia.homecharger.json.dto.WhitelistEntry;
import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkConnection;
import de.dordatia.homecharger.pairing.DevInfoResponse;
import de.dordatia.homecharger.pairing.PairingUtils;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.dialog.OneButtonDialog;
import de.dordatia.homecharger.ui.pairing.ChooseWallboxFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RfidCopyWallboxListFragment extends BaseHomeChargerFragment implements LoaderManager.LoaderCallbacks<ArrayList<ChooseWallboxFragment.WallBoxItem>>
{
	public static final String TAG = RfidCopyWallboxListFragment.class.getSimpleName();
	
	private WallboxAdapter mAdapter;
	
	private Button mCopyButton;
	
	/**
	 * Keys are list positions of chosen rows; the value is only ever true, so membership alone
	 * marks a row as chosen, and getView reads it to restore the checkbox.
	 */
	private Map<Integer, Boolean> wallboxPositionsToCopy = new HashMap<Integer, Boolean>();
	
	/**
	 * Set when the copy starts and reused for every wallbox in the queue, so all targets receive
	 * the same entries.
	 */
	private ArrayList<WhitelistEntry> rfidWhitelist;
	
	/**
	 * Holds the wallboxes still to be copied; each successful task polls the next one, and the
	 * chain ends when poll returns null.
	 */
	private ConcurrentLinkedQueue<WallboxDao.Entity> copyWBQueue;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Called again in onViewCreated; onCreateOptionsMenu then clears the menu, so this screen
        // shows no options.
        setHasOptionsMenu(true);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_rfid_choose_wallbox, container, false);

        mCopyButton = (Button) v.findViewById(R.id.rfid_list_btn_copy_entries);
        mCopyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                onClickCopyEntriesToNewWallbox();
			}
		});

		// AsyncTaskLoader does not begin loading on start by itself, so forceLoad is needed to run
		// loadInBackground.
		getLoaderManager().initLoader(0, null, this).forceLoad();
		
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setHasOptionsMenu(true);
		// The adapter is created here, right after onCreateView returns, so it exists before the
		// background load delivers its result to onLoadFinished.
		mAdapter = new WallboxAdapter();

		ListView list = (ListView) view.findViewById(android.R.id.list);
		list.setAdapter(mAdapter);
		
		list.setEmptyView(view.findViewById(android.R.id.empty));

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Log.d(TAG, "onItemClick() position=" + position);
				CheckBox cb = (CheckBox) view.findViewById(R.id.rfid_list_item_wallbox_cb_choose);
				cb.toggle();
				
				// Mirrors the toggled checkbox in the map and keeps the copy button enabled while
				// at least one row is chosen; for example, checking rows 0 and 2 gives size 2,
				// unchecking 2 leaves size 1 and the button on, and unchecking 0 gives size 0 and
				// disables it.
				if(cb.isChecked())
				{
					wallboxPositionsToCopy.put(position, true);
					mCopyButton.setEnabled(true);
				}
				else
				{
					wallboxPositionsToCopy.remove(position);
					if(wallboxPositionsToCopy.size() == 0)
					{
                        mCopyButton.setEnabled(false);
					}
				}
			}
		});
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Removes items added by the activity or other fragments, so no options appear while
		// picking targets.
		menu.clear();
	}

    @Override
    public void onStart()
    {
        super.onStart();
        onStateChange();
    }

    @Override
    public void onStateChange()
    {
        super.onStateChange();
        showWallboxSubtitleFragmentHeader(getString(R.string.RFIDList_Popover_CopyAllEntries));
    }

    public void onClickCopyEntriesToNewWallbox()
    {
        // Needs RfidListFragment to be registered under its tag in the same fragment manager,
        // since the entries to copy are read from it.
        RfidListFragment fragment = (RfidListFragment) getFragmentManager().findFragmentByTag(RfidListFragment.TAG);
        rfidWhitelist = fragment.getWhitelistEntries();

        // The queue follows the HashMap key order, not the order of the rows on screen.
        Set<Integer> wallBoxItemIds = wallboxPositionsToCopy.keySet();
        copyWBQueue = new ConcurrentLinkedQueue<WallboxDao.Entity>();
        for (Integer positionItemID : wallBoxItemIds)
        {
            WallboxDao.Entity entity = mAdapter.getItem(positionItemID).entity;
            copyWBQueue.add(entity);
        }

        // Only the first wallbox is started here; the rest are polled one at a time in
        // CopyWhiteListTask.onPostExecute after each success.
        copyToWallbox(copyWBQueue.poll(), rfidWhitelist);
    }

    /****************************************************
    *
    *
    *
    * BEGIN LOADER
    *
    *
    *
    */
	
	@Override
	public Loader<ArrayList<ChooseWallboxFragment.WallBoxItem>> onCreateLoader(int id, Bundle args)
	{
		/*
		 * Loads the paired wallboxes except the current one and keeps
		 * only those whose device info reports authorization
		 */
		return new AsyncTaskLoader<ArrayList<ChooseWallboxFragment.WallBoxItem>>(getActivity())
		{
			@Override
			public ArrayList<ChooseWallboxFragment.WallBoxItem> loadInBackground()
			{
				WallboxDao.Entity currentWallbox = StateController.getInstance(false).getWallbox();
				ArrayList<ChooseWallboxFragment.WallBoxItem> wallBoxItemArray = new ArrayList<ChooseWallboxFragment.WallBoxItem>();
				
				ChooseWallboxFragment.WallBoxItem wallBoxItem = null;
				DevInfoResponse devResponse = null;
				WallboxDao wallboxDao = new WallboxDao(getContext());
				WallboxDao.Entity wallboxDb = null;
				// Rows come ordered by name; each one is turned into a fresh entity that
				// refreshContainer fills from the cursor.
				Cursor cursor = wallboxDao.loadAllOrderByName();
				
				while (cursor.moveToNext())
				{
					wallboxDb = new WallboxDao.Entity();
					long pairedWallboxId = cursor.getLong(cursor.getColumnIndex("_id"));
					wallboxDb.setId(pairedWallboxId);
					wallboxDao.refreshContainer(wallboxDb, cursor);
					
					// Skips the wallbox the app is currently working with, since it is the source
					// of the entries; the uuid match ignores case.
					if(currentWallbox.uuid.equalsIgnoreCase(wallboxDb.uuid))
					{
						continue;
					}
					
					// One device-info request per paired wallbox, made one after another, so the
					// load time grows with the number of paired wallboxes.
					devResponse = PairingUtils.requestDevInfo(wallboxDb.ip, wallboxDb.pin);
					// Only wallboxes that answer with device info and report auth become
					// selectable rows.
					if(devResponse.devInfo != null && devResponse.devInfo.auth)
					{
						wallBoxItem = new ChooseWallboxFragment.WallBoxItem(wallboxDb, devResponse.devInfo);
						wallBoxItemArray.add(wallBoxItem);
					}
				}
				
				return wallBoxItemArray;
			}	
		};
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<ChooseWallboxFragment.WallBoxItem>> loader, ArrayList<ChooseWallboxFragment.WallBoxItem> wallBoxItemArray)
	{
		mAdapter.changeData(wallBoxItemArray);
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<ChooseWallboxFragment.WallBoxItem>> loader)
	{
		// A null list makes the adapter fall back to an empty list, so the empty view shows.
		mAdapter.changeData(null);
	}

	/*
	 * Adapter: displays one wallbox in a row, to be able to pick the ones the entries are copied to. It also shows the
	 * status of the charge box for this entry
	 */
	private class WallboxAdapter extends BaseAdapter
	{
		private List<ChooseWallboxFragment.WallBoxItem> data = Collections.emptyList();
		private LayoutInflater inflater;

		protected WallboxAdapter()
		{
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void changeData(List<ChooseWallboxFragment.WallBoxItem> d)
		{
			// Null becomes an empty list so that getCount and getView never meet a null list.
			data = d == null ? Collections.<ChooseWallboxFragment.WallBoxItem> emptyList() : d;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return data.size();
		}

		@Override
		public ChooseWallboxFragment.WallBoxItem getItem(int position)
		{
			return data.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Rows have no stable id; the position doubles as the id, matching the position keys
			// in wallboxPositionsToCopy.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView == null ? inflater.inflate(R.layout.list_item_rfid_wallboxes_to_copy, parent, false) : convertView;

			ChooseWallboxFragment.WallBoxItem item = data.get(position);
			
			TextView name = (TextView) view.findViewById(R.id.rfid_list_item_wallbox_name);
			name.setText(item.entity.name);
			
			//attention: in order to show the correct color, we must reach into the device info object to get the current status code
            name.setTextColor(getResources().getColor(GeneralConfiguration.getStateColor(item.devInfo)));
			// A recycled row view shows this row's choice, so onItemClick toggles from it.
			((CheckBox) view.findViewById(R.id.rfid_list_item_wallbox_cb_choose)).setChecked(wallboxPositionsToCopy.containsKey(position));
			
			return view;
		}
	}
	
	/***************************************************************
     * 
     * 
     * 
     * 
     * CODE FOR WHITE CARDS SYNCRONIZATION
     * 
     * 
     * 
     ***************************************************************/
	
	/**
     * 
     * Locks the target wallbox, deletes its whitelist entries and writes the provided entries to it
     *
     */
    private class CopyWhiteListTask extends AsyncTask<Void, Long, Integer>
    {
        /**
         * The PIN2 typed into the dialog for this one target; the lock, delete and post requests
         * all pass it.
         */
        private String pin2;
    	private WallboxDao.Entity wallbox;
        private ArrayList<WhitelistEntry> whiteList;
        /**
         * Only the lock request uses this fixed port; delete and post go to the port stored with
         * the wallbox.
         */
        private final int DORDATIA_PORT = 25000;

        public CopyWhiteListTask(ArrayList<WhitelistEntry> wList, WallboxDao.Entity w, String p2)
        {
            whiteList = wList;
            wallbox = w;
            pin2 = p2;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

        	((BaseHomeChargerActivity) getActivity()).startProgressDialog(null, getString(R.string.ProgressHUD_CopyEntries));
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
			// Lock, delete and post authenticate with the target's own PIN.
			String pin = wallbox.pin;
        	// Stops at the first failing step and returns its code: 1 if locking fails, 2 if
        	// deleting fails, 3 if posting any entry fails, 0 if all pass.
        	String baseUrl = DordatiaUri.getBaseUrl(wallbox.ip, wallbox.port);

            // Lock the target wallbox
            String url = DordatiaUri.getBaseUrl(wallbox.ip, DORDATIA_PORT)+ String.format(DordatiaUri.GET_WHITELIST_ENTRIES.getPath(), wallbox.pin, pin2, WallboxConnectionState.Open);
            url = Uri.parse(url).toString();
            NetworkConnection.ConnectionResult result = NetworkConnection.execute(url, NetworkConnection.Method.GET, NetworkConnection.getJsonHeaders(), null);
            if (result != null && result.responseCode == 200)
            {
                // Delete all current whitelist entries on the wallbox
                url = baseUrl + String.format(DordatiaUri.DELETE_WHITELIST_ENTRY.getPath(), pin, pin2, "0");
                result = NetworkConnection.execute(url, NetworkConnection.Method.DELETE, null, null);
                if (result != null && result.responseCode == 200)
                {
                    // Add all entries of the master tag wallbox
                    for (WhitelistEntry w : whiteList)
                    {
                        // Builds a new entry from name, uid and master only, so only these fields
                        // go into the posted JSON.
                        WhitelistEntry entry = new WhitelistEntry(w.name, w.uid, w.master);
                               
                        url = baseUrl + String.format(DordatiaUri.POST_WHITELIST_ENTRY.getPath(), pin, pin2);
                        
                        String content = entry.getJsonString();
                        result = NetworkConnection.execute(url, NetworkConnection.Method.POST, null, content);
                        if(result == null || result.responseCode != 200)
                        {
                            // Earlier posts are not undone; with five entries and the third post
                            // failing, the target keeps the first two.
                            return 3;
                        }
                    }

                }
                else
                {
                    return 2;
                }
            }
            else
            {
                return 1;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);

            // A screen left meanwhile takes no result; its destroyed activity closed the dialog.
            if (!isAdded())
            {
                return;
            }

            ((BaseHomeChargerActivity) getActivity()).stopProgressDialog();

            // check result
            int errorMsgId = 0;

            // Codes without a case, which is only 0, leave errorMsgId at 0 and take the success
            // path.
            switch (result)
            {
                case 1:
                    errorMsgId = R.string.RFIDList_CopyLockFailed_Message;
                    break;

                case 2:
                    errorMsgId = R.string.RFIDList_CopyDeleteFailed_Message;
                    break;

                case 3:
                    errorMsgId = R.string.RFIDList_CopyEntriesFailed_Message;
                    break;
            }

            if(errorMsgId == 0)
            {
                // On success the next queued wallbox gets its own PIN2 prompt; an empty queue
                // means every target is done, and the screen is popped off the back stack.
                WallboxDao.Entity wbox = copyWBQueue.poll();
                if(wbox != null)
                {
                    copyToWallbox(wbox, rfidWhitelist);
                }
                else
                {
                    getFragmentManager().popBackStack();
                }
            }
            else
            {
                // After a failure the remaining queued wallboxes are not copied.
                OneButtonDialog.createDialog(getResources().getString(errorMsgId)).show(getFragmentManager());
            }
        }
    }

    /**
     * Asks for the PIN2 of one target and starts its copy when confirmed; the typed text is passed
     * on as it stands, even when empty.
     */
    private void copyToWallbox(final WallboxDao.Entity wallbox, final ArrayList<WhitelistEntry> whiteList)
    {
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        final View dialogContentView = inflater.inflate(R.layout.fragment_pin2_dialog, null);
        TextView warningText = (TextView) dialogContentView.findViewById(android.R.id.text1);
        warningText.setText(getString(R.string.RFIDList_CopyPin2Alert_Message, wallbox.name));
        final EditText pin2View = (EditText) dialogContentView.findViewById(R.id.rfid_copy_dialog_input);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        builder.setView(dialogContentView).setTitle(R.string.RFIDList_CopyPin2Alert_Title)
            .setPositiveButton(R.string.RFIDList_CopyPin2Alert_Confirm, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // The task runs after the dialog closes; its progress dialog and result
                    // handling take over from here.
                    CopyWhiteListTask task = new CopyWhiteListTask(whiteList, wallbox, pin2View.getText().toString());
                    task.execute();

                    dialog.dismiss();
                }
            });

        builder.setNegativeButton(R.string.RFIDList_CopyPin2Alert_Cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // Cancelling only closes the dialog; nothing polls the queue again, so the
                // remaining wallboxes are skipped.
                dialog.dismiss();
            }
        });

        builder.show();
    }
}
