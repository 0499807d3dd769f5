/*
 * Shows the external charge records stored for the current wallbox device key, lets the user
 * re-sort, add, edit and delete them, and pushes deletions to the wallbox. Records come from the
 * database through loader 0, sorted newest first, and an inner adapter renders and re-sorts them
 * in memory. A deletion first flags rows as deleted and unsynced; inside ECarActivity a background
 * task then sends an HTTP DELETE, and only after an OK response are the local rows removed and the
 * list reloaded. The shared pauseSync flag is set in onStart and cleared in onStop. Inside
 * ECarActivity a lock under TAG is acquired after each load and released in onStop.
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

public class ExternalChargesListFragment extends BaseHomeChargerFragment implements
        LoaderManager.LoaderCallbacks<ArrayList<ExtChargeRecordsDao.Entity>>, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Used as the key for acquireLock and releaseLock on ECarActivity, so both calls must use this
     * same value.
     */
    public static String TAG = ExternalChargesListFragment.class.getSimpleName();
    /**
     * The sort dialog passes the chosen item index straight in as the mode, so the sort string
     * array must list its entries in the order of these six values, 0 to 5.
     */
    public static final int DESC_DATE = 0;
    public static final int ASC_DATE = 1;
    public static final int DESC_KWH = 2;
    public static final int ASC_KWH = 3;
    public static final int DESC_COSTS = 4;
    public static final int ASC_COSTS = 5;

    /**
     * Only an initial value; getView replaces it with a pattern derived from the system date
     * format each time a row is drawn.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    private ExternalChargesAdapter mAdapter;

    /**
     * Set once in onCreate, and -1 when no odometer reading exists. A reading added later is only
     * seen when the fragment is created again.
     */
    private int highestMileageVal;

    public static ExternalChargesListFragment getInstance() {
        return new ExternalChargesListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter's field initializer calls getActivity(), so it can only be built once the
        // fragment is attached, as it is here. onCreateView later hands it to the ListView.
        mAdapter = new ExternalChargesAdapter();
        setHasOptionsMenu(true);
        // May return null when the device has no reading at all, which the branch below maps to
        // -1.
        final KmReadingsDao.Entity highestMileage = KmReadingsDao.loadHighestMileageEntity(getActivity(),
                StateController.getInstance(false).getWallboxDeviceKey());
        if(highestMileage != null) { // highestMileage value is necessary to add charge records
            highestMileageVal = highestMileage.reading.kmRead;
        }else{
            highestMileageVal = -1;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Removes every item, including any added by the host activity, so this screen shows an
        // empty options menu.
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses loader 0 if it exists, and otherwise builds it through onCreateLoader.
        // forceLoad then makes every resume read the database again, even when the loader already
        // holds data.
        final Loader<ArrayList<ExtChargeRecordsDao.Entity>> loader = getLoaderManager().initLoader(0, null, this);
        loader.forceLoad();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View returnView = inflater.inflate(R.layout.fragment_list_externalcharges, container, false);

        final ListView list = (ListView) returnView.findViewById(R.id.lv_ecar_external_charges);
        // Inflated without a parent, so the ListView supplies its layout params when the footer is
        // added.
        FrameLayout footer = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.footer_list_externalcharges, null);

        final Button buttonDeleteAll = (Button) footer.findViewById(R.id.btn_ecar_external_charges_delete);
        buttonDeleteAll.setOnClickListener(this);

        // The footer holds the delete-all button and is no selectable row. It is added before
        // setAdapter, which older ListView versions require.
        list.addFooterView(footer, null, false);
        list.setEmptyView(returnView.findViewById(android.R.id.empty));
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);

        returnView.findViewById(R.id.ecar_external_charges_btn_sort).setOnClickListener(this);
        returnView.findViewById(R.id.ecar_external_charges_btn_add).setOnClickListener(this);

        final TextView txtTitlePrice = (TextView) returnView.findViewById(R.id.ecar_external_charges_txt_title_3);
        // The currency symbol is put into the price-per-kWh unit string, so the column title
        // follows the device locale.
        txtTitlePrice.setText(getString(R.string.Unit_EuroPerKwh, LocaleUnitsUtil.getLocalCurrencySymbol(getActivity())));

        ((TextView) returnView.findViewById(R.id.common_page_header_tv_wallbox_description)).setText(R.string.ExternalChargeList_HeaderLabel);

        return returnView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The lock and the closing request exist only in ECarActivity. In WallboxPairingActivity
        // this screen works purely on local data.
        if(getActivity() instanceof ECarActivity) {
            ((ECarActivity) getActivity()).releaseLock(TAG);

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on AsyncTask's shared serial executor, so the network call does not
                    // block the UI thread during onStop.
                    ECarActivity.sendRequest(DordatiaUri.GET_EXTERNAL_CHARGE_RECORDS, WallboxConnectionState.Close);
                }
            });
        }
        StateController.getInstance(false).pauseSync = false;
        // Destroying the loader triggers onLoaderReset if data was delivered, which empties the
        // adapter. The next onResume then builds a fresh loader.
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sync is paused while this screen is visible. onStop clears the flag again.
        StateController.getInstance(false).pauseSync = true;
        // Called here because the add button exists by onStart. A value of 0 km counts as a valid
        // reading and enables the button.
        onStateChange(); // to set the availability of the add button
    }

    @Override
    public void onStateChange() { // disables the add-button when no odometer record exists for the actual wallbox
        super.onStateChange();

        try {
            // Looked up through the activity window, not getView. If the activity or view is
            // missing, the NullPointerException is swallowed below and the button keeps its state.
            ImageButton BtnAdd = (ImageButton) getActivity().findViewById(R.id.ecar_external_charges_btn_add);

            if(highestMileageVal >= 0){
                BtnAdd.setAlpha(1.0f);
                BtnAdd.setEnabled(true);
            }
            else {
                // Dimmed as well as disabled, so the user can see the add action is unavailable
                // until a mileage exists.
                BtnAdd.setAlpha(0.15f);
                BtnAdd.setEnabled(false);
            }
        }
        catch(NullPointerException e) {
            // View has not been created yet
        }
    }

    private void setSubtitle() {
        // Needs getView() to be non-null. It is only called from the sort dialog callback, while
        // the list is on screen.
        final TextView txtSubtitle = (TextView) getView().findViewById(R.id.common_page_header_tv_wallbox_description);
        final int sortMode = mAdapter.getSortMode();
        // Modes are grouped in pairs, so the subtitle names the sort key but not its direction.
        // For example, ASC_KWH (3) falls into the energy case.
        switch (sortMode) {
            case DESC_DATE:
            case ASC_DATE:
                txtSubtitle.setText(getString(R.string.ExternalChargeList_HeaderLabel_Filter, getString(R.string.Popover_Date)));
                break;
            case DESC_KWH:
            case ASC_KWH:
                txtSubtitle.setText(getString(R.string.ExternalChargeList_HeaderLabel_Filter, getString(R.string.Popover_Energy)));
                break;
            case DESC_COSTS:
            case ASC_COSTS:
                txtSubtitle.setText(getString(R.string.ExternalChargeList_HeaderLabel_Filter, getString(R.string.Popover_Price)));
                break;
            // Reached only for a mode outside 0..5, and restores the plain header label.
            default:
                txtSubtitle.setText(R.string.ExternalChargeList_HeaderLabel);
                break;
        }
    }

    @Override
    public Loader<ArrayList<ExtChargeRecordsDao.Entity>> onCreateLoader(int id, Bundle arg1) {
        // loadInBackground runs on a worker thread. Its result is delivered to onLoadFinished on
        // the UI thread.
        return new AsyncTaskLoader<ArrayList<ExtChargeRecordsDao.Entity>>(getActivity()) {
            @Override
            public ArrayList<ExtChargeRecordsDao.Entity> loadInBackground() {
                ArrayList<ExtChargeRecordsDao.Entity> externalChargeObjectList = ExtChargeRecordsDao.loadExternalChargeObjectListFromDatabaseByDevKey(getActivity(), StateController.getInstance(false).getWallboxDeviceKey());
                // Sorts by date, newest first, which is the same order as DESC_DATE. This matches
                // changeData resetting the sort mode, so the sort dialog's checked item agrees
                // with the list. For example, dates 100 and 200 list 200 first.
                Collections.sort(externalChargeObjectList, new Comparator<ExtChargeRecordsDao.Entity>() {
                    public int compare(ExtChargeRecordsDao.Entity f1, ExtChargeRecordsDao.Entity f2) {
                        return Long.compare(f2.record.date, f1.record.date);
                    }
                });
                return externalChargeObjectList;
            }
        };
    }

    @Override
    public void onLoadFinished(final Loader<ArrayList<ExtChargeRecordsDao.Entity>> loader, final ArrayList<ExtChargeRecordsDao.Entity> externalChargeObjectList) {

        // Replaces the list and resets the sort mode to DESC_DATE, so a manual sort is lost on
        // every reload.
        mAdapter.changeData(externalChargeObjectList);

        if(getActivity() instanceof ECarActivity) {
            ECarActivity extChargeActivity = ((ECarActivity)getActivity());
            // Each finished load inside ECarActivity registers a timer task for the
            // external-records request under TAG. onStop releases it under the same key.
            extChargeActivity.acquireLock(TAG, extChargeActivity.new EcarTimerTask(DordatiaUri.GET_EXTERNAL_CHARGE_RECORDS));
        }

        ((BaseHomeChargerActivity)getActivity()).stopProgressDialog();
    }

    @Override
    public void onLoaderReset(final Loader<ArrayList<ExtChargeRecordsDao.Entity>> loader) {
        // A null argument becomes an empty list in changeData, so the adapter never holds null.
        mAdapter.changeData(null);
        ((BaseHomeChargerActivity)getActivity()).stopProgressDialog();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_ecar_external_charges_delete:
                // A non-zero vehicleType selects the _PEV message, and zero selects the _PHEV
                // message.
                boolean isPVE = StateController.getInstance(false).getWallbox().vehicleType != 0;
                //delete - alert
                AlertDialog.Builder alertDialogDeleteAll = new AlertDialog.Builder(getActivity());
                // Not cancelable, so the dialog closes only through one of its two buttons.
                alertDialogDeleteAll.setCancelable(false);
                alertDialogDeleteAll.setTitle(R.string.ExternalChargeList_DeleteAllEntriesAlert_Title);
                if (isPVE) {
                    alertDialogDeleteAll.setMessage(R.string.ExternalChargeList_DeleteAllEntriesAlert_Message_PEV);
                } else {
                    alertDialogDeleteAll.setMessage(R.string.ExternalChargeList_DeleteAllEntriesAlert_Message_PHEV);
                }
                alertDialogDeleteAll.setPositiveButton(R.string.ExternalChargeList_DeleteAllEntriesAlert_Confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAllChargeEntries();
                    }
                });
                alertDialogDeleteAll.setNegativeButton(R.string.KilometerReadingList_DeleteAllEntriesAlert_Abort, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialogDeleteAll.show();
                break;
            case R.id.ecar_external_charges_btn_add:
                // Outside ECarActivity the host is cast to WallboxPairingActivity. Passing null
                // opens an empty form for a new record.
                if(getActivity() instanceof ECarActivity) {
                    ((ECarActivity) getActivity()).showAddExternalChargeRecordFragment(null, true);
                }else{
                    ((WallboxPairingActivity) getActivity()).showAddExternalChargeFragment(null);
                }
                break;
            case R.id.ecar_external_charges_btn_sort:
                AlertDialog.Builder alertDialogSort = new AlertDialog.Builder(getActivity());
                // The checked item is the current sort mode, and the chosen index `which` becomes
                // the new mode unchanged.
                alertDialogSort.setSingleChoiceItems(getResources().getStringArray(R.array.external_charge_records_sort), mAdapter.getSortMode(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before sorting. The subtitle is updated after
                        // sortData so that it reads the new mode.
                        dialog.dismiss();
                        mAdapter.sortData(which);
                        setSubtitle();
                    }
                });
                alertDialogSort.show();
                break;
        }
    }

    /**
     * Every record for the device is flagged deleted and unsynced in the database first. If the
     * request later fails, the rows stay flagged locally.
     */
    private void deleteAllChargeEntries() {
        for(ExtChargeRecordsDao.Entity e : ExtChargeRecordsDao.loadObjectListFromDatabaseByDevKey(getActivity(), StateController.getInstance(false).getWallboxDeviceKey())){
            e.record.deleted = true;
            e.record.syncStatus = false;
            ExtChargeRecordsDao.updateExtChargeInDatabase(e, getActivity());
        }
        if(getActivity() instanceof ECarActivity) {
            getBaseActivity().startProgressDialog(null, getString(R.string.ProgressHUD_SendingInProgress));
            // A record with date 0 makes the task build the delete path with 0. On an OK response,
            // it takes the branch that purges every row flagged as deleted for the device.
            final ExternalChargeRecord record = new ExternalChargeRecord(0L, 0, 0, 0, 0, false, false);
            new DeleteChargeRecordTask().execute(record);
        }else{
            // Without ECarActivity nothing is sent, so the list is reloaded to reflect the local
            // flags.
            notifyDataSetChanged();
        }
    }

    @Deprecated
    public void notifyDataSetChanged() {
        if(isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLoaderManager().initLoader(0, null, ExternalChargesListFragment.this).forceLoad();
                }
            });
        }
    }

    /**
     * Returns the adapter's live list, in its current sort order. Before the first load, or after
     * a reset, this is the immutable empty list.
     */
    public List getExternalChargeRecordsList() {
        if(mAdapter != null) {
            return mAdapter.data;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // A new untitled dialog with Edit and Delete buttons is built on every row tap.
        final Dialog contextDialog = new Dialog(getActivity());
        contextDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contextDialog.setContentView(R.layout.dialog_ecar_list_charges);

        final Button Edit = (Button) contextDialog.findViewById(R.id.btn_ecar_list_charges_edit);
        final Button Delete = (Button) contextDialog.findViewById(R.id.btn_ecar_list_charges_delete);

        // Looked up through the activity window, the same way as the add button.
        final ListView listCharges = (ListView) getActivity().findViewById(R.id.lv_ecar_external_charges);
        // The item is read when the row is tapped, so a reload before a button press cannot swap
        // it. Reading it through the ListView accounts for the footer.
        final ExtChargeRecordsDao.Entity selectedItem = (ExtChargeRecordsDao.Entity) listCharges.getItemAtPosition(position);

        Edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before navigating. The edit form gets the entity as it was
                // when the row was tapped.
                contextDialog.dismiss();
                if(getActivity() instanceof ECarActivity) {
                    ((ECarActivity) getActivity()).showAddExternalChargeRecordFragment(selectedItem, true);
                }else{
                    ((WallboxPairingActivity) getActivity()).showAddExternalChargeFragment(selectedItem);
                }
            }
        });
        Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation is built when Delete is pressed, and the context dialog is
                // dismissed just before it shows, so only one dialog is visible.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert));
                builder.setTitle(R.string.ExternalChargeList_DeleteAlert_Title);
                builder.setMessage(R.string.ExternalChargeList_DeleteAlert_Message)
                        .setPositiveButton(R.string.ExternalChargeList_DeleteAllEntriesAlert_Confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteExternalChargeRecord(selectedItem);
                            }
                        })
                        .setNegativeButton(R.string.ExternalChargeList_DeleteAllEntriesAlert_Abort, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                contextDialog.dismiss();
                alert.show();
            }
        });

        contextDialog.show();
    }

    /**
     * Flags the single row deleted and unsynced, and updates it by id. In ECarActivity the task
     * then sends the DELETE; elsewhere the list reloads at once and an offline-done toast appears.
     */
    public void deleteExternalChargeRecord (ExtChargeRecordsDao.Entity chargeRecordToDelete){
        ExtChargeRecordsDao dao = new ExtChargeRecordsDao(getActivity().getApplicationContext());
        chargeRecordToDelete.record.deleted = true;
        chargeRecordToDelete.record.syncStatus = false;
        dao.update(chargeRecordToDelete.getId(), chargeRecordToDelete);
        if(getActivity() instanceof ECarActivity){
            // The task keeps this record, and its date identifies the entry both in the DELETE
            // path and in the local lookup after success.
            new DeleteChargeRecordTask().execute(chargeRecordToDelete.record);
        }else{
            notifyDataSetChanged();
            Toast.makeText(getActivity(), R.string.ProgressHUD_DoneOffline, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Orders entities by date (long), by chgNrg or by chgCosts (int), each in both directions,
     * according to the mode it was built with.
     */
    private class ExternalChargeRecordComparator implements Comparator<ExtChargeRecordsDao.Entity> {

        private int mMode;

        public ExternalChargeRecordComparator(int mode) {
            // Accepts exactly the six mode constants, 0 to 5. Any other value throws before a sort
            // can start.
            if (mode < 0 || mode > 5) {
                throw new IllegalArgumentException("mode range must be [0:3]");
            }
            mMode = mode;
        }

        @Override
        public int compare(ExtChargeRecordsDao.Entity lhs, ExtChargeRecordsDao.Entity rhs) {
            // Each case compares one field and swaps the arguments for descending order. For
            // example, with ASC_COSTS and costs 250 and 120, compare returns a positive value, so
            // 120 is listed first.
            switch (mMode) {
                case DESC_DATE:
                    return Long.compare(rhs.record.date, lhs.record.date);
                case ASC_DATE:
                    return Long.compare(lhs.record.date, rhs.record.date);
                case DESC_KWH:
                    return Integer.compare(rhs.record.chgNrg, lhs.record.chgNrg);
                case ASC_KWH:
                    return Integer.compare(lhs.record.chgNrg, rhs.record.chgNrg);
                case DESC_COSTS:
                    return Integer.compare(rhs.record.chgCosts, lhs.record.chgCosts);
                case ASC_COSTS:
                    return Integer.compare(lhs.record.chgCosts, rhs.record.chgCosts);
                default:
                    // Never reached for modes that passed the constructor check. Returning 0 would
                    // leave the order unchanged.
                    return 0;
            }
        }
    }

    private class ExternalChargesAdapter extends BaseAdapter {

        /**
         * Starts as the immutable empty list. changeData then assigns the loaded ArrayList, which
         * sortData sorts in place.
         */
        private List data = Collections.emptyList();
        /**
         * Fetched once, when the adapter is built, from the activity attached at that moment.
         */
        private LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        /**
         * Starts at DESC_DATE to match the order the loader produces.
         */
        private int sortMode = DESC_DATE;

        public void changeData(ArrayList<ExtChargeRecordsDao.Entity> newData) {
            // The sort mode is reset because the loader always delivers newest-first data.
            sortMode = DESC_DATE;
            data = newData == null ? Collections.emptyList() : newData;
            notifyDataSetChanged();
        }

        public void sortData(int sortMode) {
            this.sortMode = sortMode;
            // Sorts the shared list object in place, so getExternalChargeRecordsList callers also
            // see the new order.
            Collections.sort(data, new ExternalChargeRecordComparator(sortMode));
            notifyDataSetChanged();
        }

        public int getSortMode() {
            return sortMode;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position is used as the id, so ids change whenever the list is re-sorted.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A new row is inflated only when the ListView has no recycled view to pass in. A
                // recycled row has all of its fields overwritten below.
                convertView = inflater.inflate(R.layout.list_item_external_charges, parent, false);
            }
            final ExternalChargeRecord chargeData = ((ExtChargeRecordsDao.Entity) data.get(position)).record;
            final TextView txtDate = (TextView) convertView.findViewById(R.id.ecar_external_charges_txt_date);
            final TextView txtAmount = (TextView) convertView.findViewById(R.id.ecar_external_charges_txt_amount);
            final TextView txtCosts = (TextView) convertView.findViewById(R.id.ecar_external_charges_txt_costs);
            final ImageView status = (ImageView) convertView.findViewById(R.id.ecar_external_charges_image_status);
            // The system short date pattern is shortened to a two-digit year, for example
            // dd.MM.yyyy becomes dd.MM.yy. record.date is in seconds, so it is multiplied by 1000
            // before being formatted.
            String dateFormatNoMillis = ((SimpleDateFormat) DateFormat.getDateFormat(HomeChargerApplication.getApplicationContextGlobal())).toLocalizedPattern().replace("yyyy","yy");
            mDateFormat = new SimpleDateFormat(dateFormatNoMillis);
            // set date
            txtDate.setText(mDateFormat.format(new Date(chargeData.date * 1000L)));
            // set amount wh to kwh
            txtAmount.setText(ConvertUnitsUtil.convertWHToKWH(chargeData.chgNrg, 1));
            // set costs
            txtCosts.setText(ConvertUnitsUtil.convertIntToDecimalPrice(chargeData.chgCosts));
            // set status image
            status.setImageDrawable(getResources().getDrawable(R.drawable.tick_sync));
            // Synced rows show the tick in its own colors. Unsynced rows are multiplied with
            // black, which turns the icon black.
            if (chargeData.syncStatus) {
                status.setColorFilter(null);
            } else {
                status.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
            }

            return convertView;
        }
    }

    /**
     * Sends one DELETE request for a record, or for all records when the date is 0. It updates the
     * database only after an HTTP OK response.
     */
    private class DeleteChargeRecordTask extends AsyncTask<ExternalChargeRecord, Void, NetworkConnection.ConnectionResult> {

        private ExternalChargeRecord record;

        @Override
        protected NetworkConnection.ConnectionResult doInBackground(ExternalChargeRecord... params) {
            // Stored so that onPostExecute can tell a single delete from a delete-all and can find
            // the local row.
            record = params[0];
            final String IP = StateController.getInstance(false).getWallboxIp();
            final String pin = StateController.getInstance(false).getWallboxPin();
            // The path template takes the wallbox pin and the record date. A date of 0 produces
            // the delete-all request.
            final String completePath = String.format(DordatiaUri.DELETE_EXTERNAL_CHARGE_RECORD.getPath(), pin, record.date);

            Uri baseUri = Uri.parse(DordatiaUri.getBaseUrl(IP, NetworkHandler.WALLBOX_PORT) + completePath);

            // Uses the wallbox IP and port from StateController, and sends the record's JSON as
            // the request body.
            return NetworkConnection.execute(baseUri.toString(), NetworkConnection.Method.DELETE, null, record.getJsonString());
        }

        @Override
        protected void onPostExecute(NetworkConnection.ConnectionResult result) {
            // The progress dialog is closed first, whatever the result. Once the user has left
            // the list, the local rows are still removed, through the application context.
            if (isAdded()) {
                getBaseActivity().stopProgressDialog();
            }
            // Any other response code leaves the local rows flagged as deleted and unsynced.
            if (result.responseCode == HttpURLConnection.HTTP_OK) {
                if(record.date == 0L){// 0 is the signal for the wallboxbackend, that all entries should be deleted
                    ExtChargeRecordsDao.deleteAllDeletedFromDatabaseByDevKey(HomeChargerApplication.getApplicationContextGlobal(), StateController.getInstance(false).getWallboxDeviceKey());
                }else {// for single record deletion
                    // The row is found by date and device key. If it is already gone, nothing is
                    // deleted, but the list still reloads.
                    ExtChargeRecordsDao.Entity DbRecord =
                            ExtChargeRecordsDao.loadRecordsByMillisecondAndDevKey(HomeChargerApplication.getApplicationContextGlobal(), record.date, StateController.getInstance(false).getWallboxDeviceKey());
                    if (DbRecord != null) {
                        ExtChargeRecordsDao dao = new ExtChargeRecordsDao(HomeChargerApplication.getApplicationContextGlobal());
                        dao.delete(DbRecord.getId());
                    }
                }
                // Reloads only while the fragment is attached, because notifyDataSetChanged checks
                // isAdded.
                notifyDataSetChanged();
            }
            else if (isAdded()) {
                // The failure dialog appears only if the fragment is still attached, since it
                // needs getString and getFragmentManager.
                OneButtonDialog.createDialog(getString(R.string.TransferFailed)).show(getFragmentManager());
            }
        }
    }
}
