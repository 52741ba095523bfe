/*
 * Builds the mod's creative tabs and the fully equipped computer stacks they show. Three tabs are
 * registered on one deferred register, and their `withTabsBefore` links put main first, then
 * lights, then bank. Each tab's contents are produced only when its `displayItems` callback runs,
 * by reading the suppliers held in `ModItems`. `loadedComputer` is used for the main tab's icon
 * and for its loaded entries. It fills a 22-slot part list from the `PartSpecs` slot counts, then
 * stores that list on the computer stack through `LaptopStorage.writeParts`.
 */
package com.ralberen.laptopmod.registry;

import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.CoolerType;
import com.ralberen.laptopmod.item.DriveType;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.item.PartSpecs;
import com.ralberen.laptopmod.item.PartType;
import com.ralberen.laptopmod.item.PowerSaverItem;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's creative tabs: the main tab (devices, peripherals, infrastructure,
 * components and parts), followed by the lights tab and the bank tab.
 */
public final class ModCreativeTabs {

    /**
     * `ModDatacenter` also adds its "datacenter" tab to this register, so tabs registered
     * elsewhere end up in the same creative-tab registry.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "laptopmod");

    /**
     * The main tab's icon is the loaded tier-1 laptop, so building the icon depends on the same
     * part lookups as the tab's contents.
     */
    public static final Supplier<CreativeModeTab> MAIN = TABS.register("main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.laptopmod"))
                    .icon(() -> loadedComputer(ComputerKind.LAPTOP, 1))
                    .displayItems((params, output) -> {
                        // Devices: every tier/style of each kind unloaded,
                        // then a fully-loaded version of each tier.
                        for (ComputerKind kind : ComputerKind.values()) {
                            // Tiers run from 1 to 5 inclusive. For a kind with 2 styles, this adds
                            // 5 × 2 = 10 unloaded stacks before the loaded ones.
                            for (int tier = 1; tier <= 5; tier++) {
                                for (int style = 0; style < kind.styles(); style++) {
                                    output.accept(ModItems.computer(kind, tier, style));
                                }
                            }
                            // After the unloaded stacks, one loaded stack per tier follows, so
                            // that 2-style kind contributes 15 entries in total.
                            for (int tier = 1; tier <= 5; tier++) {
                                output.accept(loadedComputer(kind, tier));
                            }
                        }
                        output.accept(ModItems.CHARGER.get());
                        output.accept(ModItems.CHARGING_STAND.get());
                        output.accept(ModItems.CABLE.get());
                        output.accept(ModItems.CABLE_COVER.get());
                        output.accept(ModItems.MODEM.get());
                        output.accept(ModItems.KEYBOARD.get());
                        output.accept(ModItems.MOUSE.get());
                        output.accept(ModItems.KEYBOARD_MOUSE.get());
                        output.accept(ModItems.SPEAKER.get());
                        ModItems.PERIPHERAL_VARIANT_ITEMS
                                .forEach(s -> output.accept(s.get()));
                        output.accept(ModItems.PRINTER.get());
                        output.accept(ModItems.USB_DRIVE.get());
                        output.accept(ModItems.ROUTER.get());
                        ModItems.CARDS.values().forEach(s -> output.accept(s.get()));
                        output.accept(ModItems.INTERNET_CARD.get());
                        output.accept(ModItems.CAMERA.get());
                        output.accept(ModItems.REDSTONE_CONTROLLER.get());
                        output.accept(ModItems.SOLAR_PANEL.get());
                        ModItems.SOLAR_TIER_ITEMS
                                .forEach(s -> output.accept(s.get()));
                        ModItems.GENERATORS.values().forEach(s -> output.accept(s.get()));
                        output.accept(ModItems.REACTOR_CASING.get());
                        output.accept(ModItems.FUEL_CELL.get());
                        output.accept(ModItems.UPS.get());
                        output.accept(ModItems.UPS_RACK.get());
                        ModItems.UPS_VARIANT_ITEMS.forEach(s -> output.accept(s.get()));
                        ModItems.RACK_VARIANT_ITEMS.forEach(s -> output.accept(s.get()));
                        output.accept(ModItems.TERMINAL.get());
                        output.accept(ModItems.PRIVATE_NETWORK.get());
                        output.accept(ModItems.VILLAGER_MARKET.get());
                        output.accept(ModItems.DEVICE_LAPTOP.get());
                        // Components, assembly parts, power savers
                        ModItems.COMPONENTS.forEach(s -> output.accept(s.get()));
                        ModItems.TIER_COMPONENTS.forEach(s -> output.accept(s.get()));
                        ModItems.ALL_PARTS.forEach(s -> output.accept(s.get()));
                        ModItems.ALL_MONITORS.forEach(s -> output.accept(s.get()));
                        ModItems.ALL_COOLERS.forEach(s -> output.accept(s.get()));
                        ModItems.ALL_RAMS.forEach(s -> output.accept(s.get()));
                        ModItems.ALL_DRIVES.forEach(s -> output.accept(s.get()));
                        ModItems.POWER_SAVERS.forEach(s -> output.accept(s.get()));
                    })
                    .build());

    /**
     * The icon reads `LAMP_ITEMS.get(0)`, so `LAMP_ITEMS` must hold at least one entry when the
     * icon is built.
     */
    public static final Supplier<CreativeModeTab> LIGHTS = TABS.register("lights",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.laptopmod.lights"))
                    .icon(() -> new ItemStack(ModItems.LAMP_ITEMS.get(0).get()))
                    .withTabsBefore(ResourceLocation.fromNamespaceAndPath("laptopmod", "main"))
                    .displayItems((params, output) -> ModItems.LAMP_ITEMS.forEach(s -> output.accept(s.get())))
                    .build());

    /**
     * Ordered directly after the lights tab. It lists the ATM, the bank card, then every value in
     * `ModItems.MONEY`.
     */
    public static final Supplier<CreativeModeTab> BANK = TABS.register("bank",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.laptopmod.bank"))
                    .icon(() -> new ItemStack(ModItems.money(10000)))
                    .withTabsBefore(ResourceLocation.fromNamespaceAndPath("laptopmod", "lights"))
                    .displayItems((params, output) -> {
                        output.accept(ModItems.ATM.get());
                        output.accept(ModItems.BANK_CARD.get());
                        ModItems.MONEY.values().forEach(s -> output.accept(s.get()));
                    })
                    .build());

    /** A computer of the given kind/tier with every slot its motherboard offers filled with matching-tier parts. */
    public static ItemStack loadedComputer(ComputerKind kind, int tier) {
        ItemStack computer = ModItems.computer(kind, tier);
        // Slots 0 to 21 all start as `ItemStack.EMPTY`, so any slot the board doesn't offer stays
        // empty rather than null.
        NonNullList<ItemStack> parts = NonNullList.withSize(22, ItemStack.EMPTY);
        parts.set(0, ModItems.part(kind, PartType.MOTHERBOARD, tier));
        // CPUs go into consecutive slots starting at index 1, one per CPU slot the board reports.
        for (int k = 0; k < PartSpecs.boardCpuSlots(kind, tier); k++) parts.set(1 + k, ModItems.part(kind, PartType.CPU, tier));
        // Only laptops get a screen, written to index 3.
        if (kind == ComputerKind.LAPTOP) parts.set(3, ModItems.part(kind, PartType.SCREEN, tier));
        // Power supplies go into the indexes listed in `LaptopStorage.PSU_SLOTS`, and use the part
        // type returned by `kind.powerType()`.
        for (int k = 0; k < PartSpecs.boardPsuSlots(kind, tier); k++) parts.set(LaptopStorage.PSU_SLOTS[k], ModItems.part(kind, kind.powerType(), tier));
        // `POWER_SAVERS` is indexed by `tier - 1`, so tiers 1–5 take entries 0–4.
        if (PowerSaverItem.fits(kind)) parts.set(21, new ItemStack(ModItems.POWER_SAVERS.get(tier - 1).get()));
        for (int k = 0; k < PartSpecs.boardGpuSlots(kind, tier); k++) parts.set(11 + k, ModItems.part(kind, PartType.GPU, tier));
        // RAM grade is `tier * 5 - 1`; for example, tier 3 gives grade 14. Drives below use the
        // same value as `best`.
        for (int k = 0; k < PartSpecs.boardRamSlots(kind, tier); k++) parts.set(5 + k, ModItems.ram(kind, tier * 5 - 1));
        // Highest drive grade available at this tier
        int best = tier * 5 - 1;
        for (int k = 0; k < PartSpecs.boardStorageSlots(kind, tier); k++) {
            // Laptops always get NVMe drives. Desktops get an SSD in storage slot 0 and HDDs after
            // it. Every other kind gets HDDs only.
            var drive = kind == ComputerKind.LAPTOP ? DriveType.NVME
                    : (kind == ComputerKind.DESKTOP && k == 0 ? DriveType.SSD : DriveType.HDD);
            parts.set(LaptopStorage.storageIndex(k), ModItems.drive(drive, best));
        }
        if (kind != ComputerKind.LAPTOP) {
            // Tiers 1–3 use a fan of grade `tier * 6 - 1` (tier 3 gives 17). Tier 4 uses liquid
            // grade 9, and tier 5 uses liquid grade 19.
            ItemStack cooler = tier < 4 ? ModItems.cooler(CoolerType.FAN, tier * 6 - 1)
                    : ModItems.cooler(CoolerType.LIQUID, tier == 4 ? 9 : 19);
            // Each cooler slot receives its own copy, so the slots never share one `ItemStack`
            // instance.
            for (int k = 0; k < PartSpecs.boardCoolerSlots(kind, tier); k++) parts.set(16 + k, cooler.copy());
        }
        // M.2 slots start at index 14 and get NVMe drives of the same best grade as the storage
        // slots.
        for (int k = 0; k < PartSpecs.boardM2Slots(kind, tier); k++) parts.set(14 + k, ModItems.drive(DriveType.NVME, best));
        // The filled list is passed as an unmodifiable copy of the 22 entries.
        LaptopStorage.writeParts(computer, List.copyOf(parts));
        return computer;
    }

    private ModCreativeTabs() {}
}
