/*
 * Keeps one server-wide table of web names in saved data attached to the overworld's storage, so
 * every dimension reads the same registry. Entries sit in a TreeMap keyed by name, which makes
 * all() and save() walk them in alphabetical order. find and remove pass their argument through
 * clean, while put stores under the entry's own name, so callers should clean and validate names
 * first. The per-player cap is not enforced here; count supplies the figure to compare with
 * MAX_PER_PLAYER. Each change calls setDirty so the storage writes it out at the next save.
 */
package com.ralberen.laptopmod.netinfra;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Web names across the whole server — one registry world-wide, like DNS.
 * Per-player caps keep the table bounded.
 */
public class DnsData extends SavedData {

    private static final String NAME = "laptopmod_dns";

    /** Cap on names per player. */
    public static final int MAX_PER_PLAYER = 5;

    public record Entry(String name, String dim, BlockPos pos, UUID owner, String ownerName) {

        CompoundTag toTag() {
            final CompoundTag t = new CompoundTag();
            t.putString("name", this.name);
            t.putString("dim", this.dim);
            // The position is packed into one long with asLong and restored by BlockPos.of in
            // Entry.of.
            t.putLong("pos", this.pos.asLong());
            t.putUUID("owner", this.owner);
            t.putString("ownerName", this.ownerName);
            return t;
        }

        static Entry of(final CompoundTag t) {
            return new Entry(
                    t.getString("name"),
                    t.getString("dim"),
                    BlockPos.of(t.getLong("pos")),
                    t.getUUID("owner"),
                    t.getString("ownerName"));
        }
    }

    /**
     * A TreeMap keeps names sorted, so listings come out alphabetically.
     */
    private final Map<String, Entry> entries = new TreeMap<>();

    public static DnsData get(final MinecraftServer server) {
        // Loads the saved table under NAME when it exists, otherwise creates an empty one; the
        // data-fixer type is null.
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(DnsData::new, DnsData::load, null), NAME);
    }

    /** Canonical form: names are case-insensitive world-wide. */
    public static String clean(final String name) {
        // Null becomes the empty string; for example " Shop.Net " becomes "shop.net".
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /** Valid web label: short DNS-hostname style, never an IP in registry clothing. */
    public static boolean valid(final String name) {
        // Requires 1 to 32 characters, the first a lowercase letter or digit and the rest letters,
        // digits, dots or hyphens, so "shop.net" passes while "-shop" and "Shop" fail.
        return name.matches("[a-z0-9][a-z0-9.-]{0,31}") && !NetAddress.isIp(name);
    }

    public Entry find(final String name) {
        return this.entries.get(clean(name));
    }

    public List<Entry> all() {
        return new ArrayList<>(this.entries.values());
    }

    /**
     * Linear scan over every entry; the table stays small because of the per-player cap.
     */
    public int count(final UUID owner) {
        int n = 0;
        for (final Entry e : this.entries.values())
            if (e.owner().equals(owner))
                n++;
        return n;
    }

    public void put(final Entry e) {
        // The map key is e.name() unchanged, replacing any entry already stored under that name.
        this.entries.put(e.name(), e);
        setDirty();
    }

    public boolean remove(final String name) {
        final boolean gone = this.entries.remove(clean(name)) != null;
        if (gone)
            setDirty();
        return gone;
    }

    public static DnsData load(final CompoundTag tag, final HolderLookup.Provider registries) {
        final DnsData d = new DnsData();
        for (final Tag t : tag.getList("entries", Tag.TAG_COMPOUND)) {
            final CompoundTag c = (CompoundTag) t;
            // Entries without an owner UUID are skipped, because Entry.of reads the owner with
            // getUUID.
            if (!c.hasUUID("owner"))
                continue;
            final Entry e = Entry.of(c);
            d.entries.put(e.name(), e);
        }
        return d;
    }

    @Override
    public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
        final ListTag list = new ListTag();
        for (final Entry e : this.entries.values())
            list.add(e.toTag());
        tag.put("entries", list);
        return tag;
    }
}
