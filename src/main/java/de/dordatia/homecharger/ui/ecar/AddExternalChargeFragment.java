/*
 * Lets the user create or edit one external charge record: an energy amount in kWh, a tariff and,
 * for new records only, a date and time picked in expandable pickers. newInstance puts the record
 * (null for a new one) and an offline flag in the arguments, which onCreate reads back. When
 * offline, the record is written straight to the local database. When online, PostChargeRecordTask
 * posts it to the wallbox and stores it locally only after a 200 response. While started online
 * inside ECarActivity, the fragment pauses the shared sync flag and holds the activity lock;
 * onStop undoes both.
 */
package de.dordatia.homecharger.ui.ecar;

import android.app.Fragment;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import de.dordatia.homecharger.HomeChargerApplication;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.ExtChargeRecordsDao;
import de.dordatia.homecharger.enums.WallboxConnectionState;
import de.dordatia.homecharger.json.dto.ExternalChargeRecord;
import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkConnection;
import de.dordatia.homecharger.network.NetworkHandler;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.dialog.OneButtonDialog;
import de.dordatia.homecharger.ui.settings.CloseWarningDialog;
import de.dordatia.homecharger.ui.util.DecimalDigitsInputFilter;
import de.dordatia.homecharger.utils.ConvertUnitsUtil;
import de.dordatia.homecharger.utils.LocaleUnitsUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The fragment is itself a date listener, so the date picker can be re-initialized with it as
 * listener after a future date has been clamped to now.
 */
public class AddExternalChargeFragment extends BaseHomeChargerFragment implements DatePicker.OnDateChangedListener, View.OnClickListener {


    /**
     * Also used as the lock name passed to ECarActivity.acquireLock and checked in onStop.
     */
    public static final String TAG = AddExternalChargeFragment.class.getSimpleName();

    private EditText edittextAmount;
    private EditText edittextTariff;

    /**
     * Value of the shared pauseSync flag seen in onStart, so onStop clears the flag only when this
     * fragment was the one that set it.
     */
    private boolean syncPausedByOtherFragment;
    /**
     * When true, onBackPressed shows the close warning instead of letting back go through; it is
     * cleared once a save is accepted.
     */
    private boolean valuesChanged = false;
    /**
     * Null for a new record; otherwise the record being edited, whose stored date is kept and
     * whose database id is reused on update.
     */
    private ExtChargeRecordsDao.Entity existingRecord = null;
    /**
     * Replaced in initDateTimePickers by a pattern built from the device locale; this value only
     * serves until then.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yy HH:mm");

    /**
     * -1 means no expandable group is currently shown.
     */
    private int extendedViewId = -1;
    private boolean isOffline;


    /**
     * Build the fragment through this method, because onCreate reads "record" and "offline" from
     * the arguments without a null check.
     */
    public static AddExternalChargeFragment newInstance(ExtChargeRecordsDao.Entity entity, boolean isOffline) {
        AddExternalChargeFragment fragment = new AddExternalChargeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("record", entity);
        bundle.putBoolean("offline", isOffline);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        existingRecord = (ExtChargeRecordsDao.Entity) args.getSerializable("record");
        isOffline = args.getBoolean("offline");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the menu, so no options are offered while this form is
        // shown.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The form counts as changed from the moment its view is built, so back always asks first.
        valuesChanged = true;
        View v = inflater.inflate(R.layout.fragment_ecar_externalcharge, container, false);


        v.findViewById(R.id.btn_ecar_externalcharge_save).setOnClickListener(this);
        v.findViewById(R.id.rl_ecar_externalcharge_datetime).setOnClickListener(this);

        edittextAmount = (EditText) v.findViewById(R.id.et_ecar_externalcharge_amount_value);
        edittextTariff = (EditText) v.findViewById(R.id.et_ecar_externalcharge_tariff_value);

        return v;
    }


