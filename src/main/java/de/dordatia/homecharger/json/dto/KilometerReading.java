package de.dordatia.homecharger.json.dto;

import com.google.gson.JsonObject;

import de.dordatia.homecharger.json.JsonRequestDTO;
import de.dordatia.homecharger.json.JsonResponseDTO;

/**
 * DTO representation of a kilometer reading.
 * 
 */
public class KilometerReading implements JsonRequestDTO, JsonResponseDTO {
    private static final long serialVersionUID = 1L;
    
    public final Long date;
    public final Integer kmRead;
    public Boolean syncStatus;
    public Boolean deleted;

    /**
     * Create object from given JSON data
     * 
     * @param data object data
     */
    public KilometerReading(final JsonObject data) {
	// A JSON null Date or KmRead is stored as 0; a missing key throws.
	this.date = data.get("Date").isJsonNull() ? 0 : data.get("Date").getAsLong();
	this.kmRead = data.get("KmRead").isJsonNull() ? 0 : data.get("KmRead").getAsInt();
	// Readings parsed from the device count as synced and not deleted. Neither flag is sent in
	// getJsonString.
	this.syncStatus = true;
	this.deleted = false;
    }
    
    /**
     * Create object from given parameters
     * 
     * @param date the date of the kilometer reading
     * @param kmRead the kilometer reading
     * @param syncStatus synchronization status
     * @param deleted true if deleted
     */
    public KilometerReading(final long date, final int kmRead, boolean syncStatus, boolean deleted) {
	this.date = date;
	this.kmRead = kmRead;
	this.syncStatus = syncStatus;
	this.deleted = deleted;
    }

    /*
     * @see de.dordatia.homecharger.json.JsonRequestDTO#getJsonString()
     */
    @Override
    public String getJsonString() {
	// Both constructors set date and kmRead to non-null values, so %d never prints null here.
	return String.format("{ \"Date\":%d, \"KmRead\":%d }", this.date, this.kmRead);
    }

    @Override
    public String toString() {
	return "KilometerReading [date=" + date + ", kmRead=" + kmRead + ", syncStatus=" + syncStatus + ", deleted="
		+ deleted + "]";
    }
}
