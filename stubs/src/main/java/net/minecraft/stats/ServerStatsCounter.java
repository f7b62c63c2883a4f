// Stand-in for Minecraft's ServerStatsCounter: a player's statistic values.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public ServerStatsCounter() {
    }

    /** getValue: 0 for a stat never awarded */
    public synchronized int m_13015_(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    /** increment: what Player.awardStat does (the mod calls awardStat, not this) */
    public synchronized void m_13023_(Player player, Stat<?> stat, int amount) {
        values.merge(stat, amount, Integer::sum);
    }
}
