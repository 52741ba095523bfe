/*
 * Sets the mod up: NeoForge constructs LaptopMod with the mod event bus, and the constructor
 * registers the common config, runs the init methods of several registry classes, and attaches the
 * deferred registers to that bus. The nested ModEvents class listens on the same bus for two setup
 * events. One event registers the network payloads exchanged between client and server with their
 * codecs and handlers. The other event tells NeoForge which block entities and blocks give other
 * code energy, item or fluid access. The capability handlers call get() on entries of the
 * registers that the constructor attached, so those registers have to be on the bus by then.
 */
package com.ralberen.laptopmod;

import com.ralberen.laptopmod.block.ChargerBlockEntity;
import com.ralberen.laptopmod.block.ComputerItemHandler;
import com.ralberen.laptopmod.block.GeneratorBlock;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.PowerBoxBlock;
import com.ralberen.laptopmod.block.ReactorCasingBlock;
import com.ralberen.laptopmod.block.TerminalBlock;
import com.ralberen.laptopmod.block.TowerBlockEntity;
import com.ralberen.laptopmod.electronics.MachineBlock;
import com.ralberen.laptopmod.mcu.RobotBlock;
import com.ralberen.laptopmod.net.BankPayload;
import com.ralberen.laptopmod.net.DeviceListPayload;
import com.ralberen.laptopmod.net.OsPayload;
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
import com.ralberen.laptopmod.registry.ModItems;
import com.ralberen.laptopmod.registry.ModMenus;
import com.ralberen.laptopmod.registry.ModNetwork;
import com.ralberen.laptopmod.registry.ModProgramming;
import com.ralberen.laptopmod.registry.ModSecurity;
import com.ralberen.laptopmod.registry.ModSmartHome;
import com.mojang.logging.LogUtils;

import net.minecraft.core.Direction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.DirectionalPayloadHandler;

import org.slf4j.Logger;

@Mod(LaptopMod.MODID)
public class LaptopMod {
    public static final String MODID = "laptopmod";
    public static final Logger LOGGER = LogUtils.getLogger();

    public LaptopMod(IEventBus modEventBus, ModContainer container) {
        // As a COMMON config the same settings are loaded on both the client and the server side.
        container.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        // These seven init calls run before any deferred register below is attached to the bus.
        ModElectronics.init();
        ModSmartHome.init();
        ModProgramming.init();
        ModNetwork.init();
        ModSecurity.init();
        ModDatacenter.init();
        ModExchange.init();
        // Each DeferredRegister.register hooks its entries onto the mod bus so they are added when
        // the registry events fire; get() on an entry of a register that was never attached would
        // fail.
        ModComponents.COMPONENTS.register(modEventBus);
        ModBlocks.BLOCKS.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modEventBus);
        ModMenus.MENUS.register(modEventBus);
        ModCreativeTabs.TABS.register(modEventBus);
    }

    @EventBusSubscriber(modid = LaptopMod.MODID, bus = EventBusSubscriber.Bus.MOD)
    public static class ModEvents {
        @SubscribeEvent
        public static void registerPayloads(RegisterPayloadHandlersEvent event) {
            // The argument is this registrar's network version, which NeoForge compares between
            // client and server. playToServer handlers run on packets a client sends, and
            // playToClient handlers on packets from the server. Each DirectionalPayloadHandler
            // takes the client-side handler first and the server-side one second.
            event.registrar("3")
                    .playToServer(SearchPayload.TYPE, SearchPayload.CODEC,
                            (payload, context) -> SearchPayload.handle(payload, context))
                    .playToClient(ServerListPayload.TYPE, ServerListPayload.CODEC,
                            (payload, context) -> ServerListPayload.handle(payload, context))
                    .playToClient(DeviceListPayload.TYPE, DeviceListPayload.CODEC,
                            (payload, context) -> DeviceListPayload.handle(payload, context))
                    .playBidirectional(OsPayload.TYPE, OsPayload.CODEC,
                            new DirectionalPayloadHandler<>(
                                    (payload, context) -> OsPayload.handleClient(payload, context),
                                    (payload, context) -> OsPayload.handleServer(payload, context)))
                    .playToClient(ScopePayload.TYPE, ScopePayload.CODEC,
                            (payload, context) -> ScopePayload.handle(payload, context))
                    .playBidirectional(BankPayload.TYPE, BankPayload.CODEC,
                            new DirectionalPayloadHandler<>(
                                    (payload, context) -> BankPayload.handleClient(payload, context),
                                    (payload, context) -> BankPayload.handleServer(payload, context)));
        }

        /**
         * A provider registered here runs each time other code queries a block for that capability
         * at a position and side, and the side may be null.
         */
        @SubscribeEvent
        public static void registerCapabilities(RegisterCapabilitiesEvent event) {
            // These energy providers ignore the side, so the charger, power box, generator and
            // terminal hand out the same energy field for every face.
            event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.CHARGER.get(),
                    (ChargerBlockEntity be, Direction side) -> be.energy);
            event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.POWER_BOX.get(),
                    (PowerBoxBlock.PowerBoxEntity be, Direction side) -> be.energy);
            event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.GENERATOR.get(),
                    (GeneratorBlock.GeneratorEntity be, Direction side) -> be.energy);
            // In this method the generator is the only type registered for energy, item and fluid
            // access together.
            event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.GENERATOR.get(),
                    (GeneratorBlock.GeneratorEntity be, Direction side) -> be.items());
            event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModBlockEntities.GENERATOR.get(),
                    (GeneratorBlock.GeneratorEntity be, Direction side) -> be.fluids());
            event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.TERMINAL.get(),
                    (TerminalBlock.TerminalEntity be, Direction side) -> be.energy);
            // Reactor casings forward item and fluid access to the reactor core they belong to
            // (nothing when no core is found).
            event.registerBlock(Capabilities.ItemHandler.BLOCK, (level, pos, state, be, side) -> {
                // The core is looked up on every query rather than stored, so a casing follows
                // whichever core ReactorCasingBlock.core finds at that moment.
                var core = ReactorCasingBlock.core(level, pos);
                // A null result means the casing offers no item handler at that position.
                return core == null ? null : core.items();
            }, ModBlocks.REACTOR_CASING.get());
            event.registerBlock(Capabilities.FluidHandler.BLOCK, (level, pos, state, be, side) -> {
                var core = ReactorCasingBlock.core(level, pos);
                return core == null ? null : core.fluids();
            }, ModBlocks.REACTOR_CASING.get());
            // Laptops and towers offer their contents through a ComputerItemHandler.
            event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.LAPTOP.get(),
                    (LaptopBlockEntity be, Direction side) -> new ComputerItemHandler(be));
            // For both laptops and towers, each lookup creates a new ComputerItemHandler wrapping
            // the block entity.
            event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.TOWER.get(),
                    (TowerBlockEntity be, Direction side) -> new ComputerItemHandler(be));
            // Electric machines hand out an item handler chosen by the side asked.
            event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModElectronics.MACHINE_BE.get(),
                    (MachineBlock.Entity be, Direction side) -> be.handler(side));
            // Drones expose no inventory; other robots expose theirs.
            event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModProgramming.ROBOT_BE.get(),
                    (RobotBlock.RobotEntity be, Direction side) ->
                            be.kind() == RobotBlock.Kind.DRONE ? null : new InvWrapper(be.items));
        }
    }
}
