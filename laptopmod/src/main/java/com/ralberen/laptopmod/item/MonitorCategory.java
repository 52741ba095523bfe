package com.ralberen.laptopmod.item;

/** Which set of monitor designs a panel uses. Each category runs the whole tier ladder. */
public enum MonitorCategory {
    /**
     * Declaration order is the ordinal that MonitorSpecs uses for array indexes and panel indexes.
     * Reordering these renumbers every panel.
     */
    SYSTEM("system"),
    OFFICE("office"),
    CODING("coding"),
    GAMING("gaming");

    /** Key used in monitor ids and tooltip keys. */
    public final String id;

    MonitorCategory(String id) {
        this.id = id;
    }
}
