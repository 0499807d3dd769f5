/*
 * Lists the current wallbox's plug-in hybrid fuel records, which an AsyncTaskLoader reads from the
 * local database and orders newest first, and lets the user sort, add, edit and delete them.
 * Deletions first mark rows as deleted and unsynced in the database. When hosted by ECarActivity,
 * a DeleteChargeRecordTask then sends a DELETE request to the wallbox, and only an HTTP 200 reply
 * removes the rows locally and reloads the list. Under the pairing activity, the list is simply
 * reloaded. onStart pauses the state controller's sync and onStop resumes it; a lock acquired
 * under TAG in onLoadFinished is released in onStop, which also queues a records request and
 * destroys loader 0.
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
import android.net.Uri;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.dordatia.homecharger.HomeChargerApplication;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.ExtChargeRecordsDao;
import de.dordatia.homecharger.db.dao.KmReadingsDao;
import de.dordatia.homecharger.enums.WallboxConnectionState;
import de.dordatia.homecharger.enums.WifiConnectionState;
import de.dordatia.homecharger.json.dto.ExternalChargeRecord;
import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkConnection;
import de.dordatia.homecharger.network.NetworkHandler;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.dialog.OneButtonDialog;
import de.dordatia.homecharger.ui.pairing.WallboxPairingActivity;
import de.dordatia.homecharger.utils.ConvertUnitsUtil;
import de.dordatia.homecharger.utils.LocaleUnitsUtil;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * <h1>FuelPHEVRecordsListFragment</h1>
 * This class demands and shows external/fuel charging Records
 * with the Type Plug In Hybrid (e-car options Gas/Diesel + electricity).
 */
