package de.dordatia.homecharger.json;

/**
 * The Class JsonUtils.
 */
public final class JsonUtils {
   
   /**
    * Converts String to JSON String.
    * 
    * <p>surrounds with "" and escapes backslashes and double quotes</p>
    *
    * @param str the String
    * @return the formatted String the JSON String
    */
   public static final String toJsonString(String str) {
   	// Null is passed through unchanged, so a later String.format with %s writes a bare null token.
   	if(str == null) {
   		return str;
   	}
   	
   	// Example: abc becomes "abc" with the quote characters included, a"b becomes "a\"b".
   	return new StringBuilder().append('\"').append(str.replace("\\", "\\\\").replace("\"", "\\\"")).append('\"').toString();
   }

}
