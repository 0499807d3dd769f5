/*
 * Reads the device status and configuration from a JSON object into fields, then offers formatted
 * views of them. The constructor copies each key into a field, converting epoch seconds to a Date
 * and enum names to EnumTypes values. Three getters scale stored integers and format them through
 * one shared DecimalFormat. getStateColor maps the error code, charge state and color flag to a
 * status color resource.
 */
package de.dordatia.homecharger.json.dto;

import com.google.gson.JsonObject;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.enums.EnumTypes;
import de.dordatia.homecharger.json.JsonResponseDTO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * DTO representation of the general data/configuration
 * 
 */
public class GeneralConfiguration implements JsonResponseDTO {
    private static final long serialVersionUID = 1L;
    
    /**
     * Created for the default locale, so the decimal separator follows the device settings; the
     * three getters share this instance and each sets the minimum fraction digits before
     * formatting.
     */
    private DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();

    public String devName;
    public final Date locTime;
    public final boolean summer;
    public final int tz;
    public final String itemNo;
    public final String sn;
    public final String hcc3;
    public final String hmi;
    public final String rfid;
    public final String wifi;
    public final int fixedVehCosts;
    public final int oldVehCosts;
    public final int color;
    public final EnumTypes.Mode devMode;
    public final EnumTypes.ChargeState chgState;
    public final boolean wifiOn;
    public final boolean autoChg;
    public final boolean chgContinue;
    public final int err;
    public final int battery;
    public final int phases;
    public final boolean cable;
    public final boolean auth;
    public final boolean dsoEnabled;
    public final boolean emEnabled;
    public final int maxCurr;
    public final int maxPwr;
    public final int maxCurrWb;

    /**
     * Create object from given JSON data
     * 
     * @param data object data
     */
    public GeneralConfiguration(final JsonObject data) {
	// Every key read here must exist in the JSON, because JsonObject.get returns null for an
	// absent key and the chained getAs call then throws; only Rfid, Wifi and Battery tolerate a
	// JSON null value.
	this.devName = data.get("DevName").getAsString();
	// The JSON holds seconds while Date expects milliseconds, so 1000 seconds becomes 1,000,000
	// ms.
	this.locTime = new Date(data.get("LocTime").getAsLong() * 1000L);
	this.summer = data.get("Summer").getAsBoolean();
	this.tz = data.get("Tz").getAsInt();
	this.itemNo = data.get("ItemNo").getAsString();
	this.sn = data.get("Sn").getAsString();
	this.hcc3 = data.get("Hcc3").getAsString();
	this.hmi = data.get("Hmi").getAsString();
	// A JSON null yields a Java null here rather than an exception, unlike the required strings
	// above.
	this.rfid = data.get("Rfid").isJsonNull() ? null : data.get("Rfid").getAsString();
	this.wifi = data.get("Wifi").isJsonNull() ? null : data.get("Wifi").getAsString();
	this.fixedVehCosts = data.get("FixedVehCosts").getAsInt();
	this.oldVehCosts = data.get("OldVehCosts").getAsInt();
	this.color = data.get("Color").getAsInt();
	// valueOf needs the exact enum constant name and throws IllegalArgumentException for any other
	// string.
	this.devMode = EnumTypes.Mode.valueOf(data.get("DevMode").getAsString());
	this.chgState = EnumTypes.ChargeState.valueOf(data.get("ChgState").getAsString());
	this.wifiOn = data.get("WifiOn").getAsBoolean();
	this.autoChg = data.get("AutoChg").getAsBoolean();
	this.chgContinue = data.get("ChgContinue").getAsBoolean();
	this.err = data.get("Err").getAsInt();
	// A null battery is stored as 0, which getBatteryCapacityAsString formats as 0.0.
	this.battery = data.get("Battery").isJsonNull() ? 0 : data.get("Battery").getAsInt();
	this.phases = data.get("Phases").getAsInt();
	this.cable = data.get("Cable").getAsBoolean();
	this.auth = data.get("Auth").getAsBoolean();
	this.dsoEnabled = data.get("DsoEnabled").getAsBoolean();
	this.emEnabled = data.get("EmEnabled").getAsBoolean();
	this.maxCurr = data.get("MaxCurr").getAsInt();
	this.maxPwr = data.get("MaxPwr").getAsInt();
	this.maxCurrWb = data.get("MaxCurrWb").getAsInt();
    }
    
