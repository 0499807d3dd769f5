/*
 * Builds a list of KilometerReading objects from the "Readings" array of a JSON object and keeps
 * the "RemEntries" count. Each element goes through KilometerReading's JSON constructor, which
 * marks it synchronized and not deleted and turns a null Date or KmRead into 0.
 */
package de.dordatia.homecharger.json.dto;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dordatia.homecharger.json.JsonResponseDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * DTO representation of kilometer readings.
 * 
 */
public class KilometerReadings implements JsonResponseDTO {
    private static final long serialVersionUID = 1L;
    
    public final List<KilometerReading> readings = new ArrayList<KilometerReading>();
    public final int remEntries;
    
    /**
     * Create object from given JSON data
     * 
     * @param data object data
     */
    public KilometerReadings(final JsonObject data) {
	this.remEntries = data.get("RemEntries").getAsInt();
	
	JsonArray readingsArray = data.getAsJsonArray("Readings");
	for (JsonElement arrayElement : readingsArray) {
	    this.readings.add(new KilometerReading(arrayElement.getAsJsonObject()));
	}
    }
}
