// Stand-in for Minecraft's MenuScreens (net.minecraft.client.gui.screens): the screen factory per menu type, and opening a menu's screen.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {
    }

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.putIfAbsent(type, factory) != null)
            throw new IllegalStateException("Duplicate attempt to register a screen for the menu type " + type);
    }

    public static ScreenConstructor<?, ?> getConstructor(MenuType<?> type) {
        return SCREENS.get(type);
    }

    /**
     * Host side (called by ServerPlayer.openMenu): makes the client menu from the extra data, makes it the
     * player's open menu and shows the screen registered for the type. Returns the client menu, or null when
     * no screen is registered for the type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static AbstractContainerMenu openScreen(MenuType<?> type, Minecraft mc, int containerId, Component title,
            RegistryFriendlyByteBuf extraData) {
        ScreenConstructor factory = SCREENS.get(type);
        if (factory == null) return null;
        Inventory inv = mc.player.getInventory();
        AbstractContainerMenu menu = type.create(containerId, inv, extraData);
        mc.player.containerMenu = menu;
        mc.setScreen(factory.create(menu, inv, title));
        return menu;
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);
    }
}
