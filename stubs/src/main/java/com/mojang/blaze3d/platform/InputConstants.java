// Stand-in for Blaze3D's InputConstants (com.mojang.blaze3d.platform): key codes and the held-key state of the headless window.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class InputConstants {
    public static final int KEY_RETURN = 257;
    public static final int KEY_NUMPADENTER = 335;
    public static final int KEY_UP = 265;
    public static final int KEY_DOWN = 264;
    public static final int KEY_ESCAPE = 256;
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    /** Keys currently held on the headless window (host side: see press/release). */
    private static final Set<Integer> HELD = new HashSet<>();

    private InputConstants() {
    }

    public static boolean isKeyDown(long window, int key) {
        return HELD.contains(key);
    }

    /** Host side: marks a key held or released. */
    public static void setKeyDown(int key, boolean down) {
        if (down) HELD.add(key);
        else HELD.remove(key);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key getOrCreate(int value) {
            return value == -1 ? UNKNOWN : new Key(this, value);
        }
    }

    public record Key(Type type, int value) {
        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }
    }
}
