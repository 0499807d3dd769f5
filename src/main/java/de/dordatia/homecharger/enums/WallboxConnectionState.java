/*
 * Pairs the wallbox connection phases Open, Read, Alive and Close with codes 1 to 4; fromInt
 * resolves a code through a map filled once in the static block.
 */
package de.dordatia.homecharger.enums;

import java.util.HashMap;
import java.util.Map;

public enum WallboxConnectionState
{
	Open(1),
	Read(2),
	Alive(3),
	Close(4);
	
	private int value;
	private static final Map<Integer,WallboxConnectionState> intToTypeMap = new HashMap<Integer, WallboxConnectionState>();
	
	static {
		for (WallboxConnectionState type : WallboxConnectionState.values()) {
			intToTypeMap.put(type.value, type);
		}
	}
	private WallboxConnectionState(int value){
		this.value = value;
	}
	
	public int getValue(){
		return this.value;
	}
	
	 /**
	  * A code outside 1 to 4 maps to Close.
	  */
	 public static WallboxConnectionState fromInt(int i) {
		 WallboxConnectionState type = intToTypeMap.get(Integer.valueOf(i));
	        if (type == null) 
	            return WallboxConnectionState.Close;
	        return type;
	    }
}
