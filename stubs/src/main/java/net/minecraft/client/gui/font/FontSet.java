// Stand-in for Minecraft's FontSet (net.minecraft.client.gui.font): the glyph set of one font id; the headless font is fixed width.
package net.minecraft.client.gui.font;

import net.minecraft.resources.ResourceLocation;

public class FontSet {
    private final ResourceLocation name;

    public FontSet(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation name() {
        return name;
    }
}
