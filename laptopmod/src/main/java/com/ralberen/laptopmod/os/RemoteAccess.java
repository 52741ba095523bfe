package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.block.CableDevice;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.ComputerStatus;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.menu.LaptopMenu;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Gate for the optional "remote access" feature: opening one of the player's recently used placed
 * computers without walking over, plus opening a laptop the player carries.
 */
public final class RemoteAccess {
    /** Sentinel slot for "no laptop found". */
    public static final int NO_LAPTOP = -1;
    /** Sentinel slot: the laptop is in the player's main hand. */
    public static final int MAIN_HAND = -2;
    /** Sentinel slot: the laptop is in the offhand. */
    public static final int OFF_HAND = -3;

    /** Why remote opening is refused (or {@link #OK}); names double as lang-key suffixes. */
    public enum Fail {
        /**
         * Names, lowercased, form "message.laptopmod.remote.<name>" keys. Renaming one changes its
         * key.
         */
        OK,
        DISABLED,
        NONE_USED,
        MISSING,
        NOT_OWNER,
        UNLOADED,
        NOT_RUNNING,
        NO_INTERNET,
        BUSY,
        OTHER_DIMENSION,
        TOO_FAR
    }

    /** Result of a check: the failure reason and, when OK, the computer to open. */
    public record Check(Fail fail, @Nullable LaptopBlockEntity computer) {}

    private RemoteAccess() {}

    /** Opens the player's most recently used computer remotely, or explains why it can't. */
    public static void open(ServerPlayer player) {
        Check c = check(player, Config.REMOTE_ACCESS.get(), Config.REMOTE_ACCESS_RANGE.get());
        if (c.fail() != Fail.OK) {
            // Range is passed as a message argument for the TOO_FAR text.
            player.displayClientMessage(Component.translatable("message.laptopmod.remote."
                    + c.fail().name().toLowerCase(Locale.ROOT), Config.REMOTE_ACCESS_RANGE.get()), true);
            return;
        }
        LaptopBlockEntity be = c.computer();
        // check() already proved this is a ComputerItem; the pattern just binds it.
        if (be.getComputer().getItem() instanceof ComputerItem item)
            LaptopMenu.open(player, be.getBlockPos(), item, true);
    }

    public static Check check(ServerPlayer player, boolean enabled, int range) {
        // Index 0 is the most recently used computer.
        return check(player, enabled, range, 0, false);
    }

    public static Check checkHandheld(ServerPlayer player, int index) {
        return check(player, Config.REMOTE_ACCESS.get(), Config.REMOTE_ACCESS_RANGE.get(), index, true);
    }

    public static Check checkHandheld(ServerPlayer player, int index, boolean enabled, int range) {
        return check(player, enabled, range, index, true);
    }

    public static void openHandheld(ServerPlayer player, int index) {
        openHandheld(player, index, 1);
    }

    /** Opens the recently used computer at {@code index} from a handheld, or explains why it can't. */
    public static void openHandheld(ServerPlayer player, int index, int device) {
        Check c = checkHandheld(player, index);
        if (c.fail() != Fail.OK) {
            player.displayClientMessage(Component.translatable("message.laptopmod.remote."
                    + c.fail().name().toLowerCase(Locale.ROOT), Config.REMOTE_ACCESS_RANGE.get()), true);
            return;
        }
        LaptopBlockEntity be = c.computer();
        if (be.getComputer().getItem() instanceof ComputerItem item)
            LaptopMenu.openFromHandheld(player, be.getBlockPos(), item, device);
    }

    /** Whether Wi-Fi reaches the player's position. */
    public static boolean handheldOnline(ServerPlayer player) {
        return NetLink.wifiReach(player.level(), player.blockPosition());
    }

