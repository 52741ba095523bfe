package com.ralberen.laptopmod.os;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The server's little internet: mailboxes, the public shop list, owned computers, notice logs and
 * recently used computers. Lives in the overworld's data storage, so it's one world-wide store no
 * matter which dimension a computer sits in.
 */
public class OsWorldData extends SavedData {
    /**
     * Data-storage key for this store. Renaming it makes existing worlds start with an empty
     * store.
     */
    private static final String NAME = "laptopmod_internet";
    /** Hard cap per recipient — deliver() drops the oldest beyond this many. */
    public static final int MAX_MAILS = 100;
    /** How many recently used computers are remembered per player. */
    public static final int MAX_RECENT = 4;

    private final Map<UUID, List<CompoundTag>> mail = new HashMap<>();
    private final Set<GlobalPos> shops = new LinkedHashSet<>();
    /** Every computer registered to each owner, with its dimension. */
    private final Map<UUID, Set<GlobalPos>> computers = new HashMap<>();
    /** Each player's notice log. */
    private final Map<UUID, CompoundTag> notices = new HashMap<>();
    /** The computers each player has recently used, newest first (cap {@link #MAX_RECENT}). */
    private final Map<UUID, List<GlobalPos>> recent = new HashMap<>();
    /**
     * Only ever grows and is saved, so ids are never reused on this server. load() clamps it to at
     * least 1.
     */
    private long nextMailId = 1L;

    public static OsWorldData get(MinecraftServer server) {
        // Always the overworld's storage, so every dimension shares this one instance.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(OsWorldData::new, OsWorldData::load, null), NAME);
    }

    /* ---- mailboxes ---- */

    public List<CompoundTag> mailbox(UUID player) {
        // Returns the live list, and markRead edits it in place. The default for an unknown player
        // is immutable, so callers must not add to it.
        return mail.getOrDefault(player, List.of());
    }

    /** Stamps a fresh {@code id} on {@code message} and puts it first in {@code to}'s mailbox. */
    public void deliver(UUID to, CompoundTag message) {
        List<CompoundTag> box = mail.computeIfAbsent(to, u -> new ArrayList<>());
        // The caller's tag itself is stamped, not a copy.
        message.putLong("id", nextMailId++);
        // Newest goes to index 0, so the trim below drops from the end. The 101st delivery drops
        // the oldest message.
        box.add(0, message);                                // newest first
        while (box.size() > MAX_MAILS) box.remove(box.size() - 1);
        setDirty();
    }

    /** Drops the message with {@code id} from {@code to}'s mailbox. */
    public void deleteMail(UUID to, long id) {
        List<CompoundTag> box = mail.get(to);
        // Only marks dirty when something was actually removed.
        if (box != null && box.removeIf(m -> m.getLong("id") == id)) setDirty();
    }

    /** {@code to}'s message with {@code id}, or null. */
    public CompoundTag mailById(UUID to, long id) {
        // Ids come from one server-wide counter, so the first match is the only one.
        for (CompoundTag m : mailbox(to)) if (m.getLong("id") == id) return m;
        return null;
    }

    /** True when {@code message} still carries an item nobody has taken. */
    public static boolean untakenAttachment(CompoundTag message) {
        // A missing "taken" flag reads as false, so a fresh attachment counts as untaken.
        return message.contains("item") && !message.getBoolean("taken");
    }

    /** Marks {@code to}'s message with {@code id} as read. */
    public void markRead(UUID to, long id) {
        // Only an unread match changes state, so re-reading a message never marks the data dirty.
        for (CompoundTag m : mailbox(to))
            if (m.getLong("id") == id && !m.getBoolean("read")) { m.putBoolean("read", true); setDirty(); }
    }

    /** Count of {@code player}'s unread messages. */
    public int unread(UUID player) {
        int n = 0;
        for (CompoundTag m : mailbox(player)) if (!m.getBoolean("read")) n++;
        return n;
    }

    /* ---- notice log ---- */

    /** {@code player}'s notice log, created empty on first use. */
    public CompoundTag noticeLog(UUID player) {
        // Creating an empty log doesn't mark dirty. Callers that edit the log must call
        // noticesChanged().
        return notices.computeIfAbsent(player, u -> new CompoundTag());
    }

    /** Marks the data dirty after a notice log was changed in place. */
    public void noticesChanged() { setDirty(); }

    /* ---- recently used computers ---- */

    /** The computers {@code player} has recently used, newest first (cap {@link #MAX_RECENT}). */
    public List<GlobalPos> recentComputers(UUID player) {
        // Live list. The default for an unknown player is immutable.
        return recent.getOrDefault(player, List.of());
    }

    /** Records {@code where} as {@code player}'s most-recently-used computer (deduped + re-ranked, so
     *  the list stays "last {@link #MAX_RECENT} DIFFERENT computers"; using the top entry again is
     *  a no-op). */
    public void used(UUID player, GlobalPos where) {
        List<GlobalPos> list = recent.computeIfAbsent(player, u -> new ArrayList<>());
        // Early return skips setDirty when nothing would change.
        if (!list.isEmpty() && list.get(0).equals(where)) return;
        // The list never holds duplicates, so removing the first occurrence removes the only one.
        list.remove(where);
        list.add(0, where);
        while (list.size() > MAX_RECENT) list.remove(list.size() - 1);
        // With 4 entries, a new computer pushes the oldest (last) one out.
        setDirty();
    }

    /* ---- shops ---- */

