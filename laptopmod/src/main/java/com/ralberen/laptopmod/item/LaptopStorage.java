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
 * Parts live in fixed slots of a container component; stored files live in a list of
 * stacks. The legacy storage containers are still read, merged into the list, and removed
 * on the next write.
 */
public final class LaptopStorage {
    /**
     * This covers indices 0-21, up to SAVER. readParts sizes the list by it, so any new slot index
     * must stay below it.
     */
    public static final int PART_SLOTS = 22;
    public static final int MAX_ITEMS = 32000;
    /**
     * The storage slot count equals the item cap.
     */
    public static final int STORAGE_SLOTS = MAX_ITEMS;

    // part slot indices
    public static final int MOTHERBOARD = 0;
    public static final int CPU_FIRST = 1;
    public static final int MAX_CPU = 2;
    public static final int SCREEN = 3;
    /**
     * Index 4 is both the battery slot and the first PSU slot, and the part type decides which one
     * it is.
     */
    public static final int BATTERY = 4;
    public static final int RAM_FIRST = 5;
    public static final int MAX_RAM = 4;
    public static final int STORAGE_FIRST = 9;   // first two storage drive slots
    public static final int MAX_DRIVES = 4;
    public static final int GPU_FIRST = 11;
    public static final int MAX_GPU = 3;
    public static final int M2_FIRST = 14;
    public static final int MAX_M2 = 2;
    public static final int COOLER_FIRST = 16;
    public static final int MAX_COOLER = 2;
    public static final int STORAGE_MORE = 18;   // storage drives 3-4
    public static final int PSU_SECOND = 20;
    public static final int SAVER = 21;          // power saver slot

    /** PSU slots; the first one shares its index with the battery slot. */
    public static final int[] PSU_SLOTS = {BATTERY, PSU_SECOND};

    /** Part slot of the k-th storage drive: 0-1 map to 9-10, 2-3 map to 18-19. */
    public static int storageIndex(int k) {
        // Only valid for k from 0 to MAX_DRIVES - 1. For example, k = 4 would land on PSU_SECOND.
        return k < 2 ? STORAGE_FIRST + k : STORAGE_MORE + k - 2;
    }

    /**
     * Inverse of storageIndex: 10 gives 1 and 19 gives 3. Any non-storage slot gives -1.
     */
    public static int storageOrdinal(int idx) {
        if (idx >= STORAGE_FIRST && idx < GPU_FIRST) {
            return idx - STORAGE_FIRST;
        }
        if (idx >= STORAGE_MORE && idx < PSU_SECOND) {
            return idx - STORAGE_MORE + 2;
        }
        return -1;
    }

    public static int psuOrdinal(int idx) {
        // Slot 4 gives 0, slot 20 gives 1, and any other slot gives -1.
        return idx == BATTERY ? 0 : idx == PSU_SECOND ? 1 : -1;
    }

    /**
     * Largest counts come first, and equal counts are ordered by registry id.
     */
    public static final Comparator<ItemStack> BY_COUNT = Comparator.comparingInt(ItemStack::getCount)
            .reversed().thenComparing(s -> BuiltInRegistries.ITEM.getKey(s.getItem()));

    // --- low-level: legacy slot containers read-only, part containers read/write ---
    private static void copyOut(ItemContainerContents contents, NonNullList<ItemStack> target, int offset) {
        // Only the overlap is copied. Extra stored slots are dropped, and target slots past the
        // stored ones keep their value. Copies keep later edits out of the component.
        int n = Math.min(contents.getSlots(), target.size() - offset);
        for (int i = 0; i < n; i++) {
            target.set(offset + i, contents.getStackInSlot(i).copy());
        }
    }


    /**
     * Always PART_SLOTS long. A stack without the component reads as all empty.
     */
    public static NonNullList<ItemStack> readParts(ItemStack laptop) {
        NonNullList<ItemStack> list = NonNullList.withSize(PART_SLOTS, ItemStack.EMPTY);
        copyOut(laptop.getOrDefault(ModComponents.PARTS.get(), ItemContainerContents.EMPTY), list, 0);
        return list;
    }


    public static void writeParts(ItemStack laptop, List<ItemStack> parts) {
        // Edits to a list from readParts only take effect after this call.
        laptop.set(ModComponents.PARTS.get(), ItemContainerContents.fromItems(parts));
    }

