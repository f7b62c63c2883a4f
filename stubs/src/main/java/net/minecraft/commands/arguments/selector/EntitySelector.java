// Stand-in for Minecraft's EntitySelector: only the members this mod calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** A typed player target: a player name, or @s (self), @p (nearest), @r (random), @a (all players). */
public class EntitySelector {
    private final String playerName;
    private final char kind;

    /** A selector for the player of that name. */
    public EntitySelector(String playerName) {
        this.playerName = playerName;
        this.kind = 0;
    }

    /** A selector "@" + kind (s, p, r or a). */
    public EntitySelector(char kind) {
        this.playerName = null;
        this.kind = kind;
    }

    /** Whether this selector may pick more than one player. */
    public boolean allowsMany() {
        return kind == 'a';
    }

    /** findPlayers: the online players this selector picks for that source */
    public List<ServerPlayer> m_121166_(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> online = source.m_81377_().m_6846_().m_11314_();
        List<ServerPlayer> result = new ArrayList<>();
        switch (kind) {
            case 0 -> {
                ServerPlayer player = source.m_81377_().m_6846_().m_11255_(playerName);
                if (player != null) result.add(player);
            }
            case 's' -> {
                if (source.m_81373_() instanceof ServerPlayer self) result.add(self);
            }
            case 'p' -> {
                Entity origin = source.m_81373_();
                online.stream()
                        .min(Comparator.comparingDouble(p -> origin == null ? 0.0 : p.m_20280_(origin)))
                        .ifPresent(result::add);
            }
            case 'r' -> {
                if (!online.isEmpty()) result.add(online.get(ThreadLocalRandom.current().nextInt(online.size())));
            }
            case 'a' -> result.addAll(online);
            default -> throw new CommandSyntaxException("Unknown selector type '@" + kind + "'");
        }
        return result;
    }

    @Override
    public String toString() {
        return kind == 0 ? playerName : "@" + kind;
    }
}
