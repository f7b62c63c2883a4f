// Stand-in for Minecraft's CommandSourceStack: only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Who runs a command: where its output goes, the entity (if any), the server and the permission level. */
public class CommandSourceStack implements SharedSuggestionProvider {
    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType("A player is required to run this command here");

    private final CommandSource output;
    private final Entity entity;
    private final MinecraftServer server;
    private final int permissionLevel;

    public CommandSourceStack(CommandSource output, Entity entity, MinecraftServer server, int permissionLevel) {
        this.output = output;
        this.entity = entity;
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    /** getEntity */
    public Entity m_81373_() {
        return entity;
    }

    /** getPlayer: the player running the command, or null */
    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    @Override
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** sendSuccess: the message goes to whoever ran the command */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        output.m_213846_(message.get());
    }

    /** sendFailure: the message goes to whoever ran the command, in red */
    public void m_81352_(Component message) {
        output.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }
}
