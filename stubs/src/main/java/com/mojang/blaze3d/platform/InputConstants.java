// Stand-in for Minecraft's InputConstants: only the members this mod calls.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

/** Keyboard keys held down are kept here per window (set by the host); nothing reads a real keyboard. */
public class InputConstants {
    private static final Set<Long> HELD = new HashSet<>();

    // isKeyDown
    public static boolean m_84830_(long window, int key) {
        synchronized (HELD) {
            return HELD.contains(window << 32 ^ (key & 0xFFFFFFFFL));
        }
    }

    /** Host side: marks a keyboard key as held or released on a window. */
    public static void setKeyHeld(long window, int key, boolean held) {
        synchronized (HELD) {
            long id = window << 32 ^ (key & 0xFFFFFFFFL);
            if (held) HELD.add(id); else HELD.remove(id);
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        // getType
        public Type m_84868_() {
            return type;
        }

        // getValue
        public int m_84873_() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }

    public enum Type {
        KEYSYM,
        MOUSE
    }
}
