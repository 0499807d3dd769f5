/*
 * Wraps request result statuses. Each constant has a sequential code from 1 to 8, which is
 * separate from the HTTP status in its name. fromInt turns a stored code back into a constant
 * through a map the static block fills, and getHttpErrorCode turns a constant into its HTTP status
 * number.
 */
package de.dordatia.homecharger.enums;

import java.util.HashMap;
import java.util.Map;

public enum RequestErrorCodes{
	NONE_0(1),
	OK_200(2),
	BAD_REQUEST_400(3),
	FORBIDDEN_403(4),
	NOT_FOUND_404(5),
	INTERNAL_SERVER_ERROR_500(6),
	SERVICE_UNAVAILABLE_503(7),
	INSUFFICIENT_STORAGE_507(8);
	
	private int value;
	private static final Map<Integer,RequestErrorCodes> intToTypeMap = new HashMap<Integer, RequestErrorCodes>();
	
	static {
		for (RequestErrorCodes type : RequestErrorCodes.values()) {
			intToTypeMap.put(type.value, type);
		}
	}
	private RequestErrorCodes(int value){
		this.value = value;
	}
	
	public int getValue(){
		return this.value;
	}
	
	 /**
	  * An unknown code, such as 0 or 9, maps to OK_200.
	  */
	 public static RequestErrorCodes fromInt(int i) {
		 RequestErrorCodes type = intToTypeMap.get(Integer.valueOf(i));
	        if (type == null) 
	            return RequestErrorCodes.OK_200;
	        return type;
	    }
	 /**
	  * Switches on the sequential code, not the HTTP number: FORBIDDEN_403 has code 4, so case 4
	  * returns 403. NONE_0 and any unmatched code give 0.
	  */
	 public static int getHttpErrorCode(RequestErrorCodes e){
		 int errorcode = 0;
	        switch (e.getValue())
	        {
	            case 1: //None_0
	               errorcode = 0;
	               break;
	            case 2: //OK_200
	               errorcode= 200;
	               break;
	            case 3:  //BadRequest_400
	             errorcode= 400;
	             break;
	           case 4: //Forbidden_403
	               errorcode= 403;
	               break;
	           case 5: //Not_Found_404
	               errorcode= 404;
	               break;
	            case 6: //Internal_Server_Error_500
	             errorcode= 500;
	             break;
	            case 7: //Service_Unavailable_503
	             errorcode= 503;
	             break;
	           case 8: //Insufficient_Storage_507
	               errorcode= 507;
	               break;
	           default:
	              errorcode=0;
	              break;
	        }
	        return errorcode;
	}

}
