/*
 * Lists the part categories, each with a lowercase id. PartItem switches on these to build its
 * tooltip.
 */
package com.ralberen.laptopmod.item;

public enum PartType {
    MOTHERBOARD("motherboard"),
    CPU("cpu"),
    GPU("gpu"),
    SCREEN("screen"),
    BATTERY("battery"),
    PSU("psu"),
    COOLER("cooler"),
    RAM("ram"),
    STORAGE("storage"),
    MONITOR("monitor");

    public final String id;

    PartType(String id) {
        this.id = id;
    }
}
