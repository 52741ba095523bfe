// Stand-in for FML's EnumProxy: an enum constant a mod adds through the enum extension file named in its neoforge.mods.toml.
package net.neoforged.fml.common.asm.enumextension;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The real loader adds the constant to the enum's bytecode. Here the constant is made by calling the
 * enum's constructor (the one the file's "constructor" descriptor names) through a private method
 * handle, with the proxy's parameters; its ordinal follows the enum's declared constants. It is not
 * added to {@code values()}.
 */
public class EnumProxy<E extends Enum<E>> {
    private static final Map<String, Enum<?>> CREATED = new HashMap<>();
    private static final Map<Class<?>, Integer> EXTRA = new HashMap<>();

    private final Class<E> enumClass;
    private final List<Object> parameters;
    private E value;

    public EnumProxy(Class<E> enumClass, Object... parameters) {
        this.enumClass = enumClass;
        this.parameters = new ArrayList<>(List.of(parameters));
    }

    public synchronized E getValue() {
        if (value == null) value = create();
        return value;
    }

    private E create() {
        JsonObject entry = findEntry();
        String name = entry.get("name").getAsString();
        for (E constant : enumClass.getEnumConstants()) {
            if (constant.name().equals(name)) return constant;
        }
        String key = enumClass.getName() + "." + name;
        synchronized (CREATED) {
            Enum<?> made = CREATED.get(key);
            if (made != null) return enumClass.cast(made);
            try {
                MethodType ctor = MethodType.fromMethodDescriptorString(
                        entry.get("constructor").getAsString(), enumClass.getClassLoader());
                MethodType withNameAndOrdinal = ctor.insertParameterTypes(0, String.class, int.class);
                MethodHandle handle = MethodHandles.privateLookupIn(enumClass, MethodHandles.lookup())
                        .findConstructor(enumClass, withNameAndOrdinal);
                int ordinal = enumClass.getEnumConstants().length + EXTRA.merge(enumClass, 1, Integer::sum) - 1;
                List<Object> args = new ArrayList<>();
                args.add(name);
                args.add(ordinal);
                args.addAll(parameters);
                E constant = enumClass.cast(handle.invokeWithArguments(args));
                CREATED.put(key, constant);
                return constant;
            } catch (Throwable t) {
                throw new IllegalStateException("cannot create enum constant " + key, t);
            }
        }
    }

    /** The entry of the mods' enum extension files whose parameters name the field holding this proxy. */
    private JsonObject findEntry() {
        String enumName = enumClass.getName().replace('.', '/');
        for (JsonObject entry : entries()) {
            if (!entry.get("enum").getAsString().equals(enumName)) continue;
            JsonElement params = entry.get("parameters");
            // Only the object form of parameters, naming a static field that holds this proxy, is
            // matched here; the NeoForge file format also allows a list of literal arguments or a
            // class and method, and such entries are skipped.
            if (params == null || !params.isJsonObject()) continue;
            JsonObject p = params.getAsJsonObject();
            try {
                Class<?> owner = Class.forName(p.get("class").getAsString().replace('/', '.'), false,
                        Thread.currentThread().getContextClassLoader());
                var field = owner.getDeclaredField(p.get("field").getAsString());
                field.setAccessible(true);
                if (field.get(null) == this) return entry;
            } catch (ReflectiveOperationException e) {
                // an entry naming a missing field does not describe this proxy
            }
        }
        throw new IllegalStateException("no enum extension entry names this proxy for " + enumClass.getName()
                + " (META-INF/enumextensions.json as named by enumExtensions in neoforge.mods.toml)");
    }

    private static List<JsonObject> entries() {
        List<JsonObject> out = new ArrayList<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            for (URL toml : Collections.list(cl.getResources("META-INF/neoforge.mods.toml"))) {
                String file = enumExtensionsOf(read(toml));
                if (file == null) continue;
                URL json = new URL(toml, "../" + file);
                JsonObject root = JsonParser.parseString(read(json)).getAsJsonObject();
                for (JsonElement e : root.getAsJsonArray("entries")) out.add(e.getAsJsonObject());
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the enum extension files", e);
        }
        return out;
    }

    private static String enumExtensionsOf(String toml) {
        // The value is found by scanning lines, not by parsing TOML as FML does: the first line
        // starting with enumExtensions wins, every quote mark is dropped, and a trailing comment
        // on that line would stay in the path.
        for (String line : toml.split("\n")) {
            String l = line.trim();
            if (l.startsWith("enumExtensions")) {
                String v = l.substring(l.indexOf('=') + 1).trim();
                return v.replace("\"", "").replace("'", "");
            }
        }
        return null;
    }

    private static String read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
