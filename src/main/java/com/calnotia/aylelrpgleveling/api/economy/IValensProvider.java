package com.calnotia.aylelrpgleveling.api.economy;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Contract for anything that stores and edits Valens balances.
 */
public interface IValensProvider {

    /** Current Valens balance for the player. */
    long getBalance(MinecraftServer server, UUID player);

    /**
     * Attempts to remove {@code amount} from {@code player}'s balance.
     * Returns {@code true} on success.
     */
    boolean tryWithdraw(MinecraftServer server, UUID player, long amount);

    /**
     * Adds {@code amount} to {@code player}'s balance.
     * Returns {@code true} on success.
     */
    boolean deposit(MinecraftServer server, UUID player, long amount);

    /** Snapshot of every known balance. */
    Map<UUID, Long> getAllBalances(MinecraftServer server);

    /**
     * Returns {@code true} if this provider reports every balance change
     * itself. Defaults to {@code false}.
     */
    default boolean reportsEveryBalanceChange() {
        // Override to return true only if this provider itself reports every change to a balance,
        // whether it comes from a withdrawal or a deposit.
        return false;
    }

    /**
     * Returns {@code true} if this provider exposes a market that a player can
     * shop through. Defaults to {@code false}.
     */
    default boolean hasMarket() {
        // Callers that check this first never reach openMarket on providers left at false. A
        // provider returning true must also override openMarket, because the default does nothing.
        return false;
    }

    /**
     * Opens the provider's market for {@code player}, if it has one. No-op by
     * default; callers should check {@link #hasMarket()} first.
     */
    default void openMarket(ServerPlayer player) {
        // no-op
    }
}
