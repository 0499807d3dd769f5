/*
 * Pairs device error kinds with numeric codes grouped as 0, 10 to 16, 30 to 32 and 50 to 52;
 * fromInt looks a code up in a map the static block fills once, and getValue returns the code.
 */
package de.dordatia.homecharger.enums;

import java.util.HashMap;
import java.util.Map;

public enum ApplicationErrorCodes
{
	DeviceError_ErrorNone(0),
	DeviceError_InstallationFault(10),
	DeviceError_ControllerFault(11),
	DeviceError_Misconfiguration(12),
	DeviceError_Overtemperature(13),
	DeviceError_MirrorContactError(14),
	DeviceError_InvalidDeviceTime(15),
	DeviceError_HomeManagerConnectionError(16),
	DeviceError_DeviceStartup(30),
	DeviceError_InternalTestsNotPassed(31),
	DeviceError_HMINoConnection(32),
	DeviceError_BadlyPluggedCable(50),
	DeviceError_WrongCable(51),
	DeviceError_DefectCable(52);
	
	private int value;
	private static final Map<Integer,ApplicationErrorCodes> intToTypeMap = new HashMap<Integer, ApplicationErrorCodes>();
	
	static {
		for (ApplicationErrorCodes type : ApplicationErrorCodes.values()) {
			intToTypeMap.put(type.value, type);
		}
	}
	private ApplicationErrorCodes(int value){
		this.value = value;
	}
	
	public int getValue(){
		return this.value;
	}
	
	 /**
	  * A code missing from the map, such as 17 or 20, returns DeviceError_ErrorNone, so an unknown
	  * error reads as no error.
	  */
	 public static ApplicationErrorCodes fromInt(int i) {
		 ApplicationErrorCodes type = intToTypeMap.get(Integer.valueOf(i));
	        if (type == null) 
	            return ApplicationErrorCodes.DeviceError_ErrorNone;
	        return type;
	    }
}
