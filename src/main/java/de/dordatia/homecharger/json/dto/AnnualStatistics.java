package de.dordatia.homecharger.json.dto;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dordatia.homecharger.json.JsonResponseDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * The Annual Statistics.
 */
public class AnnualStatistics implements JsonResponseDTO {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The years. */
	public final List<Statistics> years;

	/**
	 * Instantiates a new annual statistics.
	 *
	 * @param jsonObject
	 *            the JSON object
	 */
	public AnnualStatistics(JsonObject jsonObject) {
		this.years = new ArrayList<Statistics>();

		// The array is read from the "Years" key. If the key is absent, getAsJsonArray returns
		// null and the loop below throws a NullPointerException.
		JsonArray yearsArray = jsonObject.getAsJsonArray("Years");

		for (JsonElement jsonElement : yearsArray) {
			
			JsonObject yearData = jsonElement.getAsJsonObject();
			// Entries keep the array order. Each entry must be a JSON object, otherwise
			// getAsJsonObject throws.
			this.years.add(new Statistics(yearData,false));
			
		}
	}
	
}
