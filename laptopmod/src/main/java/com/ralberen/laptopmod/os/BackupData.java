/*
 * Keeps each player's backup compounds in world saved data on the overworld under a fixed name.
 * get() returns the stored instance, loading it or creating an empty one. add() caps a player at
 * MAX_PER_PLAYER entries and remove() deletes by index, and both mark the data dirty so that
 * save() writes a "players" list of uuid and backups pairs, which load() reads back.
 */
package com.ralberen.laptopmod.os;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Per-player backup slots for the Backup app, keyed by the player's uuid. */
public class BackupData extends SavedData {
    private static final String NAME = "laptopmod_backups";
    public static final int MAX_PER_PLAYER = 3;

    private final Map<UUID, List<CompoundTag>> backups = new HashMap<>();

    public static BackupData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(BackupData::new, BackupData::load, null), NAME);
    }

    public List<CompoundTag> of(UUID player) {
        // Unknown players get an empty list that cannot be changed; known players get the list
        // stored in the map itself.
        return backups.getOrDefault(player, List.of());
    }

    /** False once the player already has {@link #MAX_PER_PLAYER} backups. */
    public boolean add(UUID player, CompoundTag backup) {
        List<CompoundTag> list = backups.computeIfAbsent(player, k -> new ArrayList<>());
        // With three backups already stored the fourth is refused and nothing is marked dirty.
        if (list.size() >= MAX_PER_PLAYER) {
            return false;
        }
        list.add(backup);
        setDirty();
        return true;
    }

    public void remove(UUID player, int index) {
        List<CompoundTag> list = backups.get(player);
        // An unknown player or an out-of-range index is ignored without marking the data dirty.
        if (list != null && index >= 0 && index < list.size()) {
            list.remove(index);
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag all = new ListTag();
        backups.forEach((player, list) -> {
            CompoundTag t = new CompoundTag();
            t.putUUID("player", player);
            ListTag l = new ListTag();
            l.addAll(list);
            t.put("backups", l);
            all.add(t);
        });
        tag.put("players", all);
        return tag;
    }

    public static BackupData load(CompoundTag tag, HolderLookup.Provider registries) {
        BackupData d = new BackupData();
        for (Tag t : tag.getList("players", Tag.TAG_COMPOUND)) {
            CompoundTag p = (CompoundTag) t;
            // Entries without a uuid cannot be keyed, so they are skipped.
            if (!p.hasUUID("player")) {
                continue;
            }
            List<CompoundTag> list = new ArrayList<>();
            // Reading with TAG_COMPOUND yields an empty list when the element type differs, so the
            // cast below only ever sees compounds.
            for (Tag b : p.getList("backups", Tag.TAG_COMPOUND)) {
                list.add((CompoundTag) b);
            }
            d.backups.put(p.getUUID("player"), list);
        }
        return d;
    }
}
