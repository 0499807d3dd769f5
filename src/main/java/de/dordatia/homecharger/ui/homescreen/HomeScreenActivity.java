/*
 * Hosts the home screen fragment and routes the user to the activity for the charger's current
 * mode, to statistics, or to an info webview. On creation it shows the home fragment. It also
 * shows a navigation hint, disabled once confirmed, when more than one wallbox is stored and the
 * preference still allows it. A successful periodic check from the base activity calls
 * handleDailyReminder, and a failed one tells the StateController the wallbox connection is
 * interrupted. Back presses go to the top back-stack fragment first, and the handle* methods
 * forward transfer results from the broadcast receivers to the HomeScreenFragment instance.
 */
package de.dordatia.homecharger.ui.homescreen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.dordatia.homecharger.PreferencesManager;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.energymanager.EnergyManagerActivity;
import de.dordatia.homecharger.ui.pairing.MoreInfoWebviewFragment;
import de.dordatia.homecharger.ui.remotecontrol.RemoteControlActivity;
import de.dordatia.homecharger.ui.statistic.StatisticActivity;
import de.dordatia.homecharger.ui.switchcontrol.SwitchControlActivity;
import de.dordatia.homecharger.ui.timecontrol.TimeControlActivity;

public class HomeScreenActivity extends BaseHomeChargerActivity {
    private static final String TAG = HomeScreenActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homescreen);

        showHomeScreenFragment();

        WallboxDao wallboxDao = new WallboxDao(this);
        // The hint needs two or more stored wallboxes; with zero or one, the preference is not
        // even consulted.
        if (wallboxDao.count() > 1) {
            if (PreferencesManager.getInstance(this).getShowNaviHintOnHomeScreen()) {
                showHomeScreenHelp();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPeriodicCheckSuccessful() {
        super.onPeriodicCheckSuccessful();
        handleDailyReminder();
    }

    @Override
    public void onPeriodicCheckFailed(int errorCode) {
        super.onPeriodicCheckFailed(errorCode);
        StateController stateController = StateController.getInstance(false);
        stateController.handleConnectionToWallboxInterrupted();
    }

    /**
     * Shows initial information to help the user on how to navigate through the app.
     */
    private void showHomeScreenHelp() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        // Not cancelable, so the hint can only be closed with the OK button, which is also the
        // only path that clears the preference.
        alertBuilder.setCancelable(false);
        alertBuilder.setTitle(getText(R.string.AlertView_AttentionTitle));
        alertBuilder.setMessage(getText(R.string.AlertView_NavigationMessage));
        alertBuilder.setPositiveButton(getText(R.string.AlertView_OK_Button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Clearing the flag means later onCreate calls skip the hint even when
                        // several wallboxes are stored.
                        PreferencesManager.getInstance().deactivateNaviHintOnHomeScreen();
                    }
                });
        AlertDialog connectionInterruptedAlertDialog = alertBuilder.create();
        connectionInterruptedAlertDialog.show();
    }

    /**
     * Shows the home screen fragment.
     */
    public void showHomeScreenFragment() {
        // handleDailyReminder runs each time the home fragment is shown, in addition to after
        // every successful periodic check.
        handleDailyReminder();
        // Using the fragment's TAG as both tag and back-stack name lets onBackPressed resolve the
        // top entry back to this fragment.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, HomeScreenFragment.getInstance(), HomeScreenFragment.TAG)
                .addToBackStack(HomeScreenFragment.TAG)
                .commit();
    }

    //
    // Click Handlers:
    //

    /**
     * Shows fragment with the more-info webview.
     */
    public void onClickMoreInfo(View view) {
        // add rather than replace keeps the home fragment underneath, so popping this entry
        // reveals it again.
        getFragmentManager().beginTransaction()
                .add(R.id.fragment_container, new MoreInfoWebviewFragment(), MoreInfoWebviewFragment.TAG)
                .addToBackStack(MoreInfoWebviewFragment.TAG)
                .commit();
    }

    /**
     * Handles back/home key. Does not navigate back if the fragment on top of the back stack
     * handles the event.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            // The top entry's name equals the tag its fragment was added with, since both
            // transactions pass the same TAG for each, so findFragmentByTag can resolve it.
            String topOfBackStack = getFragmentManager().getBackStackEntryAt(
                    getFragmentManager().getBackStackEntryCount() - 1).getName();
            BaseHomeChargerFragment topFragment = null;
            if (getFragmentManager().findFragmentByTag(topOfBackStack)
                    instanceof BaseHomeChargerFragment) {
                topFragment = (BaseHomeChargerFragment) getFragmentManager()
                        .findFragmentByTag(topOfBackStack);
            }
            // Default handling applies when the top fragment is not a BaseHomeChargerFragment or
            // its onBackPressed returns false to say it did not consume the event.
            if (null == topFragment || !topFragment.onBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Navigates to mode related activity.
     */
    public void onClickApplicationMode(View view) {
        Intent modeActivityIntent = null;
        StateController stateController = StateController.getInstance(false);
        // Modes without a case here leave the intent null, and then nothing is started.
        switch (stateController.getCurrentMode()) {
            case remote_control:
                modeActivityIntent = new Intent(this, RemoteControlActivity.class);
                break;
            case energy_manager:
                modeActivityIntent = new Intent(this, EnergyManagerActivity.class);
                break;
            case switch_control:
                modeActivityIntent = new Intent(this, SwitchControlActivity.class);
                break;
            case time_control:
                modeActivityIntent = new Intent(this, TimeControlActivity.class);
                break;
            default:
                break;
        }
        if (modeActivityIntent != null) {
            startActivity(modeActivityIntent);
        }
    }

    /**
     * Navigate to statistic view.
     */
    public void onClickStatistic(View view) {
        Intent statisticActivityIntent = new Intent(this, StatisticActivity.class);
        startActivity(statisticActivityIntent);
    }

    /**
     * Called by ChangedToRemoteControlLocalBroadcastReceiver after a general-config post; the
     * fragment is reached through its getInstance, not the fragment manager.
     */
    public void handleSuccessfulApplicationModeChange() {
        HomeScreenFragment.getInstance().onApplicationModeChangeSuccessful();
    }

    public void handleFailedApplicationModeChange() {
        HomeScreenFragment.getInstance().onApplicationModeChangeFailed();
    }

    /**
     * Called by TransferChargeStateLocalBroadcastReceiver when a charge-data post gets a response.
     */
    public void handleSuccessfulStateTransferChange() {
        HomeScreenFragment.getInstance().onChargeStateTransferSuccessful();
    }

    public void handleFailedStateTransferChange() {
        HomeScreenFragment.getInstance().onChargeStateTransferFailed();
    }

}