    /** Every placed computer some player has marked as a public shop. */
    public Set<GlobalPos> shops() {
        // The live set. Insertion order is kept by the LinkedHashSet.
        return shops;
    }

    public void setShop(Level level, BlockPos pos, boolean open) {
        // immutable() so a mutable BlockPos can't change the key after it is stored.
        GlobalPos g = GlobalPos.of(level.dimension(), pos.immutable());
        // add/remove report whether the set changed, so dirty is set only on a real change.
        if (open ? shops.add(g) : shops.remove(g)) setDirty();
    }

    /* ---- remembered computers ---- */

    public Set<GlobalPos> computersOf(UUID owner) {
        // The default for an unknown owner is immutable.
        return computers.getOrDefault(owner, Set.of());
    }

    /** Remembers that {@code owner} owns the computer at this spot. Idempotent; a null owner
     *  can't be remembered. */
    public void registerComputer(UUID owner, Level level, BlockPos pos) {
        if (owner == null) return;
        if (computers.computeIfAbsent(owner, u -> new LinkedHashSet<>())
                .add(GlobalPos.of(level.dimension(), pos.immutable()))) setDirty();
    }

    /** Forgets a machine everywhere it was kept: shops, owned computers and recent lists. */
    public void forget(GlobalPos where) {
        boolean changed = shops.remove(where);
        // |= evaluates every remove, unlike ||, so each collection is cleaned. Emptied sets and
        // lists stay in the maps and are still saved.
        for (Set<GlobalPos> s : computers.values()) changed |= s.remove(where);
        for (List<GlobalPos> l : recent.values()) changed |= l.remove(where);
        if (changed) setDirty();
    }

    private static CompoundTag writePos(GlobalPos g) {
        CompoundTag t = new CompoundTag();
        // Dimension is stored as its id string; position is packed into one long.
        t.putString("dim", g.dimension().location().toString());
        t.putLong("pos", g.pos().asLong());
        return t;
    }

    /**
     * A dimension id that no longer exists still reads back. server.getLevel then returns null for
     * it, which RemoteAccess reports as MISSING.
     */
    private static GlobalPos readPos(CompoundTag t) {
        ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(t.getString("dim")));
        return GlobalPos.of(dim, BlockPos.of(t.getLong("pos")));
    }

    /* ---- persistence ---- */

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong("nextMailId", nextMailId);
        ListTag boxes = new ListTag();
        mail.forEach((uuid, list) -> {
            CompoundTag b = new CompoundTag();
            b.putUUID("player", uuid);
            ListTag l = new ListTag();
            l.addAll(list);
            b.put("mail", l);
            boxes.add(b);
        });
        tag.put("mailboxes", boxes);
        ListTag shopList = new ListTag();
        for (GlobalPos g : shops) shopList.add(writePos(g));
        tag.put("shops", shopList);
        ListTag owners = new ListTag();
        computers.forEach((uuid, set) -> {
            CompoundTag o = new CompoundTag();
            o.putUUID("owner", uuid);
            ListTag l = new ListTag();
            for (GlobalPos g : set) l.add(writePos(g));
            o.put("computers", l);
            owners.add(o);
        });
        tag.put("owners", owners);
        ListTag logs = new ListTag();
        notices.forEach((uuid, log) -> {
            CompoundTag n = new CompoundTag();
            n.putUUID("player", uuid);
            n.put("log", log.copy());
            logs.add(n);
        });
        tag.put("notices", logs);
        ListTag used = new ListTag();
        recent.forEach((uuid, list) -> {
            CompoundTag u = new CompoundTag();
            u.putUUID("player", uuid);
            ListTag l = new ListTag();
            for (GlobalPos g : list) l.add(writePos(g));
            u.put("computers", l);
            used.add(u);
        });
        tag.put("recent", used);
        return tag;
    }

    public static OsWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        OsWorldData d = new OsWorldData();
        // A missing tag reads as 0, so ids restart at 1 rather than 0.
        d.nextMailId = Math.max(1L, tag.getLong("nextMailId"));
        // 10 is the compound tag type. Lists saved with another element type read back empty.
        for (Tag t : tag.getList("mailboxes", 10)) {
            CompoundTag b = (CompoundTag) t;
            List<CompoundTag> list = new ArrayList<>();
            for (Tag m : b.getList("mail", 10)) list.add((CompoundTag) m);
            // If a player appears twice, the later entry wins.
            d.mail.put(b.getUUID("player"), list);
        }
        for (Tag t : tag.getList("shops", 10)) d.shops.add(readPos((CompoundTag) t));
        for (Tag t : tag.getList("owners", 10)) {
            CompoundTag o = (CompoundTag) t;
            Set<GlobalPos> set = new LinkedHashSet<>();
            for (Tag p : o.getList("computers", 10)) set.add(readPos((CompoundTag) p));
            d.computers.put(o.getUUID("owner"), set);
        }
        for (Tag t : tag.getList("notices", 10)) {
            CompoundTag n = (CompoundTag) t;
            // A missing log reads as an empty compound.
            d.notices.put(n.getUUID("player"), n.getCompound("log"));
        }
        for (Tag t : tag.getList("recent", 10)) {
            CompoundTag u = (CompoundTag) t;
            List<GlobalPos> list = new ArrayList<>();
            for (Tag p : u.getList("computers", 10)) list.add(readPos((CompoundTag) p));
            d.recent.put(u.getUUID("player"), list);
        }
        return d;
    }
}
