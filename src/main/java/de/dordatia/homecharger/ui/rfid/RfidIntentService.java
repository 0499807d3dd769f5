package de.dordatia.homecharger.ui.rfid;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.db.dao.WhitelistDao;
import de.dordatia.homecharger.eventbus.Message;
import de.dordatia.homecharger.json.dto.WhitelistEntry;
import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkConnection;

public class RfidIntentService extends IntentService
{
	private static final String TAG = RfidIntentService.class.getSimpleName();
	
    private static final String ACTION_CLEAN_COPY = "de.dordatia.homecharger.ui.rfid.action.COPY_LOCAL";

    private static final String EXTRA_PARAM1 = "de.dordatia.homecharger.ui.rfid.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "de.dordatia.homecharger.ui.rfid.extra.PARAM2";
    
    public static final String EVENT_CLEAN_COPY_COMPLETED = "event_clean_copy_completed";
    public static final String EVENT_CLEAN_COPY_FAILED = "event_clean_copy_failed";

    /**
     * Starts this service to replace the whitelist of the given wallbox with the locally stored entries. If
     * the service is already performing a task this action will be queued.
     * 
     * @see IntentService
     */
    public static void startCleanCopy(Context context, WallboxDao.Entity wallbox, String pin2)
    {
        Intent intent = new Intent(context, RfidIntentService.class);
        intent.setAction(ACTION_CLEAN_COPY);
        // The entity travels as a Serializable extra and is read back with getSerializableExtra in
        // onHandleIntent.
        intent.putExtra(EXTRA_PARAM1, wallbox);
        intent.putExtra(EXTRA_PARAM2, pin2);
        context.startService(intent);
    }

    public RfidIntentService()
    {
        super("RfidIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CLEAN_COPY.equals(action))
            {
                final WallboxDao.Entity param1 = (WallboxDao.Entity) intent.getSerializableExtra(EXTRA_PARAM1);
                final String param2 = intent.getStringExtra(EXTRA_PARAM2);
                handleCleanCopy(param1, param2);
            }
        }
    }

    /**
     * Deletes the whitelist of the wallbox, writes the locally stored entries to it and posts the completion event,
     * or the failure event once a request fails
     */
    private void handleCleanCopy(WallboxDao.Entity wallbox, String pin2)
    {
    	//the completion message
    	Message message = new Message(TAG, EVENT_CLEAN_COPY_COMPLETED);
    	
    	String baseUrl = DordatiaUri.getBaseUrl(wallbox.ip, wallbox.port);
    	String pin = StateController.getInstance(false).getWallboxPin();
    	
		// Delete all current whitelist entries on the wallbox
		String url =String.format(DordatiaUri.DELETE_WHITELIST_ENTRY.getPath(), pin, pin2, "0");
		NetworkConnection.ConnectionResult result = NetworkConnection.execute(baseUrl + url, NetworkConnection.Method.DELETE, null, null);
		if(result != null && result.responseCode == 200)
		{
			//copy all entries one by one
			WhitelistDao whitelistDao = new WhitelistDao(this);
			
			// The source is the local whitelist table, not another wallbox. If a post fails, later
			// entries are not written, and the deleted ones are already gone.
			for (WhitelistEntry w : whitelistDao.loadAllEntries())
			{
		    	// Only name, uid and master are sent for each entry.
		    	WhitelistEntry entry = new WhitelistEntry(w.name, w.uid, w.master);
        		
				url = baseUrl + String.format(DordatiaUri.POST_WHITELIST_ENTRY.getPath(), pin, pin2);
				String content = entry.getJsonString();
				result = NetworkConnection.execute(url, NetworkConnection.Method.POST, null, content);
				if (result == null || result.responseCode != 200)
				{
					EventBus.getDefault().post(new Message(TAG, EVENT_CLEAN_COPY_FAILED));
					return;
				}
			}
			EventBus.getDefault().post(message);
		}
		else
		{
			EventBus.getDefault().post(new Message(TAG, EVENT_CLEAN_COPY_FAILED));
			return;
		}
    }
}
