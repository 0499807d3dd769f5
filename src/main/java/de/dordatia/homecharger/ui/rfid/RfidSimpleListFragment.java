/*
 * Shows the wallbox's RFID whitelist as a searchable list and hands a tapped entry back to a
 * charge-records filter screen. On create, a loader runs in the background. It opens a whitelist
 * session on the wallbox by sending close then open until the open answers 200 or ten seconds
 * pass, then reads pages until the reported remaining count reaches zero. The loaded list is kept
 * in listEntries as the unfiltered source, and the adapter shows either that list or a filtered
 * copy. The search text and a switch choose whether entries match on name or uid; tapping an entry
 * or pressing back pops this screen together with the pin check screen.
 */
package de.dordatia.homecharger.ui.rfid;

import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.enums.WallboxConnectionState;
import de.dordatia.homecharger.json.dto.Whitelist;
import de.dordatia.homecharger.json.dto.WhitelistEntry;
import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkConnection;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.settings.ChargeRecordsFilterFragment;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RfidSimpleListFragment extends BaseHomeChargerFragment
										   implements LoaderManager.LoaderCallbacks<ArrayList<WhitelistEntry>>,
														  AdapterView.OnItemClickListener, SearchView.OnQueryTextListener
{

	private static final String TAG = "RfidSimpleListFragment";


	/**
	 * Time limit in milliseconds for retrying the open request; it is checked only before each
	 * attempt, so an attempt started just before the limit may run past it.
	 */
	private static final long OPEN_REQUEST_MAX_DELAY = 10000;

	/**
	 * Held while the filter copies listEntries on its worker thread.
	 */
	private final Object mLock = new Object();

	// data and result
	private String mPin2;
	/**
	 * Written on the loader thread and used as the condition of the page-reading loop.
	 */
	private int mResponseCode;

	// display
	private WhitelistEntriesAdapter mAdapter;

	/**
	 * Full, unfiltered result of the last load; the filter always starts from a copy of it, so a
	 * new query never narrows an already filtered list.
	 */
	private ArrayList<WhitelistEntry> listEntries;


	/**
	 * Last search text, kept so that flipping the switch can rerun the same query against the
	 * other field.
	 */
	private String searchQuery;


	/**
	 * onCreate reads the second pin back from these arguments, so the fragment is meant to be
	 * built through this method.
	 */
	public static RfidSimpleListFragment newInstance (String pin2)
	{
		RfidSimpleListFragment fragment = new RfidSimpleListFragment ();

		final Bundle args = new Bundle (1);
		args.putString ("pin2", pin2);
		fragment.setArguments (args);

		return fragment;
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		Bundle bundle = getArguments ();
		mPin2 = bundle.getString ("pin2");

		mAdapter = new WhitelistEntriesAdapter ();

		// The adapter is created first so onLoadFinished can fill it; forceLoad is needed because
		// an AsyncTaskLoader does not start loading by itself from initLoader.
		getLoaderManager ().initLoader (1, null, this).forceLoad ();
	}

	@Override
	public boolean onBackPressed ()
	{
		// remove this fragment and pin check fragment from backstack
		getFragmentManager ().popBackStack (PinCheckFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		return true;
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate (R.layout.fragment_rfid_list_simple, container, false);

		ListView lv = (ListView) rootView.findViewById (android.R.id.list);
		lv.setAdapter (mAdapter);
		lv.setOnItemClickListener (this);

		((SearchView) rootView.findViewById (R.id.rfid_list_search_view)).setOnQueryTextListener (this);

		Switch s = (Switch) rootView.findViewById (R.id.rfid_list_search_toggle);
		s.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener ()
		{
			@Override
			public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
			{
				// Switch checked means match on uid, unchecked means match on name; the stored
				// query is rerun so the shown list changes at once.
				mAdapter.setFilterBy (!isChecked);
				mAdapter.getFilter ().filter (searchQuery);
			}
		});

		return rootView;
	}

	@Override
	public void onStateChange ()
	{
		super.onStateChange ();
		showWallboxSubtitleFragmentHeader (R.string.WallboxSettings_Export_FilterWhitelist);
	}

	/**
	 * Builds the whitelist URL from the wallbox address and first pin held by StateController,
	 * plus mPin2 and the session state formatted into the path, and sends a JSON GET; callers
	 * check the result for null.
	 */
	private NetworkConnection.ConnectionResult sendRequest (WallboxConnectionState wallboxConnectionState)
	{
		String ip   = StateController.getInstance (false).getWallboxIp ();
		int    port = StateController.getInstance (false).getWallboxPort ();
		String pin1 = StateController.getInstance (false).getWallboxPin ();

		// create request url using wallbox ip, port and path
		String postUrl = DordatiaUri.getBaseUrl (ip, port) + String.format (DordatiaUri.GET_WHITELIST_ENTRIES.getPath (), pin1, mPin2, wallboxConnectionState);

		// send request to wallbox
		return NetworkConnection.execute (postUrl, NetworkConnection.Method.GET, NetworkConnection.getJsonHeaders (), null);
	}

	@Override
	public void onItemClick (AdapterView<?> parent, View view, int position, long id)
	{
		// The adapter's data is the currently shown, possibly filtered list, so position picks the
		// visible entry; the filter screen must be registered under that tag.
		WhitelistEntriesAdapter adapter = (WhitelistEntriesAdapter) parent.getAdapter ();

		((ChargeRecordsFilterFragment) getFragmentManager ().findFragmentByTag ("ChargeRecordsFilterFragment"))
				.setRfid (adapter.getItem (position).name, adapter.getItem (position).uid);
		// remove this fragment and pin check fragment from backstack
		getFragmentManager ().popBackStack (PinCheckFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public Loader<ArrayList<WhitelistEntry>> onCreateLoader (int id, Bundle args)
	{
		return new AsyncTaskLoader<ArrayList<WhitelistEntry>> (getActivity ())
		{
			@Override
			public ArrayList<WhitelistEntry> loadInBackground ()
			{
				// Starts at 1 so the read loop runs at least once.
				int  remaining       = 1;
				long currentTimeMs   = System.currentTimeMillis ();
				boolean openResponse = false;

				ArrayList<WhitelistEntry> entries = new ArrayList<> ();
				// Preset so the read loop's condition holds until a read replaces it.
				mResponseCode = 200;

				// open new connection (retrying to get 200)
				while (!openResponse && System.currentTimeMillis () - currentTimeMs < OPEN_REQUEST_MAX_DELAY) {
                    // Each attempt sends a close and then an open; only the open's code decides
                    // success, and the close result is ignored.
                    sendRequest (WallboxConnectionState.Close);
					NetworkConnection.ConnectionResult result = sendRequest (WallboxConnectionState.Open);
					if (result != null && result.responseCode == 200) {
						mResponseCode = result.responseCode;
						openResponse = true;
					} else {
						try {
							// Waits 500 ms between failed attempts, so at most about twenty fit in
							// the limit; an interrupt is swallowed and the loop goes on.
							Thread.sleep (500);
						} catch (InterruptedException e) {}
					}
				}
				// read whitelist entries
				while (remaining > 0 && mResponseCode == 200)
				{
					// Cleared before each read so a null or failed response leaves it at 0 and
					// stops the loop.
					mResponseCode = 0;
					NetworkConnection.ConnectionResult result = sendRequest (WallboxConnectionState.Read);
					if (result != null && result.responseCode == 200)
					{
						mResponseCode = result.responseCode;
						// An empty body holds no page and ends the reading.
						JsonElement jsonElement = new JsonParser ().parse (result.body);
						if (!result.body.isEmpty ())
						{
							JsonObject jsonObject = jsonElement.getAsJsonObject ();
							Whitelist  whitelist  = new Whitelist (jsonObject);
							// For example remEntries 25 with a page of 10 gives 15 and reading
							// continues, while a page of 25 gives 0 and ends the loop; pages are
							// appended in the order read.
							remaining = whitelist.remEntries - whitelist.entries.size ();
							entries.addAll (whitelist.entries);
							Log.d (TAG, String.format ("loadInBackground(): remaining records: %d", remaining));
						}
						else
						{
							break;
						}
					}
					else
					{
						// A null or non-200 read ends reading, and the entries gathered so far are
						// returned.
						break;
					}
				}

				return entries;
			}
		};
	}

	@Override
	public void onLoadFinished (Loader<ArrayList<WhitelistEntry>> loader, ArrayList<WhitelistEntry> entries)
	{
		// The adapter gets the full list, so a search text already typed is not applied to it
		// until the query or switch changes.
		listEntries = entries;
		mAdapter.changeData (entries);
		// remove progress dialog
		((BaseHomeChargerActivity) getActivity ()).stopProgressDialog ();
	}

	@Override
	public void onLoaderReset (Loader<ArrayList<WhitelistEntry>> loader)
	{
		// changeData turns null into an empty list; listEntries keeps the previous load.
		mAdapter.changeData (null);
		// remove progress dialog
		((BaseHomeChargerActivity) getActivity ()).stopProgressDialog ();
	}

	@Override
	public boolean onQueryTextSubmit (String query)
	{
		// Filtering already happens on every change, so submit is left to the SearchView's default
		// handling.
		return false;
	}

	@Override
	public boolean onQueryTextChange (String newText)
	{
		// Each change stores the text and starts an asynchronous filter run.
		searchQuery = newText;
		mAdapter.getFilter ().filter (newText);
		return false;
	}

	/**
	 * Shows data, which is either the full loaded list or the last filter result; the filter is
	 * built lazily and dropped when the match field changes.
	 */
	private class WhitelistEntriesAdapter extends BaseAdapter implements Filterable
	{
		private Filter mFilter;
		private List<WhitelistEntry> data = Collections.emptyList ();
		/**
		 * Calls getActivity while being constructed, so the adapter must be created while the
		 * fragment is attached, as it is in onCreate.
		 */
		private final LayoutInflater inflater = (LayoutInflater) getActivity ().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		private boolean filterByName = true;

		public void setFilterBy (boolean filterByName)
		{
			this.filterByName = filterByName;
			mFilter = null;
		}

		public void changeData (List<WhitelistEntry> data)
		{
			// Null becomes an empty list so getCount and getItem never see null.
			this.data = (data == null) ? Collections.<WhitelistEntry> emptyList () : data;
			notifyDataSetChanged ();
		}

		@Override
		public int getCount ()
		{
			return data.size ();
		}

		@Override
		public WhitelistEntry getItem (int position)
		{
			return data.get (position);
		}

		@Override
		public long getItemId (int position)
		{
			// Ids are just positions, so they change whenever filtering reorders the list.
			return position;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = inflater.inflate (R.layout.list_item_rfid_card, parent, false);
			}

			WhitelistEntry entry = data.get (position);

			TextView lineNumber = (TextView) convertView.findViewById (R.id.rfid_list_item_txt_linenumber);
			TextView name       = (TextView) convertView.findViewById (R.id.rfid_list_item_txt_rfid_name);
			TextView uid        = (TextView) convertView.findViewById (R.id.rfid_list_item_txt_rfid_uid);

			// Master entries show Master1 at position 0 and Master2 elsewhere; others show their
			// position plus one, e.g. position 4 shows 5, counted within the shown list.
			if (entry.master)
			{
				if (position == 0)
					lineNumber.setText (getString (R.string.RFIDList_Master1));
				else
					lineNumber.setText (getString (R.string.RFIDList_Master2));
			}
			else
			{
				lineNumber.setText (String.valueOf (position + 1));
			}

			try
			{
				// Re-decodes the bytes of the name, taken in the default charset, as UTF-8; if the
				// charset is unknown the name is shown as it is.
				name.setText (new String (entry.name.getBytes (), "UTF-8"));
			}
			catch (UnsupportedEncodingException e)
			{
				name.setText (entry.name);
			}
			if (entry.uid != null)
			{
				uid.setText (getString (R.string.WallboxSettings_ViewChargeRecords_RFID, entry.uid));
			}

			return convertView;
		}

		@Override
		public Filter getFilter ()
		{
			if (mFilter == null)
				mFilter = new Filter ()
				{
					@Override
					protected FilterResults performFiltering (CharSequence constraint)
					{
						// Runs on the filter's worker thread, so it works on a copy taken under
						// mLock.
						final FilterResults results = new FilterResults ();
						ArrayList<WhitelistEntry> values;
						synchronized (mLock)
						{
							if (listEntries != null)
								values = new ArrayList<> (listEntries);
							else
								values = new ArrayList<> ();
						}

						// check if filtering or not
						if (constraint != null && constraint.length () != 0)
						{
							// filter values
							String prefixString = constraint.toString ().toLowerCase ();
							// Matching is case-insensitive and finds the text anywhere, e.g. query
							// "AB" matches the name "Tab card".
							ArrayList<WhitelistEntry> entries = new ArrayList<> ();

							for (WhitelistEntry entry : values)
							{
								// select by name or uid
								final String valueText = (filterByName) ? entry.name.toLowerCase () : entry.uid.toLowerCase ();
								if (valueText.contains (prefixString))
								{
									entries.add (entry);
								}
							}

							results.values = entries;
							results.count = entries.size ();
						}
						else
						{
							// An empty or null query yields a copy of the whole list.
							results.values = values;
							results.count = values.size ();
						}

						return results;
					}

					@Override
					protected void publishResults (CharSequence constraint, FilterResults results)
					{
						// Runs on the UI thread; an empty result invalidates the list instead of
						// just notifying a change.
						data = (List<WhitelistEntry>) results.values;
						if (results.count > 0)
						{
							notifyDataSetChanged ();
						}
						else
						{
							notifyDataSetInvalidated ();
						}
					}
				};

			return mFilter;
		}

	}
}
