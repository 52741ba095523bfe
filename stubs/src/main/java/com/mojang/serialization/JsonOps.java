// Stand-in for DataFixerUpper's JsonOps (com.mojang.serialization): DynamicOps over gson JSON elements.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {}

    @Override public JsonElement empty() { return JsonNull.INSTANCE; }

    @Override public JsonElement createNumeric(Number n) { return new JsonPrimitive(n); }

    @Override public JsonElement createBoolean(boolean v) { return new JsonPrimitive(v); }

    @Override public JsonElement createString(String v) { return new JsonPrimitive(v); }

    @Override public JsonElement createList(Stream<JsonElement> elements) {
        JsonArray a = new JsonArray();
        elements.forEach(a::add);
        return a;
    }

    @Override public JsonElement createMap(Map<JsonElement, JsonElement> map) {
        JsonObject o = new JsonObject();
        map.forEach((k, v) -> o.add(k.getAsString(), v));
        return o;
    }

    @Override public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isNumber()) return DataResult.success(p.getAsNumber());
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean());
            if (p.isNumber()) return DataResult.success(p.getAsNumber().byteValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override public DataResult<String> getStringValue(JsonElement input) {
        // A JSON number also passes as a string here, while DataFixerUpper's plain JsonOps accepts
        // a number as a string only in its compressed variant.
        return input instanceof JsonPrimitive p && (p.isString() || p.isNumber()) ? DataResult.success(p.getAsString())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        return input instanceof JsonArray a ? DataResult.success(a.asList().stream()) : DataResult.error(() -> "Not a json array: " + input);
    }

    @Override public DataResult<Map<JsonElement, JsonElement>> getMap(JsonElement input) {
        if (!(input instanceof JsonObject o)) return DataResult.error(() -> "Not a JSON object: " + input);
        Map<JsonElement, JsonElement> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) m.put(new JsonPrimitive(e.getKey()), e.getValue());
        return DataResult.success(m);
    }

    @Override public <U> U convertTo(DynamicOps<U> out, JsonElement input) {
        if (out instanceof JsonOps) {
            @SuppressWarnings("unchecked") U same = (U) input.deepCopy();
            return same;
        }
        if (input == null || input.isJsonNull()) return out.empty();
        if (input instanceof JsonObject o) {
            Map<U, U> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) m.put(out.createString(e.getKey()), convertTo(out, e.getValue()));
            return out.createMap(m);
        }
        if (input instanceof JsonArray a) return out.createList(a.asList().stream().map(e -> convertTo(out, e)));
        JsonPrimitive p = input.getAsJsonPrimitive();
        if (p.isString()) return out.createString(p.getAsString());
        if (p.isBoolean()) return out.createBoolean(p.getAsBoolean());
        Number n = p.getAsNumber();
        String s = p.getAsString();
        // Whole numbers become int or long and all others double here, chosen by the number's
        // text; DataFixerUpper's JsonOps picks the narrowest fitting byte, short, int, long, float
        // or double.
        if (s.contains(".") || s.contains("e") || s.contains("E")) return out.createDouble(n.doubleValue());
        long l = n.longValue();
        if (l == (int) l) return out.createInt((int) l);
        return out.createLong(l);
    }

    @Override public String toString() { return "JSON"; }
}