    private static Check check(ServerPlayer player, boolean enabled, int range, int index, boolean handheld) {
        if (!enabled) return new Check(Fail.DISABLED, null);
        List<GlobalPos> used = OsWorldData.get(player.server).recentComputers(player.getUUID());
        // Covers both an out-of-range index and an empty list.
        if (used.size() <= index || index < 0) return new Check(Fail.NONE_USED, null);
        GlobalPos where = used.get(index);
        // null when the stored dimension doesn't exist on this server.
        ServerLevel level = player.server.getLevel(where.dimension());
        if (level == null) return new Check(Fail.MISSING, null);
        // Checked before reading the block entity, so an unloaded chunk reports UNLOADED rather
        // than MISSING.
        if (!level.isLoaded(where.pos())) return new Check(Fail.UNLOADED, null);
        if (!(level.getBlockEntity(where.pos()) instanceof LaptopBlockEntity be)
                || !(be.getComputer().getItem() instanceof ComputerItem)) return new Check(Fail.MISSING, null);
        // Check order decides which single reason the player sees. Ownership, power, internet and
        // busy are tested before dimension and distance.
        if (!player.getUUID().equals(OsData.owner(OsData.get(be.getComputer()))))
            return new Check(Fail.NOT_OWNER, null);
        if (!be.isRunning()) return new Check(Fail.NOT_RUNNING, null);
        boolean cabled = be.getBlockState().getBlock() instanceof CableDevice;
        if (!NetLink.of(level, be.getBlockPos(), cabled, be.parts(), OsData.expansions(be.getComputer())).online())
            return new Check(Fail.NO_INTERNET, null);
        if (be.inUse()) return new Check(Fail.BUSY, null);
        // Compares level instances; distance is only meaningful within the same level.
        if (player.level() != level) return new Check(Fail.OTHER_DIMENSION, null);
        // Cast to double before squaring, so a large range can't overflow int. For example, 50000²
        // exceeds int's range.
        boolean near = player.blockPosition().distSqr(be.getBlockPos()) <= (double) range * range;
        // Out of range is still fine with an online laptop on you, or an online handheld.
        if (!near && !carriesOnlineLaptop(player) && (!handheld || !handheldOnline(player)))
            return new Check(Fail.TOO_FAR, null);
        return new Check(Fail.OK, be);
    }

    /** True when the player carries a working laptop (inventory or offhand) that is online. */
    public static boolean carriesOnlineLaptop(ServerPlayer player) {
        Inventory inv = player.getInventory();
        // Covers the main inventory (hotbar included) and the offhand; armor slots aren't
        // searched.
        for (List<ItemStack> list : List.of(inv.items, inv.offhand)) {
            for (ItemStack s : list) {
                if (s.getItem() instanceof ComputerItem c && c.kind == ComputerKind.LAPTOP) {
                    NonNullList<ItemStack> parts = LaptopStorage.readParts(s);
                    // Skips any laptop whose status isn't 0.
                    if (ComputerStatus.status(ComputerKind.LAPTOP, parts) != 0) continue;
                    // Judged at the player's position with no cable.
                    if (NetLink.of(player.level(), player.blockPosition(), false, parts,
                            OsData.expansions(s)).online()) return true;
                }
            }
        }
        return false;
    }

    /** Where {@code player}'s carried laptop is: the main hand, else the offhand, else the lowest
     *  inventory slot holding one, otherwise {@link #NO_LAPTOP}. */
    public static int carriedLaptop(ServerPlayer player) {
        // Order matters: the hands win over inventory slots, so openCarried opens the one in hand.
        if (isLaptop(player.getMainHandItem())) return MAIN_HAND;
        if (isLaptop(player.getOffhandItem())) return OFF_HAND;
        NonNullList<ItemStack> items = player.getInventory().items;
        for (int slot = 0; slot < items.size(); ++slot) {
            if (isLaptop(items.get(slot))) return slot;
        }
        return NO_LAPTOP;
    }

    /** Opens the player's carried laptop, or explains why it can't. */
    public static void openCarried(ServerPlayer player) {
        int where = carriedLaptop(player);
        // Sentinels are negative, so any slot index ≥ 0 falls to default.
        switch (where) {
            case OFF_HAND ->
                    LaptopMenu.open(player, InteractionHand.OFF_HAND, (ComputerItem) player.getOffhandItem().getItem());
            case MAIN_HAND ->
                    LaptopMenu.open(player, InteractionHand.MAIN_HAND, (ComputerItem) player.getMainHandItem().getItem());
            case NO_LAPTOP ->
                    player.displayClientMessage(Component.translatable("message.laptopmod.open_laptop.none"), true);
            default ->
                    LaptopMenu.open(player, where,
                            (ComputerItem) player.getInventory().items.get(where).getItem());
        }
    }

    private static boolean isLaptop(ItemStack s) {
        return s.getItem() instanceof ComputerItem c && c.kind == ComputerKind.LAPTOP;
    }
}
