/*
 * Runs the wallbox pairing flow and several e-car record screens as fragments swapped into
 * android.R.id.content, with the launch extra choosing the first screen. A search starts
 * SSDPService by intent, and PairingResult codes arriving in onEventMainThread decide which screen
 * or check follows. Storing a wallbox reads the service's last discovered response, persists it,
 * sends the chosen name to the box, and then asks whether to pair another. The stored wallbox
 * count decides where the "No" and quit answers lead. startHomeScreenActivity queries the saved
 * wallbox off the main thread before opening the home screen, and falls back to the choose screen
 * on any failure.
 */
package de.dordatia.homecharger.ui.pairing;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.util.List;

import de.dordatia.homecharger.PreferencesManager;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.ExtChargeRecordsDao;
import de.dordatia.homecharger.db.dao.KmReadingsDao;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.json.dto.GeneralConfigurationChange;
import de.dordatia.homecharger.network.NetworkHandler;
import de.dordatia.homecharger.pairing.ChargeDataResponse;
import de.dordatia.homecharger.pairing.DevInfoResponse;
import de.dordatia.homecharger.pairing.PairingResult;
import de.dordatia.homecharger.pairing.PairingUtils;
import de.dordatia.homecharger.pairing.SSDPConstants;
import de.dordatia.homecharger.pairing.SSDPSearchResponse;
import de.dordatia.homecharger.pairing.SSDPService;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.SplashScreenActivity;
import de.dordatia.homecharger.ui.dialog.OneButtonDialog;
import de.dordatia.homecharger.ui.ecar.AddExternalChargeFragment;
import de.dordatia.homecharger.ui.ecar.AddFuelPHEVFragment;
import de.dordatia.homecharger.ui.ecar.AddMileageFragment;
import de.dordatia.homecharger.ui.ecar.ExternalChargesListFragment;
import de.dordatia.homecharger.ui.ecar.FuelPHEVRecordsListFragment;
import de.dordatia.homecharger.ui.ecar.KilometerReadingsListFragment;
import de.dordatia.homecharger.ui.homescreen.HomeScreenActivity;

