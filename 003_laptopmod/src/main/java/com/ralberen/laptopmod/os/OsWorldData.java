/*
 * Keeps server-wide OS state in one SavedData stored with the overworld: per-player mailboxes of
 * NBT messages, a set of shop positions, and per-owner sets of computer positions, each position
 * tagged with its dimension. Every mutator calls setDirty only when something really changed, so
 * the data is written back on the next save. Mail ids come from a counter that is saved too, so
 * ids keep rising across restarts. save and load mirror each other key by key.
 */
package com.ralberen.laptopmod.os;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Overworld-level persistent state for the OS internet layer (server only):
 * mailboxes per player, shop positions and each owner's placed computers.
 */
public class OsWorldData extends SavedData {
    private static final String NAME = "laptopmod_internet";
    /**
     * Cap per mailbox; deliver drops the oldest messages beyond it.
     */
    public static final int MAX_MAILS = 100;

    /**
     * Each player's list is newest first, because deliver inserts at index 0.
     */
    private final java.util.Map<java.util.UUID, List<CompoundTag>> mail = new java.util.HashMap<>();
    /** Registered shop positions. */
    private final java.util.Set<GlobalPos> shops = new java.util.LinkedHashSet<>();
    /** Placed computers per owner. */
    private final java.util.Map<java.util.UUID, java.util.Set<GlobalPos>> computers = new java.util.HashMap<>();
    /**
     * Starts at 1, and load clamps it to at least 1.
     */
    private long nextMailId = 1;

    public static OsWorldData get(MinecraftServer server) {
        // Always taken from the overworld's storage, so every dimension shares one instance; it is
        // created empty when nothing is saved yet.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory(OsWorldData::new, OsWorldData::load, null), NAME);
    }

    public List<CompoundTag> mailbox(java.util.UUID player) {
        // A known player gets the live list, so changes to its messages (as markRead makes) change
        // stored state; an unknown player gets an immutable empty list.
        return mail.getOrDefault(player, List.of());
    }

    public void deliver(java.util.UUID to, CompoundTag message) {
        List<CompoundTag> box = mail.computeIfAbsent(to, k -> new java.util.ArrayList<>());
        // The caller's message tag itself gets the id and is stored, not a copy.
        message.putLong("id", nextMailId++);
        box.add(0, message); // newest first
        // Example: a full box of 100 gets a new message at the front, making 101, and the last,
        // oldest one is removed.
        while (box.size() > MAX_MAILS) {
            box.remove(box.size() - 1);
        }
        setDirty();
    }

    public void deleteMail(java.util.UUID player, long id) {
        List<CompoundTag> box = mail.get(player);
        // removeIf drops every message with that id; the data is marked dirty only if one was
        // removed.
        if (box != null && box.removeIf(m -> m.getLong("id") == id)) {
            setDirty();
        }
    }

    public void markRead(java.util.UUID player, long id) {
        for (CompoundTag m : mailbox(player)) {
            // Messages already read are skipped, so no needless save is triggered.
            if (m.getLong("id") == id && !m.getBoolean("read")) {
                m.putBoolean("read", true);
                setDirty();
            }
        }
    }

    public int unread(java.util.UUID player) {
        int n = 0;
        for (CompoundTag m : mailbox(player)) {
            if (!m.getBoolean("read")) {
                n++;
            }
        }
        return n;
    }

    public java.util.Set<GlobalPos> shops() {
        // Returns the live set in registration order.
        return shops;
    }

    public void setShop(Level level, BlockPos pos, boolean shop) {
        // immutable() keeps the stored key from changing if the caller's position is mutable.
        GlobalPos g = GlobalPos.of(level.dimension(), pos.immutable());
        // add and remove report whether the set changed, so repeated calls with the same state do
        // not mark the data dirty.
        if (shop ? shops.add(g) : shops.remove(g)) {
            setDirty();
        }
    }

