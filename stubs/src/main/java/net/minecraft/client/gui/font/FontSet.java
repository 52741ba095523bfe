// Stand-in for Minecraft's FontSet (net.minecraft.client.gui.font): the glyph set of one font id; the headless font is fixed width.
package net.minecraft.client.gui.font;

public class FontSet {
}
