/*
 * Runs on the mod event bus on the client only, registering screens for four menus, the two laptop
 * part models, a CableCoverModel around every cable state's baked model, the cable's block colour
 * handler, the laptop block entity renderer and the laptop item renderer. wrapCableModels and
 * registerBlockColors work as a pair: the wrapper writes encoded tint indices into cover quads,
 * and the colour handler decodes them.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.menu.ServerPoolMenu;
import com.ralberen.laptopmod.menu.TerminalMenu;
import com.ralberen.laptopmod.menu.VillagerMarketMenu;
import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModItems;
import com.ralberen.laptopmod.registry.ModMenus;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client-only mod-bus wiring: menu screens, additional models, the cable cover model
 * wrapper and its block colours, the laptop renderer and the laptop item renderer.
 */
@EventBusSubscriber(modid = "laptopmod", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {
    private ClientSetup() {}

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // The explicit casts fix the generic constructor type so each method reference resolves to
        // its screen's constructor.
        event.register(ModMenus.LAPTOP.get(),
                (MenuScreens.ScreenConstructor<LaptopMenu, LaptopScreen>) LaptopScreen::new);
        event.register(ModMenus.TERMINAL.get(),
                (MenuScreens.ScreenConstructor<TerminalMenu, TerminalScreen>) TerminalScreen::new);
        event.register(ModMenus.SERVER_POOL.get(),
                (MenuScreens.ScreenConstructor<ServerPoolMenu, ServerPoolScreen>) ServerPoolScreen::new);
        event.register(ModMenus.VILLAGER_MARKET.get(),
                (MenuScreens.ScreenConstructor<VillagerMarketMenu, VillagerMarketScreen>) VillagerMarketScreen::new);
    }

    @SubscribeEvent
    public static void registerModels(ModelEvent.RegisterAdditional event) {
        // Registered as extra models so they are baked and can be fetched by location even though
        // no block state refers to them.
        event.register(LaptopModels.BASE);
        event.register(LaptopModels.LID);
    }

    @SubscribeEvent
    public static void wrapCableModels(ModelEvent.ModifyBakingResult event) {
        // Each cable state maps to its own model location, so all of them are visited.
        for (BlockState state : ModBlocks.CABLE.get().getStateDefinition().getPossibleStates()) {
            ModelResourceLocation location = BlockModelShaper.stateToModelLocation(state);
            BakedModel model = event.getModels().get(location);
            // Null means nothing was baked at that location. The instanceof check stops a model
            // that is already wrapped from being wrapped a second time.
            if (model != null && !(model instanceof CableCoverModel)) {
                event.getModels().put(location, new CableCoverModel(model));
            }
        }
    }

    @SubscribeEvent
    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
        // Resolves the tint indices that CableCoverModel puts on cover quads into the cover
        // block's colour.
        event.register(CableCoverModel::color, ModBlocks.CABLE.get());
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.LAPTOP.get(), LaptopRenderer::new);
    }

    @SubscribeEvent
    public static void registerItemExtensions(RegisterClientExtensionsEvent event) {
        IClientItemExtensions laptop = new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return LaptopItemRenderer.get();
            }
        };
        // Six slots: the five laptop tiers and the device laptop.
        net.minecraft.world.item.Item[] items = new net.minecraft.world.item.Item[6];
        for (int tier = 1; tier <= 5; tier++) {
            // COMPUTERS is indexed by kind ordinal and then tier − 1, so tiers 1–5 fill slots 0–4.
            items[tier - 1] = ModItems.COMPUTERS[ComputerKind.LAPTOP.ordinal()][tier - 1].get();
        }
        items[items.length - 1] = ModItems.DEVICE_LAPTOP.get();
        // All six items share the one extension instance and so the same item renderer.
        event.registerItem(laptop, items);
    }
}
