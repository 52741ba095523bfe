/*
 * Registers the laptop mod's client-side pieces on the mod event bus: a screen factory for each of
 * three menu types, the standalone base and lid models, the placed-laptop block entity renderer,
 * and a shared custom item renderer. The lid and base models must be registered here so that
 * LaptopModels can later fetch them from the model manager by the same locations.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.ralberen.laptopmod.registry.ModItems;
import com.ralberen.laptopmod.registry.ModMenus;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Client-only wiring: menu screens, extra baked models (item-inventory render), and the BER. */
@EventBusSubscriber(modid = "laptopmod", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ClientSetup {
  private ClientSetup() {}

  @SubscribeEvent
  public static void registerScreens(RegisterMenuScreensEvent event) {
    event.register(
        ModMenus.LAPTOP.get(), (menu, inv, title) -> new LaptopScreen(menu, inv, title));
    event.register(
        ModMenus.TERMINAL.get(), (menu, inv, title) -> new TerminalScreen(menu, inv, title));
    event.register(
        ModMenus.SERVER_POOL.get(),
        (menu, inv, title) -> new ServerPoolScreen(menu, inv, title));
  }

  @SubscribeEvent
  public static void registerModels(ModelEvent.RegisterAdditional event) {
    // Standalone models are not loaded unless requested, so both laptop mesh parts are added here
    // for LaptopModels to look up at render time.
    event.register(LaptopModels.BASE);
    event.register(LaptopModels.LID);
  }

  @SubscribeEvent
  public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
    event.registerBlockEntityRenderer(ModBlockEntities.LAPTOP.get(), LaptopRenderer::new);
  }

  @SubscribeEvent
  public static void registerItemExtensions(RegisterClientExtensionsEvent event) {
    // One extension instance serves every listed item; each returns the lazily created
    // LaptopItemRenderer singleton.
    IClientItemExtensions ext =
        new IClientItemExtensions() {
          @Override
          public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            return LaptopItemRenderer.get();
          }
        };
    // Five tier slots plus one device slot: indices 0 to 4 take the laptop row of
    // ModItems.COMPUTERS (tier t goes to index t - 1), and index 5 takes DEVICE_LAPTOP.
    Item[] items = new Item[6];
    for (int t = 1; t <= 5; t++) {
      items[t - 1] = ModItems.COMPUTERS[ComputerKind.LAPTOP.ordinal()][t - 1].get();
    }
    items[items.length - 1] = ModItems.DEVICE_LAPTOP.get();
    event.registerItem(ext, items);
  }
}
