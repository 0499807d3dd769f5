/*
 * Lists the wallbox REST endpoints as format templates relative to a fixed base URL, and maps each
 * constant to an integer and to an HTTP method code. A constant's integer is its declaration
 * position. fromType turns that integer back into the constant, and getRequestType turns the same
 * integer into one of the REQUEST_TYPE values, so both switches stay correct only while the
 * constant order is unchanged. Templates hold %s and %d placeholders that callers fill in order
 * with String.format, and getBaseUrl builds the http prefix from host and port.
 */
package de.dordatia.homecharger.network;

/**
 * Describes the all HTTP URLs for the Dordatia Wallbox communication.
 */
public enum DordatiaUri {

    /**
     * Has no path template; fromType returns it for 0 and for any number outside 0 to 22.
     */
    UNKNOWN(null),
    GET_GENERAL_CONFIG("DevInfo?DevKey=%s"),
    POST_GENERAL_CONFIG("DevInfo?DevKey=%s"),
    GET_CHARGE_DATA("ChargeData?DevKey=%s"),
    POST_CHARGE_DATA("ChargeData?DevKey=%s"),
    POST_HOME_MANAGER("HomeManager?DevKey=%s"),
    POST_TARIFF_DATA("TariffData?DevKey=%s"),
    GET_STATISTICS_TODAY("Statistics/Day?DevKey=%s"),
    GET_STATISTICS_WEEK("Statistics/Week?DevKey=%s"),
    GET_STATISTICS_MONTH("Statistics/Month?DevKey=%s"),
    GET_STATISTICS_HALFYEAR("Statistics/Hyear?DevKey=%s"),
    GET_STATISTICS_YEAR("Statistics/Year?DevKey=%s"),
    GET_STATISTICS_ANNUAL("Statistics/Annual?DevKey=%s"),
    GET_WHITELIST_ENTRIES("Whitelist?DevKey=%s&Pin=%s&State=%s"),
    POST_WHITELIST_ENTRY("Whitelist?DevKey=%s&Pin=%s"),
    DELETE_WHITELIST_ENTRY("Whitelist?DevKey=%s&Pin=%s&Uid=%s"),
    /**
     * Start and End use %d, so their arguments must be integral; passing a String makes
     * String.format throw IllegalFormatConversionException.
     */
    GET_CHARGE_RECORDS("ChargeRecords?DevKey=%s&Start=%d&End=%d&State=%s"),
    GET_EXTERNAL_CHARGE_RECORDS("ExtChargeRecords?DevKey=%s&Start=%d&End=%d&State=%s"),
    POST_EXTERNAL_CHARGE_RECORD("ExtChargeRecords?DevKey=%s"),
    DELETE_EXTERNAL_CHARGE_RECORD("ExtChargeRecords?DevKey=%s&Date=%d"),
    GET_KILOMETER_READINGS("KmReadings?DevKey=%s&State=%s"),
    POST_KILOMETER_READING("KmReadings?DevKey=%s"),
    DELETE_KILOMETER_READING("KmReadings?DevKey=%s&Date=%d");

    /**
     * Method codes returned by getRequestType. They overlap numerically with the ordinals of the
     * first four constants, e.g. 3 is both REQUEST_TYPE_DELETE and the ordinal of GET_CHARGE_DATA,
     * so the two kinds of number must not be mixed up.
     */
    public static final int REQUEST_TYPE_UNKNOWN = 0;
    public static final int REQUEST_TYPE_GET = 1;
    public static final int REQUEST_TYPE_POST = 2;
    public static final int REQUEST_TYPE_DELETE = 3;

    private final String path;

    DordatiaUri(String path) {

        this.path = path;
    }

    /**
     * Returns the ordinal, e.g. 7 for GET_STATISTICS_TODAY, so inserting or reordering constants
     * changes these numbers and requires matching edits to fromType and getRequestType.
     */
    public int getType() {

        return this.ordinal();
    }

