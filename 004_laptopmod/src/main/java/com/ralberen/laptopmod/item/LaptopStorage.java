package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.registry.ModComponents;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * Layout of a laptop: flat install slots for its parts, and its stored items as a list of
 * (item, count) {@link StoredStack}s.
 */
public final class LaptopStorage {

    // ===== install slots (flat) =====
    public static final int PART_SLOTS = 18;
    /** Maximum number of stored entries. */
    public static final int MAX_ITEMS = 32000;
    /**
     * Equal to MAX_ITEMS, so the GUI storage slot count and the stored-entry cap always change
     * together.
     */
    public static final int STORAGE_SLOTS = MAX_ITEMS;
    /**
     * Flat layout of 18 slots: board 0, CPUs 1-2, screen 3, battery 4, RAM 5-8, drives 9-10, GPUs
     * 11-13, M.2 14-15, coolers 16-17. Each *_FIRST + MAX_* must reach the next block's start.
     */
    public static final int MOTHERBOARD = 0;
    public static final int CPU_FIRST = 1;     public static final int MAX_CPU = 2;
    public static final int SCREEN = 3;
    public static final int BATTERY = 4;
    public static final int RAM_FIRST = 5;     public static final int MAX_RAM = 4;
    public static final int STORAGE_FIRST = 9; public static final int MAX_DRIVES = 2;
    public static final int GPU_FIRST = 11;    public static final int MAX_GPU = 3;
    public static final int M2_FIRST = 14;     public static final int MAX_M2 = 2;
    /** Computer cooling: up to {@link #MAX_COOLER} components. */
    public static final int COOLER_FIRST = 16; public static final int MAX_COOLER = 2;

    /** Most items first, then by item id. */
    public static final Comparator<ItemStack> BY_COUNT =
            Comparator.comparingInt(ItemStack::getCount).reversed()
                    .thenComparing(s -> BuiltInRegistries.ITEM.getKey(s.getItem()));

    // ===== drive slots =====
    public static int storageIndex(int k) { return 9 + k; }
    /** Slot index {@code idx} as a drive ordinal, or -1 if it is not one. */
    public static int storageOrdinal(int idx) {
        // 9 and 11 are STORAGE_FIRST and STORAGE_FIRST + MAX_DRIVES. For example, slot 10 gives
        // ordinal 1 and slot 11 gives -1.
        return idx >= 9 && idx < 11 ? idx - 9 : -1;
    }

    /** Copies a component's contents into {@code target} at {@code offset}. */
    private static void copyOut(ItemContainerContents contents, NonNullList<ItemStack> target, int offset) {
        // Extra component slots beyond the target's room are dropped. If the component has fewer
        // slots, the rest of the target keeps its existing stacks.
        int n = Math.min(contents.getSlots(), target.size() - offset);
        for (int i = 0; i < n; i++) target.set(offset + i, contents.getStackInSlot(i).copy());
    }

    // ===== install =====

    /** The laptop's install slots, padded to {@link #PART_SLOTS}. */
    public static NonNullList<ItemStack> readParts(ItemStack laptop) {
        NonNullList<ItemStack> list = NonNullList.withSize(PART_SLOTS, ItemStack.EMPTY);
        // A laptop without the PARTS component reads as 18 empty slots.
        copyOut(laptop.getOrDefault(ModComponents.PARTS.get(), ItemContainerContents.EMPTY), list, 0);
        return list;
    }

    public static void writeParts(ItemStack laptop, List<ItemStack> parts) {
        laptop.set(ModComponents.PARTS.get(), ItemContainerContents.fromItems(parts));
    }

    // ===== storage =====