    /**
     * The fields and pickers are filled once for each view, so input survives a stop and start.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initializeView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sets the header to the new or edit label before any sync work starts.
        onStateChange();
        // Only online and hosted by ECarActivity: pause sync and take the activity lock with a
        // timer task that fetches external charge records.
        if (!isOffline && getActivity() instanceof ECarActivity) {
            // The earlier flag value is kept so onStop can leave sync paused when another fragment
            // had already paused it.
            syncPausedByOtherFragment = StateController.getInstance(false).pauseSync;
            StateController.getInstance(false).pauseSync = true;
            if (getActivity() instanceof ECarActivity) {
                ECarActivity activity = (ECarActivity) getActivity();
                activity.acquireLock(TAG, activity.new EcarTimerTask(DordatiaUri.GET_EXTERNAL_CHARGE_RECORDS));
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();

        // In offline mode this fragment did not pause sync, so it leaves the flag alone.
        if (!isOffline && !syncPausedByOtherFragment) {
            StateController.getInstance(false).pauseSync = false;
        }
        if (!isOffline && getActivity() instanceof ECarActivity) {
            ECarActivity activity = (ECarActivity) getActivity();
            // The lock is released only while it is still held under this fragment's TAG; then one
            // request with the Close state is sent for the external charge records.
            if (TAG.equals(activity.getLockName())) {
                activity.releaseLock(TAG);
                // The request runs on AsyncTask's executor so it does not block the main thread
                // during onStop.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        ECarActivity.sendRequest(DordatiaUri.GET_EXTERNAL_CHARGE_RECORDS,
                                WallboxConnectionState.Close);
                    }
                });
            }
        }
    }


    /**
     * The views here are looked up through the activity rather than the inflated view, which is
     * why this runs from onActivityCreated.
     */
    private void initializeView() {
        TextView amount_measure = ((TextView) getActivity().findViewById(R.id.tv_ecar_externalcharge_amount_measure));
        TextView tarif_measure = ((TextView) getActivity().findViewById(R.id.tv_ecar_externalcharge_tariff_measure));

        amount_measure.setText("(" + getString(R.string.Unit_kWh) + ")");
        tarif_measure.setText("(" + getString(R.string.Unit_EuroPerKwh, LocaleUnitsUtil.getLocalCurrencySymbol(getActivity())) + ")");

        initEditTextFields();
        initDateTimePickers();
    }


    @Override
    public void onStateChange() {
        super.onStateChange();

        if (existingRecord == null) {
            showWallboxSubtitleFragmentHeader(getString(R.string.ExternalChargeModify_HeaderLabel_New));
        } else {
            showWallboxSubtitleFragmentHeader(getString(R.string.ExternalChargeModify_HeaderLabel_Edit));
        }
    }

