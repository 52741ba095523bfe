/*
 * Bootstraps the mod. The constructor registers the common and client config specs, runs each
 * feature module's init, and then attaches the deferred registers to the mod event bus. The nested
 * ModEvents class listens on the mod bus for two registration events. One binds every custom
 * network payload type to its codec and handler. The other exposes the energy, item and fluid
 * capabilities of the mod's block entities and reactor blocks so other mods can reach them through
 * the standard capability lookups.
 */
package com.ralberen.laptopmod;

import com.ralberen.laptopmod.block.ComputerItemHandler;
import com.ralberen.laptopmod.block.ReactorCasingBlock;
import com.ralberen.laptopmod.compat.CcPeripherals;
import com.ralberen.laptopmod.item.PartSpecsData;
import com.ralberen.laptopmod.net.AssemblyActionPayload;
import com.ralberen.laptopmod.net.AssemblyStatePayload;
import com.ralberen.laptopmod.net.AtmAnimPayload;
import com.ralberen.laptopmod.net.AtmDonePayload;
import com.ralberen.laptopmod.net.AtmPinPayload;
import com.ralberen.laptopmod.net.BankPayload;
import com.ralberen.laptopmod.net.DeviceListPayload;
import com.ralberen.laptopmod.net.DiagnosticsPayload;
import com.ralberen.laptopmod.net.GadgetPayload;
import com.ralberen.laptopmod.net.HudNoticePayload;
import com.ralberen.laptopmod.net.KeyPayload;
import com.ralberen.laptopmod.net.NoticePayload;
import com.ralberen.laptopmod.net.OsPayload;
import com.ralberen.laptopmod.net.OverlayPayload;
import com.ralberen.laptopmod.net.OverlayRequestPayload;
import com.ralberen.laptopmod.net.ScopePayload;
import com.ralberen.laptopmod.net.SearchPayload;
import com.ralberen.laptopmod.net.ServerListPayload;
import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModComponents;
import com.ralberen.laptopmod.registry.ModCreativeTabs;
import com.ralberen.laptopmod.registry.ModDatacenter;
import com.ralberen.laptopmod.registry.ModElectronics;
import com.ralberen.laptopmod.registry.ModExchange;
import com.ralberen.laptopmod.registry.ModGadgets;
import com.ralberen.laptopmod.registry.ModHardware;
import com.ralberen.laptopmod.registry.ModItems;
import com.ralberen.laptopmod.registry.ModMenus;
import com.ralberen.laptopmod.registry.ModNetwork;
import com.ralberen.laptopmod.registry.ModProgramming;
import com.ralberen.laptopmod.registry.ModSecurity;
import com.ralberen.laptopmod.registry.ModSmartHome;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.DirectionalPayloadHandler;

import org.slf4j.Logger;

@Mod(LaptopMod.MODID)
public class LaptopMod {

    public static final String MODID = "laptopmod";
    /**
     * A single static logger that the rest of the mod shares through LaptopMod.LOGGER.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The mod loader calls this once while constructing the mod, passing in the mod-specific event
     * bus and container. Everything that has to subscribe to mod-bus registration events must be
     * attached here, before those events fire.
     */
    public LaptopMod(IEventBus modEventBus, ModContainer modContainer) {
        // 注册配置
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        // The client config gets an explicit file name. The common config keeps the loader's
        // default name, which is derived from the mod id.
        modContainer.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC, "laptopmod-client.toml");

        // 先按顺序初始化各子模块，再统一把注册表挂到事件总线上。
        ModElectronics.init();
        ModSmartHome.init();
        ModProgramming.init();
        ModNetwork.init();
        ModSecurity.init();
        ModDatacenter.init();
        ModExchange.init();
        ModGadgets.init();
        ModHardware.init();

