/*
 * Keeps one assembly session per player in a static map keyed by UUID, each tied to a laptop block
 * position and an open flag. begin starts or reuses a session and sends the parts list to the
 * client. open must follow before install or remove do anything, because both return early while
 * the flag is false. Each later call goes through session, which drops the session if the player
 * is more than six blocks from the block centre or the block is no longer a laptop. Parts changes
 * are written back into the computer stack, and ending a session closes the case only if it had
 * been opened.
 */
package com.ralberen.laptopmod.assembly;

import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.item.PartRules;
import com.ralberen.laptopmod.item.ScrewdriverItem;
import com.ralberen.laptopmod.net.AssemblyStatePayload;
import com.ralberen.laptopmod.os.AppCatalog;
import com.ralberen.laptopmod.os.OsData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The manual assembly workbench. A laptop enters assembly when opened by
 * a screwdriver; its parts can then be installed and removed. One laptop
 * block is worked by one player at a time.
 */
@EventBusSubscriber(modid = "laptopmod")
public final class AssemblySession {
    /**
     * Squared reach, compared against distanceToSqr so no square root is needed: 6.0 blocks from
     * the block centre still passes, 6.1 does not.
     */
    private static final double REACH_SQR = 6.0 * 6.0;
    /**
     * Keyed by player UUID, so a player holds at most one session; begin uses busy to keep a
     * second player off a position already in use.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private static final class Session {
        final BlockPos pos;
        /**
         * Set by open once the screwdriver has been used; end and onLogout read it to decide
         * whether the case must be closed again.
         */
        boolean open;

