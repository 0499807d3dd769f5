/*
 * Provides static helpers that talk to a wallbox during pairing. Two GET requests read the general
 * configuration or the charge data, and two POSTs write changes. Each builds its URL from the IP,
 * the fixed NetworkHandler.WALLBOX_PORT and a path template filled with the PIN, then sends it
 * through NetworkConnection. Reads return a response object carrying the status code and, on
 * success, a parsed DTO, while writes return only the status code.
 */
package de.dordatia.homecharger.pairing;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import de.dordatia.homecharger.json.dto.ChargeData;
import de.dordatia.homecharger.json.dto.ChargeDataChange;
import de.dordatia.homecharger.json.dto.GeneralConfiguration;
import de.dordatia.homecharger.json.dto.GeneralConfigurationChange;
import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkConnection;
import de.dordatia.homecharger.network.NetworkHandler;
import de.dordatia.homecharger.network.NetworkConnection.ConnectionResult;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * PairingUtils-class that contains some Static methods to read and write the Wallbox data during pairing
 */
public class PairingUtils {

    private static final String TAG = PairingUtils.class.getSimpleName();

    /**
     * Static Method to request the DevInfo and return a handy dataset
     */
    public static DevInfoResponse requestDevInfo(String ipAddress, String pin) {


        // The path is a format template whose placeholder takes the PIN.
        String suffix = String.format(DordatiaUri.GET_GENERAL_CONFIG.getPath(), pin);
        String baseurl = DordatiaUri.getBaseUrl(ipAddress, NetworkHandler.WALLBOX_PORT);
        baseurl += suffix;


        baseurl = Uri.parse(baseurl).toString();
        ConnectionResult cr = NetworkConnection.execute(baseurl, NetworkConnection.Method.GET, NetworkConnection.getJsonHeaders(), null);
        // The status code is always recorded. devInfo is set only when the reply is 200 with a
        // non-empty body that parses as JSON and builds a GeneralConfiguration.
        DevInfoResponse response = new DevInfoResponse(cr.responseCode);
        if (cr.responseCode == 200 && !cr.body.isEmpty()) {

            JsonParser jsonParser = new JsonParser();
            JsonObject jobject = null;
            JsonElement jsonElement = null;
            try {
                jsonElement = jsonParser.parse(cr.body);
                jobject = jsonElement.getAsJsonObject();
                // A NullPointerException from the constructor leaves devInfo null instead of
                // propagating.
                try {
                    response.devInfo = new GeneralConfiguration(jobject);
                } catch (NullPointerException e) {
                    response.devInfo = null;
                }
            } catch (JsonSyntaxException e) {

            }

        }
        return response;

    }

    /**
     * Static method to request charge data from wallbox and returns a handy dataset
     */
    public static ChargeDataResponse requestChargeData(String ipAddress, String pin) {

        String suffix = String.format(DordatiaUri.GET_CHARGE_DATA.getPath(), pin);

        String baseurl = DordatiaUri.getBaseUrl(ipAddress, NetworkHandler.WALLBOX_PORT);

        baseurl += suffix;

        baseurl = Uri.parse(baseurl).toString();
        ConnectionResult cr = NetworkConnection.execute(baseurl, NetworkConnection.Method.GET, NetworkConnection.getJsonHeaders(), null);
        // Same pattern as requestDevInfo: the status is always kept, and chargeData is set only
        // for a parsable 200 reply.
        ChargeDataResponse response = new ChargeDataResponse(cr.responseCode);
        if (cr.responseCode == 200 && !cr.body.isEmpty()) {

            JsonParser jsonParser = new JsonParser();
            JsonObject jobject = null;
            JsonElement jsonElement = null;
            try {
                jsonElement = jsonParser.parse(cr.body);
                jobject = jsonElement.getAsJsonObject();
                try {
                    response.chargeData = new ChargeData(jobject);
                } catch (NullPointerException e) {
                    response.chargeData = null;
                }
            } catch (JsonSyntaxException e) {

            }

        }
        return response;


    }

    /**
     * Method sends a post to the wallbox to set the new device data
     */
    public static int postDeviceInfo(String ipAddress, String pin, GeneralConfigurationChange device) {
        // Stamps the caller's change object with the device's local time and timezone before
        // sending, so that object is modified.
        Calendar c = GregorianCalendar.getInstance();
        device.locTime = c.getTime();

        int dstOffset = c.get(Calendar.DST_OFFSET) / (60 * 1000);
        device.summer = dstOffset > 0;
        // Offsets are converted from milliseconds to minutes. For UTC+1 in summer, ZONE_OFFSET
        // 3600000 gives 60 and DST_OFFSET 3600000 gives 60, so tz is 120 and summer is true.
        device.tz = (c.get(Calendar.ZONE_OFFSET) / (60 * 1000)) + dstOffset;
        String suffix = String.format(DordatiaUri.POST_GENERAL_CONFIG.getPath(), pin);
        String baseurl = DordatiaUri.getBaseUrl(ipAddress, NetworkHandler.WALLBOX_PORT);
        baseurl += suffix;

        baseurl = Uri.parse(baseurl).toString();
        // The POST is sent without the JSON headers used by the GETs.
        ConnectionResult cr = NetworkConnection.execute(baseurl, NetworkConnection.Method.POST, null, device.getJsonString());
        return cr.responseCode;
    }


    /**
     * Method to post new ChargeDataChanges to wallbox
     */
    public static int postChargeData(String ipAddress, String pin, ChargeDataChange chargeData) {


        String suffix = String.format(DordatiaUri.POST_CHARGE_DATA.getPath(), pin);
        String baseurl = DordatiaUri.getBaseUrl(ipAddress, NetworkHandler.WALLBOX_PORT);
        baseurl += suffix;

        baseurl = Uri.parse(baseurl).toString();
        // Unlike postDeviceInfo, the change is sent as given, with no time fields added.
        ConnectionResult cr = NetworkConnection.execute(baseurl, NetworkConnection.Method.POST, null, chargeData.getJsonString());
        return cr.responseCode;


    }
}
