package de.dordatia.homecharger.json.dto;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dordatia.homecharger.HomeChargerApplication;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.enums.EnumTypes;
import de.dordatia.homecharger.json.JsonResponseDTO;
import de.dordatia.homecharger.utils.ConvertUnitsUtil;
import de.dordatia.homecharger.utils.DateTimeUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The Charge Data.<br>
 * <br>
 * Format:<br>
 * {<br>
 * "ChgState": charge state name<br>
 * "Tariff": tariff name<br>
 * "Price": c/1000kWh<br>
 * "Uid": CardId<br>
 * "ChgDuration": Mins<br>
 * "ChgNrg":Wh<br>
 * "NrgDemand": Wh<br>
 * "Solar": %<br>
 * "EmTime": Min<br>
 * "RemTime": Min<br>
 * "ActPwr": Mw<br>
 * "ActCurr": mA<br>
 * "MaxCurrT1": A<br>
 * "BeginH_T1", "BeginM_T1": hour, minute<br>
 * "PriceT1": c/1000kWh<br>
 * "MaxCurrT2": A<br>
 * "BeginH_T2", "BeginM_T2": hour, minute<br>
 * "PriceT2": c/1000kWh<br>
 * "RemoteCurr": A<br>
 * "SolarPrice": c/1000kWh<br>
 * "ExcessNrg": <br>
 * "TMaxCurrT1": A<br>
 * "TBeginH_T1", "TBeginM_T1": hour, minute<br>
 * "TPriceT1": c/1000kWh<br>
 * "TMaxCurrT2": A<br>
 * "TBeginH_T2", "TBeginM_T2": hour, minute<br>
 * "TPriceT2": c/1000kWh<br>
 * "TRemoteCurr": A<br>
 * "TSolarPrice": c/1000kWh<br>
 * "TExcessNrg": 1/0 <br>
 * }<br>
 * <br>
 */
public class ChargeData implements JsonResponseDTO {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The charge state. */
	public EnumTypes.ChargeState chgState;

	/**
	 * The tariff.
	 */
	public final EnumTypes.Tariff tariff;

	/** The price of charged electricity. */
	public final int price;

	/** Current charge duration. */
	public final short chgDuration;

	/** Current charged amount of energy [Wh]. */
	public final int chgNrg;

	/** The amount of energy that can be charged in time emTime [Wh]. */
	public final int nrgDemand;

	/** The max. solar power [%]. */
	public final byte solar;

	/** The time available for charging electric vehicle [min]. */
	public final short emTime;

	/** The remaining charge time [min]. */
	public final short remTime;

	/** The actual power [W]. */
	public final int actPwr;

	/** The actual current [mA]. */
	public final short actCurr;

	/** The max current at time t1 [A]. */
	public final short maxCurrT1;

	/** The start time of t1. */
	public final Date beginT1;

	/**
	 * The price during t1.
	 */
	public final int priceT1;

	/**
	 * The max current during t2.
	 */
	public final short maxCurrT2;

	/**
	 * The start time of t2.
	 */
	public final Date beginT2;

	/**
	 * The price during t2.
	 */
	public final int priceT2;

	/**
	 * remoteCurr.
	 */
	public final short remoteCurr;

	/**
	 * solarPrice.
	 */
	public final int solarPrice;

	/**
	 * excessNrg.
	 */
	public final boolean excessNrg;

	/**
	 * The max. current for next charge process during t1.
	 */
	public final short tMaxCurrT1;

	/**
	 * When t1 for next charge process starts.
	 */
	public final Date tBeginT1;

	/**
	 * The price during t1 for next charge process.
	 */
	public final int tPriceT1;

	/**
	 * The max. current for next charge process during t2.
	 */
	public final short tMaxCurrT2;

	/**
	 * When t2 for next charge process starts.
	 */
	public final Date tBeginT2;

	/**
	 * The price during t2 for next charge process.
	 */
	public final int tPriceT2;

	/**
	 * The remote current for next charge process.
	 */
	public final short tRemoteCurr;

	/**
	 * The solar power limit for next charge process.
	 */
	public final int tSolarPrice;

	/**
	 * The excess nrg is used: Yes/No.
	 */
	public final boolean tExcessNrg;

	/** The uid. */
	public final String uid;

	/** The Communication Controller Protocol according IEC61851. */
	public final String hccp;

