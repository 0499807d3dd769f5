package de.dordatia.homecharger.json;

import java.io.Serializable;

/**
 * JSON Request DTO.
 */
public interface JsonRequestDTO extends Serializable {
	
	/**
	 * Gets the JSON string for the request.
	 *
	 * @return the JSON string
	 */
	abstract String getJsonString();
	
}
