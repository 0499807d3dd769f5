package de.dordatia.homecharger.json.dto;

import de.dordatia.homecharger.enums.Action;
import de.dordatia.homecharger.json.JsonRequestDTO;
import de.dordatia.homecharger.json.JsonUtils;

/**
 * Charge Data Change Object.<br>
 * Format:<br>
 * { "Permanent":true, "RemoteCurr":16, "AutoChg":true, "ChgState":"Start/Stop",
 * "Uid":"0004" }<br>
 * 
 */
public class ChargeDataChange implements JsonRequestDTO {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The permanent. */
	public final Boolean permanent;

	/** The remote current for next charge process. */
	public final Short remoteCurr;

	/** The auto charge for next charge process. */
	public final Boolean autoChg;

	/**
	 * The charge state for immediate update of the car / charger.
	 */
	public final Action chgState;

	/** The uid. */
	public final String uid;

	/**
	 * Instantiates a new charge data change.
	 *
	 * @param permanent
	 *            the permanent
	 * @param remoteCurr
	 *            the remote curr
	 * @param autoChg
	 *            the auto chg
	 * @param chgState
	 *            the chg state
	 * @param uid
	 *            the uid
	 */
	public ChargeDataChange(final Boolean permanent, final Short remoteCurr, final Boolean autoChg, final Action chgState, final String uid) {
		super();
		this.permanent = permanent;
		this.remoteCurr = remoteCurr;
		this.autoChg = autoChg;
		this.chgState = chgState;
		this.uid = uid;
	}

	/**
	 * Gets the JSON string for the charge data change.
	 *
	 * @return the JSON string
	 */
	@Override
	public String getJsonString() {
		// Formatter rules shape the output. %b prints false for a null Boolean, so permanent and
		// autoChg are never sent as null. %d and %s print null for null arguments, giving a JSON
		// null for RemoteCurr, ChgState and Uid.
		return String.format(
				"{ \"Permanent\":%b,"
				+ "\"RemoteCurr\":%d,"
				+ "\"AutoChg\":%b,"
				+ "\"ChgState\":%s,"
				+ "\"Uid\":%s }",
				this.permanent, this.remoteCurr, this.autoChg,

				this.chgState == null ? null : JsonUtils.toJsonString(this.chgState.name()),

				JsonUtils.toJsonString(this.uid));
	}

	/**
	 * Converts the charge data change to a String representation.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		return "ChargeDataChange [permanent=" + this.permanent + ", remoteCurr=" + this.remoteCurr + ", autoChg=" + this.autoChg
						+ ", chgState=" + this.chgState + ", uid=" + this.uid + "]";
	}
}
