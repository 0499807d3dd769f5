/*
 * Downloads the wallbox charge records page by page, filters them by RFID, and shows them in a
 * sortable list that can be exported. onStart pauses the StateController sync and starts a loader.
 * The loader repeats Read requests until the reply reports no remaining transactions. When the
 * load succeeds, the fragment takes the SettingsActivity lock and a timer sends an Alive request
 * every two seconds. A 503 reply, or repeated failures, ends the screen. onDetach sends Close if
 * the timer was running, releases the lock and resumes sync. Every request goes through the
 * synchronized sendRequest with the same PIN, date bounds and a per-call connection state.
 */
package de.dordatia.homecharger.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.enums.WallboxConnectionState;
import de.dordatia.homecharger.json.dto.ChargeRecord;
import de.dordatia.homecharger.json.dto.ChargeRecords;
import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkConnection;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.dialog.OneButtonDialog;
import de.dordatia.homecharger.utils.ConvertUnitsUtil;
import de.dordatia.homecharger.utils.DateTimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists the charge records read from the wallbox
 */
public class ChargeRecordsListFragment extends BaseHomeChargerFragment
        implements LoaderManager.LoaderCallbacks<ArrayList<ChargeRecord>>,
                   View.OnClickListener
{
    /**
     * Also used as the back-stack name; the alive timer pops back to it inclusively when the
     * wallbox answers 503.
     */
    public static String TAG = ChargeRecordsListFragment.class.getSimpleName();
    /**
     * Created without an explicit Looper, so it runs on the thread that builds the fragment;
     * onLoadFinished uses it to show the failure dialog outside the loader callback instead of
     * committing a dialog transaction inside it.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            OneButtonDialog.createDialog(
                    getString(R.string.TransferFailed)).show(getFragmentManager());
        }
    };

    /**
     * The sort modes are also the positions of the choices in the charge_records_sort string
     * array, because the sort dialog passes the chosen index straight to sortData.
     */
    public static final int DESC_DATE = 0;
    public static final int ASC_DATE = 1;
    public static final int DESC_ENERGY = 2;
    public static final int ASC_ENERGY = 3;

    /**
     * Non-null only while the alive requests are running; releaseLock uses its presence to decide
     * whether a Close request must be sent.
     */
    protected Timer aliveTimer;

    private ChargerRecordsAdapter mAdapter;

    /**
     * Date bounds in seconds, with 0 when no bound was chosen; they are written straight into
     * every request path.
     */
    private long mStartDate, mEndDate;
    private String mRfidUid;

    /**
     * Dates are stored as whole seconds, so a Calendar at 1,700,000,000,500 ms becomes
     * 1,700,000,000; a null Calendar becomes 0, and a null RFID means no filtering.
     */
    public static ChargeRecordsListFragment newInstance(Calendar startDate, Calendar endDate, String rfid) {
        ChargeRecordsListFragment fragment = new ChargeRecordsListFragment();
        Bundle bundle = new Bundle(3);
        bundle.putString("rfid_uid", rfid);
        bundle.putLong("start_date", (startDate == null) ? 0 : startDate.getTimeInMillis() / 1000);
        bundle.putLong("end_date", (endDate == null) ? 0 : endDate.getTimeInMillis() / 1000);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * The check makes a wrong host fail at attach time rather than later, at the SettingsActivity
     * casts in releaseLock and onLoadFinished.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // check that our base activity is the SettingsActivity, otherwise
        // the fragment will fail anyway
        if (!(activity instanceof SettingsActivity)) {
            throw new ClassCastException(activity.toString() + " must be used with SettingActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        mStartDate = bundle.getLong("start_date");
        mEndDate = bundle.getLong("end_date");
        mRfidUid = bundle.getString("rfid_uid");

        mAdapter = new ChargerRecordsAdapter();

        // The fragment asks for the options menu only so that onCreateOptionsMenu can clear it.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(R.layout.fragment_list_charging, container, false);

        // list with its empty view and adapter
        ListView listView = (ListView) contentView.findViewById(android.R.id.list);
        listView.setEmptyView(contentView.findViewById(android.R.id.empty));
        listView.setAdapter(mAdapter);

        // button
        contentView.findViewById(R.id.settings_charge_records_btn_sort).setOnClickListener(this);
        contentView.findViewById(R.id.settings_charge_records_btn_export).setOnClickListener(this);

        // Export and sort stay disabled and dimmed to 30% until onLoadFinished receives a
        // non-empty list.
        contentView.findViewById(R.id.settings_charge_records_btn_export).setEnabled(false);
        contentView.findViewById(R.id.settings_charge_records_btn_export).setAlpha(0.3f);

        contentView.findViewById(R.id.settings_charge_records_btn_sort).setEnabled(false);
        contentView.findViewById(R.id.settings_charge_records_btn_sort).setAlpha(0.3f);

        TextView tvSubtitle = (TextView) contentView.findViewById(R.id.settings_charge_records_txt_subtitle);
        tvSubtitle.setText(R.string.WallboxSettings_ViewChargeRecords);

        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // pause the StateController sync until this fragment is detached
        StateController.getInstance(false).pauseSync = true;

        // start loading the records
        if (getLoaderManager().getLoader(0) == null) {
            // Loading starts only when loader 0 does not exist yet, so returning to a started
            // fragment does not refetch the records or reopen the progress dialog.
            getBaseActivity().startProgressDialog(null, getString(R.string.ProgressHUD_PleaseWait));
            // forceLoad is required because the anonymous AsyncTaskLoader does not override
            // onStartLoading, so initLoader alone would never call loadInBackground.
            getLoaderManager().initLoader(0, null, this).forceLoad();
        }

        onStateChange();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Sync resumes here, not in onStop, so it stays paused while the export fragment replaces
        // this one.
        StateController.getInstance(false).pauseSync = false;

        releaseLock();
    }

    /**
     * Empties the list and, if a successful load started the alive timer, stops it and tells the
     * wallbox to Close; the activity lock is released in every case.
     */
    protected void releaseLock() {
        mAdapter.changeData(null);

        // close lock after user left this fragment
        if (aliveTimer != null) {
            aliveTimer.cancel();
            aliveTimer = null;
            // The Close request runs off the UI thread, and its reply is ignored.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    sendRequest(WallboxConnectionState.Close);
                }
            });
        }
        ((SettingsActivity) getActivity()).releaseLock();
    }

    /**
     * The subtitle names the field the list is sorted by; any mode outside 0 to 3 falls back to
     * the plain title.
     */
    private void setSubtitle() {
        TextView tvSubtitle = (TextView) getView().findViewById(R.id.settings_charge_records_txt_subtitle);
        switch (mAdapter.getSortMode()) {
            case ASC_DATE:
            case DESC_DATE:
                tvSubtitle.setText(R.string.WallboxSettings_ViewChargeRecords_Filter_Date);
                break;

            case ASC_ENERGY:
            case DESC_ENERGY:
                tvSubtitle.setText(R.string.WallboxSettings_ViewChargeRecords_Filter_Energy);
                break;

            default:
                tvSubtitle.setText(R.string.WallboxSettings_ViewChargeRecords);
        }
    }

    @Override
    public Loader<ArrayList<ChargeRecord>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<ArrayList<ChargeRecord>>(getActivity()) {
            @Override
            public ArrayList<ChargeRecord> loadInBackground() {

                // Starting at -1 instead of 0 ensures the loop sends at least one Read request.
                int remTrans = -1;
                ArrayList<ChargeRecord> records = new ArrayList<>();

                // send read requests until no transactions remain;
                // any failed request, or a reply without content, aborts the load

                while (remTrans != 0) {
                    // A missing result or any code other than 200 discards the pages already read
                    // and makes the load return null.
                    NetworkConnection.ConnectionResult result = sendRequest(WallboxConnectionState.Read);
                    if (result == null || result.responseCode != 200) {
                        records = null;
                        break;
                    }

                    JsonElement json = new JsonParser().parse(result.body);
                    if (!result.body.isEmpty()) {
                        JsonObject keyset = json.getAsJsonObject();
                        ChargeRecords chargeRecords = new ChargeRecords(keyset);
                        // Each reply carries the count of transactions still waiting; the loop
                        // ends when it reaches 0.
                        remTrans = chargeRecords.remTrans;
                        // Filtering is applied to each page as it arrives, so records for other
                        // cards are never collected.
                        records.addAll(filterByRfid(chargeRecords.transactions));
                    } else {
                        // a reply without content holds no page, so the list is not read to its end
                        records = null;
                        break;
                    }
                }
                // Returns null on failure; an empty list means the read succeeded but nothing
                // matched.
                return records;
            }
        };
    }

    /**
     * A null filter returns the page list itself. Otherwise the UIDs are matched
     * case-insensitively, and records without a UID are left out.
     */
    private List<ChargeRecord> filterByRfid(List<ChargeRecord> transactions) {

        if (mRfidUid == null) {
            return transactions;
        } else {
            ArrayList<ChargeRecord> filtered = new ArrayList<>();
            for (ChargeRecord rec : transactions) {
                if (mRfidUid.equalsIgnoreCase(rec.uid)) {
                    filtered.add(rec);
                }
            }
            return filtered;
        }
    }


    /**
     * Requests come from the loader thread, the timer thread and the Close runnable; synchronizing
     * on the fragment keeps them from overlapping. The path template receives the PIN, the start
     * and end seconds, and the connection state.
     */
    private synchronized NetworkConnection.ConnectionResult sendRequest(WallboxConnectionState state) {
        String query = String.format(DordatiaUri.GET_CHARGE_RECORDS.getPath(),
                StateController.getInstance(false).getWallboxPin(),
                mStartDate,
                mEndDate,
                state);
        return NetworkConnection.execute(
                Uri.parse(DordatiaUri.getBaseUrl(StateController.getInstance(false).getWallboxIp(), StateController.getInstance(false).getWallboxPort()) + query).toString(),
                NetworkConnection.Method.GET,
                NetworkConnection.getJsonHeaders(),
                null
        );
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<ChargeRecord>> loader, ArrayList<ChargeRecord> data) {
        ((BaseHomeChargerActivity) getActivity()).stopProgressDialog();

        if (data == null) {
            // The message content is not read; any message shows the transfer-failed dialog.
            mHandler.sendEmptyMessage(1);
            return;
        }

        ((SettingsActivity) getActivity()).acquireLock(this);

        // send an alive message regularly while the records are shown
        if (aliveTimer == null) {
            // The first Alive request goes out at once and then every 2000 ms, on the timer's own
            // thread rather than the UI thread.
            aliveTimer = new Timer();
            aliveTimer.scheduleAtFixedRate(new TimerTask() {

                // Counts consecutive failed Alive replies and is reset by any success.
                private int errors = 0;

                @Override
                public void run() {
                    NetworkConnection.ConnectionResult result = sendRequest(WallboxConnectionState.Alive);
                    // While the activity is not resumed, failures are not counted, so a
                    // backgrounded app does not trip the error limit.
                    if (result.responseCode == 200 || !getBaseActivity().isResumed) {
                        errors = 0;
                    } else if (result.responseCode == 503) {
                        // On 503 the timer stops and the back stack is popped through this
                        // fragment's TAG, which removes this screen.
                        cancel();
                        getFragmentManager().popBackStack(ChargeRecordsListFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else if (errors > 2) {
                        // The fourth consecutive failure ends it: errors goes 0 to 1, 2 and 3 on
                        // the first three, then the check errors > 2 cancels the timer and reports
                        // the interrupted connection on the UI thread.
                        cancel();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                getBaseActivity().handleWallboxConnectionInterrupted();
                            }
                        });

                    } else {
                        errors++;
                    }
                }
            }, 0, 2000L);
        }
        // Export and sort are enabled only when records exist; an empty result keeps them dimmed
        // and shows the list's empty view.
        if(!data.isEmpty()) {
            getActivity().findViewById(R.id.settings_charge_records_btn_export).setEnabled(true);
            getActivity().findViewById(R.id.settings_charge_records_btn_export).setAlpha(1.0f);

            getActivity().findViewById(R.id.settings_charge_records_btn_sort).setEnabled(true);
            getActivity().findViewById(R.id.settings_charge_records_btn_sort).setAlpha(1.0f);
        }
        // finally, update the list to show the content
        mAdapter.changeData(data);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<ChargeRecord>> loader) {
        ((BaseHomeChargerActivity) getActivity()).stopProgressDialog();
        // Dropping the data here keeps the adapter from holding on to the loader's list.
        mAdapter.changeData(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.settings_charge_records_btn_export: {
                // The copy is sorted by ascending date for export, leaving the order the user
                // chose in the on-screen list untouched.
                ArrayList<ChargeRecord> recordsCopy = new ArrayList<>();
                recordsCopy.addAll(mAdapter.getData());
                Collections.sort(recordsCopy, new ChargeRecordComparator(ASC_DATE));

                ChargeRecordsExportFragment fragment = new ChargeRecordsExportFragment();
                fragment.setRecord(recordsCopy);

                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container,
                                fragment,
                                ChargeRecordsExportFragment.TAG)
                        .addToBackStack(ChargeRecordsExportFragment.TAG)
                        .commit();
                break;
            }

            case R.id.settings_charge_records_btn_sort: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The current sortMode preselects the matching choice, and the chosen index
                // becomes the new mode, re-sorting the list in place and updating the subtitle.
                builder.setSingleChoiceItems(
                        getResources().getStringArray(R.array.charge_records_sort),
                        mAdapter.sortMode,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mAdapter.sortData(which);
                                setSubtitle();
                            }
                        });
                builder.create().show();
                break;
            }

            default:

        }
    }

    private class ChargerRecordsAdapter extends BaseAdapter {

        /**
         * Starts as an empty list so getCount works before any data arrives; it holds the loader's
         * list itself, which sortData reorders in place.
         */
        private List data = Collections.emptyList();
        private LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        public int sortMode = 0;

        public ChargerRecordsAdapter() {
        }

        /**
         * Resets the mode to DESC_DATE without reordering, so new data shows in load order. The
         * subtitle is refreshed only for real data, and null becomes an empty list.
         */
        public void changeData(ArrayList<ChargeRecord> data) {
            this.sortMode = 0;
            if(data != null) {
                setSubtitle();
            }
            this.data = (data == null) ? Collections.EMPTY_LIST : data;
            notifyDataSetChanged();
        }

        public List getData() {
            return this.data;
        }

        /**
         * mode must be 0 to 3, or the comparator constructor throws IllegalArgumentException.
         */
        public void sortData(int mode) {
            this.sortMode = mode;
            Collections.sort(data, new ChargeRecordComparator(mode));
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
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field below is set on each call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_charge_record, parent, false);
            }

            ChargeRecord record = (ChargeRecord) data.get(position);
            TextView tvDateFrom = (TextView) convertView.findViewById(R.id.settings_charge_records_txt_record_date_from);
            TextView tvDateTo = (TextView) convertView.findViewById(R.id.settings_charge_records_txt_record_date_to);
            TextView tvEnergy = (TextView) convertView.findViewById(R.id.settings_charge_records_txt_charge_energy);
            TextView tvRfid = (TextView) convertView.findViewById(R.id.settings_charge_records_txt_rfid);

            tvDateFrom.setText(
                    getString(R.string.WallboxSettings_ViewChargeRecords_Date_From,
                            DateTimeUtil.getDateTimeString(record.start)));
            tvDateTo.setText(DateTimeUtil.getDateTimeString(record.stop));
            tvEnergy.setText(
                    getString(R.string.WallboxSettings_ViewChargeRecords_kWh,
                            ConvertUnitsUtil.convertWHToKWH(record.chgNrg.intValue())));
            // The RFID text is cleared explicitly; otherwise a recycled row would keep the UID of
            // the record it showed before.
            if(record.uid != null) {
                tvRfid.setText(getString(R.string.WallboxSettings_ViewChargeRecords_RFID,
                        record.uid));
            } else {
                tvRfid.setText("");
            }
            return convertView;
        }
    }

    private class ChargeRecordComparator implements Comparator<ChargeRecord> {

        private int mMode;

        /**
         * Rejects any mode outside the four sort constants.
         */
        public ChargeRecordComparator(int mode) {

            if ( mode < 0 || mode > 3 ) {
                throw new IllegalArgumentException("mode range must be [0:3]");
            }

            mMode = mode;

        }

        @Override
        public int compare(ChargeRecord lhs, ChargeRecord rhs) {
            int retObj = 0;
            switch (mMode) {
                // Records with equal energy are ordered by ascending start in both energy modes,
                // so the sort result does not depend on load order.
                case DESC_ENERGY:
                    retObj = rhs.chgNrg.compareTo(lhs.chgNrg);
                    if (retObj == 0) {
                        retObj = lhs.start.compareTo(rhs.start);
                    }
                    break;
                case ASC_ENERGY:
                    retObj = lhs.chgNrg.compareTo(rhs.chgNrg);
                    if (retObj == 0) {
                        retObj = lhs.start.compareTo(rhs.start);
                    }
                    break;
                // Date modes compare start only, so records with the same start keep their
                // relative order, because Collections.sort is stable.
                case ASC_DATE:
                    retObj = lhs.start.compareTo(rhs.start);
                    break;
                case DESC_DATE:
                    retObj = rhs.start.compareTo(lhs.start);
                    break;
                default:
            }
            return retObj;
        }
    }
}
