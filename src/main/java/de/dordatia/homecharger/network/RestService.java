/*
 * Runs each wallbox REST request described by an intent on the IntentService worker thread and
 * reports the result through NetworkHandler. onHandleIntent picks GET, POST or DELETE from the
 * request type, sends the request through NetworkConnection and always hands the result to
 * createCallback. A successful POST first runs refreshStateController, which reads the general
 * configuration and then the charge data into the StateController singleton.
 */
package de.dordatia.homecharger.network;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.json.JsonRequestDTO;
import de.dordatia.homecharger.json.dto.ChargeData;
import de.dordatia.homecharger.json.dto.GeneralConfiguration;
import de.dordatia.homecharger.network.NetworkConnection.ConnectionResult;
import de.dordatia.homecharger.network.NetworkConnection.Method;

/**
 * Intent Service that takes the request described by an intent and sends it to the Wallbox
 */
public class RestService extends IntentService {
    private static final String TAG = RestService.class.getSimpleName();

    public RestService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing commandType extra yields 0. Unless 0 matches one of the three request-type
        // constants, no request is sent, cr stays null and createCallback reports error code -1.
        int commandType = intent.getIntExtra("commandType",0);
        final int command = intent.getIntExtra("command",0);
        final String uri = intent.getStringExtra("uri");
        // Required for POST, where getJsonString is called on it without a check, and optional for
        // DELETE.
        final JsonRequestDTO post = (JsonRequestDTO) intent.getSerializableExtra("post");
        String body = null;
        ConnectionResult cr = null;
        switch (commandType) {

            case DordatiaUri.REQUEST_TYPE_GET:
                cr = NetworkConnection.execute(uri, Method.GET, NetworkConnection.getJsonHeaders(), null);
                break;
            case DordatiaUri.REQUEST_TYPE_POST:
                body = post.getJsonString();
                cr = NetworkConnection.execute(uri, Method.POST, null, body);

                // Overwriting the body means the callback parses the JSON that was sent, not the
                // wallbox reply.
                cr.body = body;
                // The refresh runs synchronously on this worker thread, so StateController already
                // holds the new data when the callback fires.
                if (cr.responseCode == 200) {
                    refreshStateController();
                }
                break;
            case DordatiaUri.REQUEST_TYPE_DELETE:
                if (post != null) {
                    body = post.getJsonString();
                }
                cr = NetworkConnection.execute(uri, Method.DELETE, NetworkConnection.getJsonHeaders(), body);

                // As with POST, the callback receives the request body; with no DTO the body is
                // null, so createCallback passes a null object.
                cr.body = body;
                break;

        }

        createCallback(cr,command);
    }

    /**
     * A 200 result goes to resolveCallback with its body parsed as a JSON object, or null when the
     * body is null or empty. A null result or any other code goes to sendResponse as the localized
     * error text plus the code, so a 404 gives the error string followed by ": 404".
     */
    private void createCallback(ConnectionResult cr,int command) {

        if (cr != null && cr.responseCode==200) {
            JsonParser parser = new JsonParser();
            JsonObject jobject = null;
            JsonElement jel = null;
            if (cr.body!= null){
                jel = parser.parse(cr.body);

                // getAsJsonObject is called only for a non-empty body, so an empty body leaves
                // jobject null.
                if(!cr.body.isEmpty())
                    jobject = jel.getAsJsonObject();
            }

            // Resolve the callback
             NetworkHandler.resolveCallback(getApplicationContext(), command, jobject);
        } else {
            int responseCode = -1;
            if (cr != null) responseCode = cr.responseCode;
            NetworkHandler.sendResponse(getApplicationContext(), command, null, getResources().getString(R.string.error)+ ": "+responseCode, responseCode);
        }
    }

    /**
     * Fetches the charge data only if the configuration request returned 200, and stores each
     * successful reply in StateController.
     */
    private void refreshStateController() {
        String wallboxIp = StateController.getInstance(false).getWallboxIp();
        int port = StateController.getInstance(false).getWallboxPort();
        String pin = StateController.getInstance(false).getWallboxPin();

        String baseurl = DordatiaUri.getBaseUrl(wallboxIp, port);

        // get the general configuration
        String suffix = String.format(DordatiaUri.GET_GENERAL_CONFIG.getPath(), pin);
        String uri = baseurl + suffix;
        ConnectionResult cr;
        JsonParser parser;
        JsonObject jobject;
        JsonElement jel;
        // Without an address or a positive port no request is sent, and the URI built above is
        // discarded.
        if (wallboxIp == null || wallboxIp.isEmpty() || port <= 0){
            return;
        }
        cr = NetworkConnection.execute(uri, Method.GET, NetworkConnection.getJsonHeaders(), null);
        if (cr != null && cr.responseCode==200) {
            parser = new JsonParser();
            jel = parser.parse(cr.body);
            jobject = null;
            if(!cr.body.isEmpty())
                jobject = jel.getAsJsonObject();
            GeneralConfiguration generalConfiguration = new GeneralConfiguration(jobject);

            // In debug mode the fetched configuration is not stored, but the charge data below
            // still is.
            if (!StateController.getInstance(false).isDebugMode()) {
                // only store the configuration in the state controller
                StateController.getInstance(false).setGeneralConfiguration(generalConfiguration);
            }

            // get the charge data
            suffix = String.format(DordatiaUri.GET_CHARGE_DATA.getPath(), pin);
            uri = baseurl + suffix;

            cr = NetworkConnection.execute(uri, Method.GET, NetworkConnection.getJsonHeaders(), null);
            if (cr != null && cr.responseCode==200) {
                parser = new JsonParser();
                jel = parser.parse(cr.body);
                jobject = null;
                if(!cr.body.isEmpty())
                    jobject = jel.getAsJsonObject();
                ChargeData chargeData = new ChargeData(jobject);
                StateController.getInstance(false).setChargeData(chargeData);
            }
        }
    }

}
