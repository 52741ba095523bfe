// Stand-in for NeoForge's Dist (net.neoforged.api.distmarker): the physical side a class is meant for.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
