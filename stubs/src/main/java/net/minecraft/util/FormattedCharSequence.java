// Stand-in for Minecraft's FormattedCharSequence: only the members this mod calls.
package net.minecraft.util;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface FormattedCharSequence {
    /** Host-only (not a Minecraft member): the component this sequence shows, so a host can read its text. */
    Component hostComponent();
}