    public static DordatiaUri fromType(int requestType) {

        // Each case names the constant declared at that position, like values()[requestType], but
        // input out of range such as -1 or 23 gives UNKNOWN instead of an exception.
        switch (requestType) {
            case 0:
                return UNKNOWN;
            case 1:
                return GET_GENERAL_CONFIG;
            case 2:
                return POST_GENERAL_CONFIG;
            case 3:
                return GET_CHARGE_DATA;
            case 4:
                return POST_CHARGE_DATA;
            case 5:
                return POST_HOME_MANAGER;
            case 6:
                return POST_TARIFF_DATA;
            case 7:
                return GET_STATISTICS_TODAY;
            case 8:
                return GET_STATISTICS_WEEK;
            case 9:
                return GET_STATISTICS_MONTH;
            case 10:
                return GET_STATISTICS_HALFYEAR;
            case 11:
                return GET_STATISTICS_YEAR;
            case 12:
                return GET_STATISTICS_ANNUAL;
            case 13:
                return GET_WHITELIST_ENTRIES;
            case 14:
                return POST_WHITELIST_ENTRY;
            case 15:
                return DELETE_WHITELIST_ENTRY;
            case 16:
                return GET_CHARGE_RECORDS;
            case 17:
                return GET_EXTERNAL_CHARGE_RECORDS;
            case 18:
                return POST_EXTERNAL_CHARGE_RECORD;
            case 19:
                return DELETE_EXTERNAL_CHARGE_RECORD;
            case 20:
                return GET_KILOMETER_READINGS;
            case 21:
                return POST_KILOMETER_READING;
            case 22:
                return DELETE_KILOMETER_READING;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Appends the raw template without formatting, so placeholders such as %s remain in the
     * result; NetworkHandler instead formats getPath itself and puts getBaseUrl in front.
     */
    public String getUrl(String ipAddress, int wallboxPort) {

        return "http://" + ipAddress + ":" + wallboxPort + "/MHCP/1.0/" + path;

    }

    public static String getBaseUrl(String ipAddress, int wallboxPort) {

        return "http://" + ipAddress + ":" + wallboxPort + "/MHCP/1.0/";

    }

    public String getPath() {

        return path;
    }

    /**
     * Takes an ordinal, not a REQUEST_TYPE value. Reads map to GET and writes to POST, ordinals
     * 15, 19 and 22 map to DELETE, and 0 or anything out of range maps to UNKNOWN; e.g. 14
     * (POST_WHITELIST_ENTRY) yields 2.
     */
    public static int getRequestType(int requestType) {

        switch (requestType) {
            case 0:
                return REQUEST_TYPE_UNKNOWN;
            case 1:
                return REQUEST_TYPE_GET;
            case 2:
                return REQUEST_TYPE_POST;
            case 3:
                return REQUEST_TYPE_GET;
            case 4:
                return REQUEST_TYPE_POST;
            case 5:
                return REQUEST_TYPE_POST;
            case 6:
                return REQUEST_TYPE_POST;
            case 7:
                return REQUEST_TYPE_GET;
            case 8:
                return REQUEST_TYPE_GET;
            case 9:
                return REQUEST_TYPE_GET;
            case 10:
                return REQUEST_TYPE_GET;
            case 11:
                return REQUEST_TYPE_GET;
            case 12:
                return REQUEST_TYPE_GET;
            case 13:
                return REQUEST_TYPE_GET;
            case 14:
                return REQUEST_TYPE_POST;
            case 15:
                return REQUEST_TYPE_DELETE;
            case 16:
                return REQUEST_TYPE_GET;
            case 17:
                return REQUEST_TYPE_GET;
            case 18:
                return REQUEST_TYPE_POST;
            case 19:
                return REQUEST_TYPE_DELETE;
            case 20:
                return REQUEST_TYPE_GET;
            case 21:
                return REQUEST_TYPE_POST;
            case 22:
                return REQUEST_TYPE_DELETE;
            default:
                return REQUEST_TYPE_UNKNOWN;
        }
    }
}

/* EOF */
