// Stand-in for NeoForge's KeyConflictContext: the standard key contexts (anywhere, in a GUI, in game).
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL, GUI, IN_GAME;

    @Override
    public boolean isActive() {
        Minecraft mc = Minecraft.getInstance();
        return switch (this) {
            case UNIVERSAL -> true;
            case GUI -> mc != null && mc.screen != null;
            case IN_GAME -> mc == null || mc.screen == null;
        };
    }

    @Override
    public boolean conflicts(IKeyConflictContext other) {
        return this == UNIVERSAL || other == UNIVERSAL || this == other;
    }
}
