/*
 * Registers five menu types in the "laptopmod" namespace, each built by IMenuTypeExtension.create
 * from a menu constructor reference. Menus made this way are rebuilt on the client from the extra
 * data the server sends when it opens them. Each field is a Supplier that yields the menu type
 * only after registration has run.
 */
package com.ralberen.laptopmod.registry;

import com.ralberen.laptopmod.menu.AtmMenu;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.menu.ServerPoolMenu;
import com.ralberen.laptopmod.menu.TerminalMenu;
import com.ralberen.laptopmod.menu.VillagerMarketMenu;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {

    /**
     * Every menu below registers through this one register, so the names must stay distinct within
     * the namespace.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "laptopmod");

    public static final Supplier<MenuType<LaptopMenu>> LAPTOP =
            MENUS.register("laptop", () -> IMenuTypeExtension.create(LaptopMenu::new));

    public static final Supplier<MenuType<TerminalMenu>> TERMINAL =
            MENUS.register("terminal", () -> IMenuTypeExtension.create(TerminalMenu::new));

    public static final Supplier<MenuType<ServerPoolMenu>> SERVER_POOL =
            MENUS.register("server_pool", () -> IMenuTypeExtension.create(ServerPoolMenu::new));

    public static final Supplier<MenuType<VillagerMarketMenu>> VILLAGER_MARKET =
            MENUS.register("villager_market", () -> IMenuTypeExtension.create(VillagerMarketMenu::new));

    public static final Supplier<MenuType<AtmMenu>> ATM =
            MENUS.register("atm", () -> IMenuTypeExtension.create(AtmMenu::new));

    /**
     * Private because the class only holds static registrations.
     */
    private ModMenus() {
    }
}