public class WallboxPairingActivity extends BaseHomeChargerActivity {
	/**
	 * Used as the log tag for every Log call in this class.
	 */
	private static final String TAG = WallboxPairingActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Without the extra the choose-wallbox screen is shown. Other values, the home screen's
        // among them, show no fragment at all.
        int startFragment = getIntent().getIntExtra("start_fragment", SplashScreenActivity.FLAG_EXTRA_SHOW_CHOOSE_SCREEN);
        switch (startFragment) {
        case SplashScreenActivity.FLAG_EXTRA_SHOW_START_SCREEN:
            showStartScreenFragment();
            break;
        case SplashScreenActivity.FLAG_EXTRA_SHOW_CHOOSE_SCREEN:
            showChooseWallboxFragment();
            break;
        case SplashScreenActivity.FLAG_EXTRA_SHOW_NO_WALLBOX_FOUNDED_SCREEN:
            showNoWallboxAvailableFragment(false);
            break;
        case SplashScreenActivity.FLAG_EXTRA_SHOW_WALLBOX_FOUNDED_SCREEN:
        	showWallboxSkipFragment();
        }
	}

	/**
	 * Pops the whole back stack (entry 0 inclusive) before replacing the content, so the choose
	 * screen becomes the root and back does not return to screens shown earlier. The replace
	 * itself is not added to the back stack.
	 */
	protected void showChooseWallboxFragment() {
		getFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getFragmentManager().beginTransaction().replace(
                android.R.id.content,
                new ChooseWallboxFragment(),
                ChooseWallboxFragment.TAG).commit();
	}

    /**
     * The progress dialog opened here is closed in onPostExecute on both outcomes. With
     * finishActivity true, this activity is closed after the home screen starts. With false, it
     * stays underneath.
     */
    public void startHomeScreenActivity(final boolean finishActivity) {
    	startProgressDialog(null, getString(R.string.ProgressHUD_Connecting));
        // Every network request runs in doInBackground, and only the Boolean result reaches the
        // main thread.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Without a saved wallbox the task returns false, which leads to the choose
                // screen.
                WallboxDao.Entity wallbox = StateController.getInstance(true).getWallbox();
                if (wallbox == null)
                	return false;
                else {
					// The three requests are chained. Device info is only requested once charge
					// data came back non-null, and the configuration is only posted once device
					// info was stored. A null at either step ends the task with false.
					ChargeDataResponse responseChargeData = PairingUtils.requestChargeData(wallbox.ip, wallbox.pin);
                	if (responseChargeData.chargeData != null) {
	                    StateController.getInstance(false).setChargeData(responseChargeData.chargeData);
						DevInfoResponse responseDevInfo = PairingUtils.requestDevInfo(wallbox.ip, wallbox.pin);
						if (responseDevInfo.devInfo != null) {
							StateController.getInstance(false).setGeneralConfiguration(responseDevInfo.devInfo);
							// Only a returned status of exactly 200 counts as success. For
							// example, 500 gives false and the choose screen opens, even though
							// charge data and device info were already stored in StateController.
							int status = PairingUtils.postDeviceInfo(wallbox.ip, wallbox.pin, new GeneralConfigurationChange());
							return status == 200;
						}
	                    else
	                		return false;
                	}
                	else
                		return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                stopProgressDialog();
                if (success) {
                    Intent myIntent = new Intent(WallboxPairingActivity.this, HomeScreenActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing
                    // HomeScreenActivity in the task, and is paired with finish() below.
                    if (finishActivity)
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                    if (finishActivity)
                        finish();
                } else
                	startPairingActivity(SplashScreenActivity.FLAG_EXTRA_SHOW_CHOOSE_SCREEN, true);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	/**
	 * Clears the back stack in the same way as showChooseWallboxFragment, so the start screen
	 * becomes the root.
	 */
	protected void showStartScreenFragment() {
    	getFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getFragmentManager().beginTransaction().replace(
                android.R.id.content,
                StartScreenFragment.newInstance(),
                StartScreenFragment.TAG).commit();
	}

	// at this action in the start screen we do not start a new activity but
	// display a new fragment; so embed it into the pairing activity...
	public void onClickMoreInfo(View v) {
		// Uses add rather than replace, so the start screen stays in place underneath. Back pops
		// only the web view entry.
		getFragmentManager().beginTransaction()
				.add(android.R.id.content, new MoreInfoWebviewFragment(), MoreInfoWebviewFragment.TAG)
				.addToBackStack(MoreInfoWebviewFragment.TAG)
				.commit();
	}

    /**
     * This handler and the two after it replace the content with a list screen and record it on
     * the back stack, so back returns to the previous screen.
     */
    public void onClickConfigureKilometer(View v) {
        getFragmentManager().beginTransaction().replace(android.R.id.content, KilometerReadingsListFragment.getInstance(), KilometerReadingsListFragment.TAG).addToBackStack(KilometerReadingsListFragment.TAG).commit();
    }

    public void onClickConfigureFuelPHEV(View v) {
        getFragmentManager().beginTransaction().replace(android.R.id.content, FuelPHEVRecordsListFragment.getInstance(), FuelPHEVRecordsListFragment.TAG).addToBackStack(FuelPHEVRecordsListFragment.TAG).commit();
    }

    public void onClickConfigureExternalCharge(View v) {
        getFragmentManager().beginTransaction().replace(android.R.id.content, ExternalChargesListFragment.getInstance(), ExternalChargesListFragment.TAG).addToBackStack(ExternalChargesListFragment.TAG).commit();
    }

	/**
	 * Back on the no-wallbox, recognized or skip screen opens the quit dialog instead of leaving.
	 * A screen counts only if it is found by its tag and is visible. The first match returns.
	 */
	@Override
	public void onBackPressed() {
		Fragment fragment = getFragmentManager().findFragmentByTag(NoWallboxAvailableFragment.TAG);
		if (fragment != null && fragment.isVisible()) {
			showDialogQuitPairing();
			return;
		}
		fragment = getFragmentManager().findFragmentByTag(WallboxRecognizedFragment.TAG);
		if (fragment != null && fragment.isVisible()) {
			showDialogQuitPairing();
			return;
		}
		// The skip screen is looked up by its simple class name, the same tag
		// showWallboxSkipFragment uses. Changing one without the other stops back from being
		// intercepted there.
		fragment = getFragmentManager().findFragmentByTag(SkipWallboxFragment.class.getSimpleName());
		if (fragment != null && fragment.isVisible()) {
			showDialogQuitPairing();
			return;
		}
		// Any other screen gets the default behaviour: pop the back stack or finish.
		super.onBackPressed();
	}

	/**
	 * Tagged with ManualConfigurationFragment.TAG so that checkWallboxPin can find it later.
	 */
	public void onClickManualConfiguration(View v) {
		getFragmentManager().beginTransaction().replace(
				android.R.id.content,
				new ManualConfigurationFragment(),
				ManualConfigurationFragment.TAG).addToBackStack(ManualConfigurationFragment.TAG).commit();
	}

	/**
	 * The progress dialog opened here stays up until a handler reached from onEventMainThread
	 * stops it. The no-wallbox, network-unreachable, wrong-IP and skip paths all do.
	 */
	@Override
	protected void startWallboxSearch() {
        startProgressDialog(null, getString(R.string.Wallbox_Search_Searching));
        Intent intent = new Intent(this, SSDPService.class);
        intent.putExtra(SSDPConstants.KEY_SSDPSERVICE_ACTION_TYPE, SSDPConstants.TYPE_MULTICAST_MESSAGE_VALUE_MSEARCH_ALL_WALLBOXES);
        startService(intent);
	}

    /**
     * Not cancelable, so only the OK button closes it.
     */
    @Override
    public void showDialogOnWrongPin() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getText(R.string.AlertView_Error_Title));
		builder.setMessage(getText(R.string.Wallbox_Wrong_PIN));
		builder.setPositiveButton(getText(R.string.AlertView_OK_Button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
    }

    /**
     * Precondition: SSDPService.lastDiscoveredWallbox must be non-null, because getUuid() is
     * called on it at once. The steps run in this order: check for a known UUID, check that the
     * name is unique, persist, send the name to the box, remember the id, then offer another
     * pairing.
     */
    public void storeWallboxInDatabase(final String pin, final String wallboxName) {
    	final SSDPSearchResponse response = SSDPService.lastDiscoveredWallbox;
        if (WallboxDao.loadWallboxByUuid(this, response.getUuid()) == null) {
	        // The entity is built from the SSDP response plus the given pin, the name and the SSID
	        // of the current Wi-Fi connection.
	        WifiManager mgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	        WallboxDao.Entity wallbox = WallboxDao.createFromSsdpSearchResponse(response);
	        wallbox.pin = pin;
	        wallbox.name = wallboxName;
	        wallbox.wifiSSID = mgr.getConnectionInfo().getSSID();
            // A name that is already taken shows an error and returns before anything is saved or
            // sent to the wallbox.
            if (WallboxDao.loadWallboxByName(this, wallboxName) != null) {
            	String alertMessage = String.format(getString(R.string.Wallbox_NameNotUnique), wallboxName);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setTitle(R.string.AlertView_Error_Title).setMessage(alertMessage).setNeutralButton(R.string.AlertView_OK_Button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog dialogOK = builder.create();
				dialogOK.show();
				return;
            }
			try {
				WallboxDao wallboxDao = new WallboxDao(this);
				// If persistData returns false, nothing further happens and no message is shown.
				if(wallboxDao.persistData(wallbox)) {
					// Only the name is filled in. The seven other fields are passed as null.
					GeneralConfigurationChange data = new GeneralConfigurationChange(
							wallboxName,
							null, null, null, null, null, null, null);
					NetworkHandler.addDevice(response.getIpAddress(), pin).postGeneralConfig(this, data);
                    // Read only after persistData succeeded.
                    PreferencesManager.getInstance(this).setLastUsedWallboxDatabaseId(wallbox.getId());
	                showDialogRegisterAnotherWallbox();
				}
	        } catch (SQLException e) {
	        	Log.e(TAG, "storeWallboxInDatabase(): SQLException: ", e);
	    		OneButtonDialog.createDialog(getString(R.string.Wallbox_NameNotUnique, wallbox.name)).show(getFragmentManager());
	        }
        }
        else {
        	(new Handler()).post(new Runnable() {
				@Override
				public void run() {
		            showDialogWallboxAlreadyRegistered(response.getName());
				}
			});
        }
    }

	/**
	 * Repeating the search reruns the same service start and progress dialog.
	 */
	@Override
	public void onClickRepeatWallboxSearch(View v) {
		startWallboxSearch();
	}

    /**
     * Called after a wallbox was saved successfully, so in that flow the count already includes
     * the new one.
     */
    public void showDialogRegisterAnotherWallbox() {
    	// The count is read once, and the "No" branch uses that same value. At 0 the No button
    	// opens the no-wallbox screen, at 1 startHomeScreenActivity, and at 2 to 15 the choose
    	// screen. At 16 or more no dialog appears and the choose screen opens at once.
    	final int numberOfPairedWallboxes = (int)new WallboxDao(this).count();
    	if (numberOfPairedWallboxes < MAX_NUMBER_OF_WALLBOXES) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
	        builder.setTitle(R.string.Wallbox_Found_AlertViewTitle);
			builder.setMessage(R.string.Wallbox_Found_SaveSuccessfulAlertViewMessage);
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// Passes null as the view, so the handler it calls must not use its argument.
					onClickSearchWallbox(null);
				}
			});
			builder.setNegativeButton(getText(R.string.AlertView_No_Button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					switch (numberOfPairedWallboxes) {
					case 0:
						startPairingActivity(SplashScreenActivity.FLAG_EXTRA_SHOW_NO_WALLBOX_FOUNDED_SCREEN, true);
						break;
					case 1:
						startHomeScreenActivity(true);
						break;
					default:
						startPairingActivity(SplashScreenActivity.FLAG_EXTRA_SHOW_CHOOSE_SCREEN, true);
						break;
					}
				}
			});
			builder.show();
    	} 
    	else
    		startPairingActivity(SplashScreenActivity.FLAG_EXTRA_SHOW_CHOOSE_SCREEN, true);
    }

    /**
     * Not cancelable. The message is the Wallbox_Existing format string filled with the given
     * name.
     */
    public void showDialogWallboxAlreadyRegistered(String wallboxName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
        builder.setTitle(getText(R.string.AlertView_Error_Title));
        String message = String.format(getString(R.string.Wallbox_Existing), wallboxName);
		builder.setMessage(message);
		builder.setPositiveButton(getText(R.string.AlertView_OK_Button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
    }

	@Override
	public void onEventMainThread(PairingResult event) {
		// Result codes without a case here are only logged.
		Log.d(TAG, String.format("onEventMainThread(PairingResult): pairing result code=%d", event.resultCode));
		// Routes each result code to one screen or action.
		switch (event.resultCode) {
		case SSDPService.COMMAND_PAIRING_NO_WALLBOX_FOUND:
			showNoWallboxAvailableFragment(true);
			break;
		case SSDPService.COMMAND_PAIRING_NETWORK_UNREACHABLE:
			showNetworkUnreachable();
			break;
		// Finishing loading device information leads to the PIN check, which needs the manual
		// configuration screen to be present.
		case SSDPService.COMMAND_LOAD_DEVICE_INFORMATION_FINISHED:
			checkWallboxPin();
			break;
		case SSDPService.COMMAND_CHECK_MANUAL_CONFIG_WRONG_IP_ADDRESS:
			stopProgressDialog();
			// For this code, data1 must hold a String, because it is cast without a check.
			showDialogOnWrongIpAddress((String)event.data1);
			break;
		case SSDPService.COMMAND_WALLBOX_SEARCH_FINISHED:
			this.showWallboxSkipFragment();
			break;
		}
	}

	/**
	 * Stops the progress dialog first. The screen goes onto the back stack, but back on it is
	 * caught by onBackPressed and opens the quit dialog.
	 */
	protected void showWallboxRecognizedFragment(int mode) {
		stopProgressDialog();
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, WallboxRecognizedFragment.newInstance(mode), WallboxRecognizedFragment.TAG)
				.addToBackStack(WallboxRecognizedFragment.TAG)
				.commit();
	}

	/**
	 * Replaces the content without a back stack entry. The tag must stay the simple class name
	 * that onBackPressed looks for.
	 */
	private void showWallboxSkipFragment() {
		stopProgressDialog();
		getFragmentManager().beginTransaction()
			.replace(android.R.id.content, SkipWallboxFragment.newInstance(), SkipWallboxFragment.class.getSimpleName())
			.commit();
	}

    /**
     * Only closes the progress dialog. This override shows no message.
     */
    @Override
    public void showNetworkUnreachable() {
    	stopProgressDialog();
    }

	/**
	 * onCreate passes false, so the no-wallbox screen is the first screen with nothing to go back
	 * to. A search result passes true, so the screen is stacked on the one that started the
	 * search.
	 */
	public void showNoWallboxAvailableFragment(boolean addToBackStack) {
		stopProgressDialog();
		final FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(android.R.id.content, NoWallboxAvailableFragment.newInstance(), NoWallboxAvailableFragment.TAG);
		if (addToBackStack)
			transaction.addToBackStack(NoWallboxAvailableFragment.TAG);
		transaction.commit();
	}

    /**
     * Not cancelable. Yes leaves pairing, and No only closes the dialog.
     */
    public void showDialogQuitPairing() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
		builder.setTitle(getText(R.string.AlertView_CancelTitle));
		builder.setMessage(getText(R.string.AlertView_StopPairingMessage));
        builder.setPositiveButton(getText(R.string.AlertView_Yes_Button), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	            // Quitting with one stored wallbox goes to the home screen, with none back to the
	            // start screen, and otherwise to the choose screen.
	            long wallboxCount = new WallboxDao(WallboxPairingActivity.this).count();    
	            if (wallboxCount == 1) {
					startHomeScreenActivity(true);
	            }
	            else
	                if (wallboxCount == 0)
	                	showStartScreenFragment();
	                else {
	                    startPairingActivity(SplashScreenActivity.FLAG_EXTRA_SHOW_CHOOSE_SCREEN, true);
	                }
	        }
		});
        builder.setNegativeButton(getText(R.string.AlertView_No_Button), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	        }
        });
        builder.show();
    }

	/**
	 * Hands the PIN check to the manual configuration screen found by its tag. If that screen is
	 * absent, the error is only logged.
	 */
	public void checkWallboxPin() {
        ManualConfigurationFragment fragment = (ManualConfigurationFragment)getFragmentManager().findFragmentByTag(ManualConfigurationFragment.TAG);
        if (fragment != null)
        	fragment.checkPin();
        else
        	Log.e(TAG, "checkWallboxPin(): ManualConfigurationFragment is null!");
	}

    /**
     * The entity is passed on as given, null included, with false as the second argument.
     */
    public void showAddMileageFragment(KmReadingsDao.Entity entity) {
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, AddMileageFragment.newInstance(entity, false), AddMileageFragment.TAG)
                .addToBackStack(AddMileageFragment.TAG)
                .commit();
    }

    /**
     * Opens the add screen with a null entity.
     */
    public void onClickKilometerReadingsAdd(View v) {
        showAddMileageFragment(null);
    }

    /**
     * Deletion is only a mark. Each synchronized reading for the current wallbox's device key gets
     * deleted set to true and syncStatus set to false, and is then updated in the database. The
     * rows stay in place, and an empty list changes nothing.
     */
    public void onClickDeleteAllKilometerReadings(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.KilometerReadingList_DeleteAllEntriesAlert_Title);
        builder.setMessage(R.string.KilometerReadingList_DeleteAllEntriesAlert_Message)
                .setPositiveButton(R.string.KilometerReadingList_DeleteAllEntriesAlert_Confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                List<KmReadingsDao.Entity> readingEntities = KmReadingsDao.loadSynchronizedKilometerReadingObjectListFromDatabaseByDevKey(getApplicationContext(), StateController.getInstance(false).getWallboxDeviceKey());
                                for (KmReadingsDao.Entity entity : readingEntities) {
                                    entity.reading.deleted = true;
                                    entity.reading.syncStatus = false;
                                    KmReadingsDao.updateKmReadingInDatabase(entity, getApplicationContext());
                                }
                            }
                        })
                .setNegativeButton(R.string.KilometerReadingList_DeleteAllEntriesAlert_Abort,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Like showAddMileageFragment, but for external charge records, with true as the second
     * argument.
     */
    public void showAddExternalChargeFragment(ExtChargeRecordsDao.Entity entity) {
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, AddExternalChargeFragment.newInstance(entity, true), AddExternalChargeFragment.TAG)
                .addToBackStack(AddExternalChargeFragment.TAG)
                .commit();
    }

    /**
     * Takes the same ExtChargeRecordsDao.Entity type as the external charge screen, and also
     * passes true.
     */
    public void showAddFuelPHEVFragment(ExtChargeRecordsDao.Entity entity) {
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, AddFuelPHEVFragment.newInstance(entity, true), AddFuelPHEVFragment.TAG)
                .addToBackStack(AddFuelPHEVFragment.TAG)
                .commit();
    }

	/**
	 * This activity returns false here and from startSyncService below.
	 */
	@Override
	public boolean startPingService() {
		return false;
	}

	@Override
	public boolean startSyncService() {
		return false;
	}
}
