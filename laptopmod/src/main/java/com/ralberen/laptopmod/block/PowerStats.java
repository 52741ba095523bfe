/*
 * Builds a tally of one cable network. of() creates an empty snapshot and lets DeviceNet.walk call
 * add() for each position it visits. add() sorts the block entity there into producers (generators
 * split by type, or solar panels), storage boxes, chargers or computers, and keeps a capped list
 * of server entries. Callers read the public counters directly, or combine them with producers()
 * and balance(). toTag() packs the numbers into NBT. Each snapshot is filled by one walk; a fresh
 * call to of() builds a new object instead of resetting an old one.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.net.ServerListPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A snapshot of one grid's power devices, computers and servers.                                              */
public final class PowerStats {
    public int solarPanels, generators;
    /**
     * Both arrays are indexed by GeneratorBlock.Type ordinal and sized to the enum, so every type
     * has a slot.
     */
    public final int[] byType = new int[GeneratorBlock.Type.values().length];
    public final long[] madeByType = new long[GeneratorBlock.Type.values().length];
    public int upsUnits, chargers, charging, chargeRate;
    public int computers, running, devices;
    /**
     * made and peak are summed over producers, stored and capacity over non-producer boxes, and
     * watts over running computers only.
     */
    public long made, peak, stored, capacity, watts;
    public long solarMade;
    public final List<ServerListPayload.Entry> servers = new ArrayList<>();

    /** Walks the network from the given position once and tallies every device on it.   */
    public static PowerStats of(Level level, BlockPos start) {
        PowerStats s = new PowerStats();
        // Only the first callback does work; the second is given a no-op.
        DeviceNet.walk(level, start, p -> s.add(level, p), p -> { });
        return s;
    }

    private void add(Level level, BlockPos p) {
        // Counts every position the walk hands over, whatever block entity is there or not.
        devices++;
        BlockEntity be = level.getBlockEntity(p);
        if (be instanceof PowerBoxBlock.PowerBoxEntity box) {
            // Any box that is not a producer is tallied as storage units with its stored and
            // maximum energy.
            if (box.producer()) {
                made += box.made;
                peak += box.peak();
                if (box instanceof GeneratorBlock.GeneratorEntity gen) {
                    generators++;
                    byType[gen.type().ordinal()]++;
                    madeByType[gen.type().ordinal()] += box.made;
                } else { solarPanels++; solarMade += box.made; }
            } else {
                upsUnits += box.units();
                stored += box.energy.getEnergyStored();
                capacity += box.energy.getMaxEnergyStored();
            }
        } else if (be instanceof ChargerBlockEntity charger) {
            chargers++;
            // A charger with rate 0 counts toward chargers but not toward charging or chargeRate.
            if (charger.rate > 0) { charging++; chargeRate += charger.rate; }
        } else if (be instanceof LaptopBlockEntity laptop
                && laptop.getComputer().getItem() instanceof ComputerItem computer) {
            computers++;
            boolean on = laptop.isRunning();
            if (on) { running++; watts += laptop.gridWatts(); }
            // Server entries stop at 200, but servers past the cap are still counted in computers
            // and running.
            if (computer.kind == ComputerKind.SERVER && servers.size() < 200) {
                List<ItemStack> parts = LaptopStorage.readParts(laptop.getComputer());
                servers.add(new ServerListPayload.Entry(p.immutable(),
                        LaptopStorage.usedItems(laptop.getComputer()),
                        LaptopStorage.capacity(parts), on));
            }
        }
    }

    public int producers() { return solarPanels + generators; }

    /** Production minus consumption — negative means the devices outrun the producers.          */
    public long balance() { return made - chargeRate - watts / 20; }

    /**
     * Only the numeric fields are written; the servers list is not part of the tag.
     */
    public CompoundTag toTag() {
        CompoundTag t = new CompoundTag();
        t.putInt("solar", solarPanels);
        t.putInt("generators", generators);
        t.putInt("ups", upsUnits);
        t.putInt("chargers", chargers);
        t.putInt("charging", charging);
        t.putInt("chargeRate", chargeRate);
        t.putInt("computers", computers);
        t.putInt("running", running);
        t.putInt("devices", devices);
        t.putLong("made", made);
        t.putLong("peak", peak);
        t.putLong("stored", stored);
        t.putLong("capacity", capacity);
        t.putLong("watts", watts);
        t.putLong("solarMade", solarMade);
        t.putIntArray("byType", byType);
        t.putLongArray("madeByType", madeByType);
        return t;
    }
}
