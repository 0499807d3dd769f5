package de.dordatia.homecharger.json.dto;

import com.google.gson.JsonObject;

import de.dordatia.homecharger.json.JsonRequestDTO;
import de.dordatia.homecharger.json.JsonResponseDTO;

/**
 * External Charge Record.<br>
 * <br>
 * Format:<br>
 * { "Date":#, "ChgNrg":Wh, "ChgCosts":#, "HybridNrg":Wh, "HybridCosts":# }<br>
 * <br>
 */
public class ExternalChargeRecord implements JsonRequestDTO, JsonResponseDTO {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The date. */
	public final Long date;

	/** The charged energy (Wh). */
	public final Integer chgNrg;

	/** The charging costs (c/1000kWh). */
	public final Integer chgCosts;

	/** The HybridNrg (Wh). */
	public final Integer hybridNrg;

	/** The HybridCosts (c/1000kWh). */
	public final Integer hybridCosts;

	/**
	 * Pass and Fail Sync status.
	 */
	public boolean syncStatus;
	
	/**
	 * Marks the charge record as deleted.
	 */
	public boolean deleted;


	/**
	 * Instantiates a new external charge record.
	 *
	 * @param date
	 *            the date
	 * @param chgNrg
	 *            the Charged Energy (Wh)
	 * @param chgCosts
	 *            the Charged Costs (c/1000kWh)
	 * @param hybridNrg
	 *            the Charged Energy (Wh)
	 * @param hybridCosts
	 *            the Charged Costs (c/1000kWh)
	 * @param syncStatus
 	 * 	    the sync status ( PASS (true), FAIL (false))
	 * @param deleted
	 * 	    indicates that the charge record is deleted.
	 */
	public ExternalChargeRecord(final Long date, final Integer chgNrg, final Integer chgCosts, final Integer hybridNrg,
			final Integer hybridCosts, final Boolean syncStatus, final Boolean deleted) {
		super();
		this.date = date;
		this.chgNrg = chgNrg;
		this.chgCosts = chgCosts;
		this.hybridNrg = hybridNrg;
		this.hybridCosts = hybridCosts;
		// syncStatus and deleted are primitive, so a null Boolean argument is unboxed here and
		// throws a NullPointerException.
		this.syncStatus = syncStatus;
		this.deleted = deleted;

	}

	/**
	 * Instantiates a new external charge record.
	 *
	 * @param jsonObject
	 *            the JSON object
	 */

	public ExternalChargeRecord(JsonObject jsonObject) {
		// Every key must be present, since get returns null for an absent key. An explicit JSON
		// null becomes 0, so after parsing it cannot be told apart from a real 0.
		this.date = jsonObject.get("Date").isJsonNull() ? 0l : jsonObject.get("Date").getAsLong();
		this.chgNrg = jsonObject.get("ChgNrg").isJsonNull() ? 0 : jsonObject.get("ChgNrg").getAsInt();
		this.chgCosts = jsonObject.get("ChgCosts").isJsonNull() ? 0 : jsonObject.get("ChgCosts").getAsInt();
		this.hybridNrg = jsonObject.get("HybridNrg").isJsonNull() ? 0 : jsonObject.get("HybridNrg").getAsInt();
		this.hybridCosts = jsonObject.get("HybridCosts").isJsonNull() ? 0 : jsonObject.get("HybridCosts").getAsInt();
		// Records read from JSON start as synced and not deleted. Only the other constructor takes
		// these flags from the caller.
		this.syncStatus = true;
		this.deleted = false;
	}

	/**
	 * Gets the JSON string for the external charge record.
	 *
	 * @return the JSON string
	 */
	@Override
	public String getJsonString() {
		// syncStatus and deleted stay local and are not written. Null boxed fields, possible
		// through the other constructor, print as null through %d.
		return String.format(
				"{ \"Date\":%d, \"ChgNrg\":%d, \"ChgCosts\":%d, \"HybridNrg\":%d, \"HybridCosts\":%d }"
						, this.date, this.chgNrg,
				this.chgCosts, this.hybridNrg, this.hybridCosts);
	}

	/**
	 * Converts External Charge Record to a String representation.
	 *
	 * @return the string of ExternalChargeRecord
	 */
	@Override
	public String toString() {
		return "ExternalChargeRecord [date=" + date + ", chgNrg=" + chgNrg + ", chgCosts=" + chgCosts + ", hybridNrg="
				+ this.hybridNrg + ", hybridCosts=" + this.hybridCosts + ", syncStatus=" + this.syncStatus + ", deleted=" + this.deleted + "]";
	}

}
