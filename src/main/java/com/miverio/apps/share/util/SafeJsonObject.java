/*
 * Wraps a `JSONObject` with two kinds of reader. The `get` methods throw when a key is absent or
 * holds JSON null. The `opt` methods catch every exception and return a default value or an empty
 * wrapper instead.
 */
package com.miverio.apps.share.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafeJsonObject {

	public JSONObject json;
	
	public SafeJsonObject() {
		json = new JSONObject();
	}
	
	public SafeJsonObject(JSONObject object) {
		this.json = object;
	}
	
	public SafeJsonObject(String json) throws JSONException {
		this.json = new JSONObject(json);
	}

	/**
	 * Any failure in `getLong` gives `defaultVal`: a missing key, a null value, or text that does
	 * not parse. For example, the number 12.5 reads as "12.5", which `Long.valueOf` rejects, so
	 * the default is returned.
	 */
	public long optLong(String name, long defaultVal) {
		long value = defaultVal;
		try {
			value = getLong(name);
		} catch (Exception ex) {
		}
		return value;
	}
	
	/**
	 * A missing key or a value that is not an array both give an empty `SafeJsonArray`, so callers
	 * can loop over the result without checking it.
	 */
	public SafeJsonArray optArray(String name) {
		try {
			JSONArray array = json.getJSONArray(name);
	        if (array == null) throw new Exception("");
	        return new SafeJsonArray(array);
		} catch (Exception ex) {
			return new SafeJsonArray();
		}
	}
	
	public String optString(String name, String defaultVal) {
		String value = defaultVal;
		try {
			value = getString(name);
		} catch (Exception ex) {
		}
		return value;
	}

	/**
	 * A missing key or a value that is not an object both give an empty `SafeJsonObject`.
	 */
	public SafeJsonObject optObject(String name) {
	        try {
	                JSONObject obj = json.getJSONObject(name);
	                if (obj == null) throw new Exception("");
	                return new SafeJsonObject(obj);
	        }
	        catch (Exception ex)
	        {
	                return new SafeJsonObject();
	        }
	}
	
	/**
	 * The explicit `has` and `isNull` checks make JSON null an error, rather than letting it come
	 * back as text.
	 */
	public String getString(String name)	throws Exception {
		if (!json.has(name))
			throw new Exception("no value for:" + name);

		if (json.isNull(name))
			throw new Exception("null value for:" + name);
		
		return json.getString(name);
	}
	
	public long getLong(String name) throws Exception {

		if (!json.has(name))
			throw new Exception("no value for:" + name);

		if (json.isNull(name))
			throw new Exception("null value for:" + name);

		// Reads the value through `getString`, so both a JSON number and a numeric string such as
		// "42" parse to 42.
		return Long.valueOf(json.getString(name));
	}
	
	public String toString() {
		return json.toString();
	}
}
