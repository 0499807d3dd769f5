/*
 * Pairs each charging action with an integer code; fromInt resolves a code through a map filled
 * once when the enum class loads.
 */
package de.dordatia.homecharger.enums;

import java.util.HashMap;
import java.util.Map;

public enum Action
{
        Pause(1),
        Continue(2),
        Terminate(3),
        Start(4);
    
	private int value;
	private static final Map<Integer,Action> intToTypeMap = new HashMap<Integer, Action>();
	
	static {
		for (Action type : Action.values()) {
			intToTypeMap.put(type.value, type);
		}
	}
	private Action(int value){
		this.value = value;
	}
	
	public int getValue(){
		return this.value;
	}
	
	 /**
	  * An unmapped code, such as 0 or 5, yields Pause.
	  */
	 public static Action fromInt(int i) {
	        Action type = intToTypeMap.get(Integer.valueOf(i));
	        if (type == null) 
	            return Action.Pause;
	        return type;
	    }
}
