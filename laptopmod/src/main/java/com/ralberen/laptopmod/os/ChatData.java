/*
 * Keeps chat messages per channel in server saved data attached to the overworld, so every caller
 * of get shares one instance. post normalizes the channel name, trims and caps the text, creates
 * the channel only while there is room, gives the message the next id, drops the oldest messages
 * past the cap and marks the data dirty. save writes each channel as a list of message compounds
 * plus the next id, and load rebuilds the same map.
 */
package com.ralberen.laptopmod.os;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-side chat storage, saved with the overworld. Channels keyed by
 *  normalized name. */
public class ChatData extends SavedData {
    private static final String NAME = "laptopmod_chat";
    public static final int MAX_CHANNELS = 16;
    public static final int MAX_MESSAGES = 100;
    public static final int MAX_TEXT = 200;
    public static final String GENERAL = "general";
    /**
     * Normalized names must be 1 to 16 characters of lowercase letters, digits, underscore or
     * hyphen.
     */
    private static final Pattern CHANNEL = Pattern.compile("[a-z0-9_-]{1,16}");

    public record Message(long id, String from, String text, long time) {
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putLong("id", id);
            t.putString("from", from);
            t.putString("text", text);
            t.putLong("time", time);
            return t;
        }

        static Message load(CompoundTag t) {
            return new Message(t.getLong("id"), t.getString("from"),
                    t.getString("text"), t.getLong("time"));
        }
    }

    /**
     * Insertion order keeps "general" first, because the constructor adds it before anything else
     * and a later put on that key keeps its place.
     */
    private final Map<String, List<Message>> channels = new LinkedHashMap<>();
    private long nextId = 1;

    public ChatData() {
        channels.put(GENERAL, new ArrayList<>());
    }

    public static ChatData get(MinecraftServer server) {
        // Looks up the data under NAME, building an empty instance with only "general" when
        // nothing is saved yet, or reading the stored tag through load.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(ChatData::new, ChatData::load, null), NAME);
    }

    /** Normalized channel name, or null if invalid. */
    public static String channelName(String raw) {
        if (raw == null) return null;
        // For example, " #My Room " becomes "my room" after the '#' is replaced and the ends
        // trimmed, then "my_room".
        String s = raw.trim().toLowerCase(Locale.ROOT).replace('#', ' ').trim()
                .replace(' ', '_');
        if (s.length() > MAX_CHANNELS) s = s.substring(0, MAX_CHANNELS);
        return CHANNEL.matcher(s).matches() ? s : null;
    }

    public List<String> channels() {
        return new ArrayList<>(channels.keySet());
    }

    /** Messages in a channel, oldest first (unknown channel: empty). */
    public List<Message> messages(String channel) {
        // A known channel returns its stored list; an unknown one returns an empty immutable list.
        return channels.getOrDefault(channel, List.of());
    }

    /** Append a message, creating the channel if there is room. */
    public boolean post(String channel, String from, String text, long time) {
        String c = channelName(channel);
        String t = text == null ? "" : text.strip();
        if (c == null || t.isEmpty()) return false;
        if (t.length() > MAX_TEXT) t = t.substring(0, MAX_TEXT);
        List<Message> list = channels.get(c);
        if (list == null) {
            // A new channel is refused once 16 exist, so the post fails even though the name is
            // valid.
            if (channels.size() >= MAX_CHANNELS) return false;
            list = new ArrayList<>();
            channels.put(c, list);
        }
        // Ids rise across all channels, not per channel.
        list.add(new Message(nextId++, from, t, time));
        while (list.size() > MAX_MESSAGES) list.remove(0);
        setDirty();
        return true;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag all = new CompoundTag();
        channels.forEach((name, list) -> {
            ListTag l = new ListTag();
            for (Message m : list) l.add(m.save());
            all.put(name, l);
        });
        tag.put("channels", all);
        tag.putLong("next", nextId);
        return tag;
    }

    public static ChatData load(CompoundTag tag, HolderLookup.Provider registries) {
        ChatData d = new ChatData();
        CompoundTag all = tag.getCompound("channels");
        for (String name : all.getAllKeys()) {
            // Saved keys are kept only if they pass normalization.
            if (channelName(name) == null) continue;
            List<Message> list = new ArrayList<>();
            for (Tag t : all.getList(name, Tag.TAG_COMPOUND))
                list.add(Message.load((CompoundTag) t));
            d.channels.put(name, list);
        }
        d.channels.putIfAbsent(GENERAL, new ArrayList<>());
        // An absent or zero "next" reads as 0, so ids restart at 1.
        d.nextId = Math.max(1, tag.getLong("next"));
        return d;
    }
}