    /** Stored items as a flat list of stacks. */
    public static List<ItemStack> readStorage(ItemStack laptop) {
        // The STACKS component wins. The legacy STORAGE/STORAGE_B halves are read only while it is
        // absent.
        List<StoredStack> stored = laptop.get(ModComponents.STACKS.get());
        if (stored != null) {
            List<ItemStack> out = new ArrayList<>(stored.size());
            // Entries past MAX_ITEMS are dropped on read.
            for (int i = 0; i < Math.min(stored.size(), MAX_ITEMS); i++) out.add(stored.get(i).toStack());
            return out;
        }
        // Legacy components: merge the two old halves into one list, combining identical items.
        List<ItemStack> list = new ArrayList<>();
        ItemContainerContents a = laptop.getOrDefault(
                ModComponents.STORAGE.get(), ItemContainerContents.EMPTY);
        ItemContainerContents b = laptop.getOrDefault(
                ModComponents.STORAGE_B.get(), ItemContainerContents.EMPTY);
        int n = 0;
        for (ItemContainerContents contents : List.of(a, b)) {
            // n counts distinct entries, not items. Once it hits MAX_ITEMS, every later stack is
            // skipped, even one that would merge into an existing entry.
            for (int i = 0; i < contents.getSlots() && n < MAX_ITEMS; i++) {
                ItemStack s = contents.getStackInSlot(i);
                if (s.isEmpty()) continue;
                int at = -1;
                // Entries are already merged, so at most one k matches.
                for (int k = 0; k < n; k++) if (ItemStack.isSameItemSameComponents(list.get(k), s)) at = k;
                // Merged counts are summed with no stack-size cap.
                if (at >= 0) list.get(at).grow(s.getCount());
                else { list.add(s.copy()); n++; }
            }
        }
        return list;
    }

    public static void writeStorage(ItemStack laptop, List<ItemStack> storage) {
        // Trailing empty stacks are trimmed. Empty stacks between filled ones are kept and stored.
        int last = storage.size();
        while (last > 0 && storage.get(last - 1).isEmpty()) last--;
        List<StoredStack> out = new ArrayList<>(last);
        for (int i = 0; i < last; i++) out.add(StoredStack.of(storage.get(i)));
        // STACKS is written even when the list is empty, and the legacy halves are removed. After
        // any write, reads never fall back to the legacy path.
        laptop.set(ModComponents.STACKS.get(), out);
        laptop.remove(ModComponents.STORAGE.get());   // legacy components
        laptop.remove(ModComponents.STORAGE_B.get());
    }

    // ===== battery =====

    public static int getCharge(ItemStack laptop) {
        return BatteryItem.getCharge(readParts(laptop).get(BATTERY));
    }

    /** Charges the installed pack by up to {@code amount}; returns what was actually accepted. */
    public static int addCharge(ItemStack laptop, int amount) {
        NonNullList<ItemStack> parts = readParts(laptop);
        ItemStack battery = parts.get(BATTERY);
        if (!(battery.getItem() instanceof BatteryItem b)) return 0;
        int before = BatteryItem.getCharge(battery);
        // The amount accepted is clamped to 0..free room. For example, with max 1000, charge 900
        // and amount 500, it accepts 100. A negative amount or a full pack gives 0.
        int accepted = Math.max(0, Math.min(amount, b.maxCharge() - before));
        if (accepted > 0) {
            BatteryItem.setCharge(battery, before + accepted);
            // readParts returns copies, so the new charge reaches the laptop only through this
            // write.
            writeParts(laptop, parts);
        }
        return accepted;
    }

    // ===== derived numbers =====

    /** Total number of stored items. */
    public static int usedItems(ItemStack laptop) {
        List<StoredStack> stored = laptop.get(ModComponents.STACKS.get());
        if (stored == null) {
            return readStorage(laptop).stream().mapToInt(ItemStack::getCount).sum();
        }
        // Summed as a long and clamped, so a huge total saturates at Integer.MAX_VALUE instead of
        // wrapping.
        long n = 0;
        for (StoredStack s : stored) n += s.count();
        return (int) Math.min(Integer.MAX_VALUE, n);
    }

    /** Round-down percent, capped at 100. */
    public static int fillPercent(int used, int capacity) {
        // Uses long math to avoid overflow. For example, used 250 with capacity 1000 gives 25.
        // Used above capacity gives 100.
        return capacity <= 0 ? 0 : (int) Math.min(100L, used * 100L / capacity);
    }

