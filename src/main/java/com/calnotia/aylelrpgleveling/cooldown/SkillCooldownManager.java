/*
 * Stores each player's skill cooldowns as absolute expiry ticks in the PlayerRPGData capability.
 * start records the current tick plus a duration, and isReady and getRemainingTicks compare the
 * current tick against that stored value.
 */
package com.calnotia.aylelrpgleveling.cooldown;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;

import net.minecraft.world.entity.player.Player;

public final class SkillCooldownManager {

    private SkillCooldownManager() {
    }

    public static boolean isReady(Player player, String skillId) {
        // A null player or skill id counts as not ready, whereas a player without the capability
        // counts as ready through orElse(true).
        if (player == null || skillId == null) {
            return false;
        }
        long now = player.m_9236_().m_46467_();
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map((PlayerRPGData data) -> now >= data.getSkillCooldownExpireTick(skillId))
                .orElse(true);
    }

    public static void start(Player player, String skillId, int baseTicks) {
        if (player == null || skillId == null) {
            return;
        }
        // Negative durations clamp to zero, so at tick 1000 a baseTicks of -5 gives expireTick
        // 1000 and the skill is ready immediately.
        int effectiveTicks = Math.max(0, baseTicks);
        long expireTick = player.m_9236_().m_46467_() + effectiveTicks;
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .ifPresent((PlayerRPGData data) -> data.setSkillCooldown(skillId, expireTick));
    }

    public static long getRemainingTicks(Player player, String skillId) {
        if (player == null || skillId == null) {
            return 0L;
        }
        long now = player.m_9236_().m_46467_();
        // Clamped at zero so an expired cooldown never reports a negative gap; expiry 1200 at tick
        // 1150 gives 50.
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map((PlayerRPGData data) -> Math.max(0L, data.getSkillCooldownExpireTick(skillId) - now))
                .orElse(0L);
    }
}
