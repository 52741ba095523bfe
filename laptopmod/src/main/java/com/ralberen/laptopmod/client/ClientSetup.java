/*
 * Registers the client-side pieces of the mod as NeoForge mod-bus events fire: a screen for each
 * menu type, key mappings, two HUD layers, extra models to bake, wrappers around baked cable and
 * laptop models, the cable tint, block entity renderers and item render extensions. Every handler
 * is static and keeps no state of its own. Each one runs when its event fires. The two
 * ModifyBakingResult handlers rewrite entries in the baked model map after models are baked.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.block.CableBlock;
import com.ralberen.laptopmod.block.LaptopBlock;
import com.ralberen.laptopmod.client.assembly.AssemblyRenderer;
import com.ralberen.laptopmod.client.assembly.HideableModel;
import com.ralberen.laptopmod.electronics.MachineMenu;
import com.ralberen.laptopmod.electronics.OscilloscopeMenu;
import com.ralberen.laptopmod.electronics.SignalSourceMenu;
import com.ralberen.laptopmod.electronics.WorkbenchMenu;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.mcu.RobotMenu;
import com.ralberen.laptopmod.menu.AtmMenu;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.menu.ServerPoolMenu;
import com.ralberen.laptopmod.menu.TerminalMenu;
import com.ralberen.laptopmod.menu.VillagerMarketMenu;
import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModElectronics;
import com.ralberen.laptopmod.registry.ModExchange;
import com.ralberen.laptopmod.registry.ModGadgets;
import com.ralberen.laptopmod.registry.ModItems;
import com.ralberen.laptopmod.registry.ModMenus;
import com.ralberen.laptopmod.registry.ModProgramming;

import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * This is a client-only subscription on the mod event bus, so a dedicated server never runs these
 * handlers.
 */
