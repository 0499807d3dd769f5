package de.dordatia.homecharger.pairing;

import android.util.Log;

import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.json.dto.GeneralConfiguration;

import java.util.Formatter;

/**
 * Matches a wallbox's live configuration against a stored entity through the virtual serial number
 * built when the entity was paired.
 */
public class SerialNumberComparator {
    public static final String OLD_DEVICE_MODELNO = "1.0";
    private static final String TAG = "SerialNumberComparator";
    
    /**
     * a generated "virtual" serial no. consisting of the product no. and the serial no.
     * is used for comparing actual wallboxes and stored data in the db.
     * 
     * @param wbConfig the configuration read from the wallbox
     * @param dbEntity the wallbox stored in the db
     * @return true if both describe the same wallbox
     */
    public static boolean describesSameWallbox(GeneralConfiguration wbConfig, WallboxDao.Entity dbEntity) {
        // Two nulls count as the same wallbox.
        if (null == dbEntity && null == wbConfig) {
            return true;
        }

        if (null == dbEntity) {
            Log.w(TAG, "dbEntity must not be null.");
            return false;
        }
        if (null == wbConfig) {
            Log.w(TAG, "wbConfig must not be null.");
            return false;
        }
        
        String sn = dbEntity.devkey;
        // A null devkey leaves this empty, so the comparison returns false.
        String actWbSn = "";
        
        // if the current sn contains a point ('.') assume that it already was the "virtual"
        // sn from the db
        if (null != sn) {
            // A devkey with a '.' carries a product prefix, so the prefix is rebuilt from itemNo.
            if (sn.contains(".")) {
                actWbSn = buildVirtualSerialNumber(wbConfig.itemNo, wbConfig.itemNo, wbConfig.sn);
            } else {
                // A devkey without a '.' comes from a "1.0" device, so it is compared as five bare
                // digits.
                actWbSn = buildVirtualSerialNumber(OLD_DEVICE_MODELNO, wbConfig.itemNo, wbConfig.sn);
            }
        }

        return actWbSn.equals(sn);
    }
    
    /**
     * build a serial number that can be used for comparing with the device key
     * 
     * @param productNo the product number
     * @param itemNo the item number
     * @param serialNo the serial_number from hc3 device
     * @return the product no. followed by '.' (omitted for "1.0") and the last five numerals of the serial no.
     */
    private static String buildVirtualSerialNumber(String productNo, String itemNo, String serialNo) {
        Formatter formatter = new Formatter();
        String title = "";

        if (!OLD_DEVICE_MODELNO.equals(productNo)) {
            title = productNo + ".";
        }
        // Here the serial is parsed as decimal: "123456" gives "23456", the same value SSDPService
        // builds from hex "0001E240". A null or non-digit serial throws NumberFormatException.
        String number = formatter.format("%05d", Long.parseLong(serialNo)).toString();
        return title + number.substring(Math.max(0, number.length() - 5)); // only the last five numerals
    }
}
