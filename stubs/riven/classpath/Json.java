/*
 * Stand-in for riven.classpath.Json, outside code that no registry serves.
 * It holds only the members that net.telvaza.remote calls and hands the JSON work on to org.json.
 */
package riven.classpath;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON object
 */
public class Json {

	private final JSONObject object;

	public Json() {
		this(new JSONObject());
	}

	private Json(JSONObject object) {
		this.object = object;
	}

	/**
	 * Parse a JSON object from text
	 * @param text
	 * @return the parsed object
	 */
	public static Json parse(String text) {
		return new Json(new JSONObject(text));
	}

	/**
	 * Set a value: a String, or a List of Json objects
	 * @param key
	 * @param value
	 */
	public void put(String key, Object value) {
		if (value instanceof List) {
			JSONArray array = new JSONArray();
			for (Object element : (List<?>) value) {
				array.put(element instanceof Json ? ((Json) element).object : element);
			}
			object.put(key, array);
		} else {
			object.put(key, value);
		}
	}

	public String getString(String key) {
		return object.getString(key);
	}

	public String getString(String key, String defaultValue) {
		return object.has(key) ? object.getString(key) : defaultValue;
	}

	public int getInt(String key) {
		return object.getInt(key);
	}

	public int getInt(String key, int defaultValue) {
		return object.has(key) ? object.getInt(key) : defaultValue;
	}

	public List<Json> getObjectList(String key) {
		JSONArray array = object.getJSONArray(key);
		List<Json> ret = new ArrayList<>(array.length());
		for (int i = 0; i < array.length(); i ++) {
			ret.add(new Json(array.getJSONObject(i)));
		}
		return ret;
	}

	public String[] getStringArray(String key, String[] defaultValue) {
		JSONArray array = object.optJSONArray(key);
		if (array == null) {
			return defaultValue;
		}
		String[] ret = new String[array.length()];
		for (int i = 0; i < ret.length; i ++) {
			ret[i] = array.getString(i);
		}
		return ret;
	}

	@Override
	public String toString() {
		return object.toString();
	}
}
