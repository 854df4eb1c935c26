/*
 * Static helpers that turn objects into JSON and back with Gson, each building a fresh Gson that
 * only sees @Expose fields. The to* methods wrap a payload in a CommandRequest, with or without
 * nulls, or serialize a bare object; the parse* methods pull a typed payload or a cmd_result code
 * out of a reply's "cmd" array, or map a whole string to a class.
 */
package app.net.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

public class JsonCodec {

	/**
	 * Produces {"customer.name":…,"uid":…,"mac":…,"cmd":[{"id":strCMD},payload]}; with
	 * serializeNulls, a null vendor, uid or mac still appears as a null key.
	 */
	public static String toRequestJson(String strVendor, String strUID, String strMacAddr, String strCMD, Object objSrc)
	{
		CommandRequest data = new CommandRequest(strVendor, strUID, strMacAddr, strCMD);
		data.commands.add(objSrc);
		
	    GsonBuilder gsonBuilder = new GsonBuilder();
	    
	    gsonBuilder.excludeFieldsWithoutExposeAnnotation();
	    gsonBuilder.serializeNulls();
	    
	    Gson gson = gsonBuilder.create();
	    return gson.toJson(data); 
	}
	
	/**
	 * Differs from toRequestJson only in leaving out serializeNulls, so null fields, including a
	 * null command id, are dropped from the output.
	 */
	public static String toRequestJsonSkipNulls(String strVendor, String strUID, String strMacAddr, String strCMD, Object objSrc)
	{
		CommandRequest data = new CommandRequest(strVendor, strUID, strMacAddr, strCMD);
		data.commands.add(objSrc);
		
	    GsonBuilder gsonBuilder = new GsonBuilder();
	    
	    gsonBuilder.excludeFieldsWithoutExposeAnnotation();
	    
	    Gson gson = gsonBuilder.create();
	    return gson.toJson(data); 
	}	
	
	public static String toJson(Object objSrc)
	{
	    GsonBuilder gsonBuilder = new GsonBuilder();
	    
	    gsonBuilder.excludeFieldsWithoutExposeAnnotation();
	    gsonBuilder.serializeNulls();
	    Gson gson = gsonBuilder.create();
	    return gson.toJson(objSrc); 		
	}
	
	/**
	 * Returns the first "cmd" element lacking an "id" key, parsed into cls. For
	 * {"cmd":[{"id":"get"},{"basic":{}}]}, index 0 is skipped and index 1 becomes the result; null
	 * input, no "cmd" array, no such element, bad syntax or a non-object element all yield null.
	 */
	public static Object parseCommandObject(String strJSON, Class<?> cls) {
		if (strJSON == null || strJSON.length() == 0) return null;

		try {
			JsonParser parser = new JsonParser(); 			
			JsonElement je = parser.parse(strJSON);

			JsonArray ja = je.getAsJsonObject().getAsJsonArray("cmd");
			if (ja == null) return null;

			for (int n = 0; n < ja.size(); ++n)
			{
				JsonElement idItem = ja.get(n).getAsJsonObject().get("id");
				if (idItem == null)
				{		    
					GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
					gsonBuilder.serializeNulls();

					Gson gson = gsonBuilder.create();
					
					String strData = ja.get(n).toString();
					return gson.fromJson(strData, cls);
				}
			}

			return null;

		} catch (JsonSyntaxException ex) {
			return null;
		} catch (IllegalStateException ex) {
			return null;
		}
	}
	
	
	/**
	 * Returns the "cmd_result" int of the first "cmd" element that has one, else -99; for example,
	 * {"cmd":[{"id":"x"},{"cmd_result":0}]} gives 0. -99 also covers null or empty input, a
	 * missing "cmd" array and syntax errors.
	 */
	public static int parseCommandResultCode(String strJSON) {
		
		if (strJSON == null || strJSON.length() == 0) return -99;
		
		try {
			JsonParser parser = new JsonParser(); 			
			JsonElement je = parser.parse(strJSON);
												
			JsonArray ja = je.getAsJsonObject().getAsJsonArray("cmd");
			if (ja == null) return -99;
			
			for (int n = 0; n < ja.size(); ++n)
			{
				JsonElement cmdResult = ja.get(n).getAsJsonObject().get("cmd_result");
				if (cmdResult != null) {					
					int result = cmdResult.getAsInt();
					return result;
				}
			}
			
			// no cmd_result returned
			return -99;			
			
		} catch (JsonSyntaxException ex) {
			return -99;
		} catch (IllegalStateException ex) {
			return -99;
		}
	}
	
	
	
	/**
	 * Maps the whole string to cls; returns null for empty input or a JsonSyntaxException, and
	 * lets other exceptions propagate.
	 */
	public static Object parseObject(String strJSON, Class<?> cls) {
		if (strJSON == null || strJSON.length() == 0) return null;
		
	    GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
	    gsonBuilder.serializeNulls();
	    
	    Gson gson = gsonBuilder.create();
		
	    try {
	    	return gson.fromJson(strJSON, cls);	    	
	    } catch(JsonSyntaxException ex) {
	    	return null;
	    }
	}
	
}