    /**
     * Get the maximum phase current as (scaled) decimal string 
     * 
     * @return maximum phase current
     */
    public String getMaxCurrAsString() {
	// Dividing a scale-1 value keeps scale 1 and rounds half up, e.g. 16450 gives 16.45, rounded
	// to 16.5, and 16000 gives 16.0.
	BigDecimal value = getIntToDecimal(this.maxCurr, 1).divide(BigDecimal.valueOf(1000L), RoundingMode.HALF_UP);
	decimalFormat.setMinimumFractionDigits(1);
	return decimalFormat.format(value);
    }
    
    /**
     * Get the maximum power as (scaled) decimal string 
     * 
     * @return maximum power
     */
    public String getMaxPwrAsString() {
	BigDecimal value = getIntToDecimal(this.maxPwr, 1).divide(BigDecimal.valueOf(1000L), RoundingMode.HALF_UP);
	decimalFormat.setMinimumFractionDigits(1);
	return decimalFormat.format(value);
    }
    
    /**
     * Get the battery capacity as (scaled) decimal string 
     * 
     * @return battery capacity
     */
    public String getBatteryCapacityAsString() {
	// Divides by 10 instead of 1000, e.g. a battery value of 755 becomes 75.5.
	BigDecimal value = getIntToDecimal(this.battery, 1).divide(BigDecimal.valueOf(10L), RoundingMode.HALF_UP);
	decimalFormat.setMinimumFractionDigits(1);
	return decimalFormat.format(value);
    }

    /**
     * Raising the scale of an integer only appends zeros, so setScale without a rounding mode
     * never needs to round here.
     */
    private BigDecimal getIntToDecimal(int value, int scale) {
	BigDecimal retValue = new BigDecimal(value);
	return retValue.setScale(scale);
    }
    
    /**
     * Starts from red, which stays the result for a null config or a nonzero error code.
     */
    public static int getStateColor(GeneralConfiguration config) {
	int stateColor = R.color.status_red_medium;
	
	if (config != null && config.err == 0) {
	    // A color flag of 0 gives blue for idle and green for charging; any other value swaps the
	    // two.
	    if (config.chgState == EnumTypes.ChargeState.Idle) {
		stateColor = (config.color == 0) ? R.color.status_blue_medium : R.color.status_green_medium;
	    }
	    else if (config.chgState == EnumTypes.ChargeState.Charging) {
		stateColor = (config.color == 0) ? R.color.status_green_medium : R.color.status_blue_medium;
	    }
	    else if (config.chgState == EnumTypes.ChargeState.Error) {
		stateColor = R.color.status_red_medium;
	    }
	    else {
		// Every charge state other than Idle, Charging and Error is shown grey.
		stateColor = R.color.status_grey_medium;
	    }
	}
	
	return stateColor;
    }
    
    @Override
    public String toString() {
	return "GeneralConfiguration [devName=" + devName + ", locTime=" + locTime + ", summer=" + summer + ", tz=" + tz
		+ ", itemNo=" + itemNo + ", sn=" + sn + ", hcc3=" + hcc3 + ", hmi=" + hmi + ", rfid=" + rfid + ", wifi="
		+ wifi + ", fixedVehCosts=" + fixedVehCosts + ", oldVehCosts=" + oldVehCosts + ", color=" + color
		+ ", devMode=" + devMode + ", chgState=" + chgState + ", wifiOn=" + wifiOn + ", autoChg=" + autoChg
		+ ", chgContinue=" + chgContinue + ", err=" + err + ", battery=" + battery + ", phases=" + phases
		+ ", cable=" + cable + ", auth=" + auth + ", dsoEnabled=" + dsoEnabled + ", emEnabled=" + emEnabled
		+ ", maxCurr=" + maxCurr + ", maxPwr=" + maxPwr + ", maxCurrWb=" + maxCurrWb + ", decimalFormat="
		+ decimalFormat + "]";
    }
}
