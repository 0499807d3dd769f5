package de.dordatia.homecharger.json.dto;

import de.dordatia.homecharger.enums.ApplicationModes;
import de.dordatia.homecharger.json.JsonRequestDTO;

import java.util.Date;

/**
 * DTO representation of a change to the general data/configuration.
 * 
 */
public class GeneralConfigurationChange implements JsonRequestDTO {
    private static final long serialVersionUID = 1L;

    public final String devName;
    public Date locTime;
    public Boolean summer;
    public Integer tz;
    /**
     * These are written with toString, so each value must print as a valid JSON literal.
     */
    public final Object newVehCosts;
    public final Object oldVehCosts;
    public final Object battery;
    /**
     * This must hold an ApplicationModes, or getJsonString throws ClassCastException.
     */
    public final Object devMode;

    /**
     * Create object from given parameters
     * 
     * @param devName the device name to set
     * @param locTime the local device time
     * @param summer true for summer time
     * @param tz the time zone
     * @param newVehCosts the new vehicle cost rate
     * @param oldVehCosts the old vehicle cost rate
     * @param battery the battery capacity
     * @param devMode the device mode
     */
    public GeneralConfigurationChange(final String devName, final Date locTime,
	    final Boolean summer, final Integer tz, final Object newVehCosts,
	    final Object oldVehCosts, final Object battery, final Object devMode) {
	this.devName = devName;
	this.locTime = locTime;
	this.summer = summer;
	this.tz = tz;
	this.newVehCosts = newVehCosts;
	this.oldVehCosts = oldVehCosts;
	this.battery = battery;
	this.devMode = devMode;
    }

    /**
     * Create object with null values
     */
    public GeneralConfigurationChange() {
	// Every key is still written, each with the value null.
	this(null, null, null, null, null, null, null, null);
    }

    /*
     * @see de.dordatia.homecharger.json.JsonRequestDTO#getJsonString()
     */
    @Override
    public String getJsonString() {
	// Every key is always emitted, and unset fields become JSON null. Each value but the last is
	// followed by a comma; the extra space is valid JSON whitespace.
	StringBuilder builder = new StringBuilder();
	
	builder.append("{");
	
	builder.append("\"DevName\":");
	if (this.devName != null) {
	    builder.append("\"").append(escapeJson(this.devName)).append("\", ");
	}
	else {
	    builder.append("null ,");
	}
	
	builder.append("\"LocTime\":");
	if (this.locTime != null) {
	    // Milliseconds back to epoch seconds, truncating: 1500000000999 becomes 1500000000.
	    builder.append(this.locTime.getTime() / 1000L).append(", ");
	}
	else {
	    builder.append("null ,");
	}
	
	builder.append("\"Summer\":");
	if (this.summer != null) {
	    builder.append(this.summer).append(", ");
	}
	else {
	    builder.append("null ,");
	}
	
	builder.append("\"Tz\":");
	if (this.tz != null) {
	    builder.append(this.tz).append(", ");
	}
	else {
	    builder.append("null ,");
	}
	
	// newVehCosts is sent under FixedVehCosts, the key GeneralConfiguration reads into
	// fixedVehCosts.
	builder.append("\"FixedVehCosts\":");
	if (this.newVehCosts != null) {
	    builder.append(this.newVehCosts).append(", ");
	}
	else {
	    builder.append("null ,");
	}
	
	builder.append("\"OldVehCosts\":");
	if (this.oldVehCosts != null) {
	    builder.append(this.oldVehCosts).append(", ");
	}
	else {
	    builder.append("null ,");
	}
	
	builder.append("\"Battery\":");
	if (this.battery != null) {
	    builder.append(this.battery).append(", ");
	}
	else {
	    builder.append("null ,");
	}
	
	builder.append("\"DevMode\":");
	if (this.devMode != null) {
	    // DevMode is the last key, so it gets no trailing comma.
	    builder.append("\"").append(ApplicationModes.getInterfaceName((ApplicationModes) this.devMode)).append("\"");
	}
	else {
	    builder.append("null");
	}
	
	builder.append("}");
	
	return builder.toString();
    }

    /**
     * Escape backslashes and quotes so the value stays inside its JSON string
     */
    private static String escapeJson(String value) {
	// Backslashes go first so the ones added before quotes are not doubled: a"b becomes a\"b, not
	// a\\"b.
	return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public String toString() {
	return "GeneralConfigurationChange [devName=" + devName + ", locTime=" + locTime + ", summer=" + summer
		+ ", tz=" + tz + ", newVehCosts=" + newVehCosts + ", oldVehCosts=" + oldVehCosts + ", battery="
		+ battery + ", devMode=" + devMode + "]";
    }
}