@EventBusSubscriber(modid = "laptopmod", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {

    /**
     * Pairs each menu type with the screen constructor the client uses when that menu opens.
     */
    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.LAPTOP.get(), (LaptopMenu menu,
                Inventory inv, Component title) ->
                new LaptopScreen(menu, inv, title));
        event.register(ModMenus.TERMINAL.get(), (TerminalMenu menu,
                Inventory inv, Component title) ->
                new TerminalScreen(menu, inv, title));
        event.register(ModMenus.SERVER_POOL.get(), (ServerPoolMenu menu,
                Inventory inv, Component title) ->
                new ServerPoolScreen(menu, inv, title));
        event.register(ModMenus.VILLAGER_MARKET.get(), (VillagerMarketMenu menu,
                Inventory inv, Component title) ->
                new VillagerMarketScreen(menu, inv, title));
        event.register(ModMenus.ATM.get(), (AtmMenu menu,
                Inventory inv, Component title) ->
                new AtmScreen(menu, inv, title));
        event.register(ModElectronics.WORKBENCH_MENU.get(), (WorkbenchMenu menu,
                Inventory inv, Component title) ->
                new WorkbenchScreen(menu, inv, title));
        event.register(ModElectronics.SIGNAL_SOURCE_MENU.get(), (SignalSourceMenu menu,
                Inventory inv, Component title) ->
                new SignalSourceScreen(menu, inv, title));
        event.register(ModElectronics.OSCILLOSCOPE_MENU.get(), (OscilloscopeMenu menu,
                Inventory inv, Component title) ->
                new OscilloscopeScreen(menu, inv, title));
        event.register(ModElectronics.MACHINE_MENU.get(), (MachineMenu menu,
                Inventory inv, Component title) ->
                new MachineScreen(menu, inv, title));
        event.register(ModProgramming.ROBOT_MENU.get(), (RobotMenu menu,
                Inventory inv, Component title) ->
                new RobotScreen(menu, inv, title));
    }

    /**
     * A key mapping must be registered here to appear in the controls list.
     */
    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(Keys.OPEN_LAPTOP);
        event.register(Keys.REMOTE_ACCESS);
        event.register(Keys.NOTIFICATIONS);
        event.register(Keys.TOGGLE_HUD);
    }

    /**
     * Each registerAboveAll places its layer above everything registered so far, so the watch
     * layer draws over the notice banners.
     */
    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(
                ResourceLocation.fromNamespaceAndPath(
                        "laptopmod", "notices"), NoticeHud::render);
        event.registerAboveAll(
                ResourceLocation.fromNamespaceAndPath(
                        "laptopmod", "watch"), WatchHud::render);
    }

    /** Registers the standalone laptop and spinner models so they get baked. */
    @SubscribeEvent
    public static void registerModels(ModelEvent.RegisterAdditional event) {
        // Models that no blockstate refers to are only baked if they are registered here.
        event.register(LaptopModels.BASE);
        event.register(LaptopModels.LID);
        SpinRenderer.MODELS.forEach(event::register);
    }

    /** Wrap every cable blockstate's baked model in the cover model. */
    @SubscribeEvent
    public static void wrapCableModels(
            ModelEvent.ModifyBakingResult event) {
        // The light and heavy cable blocks get identical wrapping.
        for (CableBlock cable : List.of(
                ModBlocks.CABLE.get(), ModElectronics.HEAVY_CABLE.get())) {
            for (BlockState state
                    : cable.getStateDefinition().getPossibleStates()) {
                // Every possible blockstate is mapped to its model key, so every variant is
                // wrapped, not just the default one.
                ModelResourceLocation id = BlockModelShaper.stateToModelLocation(state);
                BakedModel baked =
                        event.getModels().get(id);
                // A missing model is skipped, and a model that is already wrapped is left alone,
                // so a repeat run never nests one cover model in another.
                if (baked != null && !(baked instanceof CableCoverModel))
                    event.getModels().put(id, new CableCoverModel(baked));
            }
        }
    }

    /** Wrap every laptop blockstate's baked model so parts of it can be hidden. */
    @SubscribeEvent
    public static void wrapComputerModels(
            ModelEvent.ModifyBakingResult event) {
        // Scans the whole block registry rather than a fixed list, so any LaptopBlock instance is
        // covered.
        for (Block block : BuiltInRegistries.BLOCK) {
            if (!(block instanceof LaptopBlock)) continue;
            for (BlockState state
                    : block.getStateDefinition().getPossibleStates()) {
                ModelResourceLocation id = BlockModelShaper.stateToModelLocation(state);
                BakedModel baked =
                        event.getModels().get(id);
                // The same guard applies here: no null models and no double wrapping.
                if (baked != null && !(baked instanceof HideableModel))
                    event.getModels().put(id, new HideableModel(baked));
            }
        }
    }

    /** Cable cover tint. */
    @SubscribeEvent
    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
        // The tint is attached to the same two cable blocks whose models were wrapped in
        // CableCoverModel.
        event.register(CableCoverModel::color,
                ModBlocks.CABLE.get(), ModElectronics.HEAVY_CABLE.get());
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The laptop and tower renderers are wrapped in AssemblyRenderer; the rest are registered
        // directly.
        event.registerBlockEntityRenderer(ModBlockEntities.LAPTOP.get(),
                ctx -> new AssemblyRenderer<>(new LaptopRenderer(ctx)));
        event.registerBlockEntityRenderer(ModBlockEntities.TOWER.get(),
                ctx -> new AssemblyRenderer<>(SpinRenderer.cases()));
        // Generators and miners take a renderer from SpinRenderer and ignore the context.
        event.registerBlockEntityRenderer(ModBlockEntities.GENERATOR.get(),
                ctx -> SpinRenderer.generators());
        event.registerBlockEntityRenderer(ModExchange.MINER_BE.get(),
                ctx -> SpinRenderer.miners());
        // Constructor references receive the context; AtmScreenRenderer takes its font from it.
        event.registerBlockEntityRenderer(ModElectronics.OSCILLOSCOPE_BE.get(), ScopeRenderer::new);
        event.registerBlockEntityRenderer(ModGadgets.DISPLAY_BE.get(), DisplayRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.PLACED_PART.get(), PlacedPartRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.ATM.get(), AtmScreenRenderer::new);
    }

    /**
     * Laptop items render through the laptop item renderer; the bank card
     * gets the ATM arm pose.
     */
    @SuppressWarnings("deprecation")
    @SubscribeEvent
    public static void registerItemExtensions(RegisterClientExtensionsEvent event) {
        // One extension instance is shared by all six laptop items and returns the
        // LaptopItemRenderer instance for each of them.
        IClientItemExtensions laptop =
                new IClientItemExtensions() {
                    @Override
                    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                        return LaptopItemRenderer.get();
                    }
                };
        // Indices 0 to 4 hold laptop tiers 1 to 5, and the last slot holds the device laptop.
        Item[] all = new Item[6];
        // Tier t reads COMPUTERS[LAPTOP ordinal][t - 1]; for example, tier 3 lands in all[2].
        for (int tier = 1; tier <= 5; tier++)
            all[tier - 1] = ModItems.COMPUTERS[ComputerKind.LAPTOP.ordinal()][tier - 1].get();
        all[all.length - 1] = ModItems.DEVICE_LAPTOP.get();
        // Registering all six at once attaches the same extension to each of them.
        event.registerItem(laptop, all);

        // Bank card in hand uses the ATM arm pose.
        event.registerItem(new IClientItemExtensions() {
            @Override
            public HumanoidModel.ArmPose getArmPose(
                    LivingEntity entity,
                    InteractionHand hand,
                    ItemStack stack) {
                // The pose is decided by AtmAnimation for each entity and hand rather than being
                // fixed here.
                return AtmAnimation.armPose(entity, hand);
            }
        }, ModItems.BANK_CARD.get());
    }

    /**
     * The private constructor blocks instances; the class only holds static event handlers.
     */
    private ClientSetup() {
    }
}
