/*
 * Turns a search reply into a list of SearchResult objects taken from its top-level "search"
 * array.
 */
package app.net.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class SearchResultParser {
	
	public List<SearchResult> parseSearchResults(String strJSON) {
		
		List<SearchResult> lst = new ArrayList<SearchResult>();
				
		// Null or empty input, and a missing, non-array or empty "search" value, all yield an
		// empty list rather than null.
		if ((strJSON == null) || (strJSON.length() == 0)) {
			
			return lst;

		}
		
		JsonParser jp = new JsonParser();

		JsonElement je = jp.parse(strJSON);
		// getAsJsonObject throws if the top-level value is not a JSON object.
		JsonElement jeSearch = je.getAsJsonObject().get("search");
		
		if ((jeSearch == null) || !jeSearch.isJsonArray() || (jeSearch.getAsJsonArray().size() == 0)) {
			
			return lst;
			
		}
		
		GsonBuilder gsb = new GsonBuilder();
		Gson gson = gsb.excludeFieldsWithoutExposeAnnotation().create();
		
		SearchResult[] data = gson.fromJson(jeSearch, SearchResult[].class);
		
		for (int n = 0; n < data.length; n++) {
			
			// A missing protocol version becomes "0".
			if (data[n].protocolVersion == null) {
				data[n].protocolVersion = "0";
			}
			lst.add(data[n]);
			
		}
				
		return lst;
		
	}

}
