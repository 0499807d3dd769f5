package de.dordatia.homecharger.json.dto;

import de.dordatia.homecharger.json.JsonRequestDTO;

/**
 * DTO representation to store the tariff data.
 * 
 */
public class TariffData implements JsonRequestDTO {
    private static final long serialVersionUID = 1L;
    
    public final Boolean permanent;
    /**
     * Primitive field with a Short parameter: passing null for maxCurrT1 throws
     * NullPointerException on unboxing.
     */
    public final short maxCurrT1;
    public final Integer beginH_T1;
    public final Integer beginM_T1;
    public final Integer priceT1;
    public final Short maxCurrT2;
    public final Integer beginH_T2;
    public final Integer beginM_T2;
    public final Integer priceT2;

    /**
     * Create object with given values
     * 
     * @param permanent true or false
     * @param maxCurrT1 max. current for T1
     * @param beginH_T1 begin hour T1 or null
     * @param beginM_T1 begin minute T1 or null
     * @param priceT1 price T1 or null
     * @param maxCurrT2 max. current for T2 or null
     * @param beginH_T2 begin hour T2 or null
     * @param beginM_T2 begin minute T2 or null
     * @param priceT2 price T2 or null
     */
    public TariffData(Boolean permanent, Short maxCurrT1, Integer beginH_T1, Integer beginM_T1, Integer priceT1,
	    Short maxCurrT2, Integer beginH_T2, Integer beginM_T2, Integer priceT2) {
	// A null permanent is formatted by %b as false.
	this.permanent = permanent;
	this.maxCurrT1 = maxCurrT1;
	this.beginH_T1 = beginH_T1;
	this.beginM_T1 = beginM_T1;
	this.priceT1 = priceT1;
	this.maxCurrT2 = maxCurrT2;
	this.beginH_T2 = beginH_T2;
	this.beginM_T2 = beginM_T2;
	this.priceT2 = priceT2;
    }

    /*
     * @see de.dordatia.homecharger.json.JsonRequestDTO#getJsonString()
     */
    @Override
    public String getJsonString() {
	// A null Integer or Short prints through %d as JSON null, and a null permanent prints as
	// false. The space before BeginH_T1 lies outside the quotes, so the JSON stays valid.
	return String.format("{ "
			+ "\"Permanent\":%b, "
			+ "\"MaxCurrT1\":%d, "
			+ " \"BeginH_T1\":%d, "
			+ "\"BeginM_T1\":%d, "
			+ "\"PriceT1\":%d, "
			+ "\"MaxCurrT2\":%d, "
			+ "\"BeginH_T2\":%d, "
			+ "\"BeginM_T2\":%d, "
			+ "\"PriceT2\":%d "
			+ "}",
		this.permanent,
		this.maxCurrT1,
		this.beginH_T1,
		this.beginM_T1,
		this.priceT1,
		this.maxCurrT2,
		this.beginH_T2,
		this.beginM_T2,
		this.priceT2);
    }

    @Override
    public String toString() {
	return "TariffData [permanent=" + permanent + ", maxCurrT1=" + maxCurrT1 + ", beginH_T1=" + beginH_T1
		+ ", beginM_T1=" + beginM_T1 + ", priceT1=" + priceT1 + ", maxCurrT2=" + maxCurrT2 + ", beginH_T2="
		+ beginH_T2 + ", beginM_T2=" + beginM_T2 + ", priceT2=" + priceT2 + "]";
    }
}
