/*
 * Lets the user enter or edit a plug-in hybrid fuel fill-up (litres, price, date and time), then
 * either stores it in the local database when offline or posts it to the wallbox and stores it
 * only after an HTTP 200. newInstance packs the record to edit (null for a new one) and the
 * offline flag into arguments that onCreate reads back, and onActivityCreated fills the inputs and
 * pickers from that record. While started online inside ECarActivity, the fragment sets the shared
 * pauseSync flag and takes the activity's lock, and onStop undoes both and re-requests the charge
 * records. Saving checks the input, converts it to integer units and hands it to
 * PostChargeRecordTask, whose onPostExecute closes the form or shows a failure dialog.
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

public class AddFuelPHEVFragment extends BaseHomeChargerFragment implements DatePicker.OnDateChangedListener, View.OnClickListener {

	public static final String TAG = AddFuelPHEVFragment.class.getSimpleName();
	
	/**
	 * Set when the view is created or the date row is tapped, and cleared only when a save passes
	 * its input checks; while set, onBackPressed shows CloseWarningDialog instead of leaving.
	 */
	private boolean valuesChanged = false;
	/**
	 * Null means a new entry; otherwise it is the entry being edited, whose date is kept fixed and
	 * whose id is reused on update.
	 */
	private ExtChargeRecordsDao.Entity existingRecord = null;
	private boolean isOffline;
	
	/**
	 * Fallback pattern only; initDateTimePickers replaces it with the locale's short date pattern
	 * plus a 24-hour or 12-hour time.
	 */
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yy HH:mm");
	
	/**
	 * Id of the section currently expanded by extendView, or -1 when none is open.
	 */
	private int extendedViewId = -1;

	/**
	 * pauseSync as it was found in onStart, so onStop clears the flag only when this fragment was
	 * the one that set it.
	 */
	private boolean syncPausedByOtherFragment;

	/**
	 * The record must be Serializable and may be null for a new entry; onCreate reads both
	 * arguments back under the same keys.
	 */
	public static AddFuelPHEVFragment newInstance(ExtChargeRecordsDao.Entity existingRecord, boolean isOffline) {
		AddFuelPHEVFragment f = new AddFuelPHEVFragment();
		Bundle b = new Bundle();
		b.putSerializable("record", existingRecord);
		b.putBoolean("offline", isOffline);
		
		f.setArguments(b);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setHasOptionsMenu(true);
		
		Bundle b = getArguments();
		existingRecord = (ExtChargeRecordsDao.Entity) b.getSerializable("record");
		isOffline = b.getBoolean("offline");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// Removing every item hides the activity's menu entries while the form is shown.
		menu.clear();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_ecar_fuelphev, container, false);

		v.findViewById(R.id.btn_ecar_fuelphev_save).setOnClickListener(this);
		v.findViewById(R.id.rl_ecar_fuelphev_datetime).setOnClickListener(this);
		
		// Marks the form dirty from the start, so back asks for confirmation until a save gets
		// past the input checks.
		valuesChanged = true;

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
		
		// Refreshes the header so it reads as a new entry or an edit.
		onStateChange();
		
		// The flag is read before it is set, so fragments stacked on each other can tell who
		// paused sync first; the activity then gets a lock under TAG together with a timer task
		// for GET_EXTERNAL_CHARGE_RECORDS.
		if(!isOffline && this.getActivity() instanceof ECarActivity) {
			syncPausedByOtherFragment = StateController.getInstance(false).pauseSync;
			StateController.getInstance(false).pauseSync = true;
			if(this.getActivity() instanceof ECarActivity)  {
				ECarActivity activity = (ECarActivity) this.getActivity();		
				activity.acquireLock(TAG, activity.new EcarTimerTask(DordatiaUri.GET_EXTERNAL_CHARGE_RECORDS));
			}
		}
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// If another fragment had paused sync first, it stays paused for that fragment. In offline
		// mode this fragment did not pause it.
		if(!isOffline && !syncPausedByOtherFragment) {
			StateController.getInstance(false).pauseSync = false;
		}
				
		if(!isOffline && this.getActivity() instanceof ECarActivity) {			
			ECarActivity activity = (ECarActivity) this.getActivity();
			
			// Only the fragment holding the lock releases it, then fetches the charge records
			// again on a background thread with the connection state Close.
			if(TAG.equals(activity.getLockName())) {
				activity.releaseLock(TAG);
				
				AsyncTask.execute(new Runnable() { public void run() {
					ECarActivity.sendRequest(DordatiaUri.GET_EXTERNAL_CHARGE_RECORDS, WallboxConnectionState.Close);
				}	});
			}					
		}		
	}

	/**
	 * Runs after the activity exists because every view is looked up through
	 * getActivity().findViewById; it labels the units as litres and the local currency, then fills
	 * the inputs and pickers.
	 */
	private void initializeView() {
		TextView amountMeasure = (TextView) this.getActivity().findViewById(R.id.tv_ecar_fuelphev_amount_measure);
		TextView tariffMeasure = (TextView) this.getActivity().findViewById(R.id.tv_ecar_fuelphev_tariff_measure);
		
		amountMeasure.setText("(" + getString(R.string.Unit_Litre) + ")");
		tariffMeasure.setText("(" + getString(R.string.Unit_Amount, LocaleUnitsUtil.getLocalCurrencySymbol(getActivity())) + ")");
		
		initEditTextFields();
		initDateTimePickers();			
	}
	
	@Override
	public void onStateChange(){
		super.onStateChange();
		
		if(existingRecord == null) {
			showWallboxSubtitleFragmentHeader(getString(R.string.FuelEntryModify_HeaderLabel_New));
		}
		else {
			showWallboxSubtitleFragmentHeader(getString(R.string.FuelEntryModify_HeaderLabel_Edit));
		}
	}

	private void initDateTimePickers() {
		DatePicker datePicker = (DatePicker) this.getActivity().findViewById(R.id.dp_ecar_fuelphev_datetime);
		TimePicker timePicker = (TimePicker) this.getActivity().findViewById(R.id.tp_ecar_fuelphev_datetime);

		// Takes the locale's short date pattern and shortens a four-digit year to two, e.g.
		// dd.MM.yyyy becomes dd.MM.yy, then appends the time in the device's clock style.
		String datePattern = ((SimpleDateFormat)DateFormat.getDateFormat(HomeChargerApplication.getApplicationContextGlobal())).toLocalizedPattern().replace("yyyy", "yy");
		
		if ( DateFormat.is24HourFormat(this.getActivity()) ) {
		    dateFormatter = new SimpleDateFormat(datePattern + " HH:mm");
		} else {
		    dateFormatter = new SimpleDateFormat(datePattern + " hh:mm a");
		}

		timePicker.setIs24HourView(DateFormat.is24HourFormat(this.getActivity()));
		// The pickers are left out of the parent's state save and restore and keep their own saved
		// state instead.
		datePicker.setSaveFromParentEnabled(false);
		datePicker.setSaveEnabled(true);
		datePicker.setMinDate(1388552400000L); // 2014-01-01
		timePicker.setSaveFromParentEnabled(false);
		timePicker.setSaveEnabled(true);
		// Each time change redraws the summary text, which also pulls a future time back to now.
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker timePicker, int currentHour, int currentMinute) {
				showDateTime();
			}
		});
		
		DatePicker.OnDateChangedListener dateListener = new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
				showDateTime();
			}
		};
    
		// A new entry starts at the current moment.
		Calendar cal = Calendar.getInstance();
		
		// take the date from record, if it is an edit
		if(existingRecord != null) {
			// record.date holds epoch seconds, hence the factor 1000; the row is also disabled, so
			// it no longer reacts to taps and the picker for an edited entry cannot be opened.
			cal.setTime( new Date(existingRecord.record.date * 1000L) );
			
			// gray out the TextView children of the date/time row
			LinearLayout rl = (LinearLayout)this.getActivity().findViewById(R.id.rl_ecar_fuelphev_datetime);
			rl.setEnabled(false);
			for(int i = 0; i < rl.getChildCount(); i++) {
				View view = rl.getChildAt(i);
				if(view instanceof TextView) {
					((TextView) view).setTextColor(this.getResources().getColor(R.color.text_deactivated));
				}
			}
		}
		
		// Passing dateListener to init routes date changes to the summary; both pickers are set
		// before showDateTime reads them back.
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), dateListener);		
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
		
		showDateTime();
	}

	/**
	 * Both inputs are emptied first; for an edit they then show the stored litres with one decimal
	 * and the stored integer price as a decimal.
	 */
	private void initEditTextFields() {
		EditText etAmount = (EditText) this.getActivity().findViewById(R.id.et_ecar_fuelphev_amount_value);
		
		final EditText etTariff = (EditText) this.getActivity().findViewById(R.id.et_ecar_fuelphev_tariff_value);
		
		etAmount.setText("");
		etTariff.setText("");
		
		if (existingRecord != null) {
			etAmount.setText(ConvertUnitsUtil.convertLiterToString(existingRecord.record.hybridNrg, 1));
			etTariff.setText(ConvertUnitsUtil.convertIntToDecimalPrice(existingRecord.record.hybridCosts));
		}
		
		LinearLayout kilometerContainer = (LinearLayout) this.getActivity().findViewById(R.id.rl_ecar_fuelphev_kilometer);
		LinearLayout tariffContainer = (LinearLayout) this.getActivity().findViewById(R.id.rl_ecar_fuelphev_tariff);
		
		kilometerContainer.setOnClickListener(this);
		tariffContainer.setOnClickListener(this);
		
		etAmount.setOnClickListener(this);
		etTariff.setOnClickListener(this);

		etAmount.setFilters( new InputFilter[] { new DecimalDigitsInputFilter(3,1) } );
		etAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On focus loss the text is rewritten in the default locale's number format with
				// exactly one fraction digit, e.g. 12 becomes 12,0 in a German locale and a blank
				// field becomes 0,0.
				if(!hasFocus){
					DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
					DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
					
					df.setMinimumFractionDigits(1);
					df.setMaximumFractionDigits(1);
					df.setDecimalSeparatorAlwaysShown(true);
					dfs.setDecimalSeparator(',');
					String newText = df.format(getDoubleFromString(etAmount.getText().toString()));
					etAmount.setText(newText);
				}
			}			
		});
		
		etTariff.setFilters( new InputFilter[] { new DecimalDigitsInputFilter(1,2) } );
		
		etTariff.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Same rewrite as for the amount but with two fraction digits, e.g. 1,5 becomes
				// 1,50.
				if(!hasFocus){
					DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
					DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
					
					df.setMinimumFractionDigits(2);
					df.setMaximumFractionDigits(2);
					df.setDecimalSeparatorAlwaysShown(true);
					dfs.setDecimalSeparator(',');
					String newText = df.format(getDoubleFromString(etTariff.getText().toString()));
					etTariff.setText(newText);
				}
			}			
		});
	}
	
	/**
	 * Parses text that may use a comma: leading zeros are removed (a lone 0 is kept), every comma
	 * becomes a dot, and an empty or dot-first result gets a leading 0. E.g. "0,5" → ",5" → ".5" →
	 * "0.5"; "" → "0". Any other non-numeric text makes parseDouble throw NumberFormatException.
	 */
	private Double getDoubleFromString(String val) {
		String ret = val.replaceFirst("^0+(?!$)", "").replace(',', '.');
		
		if(ret.isEmpty() || ret.charAt(0) == '.') {
			ret = "0" + ret;
		}
		
		return Double.parseDouble(ret);
	}	
	
	/**
	 * Reads the live field, so it works only while the fragment's views are attached to the
	 * activity.
	 */
	public Double getValueTariff() {
		return getDoubleFromString(((EditText) getActivity().findViewById(R.id.et_ecar_fuelphev_tariff_value)).getText().toString());
	}
	
	public Double getValueAmount() {
		return getDoubleFromString(((EditText) getActivity().findViewById(R.id.et_ecar_fuelphev_amount_value)).getText().toString());
	}	
	
	@Override
	public boolean onBackPressed() {
		if (valuesChanged) {
			CloseWarningDialog d = new CloseWarningDialog();
			d.show(getFragmentManager(), CloseWarningDialog.class.getSimpleName());
			
			return true;
		}

		return false;
	}
	
	/**
	 * Builds the time through getValuesAndCreateDateTime, so drawing the summary can also reset
	 * pickers that point to the future.
	 */
	private void showDateTime() {
		((TextView)(getActivity().findViewById(R.id.tv_ecar_fuelphev_date_value))).setText(dateFormatter.format(getValuesAndCreateDateTime().getTime()));
	}	
	
	/**
	 * For an edit it returns the stored time whatever the pickers show. For a new entry it takes
	 * the picker date, hour and minute and keeps the seconds and milliseconds of now. A result
	 * later than now is replaced by now and pushed back into the pickers, e.g. picking 18:30 at
	 * 18:10 gives 18:10.
	 */
	public Calendar getValuesAndCreateDateTime() {	
		DatePicker datePicker = (DatePicker) getActivity().findViewById(R.id.dp_ecar_fuelphev_datetime);
		TimePicker timePicker = (TimePicker)getActivity().findViewById(R.id.tp_ecar_fuelphev_datetime);

		Calendar chosen = Calendar.getInstance();

		if(existingRecord != null) { // case EDIT Fuel Record 
			chosen.setTimeInMillis(existingRecord.record.date * 1000L);
		}
		else{ 
			chosen.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
	    	chosen.set(Calendar.MONTH, datePicker.getMonth());
	    	chosen.set(Calendar.YEAR, datePicker.getYear());
	    	chosen.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
	    	chosen.set(Calendar.MINUTE, timePicker.getCurrentMinute());
		}
		
		// check if the chosen date/time is in the future and set to now
		Calendar current = Calendar.getInstance();
		// Now is cut to the whole second, and that cut value is what gets returned when the choice
		// lies ahead.
		current.set(Calendar.MILLISECOND, 0);
		
		if(current.getTimeInMillis() < chosen.getTimeInMillis()) {
        	// Re-initialising passes this fragment as the listener, so later date changes go to
        	// onDateChanged instead of the earlier anonymous listener; both call showDateTime.
        	datePicker.init(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH), this);
        	timePicker.setCurrentHour(current.get(Calendar.HOUR_OF_DAY));
        	timePicker.setCurrentMinute(current.get(Calendar.MINUTE));
        	
        	chosen = current;
		}	
		
		return chosen;
	}

	private void onClickSaveFuelPHEVRecord() {
		closeKeyboard();
		// Integer division drops the milliseconds, giving the epoch seconds that record.date
		// holds.
		long epochSecs = getValuesAndCreateDateTime().getTimeInMillis() / 1000; // Calendar has milliseconds
		int nrg = (int)(getValueAmount() * 10); // converting liter e.g. 12,5 l --> 125
		int costs = ConvertUnitsUtil.convertDecimalToIntPrice(getValueTariff()); // converting from decimal value into Integer value e.g: 3,79 = 379	
		
		// A zero amount or price, including a blank field parsed as 0, stops the save with a
		// message; the amount is checked first.
		if(nrg == 0) {
			OneButtonDialog missingAmount = OneButtonDialog.createDialog(this.getString(R.string.ExternalChargeModify_FuelAmountMissing));
			missingAmount.show(getFragmentManager());
		}
		else if (costs == 0) {
			OneButtonDialog missingAmount = OneButtonDialog.createDialog(this.getString(R.string.ExternalChargeModify_FuelPriceMissing));
			missingAmount.show(getFragmentManager());
		}
		else {
			// Cleared before sending, so back no longer warns even if the post later fails.
			valuesChanged = false;

			ExternalChargeRecord dtoRec = new ExternalChargeRecord(epochSecs, 0, 0, nrg, costs, false, false);		
			
			if(isOffline) {
				// save locally
				persistRecord(dtoRec, existingRecord == null);
				Toast.makeText(this.getActivity(), R.string.ProgressHUD_DoneOffline, Toast.LENGTH_SHORT).show();
								
				this.getFragmentManager().popBackStack();
			}
			else {
				// send it
				getBaseActivity().startProgressDialog(null, getString(R.string.ProgressHUD_SendingInProgress));       
				// Runs on the thread pool rather than the serial executor that AsyncTask.execute
				// uses, so it does not queue behind tasks such as the one started in onStop.
				new PostChargeRecordTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dtoRec);
			}
		}
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		showDateTime();
	}
	
	@Override
	public void onClick(View v) {
		// Tapping a row focuses the input inside it and collapses any open section; tapping the
		// date row toggles the picker and marks the form dirty; any other registered view, such as
		// an input itself, only collapses.
		switch(v.getId()) {
		case R.id.rl_ecar_fuelphev_tariff:
			v.findViewById(R.id.et_ecar_fuelphev_tariff_value).requestFocus();
			extendView(-1);
			break;
		case R.id.rl_ecar_fuelphev_kilometer:
			v.findViewById(R.id.et_ecar_fuelphev_amount_value).requestFocus();
			extendView(-1);
			break;
		case R.id.rl_ecar_fuelphev_datetime:
			valuesChanged = true;
			extendView(R.id.ll_ecar_fuelphev_datetime_picker);
			break;		
		case R.id.btn_ecar_fuelphev_save:
			onClickSaveFuelPHEVRecord();
			break;
		default:
			extendView(-1);
			break;
		}		
	}
	
	/**
	 * Keeps at most one section visible: -1 collapses the open one, the open id toggles it closed,
	 * and a different id swaps which one is shown. Nothing happens without a view.
	 */
	private void extendView(int viewId){			
		if(getView() == null) {
			return;
		}
		
		if(viewId == -1) {
			if(extendedViewId != -1) {
				getView().findViewById(extendedViewId).setVisibility(View.GONE);
			}
			extendedViewId = -1;
			
			return;
		}
		
		if(extendedViewId == -1) {
			extendedViewId = viewId;
			getView().findViewById(viewId).setVisibility(View.VISIBLE);
		} else if(extendedViewId == viewId) {
			getView().findViewById(extendedViewId).setVisibility(View.GONE);
			extendedViewId = -1;
		} else {
			getView().findViewById(extendedViewId).setVisibility(View.GONE);
			getView().findViewById(viewId).setVisibility(View.VISIBLE);
			extendedViewId = viewId;
		}
	}
	
	/**
	 * Stores a new record or updates the existing one in the local database.
	 */
	private void persistRecord(ExternalChargeRecord dtoRec, boolean newRecord) {
		final ExtChargeRecordsDao.Entity dbRec = new ExtChargeRecordsDao.Entity();
		dbRec.record = dtoRec;
		// Marks the record as synced when it went through the wallbox and as unsynced when it was
		// saved offline.
		dbRec.record.syncStatus = !isOffline;
		dbRec.devKey = StateController.getInstance(false).getWallboxDeviceKey();				
		
		if(newRecord) { // store
			ExtChargeRecordsDao.storeExtChargeInDatabase(dbRec, getActivity());
		}
		else{ // update
			// Reusing the edited entity's id makes the update target the existing row.
			dbRec.setId(existingRecord.getId());
			ExtChargeRecordsDao.updateExtChargeInDatabase(dbRec, getActivity()); 
		}
	}
		
	
	/**
	 * The task holds the fragment until the post ends, so a record the wallbox accepted is stored
	 * even when the form was closed meanwhile. The activity is taken when the post starts, so its
	 * progress dialog is closed then too.
	 */
	private static class PostChargeRecordTask extends AsyncTask<ExternalChargeRecord, Void, Integer> {
		AddFuelPHEVFragment fragReference;
		BaseHomeChargerActivity activity;
		
		public PostChargeRecordTask(AddFuelPHEVFragment currentFragmentInstance) {
			fragReference = currentFragmentInstance;
			activity = currentFragmentInstance.getBaseActivity();
		}

		@Override
		protected Integer doInBackground(ExternalChargeRecord... params) {
			int retCode = 0;
			String ip = StateController.getInstance(false).getWallboxIp();
			String pin = StateController.getInstance(false).getWallboxPin();
			
			// The path template takes the wallbox PIN and is joined to a base URL built from the
			// stored IP and the fixed wallbox port.
			String path = String.format(DordatiaUri.POST_EXTERNAL_CHARGE_RECORD.getPath(), pin);
			String uri = Uri.parse(DordatiaUri.getBaseUrl(ip, NetworkHandler.WALLBOX_PORT) + path).toString();
			
			NetworkConnection.ConnectionResult result = NetworkConnection.execute(uri, NetworkConnection.Method.POST, null, params[0].getJsonString());
			retCode = result.responseCode;
			
			// The record is written on the worker thread, before onPostExecute runs, and only for
			// HTTP 200.
			if (retCode == 200) {
				AddFuelPHEVFragment currentFragmentInstance = fragReference;
				if (currentFragmentInstance != null) {
					currentFragmentInstance.persistRecord(params[0], currentFragmentInstance.existingRecord == null);
				}
			}
			
			return retCode;
		}		
		
		@Override
		protected void onPostExecute(Integer result) {
			AddFuelPHEVFragment currentFragmentInstance = fragReference;
			
			activity.stopProgressDialog();
			// Once the fragment is detached, e.g. after the device was turned, nothing is shown.
			if (!currentFragmentInstance.isAdded()) { return; }

			// On success the form is popped and the list is refreshed; any other code shows
			// TransferFailed.
			if (result == 200) {
				currentFragmentInstance.valuesChanged = false;
				currentFragmentInstance.getFragmentManager().popBackStack();
				
				Fragment frag = currentFragmentInstance.getFragmentManager().findFragmentByTag(FuelPHEVRecordsListFragment.TAG);
				
				// The list is refreshed only when it is found by its TAG and is resumed.
				if(frag != null && frag.isResumed()) {	
					FuelPHEVRecordsListFragment checkFragment = (FuelPHEVRecordsListFragment) frag;
					checkFragment.notifyDataSetChanged();
				}
				
				Toast.makeText(currentFragmentInstance.getActivity(), currentFragmentInstance.getString(R.string.Done), Toast.LENGTH_SHORT).show();
			}
			else {
				OneButtonDialog noReachTheDevice = OneButtonDialog.createDialog(currentFragmentInstance.getString(R.string.TransferFailed));
				
				noReachTheDevice.show(currentFragmentInstance.getFragmentManager());
			}
		}
	}
}