        // Each DeferredRegister only collects entries until register(modEventBus) hooks it into
        // the registry event. A register left out of this list would silently contribute nothing
        // to the game.
        ModComponents.COMPONENTS.register(modEventBus);
        ModBlocks.BLOCKS.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modEventBus);
        ModMenus.MENUS.register(modEventBus);
        ModCreativeTabs.TABS.register(modEventBus);
    }

    /**
     * The subscriber is bound to the MOD bus because both payload and capability registration are
     * mod-bus events. On the game bus these handlers would never be called.
     */
    @EventBusSubscriber(modid = MODID, bus = EventBusSubscriber.Bus.MOD)
    public static class ModEvents {
        /** 网络数据包注册 */
        @SubscribeEvent
        public static void registerPayloads(RegisterPayloadHandlersEvent event) {
            // The string passed to registrar is the network version for every payload registered
            // below. A peer whose version string differs is refused, so any change to a codec
            // should come with a new string.
            var registrar = event.registrar("11");
            // Each handle method takes the payload as an argument, so every lambda passes the
            // payload to its own handler along with the context. A playToServer payload is only
            // decoded and handled on the server side.
            registrar.playToServer(SearchPayload.TYPE, SearchPayload.CODEC,
                    (payload, context) -> payload.handle(payload, context));
            // A playToClient registration only accepts the payload when the server sends it to a
            // client. The matching handle call runs on the client.
            registrar.playToClient(PartSpecsData.Payload.TYPE, PartSpecsData.Payload.CODEC,
                    (payload, context) -> payload.handle(payload, context));
            registrar.playToClient(ServerListPayload.TYPE, ServerListPayload.CODEC,
                    (payload, context) -> payload.handle(payload, context));
            registrar.playToClient(DeviceListPayload.TYPE, DeviceListPayload.CODEC,
                    (payload, context) -> payload.handle(payload, context));
            // A bidirectional payload uses one codec for both directions.
            // DirectionalPayloadHandler sends client-received packets to the first method
            // reference (handleClient) and server-received packets to the second (handleServer).
            registrar.playBidirectional(OsPayload.TYPE, OsPayload.CODEC,
                    new DirectionalPayloadHandler<>(OsPayload::handleClient, OsPayload::handleServer));
            registrar.playToClient(ScopePayload.TYPE, ScopePayload.CODEC,
                    (payload, context) -> payload.handle(payload, context));
            registrar.playBidirectional(BankPayload.TYPE, BankPayload.CODEC,
                    new DirectionalPayloadHandler<>(BankPayload::handleClient, BankPayload::handleServer));
            registrar.playToClient(HudNoticePayload.TYPE, HudNoticePayload.CODEC,
                    (payload, context) -> payload.handle(payload, context));
            registrar.playToClient(DiagnosticsPayload.TYPE, DiagnosticsPayload.CODEC,
                    (payload, context) -> payload.handle(payload, context));
            registrar.playToServer(OverlayRequestPayload.TYPE, OverlayRequestPayload.CODEC,
                    (payload, context) -> payload.handle(payload, context));
            registrar.playToClient(OverlayPayload.TYPE, OverlayPayload.CODEC,
                    (payload, context) -> payload.handle(payload, context));
            registrar.playBidirectional(NoticePayload.TYPE, NoticePayload.CODEC,
                    new DirectionalPayloadHandler<>(NoticePayload::handleClient, NoticePayload::handleServer));
            registrar.playToServer(KeyPayload.TYPE, KeyPayload.CODEC,
                    (payload, context) -> payload.handle(payload, context));
            registrar.playBidirectional(GadgetPayload.TYPE, GadgetPayload.CODEC,
                    new DirectionalPayloadHandler<>(GadgetPayload::handleClient, GadgetPayload::handleServer));
            registrar.playToClient(AtmAnimPayload.TYPE, AtmAnimPayload.CODEC,
                    (payload, context) -> payload.handle(payload, context));
            registrar.playToServer(AtmDonePayload.TYPE, AtmDonePayload.CODEC,
                    (payload, context) -> payload.handle(payload, context));
            registrar.playBidirectional(AtmPinPayload.TYPE, AtmPinPayload.CODEC,
                    new DirectionalPayloadHandler<>(AtmPinPayload::handleClient, AtmPinPayload::handleServer));
            registrar.playToClient(AssemblyStatePayload.TYPE, AssemblyStatePayload.CODEC,
                    (payload, context) -> payload.handle(payload, context));
            registrar.playToServer(AssemblyActionPayload.TYPE, AssemblyActionPayload.CODEC,
                    (payload, context) -> payload.handle(payload, context));
        }

        /**
         * Capabilities are registered per block-entity type. The side argument is ignored by every
         * provider except the machine shell's, so those blocks expose the same object on every
         * face.
         */
        @SubscribeEvent
        public static void registerCapabilities(RegisterCapabilitiesEvent event) {
            // Hands out the block entity's own energy field instead of a copy, so energy that
            // other mods insert or extract changes the charger's stored amount directly.
            event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.CHARGER.get(),
                    (be, side) -> be.energy);
            event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.POWER_BOX.get(),
                    (be, side) -> be.energy);
            event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.GENERATOR.get(),
                    (be, side) -> be.energy);
            // The generator registers three capabilities, energy, items and fluids, each taken
            // from its own accessor on the same block entity.
            event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.GENERATOR.get(),
                    (be, side) -> be.items());
            event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModBlockEntities.GENERATOR.get(),
                    (be, side) -> be.fluids());
            event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.TERMINAL.get(),
                    (be, side) -> be.energy);
            // Casing and glass blocks have no block entity of their own, so registerBlock is used.
            // Each query looks up the reactor core from this position, which lets a pipe on any
            // shell block reach the core's one shared inventory.
            event.registerBlock(Capabilities.ItemHandler.BLOCK,
                    (level, pos, state, be, side) -> {
                        var core = ReactorCasingBlock.core(level, pos);
                        // A null core, for example when the casing is not part of a formed
                        // reactor, returns null. That means this block offers no item capability
                        // at all.
                        return core == null ? null : core.items();
                    }, ModBlocks.REACTOR_CASING.get(), ModBlocks.REACTOR_GLASS.get());
            event.registerBlock(Capabilities.FluidHandler.BLOCK,
                    (level, pos, state, be, side) -> {
                        var core = ReactorCasingBlock.core(level, pos);
                        // The fluid provider uses the same core lookup as the item provider and
                        // follows the same rule: no core means no fluid capability.
                        return core == null ? null : core.fluids();
                    }, ModBlocks.REACTOR_CASING.get(), ModBlocks.REACTOR_GLASS.get());
            // Each query builds a new ComputerItemHandler around the laptop block entity, so the
            // handler keeps no state of its own beyond what it reads from be.
            event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.LAPTOP.get(),
                    (be, side) -> new ComputerItemHandler(be));
            // NAS：物品能力由其 handler 提供。
            event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModGadgets.NAS_BE.get(),
                    (be, side) -> be.handler());
            // The tower shares the laptop's wrapper class, so both computer block entities present
            // their items through the same handler logic.
            event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.TOWER.get(),
                    (be, side) -> new ComputerItemHandler(be));
            // 通用机器壳：按面返回物品能力。
            event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModElectronics.MACHINE_BE.get(),
                    (be, side) -> be.handler(side));
            // 机器人：无人机只暴露第 0 槽，其他类型暴露全部物品栏。
            event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModProgramming.ROBOT_BE.get(),
                    (be, side) -> be.kind() == com.ralberen.laptopmod.mcu.RobotBlock.Kind.DRONE
                            ? new net.neoforged.neoforge.items.wrapper.RangedWrapper(
                                    new net.neoforged.neoforge.items.wrapper.InvWrapper(be.items), 0, 1)
                            : new net.neoforged.neoforge.items.wrapper.InvWrapper(be.items));

            // The ComputerCraft peripheral registration is only reached when that mod is present.
            // Without it, CcPeripherals is never called.
            if (ModList.get().isLoaded("computercraft")) {
                CcPeripherals.register(event);
            }
        }
    }
}
