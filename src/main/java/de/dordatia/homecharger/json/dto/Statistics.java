/*
 * Copies charge statistics from a JSON object into final fields and stores 0 for optional values
 * that are JSON null. With the reduced flag set, the average, fixed and old costs and the
 * kilometer difference are skipped entirely and left at 0.
 */
package de.dordatia.homecharger.json.dto;

import com.google.gson.JsonObject;

import de.dordatia.homecharger.json.JsonResponseDTO;

/**
 * DTO representation of the statistics data/configuration
 * 
 */
public class Statistics implements JsonResponseDTO {
    private static final long serialVersionUID = 1L;

    public final long chgNrg;
    public final long hybridNrg;
    public final byte solar;
    public final byte tariff1;
    public final byte tariff2;
    public final byte hybrid;
    public final long chgCosts;
    public final long hybridCosts;
    public final long avgCosts;
    public final long fixCosts;
    public final long oldCosts;
    public final long kmDiff;
    
    /**
     * Create object from given JSON data
     * 
     * @param data object data
     * @param reduced if true, avg., fixed and old costs and the kilometer difference are not read and set to 0
     */
    public Statistics(final JsonObject data, boolean reduced) {
	// ChgNrg, Solar, Tariff1 and Tariff2 have no null check, so each must be present and non-null
	// in the JSON.
	this.chgNrg = data.get("ChgNrg").getAsLong();
	// Hybrid energy, hybrid share and both charge costs are optional: a JSON null stores 0, but
	// the key itself must still exist.
	this.hybridNrg = data.get("HybridNrg").isJsonNull() ? 0L : data.get("HybridNrg").getAsLong();
	this.solar = data.get("Solar").getAsByte();
	this.tariff1 = data.get("Tariff1").getAsByte();
	this.tariff2 = data.get("Tariff2").getAsByte();
	this.hybrid = data.get("Hybrid").isJsonNull() ? 0 : data.get("Hybrid").getAsByte();
	this.chgCosts = data.get("ChgCosts").isJsonNull() ? 0L : data.get("ChgCosts").getAsLong();
	this.hybridCosts = data.get("HybridCosts").isJsonNull() ? 0L : data.get("HybridCosts").getAsLong();
	// The ternary binds looser than ||, so the test reads (reduced || null) ? 0 : value; when
	// reduced is true the key is never looked up and may be absent.
	this.avgCosts = reduced || data.get("AvgCosts").isJsonNull() ? 0L : data.get("AvgCosts").getAsLong();
	this.fixCosts = reduced || data.get("FixCosts").isJsonNull() ? 0L : data.get("FixCosts").getAsLong();
	this.oldCosts = reduced || data.get("OldCosts").isJsonNull() ? 0L : data.get("OldCosts").getAsLong();
	this.kmDiff = reduced || data.get("KmDiff").isJsonNull() ? 0L : data.get("KmDiff").getAsLong();
    }
    
    @Override
    public String toString() {
	return "Statistics [chgNrg=" + chgNrg + ", hybridNrg=" + hybridNrg + ", solar=" + solar + ", tariff1="
		+ tariff1 + ", tariff2=" + tariff2 + ", hybrid=" + hybrid + ", chgCosts=" + chgCosts + ", hybridCosts="
		+ hybridCosts + ", avgCosts=" + avgCosts + ", fixCosts=" + fixCosts + ", oldCosts="
		+ oldCosts + ", kmDiff=" + kmDiff + "]";
    }
}
