// Stand-in for NeoForge's ModConfigSpec: typed config values with defaults, ranges and validators, kept in a small TOML file.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Holds values in plain fields and reads and writes its own small TOML files, where NeoForge's
 * spec is backed by a loaded NightConfig config rather than a path given to it.
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        for (ConfigValue<?> v : values) v.spec = this;
    }

    /** Host side: reads the file (if any), corrects values that are missing, out of range or invalid, and writes it back. */
    public void load(Path file) {
        this.file = file;
        Map<String, Object> raw = new LinkedHashMap<>();
        if (Files.exists(file)) {
            try {
                raw = Toml.parse(Files.readString(file, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read config " + file, e);
            }
        }
        boolean rewrite = !Files.exists(file);
        for (ConfigValue<?> v : values) {
            Object r = raw.get(String.join(".", v.path));
            rewrite |= !v.accept(r);
        }
        if (rewrite) save();
    }

    /** Writes every value of this spec to its file. */
    public void save() {
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, Toml.write(values), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write config " + file, e);
        }
    }

    public static class Builder {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder comment(String... lines) {
            this.comment = lines;
            return this;
        }

        /** Opens a section; the comment given just before becomes the section's comment (not kept here). */
        public Builder push(String name) {
            section.add(name);
            comment = new String[0];
            return this;
        }

        public Builder pop() {
            // With no open section this throws IndexOutOfBoundsException, where NeoForge's builder
            // throws IllegalArgumentException for popping more than it has.
            section.remove(section.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = new String[0];
            return value;
        }

        private List<String> path(String key) {
            List<String> p = new ArrayList<>(section);
            p.add(key);
            return p;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(path(key), comment, defaultValue));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(path(key), comment, defaultValue, min, max));
        }

        public LongValue defineInRange(String key, long defaultValue, long min, long max) {
            return add(new LongValue(path(key), comment, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(key), comment, defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String key, V defaultValue) {
            return add(new EnumValue<>(path(key), comment, defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String key, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(path(key), comment, defaultValue) {
                @Override
                @SuppressWarnings("unchecked")
                List<? extends T> convert(Object raw) {
                    if (!(raw instanceof List<?> list)) return null;
                    for (Object o : list) if (!elementValidator.test(o)) return null;
                    return List.copyOf((List<? extends T>) list);
                }
            });
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final String[] comment;
        private final T defaultValue;
        private T value;
        ModConfigSpec spec;

        ConfigValue(List<String> path, String[] comment, T defaultValue) {
            this.path = List.copyOf(path);
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        /**
         * Before any load, get returns the default and set only stores the value, where NeoForge's
         * get and set throw while no config is loaded and set writes into that config.
         */
        @Override
        public T get() { return value; }

        public void set(T value) { this.value = value; }

        /** Writes the whole spec this value belongs to. */
        public void save() { if (spec != null) spec.save(); }

        /** The typed value for a parsed raw value, or null when it is missing or invalid. */
        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return raw != null && defaultValue != null && defaultValue.getClass().isInstance(raw) ? (T) raw : null;
        }

        /** Takes a parsed value; false when it had to be corrected to the default. */
        boolean accept(Object raw) {
            T v = convert(raw);
            value = v == null ? defaultValue : v;
            return v != null;
        }

        /** The value as it is written to the file. */
        Object raw() { return value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String[] comment, boolean defaultValue) { super(path, comment, defaultValue); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(List<String> path, String[] comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer convert(Object raw) {
            return raw instanceof Number n && n.doubleValue() == n.longValue() && n.longValue() >= min && n.longValue() <= max
                    ? (int) n.longValue() : null;
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        private final long min, max;

        LongValue(List<String> path, String[] comment, long defaultValue, long min, long max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Long convert(Object raw) {
            return raw instanceof Number n && n.doubleValue() == n.longValue() && n.longValue() >= min && n.longValue() <= max
                    ? n.longValue() : null;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min, max;

        DoubleValue(List<String> path, String[] comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Double convert(Object raw) {
            return raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max ? n.doubleValue() : null;
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(List<String> path, String[] comment, T defaultValue) {
            super(path, comment, defaultValue);
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        T convert(Object raw) {
            if (!(raw instanceof String s)) return null;
            for (T c : type.getEnumConstants()) if (c.name().equalsIgnoreCase(s)) return c;
            return null;
        }

        @Override
        Object raw() { return get().name(); }
    }

    /** The small part of TOML the config files use: [sections], key = value, strings, numbers, booleans, arrays. */
    static final class Toml {
        static Map<String, Object> parse(String text) {
            Map<String, Object> out = new LinkedHashMap<>();
            String prefix = "";
            StringBuilder pending = null;
            String pendingKey = null;
            for (String line : text.split("\n")) {
                String l = stripComment(line).trim();
                if (pending != null) {
                    pending.append(' ').append(l);
                    if (balanced(pending)) {
                        out.put(pendingKey, value(pending.toString()));
                        pending = null;
                    }
                    continue;
                }
                if (l.isEmpty()) continue;
                // A [[table]] header becomes a section named "[table]", since only the outer
                // bracket pair is stripped, where full TOML reads it as an array of tables.
                if (l.startsWith("[")) {
                    prefix = l.substring(1, l.lastIndexOf(']')).trim() + ".";
                    continue;
                }
                int eq = l.indexOf('=');
                if (eq < 0) continue;
                String key = prefix + unquote(l.substring(0, eq).trim());
                String v = l.substring(eq + 1).trim();
                if (v.startsWith("[") && !balanced(new StringBuilder(v))) {
                    pending = new StringBuilder(v);
                    pendingKey = key;
                } else {
                    out.put(key, value(v));
                }
            }
            return out;
        }

        private static String stripComment(String line) {
            boolean inString = false;
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '\\' && inString) i++;
                else if (c == '"') inString = !inString;
                else if (c == '#' && !inString) return line.substring(0, i);
            }
            return line;
        }

        private static boolean balanced(CharSequence s) {
            int depth = 0;
            boolean inString = false;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '\\' && inString) i++;
                else if (c == '"') inString = !inString;
                else if (!inString && c == '[') depth++;
                else if (!inString && c == ']') depth--;
            }
            return depth == 0;
        }

        private static String unquote(String s) {
            return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
        }

        private static Object value(String v) {
            v = v.trim();
            if (v.equals("true")) return Boolean.TRUE;
            if (v.equals("false")) return Boolean.FALSE;
            // A TOML """multi-line""" string is cut between its outermost quotes, so """abc""" on
            // one line reads as ""abc"" with the inner quote marks kept.
            if (v.startsWith("\"")) return unescape(v.substring(1, v.lastIndexOf('"')));
            if (v.startsWith("[")) {
                List<Object> list = new ArrayList<>();
                String body = v.substring(1, v.lastIndexOf(']'));
                StringBuilder item = new StringBuilder();
                boolean inString = false;
                for (int i = 0; i < body.length(); i++) {
                    char c = body.charAt(i);
                    if (c == '\\' && inString) { item.append(c).append(body.charAt(++i)); continue; }
                    if (c == '"') inString = !inString;
                    if (c == ',' && !inString) {
                        if (!item.toString().isBlank()) list.add(value(item.toString()));
                        item.setLength(0);
                    } else {
                        item.append(c);
                    }
                }
                if (!item.toString().isBlank()) list.add(value(item.toString()));
                return list;
            }
            String n = v.replace("_", "");
            try {
                return Long.parseLong(n);
            } catch (NumberFormatException e) {
                try {
                    return Double.parseDouble(n);
                } catch (NumberFormatException e2) {
                    // Text that parses as neither number falls back to itself, so a TOML literal
                    // string 'a' keeps its quotes and values such as 0x1F, inf or nan stay
                    // strings.
                    return v;
                }
            }
        }

        private static String unescape(String s) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '\\' && i + 1 < s.length()) {
                    char n = s.charAt(++i);
                    b.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
                } else {
                    b.append(c);
                }
            }
            return b.toString();
        }

        static String write(List<ConfigValue<?>> values) {
            Map<String, List<ConfigValue<?>>> bySection = new LinkedHashMap<>();
            bySection.put("", new ArrayList<>());
            for (ConfigValue<?> v : values) {
                String section = String.join(".", v.path.subList(0, v.path.size() - 1));
                bySection.computeIfAbsent(section, k -> new ArrayList<>()).add(v);
            }
            StringBuilder b = new StringBuilder();
            for (var e : bySection.entrySet()) {
                String indent = e.getKey().isEmpty() ? "" : "\t";
                if (!e.getKey().isEmpty()) b.append('[').append(e.getKey()).append("]\n");
                for (ConfigValue<?> v : e.getValue()) {
                    for (String c : v.comment) b.append(indent).append('#').append(c).append('\n');
                    b.append(indent).append(v.path.get(v.path.size() - 1)).append(" = ")
                            .append(literal(v.raw())).append("\n\n");
                }
            }
            return b.toString();
        }

        private static String literal(Object o) {
            if (o instanceof String s) return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            if (o instanceof List<?> list) {
                List<String> parts = new ArrayList<>();
                for (Object e : list) parts.add(literal(e));
                return "[" + String.join(", ", parts) + "]";
            }
            if (o instanceof Double d) return String.format(Locale.ROOT, "%s", d);
            return String.valueOf(o);
        }
    }
}
