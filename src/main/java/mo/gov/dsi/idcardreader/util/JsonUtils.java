/*
 * Converts between raw maps and JSON text with org.json. toJson serialises a map. parseJson
 * returns a read-only lazy view: JsonObjectMap builds its full key-to-value map on first use,
 * turns nested objects into further JsonObjectMaps and arrays into lists, and caches single-key
 * lookups separately. Build and parse errors surface as unchecked exceptions.
 */
package mo.gov.dsi.idcardreader.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static String toJson(Map value) {

        try {
            // Any failure while building or rendering the object is rethrown unchecked rather than
            // returned as null.
            return new JSONObject(value).toString();
        } catch (Exception e) {
            throw RuntimeExceptions.wrap(e);
        }
    }

    public static Map parseJson(String value) {
        // Null, empty or whitespace-only text gives null, not an empty map, so callers must check
        // before calling get.
        if (StringUtils.isBlank(value)) return null;

        try {
            JSONObject obj = new JSONObject(value);
            // Text that is not a JSON object, such as an array or malformed input, throws
            // JSONException in the constructor, which is rethrown unchecked.
            return new JsonObjectMap(obj);
        } catch (Exception e) {
            throw RuntimeExceptions.wrap(e);
        }

    }

    /**
     * Backs the Map interface with a JSONObject. Reads are lazy, put and putAll throw, and clear
     * and remove do nothing, so the view never changes.
     */
    private static class JsonObjectMap implements Map {

        private JSONObject json;
        private Map parsed;
        /**
         * Per-key memo for get; missing keys are stored too, with a null value.
         */
        private Map accessed = new HashMap();

        public JsonObjectMap(JSONObject obj) {
            json = obj;
        }

        /**
         * Converts recursively: e.g. [1,{"a":2}] becomes a List holding 1 and a JsonObjectMap.
         * Strings, numbers, booleans and JSONObject.NULL pass through unchanged.
         */
        private Object wrap(Object obj) {
            try {
                if (obj instanceof JSONObject) {
                    return new JsonObjectMap((JSONObject) obj);
                } else if (obj instanceof JSONArray) {
                    JSONArray arr = (JSONArray) obj;
                    List result = new ArrayList();

                    for (int i = 0; i < arr.length(); i++) {
                        result.add(wrap(arr.get(i)));
                    }

                    return result;
                }
                return obj;

            } catch (JSONException e) {
                throw RuntimeExceptions.wrap(e);
            }
        }

        /**
         * Builds the full key-to-value map once and caches it in parsed. A JSONObject with no keys
         * makes names() return null, which gives an empty map.
         */
        private Map loadMap() {
            if (parsed == null) {

                try {
                    Map map = new HashMap();
                    JSONArray arr = json.names();
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        // Every value is converted here, so the first whole-map call walks all
                        // nested arrays, while nested objects stay unread until they are used.
                        map.put(arr.get(i), getValue(arr.get(i)));
                    }
                    parsed = map;
                } catch (JSONException e) {
                    throw RuntimeExceptions.wrap(e);
                }

            }

            return parsed;
        }

        private Object getValue(Object key) throws JSONException {
            // Keys come from names(), which holds strings, so the cast holds for every key that
            // loadMap supplies.
            return wrap(json.get((String) key));
        }

        @Override
        public void clear() {
        }

        @Override
        public boolean containsKey(Object key) {
            return keySet().contains(key);
        }

        @Override
        public boolean containsValue(Object value) {
            return values().contains(value);
        }

        @Override
        public Set entrySet() {
            return loadMap().entrySet();
        }

        @Override
        public Object get(Object key) {
            // Checking containsKey rather than a null result lets a cached miss return null
            // without looking it up again.
            if (accessed.containsKey(key)) {
                return accessed.get(key);
            }

            Map m = loadMap();
            Object v = m.get(key);
            // Caching is sound because the backing map is built once and never modified.
            accessed.put(key, v);
            return v;
        }

        @Override
        public boolean isEmpty() {
            return keySet().isEmpty();
        }

        @Override
        public Set keySet() {
            return loadMap().keySet();
        }

        @Override
        public Object put(Object key, Object value) {
            // Writes fail with a plain RuntimeException; code that needs to edit the result must
            // copy it first.
            throw new RuntimeException();
        }

        @Override
        public void putAll(Map map) {
            throw new RuntimeException();
        }

        @Override
        public Object remove(Object key) {
            return null;
        }

        @Override
        public int size() {
            return keySet().size();
        }

        @Override
        public Collection values() {
            return loadMap().values();
        }

    }
}
