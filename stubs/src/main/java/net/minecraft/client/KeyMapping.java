// Stand-in for Minecraft's KeyMapping: only the members this mod calls.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

/** A named key binding with its pressed state and the count of clicks not yet consumed. */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = new InputConstants.Key(type, keyCode);
        synchronized (ALL) {
            ALL.put(name, this);
        }
    }

    // consumeClick
    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    // isDown
    public boolean m_90857_() {
        return down;
    }

    // setDown
    public void m_7249_(boolean down) {
        this.down = down;
    }

    // same: both mappings are bound to the same key
    public boolean m_90850_(KeyMapping other) {
        return key.equals(other.key);
    }

    // getTranslatedKeyMessage: the bound key's display name
    public Component m_90863_() {
        return Component.m_237113_(keyName(key));
    }

    // Forge: the bound key
    public InputConstants.Key getKey() {
        return key;
    }

    // setKey (host side: the options screen binds the mapping to another key)
    public void m_90848_(InputConstants.Key key) {
        this.key = key;
    }

    /** The mapping's name, e.g. "key.aylelrpgleveling.character_sheet". */
    public String name() {
        return name;
    }

    /** Host side: the key goes down (one more click to consume). */
    public void press() {
        down = true;
        clickCount++;
    }

    /** Host side: the key goes up. */
    public void release() {
        down = false;
    }

    /** Host side: the mapping made under this name, or null. */
    public static KeyMapping byName(String name) {
        synchronized (ALL) {
            return ALL.get(name);
        }
    }

    /** Host side: presses (or releases) every mapping bound to the key. */
    public static void setBoundKey(InputConstants.Key key, boolean down) {
        synchronized (ALL) {
            for (KeyMapping mapping : ALL.values()) {
                if (mapping.key.equals(key)) {
                    if (down) mapping.press(); else mapping.release();
                }
            }
        }
    }

    private static String keyName(InputConstants.Key key) {
        int code = key.m_84873_();
        if (key.m_84868_() == InputConstants.Type.MOUSE) {
            return "Button " + (code + 1);
        }
        return switch (code) {
            case 32 -> "Space";
            case 256 -> "Escape";
            case 257 -> "Enter";
            case 258 -> "Tab";
            case 259 -> "Backspace";
            case 340 -> "Left Shift";
            case 341 -> "Left Control";
            case 342 -> "Left Alt";
            default -> code > 32 && code < 127 ? String.valueOf((char) code) : "Key " + code;
        };
    }
}
