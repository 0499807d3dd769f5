/*
 * Gives each wallbox, identified by its device key, an object that turns app requests into Intents
 * for RestService. A request method picks a DordatiaUri constant. createIntent fills its path
 * template with the device key and any further arguments, records the method code and the
 * constant's ordinal, and attaches an optional payload DTO, and the method then starts the service
 * with it. In the other direction, resolveCallback maps a command ordinal and JSON body to the
 * matching response DTO, and sendResponse broadcasts it locally. Handlers live in a static map
 * keyed by device key, so getDevice finds one only after addDevice.
 */
package de.dordatia.homecharger.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;

import de.dordatia.homecharger.enums.WallboxConnectionState;
import de.dordatia.homecharger.json.JsonRequestDTO;
import de.dordatia.homecharger.json.JsonResponseDTO;
import de.dordatia.homecharger.json.dto.AnnualStatistics;
import de.dordatia.homecharger.json.dto.ChargeData;
import de.dordatia.homecharger.json.dto.ChargeDataChange;
import de.dordatia.homecharger.json.dto.ChargeRecords;
import de.dordatia.homecharger.json.dto.ExternalChargeRecord;
import de.dordatia.homecharger.json.dto.ExternalChargeRecords;
import de.dordatia.homecharger.json.dto.GeneralConfiguration;
import de.dordatia.homecharger.json.dto.GeneralConfigurationChange;
import de.dordatia.homecharger.json.dto.HomeManagerData;
import de.dordatia.homecharger.json.dto.KilometerReading;
import de.dordatia.homecharger.json.dto.KilometerReadings;
import de.dordatia.homecharger.json.dto.Statistics;
import de.dordatia.homecharger.json.dto.TariffData;
import de.dordatia.homecharger.json.dto.Whitelist;
import de.dordatia.homecharger.json.dto.WhitelistEntry;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class NetworkHandler {

    private static final String TAG = NetworkHandler.class.getSimpleName();

    /**
     * Action of the local broadcast sent by sendResponse; the KEY_CALLBACK_ names below are its
     * extra keys, and the command and HTTP code extras are always present.
     */
    public static final String CALLBACK_EVENT_REST_SERVICE_RESPONSE = "de.dordatia.homecharger.REST_SERVICE_RESPONSE";
    public static final String KEY_CALLBACK_COMMAND = "de.dordatia.homecharger.KEY_CALLBACK_COMMAND";
    public static final String KEY_CALLBACK_MESSAGE = "de.dordatia.homecharger.KEY_CALLBACK_MESSAGE";
    public static final String KEY_CALLBACK_JSON_DTO = "de.dordatia.homecharger.KEY_CALLBACK_JSON_DTO";
    public static final String KEY_CALLBACK_HTTP_RESPONSE_CODE = "de.dordatia.homecharger.KEY_CALLBACK_HTTP_RESPONSE_CODE";

    /**
     * The Wallbox uses port 25000 using the REST API.
     */
    public static final int WALLBOX_PORT = 25000;

    public static final String CALLBACK_SYNC_SERVICE = "de.dordatia.homecharger.CALLBACK_SYNC_SERVICE";
    public static final String CALLBACK_PERIODIC_CHECK = "de.dordatia.homecharger.CALLBACK_PERIODIC_CHECK";

    public static final String KEY_CALLBACK_SYNC_ERROR = "de.dordatia.homecharger.KEY_CALLBACK_SYNC_ERROR";
    public static final String KEY_CALLBACK_SYNC_ERROR_MESSAGE = "de.dordatia.homecharger.KEY_CALLBACK_SYNC_ERROR_MESSAGE";
    public static final String KEY_CALLBACK_PERIODIC_CHECK = "de.dordatia.homecharger.KEY_CALLBACK_PERIODIC_CHECK";
    public static final String KEY_CALLBACK_PERIODIC_CHECK_ERROR = "KEY_CALLBACK_PERIODIC_CHECK_ERROR";


    /**
     * Host used for every URL this handler builds; the port is always WALLBOX_PORT.
     */
    private final String ipAddress;
    /**
     * Fills the DevKey placeholder of every request and is the key under which addDevice stores
     * this handler.
     */
    private final String devKey;

    /**
     * Holds one handler per device key; adding a key again replaces the earlier handler.
     */
    private static HashMap<String, NetworkHandler> instances = new HashMap<>();

    /**
     * Always creates a new handler, even when the key is already present, and stores it under
     * devKey.
     */
    public static NetworkHandler addDevice(String ipAddress, String devKey) {
        NetworkHandler device = new NetworkHandler(ipAddress, devKey);
        instances.put(devKey, device);

        return device;
    }

    /**
     * Returns null for a key that was never passed to addDevice.
     */
    public static NetworkHandler getDevice(String devKey) {
        return instances.get(devKey);
    }

    protected NetworkHandler(String ipAddress, String devKey) {
        Log.d(TAG, "NetworkHandler(): ipAddress = " + ipAddress);
        Log.d(TAG, "NetworkHandler(): devKey = " + devKey);
        this.ipAddress = ipAddress;
        this.devKey = devKey;
    }

    /**
     * Read requests pass a null DTO, so the intent has no payload extra; the device key is the
     * only template argument.
     */
    public void getGeneralConfig(Context context) {

        Intent intent = createIntent(context, DordatiaUri.GET_GENERAL_CONFIG, null, devKey);
        context.startService(intent);
    }


    public void postGeneralConfig(Context context, GeneralConfigurationChange generalConfigChange) {

        // Stamps the change with the device's current local time and offsets before sending; this
        // changes the caller's object.
        Calendar cal = GregorianCalendar.getInstance();
        generalConfigChange.locTime = cal.getTime();
        // Calendar offsets are in milliseconds, so dividing by 60000 gives minutes; summer is true
        // only while a daylight-saving offset applies.
        generalConfigChange.summer = (cal.get(Calendar.DST_OFFSET) / 60000) > 0;
        // tz is the total offset in minutes, e.g. a zone offset of 3600000 ms plus a DST offset of
        // 3600000 ms gives 60 + 60 = 120, or 60 in winter when the DST offset is 0.
        generalConfigChange.tz =
                (cal.get(Calendar.ZONE_OFFSET) / 60000) + (cal.get(Calendar.DST_OFFSET) / 60000);

        Intent intent =
                createIntent(context, DordatiaUri.POST_GENERAL_CONFIG, generalConfigChange, devKey);
        context.startService(intent);
    }

    public void getChargeData(Context context) {

        Intent intent = createIntent(context, DordatiaUri.GET_CHARGE_DATA, null, devKey);
        context.startService(intent);
    }

    public void postChargeData(Context context, ChargeDataChange chargeDataChange) {

        // Write requests attach their DTO as payload, and the device key is the only template
        // argument.
        Intent intent =
                createIntent(context, DordatiaUri.POST_CHARGE_DATA, chargeDataChange, devKey);
        context.startService(intent);
    }

    public void postHomeManager(Context context, HomeManagerData homeManager) {

        Intent intent = createIntent(context, DordatiaUri.POST_HOME_MANAGER, homeManager, devKey);
        context.startService(intent);
    }

    public void postTariffData(Context context, TariffData tariffData) {

        Intent intent = createIntent(context, DordatiaUri.POST_TARIFF_DATA, tariffData, devKey);
        context.startService(intent);
    }

    /**
     * The statistics methods differ only in their constant. resolveCallback later parses the today
     * reply with the flag true, the week, month, half-year and year replies with false, and the
     * annual reply into AnnualStatistics.
     */
    public void getStatisticsToday(Context context) {

        Intent intent = createIntent(context, DordatiaUri.GET_STATISTICS_TODAY, null, devKey);
        context.startService(intent);
    }

    public void getStatisticsWeek(Context context) {

        Intent intent = createIntent(context, DordatiaUri.GET_STATISTICS_WEEK, null, devKey);
        context.startService(intent);
    }

    public void getStatisticsMonth(Context context) {

        Intent intent = createIntent(context, DordatiaUri.GET_STATISTICS_MONTH, null, devKey);
        context.startService(intent);
    }

    public void getStatisticsHalfyear(Context context) {

        Intent intent = createIntent(context, DordatiaUri.GET_STATISTICS_HALFYEAR, null, devKey);
        context.startService(intent);
    }

    public void getStatisticsYear(Context context) {

        Intent intent = createIntent(context, DordatiaUri.GET_STATISTICS_YEAR, null, devKey);
        context.startService(intent);
    }

    public void getStatisticsAnnual(Context context) {

        Intent intent = createIntent(context, DordatiaUri.GET_STATISTICS_ANNUAL, null, devKey);
        context.startService(intent);
    }

    /**
     * Arguments follow the template order DevKey, Pin, State. The state is sent as its enum
     * constant name, so a null state throws NullPointerException here.
     */
    public void getWhitelistEntries(Context context,
                                    String adminPin,
                                    WallboxConnectionState wallboxConnectionState) {

        Intent intent =
                createIntent(context,
                        DordatiaUri.GET_WHITELIST_ENTRIES,
                        null,
                        devKey,
                        adminPin,
                        wallboxConnectionState.name());

        context.startService(intent);
    }

    /**
     * The entry travels as payload, while the admin PIN goes into the URL query.
     */
    public void postWhitelistEntry(Context context, WhitelistEntry whitelistEntry, String adminPin) {

        Intent intent =
                createIntent(context,
                        DordatiaUri.POST_WHITELIST_ENTRY,
                        whitelistEntry,
                        devKey,
                        adminPin);
        context.startService(intent);
    }

    /**
     * Only the uid is sent, as the Uid query value; no payload is attached.
     */
    public void deleteWhitelistEntry(Context context,
                                     WhitelistEntry whitelistEntryForDeletion,
                                     String adminPin) {

        Intent intent =
                createIntent(context,
                        DordatiaUri.DELETE_WHITELIST_ENTRY,
                        null,
                        devKey,
                        adminPin,
                        whitelistEntryForDeletion.uid);

        context.startService(intent);
    }

    /**
     * startDate and endDate fill the two %d placeholders in that order, before the state name.
     */
    public void getChargeRecords(Context context,
                                 int startDate,
                                 int endDate,
                                 WallboxConnectionState wallboxConnectionState) {

        Intent intent =
                createIntent(context,
                        DordatiaUri.GET_CHARGE_RECORDS,
                        null,
                        devKey,
                        startDate,
                        endDate,
                        wallboxConnectionState.name());

        context.startService(intent);
    }

    public void getExternalChargeRecords(Context context,
                                         int startDate,
                                         int endDate,
                                         WallboxConnectionState wallboxConnectionState) {

        Intent intent =
                createIntent(context,
                        DordatiaUri.GET_EXTERNAL_CHARGE_RECORDS,
                        null,
                        devKey,
                        startDate,
                        endDate,
                        wallboxConnectionState.name());

        context.startService(intent);
    }

    public void postExternalChargeRecord(Context context,
                                         ExternalChargeRecord externalChargeRecord) {

        Intent intent =
                createIntent(context,
                        DordatiaUri.POST_EXTERNAL_CHARGE_RECORD,
                        externalChargeRecord,
                        devKey);

        context.startService(intent);
    }

    /**
     * The record is attached as payload, and its date also fills the Date placeholder, which is
     * formatted with %d and so needs an integral value.
     */
    public void deleteExternalChargeRecord(Context context,
                                           ExternalChargeRecord externalChargeRecordForDeletion) {

        Intent intent =
                createIntent(context,
                        DordatiaUri.DELETE_EXTERNAL_CHARGE_RECORD,
                        externalChargeRecordForDeletion,
                        devKey,
                        externalChargeRecordForDeletion.date);

        context.startService(intent);
    }

    /**
     * The template has only DevKey and State, so the device key and the state name are the only
     * arguments.
     */
    public void getKilometerReadings(Context context,
                                     WallboxConnectionState wallboxConnectionState) {

        Intent intent =
                createIntent(context,
                        DordatiaUri.GET_KILOMETER_READINGS,
                        null,
                        devKey,
                        wallboxConnectionState.name());

        context.startService(intent);
    }

    /**
     * POST_KILOMETER_READING's template has only DevKey, so the reading's data goes entirely in
     * the payload.
     */
    public void postKilometerReading(Context context,
                                     KilometerReading kilometerReading) {

        Intent intent =
                createIntent(context,
                        DordatiaUri.POST_KILOMETER_READING,
                        kilometerReading,
                        devKey);

        context.startService(intent);
    }

    public void deleteKilometerReading(Context context,
                                       KilometerReading kilometerReadingForDeletion) {

        Intent intent =
                createIntent(context,

                        DordatiaUri.DELETE_KILOMETER_READING,
                        kilometerReadingForDeletion,
                        devKey,
                        kilometerReadingForDeletion.date);

        context.startService(intent);
    }

    /**
     * Create an intent for calling the Wallbox REST service.
     *
     * @param context    The calling activity.
     * @param uri        The uri for the request.
     * @param dto        The object with all the data. Could be null for requests which just
     *                   require a GET.
     * @param parameters The parameters for this request.
     * @return A prepared intent.
     */
    private Intent createIntent(final Context context,
                                final DordatiaUri uri,
                                final JsonRequestDTO dto,
                                final Object... parameters) {

        // String.format throws MissingFormatArgumentException when there are fewer parameters than
        // placeholders and ignores any surplus; values are inserted as given. For example,
        // DELETE_WHITELIST_ENTRY with parameters key, pin and uid yields base +
        // Whitelist?DevKey=key&Pin=pin&Uid=uid.
        Uri dordatiaUri =
                Uri.parse(DordatiaUri.getBaseUrl(this.ipAddress, NetworkHandler.WALLBOX_PORT)
                        + String.format(uri.getPath(), parameters));
        // Derived from the ordinal, e.g. DELETE_KILOMETER_READING has ordinal 22 and gets
        // REQUEST_TYPE_DELETE, which is 3.
        final int requestType = DordatiaUri.getRequestType(uri.getType());

        // Explicit intent, so only RestService receives it. The extra keys below are plain
        // strings, and the receiving side must read them under exactly these names.
        Intent restIntent = new Intent(context, RestService.class);

        // which access method to use
        restIntent.putExtra("commandType", requestType);

        // which dto has been requested?
        restIntent.putExtra("command", uri.getType());

        // the URL which must be called by the REST service
        restIntent.putExtra("uri", dordatiaUri.toString());

        // maybe we have payload?
        if (dto != null) {
            // Delete requests for external charge records and kilometer readings also carry their
            // DTO here, besides the date in the URL.
            restIntent.putExtra("post", dto);
        }

        return restIntent;
    }

    /**
     * Parse the Wallbox response and send a response itself to all receivers.
     *
     * @param context  The context. Used to send a local broadcast afterwards.
     * @param command  The command which created the returning JSON object. Used for creating the
     *                 right type of <code>JsonResponseDTO</code> object.
     * @param jsonBody The JSON object to parse.
     */
    static void resolveCallback(Context context, int command, JsonObject jsonBody) {

        // empty by default
        JsonResponseDTO jsonResponseDTO = null;
        // error and responseCode never change in this method, so every broadcast it triggers
        // reports 200 and carries no message.
        String error = null;
        int responseCode = 200;

        // Compares the command against ordinals in a fixed chain, and the first matching branch
        // wins; e.g. command 7 matches GET_STATISTICS_TODAY and builds Statistics with the flag
        // true.
        if (command == DordatiaUri.GET_CHARGE_DATA.getType()) {
            jsonResponseDTO = new ChargeData(jsonBody);

        } else if (command == DordatiaUri.GET_CHARGE_RECORDS.getType()) {
            jsonResponseDTO = new ChargeRecords(jsonBody);

        } else if (command == DordatiaUri.GET_EXTERNAL_CHARGE_RECORDS.getType()) {
            jsonResponseDTO = new ExternalChargeRecords(jsonBody);

        } else if (command == DordatiaUri.GET_GENERAL_CONFIG.getType()) {
            jsonResponseDTO = new GeneralConfiguration(jsonBody);

        } else if (command == DordatiaUri.GET_KILOMETER_READINGS.getType()) {
            jsonResponseDTO = new KilometerReadings(jsonBody);

        } else if (command == DordatiaUri.GET_STATISTICS_ANNUAL.getType()) {
            jsonResponseDTO = new AnnualStatistics(jsonBody);

        } else if (command == DordatiaUri.GET_STATISTICS_TODAY.getType()) {
            jsonResponseDTO = new Statistics(jsonBody, true);

        } else if (command == DordatiaUri.GET_STATISTICS_WEEK.getType()) {
            jsonResponseDTO = new Statistics(jsonBody, false);

        } else if (command == DordatiaUri.GET_STATISTICS_MONTH.getType()) {
            jsonResponseDTO = new Statistics(jsonBody, false);

        } else if (command == DordatiaUri.GET_STATISTICS_HALFYEAR.getType()) {
            jsonResponseDTO = new Statistics(jsonBody, false);

        } else if (command == DordatiaUri.GET_STATISTICS_YEAR.getType()) {
            jsonResponseDTO = new Statistics(jsonBody, false);

        } else if (command == DordatiaUri.GET_WHITELIST_ENTRIES.getType()) {
            // Whitelist replies are parsed only for the read; a whitelist post or delete produces
            // no DTO.
            jsonResponseDTO = new Whitelist(jsonBody);

        } else if (command == DordatiaUri.GET_STATISTICS_HALFYEAR.getType()) {
            jsonResponseDTO = new AnnualStatistics(jsonBody);

        } else if (command == DordatiaUri.GET_STATISTICS_HALFYEAR.getType()) {
            jsonResponseDTO = new AnnualStatistics(jsonBody);

        } else if (command == DordatiaUri.POST_CHARGE_DATA.getType()) {
            // empty

        } else if (command == DordatiaUri.POST_EXTERNAL_CHARGE_RECORD.getType()) {
            // Writes that echo a record back are parsed into the same DTO type that was sent. The
            // empty branches leave the DTO null, so their broadcast carries no
            // KEY_CALLBACK_JSON_DTO extra.
            jsonResponseDTO = new ExternalChargeRecord(jsonBody);

        } else if (command == DordatiaUri.POST_GENERAL_CONFIG.getType()) {
            // empty

        } else if (command == DordatiaUri.POST_HOME_MANAGER.getType()) {
            // empty

        } else if (command == DordatiaUri.POST_KILOMETER_READING.getType()) {
            jsonResponseDTO = new KilometerReading(jsonBody);

        } else if (command == DordatiaUri.POST_TARIFF_DATA.getType()) {
            // empty

        } else if (command == DordatiaUri.POST_WHITELIST_ENTRY.getType()) {
            // empty

        } else if (command == DordatiaUri.DELETE_EXTERNAL_CHARGE_RECORD.getType()) {
            // Deleting an external charge record or kilometer reading parses the reply as the
            // deleted record.
            jsonResponseDTO = new ExternalChargeRecord(jsonBody);

        } else if (command == DordatiaUri.DELETE_KILOMETER_READING.getType()) {
            jsonResponseDTO = new KilometerReading(jsonBody);

        } else if (command == DordatiaUri.DELETE_WHITELIST_ENTRY.getType()) {
            // empty

        } else {
            // An unknown command is only logged; the broadcast below still goes out, with a null
            // DTO.
            Log.e(TAG, "resolveCallback(): unknown command: " + command);

        }

        // Reached for every command, including those with no parsed DTO.
        sendResponse(context, command, jsonResponseDTO, error, responseCode);
    }

    /**
     * Receivers always get the command and the response code, but the message and DTO extras exist
     * only when non-null, so receivers must check for them before reading.
     */
    static void sendResponse(Context context,
                             int command,
                             JsonResponseDTO jsonResponseDTO,
                             String error,
                             int responseCode) {

        // send Event
        Intent intent = new Intent(CALLBACK_EVENT_REST_SERVICE_RESPONSE);
        // Receivers match this value against DordatiaUri ordinals, e.g. 7 means
        // GET_STATISTICS_TODAY.
        intent.putExtra(KEY_CALLBACK_COMMAND, command);

        if (error != null) {
            intent.putExtra(KEY_CALLBACK_MESSAGE, error);
        }

        if (jsonResponseDTO != null) {
            intent.putExtra(KEY_CALLBACK_JSON_DTO, jsonResponseDTO);
        }

        intent.putExtra(KEY_CALLBACK_HTTP_RESPONSE_CODE, responseCode);

        // LocalBroadcastManager delivers only to receivers registered within this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}

/* EOF */
