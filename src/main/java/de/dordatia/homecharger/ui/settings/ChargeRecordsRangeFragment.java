/*
 * Lets the user choose a start and an end date for the charge records and shows both as dd.MM.yy.
 * The start defaults to the first day of May 2014 and the end to the current moment. Each date
 * picker is bounded by the other date, so the start can never be picked after the end. Apply
 * passes both calendars to the fragment tagged "ChargeRecordsFilterFragment" and then pops this
 * screen off the back stack.
 */
package de.dordatia.homecharger.ui.settings;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ChargeRecordsRangeFragment extends BaseHomeChargerFragment implements View.OnClickListener {

    private TextView mRangeStart;
    private TextView mRangeEnd;

    /**
     * Two-digit year in the device's default locale, so the first of May 2014 shows as 01.05.14.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());

    /**
     * Both calendars are read and changed by the picker listeners and are the objects handed to
     * setRange on apply.
     */
    private final Calendar startTime = Calendar.getInstance();
    private final Calendar endTime;

    public ChargeRecordsRangeFragment() {
        // Calendar months count from zero, so 4 is the fifth month.
        startTime.set(2014, 4, 1, 0, 0, 0);
        // Until an end date is picked, the end is the time this fragment was created, not 23:59:59
        // of that day.
        endTime = Calendar.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_charge_record_range, container, false);
        view.findViewById(R.id.ll_range_start).setOnClickListener(this);
        view.findViewById(R.id.ll_range_end).setOnClickListener(this);
        view.findViewById(R.id.btn_apply_range).setOnClickListener(this);

        mRangeStart = ((TextView) view.findViewById(R.id.tv_range_start));
        mRangeEnd = ((TextView) view.findViewById(R.id.tv_range_end));

        // Labels show the default range before anything is picked.
        mRangeStart.setText(dateFormat.format(startTime.getTime()));
        mRangeEnd.setText(dateFormat.format(endTime.getTime()));

        ((TextView)view.findViewById(R.id.common_page_header_tv_wallbox_description)).setText(R.string.WallboxSettings_Export);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_range_start:
                // The picker opens on the currently stored start date.
                DatePickerDialog startDateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The picker gives the month zero-based, as Calendar.set expects. The range
                        // starts at 00:00:00 of the picked day and ends at 23:59:59 of the other.
                        startTime.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                        mRangeStart.setText(dateFormat.format(startTime.getTime()));
                    }
                }, startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH));
                // The start cannot be later than the current end, in milliseconds.
                startDateDialog.getDatePicker().setMaxDate(endTime.getTimeInMillis());
                startDateDialog.show();
                break;
            case R.id.ll_range_end:
                DatePickerDialog endDateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Picking day 3 sets the end to 23:59:59 on day 3, so that day's records
                        // fall inside the range.
                        endTime.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
                        mRangeEnd.setText(dateFormat.format(endTime.getTime()));
                    }
                }, endTime.get(Calendar.YEAR), endTime.get(Calendar.MONTH), endTime.get(Calendar.DAY_OF_MONTH));
                // The end cannot be earlier than 00:00:00 of the start day.
                endDateDialog.getDatePicker().setMinDate(startTime.getTimeInMillis());
                endDateDialog.show();
                break;
            case R.id.btn_apply_range:
                ((ChargeRecordsFilterFragment)getFragmentManager().findFragmentByTag("ChargeRecordsFilterFragment")).setRange(startTime, endTime);
                // Popping returns to the filter screen that just received the range.
                this.getFragmentManager().popBackStack();
                break;
            default: break;
        }
    }
}
