/*
 * Wires up the mod's client side at startup through handlers that each run once when NeoForge
 * fires their mod-bus event, keeping no state. It pairs every menu type with the screen that draws
 * it, registers the standalone laptop models and the laptop block entity renderer, and routes
 * laptop items to the laptop item renderer. The cable steps work as a pair: cable block models are
 * wrapped in CableCoverModel, which rewrites cover tint indices, and CableCoverModel::color is
 * registered to turn those indices back into the covering block's colors.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.block.CableBlock;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModElectronics;
import com.ralberen.laptopmod.registry.ModItems;
import com.ralberen.laptopmod.registry.ModMenus;
import com.ralberen.laptopmod.registry.ModProgramming;

import java.util.List;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.Item;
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
 * Dist.CLIENT keeps this class from being loaded on a dedicated server, where the screen and
 * renderer classes it names do not exist.
 */
@EventBusSubscriber(modid = "laptopmod", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {

    /**
     * Holds only static event handlers, so it is never instantiated.
     */
    private ClientSetup() {}

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Menu types come from three registries (ModMenus, ModElectronics, ModProgramming); each
        // one gets a factory that builds its screen from the opened menu, the player inventory and
        // the title.
        event.register(ModMenus.LAPTOP.get(), (menu, inv, title) -> new LaptopScreen(menu, inv, title));
        event.register(ModMenus.TERMINAL.get(), (menu, inv, title) -> new TerminalScreen(menu, inv, title));
        event.register(ModMenus.SERVER_POOL.get(), (menu, inv, title) -> new ServerPoolScreen(menu, inv, title));
        event.register(ModMenus.VILLAGER_MARKET.get(), (menu, inv, title) -> new VillagerMarketScreen(menu, inv, title));
        event.register(ModMenus.ATM.get(), (menu, inv, title) -> new AtmScreen(menu, inv, title));
        event.register(ModElectronics.WORKBENCH_MENU.get(), (menu, inv, title) -> new WorkbenchScreen(menu, inv, title));
        event.register(ModElectronics.SIGNAL_SOURCE_MENU.get(), (menu, inv, title) -> new SignalSourceScreen(menu, inv, title));
        event.register(ModElectronics.OSCILLOSCOPE_MENU.get(), (menu, inv, title) -> new OscilloscopeScreen(menu, inv, title));
        event.register(ModElectronics.MACHINE_MENU.get(), (menu, inv, title) -> new MachineScreen(menu, inv, title));
        event.register(ModProgramming.ROBOT_MENU.get(), (menu, inv, title) -> new RobotScreen(menu, inv, title));
    }

    // Laptop base and lid models, loaded standalone for the laptop renderers.
    @SubscribeEvent
    public static void registerModels(ModelEvent.RegisterAdditional event) {
        // Additional models are baked even though no block state points at them, so the laptop
        // renderers can fetch them by location.
        event.register(LaptopModels.BASE);
        event.register(LaptopModels.LID);
    }

    // Wrap every cable blockstate model so face covers and plugs are drawn.
    @SubscribeEvent
    public static void wrapCableModels(ModelEvent.ModifyBakingResult event) {
        // Both registry entries are cast to CableBlock, and every possible state is visited,
        // because each state bakes to its own model location.
        for (CableBlock cable : List.of((CableBlock) ModBlocks.CABLE.get(), (CableBlock) ModElectronics.HEAVY_CABLE.get()))
            for (BlockState state : cable.getStateDefinition().getPossibleStates()) {
                ModelResourceLocation location = BlockModelShaper.stateToModelLocation(state);
                BakedModel model = event.getModels().get(location);
                // States with no baked model are skipped, and an existing CableCoverModel is not
                // wrapped a second time.
                if (model != null && !(model instanceof CableCoverModel))
                    event.getModels().put(location, new CableCoverModel(model));
            }
    }

    @SubscribeEvent
    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
        // One color function serves both cable blocks; it returns -1 (no tint) for indices below
        // 1000 or without a level and position, so only rewritten cover quads pick up a color.
        event.register(CableCoverModel::color, ModBlocks.CABLE.get(), ModElectronics.HEAVY_CABLE.get());
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.LAPTOP.get(), LaptopRenderer::new);
    }

    @SubscribeEvent
    public static void registerItemExtensions(RegisterClientExtensionsEvent event) {
        // Laptop items of every tier, and the device laptop, render through the
        // laptop item renderer.
        IClientItemExtensions laptop = new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return LaptopItemRenderer.get();
            }
        };
        // Six slots hold the five laptop tiers plus the device laptop; i runs 1..5 and fills
        // indices 0..4 from the LAPTOP row of COMPUTERS, which therefore needs at least five
        // entries.
        Item[] computers = new Item[6];
        for (int i = 1; i <= 5; i++)
            computers[i - 1] = ModItems.COMPUTERS[ComputerKind.LAPTOP.ordinal()][i - 1].get();
        computers[computers.length - 1] = ModItems.DEVICE_LAPTOP.get();
        // One shared extensions instance is registered for all six items.
        event.registerItem(laptop, computers);
    }
}