    public static int capacity(List<ItemStack> parts) {
        // Limited by both the installed drives and the installed RAM.
        int cap = Math.min(storageCapacity(parts), ramLimit(parts));
        // -1 means no CPU installed yet, no limit.
        int limit = cpuLimit(parts);
        // With no motherboard, ramLimit already makes the capacity 0, whatever cpuLimit returns.
        if (limit >= 0) cap = Math.min(cap, limit);
        // Never size above what the stored list can hold.
        return Math.min(cap, MAX_ITEMS);
    }

    /**
     * Can this item pile onto one storage stack? Computers never pile; everything else piles if it is
     * stackable or belongs to this mod.
     */
    public static boolean piles(ItemStack s) {
        if (s.getItem() instanceof ComputerItem) return false;
        return s.isStackable()
                || BuiltInRegistries.ITEM.getKey(s.getItem()).getNamespace().equals("laptopmod");
    }

    /** Live-slot count for the GUI: the capacity clamped to 0..{@link #MAX_ITEMS}. */
    public static int slotsFor(int capacity) {
        return Math.max(0, Math.min(MAX_ITEMS, capacity));
    }

    /** Battery charge as a percent, for the GUI gauge. 0 with no battery. */
    public static int batteryPercent(ItemStack battery) {
        return battery.getItem() instanceof BatteryItem b
                ? percent(BatteryItem.getCharge(battery), b.maxCharge()) : 0;
    }

    /** Integer percent, clamped to 0..100; 0 when {@code max} is not positive. */
    public static int percent(long value, long max) {
        // For example, 333 of 1000 rounds down to 33.
        return max <= 0 ? 0 : (int) Math.max(0, Math.min(100, value * 100 / max));
    }

    // ===========================================================
    // Part rules derived from the installed parts.
    // ===========================================================

    /** Item cap from the installed RAM module limits — see {@link RamItem}. Zero with no motherboard. */
    public static int ramLimit(List<ItemStack> parts) {
        if (!(parts.get(MOTHERBOARD).getItem() instanceof PartItem mb && mb.type == PartType.MOTHERBOARD)) {
            return 0;
        }
        int cap = 0;
        // Only the RAM slots this board offers are counted. Modules in later RAM slots add
        // nothing.
        for (int k = 0; k < PartSpecs.boardRamSlots(mb.kind, mb.tier); k++) {
            if (parts.get(RAM_FIRST + k).getItem() instanceof PartItem p
                    && p.type == PartType.RAM && p instanceof RamItem r) {
                cap += r.limitItems();
            }
        }
        return cap;
    }

    /** Item capacity from the installed drives in the storage and M.2 slots the motherboard offers. */
    public static int storageCapacity(List<ItemStack> parts) {
        if (!(parts.get(MOTHERBOARD).getItem() instanceof PartItem mb && mb.type == PartType.MOTHERBOARD)) {
            return 0; // no motherboard → no storage slots
        }
        int cap = 0;
        // Drives in storage slots the board does not offer are ignored. A drive needs both the
        // STORAGE type and DriveItem to count.
        for (int k = 0; k < PartSpecs.boardStorageSlots(mb.kind, mb.tier); k++) {
            if (parts.get(storageIndex(k)).getItem() instanceof PartItem p
                    && p.type == PartType.STORAGE && p instanceof DriveItem d) {
                cap += d.items();
            }
        }
        // M.2 expansion adds storage on top of the motherboard's own slots.
        for (int k = 0; k < PartSpecs.boardM2Slots(mb.kind, mb.tier); k++) {
            // M.2 slots count any DriveItem, without checking the type field.
            if (parts.get(M2_FIRST + k).getItem() instanceof DriveItem d) cap += d.items();
        }
        return cap;
    }

