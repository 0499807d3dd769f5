package de.dordatia.homecharger.pairing;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import de.greenrobot.event.EventBus;
import de.dordatia.homecharger.HomeChargerApplication;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.network.NetworkConnection;

import io.resourcepool.ssdp.client.SsdpClient;
import io.resourcepool.ssdp.model.DiscoveryListener;
import io.resourcepool.ssdp.model.DiscoveryOptions;
import io.resourcepool.ssdp.model.DiscoveryRequest;
import io.resourcepool.ssdp.model.SsdpRequest;
import io.resourcepool.ssdp.model.SsdpService;
import io.resourcepool.ssdp.model.SsdpServiceAnnouncement;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Runs one request at a time on the IntentService worker thread and reports results only through
 * EventBus PairingResult events; the shared static fields below are read by other components.
 */
public class SSDPService extends IntentService {
    private static final String TAG = SSDPService.class.getSimpleName();
    private static final String SEARCH_TARGET = "urn:dordatia.de:device:HC3:1";
    private static final long DISCOVERY_TIMEOUT_MS = 20000;
    public static SSDPSearchResponse lastDiscoveredWallbox;


    public static boolean discoveryInProgress = false;

    private static List<SSDPSearchResponse> searchResponseList;

    // multicast messages
    public static final int COMMAND_PAIRING_NETWORK_UNREACHABLE = 2;
    public static final int COMMAND_CHECK_PIN_FINISHED = 4;
    public static final int COMMAND_CHECK_MANUAL_CONFIG_WRONG_IP_ADDRESS = 5;
    public static final int COMMAND_LOAD_DEVICE_INFORMATION_FINISHED = 6;
    public static final int COMMAND_WALLBOX_SEARCH_FINISHED = 7;
    public static final int COMMAND_WALLBOX_UPDATE_FINISHED = 8;
    public static final int COMMAND_PAIRING_NO_WALLBOX_FOUND = 3;


    private static AtomicBoolean discoveryTimeoutActive = new AtomicBoolean(false);
    // the timeout of the latest search; the timeout of an earlier one ends only its own discovery
    private static volatile Runnable currentSearchTimeout;
    // max fails before the discovery is stopped
    static final int MAX_ALLOWED_FAILURES = 5;
    int currentFailures;

    SsdpClient client;
    DiscoveryRequest wallboxDeviceDiscoveryRequest;

    /**
     * Every discovery run searches only for SEARCH_TARGET devices and gives them 5 seconds to
     * answer each search.
     */
    public SSDPService() {
        super(SSDPService.TAG);

        if (client == null) {
            client = SsdpClient.create();
        }

        DiscoveryOptions discoveryOptions =
                DiscoveryOptions.builder().maxWaitTimeSeconds(5).build();

        wallboxDeviceDiscoveryRequest = SsdpRequest.builder()
                .serviceType(SEARCH_TARGET)
                .discoveryOptions(discoveryOptions)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int commandType = intent.getIntExtra(SSDPConstants.KEY_SSDPSERVICE_ACTION_TYPE, 0);

        // Requests are matched on the SSDPConstants TYPE_ values, not on the COMMAND_ results
        // below. A missing extra gives 0 and is only logged.
        switch (commandType) {
            case SSDPConstants.TYPE_MULTICAST_UPDATE:
                checkAndUpdatePairedWallboxes();
                break;

            case SSDPConstants.TYPE_GET_DEVICE_INFORMATION_TYPE:
                String ip = intent.getStringExtra(SSDPConstants.KEY_SSDPSERVICE_IP_ADDRESS);
                getDeviceInformation(ip);
                break;

            case SSDPConstants.TYPE_MULTICAST_MESSAGE_VALUE_MSEARCH_ALL_WALLBOXES:
                discoverSsdpWallboxServices();
                break;

            default:
                Log.e(TAG, "onHandleIntent(): unknown multicast type: " + commandType);
                break;
        }
    }