    /** Stored files as a list of stacks, falling back to the legacy slot containers. */
    public static List<ItemStack> readStorage(ItemStack laptop) {
        // Once the list component exists, the legacy containers are ignored even if they are still
        // present. At most MAX_ITEMS entries are read.
        List<StoredStack> stored = laptop.get(ModComponents.STACKS.get());
        if (stored != null) {
            List<ItemStack> out = new ArrayList<>(stored.size());
            for (int i = 0; i < Math.min(stored.size(), MAX_ITEMS); i++) {
                out.add(stored.get(i).toStack());
            }
            return out;
        }
        // Legacy: merge both slot containers, combining equal stacks.
        List<ItemStack> list = new ArrayList<>();
        ItemContainerContents primary = laptop.getOrDefault(ModComponents.STORAGE.get(), ItemContainerContents.EMPTY);
        ItemContainerContents secondary = laptop.getOrDefault(ModComponents.STORAGE_B.get(), ItemContainerContents.EMPTY);
        int n = 0;
        for (ItemContainerContents contents : List.of(primary, secondary)) {
            // n counts distinct entries. Merging into an existing entry does not raise n, so the
            // cap limits entries, not items.
            for (int i = 0; i < contents.getSlots() && n < MAX_ITEMS; i++) {
                ItemStack s = contents.getStackInSlot(i);
                if (s.isEmpty()) {
                    continue;
                }
                int at = -1;
                for (int k = 0; k < n; k++) {
                    if (ItemStack.isSameItemSameComponents(list.get(k), s)) {
                        at = k;
                    }
                }
                if (at >= 0) {
                    // Merged counts can exceed a normal stack size, since storage keeps one entry
                    // per kind.
                    list.get(at).grow(s.getCount());
                } else {
                    list.add(s.copy());
                    n++;
                }
            }
        }
        return list;
    }

    // Trailing empty stacks are dropped; the legacy components are removed.
    public static void writeStorage(ItemStack laptop, List<ItemStack> storage) {
        // Empty stacks in the middle are kept, so positions before the last filled entry stay the
        // same.
        int last = storage.size();
        while (last > 0 && storage.get(last - 1).isEmpty()) {
            last--;
        }
        List<StoredStack> out = new ArrayList<>(last);
        for (int i = 0; i < last; i++) {
            out.add(StoredStack.of(storage.get(i)));
        }
        laptop.set(ModComponents.STACKS.get(), out);
        // Removing the legacy containers makes every later read take the list path.
        laptop.remove(ModComponents.STORAGE.get());
        laptop.remove(ModComponents.STORAGE_B.get());
    }

    // --- high-level API ---
    public static int getCharge(ItemStack laptop) {
        return BatteryItem.getCharge(readParts(laptop).get(BATTERY));
    }

    public static int addCharge(ItemStack laptop, int amount) {
        NonNullList<ItemStack> parts = readParts(laptop);
        ItemStack battery = parts.get(BATTERY);
        if (battery.getItem() instanceof BatteryItem b) {
            int before = BatteryItem.getCharge(battery);
            // Accepts at most the free room and never a negative amount. For example, with max
            // 1000, charge 900 and amount 250, 100 is accepted. The stack is only rewritten when
            // something was added.
            int accepted = Math.max(0, Math.min(amount, b.maxCharge() - before));
            if (accepted > 0) {
                BatteryItem.setCharge(battery, before + accepted);
                writeParts(laptop, parts);
            }
            return accepted;
        }
        return 0;
    }

    public static int usedItems(ItemStack laptop) {
        List<StoredStack> stored = laptop.get(ModComponents.STACKS.get());
        if (stored == null) {
            return readStorage(laptop).stream().mapToInt(ItemStack::getCount).sum(); // legacy store
        }
        // total stored items, capped at Integer.MAX_VALUE
        long n = 0;
        for (StoredStack s : stored) {
            n += s.count();
        }
        return (int) Math.min(Integer.MAX_VALUE, n);
    }

    /** Files as 0-100% of capacity. */
    public static int fillPercent(int used, int capacity) {
        // Long arithmetic avoids overflow, and usage over capacity shows as 100.
        return capacity <= 0 ? 0 : (int) Math.min(100L, used * 100L / capacity);
    }

    /**
     * Total storage capacity: the slotted drives' items, but never more than the slotted
     * RAM permits, never more than the installed CPUs can operate, and never above
     * {@link #MAX_ITEMS}.
     */
    public static int capacity(List<ItemStack> parts) {
        // A CPU limit of -1 means the CPUs impose no limit, not a limit of -1.
        int cap = Math.min(storageCapacity(parts), ramLimit(parts));
        int limit = cpuLimit(parts);
        if (limit >= 0) {
            cap = Math.min(cap, limit);
        }
        return Math.min(cap, MAX_ITEMS);
    }

