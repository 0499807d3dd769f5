/*
 * Holds the SSDP multicast address and port, reply and header strings, and the broadcast keys,
 * filter actions and numeric action types shared by the pairing code. The first five constants are
 * package-private, so only classes in this package can use them.
 */
package de.dordatia.homecharger.pairing;

public class SSDPConstants {
    static final String ADDRESS = "239.255.255.250";
    /**
     * Repeats ADDRESS and PORT as a ready-made HOST header line.
     */
    static final String HOST = "HOST: 239.255.255.250:1900";
    static final int PORT = 1900;
    static final String HTTP_OK = "HTTP/1.1 200 OK";
    static final String NEWLINE = System.getProperty("line.separator");

    public static final String KEY_CALLBACK_STATUS = "key.callback.wallbox_search";

    public static final String KEY_SSDPSERVICE_ACTION_TYPE = "ssdp.action.type";
    public static final String KEY_SSDPSERVICE_IP_ADDRESS = "ssdp.key_ip_address";


    public static final String FILTER_NAME_WALLBOX_SEARCH_ALL = "de.dordatia.homecharger.ssdp.searchForAllWallboxes";
    public static final String FILTER_NAME_WALLBOX_SEARCH_OTHER = "de.dordatia.homecharger.ssdp.searchForAllOtherWallboxes";
    public static final int TYPE_MULTICAST_MESSAGE_VALUE_MSEARCH_ALL_WALLBOXES = 2;
    public static final int TYPE_GET_DEVICE_INFORMATION_TYPE = 4;
    public static final int TYPE_MULTICAST_UPDATE = 5;
}
