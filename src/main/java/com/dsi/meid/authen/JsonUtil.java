/*
 * Converts between Java Maps and JSON text with org.json. toJson copies each entry into a
 * JSONObject. parseJson returns a read-only Map view over the parsed object, in which nested
 * objects become further views and arrays become Lists. Each view builds its backing HashMap on
 * first use and memoizes the values that get returns.
 */
package com.dsi.meid.authen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	public static String toJson(Map data) {
		try {
			JSONObject jsonObj = new JSONObject();
			
			// Each key is cast to String, and a Map holds each key only once, so every accumulate
			// call adds a new name.
			for(Object entryObj : data.entrySet()) {
				Map.Entry<String, Object> entry = (Map.Entry<String, Object>) entryObj;
				
				jsonObj.accumulate(entry.getKey(), entry.getValue());
			}
			
			return jsonObj.toString();
		}
		catch(Exception exception) {
			throw new RuntimeException(exception);
		}
	}
	
	public static Map parseJson(String jsonData) {
		// Null or blank text gives null rather than an empty map, so a caller's get on the result
		// throws.
		if(jsonData == null || jsonData.trim().length() == 0)
			return null;
		
	try {
		return new JsonMap(new JSONObject(jsonData));
	}
	catch(Exception exception) {
		throw new RuntimeException(exception);
	}
	}


/**
 * put and putAll throw. clear and remove do nothing, and remove returns null.
 */
private static class JsonMap implements Map {
    private JSONObject json;
    /**
     * Built once by buildMap and reused by every later query.
     */
    private Map cache;
    /**
     * Memoizes the results of get, including null for absent keys.
     */
    private Map valueCache = new HashMap();

    public JsonMap(JSONObject json) {
        this.json = json;
    }

    /**
     * Converts recursively: an object becomes a JsonMap, an array becomes a List of converted
     * elements, and anything else, including JSONObject.NULL, is returned as is.
     */
    private Object wrap(Object obj) {
        try {
            if(obj instanceof JSONObject) {
                return new JsonMap((JSONObject) obj);
            }
            else if(obj instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray)obj;
                
                List objList = new ArrayList();
                
                for(int i=0; i<jsonArray.length(); i++)
                    objList.add(wrap(jsonArray.get(i)));
                
                return objList;
            }
            else
                return obj;
        }
        catch(JSONException exception) {
            throw new RuntimeException(exception);
        }
    }

    private Map buildMap() {
        if(cache == null) {
        try {
            Map newMap = new HashMap();

            // names() returns null for an empty object, which gives an empty map.
            JSONArray nameList = json.names();

            // Values are converted when the map is built, so nested objects become JsonMaps at
            // that point.
            for(int i=0; nameList != null && i<nameList.length(); i++)
                newMap.put(nameList.get(i), resolveValue(nameList.get(i)));

            cache = newMap;
        }
        catch(JSONException exception) {
            throw new RuntimeException(exception);
        }
        }

        return cache;
    }

    private Object resolveValue(Object key) throws JSONException {
        // The key is cast to String to match the names taken from json.names().
        return wrap(json.get((String) key));
    }

    public void clear() {
        // do nothing
    }

    public boolean containsKey(Object key) {
        return keySet().contains(key);
    }

    public boolean containsValue(Object value) {
        return values().contains(value);
    }

    public Set entrySet() {
        return buildMap().entrySet();
    }

    /**
     * The first call builds the map. Repeated lookups of the same key, even an absent one, are
     * answered from valueCache.
     */
    public Object get(Object key) {
        if(valueCache.containsKey(key))
            return valueCache.get(key);

        Object value = buildMap().get(key);
        valueCache.put(key, value);

        return value;
    }

    public boolean isEmpty() {
        return keySet().isEmpty();
    }

    public Set keySet() {
        return buildMap().keySet();
    }

    public Object put(Object key, Object value) {
        throw new RuntimeException();
    }

    public void putAll(Map map) {
        throw new RuntimeException();
    }

    public Object remove(Object key) {
        return null;
    }

    public int size() {
        return keySet().size();
    }

    public Collection values() {
        return buildMap().values();
    }
}
}