    /**
     * Item cap from the installed CPUs: 64 items per CPU thread. {@code -1} = no limit (no motherboard or
     * no CPU yet).
     */
    public static int cpuLimit(List<ItemStack> parts) {
        if (!(parts.get(MOTHERBOARD).getItem() instanceof PartItem mb && mb.type == PartType.MOTHERBOARD)) {
            return -1;
        }
        int total = 0;
        boolean any = false;
        for (int k = 0; k < PartSpecs.boardCpuSlots(mb.kind, mb.tier); k++) {
            if (parts.get(CPU_FIRST + k).getItem() instanceof PartItem c && c.type == PartType.CPU) {
                // For example, two CPUs of 8 threads each give 2 × 8 × 64 = 1024 items.
                total += PartSpecs.cpuThreads(c.kind, c.tier, c.step) * 64;
                any = true;
            }
        }
        // Returns -1 only when no CPU is found, so CPUs with zero threads give a hard cap of 0.
        return any ? total : -1;
    }

    /** Total installed peak draw (W). */
    public static int watts(List<ItemStack> parts) {
        int w = 0;
        for (ItemStack s : parts) {
            if (!(s.getItem() instanceof PartItem p)) continue;
            // Every slot is summed. PSU, MONITOR and other types fall to default and add 0.
            w += switch (p.type) {
                case MOTHERBOARD -> PartSpecs.boardWatts(p.kind, p.tier, p.step);
                case CPU -> PartSpecs.cpuWatts(p.kind, p.tier, p.step);
                case GPU -> PartSpecs.gpuWatts(p.kind, p.tier, p.step);
                case RAM -> PartSpecs.ramWatts(p.kind, p.tier);
                case STORAGE -> p instanceof DriveItem d ? d.watts() : 0;
                case SCREEN -> PartSpecs.screenWatts(p.tier, p.step);
                case COOLER -> p instanceof CoolerItem c ? c.watts() : 0;
                default -> 0;
            };
        }
        return w;
    }

    /**
     * Power drawn from the grid (W): {@link #watts} ÷ the efficiency of the PSU in the battery slot
     * ({@link PartSpecs#psuEfficiency}). 0 with no PSU; rounds up.
     */
    public static int gridWatts(List<ItemStack> parts) {
        if (!(parts.get(BATTERY).getItem() instanceof PartItem p && p.type == PartType.PSU)) return 0;
        // Efficiency as an integer percent.
        int eff = Math.max(1, PartSpecs.psuEfficiency(p.kind, p.tier, p.step));
        // For example, 451 W at 90% gives (45100 + 89) / 90 = 502.
        return (watts(parts) * 100 + eff - 1) / eff; // ceil(watts*100/eff) without doubles
    }

    /** Heat output of all installed non-laptop parts. */
    public static int heat(List<ItemStack> parts) {
        int h = 0;
        for (int i = 0; i < parts.size(); i++) {
            // Laptop parts give no heat. Unlike watts, this does count the PSU.
            if (!(parts.get(i).getItem() instanceof PartItem p) || p.kind == ComputerKind.LAPTOP) continue;
            h += switch (p.type) {
                case MOTHERBOARD -> PartSpecs.boardHeat(p.kind, p.tier, p.step);
                case CPU -> PartSpecs.cpuHeat(p.kind, p.tier, p.step);
                case GPU -> PartSpecs.gpuHeat(p.kind, p.tier, p.step);
                case RAM -> PartSpecs.ramHeat(p.kind, p.tier);
                case STORAGE -> p instanceof DriveItem d ? PartSpecs.driveHeat(d.driveType, d.variant) : 0;
                case PSU -> PartSpecs.psuHeat(p.kind, p.tier, p.step);
                default -> 0;
            };
        }
        return h;
    }

    /** Total installed-cooler cooling: sums the {@link CoolerItem}s in the cooler slots. */
    public static int cooling(List<ItemStack> parts) {
        int total = 0;
        // Counts both cooler slots, with no check on what the motherboard offers.
        for (int k = 0; k < MAX_COOLER; k++) {
            if (parts.get(COOLER_FIRST + k).getItem() instanceof CoolerItem c) total += c.cooling();
        }
        return total;
    }

    private LaptopStorage() {}
}
