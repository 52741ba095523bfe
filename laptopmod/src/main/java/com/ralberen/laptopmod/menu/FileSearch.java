package com.ralberen.laptopmod.menu;

import java.util.Locale;

/**
 * The file manager's filters — a word on the name or the id, or <code>&gt;N</code>/<code>&lt;N</code>
 * on the count in code view, all-ANDed.
 *
 * <p>A blank query splits to <code>[""]</code>, which every string contains, so blank matches
 * everything.
 */
public final class FileSearch {
    public static final int MAX_LENGTH = 64;

    private FileSearch() {}

    /** Trimmed, lowercased and capped at {@link #MAX_LENGTH}; null becomes empty. */
    public static String normalize(String text) {
        String q = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        // A 100-character query keeps its first 64.
        return q.length() > MAX_LENGTH ? q.substring(0, MAX_LENGTH) : q;
    }

    /** Splits on whitespace; blank gives [""], which matches everything. */
    public static String[] tokens(String query) {
        // The query is expected trimmed by normalize; an untrimmed " a" would split to ["", "a"].
        return query.split("\\s+");
    }

    /** Lowercase throughout; {@code count} is what {@code >}/{@code <} compare against. */
    public static boolean matches(String name, String id, int count, String[] tokens, boolean coding) {
        for (String t : tokens) {
            // Needs a character after the sign, so a lone ">" is matched as text; the sign only
            // works in code view.
            if (coding && t.length() > 1 && (t.charAt(0) == '>' || t.charAt(0) == '<')) {
                try {
                    int n = Integer.parseInt(t.substring(1));
                    // Strict comparison: ">5" rejects a count of exactly 5.
                    if (t.charAt(0) == '>' ? count > n : count < n) continue;
                    return false;
                } catch (NumberFormatException ignored) {
                    // not a number: fall through to a plain text match
                }
            }
            if (!name.contains(t) && !id.contains(t)) return false;
        }
        return true;
    }
}
