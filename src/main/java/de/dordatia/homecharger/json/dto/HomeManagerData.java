package de.dordatia.homecharger.json.dto;

import de.dordatia.homecharger.json.JsonRequestDTO;

/**
 * DTO representation to store the Home Manager data.
 * 
 */
public class HomeManagerData implements JsonRequestDTO {
    private static final long serialVersionUID = 1L;
    
    public final Boolean permanent;
    public final Integer nrgDemand;
    public final Boolean excessNrg;
    public final Integer price;
    public final Short remTime;

    /**
     * Create object with given values
     * 
     * @param permanent true or false
     * @param nrgDemand energy demand or null
     * @param excessNrg true or false
     * @param price price or null
     * @param remTime remaining time or null
     */
    public HomeManagerData(boolean permanent, Integer nrgDemand, Boolean excessNrg, Integer price,
	    Short remTime) {
	this.permanent = permanent;
	this.nrgDemand = nrgDemand;
	this.excessNrg = excessNrg;
	this.price = price;
	this.remTime = remTime;
    }

    /*
     * @see de.dordatia.homecharger.json.JsonRequestDTO#getJsonString()
     */
    @Override
    public String getJsonString() {
	// Formatter prints a null %d argument as null, which is a valid JSON null. A null %b argument
	// prints false, so a null excessNrg is sent as false. price goes out under SolarPrice.
	return String.format("{ "
			+ "\"Permanent\":%b, "
			+ "\"NrgDemand\":%d, "
			+ "\"ExcessNrg\":%b, "
			+ "\"SolarPrice\":%d, "
			+ "\"RemTime\":%d "
			+ "}",
		this.permanent,
		this.nrgDemand,
		this.excessNrg,
		this.price,
		this.remTime);
    }

    @Override
    public String toString() {
	return "HomeManagerData [permanent=" + permanent + ", nrgDemand=" + nrgDemand + ", excessNrg=" + excessNrg
		+ ", price=" + price + ", remTime=" + remTime + "]";
    }
}
