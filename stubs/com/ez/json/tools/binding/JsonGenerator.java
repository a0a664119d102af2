/* Stand-in for the maker's JSON tools (com.ez.json.tools.binding), on javax.json. */
package com.ez.json.tools.binding;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

public class JsonGenerator {

    /** JSON text of nested Maps, Collections, Strings, Numbers, Booleans and nulls. */
    public static String toJsonString(Object data) {
        return toJson(data).toString();
    }

    private static JsonValue toJson(Object o) {
        if (o == null) {
            return JsonValue.NULL;
        }
        if (o instanceof Map) {
            JsonObjectBuilder b = Json.createObjectBuilder();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.add(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return b.build();
        }
        if (o instanceof Collection) {
            JsonArrayBuilder b = Json.createArrayBuilder();
            for (Object e : (Collection<?>) o) {
                b.add(toJson(e));
            }
            return b.build();
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? JsonValue.TRUE : JsonValue.FALSE;
        }
        if (o instanceof Number) {
            return Json.createValue(new BigDecimal(o.toString()));
        }
        return Json.createValue(o.toString());
    }
}
