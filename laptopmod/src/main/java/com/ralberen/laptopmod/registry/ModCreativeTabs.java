/*
 * Registers three creative tabs, main, lights and bank, on a deferred register, and orders them by
 * naming the tab that comes before. The main tab's display lambda accepts items in a fixed order
 * and, for each computer kind, adds every tier and style and then a prebuilt computer from
 * loadedComputer. loadedComputer fills a 22-slot parts list with a board, CPUs, power supplies,
 * RAM, drives and coolers. On non-laptops it then steps the GPUs down until fits accepts the power
 * draw and heat, and writes the list onto the stack. The display lambdas run only when a tab's
 * contents are built, which is when the item suppliers they read are resolved.
 */
package com.ralberen.laptopmod.registry;

import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.ComputerStatus;
import com.ralberen.laptopmod.item.CoolerType;
import com.ralberen.laptopmod.item.DriveType;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.item.PartItem;
import com.ralberen.laptopmod.item.PartRules;
import com.ralberen.laptopmod.item.PartSpec;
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
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    /**
     * All three tabs are registered here under the "laptopmod" namespace.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "laptopmod");

    /**
     * The icon is a supplier, so the tier 1 loaded laptop is only built when the tab is drawn.
     */
    public static final Supplier<CreativeModeTab> MAIN = TABS.register("main", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.laptopmod"))
            .icon(() -> loadedComputer(ComputerKind.LAPTOP, 1))
            .displayItems((params, output) -> {
                // Guide book first, then the tools.
                output.accept(ModItems.GUIDE_BOOK.get());
                output.accept(ModElectronics.MULTIMETER.get());
                output.accept(ModItems.SCREWDRIVER.get());
                // Per kind: every tier and style, then a ready-built computer per tier.
                for (var kind : ComputerKind.values()) {
                    // Tiers run 1 to 5 inclusive and styles 0 to styles()-1; a kind with 3 styles
                    // adds 15 plain stacks here, then 5 loaded ones below.
                    for (int t = 1; t <= 5; t++) {
                        for (int s = 0; s < kind.styles(); s++) output.accept(ModItems.computer(kind, t, s));
                    }
                    // Each of these stacks is built fresh by loadedComputer every time the tab
                    // contents are rebuilt.
                    for (int t = 1; t <= 5; t++) output.accept(loadedComputer(kind, t));
                }
                output.accept(ModItems.CHARGER.get());
                output.accept(ModItems.CHARGING_STAND.get());
                output.accept(ModItems.CABLE.get());
                // These lists are filled during the static initialisation of their classes, so
                // gadgets and hardware appear in the order they were registered there.
                ModGadgets.TAB.forEach(i -> output.accept(i.get()));
                ModHardware.TAB.forEach(i -> output.accept(i.get()));
                output.accept(ModItems.CABLE_COVER.get());
                output.accept(ModItems.MODEM.get());
                // Peripherals.
                output.accept(ModItems.KEYBOARD.get());
                output.accept(ModItems.MOUSE.get());
                output.accept(ModItems.KEYBOARD_MOUSE.get());
                output.accept(ModItems.SPEAKER.get());
                // Variant lists are accepted in list order right after the base peripherals.
                ModItems.PERIPHERAL_VARIANT_ITEMS.forEach(i -> output.accept(i.get()));
                output.accept(ModItems.PRINTER.get());
                output.accept(ModItems.USB_DRIVE.get());
                output.accept(ModItems.ROUTER.get());
                // Cards come from a map's values, so their order is that map's iteration order.
                ModItems.CARDS.values().forEach(i -> output.accept(i.get()));
                output.accept(ModItems.INTERNET_CARD.get());
                output.accept(ModItems.CAMERA.get());
                ModItems.CAMERA_TIER_ITEMS.forEach(i -> output.accept(i.get()));
                output.accept(ModItems.REDSTONE_CONTROLLER.get());
                // Power: solar panels, generators, reactor parts, UPS units and racks.
                output.accept(ModItems.SOLAR_PANEL.get());
                ModItems.SOLAR_TIER_ITEMS.forEach(i -> output.accept(i.get()));
                ModItems.GENERATORS.values().forEach(i -> output.accept(i.get()));
                output.accept(ModItems.REACTOR_CASING.get());
                output.accept(ModItems.REACTOR_GLASS.get());
                output.accept(ModItems.FUEL_CELL.get());
                output.accept(ModItems.UPS.get());
                output.accept(ModItems.UPS_RACK.get());
                ModItems.UPS_VARIANT_ITEMS.forEach(i -> output.accept(i.get()));
                ModItems.RACK_VARIANT_ITEMS.forEach(i -> output.accept(i.get()));
                output.accept(ModItems.TERMINAL.get());
                output.accept(ModItems.PRIVATE_NETWORK.get());
                output.accept(ModItems.VILLAGER_MARKET.get());
                output.accept(ModItems.DEVICE_LAPTOP.get());
                // Raw components, then the parts by category.
                ModItems.COMPONENTS.forEach(c -> output.accept(c.get()));
                ModItems.TIER_COMPONENTS.forEach(c -> output.accept(c.get()));
                ModItems.ALL_PARTS.forEach(p -> output.accept(p.get()));
                ModItems.ALL_MONITORS.forEach(m -> output.accept(m.get()));
                ModItems.ALL_COOLERS.forEach(c -> output.accept(c.get()));
                ModItems.ALL_RAMS.forEach(r -> output.accept(r.get()));
                ModItems.ALL_DRIVES.forEach(d -> output.accept(d.get()));
                ModItems.POWER_SAVERS.forEach(s -> output.accept(s.get()));
            })
            .build());

    // Lamps get their own tab, right after the main tab.
    public static final Supplier<CreativeModeTab> LIGHTS = TABS.register("lights", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.laptopmod.lights"))
            .icon(() -> new ItemStack(ModItems.LAMP_ITEMS.get(0).get()))
            .withTabsBefore(ResourceLocation.fromNamespaceAndPath("laptopmod", "main"))
            .displayItems((params, output) -> ModItems.LAMP_ITEMS.forEach(i -> output.accept(i.get())))
            .build());

    // The bank's own tab: the ATM, the bank card and every money item.
    public static final Supplier<CreativeModeTab> BANK = TABS.register("bank", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.laptopmod.bank"))
            .icon(() -> new ItemStack(ModItems.money(10000)))
            .withTabsBefore(ResourceLocation.fromNamespaceAndPath("laptopmod", "lights"))
            .displayItems((params, output) -> {
                // The ATM and the card come first, then the money items in the MONEY map's
                // iteration order.
                output.accept(ModItems.ATM.get());
                output.accept(ModItems.BANK_CARD.get());
                ModItems.MONEY.values().forEach(i -> output.accept(i.get()));
            })
            .build());

    /**
     * A ready-built creative computer of the given kind and tier with every board slot filled. On
     * non-laptops the GPU steps down until the PSU and cooling can carry the build.
     */
    public static ItemStack loadedComputer(ComputerKind kind, int tier) {
        // The plain computer stack that receives the finished parts list at the end.
        ItemStack stack = ModItems.computer(kind, tier);
        // Slot layout used below: 0 board, 1 and up CPUs, 3 laptop screen, 5 and up RAM, 11 and up
        // GPUs, 14 and up M.2 drives, 16 and up coolers, 21 power saver; PSU and storage slots
        // come from LaptopStorage. Unfilled slots stay EMPTY.
        var parts = NonNullList.withSize(22, ItemStack.EMPTY);
        var board = ModItems.part(kind, PartType.MOTHERBOARD, tier);
        parts.set(0, board);
        // One CPU is chosen once and copied into each socket, so every slot holds its own stack.
        var cpu = bestCpuFor(kind, tier, board);
        for (int s = 0; s < PartSpecs.boardCpuSlots(kind, tier); s++) parts.set(1 + s, cpu.copy());
        // Only laptops get a screen.
        if (kind == ComputerKind.LAPTOP) parts.set(3, ModItems.part(kind, PartType.SCREEN, tier));
        // PSU positions come from the PSU_SLOTS table, and each kind picks its own power part
        // type.
        for (int s = 0; s < PartSpecs.boardPsuSlots(kind, tier); s++) {
            parts.set(LaptopStorage.PSU_SLOTS[s], ModItems.part(kind, kind.powerType(), tier));
        }
        // The saver list is indexed by tier-1, so tier 1 takes entry 0 and tier 5 takes entry 4.
        if (PowerSaverItem.fits(kind)) parts.set(21,
                new ItemStack(ModItems.POWER_SAVERS.get(tier - 1).get()));
        // GPUs start at the default part for the tier; the loop further down may replace them.
        for (int s = 0; s < PartSpecs.boardGpuSlots(kind, tier); s++) {
            parts.set(11 + s, ModItems.part(kind, PartType.GPU, tier));
        }
        // Each RAM slot gets its own stack from bestRam.
        for (int s = 0; s < PartSpecs.boardRamSlots(kind, tier); s++) {
            parts.set(5 + s, ModItems.bestRam(kind, tier));
        }
        // Laptops take NVMe drives; desktops an SSD in the first slot, HDDs elsewhere.
        int ssdTier = tier * 5 - 1;
        // ssdTier is tier*5-1, so tier 1 gives 4 and tier 3 gives 14. Laptops get NVMe in every
        // slot, a desktop gets an SSD only in slot 0, and all other slots and kinds get HDDs.
        for (int s = 0; s < PartSpecs.boardStorageSlots(kind, tier); s++) {
            var type = kind == ComputerKind.LAPTOP ? DriveType.NVME
                    : kind == ComputerKind.DESKTOP && s == 0 ? DriveType.SSD : DriveType.HDD;
            // storageIndex maps the nth storage slot to its position in the parts list.
            parts.set(LaptopStorage.storageIndex(s), ModItems.drive(type, ssdTier));
        }
        // Coolers go in before GPU selection, since the fit check needs them.
        if (kind != ComputerKind.LAPTOP) {
            // Tiers 1–3 use a fan at tier*6-1 (5, 11, 17); tier 4 uses liquid 9 and tier 5 liquid
            // 19.
            var cooler = tier < 4 ? ModItems.cooler(CoolerType.FAN, tier * 6 - 1)
                    : ModItems.cooler(CoolerType.LIQUID, tier == 4 ? 9 : 19);
            // Copied per slot so the slots never share one stack.
            for (int s = 0; s < PartSpecs.boardCoolerSlots(kind, tier); s++) parts.set(16 + s, cooler.copy());
        }
        for (int s = 0; s < PartSpecs.boardM2Slots(kind, tier); s++) {
            // M.2 slots take NVMe drives at the same ssdTier on every kind that has them.
            parts.set(14 + s, ModItems.drive(DriveType.NVME, ssdTier));
        }
        // Step non-laptop GPUs down until the build fits.
        if (kind != ComputerKind.LAPTOP) {
            // The number of GPU variants that exist for this kind and tier.
            int gpuSteps = PartSpec.tier(kind, PartType.GPU, tier).size();
            // Each pass checks fits before stepping down, starting one below the last variant
            // index; with 3 variants it checks, sets variant 1, checks, sets variant 0 and then
            // leaves without checking again.
            for (int s = gpuSteps - 2; s >= 0; s--) {
                if (fits(parts)) break;
                for (int g = 0; g < PartSpecs.boardGpuSlots(kind, tier); g++) {
                    parts.set(11 + g, ModItems.part(kind, PartType.GPU, tier, s));
                }
            }
        }
        // An immutable copy is written; NonNullList never holds null, so List.copyOf cannot fail
        // on an element.
        LaptopStorage.writeParts(stack, List.copyOf(parts));
        // The returned stack is a new one on every call.
        return stack;
    }

    /** The highest CPU of this tier or the one below that fits the board. */
    private static ItemStack bestCpuFor(ComputerKind kind, int tier, ItemStack board) {
        // If the board is not a PartItem, b is null and is passed to cpuFits as it is.
        PartItem b = board.getItem() instanceof PartItem pi ? pi : null;
        // Tries the requested tier, then one below, never below 1; tier 4 tries 4 then 3, tier 1
        // tries only 1.
        for (int t = tier; t >= Math.max(1, tier - 1); t--) {
            // Highest variant index first, so the first CPU that fits is the top one of that tier.
            for (int s = PartSpec.tier(kind, PartType.CPU, t).size() - 1; s >= 0; s--) {
                ItemStack cpu = ModItems.part(kind, PartType.CPU, t, s);
                // Returns on the first match, so a fitting CPU from the requested tier always
                // beats one from the tier below.
                if (cpu.getItem() instanceof PartItem c && PartRules.cpuFits(b, c)) return cpu;
            }
        }
        // When nothing fits, the tier's default CPU is returned anyway.
        return ModItems.part(kind, PartType.CPU, tier); // fallback when nothing fits
    }

    /** Draw stays within 80% of the PSU rating and heat within cooling. */
    private static boolean fits(List<ItemStack> parts) {
        // Scaling both sides by 100 keeps the 80% check in integers; with a 500 rating the limit
        // is 40000, so a draw of 400 fits and 401 does not.
        return LaptopStorage.watts(parts) * 100 <= ComputerStatus.psuRating(parts) * 80
                && LaptopStorage.heat(parts) <= LaptopStorage.cooling(parts);
    }

    /**
     * Only holds static registrations; never instantiated.
     */
    private ModCreativeTabs() {}
}
