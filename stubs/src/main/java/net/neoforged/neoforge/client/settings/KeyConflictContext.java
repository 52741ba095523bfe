// Stand-in for NeoForge's KeyConflictContext: the standard key contexts (anywhere, in a GUI, in game).
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL, GUI, IN_GAME;
}
