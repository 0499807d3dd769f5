/*
 * Shows the stored kilometer readings for the current wallbox device key as a list, highest
 * reading first, and lets the user edit or delete a reading. Loader 0 reads the readings from
 * KmReadingsDao in the background, sorts them, and onLoadFinished hands them to the adapter.
 * onResume and notifyDataSetChanged rerun that load through initLoader plus forceLoad. onStart
 * pauses sync in StateController and onStop resumes it; with an ECarActivity host, onLoadFinished
 * takes a lock under TAG that onStop releases. A row click opens a dialog whose edit button goes
 * to the host's add-mileage screen and whose delete button asks for confirmation first.
 */
package de.dordatia.homecharger.ui.ecar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.dordatia.homecharger.HomeChargerApplication;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.KmReadingsDao;
import de.dordatia.homecharger.enums.WallboxConnectionState;
import de.dordatia.homecharger.json.dto.KilometerReading;
import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.pairing.WallboxPairingActivity;
import de.dordatia.homecharger.utils.ConvertUnitsUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class KilometerReadingsListFragment
		extends BaseHomeChargerFragment
		implements LoaderManager.LoaderCallbacks<ArrayList<KmReadingsDao.Entity>>,
		AdapterView.OnItemClickListener {

	/**
	 * Created in onCreate and bound to the list in onCreateView; fed by onLoadFinished and emptied
	 * by onLoaderReset.
	 */
	private KilometerReadingsAdapter mAdapter;
	/**
	 * Used as the lock name, so acquireLock in onLoadFinished and releaseLock in onStop refer to
	 * the same lock.
	 */
	public static String TAG = KilometerReadingsListFragment.class.getSimpleName() ;
	/**
	 * Replaced in getView before every format call, so this initial pattern is never used to
	 * format a row.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yy",  Locale.getDefault());

	public static KilometerReadingsListFragment getInstance()
	{
		return new KilometerReadingsListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Built here rather than at field initialisation because the adapter constructor calls
		// getActivity(), which needs the fragment to be attached.
		mAdapter = new KilometerReadingsAdapter();

		// Turned on only so that onCreateOptionsMenu runs and can clear the menu, leaving this
		// screen without menu items.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		menu.clear();
	}

	/**
	 * notify that data set has changed
	 */
	@Deprecated
	public void notifyDataSetChanged()
	{
		// getActivity() is null once the fragment is detached, so calls that arrive then are
		// dropped; the loader call is posted to the UI thread so callers may run on any thread.
		if (isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getLoaderManager().initLoader(0, null, KilometerReadingsListFragment.this).forceLoad();
				}
			});
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// initLoader reuses loader 0 if it exists, and forceLoad makes it read the database again
		// even when it already holds data.
		getLoaderManager().initLoader(0, null, this).forceLoad();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The last two arguments ensure LayoutParams are inflated
		// properly.
		View view = inflater.inflate(R.layout.fragment_list_kilometer, container, false);
		ListView listView = (ListView) view.findViewById(R.id.lv_ecar_kilometer_readings);

		FrameLayout footerView = (FrameLayout) getActivity().getLayoutInflater().inflate(
				R.layout.footer_list_kilometer, null);

		// The footer is added before setAdapter because older platform versions reject footers
		// added afterwards. It sits after all rows, so click positions of rows still match adapter
		// positions, and it is no selectable row.
		listView.addFooterView(footerView, null, false);

		// The ListView shows this view instead of rows while the adapter has no readings.
		View emptyView = view.findViewById(android.R.id.empty);
		listView.setEmptyView(emptyView);

		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void onStop() {
		super.onStop();

		// This undoes what onStart and onLoadFinished set up: it releases the lock taken under
		// TAG, sends the close request off the main thread, and resumes sync. Sync is resumed for
		// every host, since onStart pauses it for every host.
		if (this.getActivity() instanceof ECarActivity) {
			((ECarActivity) this.getActivity()).releaseLock(TAG);
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					ECarActivity.sendRequest(DordatiaUri.GET_KILOMETER_READINGS, WallboxConnectionState.Close);
				}
			});
		}
		// Reset outside the host check because onStart sets it for every host.
		StateController.getInstance(false).pauseSync = false;

		// Destroying loader 0 makes the next onResume create a new one through onCreateLoader; if
		// it had delivered data, onLoaderReset runs and empties the adapter.
		getLoaderManager().destroyLoader(0);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Keeps sync paused for as long as this screen is started; onStop clears the flag.
		StateController.getInstance(false).pauseSync = true;

		onStateChange();
		showWallboxSubtitleFragmentHeader(getString(R.string.KilometerReadingList_HeaderLabel));
	}

	@Override
	public Loader<ArrayList<KmReadingsDao.Entity>> onCreateLoader(int id, Bundle args) {
		// This is called when a new Loader needs to be created.
		return new AsyncTaskLoader<ArrayList<KmReadingsDao.Entity>>(getActivity()) {
			@Override
			public ArrayList<KmReadingsDao.Entity> loadInBackground() {

				// Runs off the main thread and reads only readings stored for the wallbox device
				// key held by StateController.
				final ArrayList<KmReadingsDao.Entity> items = KmReadingsDao.loadKilometerReadingObjectListFromDatabaseByDevKey(
						getActivity(), StateController.getInstance(false).getWallboxDeviceKey()
				);

				Collections.sort(items, new Comparator<KmReadingsDao.Entity>() {
					@Override
					public int compare(KmReadingsDao.Entity lhs, KmReadingsDao.Entity rhs) {
						// Arguments are swapped to sort in descending order, e.g. readings 1200,
						// 5000, 300 come out as 5000, 1200, 300; Integer.compare avoids the
						// overflow a subtraction could cause.
						return Integer.compare(rhs.reading.kmRead, lhs.reading.kmRead); // descending
					}
				});

				return items;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<KmReadingsDao.Entity>> loader, ArrayList<KmReadingsDao.Entity> data)
	{
		// set data in the adapter
		mAdapter.changeData(data);

		// if in ecar controller, we used a lock
		if (this.getActivity() instanceof ECarActivity) {
			// try to lock the lock
			ECarActivity activity = (ECarActivity) this.getActivity();
			// Taken again on each finished load, with a timer task for GET_KILOMETER_READINGS;
			// onStop releases it under the same TAG.
			activity.acquireLock(TAG, activity.new EcarTimerTask(DordatiaUri.GET_KILOMETER_READINGS));
		}

		((BaseHomeChargerActivity) getActivity()).stopProgressDialog();
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<KmReadingsDao.Entity>> loader)
	{
		// remove data from the adapter
		mAdapter.changeData(null);

		((BaseHomeChargerActivity) getActivity()).stopProgressDialog();
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, View view, final int position, long id)
	{
		// show alert dialog

		final Dialog contextDialog = new Dialog(getActivity());
		contextDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		contextDialog.setContentView(R.layout.dialog_ecar_list_kilometers);

		Button bout_edit = (Button) contextDialog.findViewById(R.id.btn_ecar_list_kilometer_edit);
		Button bout_delete = (Button) contextDialog.findViewById(R.id.btn_ecar_list_kilometer_delete);
		// The item is read from the list only when a button is pressed, so it reflects the list's
		// data at that moment.
		final ListView listKilometers = (ListView) getActivity().findViewById(R.id.lv_ecar_kilometer_readings);

		bout_edit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				KmReadingsDao.Entity mileage = (KmReadingsDao.Entity) listKilometers.getItemAtPosition(position);
				contextDialog.dismiss();

				// Any host that is not an ECarActivity is cast to WallboxPairingActivity.
				if (getActivity() instanceof ECarActivity) {
					((ECarActivity) getActivity()).showAddMileageFragment(mileage);
				}
				else {
					((WallboxPairingActivity) getActivity()).showAddMileageFragment(mileage);
				}
			}
		});

		bout_delete.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// Not cancelable, so only the confirm or abort button closes the alert.
				builder.setCancelable(false);
				builder.setTitle(R.string.KilometerReadingList_DeleteAlert_Title);
				builder.setMessage(R.string.KilometerReadingList_DeleteAlert_Message)
						.setPositiveButton(R.string.KilometerReadingList_DeleteAlert_Confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {

								KmReadingsDao.Entity mileage = (KmReadingsDao.Entity) listKilometers.getItemAtPosition(position);
								// An ECarActivity host handles the delete itself; any other host
								// uses this fragment's deleteKilometerReading.
								if (getActivity() instanceof ECarActivity) {
									((ECarActivity) getActivity()).deleteKilometerReading(mileage);
								}
								else {
									deleteKilometerReading(mileage);
								}
							}
						})
						.setNegativeButton(R.string.KilometerReadingList_DeleteAllEntriesAlert_Abort, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						});

				AlertDialog alertDialog = builder.create();
				// The edit/delete dialog is closed first so only the confirmation alert stays on
				// screen.
				contextDialog.dismiss();
				alertDialog.show();

			}
		});

		contextDialog.show();
	}

	/**
	 * Deletes by flagging rather than removing the row: deleted is set, syncStatus is cleared so
	 * the row counts as unsynced, the row is updated by its id and the list is reloaded.
	 */
	public void deleteKilometerReading(KmReadingsDao.Entity mileage) {
		KmReadingsDao kmReadingsDao = new KmReadingsDao(getActivity().getApplicationContext());
		mileage.reading.deleted = true;
		mileage.reading.syncStatus = false;
		kmReadingsDao.update(mileage.getId(), mileage);
		notifyDataSetChanged();
	}

	private class KilometerReadingsAdapter
			extends BaseAdapter
	{
		/**
		 * Starts as an empty list so getCount returns 0 before the first load finishes.
		 */
		private List data = Collections.emptyList();
		private LayoutInflater inflater;

		public KilometerReadingsAdapter()
		{
			// get the layout inflater
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void changeData(ArrayList<KmReadingsDao.Entity> data)
		{
			// A null list, as passed by onLoaderReset, becomes an empty one; the
			// notifyDataSetChanged called here is BaseAdapter's, not the fragment's reload method.
			this.data = (data != null ? data : Collections.emptyList());
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return data.size();
		}

		@Override
		public Object getItem(int position)
		{
			return data.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The id is just the position, so it does not follow a reading after a reload reorders
			// the list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled row views are reused and only inflated when none is passed in.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_kilometer_reading, parent, false);
			}

			KmReadingsDao.Entity entity = (KmReadingsDao.Entity) data.get(position);
			KilometerReading currentReading = entity.reading;

			TextView txtDate = (TextView) convertView.findViewById(R.id.ecar_kilometer_readings_txt_date);
			TextView txtMileage = (TextView) convertView.findViewById(R.id.ecar_kilometer_readings_txt_mileage);
			ImageView imgSync = (ImageView) convertView.findViewById(R.id.ecar_kilometer_readings_image_status);

			// Takes the device's localized date pattern and shortens a four-digit year, e.g.
			// dd.MM.yyyy becomes dd.MM.yy; the cast requires the platform format to be a
			// SimpleDateFormat.
			String pattern = ((SimpleDateFormat)DateFormat.getDateFormat(HomeChargerApplication.getApplicationContextGlobal())).
					toLocalizedPattern().replace("yyyy", "yy");

			mDateFormat = new SimpleDateFormat( pattern );

			// date holds seconds; the long literal keeps the product from overflowing int, e.g.
			// 1,500,000,000 × 1000 is far past the int range.
			txtDate.setText(mDateFormat.format(new Date(currentReading.date * 1000L)));
			// kmRead is in tenths of a kilometer, shown as whole kilometers.
			txtMileage.setText(ConvertUnitsUtil.convertMeterToKilometerString(currentReading.kmRead, 0)); // Don't show decimals
			imgSync.setImageDrawable(getResources().getDrawable(R.drawable.tick_sync));
			// The same tick drawable is used for every row: synced rows are shown unfiltered,
			// unsynced rows are darkened with a black MULTIPLY filter. The filter is cleared
			// explicitly because a recycled view may still carry one.
			if (currentReading.syncStatus)
			{
				imgSync.setColorFilter(null);
			}
			else
			{
				imgSync.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
			}

			return convertView;
		}
	}


}