    /** A computer with no parts and no stored files. */
    public static boolean isEmptyComputer(ItemStack s) {
        // Only computer items can be empty computers.
        if (!(s.getItem() instanceof ComputerItem)) {
            return false;
        }
        for (ItemStack part : readParts(s)) {
            if (!part.isEmpty()) {
                return false;
            }
        }
        for (ItemStack file : readStorage(s)) {
            if (!file.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Strips the content components from an empty computer, so that all empty computers
     * have the same stored form and stack together. Other stacks are returned unchanged.
     */
    public static ItemStack normalize(ItemStack s) {
        if (!isEmptyComputer(s)) {
            return s;
        }
        // Works on a copy, so the caller's stack keeps its components.
        ItemStack clean = s.copy();
        clean.remove(ModComponents.PARTS.get());
        clean.remove(ModComponents.STACKS.get());
        clean.remove(ModComponents.STORAGE.get());
        clean.remove(ModComponents.STORAGE_B.get());
        return clean;
    }


    /** storable = anything except a computer that has contents */
    public static boolean storable(ItemStack s) {
        // A computer with parts or files cannot be stored, which keeps computers from nesting with
        // contents.
        return !(s.getItem() instanceof ComputerItem) || isEmptyComputer(s);
    }

    /** A storable stack piles in storage if it is stackable or an item of this mod. */
    public static boolean piles(ItemStack s) {
        if (!storable(s)) {
            return false;
        }
        // Items from the mod's own namespace pile even when they are not stackable.
        return s.isStackable()
                || BuiltInRegistries.ITEM.getKey(s.getItem()).getNamespace().equals("laptopmod");
    }

    public static int slotsFor(int capacity) {
        // Clamped to 0..STORAGE_SLOTS, so a negative capacity gives 0.
        return Math.max(0, Math.min(STORAGE_SLOTS, capacity));
    }

    /** battery charge as 0-100% */
    public static int batteryPercent(ItemStack battery) {
        return battery.getItem() instanceof BatteryItem b
                ? percent(BatteryItem.getCharge(battery), b.maxCharge()) : 0;
    }

    public static int percent(long value, long max) {
        // Long math avoids overflow, and the result is clamped to 0-100. For example, 250 of 1000
        // gives 25.
        return max <= 0 ? 0 : (int) Math.max(0, Math.min(100, value * 100 / max));
    }


    /** item limit of the RAM in the motherboard's RAM slots */
    public static int ramLimit(List<ItemStack> parts) {
        if (parts.get(MOTHERBOARD).getItem() instanceof PartItem mb
                && mb.type == PartType.MOTHERBOARD) {
            int cap = 0;
            // Only the RAM slots the board provides count, and RAM in further slots adds nothing.
            for (int k = 0; k < PartSpecs.boardRamSlots(mb.kind, mb.tier); k++) {
                if (parts.get(RAM_FIRST + k).getItem() instanceof PartItem p
                        && p.type == PartType.RAM && p instanceof RamItem r) {
                    cap += r.limitItems();
                }
            }
            return cap;
        }
        return 0;
    }

    /** storage capacity: drives in the motherboard's storage slots plus drives in its M.2 slots */
    public static int storageCapacity(List<ItemStack> parts) {
        if (parts.get(MOTHERBOARD).getItem() instanceof PartItem mb
                && mb.type == PartType.MOTHERBOARD) {
            int cap = 0;
            // Storage slots need STORAGE-type drives, while M.2 slots take any drive item. Both
            // are limited by the board's slot counts.
            for (int k = 0; k < PartSpecs.boardStorageSlots(mb.kind, mb.tier); k++) {
                if (parts.get(storageIndex(k)).getItem() instanceof PartItem p
                        && p.type == PartType.STORAGE && p instanceof DriveItem d) {
                    cap += d.items();
                }
            }
            for (int k = 0; k < PartSpecs.boardM2Slots(mb.kind, mb.tier); k++) {
                if (parts.get(M2_FIRST + k).getItem() instanceof DriveItem d) {
                    cap += d.items();
                }
            }
            return cap;
        }
        return 0;
    }

    /** item limit of the installed CPUs: -1 when there is no motherboard or no CPU */
    public static int cpuLimit(List<ItemStack> parts) {
        if (parts.get(MOTHERBOARD).getItem() instanceof PartItem mb
                && mb.type == PartType.MOTHERBOARD) {
            int total = 0;
            boolean any = false;
            for (int k = 0; k < PartSpecs.boardCpuSlots(mb.kind, mb.tier); k++) {
                if (parts.get(CPU_FIRST + k).getItem() instanceof PartItem c && c.type == PartType.CPU) {
                    total += c.cpuItems();
                    any = true;
                }
            }
            // "any" separates no CPU (-1) from CPUs whose limits sum to 0.
            return any ? total : -1;
        }
        return -1;
    }

    /** Power draw of the parts, reduced by the slotted power saver's percent. */
    public static int watts(List<ItemStack> parts) {
        int w = rawWatts(parts);
        int save = saverPercent(parts);
        // Integer division rounds the saving down. For example, 333 W with 25% saved gives 333 -
        // 83 = 250.
        return save <= 0 ? w : w - w * save / 100;
    }

    /** Percent saved by the power saver in the saver slot, 0 if none. */
    public static int saverPercent(List<ItemStack> parts) {
        return parts.size() > SAVER && parts.get(SAVER).getItem() instanceof PowerSaverItem s ? s.percent() : 0;
    }

    /** what the parts draw before the power saver */
    public static int rawWatts(List<ItemStack> parts) {
        int w = 0;
        // Every part slot is counted. PSUs, batteries and other types draw 0, and so does a
        // broken part; an overclocked CPU or GPU draws its overclock load.
        for (ItemStack s : parts) {
            if (s.getItem() instanceof PartItem p && !PartHealth.broken(s)) {
                w += switch (p.type) {
                    case MOTHERBOARD, RAM -> p.watts();
                    case CPU, GPU -> (int) Math.round(p.watts() * PartHealth.ocLoad(s));
                    case STORAGE -> s.getItem() instanceof DriveItem d ? d.watts() : 0;
                    case SCREEN -> PartSpecs.screenWatts(p.tier, p.step);
                    case COOLER -> s.getItem() instanceof CoolerItem c ? c.watts() : 0;
                    default -> 0;
                };
            }
        }
        return w;
    }

    /**
     * Power taken from the grid: the parts' draw divided by the PSU efficiency, rounded up;
     * 0 without a PSU.
     */
    public static int gridWatts(List<ItemStack> parts) {
        int eff = psuEfficiency(parts);
        if (eff <= 0) {
            return 0;
        }
        // Ceiling division. For example, 400 W at 90% gives 40089 / 90 = 445.
        return (watts(parts) * 100 + eff - 1) / eff;
    }

    /** rating-weighted efficiency across slotted PSUs — 0 when none is slotted */
    public static int psuEfficiency(List<ItemStack> parts) {
        long sum = 0, rating = 0;
        for (int idx : PSU_SLOTS) {
            if (idx < parts.size() && parts.get(idx).getItem() instanceof PartItem p
                    && p.type == PartType.PSU) {
                int r = p.psuRating();
                sum += (long) r * p.psuEfficiency();
                rating += r;
            }
        }
        // Rating-weighted average, floored at 1 so a slotted PSU never reports 0, which means
        // none. For example, 500 W at 80 and 300 W at 90 give 67000 / 800 = 83.
        return rating <= 0 ? 0 : (int) Math.max(1, sum / rating);
    }


    /** total heat of the slotted parts; laptop parts and broken parts produce none */
    public static int heat(List<ItemStack> parts) {
        int h = 0;
        for (int i = 0; i < parts.size(); i++) {
            // Laptop-kind parts are skipped, and screens and coolers add no heat. Overclock heats
            // CPUs and GPUs, and dried paste heats CPUs further.
            if (parts.get(i).getItem() instanceof PartItem p && p.kind != ComputerKind.LAPTOP
                    && !PartHealth.broken(parts.get(i))) {
                h += switch (p.type) {
                    case MOTHERBOARD, RAM, PSU -> p.heat();
                    case CPU -> (int) Math.round(p.heat() * PartHealth.cpuHeat(parts.get(i)));
                    case GPU -> (int) Math.round(p.heat() * PartHealth.ocLoad(parts.get(i)));
                    case STORAGE -> p instanceof DriveItem d
                            ? PartSpecs.driveHeat(d.driveType, d.variant) : 0;
                    default -> 0;
                };
            }
        }
        return h;
    }

    /** total cooling of the coolers in the cooler slots; dust takes up to half of each away */
    public static int cooling(List<ItemStack> parts) {
        int total = 0;
        for (int k = 0; k < MAX_COOLER; k++) {
            // Only the two cooler slots count, and coolers elsewhere are ignored.
            if (parts.get(COOLER_FIRST + k).getItem() instanceof CoolerItem c) {
                total += (int) Math.round(c.cooling() * PartHealth.coolerFactor(parts.get(COOLER_FIRST + k)));
            }
        }
        return total;
    }

    private LaptopStorage() {
    }
}
