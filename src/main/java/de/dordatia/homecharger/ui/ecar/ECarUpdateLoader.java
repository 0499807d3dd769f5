/*
 * Runs one GET request to the wallbox on a background thread and reduces the response to a
 * Boolean. The relative path given to the three-argument constructor is appended to a base URL
 * built from the wallbox IP and port held by StateController. By default the result is true for
 * any response code other than 200; with checkIfServiceUnavailable set, it is true only for the
 * service-unavailable code.
 */
package de.dordatia.homecharger.ui.ecar;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.net.Uri;

import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkConnection;

class ECarUpdateLoader extends AsyncTaskLoader<Boolean> {

    private boolean checkIfServiceUnavailable = false;
    private String uri = null;

    public ECarUpdateLoader(Context context) {
        super(context);
    }

    public ECarUpdateLoader(Context context, String currentUri, boolean checkIfServiceUnavailable) {
        super(context);

        this.uri = currentUri;
        this.checkIfServiceUnavailable = checkIfServiceUnavailable;
    }

    @Override
    public Boolean loadInBackground() {
        NetworkConnection.ConnectionResult result = sendRequest(uri, NetworkConnection.Method.GET);

        if (this.checkIfServiceUnavailable) {
            return result.responseCode == NetworkConnection.RESPONSE_CODE_SERVICE_UNAVAILABLE;
        }

        return result.responseCode != 200;
    }

    private NetworkConnection.ConnectionResult sendRequest(String currentUri, NetworkConnection.Method method) {
        // IP and port are read at request time, so the request follows the wallbox currently
        // selected in StateController.
        String extendedUri = DordatiaUri.getBaseUrl(StateController.getInstance(false).getWallboxIp(), StateController.getInstance(false).getWallboxPort()) + currentUri;

        return NetworkConnection.execute(Uri.parse(extendedUri).toString(), method, NetworkConnection.getJsonHeaders(), null);
    }
}
