/*
 * Mod entry point: the constructor registers the common config and hands each deferred registry to
 * the mod event bus, and the nested subscriber answers two bus events. It registers the network
 * payloads, with search requests going client to server and server lists coming back server to
 * client. It also registers block capabilities: chargers and power boxes expose their own energy
 * buffer, while laptops and towers get an item handler over their stored files.
 */
package com.ralberen.laptopmod;

import com.ralberen.laptopmod.block.ComputerItemHandler;
import com.ralberen.laptopmod.net.SearchPayload;
import com.ralberen.laptopmod.net.ServerListPayload;
import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModComponents;
import com.ralberen.laptopmod.registry.ModCreativeTabs;
import com.ralberen.laptopmod.registry.ModItems;
import com.ralberen.laptopmod.registry.ModMenus;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@Mod(LaptopMod.MODID)
public class LaptopMod {

	public static final String MODID = "laptopmod";

	public LaptopMod(IEventBus modEventBus, ModContainer container) {
		// COMMON type, so the same values are loaded on both client and server.
		container.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
		ModComponents.COMPONENTS.register(modEventBus);
		ModBlocks.BLOCKS.register(modEventBus);
		ModItems.ITEMS.register(modEventBus);
		ModBlockEntities.BLOCK_ENTITIES.register(modEventBus);
		ModMenus.MENUS.register(modEventBus);
		ModCreativeTabs.TABS.register(modEventBus);
	}

	@EventBusSubscriber(modid = MODID, bus = EventBusSubscriber.Bus.MOD)
	public static class ModEvents {

		@SubscribeEvent
		public static void registerPayloads(RegisterPayloadHandlersEvent event) {
			// Both sides register this mod's payloads under the version string "1", and a peer
			// must have the same version for these channels to match.
			var registrar = event.registrar("1");
			registrar.playToServer(SearchPayload.TYPE, SearchPayload.CODEC,
					(payload, context) -> SearchPayload.handle(payload, context));
			registrar.playToClient(ServerListPayload.TYPE, ServerListPayload.CODEC,
					(payload, context) -> ServerListPayload.handle(payload, context));
		}

		@SubscribeEvent
		public static void registerCapabilities(RegisterCapabilitiesEvent event) {
			// The block entity's own buffer is returned for every side, so all faces share one
			// storage.
			event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.CHARGER.get(),
					(be, side) -> be.energy);
			event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.POWER_BOX.get(),
					(be, side) -> be.energy);
			// A new wrapper is built per lookup; it keeps only the block entity reference and
			// rereads storage on each call.
			event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.LAPTOP.get(),
					(be, side) -> new ComputerItemHandler(be));
			event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.TOWER.get(),
					(be, side) -> new ComputerItemHandler(be));
		}
	}
}