        Session(BlockPos pos) {
            this.pos = pos;
        }
    }

    /**
     * A linear scan over all sessions, so the cost grows with the number of players currently
     * assembling.
     */
    public static boolean busy(BlockPos pos) {
        for (Session s : SESSIONS.values()) {
            if (s.pos.equals(pos)) {
                return true;
            }
        }
        return false;
    }

    /** A laptop was opened with a screwdriver: tell the screen it is serviceable. */
    public static void begin(ServerPlayer player, BlockPos pos) {
        // Both a laptop block entity and a computer item in it are required; otherwise the call
        // does nothing, with no message.
        if (!(player.level().getBlockEntity(pos) instanceof LaptopBlockEntity be)
                || !(be.getComputer().getItem() instanceof ComputerItem item)) {
            return;
        }
        if (be.inUse()) {
            player.displayClientMessage(Component.translatable("message.laptopmod.assembly.in_use"), true);
            return;
        }
        Session mine = SESSIONS.get(player.getUUID());
        // Only another player's session at this position blocks the call. The caller's own session
        // here passes and is kept as it is, open state included.
        if (busy(pos) && (mine == null || !mine.pos.equals(pos))) {
            player.displayClientMessage(Component.translatable("message.laptopmod.assembly.busy"), true);
            return;
        }
        // A session at a different laptop is ended first, which closes that case if it was open
        // and sends the client an end message.
        if (mine != null && !mine.pos.equals(pos)) {
            end(player, mine);
        }
        // Orphans are handed back before the begin message, so the parts list sent to the client
        // no longer holds them.
        returnOrphans(player, be, item);
        if (mine == null || !mine.pos.equals(pos)) {
            SESSIONS.put(player.getUUID(), new Session(pos.immutable()));
        }
        // For begin, the index field carries the computer's tier rather than a slot index.
        send(player, "begin", pos, be, item, item.tier);
    }

    /**
     * Any installed part whose slot this kind of computer does not have is
     * taken out and given back to the player (dropped if the inventory is full).
     */
    private static void returnOrphans(ServerPlayer player, LaptopBlockEntity be, ComputerItem item) {
        net.minecraft.world.item.ItemStack computer = be.getComputer();
        net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> parts =
                com.ralberen.laptopmod.item.LaptopStorage.readParts(computer);
        boolean changed = false;
        // For example, a part at index 7 of a kind with no slot 7 is copied out, its slot is
        // emptied, and the copy goes to the player.
        for (int i = 0; i < parts.size(); i++) {
            if (!parts.get(i).isEmpty() && !PartRules.slotExists(item.kind, i)) {
                var part = parts.get(i).copy();
                parts.set(i, net.minecraft.world.item.ItemStack.EMPTY);
                if (!player.getInventory().add(part)) {
                    player.drop(part, false);
                }
                changed = true;
            }
        }
        // The parts are written and the message shown once, after the loop, and only if at least
        // one part was taken out.
        if (changed) {
            write(be, computer, parts);
            player.displayClientMessage(
                    Component.translatable("message.laptopmod.assembly.orphan"), false);
        }
    }

    /**
     * Returns the player's session only if it is for this position and still valid; a stale
     * session is ended here as a side effect, so callers just see null.
     */
    private static Session session(ServerPlayer player, BlockPos pos) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null || !s.pos.equals(pos)) {
            return null;
        }
        // For example, a player 5 blocks across and 3 up from the centre is at 34 and stays; 5
        // across and 4 up is 41 and ends the session.
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > REACH_SQR
                || !(player.level().getBlockEntity(pos) instanceof LaptopBlockEntity)) {
            end(player, s);
            return null;
        }
        return s;
    }

    public static void open(ServerPlayer player, BlockPos pos) {
        Session s = session(player, pos);
        // A second open on an already open case does nothing, so the screwdriver wears only once
        // per session.
        if (s == null || s.open) {
            return;
        }
        ItemStack driver = ScrewdriverItem.find(player);
        if (driver.isEmpty()) {
            player.displayClientMessage(
                    Component.translatable("message.laptopmod.assembly.no_screwdriver"), true);
            // Without a screwdriver the whole session ends, not just this attempt.
            end(player, s);
            return;
        }
        s.open = true;
        // The cast holds because session has just checked that the block entity is a laptop.
        LaptopBlockEntity be = (LaptopBlockEntity) player.level().getBlockEntity(pos);
        be.setCaseOpen(true);
        // A screwdriver in the main hand wears normally; one carried elsewhere wears but never breaks.
        if (driver == player.getMainHandItem()) {
            // Reference comparison: true only when the stack found is the very main-hand stack
            // object.
            driver.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        } else {
            driver.setDamageValue(Math.min(driver.getMaxDamage() - 1, driver.getDamageValue() + 1));
        }
    }

    public static void install(ServerPlayer player, BlockPos pos, int idx, int invSlot) {
        Session s = session(player, pos);
        // Slot indices outside 0 to 21 are rejected before the parts list is read.
        if (s == null || !s.open || idx < 0 || idx >= 22) {
            return;
        }
        if (invSlot < 0 || invSlot >= player.getInventory().getContainerSize()) {
            return;
        }

        LaptopBlockEntity be = (LaptopBlockEntity) player.level().getBlockEntity(pos);
        ItemStack computer = be.getComputer();
        if (!(computer.getItem() instanceof ComputerItem item)) {
            return;
        }
        ItemStack stack = player.getInventory().getItem(invSlot);
        NonNullList<ItemStack> parts = LaptopStorage.readParts(computer);
        // Installing needs a non-empty stack and an empty target slot; an occupied slot is never
        // replaced.
        if (stack.isEmpty() || !parts.get(idx).isEmpty()) {
            return;
        }

        // reject returns a message to show when the part may not go into this slot, or null to
        // allow it.
        Component no = PartRules.reject(item.kind, item.tier, parts, idx, stack);
        if (no != null) {
            player.displayClientMessage(no, true);
            return;
        }

        // split(1) takes exactly one item and shrinks the inventory stack in place, so a stack of
        // 4 leaves 3 behind.
        parts.set(idx, stack.split(1));
        // The inventory is marked changed because the stack was shrunk directly rather than
        // through setItem.
        player.getInventory().setChanged();
        write(be, computer, parts);
        player.level().playSound(null, pos, SoundEvents.ARMOR_EQUIP_IRON.value(),
                SoundSource.BLOCKS, 0.6F, 1.4F);
        send(player, "installed", pos, be, item, idx);
    }

    public static void remove(ServerPlayer player, BlockPos pos, int idx) {
        Session s = session(player, pos);
        if (s == null || !s.open || idx < 0 || idx >= 22) {
            return;
        }
        LaptopBlockEntity be = (LaptopBlockEntity) player.level().getBlockEntity(pos);
        ItemStack computer = be.getComputer();
        if (!(computer.getItem() instanceof ComputerItem item)) {
            return;
        }
        NonNullList<ItemStack> parts = LaptopStorage.readParts(computer);
        ItemStack part = parts.get(idx);
        if (part.isEmpty()) {
            return;
        }
        // The board in slot 0 only comes off once every other part is out.
        if (idx == 0) {
            // Any other non-empty slot blocks the board's removal, whatever its index.
            for (int i = 0; i < parts.size(); i++) {
                if (i != idx && !parts.get(i).isEmpty()) {
                    player.displayClientMessage(
                            Component.translatable("message.laptopmod.assembly.board_last"), true);
                    return;
                }
            }
        }
        // Stored files must still fit once this part's capacity is gone.
        if (!filesFitWithout(item, computer, parts, idx)) {
            player.displayClientMessage(
                    Component.translatable("message.laptopmod.assembly.files_need_it"), true);
            return;
        }
        // The slot is emptied and saved before the part is handed out; the part goes to the
        // inventory, or is dropped at the player if it does not fit.
        parts.set(idx, ItemStack.EMPTY);
        write(be, computer, parts);
        if (!player.getInventory().add(part.copy())) {
            player.drop(part.copy(), false);
        }
        player.level().playSound(null, pos, SoundEvents.ARMOR_EQUIP_IRON.value(),
                SoundSource.BLOCKS, 0.6F, 0.9F);
        send(player, "removed", pos, be, item, idx);
    }

    /**
     * Checks two limits: total stored items against the capacity left without the part minus the
     * space the installed apps take, then the number of non-empty stored stacks against the slots
     * that capacity allows.
     */
    private static boolean filesFitWithout(
            ComputerItem item, ItemStack computer, java.util.List<ItemStack> parts, int idx) {
        // Only parts that add capacity can leave files without room.
        boolean affectsCapacity = (idx >= 1 && idx < 3)
                || (idx >= 5 && idx < 16)
                || LaptopStorage.storageOrdinal(idx) >= 0;
        if (!affectsCapacity) {
            return true;
        }
        java.util.List<ItemStack> without = new java.util.ArrayList<>(parts);
        without.set(idx, ItemStack.EMPTY);
        // For example, capacity 512 without the part and apps taking 128 leave cap 384, so 400
        // stored items block removal.
        int cap = LaptopStorage.capacity(without) - AppCatalog.space(item.kind, OsData.get(computer));
        if (LaptopStorage.usedItems(computer) > cap) {
            return false;
        }
        int kinds = 0;
        for (ItemStack f : LaptopStorage.readStorage(computer)) {
            if (!f.isEmpty()) {
                kinds++;
            }
        }
        // slotsFor turns the remaining capacity into a slot count; more non-empty stored stacks
        // than that also block removal.
        return kinds <= LaptopStorage.slotsFor(cap);
    }

    /**
     * Every parts change goes through here, so the block entity is always told that its computer
     * stack changed.
     */
    private static void write(LaptopBlockEntity be, ItemStack computer, java.util.List<ItemStack> parts) {
        LaptopStorage.writeParts(computer, parts);
        be.markComputerChanged();
    }

    /** The player pressed "Finish": the case closes itself. */
    public static void close(ServerPlayer player, BlockPos pos) {
        // Only a session at this exact position is ended; a finish for another block is ignored.
        Session s = SESSIONS.get(player.getUUID());
        if (s != null && s.pos.equals(pos)) {
            end(player, s);
        }
    }

    /**
     * The session is removed first, so it is gone even if the block entity no longer exists; the
     * client always gets an end message with an empty parts list and index -1.
     */
    private static void end(ServerPlayer player, Session s) {
        SESSIONS.remove(player.getUUID());
        if (s.open && player.level().getBlockEntity(s.pos) instanceof LaptopBlockEntity be) {
            be.setCaseOpen(false);
        }
        PacketDistributor.sendToPlayer(player,
                new AssemblyStatePayload("end", s.pos, java.util.List.of(), -1));
    }

    private static void send(
            ServerPlayer player, String action, BlockPos pos, LaptopBlockEntity be, ComputerItem item, int idx) {
        // The parts are read again from the computer stack, so the client receives the state after
        // any write.
        PacketDistributor.sendToPlayer(player, new AssemblyStatePayload(
                action, pos, LaptopStorage.readParts(be.getComputer()), idx));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // No end message is sent to a player who is leaving; only the case is closed, if it was
        // open.
        Session s = SESSIONS.remove(event.getEntity().getUUID());
        if (s != null && s.open
                && event.getEntity().level().getBlockEntity(s.pos) instanceof LaptopBlockEntity be) {
            be.setCaseOpen(false);
        }
    }

    private AssemblySession() {}
}
