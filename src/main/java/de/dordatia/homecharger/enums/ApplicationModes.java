/*
 * Pairs the five device operating modes with codes 1 to 5 and turns a mode into an interface name
 * or a localized label. fromInt uses a lookup map filled by the static block. The label methods
 * read string resources through the application-wide context from HomeChargerApplication, so that
 * context must be available when they are called.
 */
package de.dordatia.homecharger.enums;

import de.dordatia.homecharger.HomeChargerApplication;
import de.dordatia.homecharger.R;

import java.util.HashMap;
import java.util.Map;

public enum ApplicationModes {
	remote_control(1),
	time_control(2),
	switch_control(3),
	temp_remote(4),
	energy_manager(5);

	private int value;
	private static final Map<Integer, ApplicationModes> intToTypeMap = new HashMap<Integer, ApplicationModes>();

	static {
		for (ApplicationModes type : ApplicationModes.values()) {
			intToTypeMap.put(type.value, type);
		}
	}
	private ApplicationModes(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * An unmapped code, such as 0 or 6, resolves to remote_control.
	 */
	public static ApplicationModes fromInt(int i) {
		ApplicationModes type = intToTypeMap.get(Integer.valueOf(i));
		if (type == null)
			return ApplicationModes.remote_control;
		return type;
	}
	
		
	/**
	 * Switches on the numeric code, and default falls into case 5, which yields HomeManager. A
	 * null type throws NullPointerException at getValue.
	 */
	public static String getInterfaceName(ApplicationModes type){
		String ret;
		switch(type.getValue()){
		default:
		case 5:
			ret = "HomeManager";
			break;
		case 4:
			ret = "TempRemote";
			break;
		case 3:
			ret = "Switch";
			break;
		case 2:
			ret = "Time";
			break;
		case 1:
			ret = "Remote";
			break;
		}
		return ret;
	}
	
	/**
	 * Uses the same code mapping as getInterfaceName but returns localized strings; temp_remote
	 * (4) and remote_control (1) both get the Remote label.
	 */
	public static String getTranslatedString(ApplicationModes type){
		String ret;
		switch(type.getValue()){
		default:
		case 5:
			ret = HomeChargerApplication.getApplicationContextGlobal().getString(R.string.DeviceModeSelection_HomeManager);
			break;
		case 4:
			ret = HomeChargerApplication.getApplicationContextGlobal().getString(R.string.DeviceModeSelection_Remote);
			break;
		case 3:
			ret = HomeChargerApplication.getApplicationContextGlobal().getString(R.string.DeviceModeSelection_Switch);
			break;
		case 2:
			ret = HomeChargerApplication.getApplicationContextGlobal().getString(R.string.DeviceModeSelection_Time);
			break;
		case 1:
			ret = HomeChargerApplication.getApplicationContextGlobal().getString(R.string.DeviceModeSelection_Remote);
			break;
		}
		return ret;
		
	}
	

	/**
	 * Matching is exact and case-sensitive on upper-case names. Any other text, such as "remote",
	 * falls to the HomeManager label, and a null string throws NullPointerException in the switch.
	 */
	public static String getTranslatedString(String type){
		String ret = null;
		switch (type){
		case "REMOTE":
			ret = HomeChargerApplication.getApplicationContextGlobal().getString(R.string.DeviceModeSelection_Remote);
			break;
		case "HOMEMANAGER":
			ret = HomeChargerApplication.getApplicationContextGlobal().getString(R.string.DeviceModeSelection_HomeManager);
			break;
		case "SWITCH":
			ret = HomeChargerApplication.getApplicationContextGlobal().getString(R.string.DeviceModeSelection_Switch);
			break;
		case "TIME":
			ret = HomeChargerApplication.getApplicationContextGlobal().getString(R.string.DeviceModeSelection_Time);
			break;
		case "TEMPREMOTE":
			ret = HomeChargerApplication.getApplicationContextGlobal().getString(R.string.DeviceModeSelection_Remote);
			break;
		default: 
			ret =  HomeChargerApplication.getApplicationContextGlobal().getString(R.string.DeviceModeSelection_HomeManager);
			break;
		}
		return ret;
	}
}
