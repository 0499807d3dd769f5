/*
 * Pairs charging-session states, idle through terminated, with codes 1 to 7; fromInt resolves a
 * code through a map the static block fills once.
 */
package de.dordatia.homecharger.enums;

import java.util.HashMap;
import java.util.Map;

public enum ApplicationStates
{
	idle(1),
	standby_connect(2),
	error(3),
	standby_authorize(4),
	charging(5),
	paused(6),
	terminated(7);
	
	private int value;
	private static final Map<Integer,ApplicationStates> intToTypeMap = new HashMap<Integer, ApplicationStates>();
	
	static {
		for (ApplicationStates type : ApplicationStates.values()) {
			intToTypeMap.put(type.value, type);
		}
	}
	private ApplicationStates(int value){
		this.value = value;
	}
	
	public int getValue(){
		return this.value;
	}
	
	 /**
	  * An unknown code, such as 0 or 8, falls back to idle.
	  */
	 public static ApplicationStates fromInt(int i) {
		 ApplicationStates type = intToTypeMap.get(Integer.valueOf(i));
	        if (type == null) 
	            return ApplicationStates.idle;
	        return type;
	    }
}
