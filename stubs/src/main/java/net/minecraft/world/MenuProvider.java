// Stand-in for Minecraft's MenuProvider (net.minecraft.world): names and creates a server-side menu.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();

    default boolean shouldTriggerClientSideContainerClosingOnOpen() {
        return true;
    }
}
