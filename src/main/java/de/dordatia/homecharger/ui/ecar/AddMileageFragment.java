/*
 * Shows a form for entering a new kilometer reading, or editing an existing one, for the current
 * wallbox device, and saves it to the local database and, when possible, to the wallbox. Seven
 * single-digit number pickers make up the mileage, and a date picker plus a time picker make up
 * the timestamp. The timestamp is clamped so it is never later than now. On save, isUserInputValid
 * checks the reading against the stored readings and may move it to a free second next to a
 * reading in the same minute. The reading is then stored with syncStatus false and, when online,
 * posted through NetworkConnection. onResponse marks the record as synced, and onFailure undoes
 * the local write.
 */
package de.dordatia.homecharger.ui.ecar;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.dordatia.homecharger.HomeChargerApplication;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.KmReadingsDao;
import de.dordatia.homecharger.enums.WallboxConnectionState;
import de.dordatia.homecharger.json.dto.KilometerReading;
import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkConnection;
import de.dordatia.homecharger.network.NetworkHandler;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.dialog.OneButtonDialog;
import de.dordatia.homecharger.ui.settings.CloseWarningDialog;
import de.dordatia.homecharger.utils.ConvertUnitsUtil;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * "Add kilometer reading" screen
 */
public class AddMileageFragment extends BaseHomeChargerFragment
        implements DatePicker.OnDateChangedListener, View.OnClickListener, Callback {
    /**
     * Used as the lock name on ECarActivity in onStart and onStop, and in the log-style naming of
     * this fragment.
     */
    public static final String TAG = AddMileageFragment.class.getSimpleName();
    /**
     * The seven kilometer pickers below each hold one decimal digit, from the millions place down
     * to the ones place; getValuesAndCreateMileage combines them.
     */
    DatePicker pickerDate;
    TimePicker pickerTime;
    NumberPicker pickerKmMillion;
    NumberPicker pickerKmHundredThousand;
    NumberPicker pickerKmTenThousand;
    NumberPicker pickerKmThousand;
    NumberPicker pickerKmHundred;
    NumberPicker pickerKmTen;
    NumberPicker pickerKmOne;
    /**
     * kmRead of the device's highest stored reading, or -1 when there is none; set in onCreate so
     * initMileagePickers can prefill the digits from it.
     */
    private int highestMileageVal;
    /**
     * While true, onBackPressed shows a CloseWarningDialog instead of leaving. It is set true when
     * the view is created and on every row tap, and set false each time isUserInputValid runs.
     */
    private boolean valuesChanged = false;
    /**
     * Only a default; initDateTimePickers replaces it with a pattern built from the device's
     * locale and 12/24-hour setting.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yy HH:mm");
    /**
     * Non-null means edit mode: the date row is locked to this record's timestamp, save updates
     * this record's id, and onFailure writes this object back.
     */
    private KmReadingsDao.Entity existingRecord = null;
    /**
     * Recomputed only by isCurrentTime, which runs when the time picker changes. When true,
     * getValuesAndCreateDateTime uses second 0 instead of the current second.
     */
    private boolean currentDateChanged = false;
    /**
     * Read from the arguments. Together with a non-null wallbox it decides whether a save is
     * posted or only stored offline.
     */
    private boolean isOnline;
    /**
     * Holds the StateController pauseSync value seen at onStart, so onStop clears the flag only if
     * this fragment was the one that set it.
     */
    private boolean syncPausedByOtherFragment;
    /**
     * Locale number format, so the mileage label shows locale grouping separators, for example
     * 123456 as 123,456 or 123.456.
     */
    private DecimalFormat decimalFormatter = (DecimalFormat) NumberFormat.getInstance();
    /**
     * One listener shared by all seven digit pickers. It is created only once, so a recreated view
     * reuses it.
     */
    private NumberPicker.OnValueChangeListener valueChangedListener;
    // A reading moved to a free second by isUserInputValid, saved in place of the entered one.
    private KilometerReading readingAtFreeDate;
    // The activity that shows the progress dialog of the running post. The fragment can be
    // detached by the time the post ends.
    private BaseHomeChargerActivity postingActivity;

    /**
     * The entity is passed as a Serializable argument, so the fragment can be re-created from its
     * Bundle. Pass null to create a new reading.
     */
    public static AddMileageFragment newInstance(KmReadingsDao.Entity reading, boolean online) {
        AddMileageFragment fragment = new AddMileageFragment();

        // Send any parameters to fragment by using Bundle args
        Bundle args = new Bundle();
        args.putSerializable("reading", reading);
        args.putBoolean("online", online);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Together with onCreateOptionsMenu clearing the menu, this leaves the screen with no menu
        // items.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        existingRecord = (KmReadingsDao.Entity) args.getSerializable("reading");
        isOnline = args.getBoolean("online");

        // Loaded before the view exists because initMileagePickers, called from onCreateView,
        // reads highestMileageVal.
        KmReadingsDao.Entity highestReadingRecord =
                KmReadingsDao.loadHighestMileageEntity(getActivity(), StateController.getInstance(false).getWallboxDeviceKey());
        if (highestReadingRecord != null) {
            highestMileageVal = highestReadingRecord.reading.kmRead;
        } else {
            highestMileageVal = -1;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setting this on view creation means a back press always shows the close warning, until a
        // save attempt resets it in isUserInputValid.
        valuesChanged = true;
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ecar_mileage, container, false);
        view.findViewById(R.id.rl_ecar_mileage_datetime).setOnClickListener(this);
        view.findViewById(R.id.rl_ecar_mileage_kilometer).setOnClickListener(this);
        view.findViewById(R.id.btn_ecar_mileage_save).setOnClickListener(this);
        initializeView(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Remember the previous value before forcing a pause, so onStop does not unpause a sync
        // that another fragment paused.
        syncPausedByOtherFragment = StateController.getInstance(false).pauseSync;
        StateController.getInstance(false).pauseSync = true;

        onStateChange();

        if (getActivity() instanceof ECarActivity) {
            ECarActivity activity = (ECarActivity) getActivity();
            // The EcarTimerTask for GET_KILOMETER_READINGS is handed to the activity's lock under
            // this fragment's TAG.
            activity.acquireLock(TAG, activity.new EcarTimerTask(DordatiaUri.GET_KILOMETER_READINGS));
        }
    }

    @Override
    public void onStateChange() {
        super.onStateChange();
        // The header text depends only on whether an existing record was passed in.
        if (existingRecord == null) {
            showWallboxSubtitleFragmentHeader(getString(R.string.KilometerReading_HeaderLabel_New));
        } else {
            showWallboxSubtitleFragmentHeader(getString(R.string.KilometerReading_HeaderLabel_Edit));
        }
    }

    /**
     * Initialize the views in this fragment
     */
    private void initializeView(View view) {
        initMileagePickers(view);
        initDateTimePickers(view);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unpause only if the sync was not already paused when this fragment started.
        if (!syncPausedByOtherFragment) {
            StateController.getInstance(false).pauseSync = false;
        }

        if (getActivity() instanceof ECarActivity) {
            ECarActivity activity = (ECarActivity) getActivity();
            // The lock is released only if this fragment still holds it; a lock taken by another
            // screen is left alone.
            if (TAG.equals(activity.getLockName())) {
                activity.releaseLock(TAG);
                // sendRequest runs on a background thread, which keeps network work off the UI
                // thread during onStop.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        ECarActivity.sendRequest(DordatiaUri.GET_KILOMETER_READINGS, WallboxConnectionState.Close);
                    }
                });
            }
        }
    }

    /**
     * Compare the actual time with the date and time picker selection and remember
     * whether the selection differs from the current minute
     */
    private void isCurrentTime() {
        // minuend is the current time; subtrahend takes the picker's date, hour and minute, while
        // its seconds stay at the current second.
        Calendar minuend = Calendar.getInstance();
        Calendar subtrahend = Calendar.getInstance();

        subtrahend.set(Calendar.DAY_OF_MONTH, pickerDate.getDayOfMonth());
        subtrahend.set(Calendar.MONTH, pickerDate.getMonth());
        subtrahend.set(Calendar.YEAR, pickerDate.getYear());

        subtrahend.set(Calendar.HOUR_OF_DAY, pickerTime.getCurrentHour());
        subtrahend.set(Calendar.MINUTE, pickerTime.getCurrentMinute());

        // Compares year, month, day of year, hour and minute. For example, pickers at 14:32 when
        // it is now 14:32:45 give false, and pickers at 14:31 give true.
        currentDateChanged = minuend.get(Calendar.YEAR) != subtrahend.get(Calendar.YEAR)
                || minuend.get(Calendar.MONTH) != subtrahend.get(Calendar.MONTH)
                || minuend.get(Calendar.DAY_OF_YEAR) != subtrahend.get(Calendar.DAY_OF_YEAR)
                || minuend.get(Calendar.HOUR_OF_DAY) != subtrahend.get(Calendar.HOUR_OF_DAY)
                || minuend.get(Calendar.MINUTE) != subtrahend.get(Calendar.MINUTE);
    }

    /**
     * Initialize date and time picker views
     */
    private void initDateTimePickers(View view) {
        pickerDate = (DatePicker) view.findViewById(R.id.dp_ecar_mileage_datetime);
        pickerTime = (TimePicker) view.findViewById(R.id.tp_ecar_mileage_datetime);
        // Starts from the locale's short date pattern, taken from the application context.
        String dateFormatLatest = ((SimpleDateFormat) DateFormat.getDateFormat(
                HomeChargerApplication.getApplicationContextGlobal())).toLocalizedPattern();
        // For example, a pattern of "dd.MM.yyyy" becomes "dd.MM.yy", giving "dd.MM.yy HH:mm" in
        // 24-hour mode.
        dateFormatLatest = dateFormatLatest.replace("yyyy", "yy");
        if (DateFormat.is24HourFormat(getActivity())) {
            dateFormatter = new SimpleDateFormat(dateFormatLatest + " HH:mm");
        } else {
            dateFormatter = new SimpleDateFormat(dateFormatLatest + " hh:mm a");
        }
        pickerTime.setIs24HourView(DateFormat.is24HourFormat(getActivity()));

        // With save-from-parent disabled, the parent's state save and restore pass skips these
        // pickers, so a restored parent does not overwrite the values set below.
        pickerDate.setSaveFromParentEnabled(false);
        pickerDate.setSaveEnabled(true);
        // The earliest selectable date is fixed by this millisecond constant.
        pickerDate.setMinDate(1388552400000L);
        pickerTime.setSaveFromParentEnabled(false);
        pickerTime.setSaveEnabled(true);
        // Each time change re-evaluates whether the selection is still the current minute before
        // the label is redrawn, so the label and the seconds handling match.
        pickerTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                isCurrentTime();
                showDateTime();
            }
        });

        Calendar now = Calendar.getInstance();
        // In edit mode the pickers start at the record's time, and the whole date row is disabled
        // and greyed out, because the timestamp identifies the record.
        if (this.existingRecord != null) {
            // Reading dates are stored in seconds, so they are multiplied by 1000 for Date.
            now.setTime(new Date(existingRecord.reading.date * 1000));
            RelativeLayout rlayout = (RelativeLayout) view.findViewById(R.id.rl_ecar_mileage_datetime);
            rlayout.setEnabled(false);
            for (int i = 0; i < rlayout.getChildCount(); i++) {
                View v = rlayout.getChildAt(i);
                if (v instanceof TextView) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.text_deactivated));
                }
            }
        }
        // This fragment is passed as the OnDateChangedListener, so date changes refresh the label
        // through onDateChanged.
        pickerDate.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH), this);
        pickerTime.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
        pickerTime.setCurrentMinute(now.get(Calendar.MINUTE));
        TextView dateTextView = (TextView) view.findViewById(R.id.tv_ecar_mileage_date_value);
        // The label is filled through getValuesAndCreateDateTime, which also clamps a future time
        // back to now.
        dateTextView.setText(dateFormatter.format(getValuesAndCreateDateTime().getTime()));
    }

    /**
     * Initialize kilometer picker views
     */
    private void initMileagePickers(View parent) {
        pickerKmMillion = (NumberPicker) parent.findViewById(R.id.np_ecar_mileage_kilometer_picker_million);
        pickerKmHundredThousand = (NumberPicker) parent.findViewById(R.id.np_ecar_mileage_kilometer_picker_hundredthousand);
        pickerKmTenThousand = (NumberPicker) parent.findViewById(R.id.np_ecar_mileage_kilometer_picker_tenthousand);
        pickerKmThousand = (NumberPicker) parent.findViewById(R.id.np_ecar_mileage_kilometer_picker_thousand);
        pickerKmHundred = (NumberPicker) parent.findViewById(R.id.np_ecar_mileage_kilometer_picker_hundred);
        pickerKmTen = (NumberPicker) parent.findViewById(R.id.np_ecar_mileage_kilometer_picker_ten);
        pickerKmOne = (NumberPicker) parent.findViewById(R.id.np_ecar_mileage_kilometer_picker_one);
        // Only built when missing, so repeated view creation keeps one listener instance.
        if (valueChangedListener == null) {
            valueChangedListener = new NumberPicker.OnValueChangeListener() {

                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    showMileage(getView());
                }
            };
        }

        pickerKmMillion.setOnValueChangedListener(valueChangedListener);
        pickerKmHundredThousand.setOnValueChangedListener(valueChangedListener);
        pickerKmTenThousand.setOnValueChangedListener(valueChangedListener);
        pickerKmThousand.setOnValueChangedListener(valueChangedListener);
        pickerKmHundred.setOnValueChangedListener(valueChangedListener);
        pickerKmTen.setOnValueChangedListener(valueChangedListener);
        pickerKmOne.setOnValueChangedListener(valueChangedListener);

        pickerKmMillion.setSaveEnabled(true);
        pickerKmMillion.setSaveFromParentEnabled(false);
        pickerKmHundredThousand.setSaveEnabled(true);
        pickerKmHundredThousand.setSaveFromParentEnabled(false);
        pickerKmTenThousand.setSaveEnabled(true);
        pickerKmTenThousand.setSaveFromParentEnabled(false);
        pickerKmThousand.setSaveEnabled(true);
        pickerKmThousand.setSaveFromParentEnabled(false);
        pickerKmHundred.setSaveEnabled(true);
        pickerKmHundred.setSaveFromParentEnabled(false);
        pickerKmTen.setSaveEnabled(true);
        pickerKmTen.setSaveFromParentEnabled(false);
        pickerKmOne.setSaveEnabled(true);
        pickerKmOne.setSaveFromParentEnabled(false);

        // Each picker holds a single digit, 0 to 9. Seven digits allow readings up to 9,999,999.
        pickerKmMillion.setMinValue(0);
        pickerKmMillion.setMaxValue(9);
        pickerKmHundredThousand.setMinValue(0);
        pickerKmHundredThousand.setMaxValue(9);
        pickerKmTenThousand.setMinValue(0);
        pickerKmTenThousand.setMaxValue(9);
        pickerKmThousand.setMinValue(0);
        pickerKmThousand.setMaxValue(9);
        pickerKmHundred.setMinValue(0);
        pickerKmHundred.setMaxValue(9);
        pickerKmTen.setMinValue(0);
        pickerKmTen.setMaxValue(9);
        pickerKmOne.setMinValue(0);
        pickerKmOne.setMaxValue(9);

        // if there are already mileages available, prefill the kilometer readings with the newest mileage
        if (highestMileageVal != 0) {
            int digits = 7;
            int[] valuesKm = new int[digits];

            int power = digits - 1;
            // ConvertUnitsUtil turns the stored kmRead into whole kilometers, with 0 decimals,
            // before the value is split into digits.
            int val = ConvertUnitsUtil.convertMeterToKilometer(highestMileageVal, 0);

            // power is 6, so position 0 is the millions digit. For example, 123456 splits into 0,
            // 1, 2, 3, 4, 5, 6.
            for (int i = 0; i < digits; i++) {
                valuesKm[i] = getFigure(val, i, power);
            }
            pickerKmMillion.setValue(valuesKm[0]);
            pickerKmHundredThousand.setValue(valuesKm[1]);
            pickerKmTenThousand.setValue(valuesKm[2]);
            pickerKmThousand.setValue(valuesKm[3]);
            pickerKmHundred.setValue(valuesKm[4]);
            pickerKmTen.setValue(valuesKm[5]);
            pickerKmOne.setValue(valuesKm[6]);
            showMileage(parent);
        }
        // Edit mode shows the edited record's own value rather than the highest one.
        if (existingRecord != null) {
            int digits = 7;
            int[] valuesKm = new int[digits];

            int power = digits - 1;
            int val = ConvertUnitsUtil.convertMeterToKilometer(existingRecord.reading.kmRead, 0);

            for (int i = 0; i < digits; i++) {
                valuesKm[i] = getFigure(val, i, power);
            }
            pickerKmMillion.setValue(valuesKm[0]);
            pickerKmHundredThousand.setValue(valuesKm[1]);
            pickerKmTenThousand.setValue(valuesKm[2]);
            pickerKmThousand.setValue(valuesKm[3]);
            pickerKmHundred.setValue(valuesKm[4]);
            pickerKmTen.setValue(valuesKm[5]);
            pickerKmOne.setValue(valuesKm[6]);
            showMileage(parent);
        }

        // Wrapping is turned off after the values are set, so scrolling past 9 or 0 stops instead
        // of wrapping to the other end.
        pickerKmMillion.setWrapSelectorWheel(false);
        pickerKmHundredThousand.setWrapSelectorWheel(false);
        pickerKmTenThousand.setWrapSelectorWheel(false);
        pickerKmThousand.setWrapSelectorWheel(false);
        pickerKmHundred.setWrapSelectorWheel(false);
        pickerKmTen.setWrapSelectorWheel(false);
        pickerKmOne.setWrapSelectorWheel(false);
    }

    /**
     * Algorithm to disassemble an int to digits
     *
     * @param position the position in the number counted from left to right and starting with 0
     * @param power    the power of ten of the leftmost position
     */
    private int getFigure(int number, int position, int power) {
        // Divides by 10^(power-position), truncates to an int and keeps the last digit. For
        // example, number 123456 with power 6 and position 2 gives (int)(123456/10000) = 12, and
        // 12 % 10 = 2.
        return (int) (number / (Math.pow(10, power - position))) % 10;
    }

    /**
     * Receipt event if one of the back buttons are pressed
     */
    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press; the dialog then decides whether to leave.
        boolean isBackPressHandled = false;
        if (valuesChanged) {
            isBackPressHandled = true;
            new CloseWarningDialog().show(getFragmentManager(), CloseWarningDialog.class.getSimpleName());
        }
        return isBackPressHandled;
    }

    /**
     * Returns a full mileage value
     */
    public int getValuesAndCreateMileage() {
        // Each picker's digit is multiplied by its place value. For example, digits 0, 1, 2, 3, 4,
        // 5, 6 give 123456 kilometers.
        return (pickerKmMillion.getValue() * 1000000)
                + (pickerKmHundredThousand.getValue() * 100000)
                + (pickerKmTenThousand.getValue() * 10000)
                + (pickerKmThousand.getValue() * 1000)
                + (pickerKmHundred.getValue() * 100)
                + (pickerKmTen.getValue() * 10)
                + (pickerKmOne.getValue());
    }

    /**
     * Show the date and time of the actual picker selection
     */
    private void showDateTime() {
        // The time listener can fire when no view is attached, so the label is updated only when a
        // view exists.
        if (getView() != null) {
            TextView dateTextView = (TextView) getView().findViewById(R.id.tv_ecar_mileage_date_value);
            dateTextView.setText(dateFormatter.format(getValuesAndCreateDateTime().getTime()));
        }
    }

    /**
     * Show the kilometer readings of the actual picker selection
     */
    private void showMileage(View parent) {
        // The value listener passes getView(), which can be null, so a null parent skips the
        // update.
        if (parent != null) {
            TextView valueTextView = (TextView) parent.findViewById(R.id.tv_ecar_mileage_kilometer_value);
            valueTextView.setText(decimalFormatter.format(getValuesAndCreateMileage()));
        }
    }

    /**
     * Returns a timestamp from the date and time picker or, when editing, the date and time of the existing
     * record; a timestamp in the future is reset to now
     */
    public Calendar getValuesAndCreateDateTime() {
        // Starts from now, so any field not taken from the pickers, such as the seconds, keeps its
        // current value.
        Calendar date = Calendar.getInstance();
        if (this.existingRecord != null) {
            // In edit mode the pickers are ignored and the record's exact second is kept, so the
            // edit still refers to the same timestamp.
            date.setTimeInMillis(existingRecord.reading.date * 1000);
        } else {
            date.set(Calendar.DAY_OF_MONTH, pickerDate.getDayOfMonth());
            date.set(Calendar.MONTH, pickerDate.getMonth());
            date.set(Calendar.YEAR, pickerDate.getYear());
            date.set(Calendar.HOUR_OF_DAY, pickerTime.getCurrentHour());
            date.set(Calendar.MINUTE, pickerTime.getCurrentMinute());

            // A time other than the current minute is saved at second 0. The current minute keeps
            // the current second, so readings taken in the same minute can still get different
            // seconds.
            if (currentDateChanged) {
                date.set(Calendar.SECOND, 0);
            }
            date.set(Calendar.MILLISECOND, 0);
        }

        // now is compared with matching seconds and zero milliseconds. For example, pickers at
        // 14:35 at 14:32 give 14:35:00 > 14:32:00, so the result becomes 14:32:00 and the pickers
        // are reset to 14:32.
        Calendar now = Calendar.getInstance();
        if (currentDateChanged) {
            now.set(Calendar.SECOND, 0);
        } else {
            now.set(Calendar.SECOND, date.get(Calendar.SECOND));
        }
        now.set(Calendar.MILLISECOND, 0);
        if (now.getTimeInMillis() < date.getTimeInMillis()) {
            date = now;
            // Re-initialising the pickers keeps the display in step with the clamped value that is
            // returned.
            pickerDate.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH), this);
            pickerTime.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
            pickerTime.setCurrentMinute(now.get(Calendar.MINUTE));
        }

        return date;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        showDateTime();
    }

    /**
     * Helper method to calculate a free timestamp in seconds for the given kilometer reading within its minute
     */
    private Long getFreeDateForReading(KilometerReading existingReading) {
        // The search is done for the device key of the current wallbox only.
        ArrayList<KmReadingsDao.Entity> readings;
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(existingReading.date * 1000);

        int minutes = now.get(Calendar.MINUTE);

        // The frame runs from the reading's own second, with milliseconds cleared, to the same
        // second one minute later; both ends are in seconds for the DAO query.
        Calendar from = Calendar.getInstance();
        Calendar to = Calendar.getInstance();
        from.setTimeInMillis(existingReading.date * 1000);
        from.set(Calendar.MILLISECOND, 0);
        from.set(Calendar.MINUTE, minutes);
        to.setTimeInMillis(existingReading.date * 1000);
        to.set(Calendar.MILLISECOND, 0);
        // Calendar is lenient by default, so minute 59 + 1 rolls over to minute 0 of the next
        // hour.
        to.set(Calendar.MINUTE, minutes + 1);

        readings = KmReadingsDao.loadKilometerReadingObjectListFromDatabaseByDevKeyForTimeFrame(
                getActivity(), StateController.getInstance(false).getWallboxDeviceKey(),
                from.getTimeInMillis()/1000, to.getTimeInMillis()/1000);

        Long result = null;
        boolean done = false;

        // The loop stops at the first record that decides a second; indexOf is used to look one
        // record ahead in the list.
        for (KmReadingsDao.Entity record : readings) {
            if (done) {
                break;
            } else {
                int recordsIndex = readings.indexOf(record);

                // If the new value is not below the record's value, the second after that record
                // is used. For example, a record at second 1000 with kmRead 500 and a new kmRead
                // of 600 gives 1001.
                if (existingReading.kmRead < record.reading.kmRead) {
                    if (readings.size() > recordsIndex + 1) {
                        KmReadingsDao.Entity nextRecord = readings.get(recordsIndex + 1);

                        if (existingReading.kmRead >  nextRecord.reading.kmRead) {
                            if (record.reading.date - ((long) nextRecord.reading.kmRead) > 0) {
                                result = record.reading.date;

                                while (!done) {
                                    result = result - 1;
                                    if (!result.equals(nextRecord.reading.date)) {
                                        done = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // If the new value is below the last record in the frame, the second just
                        // before that record is used.
                        result = record.reading.date - 1;
                        done = true;
                        break;
                    }
                } else {
                    result = record.reading.date + 1;
                    done = true;
                    break;
                }
            }
        }

        // null tells isUserInputValid that no second could be chosen, which is also the result for
        // an empty frame.
        if (!done) {
            result = null;
        }

        return result;
    }

    /**
     * General EventHandler
     */
    @Override
    public void onClick(View v) {
        // Save runs the validation and save; taps on the two rows toggle their picker panels.
        if (v.getId() == R.id.btn_ecar_mileage_save) {
            saveMileageClickHandler();
        } else {
            valuesChanged = true;
            LinearLayout datePickerLayout = (LinearLayout)
                    getView().findViewById(R.id.ll_ecar_mileage_datetime_picker);
            LinearLayout kmPickerLayout = (LinearLayout)
                    getView().findViewById(R.id.ll_ecar_mileage_kilometer_picker);
            // Opening one panel always hides the other, so at most one picker panel is visible at
            // a time; tapping an open row closes it.
            if (v.getId() == R.id.rl_ecar_mileage_datetime) {
                kmPickerLayout.setVisibility(View.GONE);
                if (datePickerLayout.getVisibility() == View.VISIBLE) {
                    datePickerLayout.setVisibility(View.GONE);
                } else {
                    datePickerLayout.setVisibility(View.VISIBLE);
                }
            } else if (v.getId() == R.id.rl_ecar_mileage_kilometer) {
                datePickerLayout.setVisibility(View.GONE);
                if (kmPickerLayout.getVisibility() == View.VISIBLE) {
                    kmPickerLayout.setVisibility(View.GONE);
                } else {
                    kmPickerLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Checks if the actual mileage reading object is valid in the context of the already existing records
     */
    private boolean isUserInputValid(KilometerReading newReading) {
        // Reset on every run, so a moved reading from an earlier save attempt is never reused.
        valuesChanged = false;
        readingAtFreeDate = null;
        ArrayList<KmReadingsDao.Entity> records =
                KmReadingsDao.loadKilometerReadingObjectListFromDatabaseByDevKey(
                this.getActivity(), StateController.getInstance(false).getWallboxDeviceKey());
        String message = "";

        String macAddress = StateController.getInstance(false).getWallboxDeviceKey();

        // The highest reading decides which branch applies: no date yet, the new reading earlier
        // than it, at the same second, or later.
        KmReadingsDao.Entity highestReadingRecord = KmReadingsDao.loadHighestMileageEntity(getActivity(), macAddress);
        int highestKmRead = -1;
        long highestMileageDateInSeconds = 0;
        if (highestReadingRecord != null) {
            highestKmRead = highestReadingRecord.reading.kmRead;
            highestMileageDateInSeconds = highestReadingRecord.reading.date;
        }
        // With no highest record, highestKmRead is -1, so any non-negative kmRead passes this
        // check.
        if (highestMileageDateInSeconds == 0) {
            if (highestKmRead >= newReading.kmRead) {
                message = getString(R.string.KilometerReading_ValidationAlert_Low_Message,
                        ConvertUnitsUtil.convertMeterToKilometerString(highestKmRead, 0));
            }
        } else if (highestMileageDateInSeconds > newReading.date){
            // Backdated reading: records are scanned for the last one in list order dated after it
            // and the first one dated before it.
            KilometerReading validatedReading = null;
            KmReadingsDao.Entity lowerRecord = null;
            KmReadingsDao.Entity higherRecord = null;
            for (KmReadingsDao.Entity record : records) {
                if (record.reading.date > newReading.date) {
                    higherRecord = record;
                }
                if (lowerRecord == null && record.reading.date < newReading.date) {
                    lowerRecord = record;
                }
            }

            // A reading in the same minute as a neighbour is moved to a free second. Otherwise its
            // value must lie strictly between the lower and higher record's values.
            if (!records.isEmpty()) {
                if (lowerRecord != null && higherRecord != null) {
                    if (isSameMinute(newReading.date, higherRecord.reading.date)) {
                        Long newDate = getFreeDateForReading(newReading);
                        if (newDate != null) {
                            validatedReading = new KilometerReading(
                                    newDate, newReading.kmRead, newReading.syncStatus, newReading.deleted);
                        } else {
                            message = getString(R.string.ChargeState_GenericError_StateMessage);
                        }
                    } else if (isSameMinute(newReading.date, lowerRecord.reading.date)) {
                        Long newDate = getFreeDateForReading(newReading);
                        if (newDate != null) {
                            validatedReading = new KilometerReading(
                                    newDate, newReading.kmRead, newReading.syncStatus, newReading.deleted);
                        } else {
                            message = getString(R.string.ChargeState_GenericError_StateMessage);
                        }
                    } else if (newReading.kmRead >=  higherRecord.reading.kmRead||
                            newReading.kmRead <= lowerRecord.reading.kmRead) {
                        // The message shows both neighbour values in kilometers, so the user sees
                        // the allowed range.
                        message = getString(R.string.KilometerReading_ValidationAlert_Between_Message,
                                ConvertUnitsUtil.convertMeterToKilometerString(lowerRecord.reading.kmRead, 0),
                                ConvertUnitsUtil.convertMeterToKilometerString(higherRecord.reading.kmRead, 0));
                    }
                }

                // The lower neighbour is checked again, using the moved reading if there is one. A
                // value below the lower record's value is rejected.
                if (message.isEmpty() && lowerRecord != null) {
                    KilometerReading reading = validatedReading == null ? newReading : validatedReading;
                    if (isSameMinute(reading.date, lowerRecord.reading.date)) {
                        Long newDate = getFreeDateForReading(reading);
                        if (newDate != null) {
                            validatedReading = new KilometerReading(
                                    newDate, reading.kmRead, reading.syncStatus, reading.deleted);
                        } else {
                            message = getString(R.string.ChargeState_GenericError_StateMessage);
                        }
                    } else if (reading.kmRead < lowerRecord.reading.kmRead) {
                        message = getString(R.string.KilometerReading_ValidationAlert_Low_Message,
                                ConvertUnitsUtil.convertMeterToKilometerString(lowerRecord.reading.kmRead, 0));
                    }
                }

                // The higher neighbour is checked the same way. Here a value equal to the higher
                // record's value is also rejected.
                if (message.isEmpty() && higherRecord != null) {
                    KilometerReading reading = validatedReading == null ? newReading : validatedReading;
                    if (isSameMinute(reading.date, higherRecord.reading.date)) {
                        Long newDate = getFreeDateForReading(reading);
                        if (newDate != null) {
                            validatedReading = new KilometerReading(
                                    newDate, reading.kmRead, reading.syncStatus, reading.deleted);
                        } else {
                            message = getString(R.string.ChargeState_GenericError_StateMessage);
                        }
                    } else if (reading.kmRead >= higherRecord.reading.kmRead) {
                        message = getString(R.string.KilometerReading_ValidationAlert_High_Message,
                                ConvertUnitsUtil.convertMeterToKilometerString(higherRecord.reading.kmRead, 0));
                    }
                }
            }
        } else if (highestMileageDateInSeconds == newReading.date && existingRecord == null) {
            // A new reading at exactly the highest record's second is in the same minute as it, so
            // a free second is looked up. Only this branch sets readingAtFreeDate.
            if (isSameMinute(newReading.date, highestMileageDateInSeconds)) {
                Long newDate = getFreeDateForReading(newReading);
                if (newDate != null) {
                    readingAtFreeDate = new KilometerReading(
                            newDate, newReading.kmRead, newReading.syncStatus, newReading.deleted);
                } else {
                    message = getString(R.string.KilometerReading_ValidationAlert_DateIsOlder_Message,
                            ConvertUnitsUtil.convertSecondsToDateTime(highestMileageDateInSeconds));
                }
            } else {
                message = getString(R.string.KilometerReading_ValidationAlert_DateNotNewer_Message,
                        ConvertUnitsUtil.convertSecondsToDateTime(highestMileageDateInSeconds));
                        }
        } else if (highestMileageDateInSeconds == newReading.date) {
            // When editing the record that holds the highest date, its value must stay above the
            // first earlier record found in list order.
            KmReadingsDao.Entity lowerRecord = null;

            for (KmReadingsDao.Entity entity : records) {
                if (lowerRecord == null && entity.reading.date < newReading.date) {
                    lowerRecord = entity;
                }
            }
            if (!records.isEmpty() && lowerRecord != null) {
                if (newReading.kmRead <= lowerRecord.reading.kmRead) {
                    message = getString(R.string.KilometerReading_ValidationAlert_Low_Message,
                            ConvertUnitsUtil.convertMeterToKilometerString(lowerRecord.reading.kmRead, 0));
                }
            }

        } else if (highestKmRead >= newReading.kmRead){
            // A reading later than the highest one must have a larger kmRead than the highest
            // stored value.
            message = getString(R.string.KilometerReading_ValidationAlert_Low_Message,
                    ConvertUnitsUtil.convertMeterToKilometerString(highestKmRead, 0));
        }

        // A single message string collects the result: empty means valid, otherwise a one-button
        // alert shows the message and save stops.
        if (message.isEmpty()) {
            return true;
        } else {
            OneButtonDialog validationAlertDialog = OneButtonDialog.createDialog(
                    getString(R.string.KilometerReading_ValidationAlert_Title), message);
            validationAlertDialog.show(getFragmentManager());
            return false;
        }
    }

    /**
     * Send the Kilometer reading value to wallbox and store them in internal database
     */
    private void saveMileageClickHandler() {
        // The date is in epoch seconds, and the kilometer value is multiplied by 10 to form
        // kmRead. For example, 123456 km is stored as 1234560.
        KilometerReading reading = new KilometerReading(getValuesAndCreateDateTime().getTimeInMillis() / 1000,
                getValuesAndCreateMileage() * 10, false, false);

        // Validation runs before anything is written, so an invalid reading leaves the database
        // untouched.
        if (isUserInputValid(reading)) {
            // Use the moved copy when validation found a free second for it.
            if (readingAtFreeDate != null) {
                reading = readingAtFreeDate;
            }
            KmReadingsDao.Entity dbObject = new KmReadingsDao.Entity();
            dbObject.reading = reading;
            // Stored as unsynced first; only a 200 response in onResponse sets syncStatus true.
            dbObject.reading.syncStatus = false;
            dbObject.devKey = StateController.getInstance(false).getWallboxDeviceKey();
            // Edit mode keeps the record's id so the row is updated rather than duplicated.
            if (this.existingRecord != null) {
                dbObject.setId(existingRecord.getId());
                KmReadingsDao.updateKmReadingInDatabase(dbObject, getActivity());
            } else {
                KmReadingsDao.storeKmReadingInDatabase(dbObject, getActivity());
            }

            // The activity is kept in postingActivity because the callbacks may arrive after the
            // fragment has been detached.
            if (StateController.getInstance(false).getWallbox() != null && this.isOnline) {
                postingActivity = getBaseActivity();
                postingActivity.startProgressDialog(null, getString(R.string.ProgressHUD_SendingInProgress));
                // The endpoint path is formatted with the wallbox pin, then appended to the base
                // URL built from the wallbox IP and port.
                String endpoint = String.format(DordatiaUri.POST_KILOMETER_READING.getPath(),
                        StateController.getInstance(false).getWallboxPin());
                Uri uri = Uri.parse(DordatiaUri.getBaseUrl(StateController.getInstance(false).getWallboxIp(),
                        NetworkHandler.WALLBOX_PORT) + endpoint);

                // The reading is passed as the request tag, so both callbacks can find the stored
                // record again by its date.
                NetworkConnection.executeAsync(uri.toString(), NetworkConnection.Method.POST, reading.getJsonString(),
                        reading, this);
            } else {
                Toast.makeText(getActivity(), getString(R.string.ProgressHUD_DoneOffline), Toast.LENGTH_SHORT).show();
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * Helper method to determine if the given timestamps are from the same minute
     */
    private boolean isSameMinute(long date1, long date2) {
        // Integer division of epoch seconds by 60 gives the minute index. For example, 125 and 179
        // both give 2, but 180 gives 3.
        return date1/60 == date2/60;
    }

    /**
     * The callbacks use the application context, which stays available after the fragment is
     * detached.
     */
    public Context getApplicationContext() {
        return HomeChargerApplication.getApplicationContextGlobal();
    }

    @Override
    public void onFailure(Request request, IOException e) {
        postingActivity.stopProgressDialog();
        // On failure, the save is undone in the local database: a new reading, found by the date
        // of the request's tag, is deleted again, and an edited record gets its stored values back.
        if (existingRecord != null) {
            KmReadingsDao.updateKmReadingInDatabase(existingRecord, getApplicationContext());
        } else {
            KmReadingsDao.deleteKmReadingFromDatabase(
                    KmReadingsDao.loadRecordsByMillisecondAndDevKey(getApplicationContext(),
                            ((KilometerReading) request.tag()).date, StateController.getInstance(false).getWallboxDeviceKey()),
                    getApplicationContext());
        }
        // Dialogs must be shown on the UI thread, and this callback can arrive on a network
        // thread. Nothing is shown once the fragment is detached.
        postingActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    OneButtonDialog validationAlertDialog = OneButtonDialog.createDialog(getString(R.string.TransferFailed));
                    validationAlertDialog.show(getFragmentManager());
                }
            }
        });
    }

    @Override
    public void onResponse(Response response) throws IOException {
        // Any status other than 200 means the wallbox did not take the reading.
        if (response.code() != 200) {
            // A non-200 status goes through the same undo path, with a null exception.
            onFailure(response.request(), null);
            return;
        }
        postingActivity.stopProgressDialog();
        // The tag is the reading that was posted, which may be the copy moved to a free second.
        KilometerReading r = (KilometerReading) response.request().tag();
        KmReadingsDao.Entity record =
                KmReadingsDao.loadRecordsByMillisecondAndDevKey(getApplicationContext(), r.date, StateController.getInstance(false).getWallboxDeviceKey());

        // The record is looked up by the posted date and device key; if it is not found, nothing
        // is marked as synced.
        if (record != null) {
            record.reading = r;
            record.reading.syncStatus = true;
            KmReadingsDao.updateKmReadingInDatabase(record, getApplicationContext());
        }

        // The toast and the back navigation are posted to the UI thread for the same reasons as in
        // onFailure.
        postingActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.Done), Toast.LENGTH_SHORT).show();
                    getActivity().onBackPressed();
                }
            }
        });
    }
}
