/*
 * Parses a JSON object into a list of ExternalChargeRecord entries plus a count of remaining
 * entries. Each element of the "Transactions" array is handed to the ExternalChargeRecord
 * constructor in array order.
 */
package de.dordatia.homecharger.json.dto;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dordatia.homecharger.json.JsonResponseDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * DTO representation of external charge records
 * 
 */
public class ExternalChargeRecords implements JsonResponseDTO {
    private static final long serialVersionUID = 1L;
    
    public final List<ExternalChargeRecord> transactions = new ArrayList<ExternalChargeRecord>();
    public final int remEntries;
    
    /**
     * Create object from given JSON data
     * 
     * @param data object data
     */
    public ExternalChargeRecords(final JsonObject data) {
	// "RemEntries" must be present, because JsonObject.get returns null for an absent key and the
	// chained call then throws.
	this.remEntries = data.get("RemEntries").getAsInt();

	JsonArray transactionsArray = data.getAsJsonArray("Transactions");
	for (JsonElement arrayElement : transactionsArray) {
	    this.transactions.add(new ExternalChargeRecord(arrayElement.getAsJsonObject()));
	}
    }
}
