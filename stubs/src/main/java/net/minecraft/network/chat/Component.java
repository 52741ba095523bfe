// Stand-in for Minecraft's Component (net.minecraft.network.chat): a literal or translatable text node with style and siblings; getString() renders it, Serializer does JSON.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public interface Component extends FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    /** Own content first, then each sibling, with styles inherited down the tree. */
    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> r = getContents().visit(consumer, style);
        if (r.isPresent()) return r;
        for (Component sibling : getSiblings()) {
            r = sibling.visit(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    /** Same content, style and siblings, in a new mutable node. */
    default MutableComponent copy() {
        MutableComponent c = MutableComponent.create(getContents()).setStyle(getStyle());
        c.getSiblings().addAll(getSiblings());
        return c;
    }

    /** The styled characters, for the font. */
    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.of(this); }

    static MutableComponent literal(String text) { return MutableComponent.create(new PlainTextContents(text)); }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }

    /** JSON form: {"text"|"translate","with","fallback", style keys, "extra"}. */
    class Serializer {
        private Serializer() {}

        public static String toJson(Component c, HolderLookup.Provider registries) { return toTree(c).toString(); }

        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            if (json == null) return null;
            return fromTree(JsonParser.parseString(json));
        }

        static JsonElement toTree(Component c) {
            JsonObject o = new JsonObject();
            if (c.getContents() instanceof TranslatableContents t) {
                o.addProperty("translate", t.getKey());
                if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
                if (t.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : t.getArgs()) {
                        if (a instanceof Component ac) with.add(toTree(ac));
                        else if (a instanceof Number n) with.add(n);
                        else if (a instanceof Boolean b) with.add(b);
                        else with.add(String.valueOf(a));
                    }
                    o.add("with", with);
                }
            } else if (c.getContents() instanceof PlainTextContents p) {
                o.addProperty("text", p.text());
            } else {
                o.addProperty("text", "");
            }
            // Only color and bold get written; Minecraft also writes the other style keys, such as
            // italic, font, insertion, click and hover events.
            Style s = c.getStyle();
            if (s.getColor() != null) o.addProperty("color", s.getColor().serialize());
            if (s.boldRaw() != null) o.addProperty("bold", s.boldRaw());
            if (!c.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sib : c.getSiblings()) extra.add(toTree(sib));
                o.add("extra", extra);
            }
            return o;
        }

        static MutableComponent fromTree(JsonElement e) {
            if (e == null || e.isJsonNull()) return null;
            if (e.isJsonPrimitive()) return literal(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent first = null;
                for (JsonElement part : e.getAsJsonArray()) {
                    MutableComponent c = fromTree(part);
                    if (first == null) first = c;
                    else first.append(c);
                }
                return first;
            }
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                List<Object> args = new ArrayList<>();
                if (o.has("with")) for (JsonElement a : o.getAsJsonArray("with")) args.add(arg(a));
                String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
                c = MutableComponent.create(new TranslatableContents(o.get("translate").getAsString(), fallback,
                        args.toArray()));
            } else {
                // Any object without "translate" becomes a literal, so keybind, score, selector
                // and NBT objects load as plain text; Minecraft keeps those contents.
                c = literal(o.has("text") ? o.get("text").getAsString() : "");
            }
            Style s = Style.EMPTY;
            if (o.has("color")) s = s.withColor(TextColor.parseColor(o.get("color").getAsString()));
            if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
            c.setStyle(s);
            if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) c.append(fromTree(x));
            return c;
        }

        private static Object arg(JsonElement a) {
            if (!a.isJsonPrimitive()) return fromTree(a);
            JsonPrimitive p = a.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) {
                String n = p.getAsString();
                try { return Integer.parseInt(n); } catch (NumberFormatException ignored) { }
                try { return Long.parseLong(n); } catch (NumberFormatException ignored) { }
                return p.getAsDouble();
            }
            return p.getAsString();
        }
    }
}
