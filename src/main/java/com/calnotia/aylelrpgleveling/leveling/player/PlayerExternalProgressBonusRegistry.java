/*
 * Collects externally registered bonus providers in two static lists and sums their results when
 * queried. One list gives a fractional bonus on player XP. The other gives an extra pet XP share
 * that can depend on whether the pet is dead. Providers can be registered at any time. Each query
 * walks the current list, adds every provider's value and floors the total at zero.
 */
package com.calnotia.aylelrpgleveling.leveling.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public final class PlayerExternalProgressBonusRegistry {
    /**
     * Copy-on-write lists let queries iterate while another thread registers. The same provider
     * added twice is counted twice.
     */
    private static final List<PlayerXpBonusProvider> XP_PROVIDERS = new CopyOnWriteArrayList<>();
    private static final List<PetXpShareBonusProvider> PET_SHARE_PROVIDERS = new CopyOnWriteArrayList<>();

    private PlayerExternalProgressBonusRegistry() {
    }

    public static void registerPlayerXpBonusProvider(PlayerXpBonusProvider provider) {
        if (provider != null) {
            XP_PROVIDERS.add(provider);
        }
    }

    public static void registerPetXpShareBonusProvider(PetXpShareBonusProvider provider) {
        if (provider != null) {
            PET_SHARE_PROVIDERS.add(provider);
        }
    }

    public static double playerXpBonusFraction(ServerPlayer player) {
        if (player == null || XP_PROVIDERS.isEmpty()) {
            return 0d;
        }
        double total = 0d;
        for (PlayerXpBonusProvider provider : XP_PROVIDERS) {
            total += provider.bonusFraction(player);
        }
        // Negative provider values can cancel positive ones, but the returned sum never goes below
        // 0.
        return Math.max(0d, total);
    }

    public static long applyPlayerXpBonus(ServerPlayer player, long xp) {
        if (xp <= 0L || XP_PROVIDERS.isEmpty()) {
            return xp;
        }
        double bonus = playerXpBonusFraction(player);
        if (bonus <= 0d) {
            return xp;
        }
        // Example: xp 100 with bonus 0.25 gives round(125.0) = 125. The max keeps the result at
        // least xp, and Math.round saturates at Long.MAX_VALUE for very large products.
        return Math.max(xp, Math.round(xp * (1d + bonus)));
    }

    public static double petXpShareBonus(ServerPlayer owner, boolean deadPet) {
        if (owner == null || PET_SHARE_PROVIDERS.isEmpty()) {
            return 0d;
        }
        double total = 0d;
        for (PetXpShareBonusProvider provider : PET_SHARE_PROVIDERS) {
            total += provider.bonusShare(owner, deadPet);
        }
        return Math.max(0d, total);
    }

    @FunctionalInterface
    public interface PlayerXpBonusProvider {
        double bonusFraction(ServerPlayer player);
    }

    @FunctionalInterface
    public interface PetXpShareBonusProvider {
        double bonusShare(ServerPlayer player, boolean deadPet);
    }
}
