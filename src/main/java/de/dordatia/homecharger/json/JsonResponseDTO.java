package de.dordatia.homecharger.json;

import java.io.Serializable;

/**
 * The Interface for a JSON Response DTO.
 */
public interface JsonResponseDTO extends Serializable {
	

}
