package com.ralberen.laptopmod.os;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.util.RandomSource;

/**
 * Multiplayer game rooms, held in memory while the server runs. A player
 * opens one, shares the four-letter code, and a second laptop joins with it.
 *
 * A room holds one game of each kind plus ONE pair of seats, so both players
 * ride every launched game together.
 */
public final class GameRooms {
    /** Rooms are collected after half an hour of stillness. */
    public static final long IDLE_TICKS = 36_000L;

    /** Unambiguous join-code alphabet (no O, I). */
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ";

    /** One open lobby: one game of each kind over one pair of seats —
     * both players ride every launched game together. */
    public static final class Room {
        public final String code;
        public final String kind; // the game kind the room was opened for
        public final FourInARow game = new FourInARow(); // "four"
        public final Chess chess = new Chess();          // "chess"
        public final Pong pong = new Pong();            // "pong"
        /** Seat 0 = host, seat 1 = guest; null while the seat waits. */
        public final UUID[] players = new UUID[2];
        public final String[] names = new String[2];
        /** Server game-time of the last action, for the idle sweep. */
        long touched;

        Room(String code, String kind) {
            this.code = code;
            this.kind = kind;
        }

        /** 1 = host, 2 = guest, 0 = not seated. */
        public int seat(UUID id) {
            return id.equals(players[0]) ? 1 : id.equals(players[1]) ? 2 : 0;
        }
    }

    /**
     * A plain HashMap. Every access goes through the synchronized methods; the unsynchronized
     * overloads only delegate to them.
     */
    private static final Map<String, Room> ROOMS = new HashMap<>();

    private GameRooms() {}

    private static void sweep(long now) {
        Iterator<Room> it = ROOMS.values().iterator();
        while (it.hasNext()) {
            // Idle rooms are removed only when a room is opened or joined; get does not sweep.
            // 36000 ticks is 30 minutes at 20 ticks per second.
            if (now - it.next().touched > IDLE_TICKS) it.remove();
        }
    }

    /** Open a four room as the host; returns it with a fresh join code. */
    public static Room open(UUID host, String name, long now, RandomSource rng) {
        return open("four", host, name, now, rng);
    }

    /** Open a room OF {@code kind} and seat its host (the first rider). */
    public static synchronized Room open(String kind, UUID host, String name,
                                         long now, RandomSource rng) {
        sweep(now);
        String code;
        // Draws again until the code is unused. There are 24^4 = 331,776 possible codes.
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 4; i++)
                b.append(LETTERS.charAt(rng.nextInt(LETTERS.length())));
            code = b.toString();
        } while (ROOMS.containsKey(code));
        Room room = new Room(code, kind);
        room.players[0] = host;
        room.names[0] = name;
        room.touched = now;
        ROOMS.put(code, room);
        return room;
    }

    /** Join an open four room as the guest; null when the code is unknown, the room
     * already seats two, or it was opened for a different game. */
    public static Room join(String code, UUID guest, String name, long now) {
        return join("four", code, guest, name, now);
    }

    /** Join an open {@code kind} room as the guest. null when the code is
     * unknown, the kind differs, or the room already seats two. */
    public static synchronized Room join(String kind, String code, UUID guest, String name, long now) {
        sweep(now);
        // Codes are trimmed and upper-cased. A null code looks up "", which no four-letter code
        // matches.
        Room room = ROOMS.get(code == null ? "" : code.trim().toUpperCase(Locale.ROOT));
        if (room == null || !room.kind.equals(kind)) return null;
        // A player who already holds a seat, host or guest, gets the room back without being
        // seated again.
        if (room.seat(guest) == 0) {
            // A third player is refused once both seats are taken.
            if (room.players[1] != null) return null;
            room.players[1] = guest;
            room.names[1] = name;
        }
        room.touched = now;
        return room;
    }

    /** The room behind this code, or null. */
    public static synchronized Room get(String code, long now) {
        Room r = ROOMS.get(code == null ? "" : code.trim().toUpperCase(Locale.ROOT));
        if (r != null) r.touched = now;
        return r;
    }
}
