/*
 * Pairs the WLAN connection state, offline or connected, with code 1 or 2; fromInt looks the code
 * up in a map the static block fills once.
 */
package de.dordatia.homecharger.enums;

import java.util.HashMap;
import java.util.Map;

public enum WifiConnectionState
{
	offline(1),
	connected(2);
	
	private int value;
	private static final Map<Integer,WifiConnectionState> intToTypeMap = new HashMap<Integer, WifiConnectionState>();
	
	static {
		for (WifiConnectionState type : WifiConnectionState.values()) {
			intToTypeMap.put(type.value, type);
		}
	}
	private WifiConnectionState(int value){
		this.value = value;
	}
	
	public int getValue(){
		return this.value;
	}
	
	 /**
	  * Any other code, such as 0 or 3, is read as offline.
	  */
	 public static WifiConnectionState fromInt(int i) {
		 WifiConnectionState type = intToTypeMap.get(Integer.valueOf(i));
	        if (type == null) 
	            return WifiConnectionState.offline;
	        return type;
	    }
}