public class FuelPHEVRecordsListFragment extends BaseHomeChargerFragment
        implements LoaderManager.LoaderCallbacks<ArrayList<ExtChargeRecordsDao.Entity>>, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Sort modes 0 to 5. The sort dialog uses the current mode as its checked index and passes the
     * picked index straight to sortData, so the entries of R.array.fuel_phev_records_sort must
     * follow this order.
     */
    public static final int DESC_DATE = 0;
    public static final int ASC_DATE = 1;
    public static final int DESC_AMOUNT = 2;
    public static final int ASC_AMOUNT = 3;
    public static final int DESC_COSTS = 4;
    public static final int ASC_COSTS = 5;
    public static String TAG = FuelPHEVRecordsListFragment.class.getSimpleName();
    private ExternalChargesPHEVAdapter mAdapter;
    /**
     * Replaced in getView for every drawn row, so this initial pattern is only used until the
     * first row is drawn.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
    /**
     * Highest kilometre reading for the wallbox, or -1 when none exists; onStateChange enables the
     * add button only for values of 0 or more. It is read once, in onCreate.
     */
    private int highestMileageVal;

    /**
     * Factory method for this class.
     *
     * @return new instance of {@link FuelPHEVRecordsListFragment}
     */
    public static FuelPHEVRecordsListFragment getInstance() {
        return new FuelPHEVRecordsListFragment();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created here, while the fragment is attached, because its field
        // initialiser calls getActivity() to obtain a LayoutInflater.
        mAdapter = new ExternalChargesPHEVAdapter();
        setHasOptionsMenu(true);
        // Only the kmRead value of the returned entity is kept; a null result means there are no
        // readings for this device key yet.
        KmReadingsDao.Entity highest = KmReadingsDao.loadHighestMileageEntity(getActivity(), StateController.getInstance(false).getWallboxDeviceKey());
        if (highest != null) {
            highestMileageVal = highest.reading.kmRead;
        } else {
            highestMileageVal = -1;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clearing the menu removes items added by the host or earlier fragments, so this list
        // shows no options menu.
        menu.clear();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_fuelphev, container, false);
        ListView lv = (ListView) view.findViewById(R.id.lv_ecar_fuel_phev);
        FrameLayout fl = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.footer_list_fuelphev, null);

        // The footer carries the delete-all button, so it scrolls with the list and appears after
        // the last record.
        fl.findViewById(R.id.btn_ecar_fuel_phev_delete).setOnClickListener(this);
        // The footer is no selectable row. It is added before setAdapter, which older ListView
        // versions require.
        lv.addFooterView(fl, null, false);

        // we use the "empty" view from the layout
        lv.setEmptyView(view.findViewById(android.R.id.empty));

        // The adapter starts with an empty list, so the empty view is shown until the loader
        // delivers data.
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);

        view.findViewById(R.id.ecar_fuel_phev_btn_sort).setOnClickListener(this);
        view.findViewById(R.id.ecar_fuel_phev_btn_add).setOnClickListener(this);

        TextView header = (TextView) view.findViewById(R.id.ecar_fuel_header_3_title);
        header.setText(getString(R.string.FuelList_SectionLabel_Price, LocaleUnitsUtil.getLocalCurrencySymbol(getActivity())));
        ((TextView) view.findViewById(R.id.common_page_header_tv_wallbox_description)).setText(R.string.FuelList_HeaderLabel);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // initLoader reuses loader 0 if it already exists. The anonymous AsyncTaskLoader does not
        // start itself, so forceLoad is what makes each resume read the database again.
        getLoaderManager().initLoader(0, null, this).forceLoad();

    }

    @Override
    public void onStateChange() {
        super.onStateChange();
        try {
            // Looked up through the activity; if the activity or button is not available, the
            // resulting NullPointerException is swallowed and the button is left as it is.
            ImageButton addRecord = (ImageButton) getActivity().findViewById(R.id.ecar_fuel_phev_btn_add);
            if (highestMileageVal >= 0) {
                addRecord.setAlpha(1f);
                addRecord.setEnabled(true);
            } else {
                // A dimmed, disabled button shows that records cannot be added until a kilometre
                // reading exists.
                addRecord.setAlpha(0.15f);
                addRecord.setEnabled(false);
            }
        } catch (NullPointerException ignore) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releasing under TAG matches the lock acquired in onLoadFinished. The refresh request
        // runs on AsyncTask's background executor, off the UI thread.
        if (getActivity() instanceof ECarActivity) {
            ((ECarActivity) getActivity()).releaseLock(TAG);
            // refresh list
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    ECarActivity.sendRequest(DordatiaUri.GET_EXTERNAL_CHARGE_RECORDS, WallboxConnectionState.Close);
                }
            });
        }
        // Sync resumes here because onStart paused it; the loader is then destroyed, so the next
        // onResume builds a new one.
        StateController.getInstance(false).pauseSync = false;

        // release loader
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sync stays paused while this list is visible; onStop resumes it.
        StateController.getInstance(false).pauseSync = true;

        // update state of the add button
        onStateChange();
    }

    /**
     * Maps each ascending/descending pair to one label: modes 0 and 1 show the date label, 2 and 3
     * the amount label, and 4 and 5 the price label. Any other value falls back to the plain
     * header text.
     */
    private void setSubtitle() {
        TextView wallbox_description = (TextView) getView().findViewById(R.id.common_page_header_tv_wallbox_description);
        int sortMode = mAdapter.getSortMode();
        switch (sortMode) {
            case DESC_DATE:
            case ASC_DATE:
                wallbox_description.setText(getString(R.string.FuelList_HeaderLabel_Filter, getString(R.string.Popover_Date)));
                break;
            case DESC_AMOUNT:
            case ASC_AMOUNT:
                wallbox_description.setText(getString(R.string.FuelList_HeaderLabel_Filter, getString(R.string.Popover_Amount)));
                break;
            case DESC_COSTS:
            case ASC_COSTS:
                wallbox_description.setText(getString(R.string.FuelList_HeaderLabel_Filter, getString(R.string.Popover_Price)));
                break;
            default:
                wallbox_description.setText(R.string.FuelList_HeaderLabel);
                break;
        }
    }

    /**
     * Loads the fuel PHEV records of the current wallbox from the database, newest first.
     *
     * @return {@inheritDoc}
     */
    @Override
    public Loader<ArrayList<ExtChargeRecordsDao.Entity>> onCreateLoader(int id, Bundle args) {
        // loadInBackground runs on a worker thread and queries only fuel PHEV records for the
        // wallbox's device key.
        return new AsyncTaskLoader<ArrayList<ExtChargeRecordsDao.Entity>>(getActivity()) {
            @Override
            public ArrayList<ExtChargeRecordsDao.Entity> loadInBackground() {
                ArrayList<ExtChargeRecordsDao.Entity> data = ExtChargeRecordsDao
                        .loadFuelPHEVObjectListFromDatabaseByDevKey(getActivity(), StateController.getInstance(false).getWallboxDeviceKey());
                Collections.sort(data, new Comparator<ExtChargeRecordsDao.Entity>() {
                    @Override
                    public int compare(final ExtChargeRecordsDao.Entity lhs, final ExtChargeRecordsDao.Entity rhs) {
                        // Arguments are reversed for descending order. For example, dates 100 and
                        // 200 give Long.compare(200, 100) = 1, so 200 is placed first, the same
                        // order as DESC_DATE.
                        return Long.compare(rhs.record.date, lhs.record.date);
                    }
                });
                return data;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<ExtChargeRecordsDao.Entity>> loader, ArrayList<ExtChargeRecordsDao.Entity> data) {
        // changeData also resets the adapter's sort mode to DESC_DATE, which matches the order the
        // loader produced.
        mAdapter.changeData(data);
        if (getActivity() instanceof ECarActivity) {
            ECarActivity a = (ECarActivity) getActivity();
            // Hands the activity a timer task for GET_EXTERNAL_CHARGE_RECORDS, held under this
            // fragment's TAG until onStop releases it.
            a.acquireLock(TAG, a.new EcarTimerTask(DordatiaUri.GET_EXTERNAL_CHARGE_RECORDS));
        }
        ((BaseHomeChargerActivity) getActivity()).stopProgressDialog();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<ExtChargeRecordsDao.Entity>> loader) {
        // A null list becomes an empty list in the adapter, so the empty view is shown again.
        mAdapter.changeData(null);
        ((BaseHomeChargerActivity) getActivity()).stopProgressDialog();
    }

    /**
     * Deletes all charge entries in the database by marking them
     * <code>.deleted=true</code> and <code>.syncStatus=false</code> for synchronization purpose.
     */
    private void deleteAllChargeEntries() {
        // Uses loadObjectListFromDatabaseByDevKey, not the fuel PHEV query the loader uses, and
        // marks every returned row for this device key.
        List<ExtChargeRecordsDao.Entity> list = ExtChargeRecordsDao.loadObjectListFromDatabaseByDevKey(getActivity(), StateController
                .getInstance(false).getWallboxDeviceKey());
        for (ExtChargeRecordsDao.Entity e : list) {
            e.record.deleted = true;
            e.record.syncStatus = false;
            // Each row is written back on its own, so rows updated before a failure stay marked.
            ExtChargeRecordsDao.updateExtChargeInDatabase(e, getActivity());
        }
        if (getActivity() instanceof ECarActivity) {
            getBaseActivity().startProgressDialog(null, getString(R.string.ProgressHUD_SendingInProgress));
            // call delete web service once, date 0 stands for all records
            ExternalChargeRecord record = new ExternalChargeRecord(0L, 0, 0, 0, 0, false, false);
            new DeleteChargeRecordTask().execute(record);
        } else {
            // Without a wallbox connection the rows stay marked deleted and unsynced, and the list
            // is reloaded.
            notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ecar_fuel_phev_delete:
                AlertDialog.Builder db_delete_all = new AlertDialog.Builder(getActivity());
                // A non-cancelable dialog means the user must choose either confirm or abort.
                db_delete_all.setCancelable(false);
                db_delete_all.setTitle(R.string.ExternalChargeList_DeleteAllEntriesAlert_Title);
                db_delete_all.setMessage(R.string.FuelList_DeleteAllEntriesAlert_Message_PHEV)
                        .setPositiveButton(R.string.ExternalChargeList_DeleteAllEntriesAlert_Confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteAllChargeEntries();
                            }
                        }).setNegativeButton(R.string.KilometerReadingList_DeleteAllEntriesAlert_Abort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                db_delete_all.show();
                break;
            case R.id.ecar_fuel_phev_btn_add:
                // Assumes the host is either ECarActivity or WallboxPairingActivity; any other
                // host fails the cast. A null entity opens the form for a new record.
                if (getActivity() instanceof ECarActivity) {
                    ((ECarActivity) getActivity()).showAddFuelPHEVFragment(null, true);
                } else {
                    ((WallboxPairingActivity) getActivity()).showAddFuelPHEVFragment(null);
                }
                break;
            case R.id.ecar_fuel_phev_btn_sort:
                AlertDialog.Builder sort_builder = new AlertDialog.Builder(getActivity());
                // The checked item is the adapter's current sort mode; the picked index becomes
                // the new mode, as described for the constants.
                sort_builder.setSingleChoiceItems(getResources().getStringArray(R.array.fuel_phev_records_sort), mAdapter.getSortMode(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Sorts the loaded list in place and redraws it; setSubtitle then
                                // shows which field the list is sorted by.
                                mAdapter.sortData(which);
                                setSubtitle();
                            }
                        });
                sort_builder.show();
                break;
        }
    }

    /**
     * Reloads the list data through the loader.
     */
    @Deprecated
    public void notifyDataSetChanged() {
        // Skipped when the fragment is detached, because getActivity() and the loader manager need
        // an attached fragment. runOnUiThread runs the reload immediately when already on the UI
        // thread and posts it otherwise.
        if (isAdded()) {
            // dispatch update as loader call at ui thread
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLoaderManager().initLoader(0, null, FuelPHEVRecordsListFragment.this).forceLoad();
                }
            });
        }
    }

    /**
     * @return this.mAdapter.data (list of {@link ExtChargeRecordsDao.Entity} entries)
     */
    public List getExternalChargeRecordsList() {
        // Before onCreate the adapter does not exist yet, so an empty immutable list is returned
        // instead.
        if (mAdapter != null) {
            return mAdapter.data;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Shows a dialog to edit or delete the clicked record.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // One dialog with edit and delete buttons is built for each tap.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_ecar_list_fuel);

        final Button btn_edit = (Button) dialog.findViewById(R.id.btn_ecar_list_fuel_edit);
        final Button btn_delete = (Button) dialog.findViewById(R.id.btn_ecar_list_fuel_delete);

        // Because the footer was added as non-selectable, tapped positions refer only to data
        // rows.
        final ListView listCharges = (ListView) getActivity().findViewById(R.id.lv_ecar_fuel_phev);
        // The record is taken when the row is tapped, so a reload before a button press cannot
        // swap it.
        final ExtChargeRecordsDao.Entity entity = (ExtChargeRecordsDao.Entity) listCharges.getItemAtPosition(position);

        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (getActivity() instanceof ECarActivity) {
                    ((ECarActivity) getActivity()).showAddFuelPHEVFragment(entity, true);
                } else {
                    ((WallboxPairingActivity) getActivity()).showAddFuelPHEVFragment(entity);
                }
            }
        });

        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                // A warning icon marks this confirmation as a destructive action.
                builder.setIcon(FuelPHEVRecordsListFragment.this.getResources().getDrawable(
                        android.R.drawable.ic_dialog_alert));
                builder.setTitle(R.string.FuelList_DeleteAlert_Title);
                builder.setMessage(R.string.FuelList_DeleteAlert_Message)
                        .setPositiveButton(R.string.ExternalChargeList_DeleteAllEntriesAlert_Confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // mark deleted in db and dispatch
                                        deleteExternalChargeRecord(entity);
                                    }
                                }).setNegativeButton(R.string.ActionSheet_Abort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                // The action dialog is closed first, so only the confirmation remains on screen.
                dialog.dismiss();
                alert.show();
            }
        });

        // The dialog stays open until edit or delete is pressed, or until it is dismissed by the
        // user.
        dialog.show();
    }

    /**
     * @param entity record to delete
     */
    public void deleteExternalChargeRecord(final ExtChargeRecordsDao.Entity entity) {
        // set as deleted in database
        ExtChargeRecordsDao chargeRecordsDao = new ExtChargeRecordsDao(getActivity().getApplicationContext());
        // The row is marked deleted and unsynced and saved by id before any network call, so a
        // failed or skipped request still leaves it flagged for synchronisation.
        entity.record.deleted = true;
        entity.record.syncStatus = false;
        chargeRecordsDao.update(entity.getId(), entity);

        // Under ECarActivity, the request is sent only when a wallbox is known and Wi-Fi is not
        // offline; otherwise the row simply stays marked in the database.
        if (getActivity() instanceof ECarActivity) {
            // only notify Server of deletion if connected to it
            if (StateController.getInstance(false).getWallbox() != null
                    && StateController.getInstance(false).getCurrentWifiConnectionState() != WifiConnectionState.offline) {
                new DeleteChargeRecordTask().execute(entity.record);
            }
        } else {
            // Outside ECarActivity the list is reloaded straight away and a toast reports that the
            // deletion was done offline.
            notifyDataSetChanged();
            Toast.makeText(getActivity(), R.string.ProgressHUD_DoneOffline, Toast.LENGTH_SHORT).show();
        }
    }

    // comparator
    private class FuelPHEVRecordComparator implements Comparator<ExtChargeRecordsDao.Entity> {

        /**
         * One of the six sort constants, checked in the constructor.
         */
        private int mMode;

        /**
         * @param mode comparator mode
         */
        public FuelPHEVRecordComparator(int mode) {
            // The accepted range is exactly the six constants DESC_DATE to ASC_COSTS; anything
            // else throws immediately instead of sorting.
            if (mode < 0 || mode > 5) {
                throw new IllegalArgumentException("mode range must be [0:5]");
            }
            mMode = mode;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(final ExtChargeRecordsDao.Entity lhs, final ExtChargeRecordsDao.Entity rhs) {
            // DESC modes place larger values first and ASC modes smaller values first; equal
            // values compare as 0.
            switch (mMode) {
                case DESC_DATE:
                    // Dates 10 and 20 give Long.compare(20, 10) = 1, so the record with date 20 is
                    // placed first.
                    return Long.compare(rhs.record.date, lhs.record.date);
                case ASC_DATE:
                    return Long.compare(lhs.record.date, rhs.record.date);
                case DESC_AMOUNT:
                    // Amount sorts by hybridNrg and costs by hybridCosts, the same fields getView
                    // displays.
                    return Integer.compare(rhs.record.hybridNrg, lhs.record.hybridNrg);
                case ASC_AMOUNT:
                    return Integer.compare(lhs.record.hybridNrg, rhs.record.hybridNrg);
                case DESC_COSTS:
                    return Integer.compare(rhs.record.hybridCosts, lhs.record.hybridCosts);
                case ASC_COSTS:
                    return Integer.compare(lhs.record.hybridCosts, rhs.record.hybridCosts);
                default:
                    // Cannot be reached through the constructor, which rejects modes outside 0 to
                    // 5.
                    return 0;
            }
        }

    }

    /**
     * Adapter that lists the fuel PHEV records.
     */
    private class ExternalChargesPHEVAdapter extends BaseAdapter {

        /**
         * Raw List holding ExtChargeRecordsDao.Entity items. It starts as the immutable empty list
         * and is replaced by the loader's ArrayList in changeData.
         */
        private List data = Collections.emptyList();
        private LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /**
         * Starts at DESC_DATE, the order the loader delivers.
         */
        private int sortMode = DESC_DATE;

        public void changeData(ArrayList<ExtChargeRecordsDao.Entity> data) {
            this.sortMode = DESC_DATE;
            // A null list becomes the empty list, so getCount returns 0 and the ListView shows its
            // empty view.
            this.data = data == null ? Collections.emptyList() : data;
            notifyDataSetChanged();
        }

        public void sortData(final int mode) {
            sortMode = mode;
            // Sorts the list passed to changeData in place; an out-of-range mode throws from the
            // comparator constructor before any sorting is done.
            Collections.sort(data, new FuelPHEVRecordComparator(mode));
            notifyDataSetChanged();
        }

        public int getSortMode() {
            return sortMode;
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(final int position) {
            return data.get(position);
        }

        public long getItemId(final int position) {
            // The position doubles as the id, so ids change whenever the list is re-sorted or
            // reloaded.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and only new rows are inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_fuel_phev, parent, false);
            }

            // get current record entity
            ExternalChargeRecord record = ((ExtChargeRecordsDao.Entity) data.get(position)).record;

            TextView txt_date = (TextView) convertView.findViewById(R.id.ecar_fuel_phev_txt_date);
            TextView txt_amount = (TextView) convertView.findViewById(R.id.ecar_fuel_phev_txt_amount);
            TextView txt_costs = (TextView) convertView.findViewById(R.id.ecar_fuel_phev_txt_costs);

            ImageView image_status = (ImageView) convertView.findViewById(R.id.ecar_fuel_phev_image_status);

            // Takes the system's short date pattern and shortens four-digit years, so "dd.MM.yyyy"
            // becomes "dd.MM.yy". This assumes DateFormat.getDateFormat returns a
            // SimpleDateFormat.
            String s = ((SimpleDateFormat) DateFormat
                    .getDateFormat(HomeChargerApplication.getApplicationContextGlobal())).toLocalizedPattern();
            s = s.replace("yyyy", "yy");

            // record.date is in seconds, and Date expects milliseconds, so it is multiplied by
            // 1000; for example, 1,000,000 becomes 1,000,000,000 ms.
            mDateFormat = new SimpleDateFormat(s);

            // format date String
            String date = mDateFormat.format(new Date(record.date * 1000));

            // set views values
            txt_date.setText(date);
            // Amount and costs are stored as ints and converted to display text by
            // ConvertUnitsUtil.
            txt_amount.setText(ConvertUnitsUtil.convertLiterToString(record.hybridNrg, 1));
            txt_costs.setText(ConvertUnitsUtil.convertIntToDecimalPrice(record.hybridCosts));

            // datatransfer success indicator
            image_status.setImageDrawable(getResources().getDrawable(R.drawable.tick_sync));

            // Synced records show the tick icon unchanged. Unsynced ones are multiplied with
            // black, which turns the icon black.
            if (record.syncStatus) {
                image_status.setColorFilter(null);
            } else {
                image_status.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
            }

            return convertView;
        }

    }

    /**
     * Asynchronous task to delete the specified external charge record on the Wallbox
     * and, on success, from the local database.
     */
    private class DeleteChargeRecordTask extends AsyncTask<ExternalChargeRecord, Void, NetworkConnection.ConnectionResult> {
        /**
         * Reference to specific {@link de.dordatia.homecharger.json.dto.ExternalChargeRecord} object.
         */
        private ExternalChargeRecord record;

        /**
         * Runs on a background thread and keeps the record in a field so onPostExecute can tell a
         * single deletion from the date-0 delete-all.
         */
        @Override
        protected NetworkConnection.ConnectionResult doInBackground(final ExternalChargeRecord... params) {
            // get object to delete
            record = params[0];
            // get wallbox and pin from state controller
            String ip = StateController.getInstance(false).getWallboxIp();
            // The pin and record.date fill the DELETE path placeholders in that order; the
            // record's JSON is sent as the request body.
            String localPin = StateController.getInstance(false).getWallboxPin();
            // replace placeholders
            String path = String.format(DordatiaUri.DELETE_EXTERNAL_CHARGE_RECORD.getPath(), localPin, record.date);
            // execute uri
            return NetworkConnection.execute(Uri.parse(DordatiaUri.getBaseUrl(ip, NetworkHandler.WALLBOX_PORT) + path).toString(), NetworkConnection.Method.DELETE, null,
                    record.getJsonString());
        }

        /**
         * Runs on the UI thread after the request finishes.
         */
        @Override
        protected void onPostExecute(final NetworkConnection.ConnectionResult result) {
            // Once the user has left the list, only the local rows are still removed, through the
            // application context.
            if (isAdded()) {
                // The progress dialog belongs to the activity, so it is only stopped while the
                // fragment is still attached.
                getBaseActivity().stopProgressDialog();
            }
            // Only HTTP 200 counts as success; any other code leaves the rows marked deleted and
            // unsynced in the database.
            if (result.responseCode == HttpURLConnection.HTTP_OK) {
                // if date timeStamp == 0: delete all records
                if (record.date == 0L) {
                    // Removes every row for this device key that is marked deleted, including
                    // those marked by deleteAllChargeEntries.
                    ExtChargeRecordsDao.deleteAllDeletedFromDatabaseByDevKey(HomeChargerApplication.getApplicationContextGlobal(), StateController.getInstance(false)
                            .getWallboxDeviceKey());
                } else {
                    // find specific record to delete and 
                    // remove record from db from UI thread with marked deleted = true;
                    ExtChargeRecordsDao.Entity entity = ExtChargeRecordsDao.loadRecordsByMillisecondAndDevKey(HomeChargerApplication.getApplicationContextGlobal(), record.date,
                            StateController.getInstance(false).getWallboxDeviceKey());
                    // The lookup returns null when no row matches the record's date, and in that
                    // case nothing is removed.
                    if (entity != null) {
                        ExtChargeRecordsDao recordsDao = new ExtChargeRecordsDao(HomeChargerApplication.getApplicationContextGlobal());
                        recordsDao.delete(entity.getId());
                    }
                }
                // The reload is skipped inside notifyDataSetChanged if the fragment is no longer
                // attached.
                notifyDataSetChanged();
            } else if (isAdded()) {
                // The failure dialog needs the fragment manager and strings, so it is shown only
                // while the fragment is attached.
                OneButtonDialog.createDialog(getString(R.string.TransferFailed)).show(getFragmentManager());
            }
        }
    }
}
