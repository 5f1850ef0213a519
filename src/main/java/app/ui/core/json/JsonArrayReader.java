package app.ui.core.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads fields of a JSONObject without throwing: a missing or mistyped string is "", a missing
 * or mistyped array is null.
 */
public class JsonArrayReader {

    public String getString(JSONObject object, String key) {
        Object value = object == null ? null : object.opt(key);
        return value == null || value == JSONObject.NULL ? "" : value.toString();
    }

    public String optString(JSONObject object, String key) {
        return getString(object, key);
    }

    public JSONArray getArray(JSONObject object, String key) {
        return object == null ? null : object.optJSONArray(key);
    }

    public JSONArray read(JSONObject object, String key) {
        return getArray(object, key);
    }

    public JSONArray getValue(JSONObject object, String key) {
        return getArray(object, key);
    }

    public JSONArray optArray(JSONObject object, String key) {
        return getArray(object, key);
    }

    public JSONArray getJsonArray(JSONObject object, String key) {
        return getArray(object, key);
    }
}
