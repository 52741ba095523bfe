// Stand-in for Minecraft's TranslatableContents (net.minecraft.network.chat.contents): a key and arguments rendered through Language (%s, %d, %n$s, %%).
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

/**
 * Renders the format on every visit, whereas Minecraft caches it per language and shows the raw
 * format when a placeholder is bad or out of range; here such a placeholder's '%' is copied as
 * text and parsing goes on, and %d is taken like %s.
 */
public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        String format = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        int next = 0;
        int i = 0;
        StringBuilder text = new StringBuilder();
        while (i < format.length()) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) { text.append(c); i++; continue; }
            char n = format.charAt(i + 1);
            if (n == '%') { text.append('%'); i += 2; continue; }
            int index = -1;
            int end = -1;
            if (n == 's' || n == 'd') { index = next++; end = i + 2; }
            else {
                int j = i + 1;
                while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
                if (j > i + 1 && j + 1 < format.length() && format.charAt(j) == '$'
                        && (format.charAt(j + 1) == 's' || format.charAt(j + 1) == 'd')) {
                    index = Integer.parseInt(format.substring(i + 1, j)) - 1;
                    end = j + 2;
                }
            }
            if (index < 0 || index >= args.length) { text.append(c); i++; continue; }
            Object arg = args[index];
            if (arg instanceof Component comp) {
                if (!text.isEmpty()) {
                    Optional<T> r = consumer.accept(style, text.toString());
                    if (r.isPresent()) return r;
                    text.setLength(0);
                }
                Optional<T> r = comp.visit(consumer, style);
                if (r.isPresent()) return r;
            } else {
                text.append(String.valueOf(arg));
            }
            i = end;
        }
        return text.isEmpty() ? Optional.empty() : consumer.accept(style, text.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback)
                && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }

    @Override
    public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
