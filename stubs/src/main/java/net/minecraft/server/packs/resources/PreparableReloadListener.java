// Stand-in for Minecraft's PreparableReloadListener: something that reloads from the data files when the server (re)loads data.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Host side: prepares and applies at once on the calling thread. */
    void reload(ResourceManager manager);
}
