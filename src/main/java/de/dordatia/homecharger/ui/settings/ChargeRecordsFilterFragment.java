/*
 * Collects an optional date range and RFID card as filters for the wallbox charge records, then
 * opens the record list with them. The date and RFID rows each push a picker fragment onto the
 * back stack, and the values are handed back through setRange and setRfid. onResume redisplays
 * them when this fragment returns to the front. Applying the filter first sends an Open request
 * for the charge records in the background. Only an HTTP 200 reply leads on to
 * ChargeRecordsListFragment; any other reply shows a list-locked message.
 */
package de.dordatia.homecharger.ui.settings;

import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.enums.WallboxConnectionState;
import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkConnection;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.dialog.OneButtonDialog;
import de.dordatia.homecharger.ui.rfid.PinCheckFragment;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ChargeRecordsFilterFragment extends BaseHomeChargerFragment implements View.OnClickListener {

    /**
     * Labels that display the current filter; they are set in onResume and blanked by the reset
     * button.
     */
    private TextView mDateView;
    private TextView mRfidView;

    /**
     * Both stay null until setRange supplies them, and the reset button clears them again; null is
     * passed on to the list fragment as "no date bound".
     */
    private Calendar mStartDate;
    private Calendar mEndDate;
    /**
     * The name is only displayed, while the UID is what the list fragment filters on.
     */
    private String mRfidName;
    private String mRfidUID;

    /**
     * Formats each range end as a two-digit day, month and year separated by dots, using the
     * device's default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_charge_records_filter, container, false);

        contentView.findViewById(R.id.btn_reset_filter).setOnClickListener(this);
        contentView.findViewById(R.id.btn_apply_filter).setOnClickListener(this);

        mDateView = (TextView) contentView.findViewById(R.id.tv_filter_date);
        mRfidView = (TextView) contentView.findViewById(R.id.tv_filter_rfid);

        contentView.findViewById(R.id.ll_filter_date).setOnClickListener(this);
        contentView.findViewById(R.id.ll_filter_rfid).setOnClickListener(this);

        // The shared page header shows the export title on this screen.
        TextView tvWallboxDescription = (TextView) contentView.findViewById(R.id.common_page_header_tv_wallbox_description);
        tvWallboxDescription.setText(R.string.WallboxSettings_Export);


        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The range is shown only when both ends are set; if either is null, the label keeps
        // whatever text it already had.
        if (mStartDate != null && mEndDate != null) {
            mDateView.setText(String.format("%s - %s", dateFormat.format(mStartDate.getTime()), dateFormat.format(mEndDate.getTime())));
        }

        if (mRfidName != null) {
            mRfidView.setText(mRfidName);
        }

    }

    @Override
    public void onClick(View v) {
        FragmentTransaction transaction;
        switch (v.getId()) {
            case R.id.ll_filter_date:
                // Pushing the range picker onto the back stack means Back returns here, and
                // onResume then shows the range it stored through setRange.
                transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, new ChargeRecordsRangeFragment(), "ChargeRecordRangeFragment")
                        .addToBackStack("ChargeRecordRangeFragment").commit();
                break;

            case R.id.ll_filter_rfid:
                // The RFID choice goes through a PIN check first; the card it ends with is
                // expected to come back through setRfid.
                transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, PinCheckFragment.newInstance(), PinCheckFragment.TAG)
                        .addToBackStack(PinCheckFragment.TAG).commit();
                break;

            // Clearing both the fields and the labels means a later apply sends null dates and a
            // null UID, so the list is not filtered.
            case R.id.btn_reset_filter:
                mStartDate = null;
                mEndDate = null;
                mDateView.setText("");
                mRfidName = null;
                mRfidUID = null;
                mRfidView.setText("");
                break;

            case R.id.btn_apply_filter:
                // The progress dialog stays up until onPostExecute stops it, whatever the response
                // code.
                getBaseActivity().startProgressDialog(null, getString(R.string.ProgressHUD_PleaseWait));

                // executeOnExecutor with the thread pool lets this request run without queuing
                // behind other AsyncTasks on the default serial executor.
                new AsyncTask<Void, Void, Integer>() {

                    @Override
                    protected Integer doInBackground(Void... params) {

                        // The Open request always sends 0 for both date fields; the chosen range
                        // is sent only later, by the list fragment's own requests.
                        final String query = String.format(DordatiaUri.GET_CHARGE_RECORDS.getPath(),
                                StateController.getInstance(false).getWallboxPin(),
                                0,
                                0,
                                WallboxConnectionState.Open);
                        // Only the response code is kept; the reply body is discarded.
                        return NetworkConnection.execute(
                                Uri.parse(DordatiaUri.getBaseUrl(StateController.getInstance(false).getWallboxIp(), StateController.getInstance(false).getWallboxPort()) + query).toString(),
                                NetworkConnection.Method.GET,
                                NetworkConnection.getJsonHeaders(),
                                null
                        ).responseCode;
                    }

                    @Override
                    protected void onPostExecute(Integer responseCode) {
                        getBaseActivity().stopProgressDialog();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            // show the filtered records
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            // The list fragment is added to the back stack under its own TAG,
                            // which lets it pop itself inclusively when the wallbox answers 503.
                            transaction.addToBackStack(ChargeRecordsListFragment.TAG);
                            transaction.replace(R.id.fragment_container,
                                    ChargeRecordsListFragment.newInstance(
                                        mStartDate,
                                        mEndDate,
                                        mRfidUID),
                                    ChargeRecordsListFragment.class.getSimpleName());
                            transaction.commit();
                        } else {
                            OneButtonDialog
                                    .createDialog(getString(R.string.AlertView_List_Locked_Message))
                                    .show(getFragmentManager());
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;


            default:
                break;
        }
    }

    /**
     * Stores the range without touching the views; it is displayed on the next onResume.
     */
    public void setRange(Calendar from, Calendar to) {
        mStartDate = from;
        mEndDate = to;
    }

    /**
     * Stores the card's display name and its UID; the UID is what reaches
     * ChargeRecordsListFragment.newInstance.
     */
    public void setRfid(String name, String uid) {
        mRfidName = name;
        mRfidUID = uid;
    }
}
