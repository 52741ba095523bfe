package com.ralberen.laptopmod.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One catalogue part line: computer kind + part type + rarity tier, carrying the part's figures.
 *
 * <p>Each row of {@link PartCatalog#ROWS} sets whichever figures it needs; the rest read 0. Edits through
 * {@link #set} mutate {@link #values}; {@link #restoreAll} copies the shipped {@link #defaults} back.
 */
public final class PartSpec {
    public final String id;
    public final ComputerKind kind;
    public final PartType type;
    /** Rarity tier. */
    public final int tier;
    /** Position among the line's earlier parts of the same tier. */
    public final int step;
    /** Position within the whole line. */
    public final int index;
    /** Socket family for a {@code cpu}/{@code motherboard} gate ("" where the line carries none). */
    public final String socket;

    /** The figures a catalogue row may set; absent ones read 0. */
    public enum Figure {
        WATTS("watts"), HEAT("heat"), BOOT("boot"),
        P("p"), E("e"), THREADS("threads"), ITEMS("items"), VRAM("vram"),
        RATING("rating"), EFFICIENCY("efficiency"), KB("kb"), MHZ("mhz"), GEN("gen"), GEN_MIN("gmin"), GEN_MAX("gmax");

        public final String id;

        Figure(String id) {
            this.id = id;
        }

        static Figure byId(String id) {
            for (Figure f : values()) {
                if (f.id.equals(id)) {
                    return f;
                }
            }
            return null;
        }
    }

    /** Shipped default per figure — edits mutate {@link #values} only; {@code restoreAll} restores from here. */
    private final long[] defaults;
    private final long[] values;

    private PartSpec(String id, ComputerKind kind, PartType type, int tier, int step, int index, String socket) {
        this.id = id;
        this.socket = socket;
        this.kind = kind;
        this.type = type;
        this.tier = tier;
        this.step = step;
        this.index = index;
        this.defaults = new long[Figure.values().length];
        this.values = new long[Figure.values().length];
    }

    // ---- the catalogue: each shipped spec line's figures ----------------------------------------------------------

    private static final Map<String, PartSpec> BY_ID = new HashMap<>();
    // Per kind and type, every line of every tier in catalogue order.
    private static final Map<ComputerKind, Map<PartType, List<PartSpec>>> LINES = new EnumMap<>(ComputerKind.class);
    /** Every shipped line, in {@link PartCatalog#ROWS} order. */
    public static final List<PartSpec> ALL;

    static {
        // BY_ID and LINES are declared above this block, so they are already initialized when it
        // runs. Declaring them below it would leave them null here.
        List<PartSpec> all = new ArrayList<>();
        for (String line : PartCatalog.ROWS) {
            // Row layout is id;kind;type;tier;figures, plus an optional sixth socket field.
            // Figures are comma-separated name=value pairs.
            String[] f = line.split(";");
            if (f.length < 5 || f.length > 6) {
                throw new IllegalStateException("PartCatalog row: " + line);
            }
            // An unknown kind or type name makes valueOf throw, which fails class initialization.
            ComputerKind kind = ComputerKind.valueOf(f[1].toUpperCase(Locale.ROOT));
            PartType type = PartType.valueOf(f[2].toUpperCase(Locale.ROOT));
            int tier = Integer.parseInt(f[3]);
            // The step is the count of earlier lines at this tier.
            List<PartSpec> lineList = LINES.computeIfAbsent(kind, k -> new EnumMap<>(PartType.class))
                .computeIfAbsent(type, t -> new ArrayList<>());
            // The count is taken before this spec is added, so the first line at a tier gets step
            // 0. The index passed below is likewise the line's size before the add.
            int step = 0;
            for (PartSpec s : lineList) {
                if (s.tier == tier) {
                    step++;
                }
            }
            PartSpec spec = new PartSpec(f[0], kind, type, tier, step, lineList.size(), f.length > 5 ? f[5] : "");
            // A pair without "=" throws when kv[1] is read.
            for (String pair : f[4].split(",")) {
                String[] kv = pair.split("=");
                Figure fig = Figure.byId(kv[0]);
                if (fig == null) {
                    throw new IllegalStateException("PartCatalog " + f[0] + ": unknown figure " + kv[0]);
                }
                double x = Double.parseDouble(kv[1]);
                // Other figures round to the nearest whole, so 2.5 becomes 3. For boot, 1.25 is
                // stored as 125 and boot() gives back 1.25.
                spec.defaults[fig.ordinal()] = fig == Figure.BOOT ? Math.round(x * 100) : Math.round(x); // boot = seconds (×100)
            }
            // values starts as a copy, so later edits never touch defaults.
            System.arraycopy(spec.defaults, 0, spec.values, 0, spec.values.length);
            // A duplicate id anywhere in the catalogue, even across kinds or types, aborts
            // loading.
            if (BY_ID.put(spec.id, spec) != null) {
                throw new IllegalStateException("PartCatalog: " + spec.id + " twice");
            }
            lineList.add(spec);
            all.add(spec);
        }
        ALL = Collections.unmodifiableList(all);
    }

    /**
     * Returns null for an id that is not in the catalogue.
     */
    public static PartSpec byId(String id) {
        return BY_ID.get(id);
    }

    /** Every shipped spec line of a type, any rarity tier — in {@link PartCatalog#ROWS} order. */
    public static List<PartSpec> line(ComputerKind kind, PartType type) {
        // An unknown kind or type gives an empty immutable list rather than null.
        return LINES.getOrDefault(kind, Map.of()).getOrDefault(type, List.of());
    }

    /** Spec lines at ONE rarity tier, in order. */
    public static List<PartSpec> tier(ComputerKind kind, PartType type, int tier) {
        // A fresh list is built on every call, so callers may modify it.
        List<PartSpec> out = new java.util.ArrayList<>();
        for (PartSpec s : line(kind, type)) {
            if (s.tier == tier) {
                out.add(s);
            }
        }
        return out;
    }

    public long get(Figure f) {
        return values[f.ordinal()];
    }

    private int i(Figure f) {
        // The value is capped at Integer.MAX_VALUE instead of wrapping. kilobytes() reads the long
        // directly and is not capped.
        return (int) Math.min(Integer.MAX_VALUE, values[f.ordinal()]);
    }

    public int watts() {
        return i(Figure.WATTS);
    }

    public int heat() {
        return i(Figure.HEAT);
    }

    /** Boot time in seconds. */
    public double boot() {
        return values[Figure.BOOT.ordinal()] / 100.0;
    }

    // CPU — performance and efficiency cores.
    public int performanceCores() {
        return i(Figure.P);
    }

    public int efficiencyCores() {
        return i(Figure.E);
    }

    public int threads() {
        return i(Figure.THREADS);
    }

    public int items() {
        return i(Figure.ITEMS);
    }

    public int vram() {
        return i(Figure.VRAM);
    }

    public int rating() {
        return i(Figure.RATING);
    }

    public int efficiency() {
        return i(Figure.EFFICIENCY);
    }

    // Storage — capacity in kilobytes.
    public long kilobytes() {
        return values[Figure.KB.ordinal()];
    }

    public int mhz() {
        return i(Figure.MHZ);
    }

    public int generation() {
        return i(Figure.GEN);
    }

    // Motherboard — the range of CPU generations it takes.
    public int genMin() {
        return i(Figure.GEN_MIN);
    }

    public int genMax() {
        return i(Figure.GEN_MAX);
    }

    /** Whether {@code cpu} fits this motherboard: same platform, and a generation inside the board's fitted range. */
    public boolean takesCpu(PartSpec cpu) {
        // Both bounds are inclusive and both figures default to 0, so a board row that sets no
        // gmin or gmax takes only generation-0 CPUs.
        return type == PartType.MOTHERBOARD && cpu.type == PartType.CPU && cpu.kind == kind
            && cpu.generation() >= genMin() && cpu.generation() <= genMax();
    }

    /** A CPU generation in its platform's own numbering: "gen 6" (consumer), "Xeon Scalable gen 2", "Core Ultra 2". */
    public static String genLabel(ComputerKind kind, int gen) {
        if (kind == ComputerKind.SERVER) {
            return "Xeon Scalable gen " + gen;
        }
        return gen == 15 ? "Core Ultra 2" : "gen " + gen;
    }

    // ---- edits ----------------------------------------------------------------------------------------------------------

    /** Edit one figure; {@code false} for an unknown figure or a negative value. */
    public boolean set(String figure, double value) {
        Figure f = Figure.byId(figure);
        // NaN passes the negative test, and Math.round then stores it as 0.
        if (f == null || value < 0) {
            return false;
        }
        // Only values changes, so defaults keep the shipped figure for restoreAll.
        values[f.ordinal()] = f == Figure.BOOT ? Math.round(value * 100) : Math.round(value);
        return true;
    }

    /** Drop every spec edit, line by line (the shipped defaults are never mutated). */
    public static void restoreAll() {
        for (PartSpec s : ALL) {
            System.arraycopy(s.defaults, 0, s.values, 0, s.values.length);
        }
    }
}
