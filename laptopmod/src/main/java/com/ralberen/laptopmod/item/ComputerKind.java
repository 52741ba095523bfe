package com.ralberen.laptopmod.item;

/** Computer families. */
public enum ComputerKind {
    /**
     * An empty prefix means laptop part ids start directly with the type id.
     */
    LAPTOP("laptop", ""),
    DESKTOP("desktop", "desktop_"),
    SERVER("server", "server_");

    public final String id;
    private final String prefix;

    ComputerKind(String id, String prefix) {
        this.id = id;
        this.prefix = prefix;
    }

    /** Shell-body variants: laptops keep one shell, desktops/servers four. */
    public int styles() {
        return this == LAPTOP ? 1 : 4;
    }

    // --- item / block identity: <family>_t<tier>[_v<n>] ---

    public String computerId(int tier, int style) {
        // Style 0 has no suffix. Later styles are numbered from 2, e.g. DESKTOP computerId(2, 1)
        // -> "desktop_t2_v2".
        return style == 0 ? id + "_t" + tier : id + "_t" + tier + "_v" + (style + 1);
    }

    public String computerId(int tier) {
        return computerId(tier, 0);
    }

    // --- part identity: <prefix><type>_t<tier>[_v<n>], monitors monitor_t<tier> ---

    public static String partId(ComputerKind kind, PartType type, int tier) {
        return partId(kind, type, tier, 0);
    }

    public static String partId(ComputerKind kind, PartType type, int tier, int step) {
        if (type == PartType.MONITOR) {
            // Monitors are shared by all families, so kind and step are ignored.
            return "monitor_t" + tier;
        }
        String base = kind.prefix + type.id + "_t" + tier;
        // Step works like style: step 1 adds "_v2".
        return step == 0 ? base : base + "_v" + (step + 1);
    }

    // --- per-tier material components this computer is built from (item id = <family>_<stem>_t<#>) ---

    public String[] tierComponents() {
        // A new array is built on every call, so callers may change the result.
        return switch (this) {
            case LAPTOP -> new String[]{
                    "circuit_board", "processor_die", "performance_core", "efficiency_core",
                    "gpu_die", "vram_chip", "memory_chip", "battery_cell", "display_panel"};
            case DESKTOP -> new String[]{
                    "circuit_board", "processor_die", "performance_core", "efficiency_core",
                    "gpu_die", "vram_chip", "memory_chip", "transformer"};
            case SERVER -> new String[]{  // no efficiency cores
                    "circuit_board", "processor_die", "performance_core",
                    "gpu_die", "vram_chip", "memory_chip", "transformer"};
        };
    }

    /**
     * e.g. LAPTOP componentId("circuit_board", 3) -> "laptop_circuit_board_t3".
     */
    public String componentId(String stem, int tier) { return id + "_" + stem + "_t" + tier; }

    // --- the power part: laptops carry a battery, desktops and servers a PSU ---

    public PartType powerType() {
        return this == LAPTOP ? PartType.BATTERY : PartType.PSU;
    }

    /** Whether parts of this type are made per computer family for this kind. */
    public boolean hasOwnPart(PartType type) {
        return switch (type) {
            // These types are shared between families and have no per-family items.
            case MONITOR, STORAGE, RAM, COOLER -> false;
            case SCREEN, BATTERY -> this == LAPTOP;
            case PSU -> this != LAPTOP;
            // Every other part type is made per family.
            default -> true;
        };
    }
}
