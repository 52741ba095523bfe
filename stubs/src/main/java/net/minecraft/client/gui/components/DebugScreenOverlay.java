// Stand-in for Minecraft's DebugScreenOverlay (net.minecraft.client.gui.components): whether the F3 screen shows (never: no F3 key headless).
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {

    public boolean showDebugScreen() {
        return false;
    }

}
