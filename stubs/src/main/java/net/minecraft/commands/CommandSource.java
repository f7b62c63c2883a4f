// Stand-in for Minecraft's CommandSource: whatever receives the output of a command (a player, the server console).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface CommandSource {
    /** sendSystemMessage */
    void m_213846_(Component message);
}