	/** The date formatter. */
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());

	/** The decimal format. */
	private DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();

	/**
	 * Instantiates a new charge data.
	 *
	 * @param chgState
	 *            the charge state
	 * @param tariff
	 *            the tariff
	 * @param price
	 *            the price
	 * @param uid
	 *            the uid
	 * @param chgDuration
	 *            the charge duration
	 * @param chgNrg
	 *            the charge amount of energy
	 * @param nrgDemand
	 *            the amount of energy that can be charged [Wh]
	 * @param solar
	 *            the max. solar power in % of max. power
	 * @param emTime
	 *            the time available for charging [min]
	 * @param remTime
	 *            the remaining time for charge process [min]
	 * @param actPwr
	 *            the act power [mW]
	 * @param actCurr
	 *            the act current [mA]
	 * @param maxCurrT1
	 *            the max. current at time t1
	 * @param beginT1
	 *            start time t1
	 * @param priceT1
	 *            price during t1
	 * @param maxCurrT2
	 *            max. current during t2
	 * @param beginT2
	 *            start time t2
	 * @param priceT2
	 *            price during t2
	 * @param remoteCurr
	 *            remote current
	 * @param solarPrice
	 *            Limit for solar power in [%]
	 * @param excessNrg
	 *            excess nrg is used (yes, no)
	 * @param tMaxCurrT1
	 *            the max. current at time t1 for next charge process
	 * @param tBeginT1
	 *            start time t1 for next charge process
	 * @param tPriceT1
	 *            price during t1 for next charge process
	 * @param tMaxCurrT2
	 *            max. current during t2 for next charge process
	 * @param tBeginT2
	 *            start time t2 for next charge process
	 * @param tPriceT2
	 *            price during t2 for next charge process
	 * @param tRemoteCurr
	 *            remote current for next charge process
	 * @param tSolarPrice
	 *            Limit for solar power in [%]
	 * @param tExcessNrg
	 *            excess nrg is used (yes, no)
	 * @param hccp
	 *            Communication Controller Protocol
	 */
	public ChargeData(EnumTypes.ChargeState chgState, EnumTypes.Tariff tariff, int price, String uid, short chgDuration, int chgNrg,
			int nrgDemand, byte solar, short emTime, short remTime, int actPwr, short actCurr, short maxCurrT1,
			Date beginT1, int priceT1, short maxCurrT2, Date beginT2, int priceT2, short remoteCurr, int solarPrice,
			boolean excessNrg, short tMaxCurrT1, Date tBeginT1, int tPriceT1, short tMaxCurrT2, Date tBeginT2, int tPriceT2,
			short tRemoteCurr, int tSolarPrice, boolean tExcessNrg, String hccp) {
		super();
		this.chgState = chgState;
		this.tariff = tariff;
		this.price = price;
		this.uid = uid;
		this.chgDuration = chgDuration;
		this.chgNrg = chgNrg;
		this.nrgDemand = nrgDemand;
		this.solar = solar;
		this.emTime = emTime;
		this.remTime = remTime;
		this.actPwr = actPwr;
		this.actCurr = actCurr;
		this.maxCurrT1 = maxCurrT1;
		this.beginT1 = beginT1;
		this.priceT1 = priceT1;
		this.maxCurrT2 = maxCurrT2;
		this.beginT2 = beginT2;
		this.priceT2 = priceT2;
		this.remoteCurr = remoteCurr;
		this.solarPrice = solarPrice;
		this.excessNrg = excessNrg;
		this.tMaxCurrT1 = tMaxCurrT1;
		this.tBeginT1 = tBeginT1;
		this.tPriceT1 = tPriceT1;
		this.tMaxCurrT2 = tMaxCurrT2;
		this.tBeginT2 = tBeginT2;
		this.tPriceT2 = tPriceT2;
		this.tRemoteCurr = tRemoteCurr;
		this.tSolarPrice = tSolarPrice;
		this.tExcessNrg = tExcessNrg;
		this.hccp = hccp;
	}

	/**
	 * Tries to create the Charge Data from JSON data.
	 *
	 * @param jsonObject
	 *            the JSON object
	 */
	public ChargeData(JsonObject jsonObject) {
		// ChgState is mandatory. An absent key, a JSON null or a name that is not a constant of
		// EnumTypes.ChargeState makes this constructor throw, while most other fields fall back to
		// a default.
		this.chgState = EnumTypes.ChargeState.valueOf(jsonObject.get("ChgState").getAsString());
		// Tariff goes through isNullOrEmptyString, so an absent key, a JSON null or an empty
		// string all give null. Any other name must match a constant of EnumTypes.Tariff exactly,
		// or valueOf throws.
		this.tariff = (isNullOrEmptyString(jsonObject.get("Tariff")) == false) ? EnumTypes.Tariff
				.valueOf(jsonObject.get("Tariff").getAsString()) : null;
		// For the numeric fields only an explicit JSON null falls back to 0. The key itself must
		// be present: get returns null for an absent key, and calling isJsonNull on that throws a
		// NullPointerException. This holds for every field read below up to TExcessNrg.
		this.price = (jsonObject.get("Price").isJsonNull() == false) ? jsonObject.get("Price").getAsInt() : 0;
		// chgDuration, emTime, remTime, the currents and the remote currents are shorts, so only
		// values up to 32767 fit; actCurr in mA therefore tops out at about 32.7 A.
		this.chgDuration = (jsonObject.get("ChgDuration").isJsonNull() == false) ? jsonObject.get("ChgDuration")
				.getAsShort() : 0;
		this.chgNrg = (jsonObject.get("ChgNrg").isJsonNull() == false) ? jsonObject.get("ChgNrg").getAsInt() : 0;
		this.nrgDemand = (jsonObject.get("NrgDemand").isJsonNull() == false) ? jsonObject.get("NrgDemand").getAsInt() : 0;
		// Solar is a byte and holds only -128 to 127, which covers a percentage from 0 to 100.
		this.solar = (jsonObject.get("Solar").isJsonNull() == false) ? jsonObject.get("Solar").getAsByte() : 0;
		this.emTime = (jsonObject.get("EmTime").isJsonNull() == false) ? jsonObject.get("EmTime").getAsShort() : 0;
		this.remTime = (jsonObject.get("RemTime").isJsonNull() == false) ? jsonObject.get("RemTime").getAsShort() : 0;
		this.actPwr = (jsonObject.get("ActPwr").isJsonNull() == false) ? jsonObject.get("ActPwr").getAsInt() : 0;
		this.actCurr = (jsonObject.get("ActCurr").isJsonNull() == false) ? jsonObject.get("ActCurr").getAsShort() : 0;
		this.maxCurrT1 = (jsonObject.get("MaxCurrT1").isJsonNull() == false) ? jsonObject.get("MaxCurrT1").getAsShort() : 0;
		// Each begin time needs both its hour key and its minute key. The result is a Date on the
		// current day, or null if either value is JSON null.
		this.beginT1 = getDate(jsonObject, "BeginH_T1", "BeginM_T1");
		this.priceT1 = (jsonObject.get("PriceT1").isJsonNull() == false) ? jsonObject.get("PriceT1").getAsInt() : 0;
		this.maxCurrT2 = (jsonObject.get("MaxCurrT2").isJsonNull() == false) ? jsonObject.get("MaxCurrT2").getAsShort() : 0;
		this.beginT2 = getDate(jsonObject, "BeginH_T2", "BeginM_T2");
		this.priceT2 = (jsonObject.get("PriceT2").isJsonNull() == false) ? jsonObject.get("PriceT2").getAsInt() : 0;
		this.remoteCurr = (jsonObject.get("RemoteCurr").isJsonNull() == false) ? jsonObject.get("RemoteCurr").getAsShort() : 0;
		this.solarPrice = (jsonObject.get("SolarPrice").isJsonNull() == false) ? jsonObject.get("SolarPrice").getAsInt() : 0;
		this.excessNrg = (jsonObject.get("ExcessNrg").isJsonNull() == false) ? jsonObject.get("ExcessNrg").getAsBoolean()
				: false;

		// The T-prefixed fields describe the next charge process. Most getters below show them
		// unless permanent save mode is on, in which case they show the current values.
		this.tMaxCurrT1 = (jsonObject.get("TMaxCurrT1").isJsonNull() == false) ? jsonObject.get("TMaxCurrT1").getAsShort() : 0;
		this.tBeginT1 = getDate(jsonObject, "TBeginH_T1", "TBeginM_T1");
		this.tPriceT1 = (jsonObject.get("TPriceT1").isJsonNull() == false) ? jsonObject.get("TPriceT1").getAsInt() : 0;
		this.tMaxCurrT2 = (jsonObject.get("TMaxCurrT2").isJsonNull() == false) ? jsonObject.get("TMaxCurrT2").getAsShort() : 0;
		this.tBeginT2 = getDate(jsonObject, "TBeginH_T2", "TBeginM_T2");
		this.tPriceT2 = (jsonObject.get("TPriceT2").isJsonNull() == false) ? jsonObject.get("TPriceT2").getAsInt() : 0;
		this.tRemoteCurr = (jsonObject.get("TRemoteCurr").isJsonNull() == false) ? jsonObject.get("TRemoteCurr").getAsShort()
				: 0;
		this.tSolarPrice = (jsonObject.get("TSolarPrice").isJsonNull() == false) ? jsonObject.get("TSolarPrice").getAsInt() : 0;
		this.tExcessNrg = (jsonObject.get("TExcessNrg").isJsonNull() == false) ? jsonObject.get("TExcessNrg").getAsBoolean()
				: false;
		// Uid and HCCP are optional keys: an absent key gives an empty string, never null. An
		// explicit JSON null reaches getAsString, which throws for JsonNull.
		this.uid = jsonObject.get("Uid") == null ? "" : jsonObject.get("Uid").getAsString();

		// Because of the empty-string default, hccp is null only when the other constructor is
		// given null.
		this.hccp = jsonObject.get("HCCP") == null ? "" : jsonObject.get("HCCP").getAsString();
	}

	/**
	 * Gets the date.
	 *
	 * @param jsonObject
	 *            the json object
	 * @param rootMemberHours
	 *            the root member for hours
	 * @param rootMemberMinutes
	 *            the root member for minutes
	 * @return the date
	 */
	private Date getDate(JsonObject jsonObject, String rootMemberHours, String rootMemberMinutes) {
		// Both keys must exist. If either value is JSON null the time is unknown and null is
		// returned.
		if (jsonObject.get(rootMemberHours).isJsonNull() == false && jsonObject.get(rootMemberMinutes).isJsonNull() == false) {
			// Starts from the current date and time, so the day, seconds and milliseconds are
			// those of the moment of parsing. Example: hour 7 and minute 30 parsed at 14:12:45
			// give today at 07:30:45.
			Calendar upTime = Calendar.getInstance();
			// Calendar is lenient by default, so out-of-range values roll over instead of failing.
			// Hour 25 becomes 01:00 on the next day.
			upTime.set(Calendar.HOUR_OF_DAY, jsonObject.get(rootMemberHours).getAsInt());
			upTime.set(Calendar.MINUTE, jsonObject.get(rootMemberMinutes).getAsInt());
			return upTime.getTime();
		}
		return null;
	}

	/**
	 * Return the price in the format #,##.
	 * 
	 * @return the price.
	 */
	public String getPriceAsString() {
		// Example: a price of 28505 is scaled to 28505.00 and divided by 1000, keeping two
		// decimals with HALF_UP. The result is 28.51.
		BigDecimal priceTemp = getIntToDecimal(this.price, 2).divide(new BigDecimal(1000), RoundingMode.HALF_UP);
		// decimalFormat is shared by all getters, and they set different fraction digit minimums.
		// Each getter must therefore set its own minimum before formatting.
		decimalFormat.setMinimumFractionDigits(2);
		return decimalFormat.format(priceTemp);
	}

	/**
	 * Return price T1 in the format #,##.
	 *
	 * @return the price t1
	 */
	public String getPriceT1AsString() {

		BigDecimal priceTemp;
		// Outside permanent save mode the next-process price tPriceT1 is shown, otherwise the
		// current priceT1. The same rule applies in the T2, solar, begin time and max current
		// getters.
		if (!StateController.getInstance(false).isPermamentSaveMode()) {
			priceTemp = getIntToDecimal(tPriceT1, 2).divide(new BigDecimal(1000), RoundingMode.HALF_UP);
		} else {
			priceTemp = getIntToDecimal(priceT1, 2).divide(new BigDecimal(1000), RoundingMode.HALF_UP);
		}
		decimalFormat.setMinimumFractionDigits(2);
		return decimalFormat.format(priceTemp);
	}

	/**
	 * Return price T2 in the format #,##.
	 *
	 * @return the price t2
	 */
	public String getPriceT2AsString() {

		BigDecimal priceTemp;
		if (!StateController.getInstance(false).isPermamentSaveMode()) {
			priceTemp = getIntToDecimal(tPriceT2, 2).divide(new BigDecimal(1000), RoundingMode.HALF_UP);
		} else {
			priceTemp = getIntToDecimal(priceT2, 2).divide(new BigDecimal(1000), RoundingMode.HALF_UP);
		}
		decimalFormat.setMinimumFractionDigits(2);
		return decimalFormat.format(priceTemp);
	}

	/**
	 * Gets the price solar as string.
	 *
	 * @return the price solar as string
	 */
	public String getPriceSolarAsString() {

		BigDecimal priceTemp;
		if (!StateController.getInstance(false).isPermamentSaveMode()) {
			priceTemp = getIntToDecimal(tSolarPrice, 2).divide(new BigDecimal(1000), RoundingMode.HALF_UP);
		} else {
			priceTemp = getIntToDecimal(solarPrice, 2).divide(new BigDecimal(1000), RoundingMode.HALF_UP);
		}
		decimalFormat.setMinimumFractionDigits(2);
		return decimalFormat.format(priceTemp);
	}

	/**
	 * Return the charge energy in the format #,##.
	 * 
	 * @return the charged energy in Wh.
	 */
	public String getChgNrgAsString() {
		// No division here: the value stays in Wh and only gains two zero decimals. Example: 1234
		// prints as 1,234.00 in an English locale.
		decimalFormat.setMinimumFractionDigits(2);
		return decimalFormat.format(getIntToDecimal(chgNrg, 2));
	}

	/**
	 * Return the require charge energy in the format #,##.
	 * 
	 * @return the energy that can be charged in Wh.
	 */
	public String getNrgDemandAsString() {
		decimalFormat.setMinimumFractionDigits(2);
		return decimalFormat.format(getIntToDecimal(nrgDemand, 2));
	}

	/**
	 * Gets the energy that can be charged in kWh with one decimal place.
	 * 
	 * @param superiorNumberOfPhases
	 *            the superior number of phases, not needed for the energy in Wh
	 * @return the nrg demand in kWh
	 */
	public String getNrgDemandInKiloWatt(int superiorNumberOfPhases) {

		return ConvertUnitsUtil.convertWHToKWH(nrgDemand, 1);
	}

	/**
	 * Return the remaining energy in kWh for the user with one decimal place.
	 * 
	 * @return the remaining energy in kWh, or an empty string without
	 *         general configuration.
	 */
	public String getRemEnergyInKiloWatt() {

		// Stays empty when no general configuration is available yet.
		String remaingEnergy = "";
		GeneralConfiguration generalConfiguration = StateController.getInstance(false).getGeneralConfiguration();
		if (generalConfiguration != null) {
			// With tExcessNrg set, the target is the configured battery size instead of nrgDemand.
			// Math.max keeps the result at 0 once more has been charged than the target. Example:
			// battery 40000 and chgNrg 12500 pass 27500 to the conversion, while chgNrg 45000
			// passes 0.
			if (tExcessNrg) {
				int batterySize = generalConfiguration.battery;
				remaingEnergy = ConvertUnitsUtil.convertWHToKWH(Math.max(batterySize - this.chgNrg, 0), 1);

			} else {
				remaingEnergy = ConvertUnitsUtil.convertWHToKWH(Math.max(this.nrgDemand - this.chgNrg, 0), 1);
			}
		}
		return remaingEnergy;

	}

	/**
	 * Return the remaining charge time in the format HH:mm.
	 * 
	 * @return the remaining charge time as string.
	 */
	public String getRemainingChargeTimeAsString() {
		// Integer division splits the minutes into hours and a remainder. Example: 135 gives
		// 02:15. Hours are padded to two digits but not capped, so 6000 gives 100:00.
		int hours = this.remTime / 60;
		int minutes = this.remTime - (hours * 60);
		return ((hours < 10) ? "0" : "") + hours + ":" + ((minutes < 10) ? "0" : "") + minutes;
	}

	/**
	 * Gets the time of begin t1 as string with format HH:mm.
	 * 
	 * @return the time of begin t1 as string.
	 */
	public String getBeginT1AsString() {

		if (!StateController.getInstance(false).isPermamentSaveMode()) {

			return DateTimeUtil.getTimeString(this.tBeginT1);
		} else {
			return DateTimeUtil.getTimeString(this.beginT1);
		}
	}

	/**
	 * Gets the time of begin T2 as string with format HH:mm.
	 * 
	 * @return the time of begin t2 as string.
	 */
	public String getBeginT2AsString() {
		if (!StateController.getInstance(false).isPermamentSaveMode()) {
			return DateTimeUtil.getTimeString(this.tBeginT2);
		} else {
			return DateTimeUtil.getTimeString(this.beginT2);
		}
	}

	/**
	 * Return the actual current in the format #,##0.0.
	 *
	 * @return the actual current as string.
	 */
	public String getActCurrAsString() {
		// Example: 15960 is scaled to 15960.0 and divided by 1000 at one decimal with HALF_UP,
		// giving 16.0; 15940 gives 15.9.
		BigDecimal current = getIntToDecimal(actCurr, 1).divide(new BigDecimal(1000), RoundingMode.HALF_UP);
		decimalFormat.setMinimumFractionDigits(1);
		return decimalFormat.format(current);
	}

	/**
	 * Return the actual power in the format #,##0.0.
	 *
	 *
	 * @return the actual power as string.
	 */
	public String getActPwrAsString() {
		// Same rounding as for the current: 7360 gives 7.4 and 7340 gives 7.3.
		BigDecimal power = getIntToDecimal(actPwr, 1).divide(new BigDecimal(1000), RoundingMode.HALF_UP);
		decimalFormat.setMinimumFractionDigits(1);
		return decimalFormat.format(power);
	}

	/**
	 * Return the excess charging as string (Yes, No).
	 *
	 * @return the excess chrg as string
	 */
	public String getExcessChrgAsString() {
		// Unlike the T1/T2 getters, this always reads tExcessNrg, whatever the save mode. The text
		// comes from the application's localized string resources.
		return this.tExcessNrg ? HomeChargerApplication.getApplicationContextGlobal().getResources().getString(R.string.Yes)
				: HomeChargerApplication.getApplicationContextGlobal().getResources().getString(R.string.No);
	}

	/**
	 * Return the max current for charge process in kW with one decimal
	 * place.
	 *
	 * @param superiorNumberOfPhases
	 *            the superior number of phases
	 * @return the max current in kilo watt as string
	 */
	public String getMaxCurrInKiloWatt(int superiorNumberOfPhases) {
		return ConvertUnitsUtil.convertAmpereToKiloWattString(actCurr, superiorNumberOfPhases, 1);
	}

	/**
	 * Return the max current T1 for charge process in kW with one decimal
	 * place.
	 *
	 * @param superiorNumberOfPhases
	 *            the superior number of phases
	 * @return the max current t1 in kilo watt as string
	 */
	public String getMaxCurrT1InKiloWatt_oneFraction(int superiorNumberOfPhases) {
		// The _oneFraction and _twoFractions getters differ only in the fraction digit count
		// passed as the last argument.
		if (!StateController.getInstance(false).isPermamentSaveMode()) {
			return ConvertUnitsUtil.convertAmpereToKiloWattString(tMaxCurrT1, superiorNumberOfPhases, 1);
		} else {
			return ConvertUnitsUtil.convertAmpereToKiloWattString(maxCurrT1, superiorNumberOfPhases, 1);
		}

	}

	/**
	 * Return the max current T2 for charge process in kW with one decimal
	 * place.
	 *
	 * @param superiorNumberOfPhases
	 *            the superior number of phases
	 * @return the max current t2 in kilo watt as string
	 */
	public String getMaxCurrT2InKiloWatt_oneFraction(int superiorNumberOfPhases) {
		if (!StateController.getInstance(false).isPermamentSaveMode()) {
			return ConvertUnitsUtil.convertAmpereToKiloWattString(tMaxCurrT2, superiorNumberOfPhases, 1);
		} else {
			return ConvertUnitsUtil.convertAmpereToKiloWattString(maxCurrT2, superiorNumberOfPhases, 1);
		}

	}

	/**
	 * Gets the max current T1 in kilo watt two fractions.
	 *
	 * @param superiorNumberOfPhases
	 *            the superior number of phases
	 * @return the max current T1 in kilo watt two fractions
	 */
	public String getMaxCurrT1InKiloWatt_twoFractions(int superiorNumberOfPhases) {
		if (!StateController.getInstance(false).isPermamentSaveMode()) {
			return ConvertUnitsUtil.convertAmpereToKiloWattString(tMaxCurrT1, superiorNumberOfPhases, 2);
		} else {
			return ConvertUnitsUtil.convertAmpereToKiloWattString(maxCurrT1, superiorNumberOfPhases, 2);
		}

	}

	/**
	 * Gets the max current T2 in kilo watt two fractions.
	 *
	 * @param superiorNumberOfPhases
	 *            the superior number of phases
	 * @return the max current T2 in kilo watt two fractions
	 */
	public String getMaxCurrT2InKiloWatt_twoFractions(int superiorNumberOfPhases) {
		if (!StateController.getInstance(false).isPermamentSaveMode()) {
			return ConvertUnitsUtil.convertAmpereToKiloWattString(tMaxCurrT2, superiorNumberOfPhases, 2);
		} else {
			return ConvertUnitsUtil.convertAmpereToKiloWattString(maxCurrT2, superiorNumberOfPhases, 2);
		}

	}

	/**
	 * Evaluates if the charging state is paused by car.
	 *
	 * @return true, if HCCP state starts with B.
	 */
	public boolean isChargingStatePausedByCar() {
		// When the object is built from JSON, hccp is never null. An empty string also yields
		// false.
		if (hccp == null) {
			return false;
		}
		// Only the first character is tested, so any state beginning with B counts, for example B1
		// or B2.
		return hccp.startsWith("B");
	}

	/**
	 * Evaluates if charging is active.
	 *
	 * @return true, if HCCP state starts with C.
	 */
	public boolean isChargingStateChargingActive() {
		if (hccp == null) {
			return false;
		}
		return hccp.startsWith("C");
	}

	/**
	 * Gets the int to decimal.
	 * 
	 * @param value
	 *            the value
	 * @param decimalPlaces
	 *            the decimal places
	 * @return the int to decimal
	 */
	private BigDecimal getIntToDecimal(int value, int decimalPlaces) {
		// An int has scale 0, so raising the scale only appends zeros and needs no rounding mode;
		// setScale cannot throw here.
		return new BigDecimal(value).setScale(decimalPlaces);
	}

	/**
	 * Gets the as date.
	 *
	 * @param timeInMin
	 *            the time in min
	 * @return the as date
	 */
	private Date getAsDate(int timeInMin) {
		return new Date(timeInMin * 60 * 1000);
	}

	/**
	 * Converts Charge Data to a String representation.
	 *
	 * @return the string of ChargeData
	 */
	@Override
	public String toString() {
		return "ChargeData [chgState=" + chgState + ", tariff=" + tariff + ", price=" + price + ", uid=" + uid + ", chgDuration="
				+ chgDuration + ", chgNrg=" + chgNrg + ", nrgDemand=" + nrgDemand + ", solar=" + solar + ", emTime=" + emTime
				+ ", remTime=" + remTime + ", actPwr=" + actPwr + ", actCurr=" + actCurr + ", maxCurrT1=" + maxCurrT1 + ", beginT1="
				+ beginT1 + ", priceT1=" + priceT1 + ", maxCurrT2=" + maxCurrT2 + ", beginT2=" + beginT2 + ", priceT2=" + priceT2
				+ ", remoteCurr=" + remoteCurr + ", solarPrice=" + solarPrice + ", excessNrg=" + excessNrg + ", tMaxCurrT1="
				+ tMaxCurrT1 + ", tBeginT1=" + tBeginT1 + ", tPriceT1=" + tPriceT1 + ", tMaxCurrT2=" + tMaxCurrT2 + ", tBeginT2="
				+ tBeginT2 + ", tPriceT2=" + tPriceT2 + ", tRemoteCurr=" + tRemoteCurr + ", tSolarPrice=" + tSolarPrice
				+ ", tExcessNrg=" + tExcessNrg + ", dateFormatter=" + dateFormatter + ", decimalFormat=" + decimalFormat + ", HCCP="
				+ hccp + "]";
	}

	/**
	 * Check if the given json string is empty.
	 *
	 * @param jsonObject
	 *            the json object to check for empty String
	 * @return is the json string empty
	 */
	private static boolean isNullOrEmptyString(JsonElement jsonObject) {
		// A null element means the key was absent, and JsonNull means an explicit null.
		if (jsonObject == null || jsonObject.isJsonNull()) {
			return true;
		}
		// Any other element is compared by its string form; only the exact empty string counts as
		// empty.
		return "".equals(jsonObject.getAsString());
	}

}
