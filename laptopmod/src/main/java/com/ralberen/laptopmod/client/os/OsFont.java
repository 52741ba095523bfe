package com.ralberen.laptopmod.client.os;

import com.ralberen.laptopmod.LaptopMod;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.resources.ResourceLocation;

/**
 * The laptop desktop's font: the game's font with the default font id redirected to
 * {@code laptopmod:os}.
 */
public final class OsFont {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("laptopmod", "os");

    private static Font font;

    /** The desktop font, falling back to the game's font if the reflective lookup fails. */
    public static Font get() {
        // The first result is cached, fallback included, so the reflective lookup runs only once.
        if (font != null) return font;
        Font vanilla = Minecraft.getInstance().font;
        try {
            // Reads Font's private fonts field; if it is missing or inaccessible, the catch below
            // uses the game's font.
            var field = Font.class.getDeclaredField("fonts");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            var sets = (Function<ResourceLocation, FontSet>) field.get(vanilla);
            // Only the default font id is redirected; every other id passes through unchanged.
            font = new Font(id -> sets.apply(id.equals(Minecraft.DEFAULT_FONT) ? ID : id), false);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LaptopMod.LOGGER.warn("Desktop font unavailable, using the game's font", e);
            font = vanilla;
        }
        return font;
    }

    private OsFont() {}
}
