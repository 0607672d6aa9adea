/*
 * Static helpers that convert between org.json objects or arrays and plain string maps or lists.
 * Each returns null for null input. The JSON-to-Java and map-to-JSON conversions stop at the first
 * JSONException and return what was collected up to that point.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static AbstractMap<String, String> toStringMap(JSONObject json) {
        if (json != null) {
            AbstractMap<String, String> map = new HashMap<String, String>(json.length());
            try {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString throws for a value it cannot return as a string, which ends the
                    // loop and returns a partial map.
                    map.put(key, json.getString(key));
                }
                return map;
            }
            catch (JSONException e) {
                e.printStackTrace();
                return map;
            }
        }
        return null;
    }

    public static List<String> toStringList(JSONArray json) {
        if (json != null) {
            int length = json.length();
            List<String> list = new ArrayList<String>(length);
            try {
                for (int i = 0; i < length; i++) {
                    // A failing element ends the loop, so the returned list holds only the
                    // elements before it.
                    list.add(json.getString(i));
                }
                return list;
            }
            catch (JSONException e) {
                e.printStackTrace();
                return list;
            }
        }
        return null;
    }

    public static JSONArray toJsonArray(List<? extends Object> list) {
        if (list != null) {
            JSONArray json = new JSONArray();
            for (Object o : list) {
                // Each element is stored as its toString, e.g. an Integer 5 becomes "5"; a null
                // element throws NullPointerException here.
                json.put(o.toString());
            }
            return json;
        }
        return null;
    }

    public static JSONObject toJsonObject(AbstractMap<String, String> map) {
        if (map != null) {
            JSONObject json = new JSONObject();
            try {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    // put throws JSONException for a null key, ending the loop with the entries
                    // added so far.
                    json.put(entry.getKey(), entry.getValue());
                }
                return json;
            }
            catch (JSONException e) {
                e.printStackTrace();
                return json;
            }
        }
        return null;
    }
}
