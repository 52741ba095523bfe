/*
 * Charger block entity holding one laptop stack and an energy buffer, moving up to 100 FE per
 * server tick from the buffer into the laptop battery and draining exactly what the laptop
 * accepted. Energy arrives only through the buffer's receiveEnergy, since its extract limit is
 * zero. The tick keeps the rate field and the CHARGING block state in step with whether charging
 * happened in the last 10 game ticks. Every 20 ticks it updates comparator neighbours if the
 * battery percent changed.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.EnergyStorage;

/** 충전기 BE: 자기 에너지를 꽂힌 노트북 배터리로 흘리고 충전 중 상태를 갱신한다. */
public class ChargerBlockEntity extends BlockEntity {
	private static final int CHARGE_RATE = 100; // 틱당 배터리 전달량(FE)

	public final ChargerEnergy energy = new ChargerEnergy();
	private ItemStack laptop = ItemStack.EMPTY;
	/**
	 * Not saved, so after loading it starts at -100 and the charger reads as idle until it next
	 * charges.
	 */
	private long chargedAt = -100; // 마지막으로 충전한 게임 시간
	public int rate; // 최근 틱에 보낸 충전량(FE)
	/**
	 * -1 matches no real percent, so the first 20-tick check always sends a neighbour update.
	 */
	private int lastPercent = -1;

	public ChargerBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.CHARGER.get(), pos, state);
	}

	public ItemStack getLaptop() {
		return laptop;
	}

	public void setLaptop(ItemStack stack) {
		this.laptop = stack;
		setChanged();
	}

	public ItemStack takeLaptop() {
		var taken = laptop;
		laptop = ItemStack.EMPTY;
		setChanged();
		return taken;
	}

	/** 꽂힌 노트북의 배터리 잔량(%), 없으면 0 */
	public int laptopPercent() {
		if (laptop.isEmpty())
			return 0;
		var parts = LaptopStorage.readParts(laptop);
		// Part index 4 is read as the battery for the percent.
		return LaptopStorage.batteryPercent(parts.get(4));
	}

	public static void serverTick(Level level, BlockPos pos, BlockState state, ChargerBlockEntity be) {
		if (!be.laptop.isEmpty() && be.energy.getEnergyStored() > 0) {
			// Offers the smaller of the rate and what is stored, e.g. 60 FE left gives an offer of
			// 60; the laptop may accept less.
			int accepted = LaptopStorage.addCharge(be.laptop,
					Math.min(CHARGE_RATE, be.energy.getEnergyStored()));
			if (accepted > 0) {
				be.energy.drain(accepted);
				be.chargedAt = level.getGameTime();
				be.rate = accepted;
				be.setChanged();
			}
		}
		// 최근에 흘려보냈으면 충전 중 상태로 본다
		if (level.getGameTime() - be.chargedAt >= 10)
			be.rate = 0;
		// Charged at tick 100 counts as charging through tick 109 and stops at 110; removing the
		// laptop turns it off at once.
		boolean charging = level.getGameTime() - be.chargedAt < 10 && !be.laptop.isEmpty();
		if (state.getValue(ChargerBlock.CHARGING) != charging)
			level.setBlock(pos, state.setValue(ChargerBlock.CHARGING, charging), Block.UPDATE_ALL);
		// Comparator output is refreshed at most once a second and only when the percent moves.
		if (level.getGameTime() % 20 == 0) {
			int percent = be.laptopPercent();
			if (percent != be.lastPercent) {
				be.lastPercent = percent;
				level.updateNeighbourForOutputSignal(pos, state.getBlock());
			}
		}
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		tag.putInt("energy", energy.getEnergyStored());
		if (!laptop.isEmpty())
			tag.put("laptop", laptop.save(registries));
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		energy.set(tag.getInt("energy"));
		laptop = tag.contains("laptop")
				? ItemStack.parse(registries, tag.getCompound("laptop")).orElse(ItemStack.EMPTY)
				: ItemStack.EMPTY;
	}

	/** 충전기 내부 버퍼. 받기만 하고 밖으로 내보내지 않는다 */
	public class ChargerEnergy extends EnergyStorage {
		ChargerEnergy() {
			// Capacity 200000 FE, at most 2000 FE received per call, nothing extractable from
			// outside.
			super(200000, 2000, 0);
		}

		@Override
		public int receiveEnergy(int toReceive, boolean simulate) {
			int received = super.receiveEnergy(toReceive, simulate);
			if (received > 0 && !simulate)
				setChanged();
			return received;
		}

		void set(int value) {
			// Clamps to 0..capacity, so an over-large saved value or an overdraw cannot leave the
			// buffer out of range.
			energy = Math.max(0, Math.min(capacity, value));
		}

		void drain(int amount) {
			set(energy - amount);
		}
	}
}
