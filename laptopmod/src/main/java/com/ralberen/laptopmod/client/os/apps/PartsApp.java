/*
 * Shows the laptop's parts panel: init sets menu.showParts and removed clears it, so the flag
 * stays on from init until removal, and render passes drawing to PartsPanel at the shell's
 * top-left corner.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.PartsPanel;
import com.ralberen.laptopmod.client.os.OsApp;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Parts and their status, drawn by PartsPanel. */
public class PartsApp extends OsApp {
    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.parts");
    }

    @Override
    public void init() {
        menu.showParts = true;
    }

    @Override
    public void removed() {
        menu.showParts = false;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        PartsPanel.render(g, menu, shell.left(), shell.top(), 16, 122);
    }
}
