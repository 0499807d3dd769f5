/*
 * Builds a list of WhitelistEntry objects from the "Entries" array of a JSON object and keeps the
 * "RemEntries" count. A null argument gives an empty list and a count of 0.
 */
package de.dordatia.homecharger.json.dto;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dordatia.homecharger.json.JsonResponseDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * DTO representation of the whitelist.
 * 
 */
public class Whitelist implements JsonResponseDTO {
    private static final long serialVersionUID = 1L;
    
    public final List<WhitelistEntry> entries = new ArrayList<WhitelistEntry>();
    public final int remEntries;
    
    /**
     * Create object from given JSON data
     * 
     * @param data object data
     */
    public Whitelist(final JsonObject data) {
	// Both branches assign remEntries because the field is final; entries starts empty, and only
	// the non-null branch fills it.
	if (data != null) {
	    this.remEntries = data.get("RemEntries").getAsInt();
	    
	    JsonArray entriesArray = data.getAsJsonArray("Entries");
	    for (JsonElement arrayElement : entriesArray) {
		this.entries.add(new WhitelistEntry(arrayElement.getAsJsonObject()));
	    }
	}
	else {
	    this.remEntries = 0;
	}
    }
}
