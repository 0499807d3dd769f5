/*
 * Deletes a list of whitelist entries by UID on the IntentService worker thread, then announces
 * that it is done. The caller puts pin2 and a serializable list of UIDs in the intent extras,
 * while pin1, IP and port come from StateController. Each UID gets its own DELETE request, built
 * from the DELETE_WHITELIST_ENTRY path template and sent one after another. After the loop a
 * single local broadcast with command 800 goes out on NetworkHandler's response action.
 */
package de.dordatia.homecharger.ui.rfid;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dordatia.homecharger.HomeChargerApplication;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkConnection;

import java.util.List;
import de.dordatia.homecharger.network.NetworkHandler;

public class MultipleEntryDeletionIntentService extends IntentService {

    private static final String TAG = MultipleEntryDeletionIntentService.class.getSimpleName();

    public static final int COMMAND_DELETE_MULTIPLE_WHITELIST_ENTRIES = 800;

    public static final String KEY_PIN2 = "key.pin2";
    public static final String KEY_DELETE_ENTRY_LIST = "key.delete.entry.list";

    public MultipleEntryDeletionIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        // delete all entries sequentially

        String pin2 = workIntent.getStringExtra(MultipleEntryDeletionIntentService.KEY_PIN2);
        // An empty list sends no request, but the completion broadcast still goes out.
        List<String> uidList = (List<String>) workIntent.getSerializableExtra(MultipleEntryDeletionIntentService.KEY_DELETE_ENTRY_LIST);
        final String pin1 = StateController.getInstance(false).getWallboxPin();
        final String ip = StateController.getInstance(false).getWallboxIp();
        int port = StateController.getInstance(false).getWallboxPort();

        for(String uid: uidList) {


            // The template is filled in the order pin1, pin2, uid.
            String path = String.format(DordatiaUri.DELETE_WHITELIST_ENTRY.getPath(), pin1, pin2, uid);

            String baseUrl = DordatiaUri.getBaseUrl(ip, port);
            // The result of each request is not checked, so the final broadcast says the loop
            // ended, not that every delete succeeded.
            NetworkConnection.execute(Uri.parse(baseUrl + path).toString(), NetworkConnection.Method.DELETE, NetworkConnection.getJsonHeaders(), null);
        }

        // inform view about finish
        Intent responseIntent = new Intent(NetworkHandler.CALLBACK_EVENT_REST_SERVICE_RESPONSE);
        responseIntent.putExtra(NetworkHandler.KEY_CALLBACK_COMMAND, COMMAND_DELETE_MULTIPLE_WHITELIST_ENTRIES);
        LocalBroadcastManager.getInstance(HomeChargerApplication.getApplicationContextGlobal()).sendBroadcast(responseIntent);

    }
}
