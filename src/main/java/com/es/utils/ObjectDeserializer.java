/*
 * A Gson deserializer that turns any JSON tree into plain Java values by recursing on the node
 * kind. JSON null becomes null; booleans and strings become Boolean and String. Numbers become the
 * narrowest of Integer, Long or Double. Arrays become ArrayList and objects HashMap with String
 * keys. The public deserialize ignores the requested type, so every nested value follows these
 * rules.
 */
package com.es.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectDeserializer implements JsonDeserializer<Object> {
    @Override public Object deserialize(JsonElement json, Type unused, JsonDeserializationContext context) throws JsonParseException {
        return deserialize(json, context);
    }
    private Object deserialize(JsonElement json, JsonDeserializationContext context) {
        /*
         * Roughly mimic gson's built-in Object deserialisation behaviour:
         *  - use Strings for JSON strings
         *  - use ArrayList<Object> for arrays
         *  - use Maps with String keys for objects
         */
        if (json.isJsonNull()) {
            // A JSON null gives Java null, so lists and maps built here may hold null entries.
            return null;
        }
        else if (json.isJsonPrimitive()) {
            return handlePrimitive(json);
        }
        else if (json.isJsonArray()) {
            return handleArray(json, context);
        }
        else {
            // Only JSON objects remain at this point, since null, primitive and array have been
            // ruled out.
            return handleObject(json, context);
        }
    }
    private Object handleObject(JsonElement json, JsonDeserializationContext context) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            map.put(entry.getKey(), deserialize(entry.getValue(), context));
        }
        return map;
    }
    private Object handleArray(JsonElement json, JsonDeserializationContext context) {
        JsonArray array = json.getAsJsonArray();
        // Sized up front to the array length, since exactly one element is added per JSON entry.
        List<Object> list = new ArrayList<>(array.size());
        for (JsonElement e : array) {
            list.add(deserialize(e, context));
        }
        return list;
    }

    private Object handlePrimitive(JsonElement json) {
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        else if (primitive.isString()) {
            return primitive.getAsString();
        }
        else {
            // Example: 5 and 2.0 pass toBigIntegerExact and fit an int, giving Integer 5 and 2;
            // 3000000000 overflows intValueExact and becomes Long; 2.5 fails toBigIntegerExact and
            // 1e20 fits neither exact type, so both fall through to Double.
            BigDecimal bigDec = primitive.getAsBigDecimal();
            // Find out if it is an int type
            try {
                bigDec.toBigIntegerExact();
                try { return bigDec.intValueExact(); } catch (ArithmeticException e) {}
                try { return bigDec.longValueExact(); } catch (ArithmeticException e) {}
            } catch (ArithmeticException e) {}
            // Just return it as a double
            return bigDec.doubleValue();
        }
    }
}