    public java.util.Set<GlobalPos> computersOf(java.util.UUID owner) {
        return computers.getOrDefault(owner, java.util.Set.of());
    }

    /** Records a computer's position for its owner; a null owner is ignored. */
    public void registerComputer(java.util.UUID owner, Level level, BlockPos pos) {
        if (owner == null) {
            return;
        }
        // LinkedHashSet keeps registration order; a position already recorded returns false and
        // leaves the data clean.
        if (computers.computeIfAbsent(owner, k -> new java.util.LinkedHashSet<>())
                .add(GlobalPos.of(level.dimension(), pos.immutable()))) {
            setDirty();
        }
    }

    /** Drops a position from the shops and every owner's computers. */
    public void forget(GlobalPos where) {
        boolean changed = shops.remove(where);
        for (java.util.Set<GlobalPos> set : computers.values()) {
            // The |= keeps any earlier true, so a removal from any set marks the data dirty;
            // owners left with empty sets stay in the map.
            changed |= set.remove(where);
        }
        if (changed) {
            setDirty();
        }
    }

    private static CompoundTag writePos(GlobalPos g) {
        CompoundTag t = new CompoundTag();
        // The dimension is stored as its resource location string and the position packed into one
        // long; readPos reverses both.
        t.putString("dim", g.dimension().location().toString());
        t.putLong("pos", g.pos().asLong());
        return t;
    }

    private static GlobalPos readPos(CompoundTag t) {
        net.minecraft.resources.ResourceKey<Level> dim =
                net.minecraft.resources.ResourceKey.create(Registries.DIMENSION,
                        net.minecraft.resources.ResourceLocation.parse(t.getString("dim")));
        return GlobalPos.of(dim, BlockPos.of(t.getLong("pos")));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Saving the counter lets ids carry on after a restart instead of starting again at 1.
        tag.putLong("nextMailId", nextMailId);
        ListTag boxes = new ListTag();
        mail.forEach((uuid, list) -> {
            CompoundTag b = new CompoundTag();
            b.putUUID("player", uuid);
            ListTag l = new ListTag();
            // Messages are written as the same tags held in memory.
            l.addAll(list);
            b.put("mail", l);
            boxes.add(b);
        });
        tag.put("mailboxes", boxes);
        ListTag shopList = new ListTag();
        for (GlobalPos g : shops) {
            shopList.add(writePos(g));
        }
        tag.put("shops", shopList);
        ListTag owners = new ListTag();
        computers.forEach((uuid, set) -> {
            CompoundTag o = new CompoundTag();
            o.putUUID("owner", uuid);
            ListTag l = new ListTag();
            for (GlobalPos g : set) {
                l.add(writePos(g));
            }
            o.put("computers", l);
            owners.add(o);
        });
        tag.put("owners", owners);
        return tag;
    }

    private static OsWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        OsWorldData d = new OsWorldData();
        // A missing counter reads as 0, which max lifts to 1.
        d.nextMailId = Math.max(1, tag.getLong("nextMailId"));
        for (Tag t : tag.getList("mailboxes", Tag.TAG_COMPOUND)) {
            CompoundTag b = (CompoundTag) t;
            List<CompoundTag> list = new java.util.ArrayList<>();
            for (Tag m : b.getList("mail", Tag.TAG_COMPOUND)) {
                list.add((CompoundTag) m);
            }
            d.mail.put(b.getUUID("player"), list);
        }
        for (Tag t : tag.getList("shops", Tag.TAG_COMPOUND)) {
            d.shops.add(readPos((CompoundTag) t));
        }
        for (Tag t : tag.getList("owners", Tag.TAG_COMPOUND)) {
            CompoundTag o = (CompoundTag) t;
            java.util.Set<GlobalPos> set = new java.util.LinkedHashSet<>();
            for (Tag p : o.getList("computers", Tag.TAG_COMPOUND)) {
                set.add(readPos((CompoundTag) p));
            }
            d.computers.put(o.getUUID("owner"), set);
        }
        return d;
    }
}
