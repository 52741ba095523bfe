/*
 * Reads and writes a computer stack's OS record, an NBT compound kept in a data component, and
 * derives state from it: power, lock and sleep flags, the wallpaper index, the owner, a salted
 * password hash, the notes list and the file space left. get hands out a copy and set stores a
 * copy, so callers edit the copy and must call set to keep the change; turnOff follows that read,
 * change, write order. Expansion cards live in their own component, are read into a fixed
 * three-slot list, and hasCard scans such a list for a card type.
 */
package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.registry.ModComponents;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * Accessors for the OS component on computer stacks. Keys include: on,
 * unlocked, sleeping, wallpaper, lidSleep, owner, ownerName, password, salt,
 * apps[], notes[], autoSort, rules[{filter,target}].
 * Expansion slots live on a separate stack component ({@link ModComponents#EXPANSIONS}).
 */
public final class OsData {
    public static final int WALLPAPERS = 6;
    public static final int MAX_NOTES = 16;
    public static final int MAX_NOTE_TITLE = 32;
    public static final int MAX_NOTE_TEXT = 4000;
    public static final int MAX_RULES = 5;
    public static final int MAX_SHOP = 32;
    public static final int EXPANSION_SLOTS = 3;

    private OsData() {
    }

    /**
     * With no component this returns a new empty compound, so callers can read keys without null
     * checks; edits to the result do not reach the stack until set is called.
     */
    public static CompoundTag get(ItemStack computer) {
        CompoundTag tag = computer.get(ModComponents.OS.get());
        return tag == null ? new CompoundTag() : tag.copy();
    }

    /**
     * A copy is stored, so later edits to the caller's tag do not change the stack's component.
     */
    public static void set(ItemStack computer, CompoundTag tag) {
        computer.set(ModComponents.OS.get(), tag.copy());
    }

    public static int wallpaper(CompoundTag os) {
        // floorMod keeps the index in 0..5 for any stored value: 7 gives 1 and -1 gives 5.
        return Math.floorMod(os.getInt("wallpaper"), WALLPAPERS);
    }

    public static boolean lidSleep(CompoundTag os) {
        // A missing key means lid sleep is on; only an explicit false turns it off.
        return !os.contains("lidSleep") || os.getBoolean("lidSleep");
    }

    /** Whether the screen is asleep. */
    public static boolean sleeping(CompoundTag os) {
        return os.getBoolean("sleeping");
    }

    /** Whether the computer is powered on. */
    public static boolean on(CompoundTag os) {
        return os.getBoolean("on");
    }

    /** The unlocked flag only counts while the computer is on. */
    public static boolean sessionUnlocked(CompoundTag os) {
        return on(os) && os.getBoolean("unlocked");
    }

    /**
     * Full shutdown: clears the on, unlocked and sleeping flags. Returns
     * whether the record changed.
     */
    public static boolean turnOff(ItemStack computer) {
        CompoundTag os = get(computer);
        // Already off and not sleeping: nothing to clear, so the stack is not rewritten and false
        // reports no change.
        if (!on(os) && !sleeping(os)) {
            return false;
        }
        os.remove("on");
        os.remove("unlocked");
        os.remove("sleeping");
        set(computer, os);
        return true;
    }

    /**
     * File storage left: drive capacity minus the installed apps' size
     * (servers don't count apps), never below 0.
     */
    public static int fileCapacity(ItemStack computer, List<ItemStack> parts) {
        int cap = com.ralberen.laptopmod.item.LaptopStorage.capacity(parts);
        if (computer.getItem() instanceof com.ralberen.laptopmod.item.ComputerItem c) {
            // Example: a drive of 100 with mail (25) and map (40) installed leaves 35; apps larger
            // than the drive give 0 rather than a negative value. Items that are not computers get
            // the raw drive capacity.
            return Math.max(0, cap - com.ralberen.laptopmod.os.AppCatalog.space(c.kind, OsData.get(computer)));
        }
        return cap;
    }

    /** Does the sorter handle incoming files automatically ({@link FileSorter})? */
    public static boolean autoSort(CompoundTag os) {
        return os.getBoolean("autoSort");
    }

    public static java.util.UUID owner(CompoundTag os) {
        // Returns null when no owner UUID is recorded.
        return os.hasUUID("owner") ? os.getUUID("owner") : null;
    }

    public static String ownerName(CompoundTag os) {
        return os.getString("ownerName");
    }

    public static boolean hasPassword(CompoundTag os) {
        // A missing password key reads as an empty string, which means no password.
        return !os.getString("password").isEmpty();
    }

    /** Password check straight on the stack's component, without copying it. */
    public static boolean hasPassword(ItemStack computer) {
        CompoundTag t = computer.get(ModComponents.OS.get());
        // A missing component means no password.
        return t != null && hasPassword(t);
    }

    public static boolean checkPassword(CompoundTag os, String plain) {
        // The attempt is hashed with the stored salt and the hex strings are compared; with no
        // password stored this is false for every input, including an empty one.
        return hasPassword(os) && os.getString("password").equals(hash(os, plain));
    }

    public static void setPassword(CompoundTag os, String plain) {
        // A null or empty password clears protection by removing both the hash and the salt.
        if (plain == null || plain.isEmpty()) {
            os.remove("password");
            os.remove("salt");
            return;
        }
        // The salt must be written before hashing, because hash reads it back from the same tag;
        // each call picks a fresh random salt.
        os.putString("salt", java.util.UUID.randomUUID().toString());
        os.putString("password", hash(os, plain));
    }

    private static String hash(CompoundTag os, String plain) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            // The digest input is the salt, a colon and the plain text in UTF-8; the result is
            // rendered as lowercase hex.
            byte[] out = md.digest((os.getString("salt") + ":" + plain).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return java.util.HexFormat.of().formatHex(out);
        } catch (java.security.NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static ListTag list(CompoundTag os, String key) {
        // A missing key yields an empty list.
        return os.getList(key, Tag.TAG_COMPOUND);
    }

    public static List<CompoundTag> notes(CompoundTag os) {
        List<CompoundTag> out = new java.util.ArrayList<>();
        for (Tag t : list(os, "notes")) {
            out.add((CompoundTag) t);
        }
        return out;
    }

    /** Expansion cards from the stack component. */
    public static NonNullList<ItemStack> expansions(ItemStack computer) {
        // The list always has three slots; copyInto fills them from the stored contents, and a
        // missing component leaves all three empty.
        NonNullList<ItemStack> list = NonNullList.withSize(EXPANSION_SLOTS, ItemStack.EMPTY);
        computer.getOrDefault(ModComponents.EXPANSIONS.get(), net.minecraft.world.item.component.ItemContainerContents.EMPTY)
                .copyInto(list);
        return list;
    }

    public static void setExpansions(ItemStack computer, List<ItemStack> cards) {
        computer.set(ModComponents.EXPANSIONS.get(),
                net.minecraft.world.item.component.ItemContainerContents.fromItems(cards));
    }

    public static boolean hasCard(List<ItemStack> cards, com.ralberen.laptopmod.item.ExpansionItem.Card card) {
        for (ItemStack s : cards) {
            // Empty stacks fail the instanceof test, so only a real card of the wanted type
            // returns true.
            if (s.getItem() instanceof com.ralberen.laptopmod.item.ExpansionItem e && e.card == card) {
                return true;
            }
        }
        return false;
    }
}
