/*
 * Mirrors a signal source block entity's four settings into a menu and turns the screen's button
 * ids into edits of that entity. On the server the menu holds the entity. It copies the entity's
 * values into four data slots when built and again before each broadcast, and applies button
 * clicks through the entity's set method. On the client the buffer constructor passes a null
 * entity, so the getters read what the data slots have received and button clicks return false.
 */
package com.ralberen.laptopmod.electronics;

import com.ralberen.laptopmod.registry.ModElectronics;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Synced state of the signal source (period / duty % / amplitude level /
 * supply level) plus the button ids the source screen sends.
 * The client side opens with the decoded kind and no entity; its values
 * arrive through the data slots.
 */
public class SignalSourceMenu extends AbstractContainerMenu {
    /**
     * Each id selects one change to one setting in clickMenuButton; any other id is rejected
     * there.
     */
    public static final int PERIOD_DOWN = 0, PERIOD_UP = 1, DUTY_DOWN = 2, DUTY_UP = 3,
            AMP_DOWN = 4, AMP_UP = 5, PERIOD_HALF = 6, PERIOD_DOUBLE = 7,
            SUPPLY_DOWN = 8, SUPPLY_UP = 9;

    private final BlockPos pos;
    @Nullable
    private final SignalSourceBlock.Entity be;
    private final DataSlot period = DataSlot.standalone();
    private final DataSlot duty = DataSlot.standalone();
    private final DataSlot amp = DataSlot.standalone();
    private final DataSlot supply = DataSlot.standalone();
    private final SignalSourceBlock.Kind kindValue;

    public SignalSourceMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The kind arrives as an index into Kind.values(), read after the block position.
        this(id, inv, buf.readBlockPos(), SignalSourceBlock.Kind.values()[buf.readVarInt()], null);
    }

    public SignalSourceMenu(int id, Inventory inv, BlockPos pos, SignalSourceBlock.Kind kind,
                            @Nullable SignalSourceBlock.Entity be) {
        super(ModElectronics.SIGNAL_SOURCE_MENU.get(), id);
        this.pos = pos;
        this.be = be;
        this.kindValue = kind;
        // Both sides register the slots in the same order (period, duty, amplitude, supply), so
        // their indices match.
        addDataSlot(period);
        addDataSlot(duty);
        addDataSlot(amp);
        addDataSlot(supply);
        sync();
    }

    private void sync() {
        if (be == null) return; // client-side: values arrive through the data slots
        period.set(be.period);
        duty.set(be.duty);
        amp.set(be.amplitude);
        supply.set(be.supply);
    }

    @Override
    public void broadcastChanges() {
        // Loads the entity's current values into the slots first, so the base class sees and sends
        // any change since the last tick.
        sync();
        super.broadcastChanges();
    }

    public int period() { return period.get(); }
    public int duty() { return duty.get(); }
    public int amplitude() { return amp.get(); }
    public int supply() { return supply.get(); }
    public SignalSourceBlock.Kind kind() { return kindValue; }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (be == null) return false;
        // Works on copies of all four values and writes them back together; for example
        // PERIOD_HALF on period 7 gives 7 / 2 = 3, and DUTY_UP on duty 50 passes 55 to set.
        int p = be.period, d = be.duty, a = be.amplitude, s = be.supply;
        switch (id) {
            case PERIOD_DOWN -> p--;
            case PERIOD_UP -> p++;
            case DUTY_DOWN -> d -= 5;
            case DUTY_UP -> d += 5;
            case AMP_DOWN -> a--;
            case AMP_UP -> a++;
            case PERIOD_HALF -> p /= 2;
            case PERIOD_DOUBLE -> p *= 2;
            case SUPPLY_DOWN -> s--;
            case SUPPLY_UP -> s++;
            default -> {
                return false;
            }
        }
        be.set(p, d, a, s);
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays open only while the block is still a signal source and the player is
        // within 8 blocks (64 squared) of its centre.
        return player.level().getBlockState(pos).getBlock() instanceof SignalSourceBlock
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }
}