    private void initDateTimePickers() {
        final DatePicker datePicker = (DatePicker) getActivity().findViewById(R.id.dp_ecar_externalcharge_datetime);
        final TimePicker time = (TimePicker) getActivity().findViewById(R.id.tp_ecar_externalcharge_datetime);

        // Example: a locale date pattern "dd.MM.yyyy" becomes "dd.MM.yy", then " HH:mm" or " hh:mm
        // a" is appended depending on the device clock setting.
        String pattern = ((SimpleDateFormat) DateFormat.getDateFormat(HomeChargerApplication
                .getApplicationContextGlobal())).toLocalizedPattern();
        pattern = pattern.replace("yyyy", "yy");  // for preventing 4-digit-year display

        if (DateFormat.is24HourFormat(getActivity())) {
            dateFormatter = new SimpleDateFormat(pattern + " HH:mm");
        } else {
            dateFormatter = new SimpleDateFormat(pattern + " hh:mm a");
        }

        // The picker uses the same 12 or 24 hour mode as the label format chosen above.
        time.setIs24HourView(DateFormat.is24HourFormat(getActivity()));

        // the date picker saves its own state, not as part of its parent
        datePicker.setSaveFromParentEnabled(false);
        datePicker.setSaveEnabled(true);

        // earliest selectable date (beginning of 2014)
        datePicker.setMinDate(1388552400000L);

        // the time picker saves its own state, not as part of its parent
        time.setSaveFromParentEnabled(false);
        time.setSaveEnabled(true);

        time.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minutes) {
                showDateTime();
            }
        });

        DatePicker.OnDateChangedListener onDateChangedListener = new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                showDateTime();
            }
        };

        Calendar calendar = Calendar.getInstance();

        // Stored dates are Unix seconds, so they are multiplied by 1000 for Calendar.
        if (existingRecord != null) {
            calendar.setTime(new Date(existingRecord.record.date * 1000L));

            // disable datetime selection if we update an existing value
            LinearLayout ll_ecar_ext_datetime = (LinearLayout) getActivity().findViewById(R.id
                    .rl_ecar_externalcharge_datetime);
            // The date row is disabled and its text greyed because saving an edited record keeps
            // the stored date anyway.
            ll_ecar_ext_datetime.setEnabled(false);
            for (int i = 0; i < ll_ecar_ext_datetime.getChildCount(); i++) {
                final View view = ll_ecar_ext_datetime.getChildAt(i);
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(getResources().getColor(R.color.text_deactivated));
                }
            }
        }
        // New records start at the current date and time; init also registers the listener, so
        // each date change refreshes the label.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), onDateChangedListener);

        time.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        time.setCurrentMinute(calendar.get(Calendar.MINUTE));

        showDateTime(); // set text field label
    }

    /**
     * Initialize the editfields where the two values of the charge record can be entered manually
     */
    private void initEditTextFields() {
        // Stored watt-hours are shown as kWh with one decimal, and the stored integer price is
        // shown as a decimal price.
        if (existingRecord != null) {
            edittextAmount.setText(ConvertUnitsUtil.convertWHToKWH(existingRecord.record.chgNrg, 1));
            edittextTariff.setText(ConvertUnitsUtil.convertIntToDecimalPrice(existingRecord.record.chgCosts));
        }

        final LinearLayout ll_ecar_ext_kilometer = (LinearLayout) getActivity().findViewById(R.id
                .rl_ecar_externalcharge_kilometer);
        final LinearLayout ll_ecar_ext_tariff = (LinearLayout) getActivity().findViewById(R.id
                .rl_ecar_externalcharge_tariff);

        // Tapping either row focuses its field and collapses any open picker group through
        // onClick.
        ll_ecar_ext_kilometer.setOnClickListener(this);
        ll_ecar_ext_tariff.setOnClickListener(this);

        // The filter gets (3, 1) here and (1, 2) for the tariff, matching the one and two fraction
        // digits forced when each field loses focus.
        edittextAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3, 1)});
        edittextAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On leaving a non-empty field the text is reformatted in the default locale with
                // exactly one fraction digit; for example "12" becomes "12.0", or "12,0" where the
                // comma is the locale separator.
                if (!hasFocus) {
                    if (edittextAmount.length() > 0) {
                        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance();
                        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
                        // Set minimum and maximum fraction digits to the same value. This has
                        // the
                        // effect setting a fix number of fraction digits.
                        formatter.setMinimumFractionDigits(1);
                        formatter.setMaximumFractionDigits(1);
                        formatter.setDecimalSeparatorAlwaysShown(true);
                        symbols.setDecimalSeparator(',');

                        edittextAmount.setText(formatter.format(getDoubleFromString(edittextAmount.getText()
                                .toString())));
                    }
                }
            }
        });
        edittextTariff.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(1, 2)});
        edittextTariff.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Example: "0,3" parses to 0.3 and is shown with exactly two fraction digits, as
                // 0.30 in the locale's own separator.
                if (!hasFocus) {
                    if (edittextTariff.length() > 0) {
                        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance();
                        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
                        // Set minimum and maximum fraction digits to the same value. This has
                        // the
                        // effect setting a fix number of fraction digits.
                        formatter.setMinimumFractionDigits(2);
                        formatter.setMaximumFractionDigits(2);
                        formatter.setDecimalSeparatorAlwaysShown(true);
                        symbols.setDecimalSeparator(',');

                        edittextTariff.setText(formatter.format(getDoubleFromString(edittextTariff.getText()
                                .toString())));
                    }
                }
            }
        });
    }

    /**
     * Accepts comma or dot input. Example: "007,5" loses "00" to give "7,5", then "7.5", which
     * parses as 7.5. "000" keeps its last zero because the lookahead stops the match before the
     * end, so it parses as 0.0.
     */
    private Double getDoubleFromString(String s) {
        // remove leading zeros without touching the zero itself
        String n = s.replaceFirst("^0+(?!$)", "");
        n = n.replace(',', '.');
        // Example: ",5" becomes ".5" and then "0.5"; an empty field becomes "0", so an untouched
        // amount parses as 0.0.
        if (n.isEmpty() || n.charAt(0) == '.') {
            n = "0" + n; // for preventing
            // NumberFormatException
        }
        return Double.parseDouble(n);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when the warning dialog was shown; otherwise it returns false.
        boolean backPressed = false;
        if (valuesChanged) {
            CloseWarningDialog dialog = new CloseWarningDialog();
            dialog.show(this.getFragmentManager(), CloseWarningDialog.class.getSimpleName());
            backPressed = true;
        }
        return backPressed;
    }

    /**
     * Goes through getValuesAndCreateDateTime, so refreshing the label also clamps a future choice
     * to now.
     */
    private void showDateTime() {
        ((TextView) getActivity().findViewById(R.id.tv_ecar_externalcharge_date_value))
                .setText(dateFormatter.format(getValuesAndCreateDateTime().getTime()));
    }

    /**
     * Returns the record time: the stored time for an edited record, otherwise the picker values.
     * Any result later than now is replaced by now, and the pickers are moved to it.
     */
    public Calendar getValuesAndCreateDateTime() {
        final DatePicker datePicker = (DatePicker) getActivity().findViewById(R.id.dp_ecar_externalcharge_datetime);
        final TimePicker time = (TimePicker) getActivity().findViewById(R.id.tp_ecar_externalcharge_datetime);

        Calendar calendar = Calendar.getInstance();
        // Edited records keep their stored time, so the picker values are ignored here.
        if (existingRecord != null) {
            calendar.setTimeInMillis(existingRecord.record.date * 1000L);
        } else {
            // Seconds and milliseconds keep the values Calendar.getInstance gave; only the date,
            // hour and minute come from the pickers.
            calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
            calendar.set(Calendar.MONTH, datePicker.getMonth());
            calendar.set(Calendar.YEAR, datePicker.getYear());
            calendar.set(Calendar.HOUR_OF_DAY, time.getCurrentHour());
            calendar.set(Calendar.MINUTE, time.getCurrentMinute());
        }

        Calendar currentCal = Calendar.getInstance();
        // Now, with milliseconds zeroed, is the upper bound for the chosen time.
        currentCal.set(Calendar.MILLISECOND, 0);

        // Example: picking tomorrow at 10:00 resets both pickers to the current date and time, and
        // the current time is returned. The date picker is re-initialized with this fragment as
        // its listener, so later date changes reach onDateChanged.
        if (currentCal.getTimeInMillis() < calendar.getTimeInMillis()) {
            // reset to current date
            datePicker.init(currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH),
                    currentCal.get(Calendar.DAY_OF_MONTH), this);
            time.setCurrentHour(currentCal.get(Calendar.HOUR_OF_DAY));
            time.setCurrentMinute(currentCal.get(Calendar.MINUTE));
            calendar = currentCal;
        }

        return calendar;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        showDateTime();
    }

    /**
     * Saves the entered charge record locally when offline, otherwise posts it to the wallbox
     */
    public void onClickSaveExternalChargeRecord() {
        closeKeyboard();

        // The record time is sent and stored as Unix seconds.
        long unixRecordTimestampInSeconds = getValuesAndCreateDateTime().getTimeInMillis() / 1000;

        int amountAsInt = ConvertUnitsUtil.convertKWHToWH(getDoubleFromString(edittextAmount.getText()
                .toString()));
        int tariffAsInt = ConvertUnitsUtil.convertDecimalToIntPrice(getDoubleFromString(edittextTariff.getText()
                .toString()));


        // An amount that converts to 0 blocks the save with a dialog; the tariff gets no such
        // check.
        if (amountAsInt == 0) {
            OneButtonDialog.createDialog(getString(R.string.ExternalChargeModify_EnergyAmountMissing)).show
                    (getFragmentManager());
        } else {
            // Cleared before storing or posting, so back no longer warns once a valid save has
            // started.
            valuesChanged = false;
            final ExternalChargeRecord extChargeRecord = new ExternalChargeRecord
                    (unixRecordTimestampInSeconds,
                            amountAsInt, tariffAsInt, null, null, false, false);
            if (isOffline) {
                // Offline: insert a new record or update the edited one, confirm with a toast, and
                // return to the previous screen.
                persistRecord(extChargeRecord, existingRecord == null);
                Toast.makeText(this.getActivity(), R.string.ProgressHUD_DoneOffline, Toast.LENGTH_SHORT).show();
                getFragmentManager().popBackStack();

            } else {
                // The progress dialog stays up until PostChargeRecordTask.onPostExecute stops it.
                getBaseActivity().startProgressDialog(null, getString(R.string.ProgressHUD_SendingInProgress));

                final PostChargeRecordTask postChargeRecordTask = new PostChargeRecordTask();
                // THREAD_POOL_EXECUTOR lets the post run alongside other AsyncTasks instead of
                // waiting in the default serial queue.
                postChargeRecordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, extChargeRecord);
            }
        }
    }

    /**
     * Sets syncStatus on the passed record itself: false for offline saves and true when called
     * after the wallbox answered 200. The device key comes from StateController.
     */
    private void persistRecord(ExternalChargeRecord extChargeRecord, boolean createNew) {
        ExtChargeRecordsDao.Entity entity = new ExtChargeRecordsDao.Entity();
        entity.record = extChargeRecord;
        entity.record.syncStatus = !isOffline;
        entity.devKey = StateController.getInstance(false).getWallboxDeviceKey();
        // Callers pass existingRecord == null as createNew, so on this branch existingRecord is
        // set and its id selects the row to update.
        if (!createNew) {
            entity.setId(existingRecord.getId());
            ExtChargeRecordsDao.updateExtChargeInDatabase(entity, getActivity());
        } else {
            ExtChargeRecordsDao.storeExtChargeInDatabase(entity, getActivity());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ecar_externalcharge_save) {
            onClickSaveExternalChargeRecord();
        }

        else if (v.getId() == R.id.rl_ecar_externalcharge_datetime) {
            // Opening the date and time pickers counts as a change for the back warning.
            valuesChanged = true;
            extendView(R.id.ll_ecar_externalcharge_datetime_picker);
        }

        else if (v.getId() == R.id.rl_ecar_externalcharge_kilometer) {
            // Focusing a field also collapses any open picker group.
            edittextAmount.requestFocus();
            extendView(-1);
        }

        else if (v.getId() == R.id.rl_ecar_externalcharge_tariff) {
            edittextTariff.requestFocus();
            extendView(-1);
        }
    }

    /**
     * Shows a group of views and hides the previously shown one
     *
     * @param viewId id of the group to show; if -1 or if the group is already shown,
     *               the currently shown group is hidden
     */
    private void extendView(int viewId) {
        // Without a view there is nothing to show or hide.
        if (getView() == null) {
            return;
        }

        // Example with groups A and B: from -1, extendView(A) shows A; a second extendView(A)
        // hides it again; extendView(B) while A is shown swaps them; extendView(-1) hides whatever
        // is open.
        if (viewId == -1) {
            if (extendedViewId != -1) {
                getView().findViewById(extendedViewId).setVisibility(View.GONE);
            }
            extendedViewId = -1;
        } else if (extendedViewId == -1) {
            extendedViewId = viewId;
            getView().findViewById(extendedViewId).setVisibility(View.VISIBLE);
        } else if (extendedViewId == viewId) {
            getView().findViewById(extendedViewId).setVisibility(View.GONE);
            extendedViewId = -1;
        } else {
            getView().findViewById(extendedViewId).setVisibility(View.GONE);
            getView().findViewById(viewId).setVisibility(View.VISIBLE);
            extendedViewId = viewId;
        }
    }

    /**
     * Async Task which posts an external Charge Record to the wallbox
     */
    private class PostChargeRecordTask extends AsyncTask<ExternalChargeRecord, Void, Integer> {
        // Taken when the post starts, so the progress dialog is closed even if the fragment is
        // detached by the time the post ends.
        private final BaseHomeChargerActivity activity = getBaseActivity();

        /**
         * Builds the request from the wallbox IP, port and a path formatted with the PIN, then
         * posts the record's JSON. The response code is passed on to onPostExecute.
         */
        @Override
        protected Integer doInBackground(ExternalChargeRecord[] params) {

            int responseCode;
            String ip = StateController.getInstance(false).getWallboxIp();
            String pin = StateController.getInstance(false).getWallboxPin();


            String path = String.format(DordatiaUri.POST_EXTERNAL_CHARGE_RECORD.getPath(), pin);
            Uri requestUri = Uri.parse(DordatiaUri.getBaseUrl(ip, NetworkHandler.WALLBOX_PORT) + path);

            String uri = requestUri.toString();

            String input = params[0].getJsonString();
            NetworkConnection.ConnectionResult result = NetworkConnection.execute(uri, NetworkConnection.Method.POST,
                    null, input);
            responseCode = result.responseCode;


            // The record is stored locally only after the wallbox accepted it with 200, so a
            // failed post leaves no local row; this runs on the background thread.
            if (responseCode == 200) {
                persistRecord(params[0], existingRecord == null);
            }

            return responseCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            activity.stopProgressDialog();
            // Once the fragment is detached, e.g. after the device was turned, nothing is shown. A
            // record the wallbox took is stored already.
            if (!isAdded()) {
                return;
            }
            // On 200 the form is left, the list fragment is refreshed if it is resumed, and a
            // toast confirms. Any other code shows the transfer failed dialog and keeps the form
            // open.
            if (result == 200) {
                valuesChanged = false;
                getFragmentManager().popBackStack();
                Fragment fragment = getFragmentManager().findFragmentByTag(ExternalChargesListFragment.TAG);

                if (fragment != null && fragment.isResumed()) {
                    ((ExternalChargesListFragment) fragment).notifyDataSetChanged();
                }

                Toast.makeText(getActivity(),
                        getString(R.string.Done), Toast.LENGTH_SHORT).show();

            } else {
                OneButtonDialog.createDialog(getString(R.string.TransferFailed)).show(getFragmentManager());
            }

        }

    }


}
