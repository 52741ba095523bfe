/*
 * Holds one laptop and a 200,000 FE buffer, and on each server tick turns a per-tick slice of
 * buffered energy into laptop battery charge. The slice comes from the block's configured wattage.
 * Energy becomes charge at 18 FE per unit through a carried remainder. The CHARGING block state
 * and the comparator output follow from when charge was last drawn and from the laptop's
 * percentage. Only energy and the laptop are saved; the remainder, rate and timing fields start
 * fresh after loading.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.EnergyStorage;

/** 充电底座/立架：放一台笔记本充电，功率取 Config.CHARGER_WATTS/STAND_WATTS。 */
public class ChargerBlockEntity extends BlockEntity {
    public final ChargerEnergy energy = new ChargerEnergy();
    private ItemStack laptop = ItemStack.EMPTY;
    /**
     * Starting 100 ticks in the past makes a freshly placed charger read as not charging.
     */
    private long chargedAt = -100;
    public int rate; // 最近一次实际消耗的 FE

    public ChargerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CHARGER.get(), pos, state);
    }

    public ItemStack getLaptop() {
        return laptop;
    }

    public void setLaptop(ItemStack s) {
        laptop = s;
        setChanged();
    }

    public ItemStack takeLaptop() {
        ItemStack s = laptop;
        laptop = ItemStack.EMPTY;
        setChanged();
        return s;
    }

    /** 笔记本电池电量百分比；没放笔记本为 0。 */
    public int laptopPercent() {
        // The percentage comes from the fifth entry of the laptop's part list.
        return laptop.isEmpty() ? 0 : LaptopStorage.batteryPercent(LaptopStorage.readParts(laptop).get(4));
    }

    /**
     * Carries FE × 100 not yet turned into a charge unit from tick to tick, so small per-tick
     * draws still add up.
     */
    private int chargeRemainder;

    /** 本器具功率：立架用 STAND_WATTS，否则 CHARGER_WATTS。 */
    public int watts() {
        return getBlockState().getBlock() instanceof ChargerBlock c && c.stand
                ? Config.STAND_WATTS.get() : Config.CHARGER_WATTS.get();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, ChargerBlockEntity be) {
        if (!be.laptop.isEmpty() && be.energy.getEnergyStored() > 0
                && be.laptopPercent() < 100) {
            int watts = be.watts();
            // Watts are divided by 20 and rounded up, with at least 1 and no more than is stored:
            // 100 W gives (100 + 19) / 20 = 5 FE per tick.
            int fe = Math.min(be.energy.getEnergyStored(), Math.max(1, (watts + 19) / 20)); // 每 tick 的份额
            be.chargeRemainder += fe * 100;
            // 1800 hundredths of FE make one unit: at 5 FE per tick the remainder runs 500, 1000,
            // 1500, 2000, so the fourth tick yields one unit and keeps 200.
            int charge = be.chargeRemainder / 1800;
            be.chargeRemainder %= 1800;
            int accepted = 0;
            if (charge > 0) accepted = LaptopStorage.addCharge(be.laptop, charge);
            // The slice is drained even when the laptop accepts nothing, and chargedAt is stamped
            // whenever energy and a non-full laptop were both present.
            be.energy.drain(fe);
            be.chargedAt = level.getGameTime();
            be.rate = fe;
            if (accepted > 0) be.setChanged();
        }
        // Once 10 ticks pass without a charge step, the rate drops to 0 and CHARGING turns false;
        // the block state is only rewritten when its value actually changes.
        if (level.getGameTime() - be.chargedAt >= 10) be.rate = 0; // 10 tick 没充电就视为停止
        boolean charging = level.getGameTime() - be.chargedAt < 10 && !be.laptop.isEmpty();
        if (state.getValue(ChargerBlock.CHARGING) != charging) {
            level.setBlock(pos, state.setValue(ChargerBlock.CHARGING, charging), 3);
        }
        // Every 20 ticks, comparators are notified if the percentage moved; lastPercent starts at
        // −1, so the first check always notifies.
        if (level.getGameTime() % 20 == 0) {
            int p = be.laptopPercent();
            if (p != be.lastPercent) {
                be.lastPercent = p;
                level.updateNeighbourForOutputSignal(pos, state.getBlock());
            }
        }
    }

    private int lastPercent = -1;

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider r) {
        super.saveAdditional(tag, r);
        tag.putInt("energy", this.energy.getEnergyStored());
        if (!laptop.isEmpty()) tag.put("laptop", laptop.save(r));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider r) {
        super.loadAdditional(tag, r);
        this.energy.set(tag.getInt("energy"));
        laptop = tag.contains("laptop")
                ? ItemStack.parse(r, tag.getCompound("laptop")).orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
    }

    public class ChargerEnergy extends EnergyStorage {
        ChargerEnergy() {
            // Capacity is 200,000 FE, input is at most 2,000 per call, and extraction is 0, so
            // nothing can be pulled out through this storage.
            super(200_000, 2_000, 0);
        }

        @Override
        public int receiveEnergy(int toReceive, boolean simulate) {
            int r = super.receiveEnergy(toReceive, simulate);
            // As an inner class it marks the owning charger dirty, and only for real,
            // non-simulated receipts.
            if (r > 0 && !simulate) setChanged();
            return r;
        }

        void set(int v) {
            // Clamps to the range 0 to capacity, which keeps drain from going negative and caps
            // values loaded from saves.
            this.energy = Math.max(0, Math.min(this.capacity, v));
        }

        void drain(int v) {
            set(this.energy - v);
        }
    }
}
