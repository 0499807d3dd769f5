package de.dordatia.homecharger.json.dto;

import com.google.gson.JsonObject;

import de.dordatia.homecharger.json.JsonRequestDTO;
import de.dordatia.homecharger.json.JsonResponseDTO;

/**
 * DTO representation of a whitelist entry.
 * 
 */
public class WhitelistEntry implements JsonRequestDTO, JsonResponseDTO {
    private static final long serialVersionUID = 1L;

    public final String name;
    public final String uid;
    public final boolean master;
    
    /**
     * Create object from given JSON data
     * 
     * @param data object data
     */
    public WhitelistEntry(final JsonObject data) {
	// All three keys must be present and non-null, or the constructor throws.
	this.name = data.get("Name").getAsString();
	this.uid = data.get("Uid").getAsString();
	this.master = data.get("Master").getAsBoolean();
    }
    
    /**
     * Create object from given parameters
     * 
     * @param name the whitelist entry name
     * @param uid the whitelist entry UID
     * @param master master flag
     */
    public WhitelistEntry(final String name, final String uid, final boolean master) {
	this.name = name;
	this.uid = uid;
	this.master = master;
    }

    /*
     * @see de.dordatia.homecharger.json.JsonRequestDTO#getJsonString()
     */
    @Override
    public String getJsonString() {
	// A null name or uid is sent as the quoted text "null", not as JSON null.
	return String.format("{ \"Name\":\"%s\", \"Uid\":\"%s\", \"Master\":%b }",
		escapeJson(this.name),
		escapeJson(this.uid),
		this.master);
    }

    /**
     * Escape backslashes and quotes so the value stays inside its JSON string
     */
    private static String escapeJson(String value) {
	// Backslashes go first so the ones added before quotes are not doubled: a"b becomes a\"b.
	return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public String toString() {
	return "WhitelistEntry [name=" + name + ", uid=" + uid + ", master=" + master + "]";
    }
}