    /**
     * update the data on wallboxes that are already paired
     */
    private void checkAndUpdatePairedWallboxes() {

        // The run ends after the request's wait time, when the wallboxes have answered, so that the
        // choose screen's timer can start the next one.
        currentFailures = 0;
        discoveryInProgress = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                finishDiscovery();
            }
        }, wallboxDeviceDiscoveryRequest.getDiscoveryOptions().getMaxWaitTimeSeconds() * 1000L);

        client.discoverServices(wallboxDeviceDiscoveryRequest, new DiscoveryListener() {
            @Override
            public void onServiceDiscovered(SsdpService discoveredService) {

                // The list is replaced on every callback, so after an update run it holds at most
                // the latest wallbox.
                searchResponseList = new ArrayList<SSDPSearchResponse>();

                // The map is rebuilt per callback, so it removes duplicates only within this
                // single response.
                Map<String, SSDPSearchResponse> usn2data = new HashMap<String, SSDPSearchResponse>(); // unique services

                SSDPSearchResponse currentSsdpResponse = new SSDPSearchResponse();

                if (currentSsdpResponse.initBySsdpService(discoveredService)) { // discoveredService is Wallbox
                    usn2data.put(currentSsdpResponse.getUuid(), currentSsdpResponse);
                }

                searchResponseList.addAll(usn2data.values());

                // write ip address to db...
                WallboxDao dao = new WallboxDao(HomeChargerApplication.getApplicationContextGlobal());
                for (SSDPSearchResponse response : searchResponseList) {
                    WallboxDao.Entity e = WallboxDao.loadWallboxByUuid(HomeChargerApplication.getApplicationContextGlobal(), response.getUuid());
                    // Only wallboxes already stored are updated; unknown ones are left for the
                    // pairing search.
                    if (e != null) {
                        e.ip = response.getIpAddress();
                        dao.update(e.getId(), e);
                    }
                }

                // Posted once per discovered service, even when nothing was written.
                EventBus.getDefault().post(new PairingResult(COMMAND_WALLBOX_UPDATE_FINISHED));
            }

            @Override
            public void onFailed(Exception ex) {
                currentFailures++;

                // Discovery stops on the sixth failure, not the fifth.
                if (currentFailures > MAX_ALLOWED_FAILURES) {
                    finishDiscovery();
                }
            }

            @Override
            public void onServiceAnnouncement(SsdpServiceAnnouncement ssdpServiceAnnouncement) {
                //do nothing
            }
        });
    }

    /**
     * implementation of scanning for available wallboxes on the network and getting
     * their model/serial no. and other information from their respective ssdp data.
     */
    private void discoverSsdpWallboxServices() {
        currentFailures = 0;
        discoveryInProgress = true;
        // Unlike the update run, this list keeps growing across callbacks for the whole search.
        searchResponseList = new ArrayList<SSDPSearchResponse>();

        // Posted on the main looper so the timeout still fires after onHandleIntent has returned.
        final Handler timeoutHandler = new Handler(Looper.getMainLooper());

        discoveryTimeoutActive.compareAndSet(false, true);
        currentSearchTimeout = new Runnable() {
            @Override
            public void run() {
                // A search started since then has its own timeout, which ends it and reports;
                // this one then only stops its own search's client.
                if (currentSearchTimeout != this) {
                    client.stopDiscovery();
                    return;
                }
                // The search ends here. A wallbox that is not paired yet clears the flag, so the
                // timeout reports "no wallbox" only if none answered within 20 s.
                finishDiscovery();
                if (discoveryTimeoutActive.get()) {
                    EventBus.getDefault().post(new PairingResult(COMMAND_PAIRING_NO_WALLBOX_FOUND));
                }
            }
        };
        timeoutHandler.postDelayed(currentSearchTimeout, DISCOVERY_TIMEOUT_MS);

        client.discoverServices(wallboxDeviceDiscoveryRequest, new DiscoveryListener() {
            @Override
            public void onServiceDiscovered(SsdpService discoveredService) {
                discoveryTimeoutActive.compareAndSet(true, false);

                Map<String, SSDPSearchResponse> usn2data = new HashMap<String, SSDPSearchResponse>(); // unique services

                SSDPSearchResponse currentSsdpResponse = new SSDPSearchResponse();

                if (currentSsdpResponse.initBySsdpService(discoveredService)) { // discoveredService is Wallbox
                    usn2data.put(currentSsdpResponse.getUuid(), currentSsdpResponse);
                }
                // The same uuid answering in a later callback is appended again.
                searchResponseList.addAll(usn2data.values());

                lastDiscoveredWallbox = null;

                // query device information from wallbox here
                List<SSDPSearchResponse> resultList = new ArrayList<SSDPSearchResponse>();

                // The whole list built so far is walked again on every callback, so unpaired
                // wallboxes are fetched over HTTP repeatedly.
                for (SSDPSearchResponse response : searchResponseList) {
                    WallboxDao.Entity e = WallboxDao.loadWallboxByUuid(HomeChargerApplication.getApplicationContextGlobal(), response.getUuid());
                    if (e == null) {
                        // load detailed device information
                        SSDPSearchResponse deviceInfo = loadDeviceInformation(response);
                        // Entries added to resultList are removed from the search list below.
                        if (deviceInfo == null) {
                            // loadDeviceInformation returns null on connection or parse errors
                            // we will ignore these wallboxes
                            resultList.add(response);
                        } else {
                            if (deviceInfo.isHttpResponseOk()) {
                                lastDiscoveredWallbox = deviceInfo;
                            } else {
                                Log.e(TAG, "discoverSsdpWallboxServices(): error loading device information");
                                // fill missing serial number and product data from the uuid:
                                currentSsdpResponse = fillSearchResponseFromUuid(currentSsdpResponse, deviceInfo.getUuid());
                                lastDiscoveredWallbox = deviceInfo;
                            }
                        }
                    } else {
                        // device is already paired
                        resultList.add(response);
                    }
                }

                // remove wallboxes that are already registered in DB or could not be loaded
                searchResponseList.removeAll(resultList);

                if (searchResponseList.isEmpty()) {
                    // Only paired or unreadable wallboxes so far: keep searching, and leave "no
                    // wallbox" to the timeout.
                    lastDiscoveredWallbox = null;
                    discoveryTimeoutActive.set(true);
                } else {
                    // return first on list
                    lastDiscoveredWallbox = searchResponseList.get(0);
                    EventBus.getDefault().post(new PairingResult(COMMAND_WALLBOX_SEARCH_FINISHED));
                }
            }

            @Override
            public void onFailed(Exception ex) {
                currentFailures++;

                if (currentFailures > MAX_ALLOWED_FAILURES) {
                    finishDiscovery();
                }
            }

            @Override
            public void onServiceAnnouncement(SsdpServiceAnnouncement announcement) {
                // We are only interested in msearch results, no notifies:
                // -> do nothing.
            }
        });
    }

    private void finishDiscovery() {
        if (client != null) {
            client.stopDiscovery();
        }
        SSDPService.discoveryInProgress = false;
    }

    /**
     * Returns the live list rather than a copy; it is null until a search or reset has run.
     */
    public static synchronized List<SSDPSearchResponse> getSsdpSearchResponseList() {
        return SSDPService.searchResponseList;
    }

    public static void resetSsdpSearchResponseList() {
        SSDPService.searchResponseList = new ArrayList<SSDPSearchResponse>();
    }

    /**
     * get device information from an ip address as provided by the static wallbox web server.
     *
     * @param ip the ip address of the wallbox
     */
    private void getDeviceInformation(String ip) {
        // Manual setup skips SSDP and builds the description URL directly from the entered address
        // on port 10080.
        String ssdpDeviceDescription = "http://" + ip + ":10080/amtron.xml";
        SSDPSearchResponse response = new SSDPSearchResponse();
        response.setLocation(ssdpDeviceDescription);
        response = loadDeviceInformation(response);
        if (response != null) {
            lastDiscoveredWallbox = response;
            EventBus.getDefault().post(new PairingResult(COMMAND_LOAD_DEVICE_INFORMATION_FINISHED));
        } else {
            EventBus.getDefault().post(new PairingResult(COMMAND_CHECK_MANUAL_CONFIG_WRONG_IP_ADDRESS, ip));
        }

    }

    /**
     * get information about the connected wallbox via uPnP
     *
     * @param response the response whose location is queried
     * @return equal to input parameter, or null if error occurred
     */
    private SSDPSearchResponse loadDeviceInformation(SSDPSearchResponse response) {

        NetworkConnection.ConnectionResult connectionResult =
                NetworkConnection.execute(response.getLocation(), NetworkConnection.Method.GET, null, null);

        // A missing result or any status other than 200 counts as failure.
        if (connectionResult == null || connectionResult.responseCode != 200) {
            return null;
        }

        XmlPullParser parser = Xml.newPullParser();
        try {
            // parse xml
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(connectionResult.body));
            parser.nextTag();
            // The first element must be root; otherwise the parser throws and null is returned.
            parser.require(XmlPullParser.START_TAG, null, "root");

            // go through all tags and get relevant data:
            int eventType;
            // Start tags are matched at any depth, and a later match overwrites an earlier one.
            // nextText throws if a matched element has child elements.
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }

                String tagName = parser.getName();
                if ("modelName".equalsIgnoreCase(tagName)) {
                    String modelName = parser.nextText();
                    response.setName(modelName);
                } else if ("UDN".equals(tagName)) {
                    // For example, "uuid:0001E240-0003-..." becomes "0001E240-0003-...".
                    String uuidString = parser.nextText().replace("uuid:", "").trim();
                    response.setUuid(uuidString);
                    // The serial prefix uses the model number read so far, so modelNumber must
                    // come before UDN in the document; otherwise the previous value is used.
                    response = fillSearchResponseFromUuid(response, uuidString);
                } else if ("manufacturer".equalsIgnoreCase(tagName)) {
                    response.setManufacturer(parser.nextText());
                } else if ("modelNumber".equalsIgnoreCase(tagName)) {
                    response.setModelNumber(parser.nextText());
                }
            }
        } catch (XmlPullParserException ex) {
            Log.e(TAG, "loadDeviceInformation(): XmlPullParserException: ", ex);
            return null;
        } catch (IOException ex) {
            Log.e(TAG, "loadDeviceInformation(): IOException: ", ex);
            return null;
        }

        return response;
    }

    /**
     * fill missing serial number and product data from the uuid.
     * <p/>
     * the uuid has five parts separated by '-':
     * part 0  - serial number (hex!)
     * part 1  - product type (hex!)
     * part 4  - mac address
     *
     * @param response the response to fill
     * @param uuidString the uuid without the "uuid:" prefix
     * @return the input parameter response
     */
    private SSDPSearchResponse fillSearchResponseFromUuid(SSDPSearchResponse response, String uuidString) {
        String deviceUuid = null;

        // Any count of parts other than five leaves the response unchanged.
        String[] parts = uuidString.split("-");
        if (parts.length == 5) {

            deviceUuid = parts[0];
            response.setSerialNumber(buildSerialNumber(response.getModelNumber(), deviceUuid));
            // A part that is not hex, or is too large for an int, throws NumberFormatException,
            // which loadDeviceInformation does not catch.
            response.setProductType(Integer.parseInt(parts[1], 16));

            // mac-address: last part
            response.setMacAddress(parts[4]);
        }

        return response;
    }

    /**
     * build the model-no. prefix and 5 digit serial-no. that represents
     * the real serial-No.
     *
     * @param modelNumber - prod-no. e.g. "1.0"
     * @param serialNo    - the serial no. (hex)
     * @return the model-no. followed by '.' (omitted for "1.0") and the last five numerals of the serial-no.
     */
    private String buildSerialNumber(String modelNumber, String serialNo) {
        Formatter formatter = new Formatter();
        String title = "";

        if (!SerialNumberComparator.OLD_DEVICE_MODELNO.equals(modelNumber)) {
            title = modelNumber + ".";
        }
        // The serial is parsed as hex. For example, "0001E240" gives 123456, "%05d" gives "123456"
        // and the last five digits are "23456". With model "2.0" the result is "2.0.23456". "1F"
        // gives "00031".
        String number = formatter.format("%05d", Long.parseLong(serialNo, 16)).toString();
        return title + number.substring(Math.max(0, number.length() - 5)); // only the last five numerals
    }
}
