package com.ralberen.laptopmod.item;

/** The two cooler families; each comes in VARIANTS item variants. */
public enum CoolerType {
    FAN("fan_cooler"),
    LIQUID("liquid_cooler");

    public static final int VARIANTS = 20;

    public final String id;

    CoolerType(String id) {
        this.id = id;
    }

    public String itemId(int variant) {
        // Variant is 0-based but ids are 1-based, e.g. 0 -> "fan_cooler_01", 19 ->
        // "fan_cooler_20".
        return String.format("%s_%02d", id, variant + 1);
    }
}
