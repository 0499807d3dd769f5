/*
 * Listens for SSDP wallbox-search broadcasts. When one reports that the search finished, it clears
 * the StateController's search-ongoing flag, then sends an empty message with what = 0 to the
 * Handler given at construction. Any other status, including the 0 default when the extra is
 * missing, is only logged as an error.
 */
package de.dordatia.homecharger.ui.homescreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.pairing.SSDPConstants;
import de.dordatia.homecharger.pairing.SSDPService;

public class SearchForWallboxesLocalBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = SearchForWallboxesLocalBroadcastReceiver.class.getSimpleName();
    private Handler handler;

    private SearchForWallboxesLocalBroadcastReceiver() {}

    public SearchForWallboxesLocalBroadcastReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int commandType = intent.getIntExtra(SSDPConstants.KEY_CALLBACK_STATUS, 0);
        switch (commandType) {
            // wallbox search command
            case SSDPService.COMMAND_WALLBOX_SEARCH_FINISHED:
                StateController.getInstance(false).resetWallboxSearchIsOngoingFlag();
                // The flag is reset before the message is queued, so the handler already finds the
                // search marked as finished when it runs.
                handler.sendEmptyMessage(0);
                break;
            default:
                Log.e(TAG, "onReceive(): unknown command: " + commandType);
                break;
        }
    }

    public static IntentFilter createFilterForWallboxSearch() {
        return new IntentFilter(SSDPConstants.FILTER_NAME_WALLBOX_SEARCH_ALL);
    }
}
