/* Stand-in for the maker's JSON tools (com.ez.json.tools.binding), on javax.json. */
package com.ez.json.tools.binding;

import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

public class Path {

    /**
     * The value at a dotted path ("metadata.host") of a JsonObject, as String, BigDecimal or Boolean; null when absent
     * or of another type. When the value is an array, its element at index is taken.
     */
    public static Object getObject(Object data, String dottedPath, Class<?> type, int index) {
        JsonValue value = (JsonValue) data;
        for (String key : dottedPath.split("\\.")) {
            if (!(value instanceof JsonObject)) {
                return null;
            }
            value = ((JsonObject) value).get(key);
        }
        if (value instanceof JsonArray) {
            JsonArray array = (JsonArray) value;
            value = index < array.size() ? array.get(index) : null;
        }
        if (value == null || value == JsonValue.NULL) {
            return null;
        }
        Object v = value;
        if (value instanceof JsonString) {
            v = ((JsonString) value).getString();
        } else if (value instanceof JsonNumber) {
            v = ((JsonNumber) value).bigDecimalValue();
        } else if (value == JsonValue.TRUE || value == JsonValue.FALSE) {
            v = value == JsonValue.TRUE;
        }
        if (type == String.class) {
            v = v.toString();
        }
        return type.isInstance(v) ? v : null;
    }
}
