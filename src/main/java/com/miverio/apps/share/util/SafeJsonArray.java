/*
 * Wraps a `JSONArray` so that reading an index past the end gives an empty `SafeJsonObject`
 * instead of throwing.
 */
package com.miverio.apps.share.util;

import org.json.JSONArray;
import org.json.JSONException;

public class SafeJsonArray {

	public JSONArray array;
	
	public SafeJsonArray() {
		array = new JSONArray();
	}
	
	public SafeJsonArray(String json) throws JSONException {
		array = new JSONArray(json);
	}
	
	public SafeJsonArray(JSONArray array) {
		this.array = array;
	}
	
	public SafeJsonObject getObject(int index) throws JSONException {
		
		// Only indices at or past the end are covered. A negative index, or an element that is not
		// an object, still throws `JSONException` from `getJSONObject`.
		if (index < array.length()) {
			return new SafeJsonObject(array.getJSONObject(index));
		}
		else {
			return new SafeJsonObject();
		}
	}
	
	public String toString() {
		return array.toString();
	}
	
}
