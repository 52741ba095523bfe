/*
 * Tracks one pending PIN entry per player, keyed by UUID and bound to the ATM's lower block
 * position and the game tick it began. The expected order is start, then key presses and pin, then
 * finish; current drops an entry that is too old or for another position, and every later call
 * returns early without one. pin sets a first PIN, accepts a matching one or counts a wrong one,
 * ending the entry after three misses. Only finish opens the menu, for a checked entry, after
 * checking distance, power and the held card again.
 */
package com.ralberen.laptopmod.bank;

import com.ralberen.laptopmod.block.AtmBlock;
import com.ralberen.laptopmod.item.BankCardItem;
import com.ralberen.laptopmod.menu.AtmMenu;
import com.ralberen.laptopmod.net.AtmAnimPayload;
import com.ralberen.laptopmod.net.AtmPinPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The server side of the ATM PIN pad. A PIN session begins when the player
 * stands in front of the machine with a card; the hand animation is sent to
 * everyone watching (AtmAnimPayload). Only once the PIN has been checked or
 * set may the session open the ATM menu.
 *
 * The PIN is stored only as a hash (Pins).
 */
@EventBusSubscriber(modid = "laptopmod")
public final class AtmSession {
    /** Two minutes. */
    private static final long TIMEOUT_TICKS = 2400L;
    /**
     * Wrong attempts allowed per entry; with 3 the results go "wrong:2", "wrong:1", then "locked".
     */
    private static final int TRIES = 3;
    /**
     * The only accepted pad keys; anything else is ignored by key.
     */
    private static final java.util.Set<String> KEYS =
            java.util.Set.of("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "del", "ok");

    private static final class Pending {
        final BlockPos pos;
        final long startTick;
        /**
         * Set once pin accepts or sets a PIN; after that key and pin do nothing and only finish
         * can use the entry.
         */
        boolean checked;
        int wrong;

        Pending(BlockPos pos, long startTick) {
            this.pos = pos;
            this.startTick = startTick;
        }
    }

    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /**
     * The front check applies only when the block is an AtmBlock: the player's block must be the
     * one next to it on its FACING side.
     */
    public static void start(ServerPlayer player, BlockPos lower) {
        BlockState atm = player.level().getBlockState(lower);
        if (atm.getBlock() instanceof AtmBlock
                && !player.blockPosition().equals(lower.relative(atm.getValue(AtmBlock.FACING)))) {
            player.displayClientMessage(
                    Component.translatable("message.laptopmod.atm.stand_front"), true);
            return;
        }
        // A new start replaces any earlier entry, resetting the timer and the wrong count.
        PENDING.put(player.getUUID(), new Pending(lower.immutable(), player.serverLevel().getGameTime()));
        ItemStack card = BankCardItem.heldCard(player);
        // Offhand only when the card is not the main-hand stack object but is the offhand one;
        // setPin tells clients that the account has no PIN yet.
        boolean offhand = card != player.getMainHandItem() && card == player.getOffhandItem();
        boolean setPin = !Pins.has(BankData.get(player.server).existing(player.getUUID()));
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player, new AtmAnimPayload(player.getId(), lower, offhand, setPin));
    }

    private static Pending current(ServerPlayer player, BlockPos pos) {
        Pending p = PENDING.get(player.getUUID());
        if (p == null || !p.pos.equals(pos)) {
            return null;
        }
        // For example, an entry started at tick 1000 is still valid at tick 3400 and gone at 3401.
        if (player.serverLevel().getGameTime() - p.startTick > TIMEOUT_TICKS) {
            PENDING.remove(player.getUUID());
            return null;
        }
        return p;
    }

    private static void tell(ServerPlayer player, BlockPos pos, String result, boolean self) {
        AtmPinPayload msg = new AtmPinPayload("result", pos, result, player.getId());
        // With self set the player gets the result too; otherwise only the onlookers do.
        if (self) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, msg);
        } else {
            PacketDistributor.sendToPlayersTrackingEntity(player, msg);
        }
    }

    public static void key(ServerPlayer player, BlockPos pos, String key) {
        Pending p = current(player, pos);
        // Key presses are only relayed, never stored; the PIN itself arrives whole through pin.
        if (p == null || p.checked || !KEYS.contains(key)) {
            return;
        }
        // Onlookers see that a digit was pressed, never which one.
        String shown = key.length() == 1 ? "d" : key;
        // Sent to trackers only, so the pressing player's own client gets no echo.
        PacketDistributor.sendToPlayersTrackingEntity(
                player, new AtmPinPayload("key", pos, shown, player.getId()));
    }

    public static void pin(ServerPlayer player, BlockPos pos, String pin) {
        Pending p = current(player, pos);
        if (p == null || p.checked || !Pins.valid(pin)) {
            return;
        }
        BankData data = BankData.get(player.server);
        BankData.Account account = data.account(player.getUUID(), player.getGameProfile().getName());
        if (!Pins.has(account)) {
            // No PIN yet: this one becomes the PIN, stored hashed.
            account.pin = Pins.hash(player.getUUID(), pin);
            data.setDirty();
            player.displayClientMessage(
                    Component.translatable("message.laptopmod.bank_card.pin_set"), true);
        } else if (!Pins.matches(account, player.getUUID(), pin)) {
            // The counter lives on the pending entry, so a fresh start resets it to zero.
            p.wrong++;
            if (p.wrong >= TRIES) {
                PENDING.remove(player.getUUID());
                tell(player, pos, "locked", true);
                player.displayClientMessage(
                        Component.translatable("message.laptopmod.atm.pin_locked"), true);
            } else {
                tell(player, pos, "wrong:" + (TRIES - p.wrong), true);
            }
            return;
        }
        // Both a newly set PIN and a matching one reach this point.
        p.checked = true;
        tell(player, pos, "ok", true);
    }

    public static void cancel(ServerPlayer player, BlockPos pos) {
        if (current(player, pos) == null) {
            return;
        }
        PENDING.remove(player.getUUID());
        // With self false, the cancelling player's own client is not sent the result.
        tell(player, pos, "cancel", false);
    }

    /**
     * After a checked PIN the menu opens, but only if the player is still
     * close to a powered machine and still holding a card.
     */
    public static void finish(ServerPlayer player, BlockPos pos) {
        Pending p = current(player, pos);
        if (p == null || !p.checked) {
            return;
        }
        // The entry is used up before the checks, so any failed check needs a new start and PIN.
        PENDING.remove(player.getUUID());
        // Measured from one block above the lower position; 36 is six blocks squared.
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5) > 36.0) {
            return;
        }
        BlockState state = player.level().getBlockState(pos);
        if (!(state.getBlock() instanceof AtmBlock) || !state.getValue(AtmBlock.POWERED)) {
            return;
        }
        if (BankCardItem.heldCard(player).isEmpty()) {
            return;
        }
        AtmMenu.open(player, pos);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING.remove(event.getEntity().getUUID());
    }

    private AtmSession() {}
}
