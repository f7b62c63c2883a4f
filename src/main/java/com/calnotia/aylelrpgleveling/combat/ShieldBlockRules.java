package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.config.StatsConfigLoader;
import com.calnotia.aylelrpgleveling.handler.RPGCombatHandler;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemNBTHelper;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientCombatFloatingText;
import com.calnotia.aylelrpgleveling.stats.WornItemStatRules;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Shield blocking from the {@link #STAT_BLOCK_CHANCE}, {@link #STAT_BLOCK_SCORE} and
 * {@link #STAT_PERFECT_BLOCK_CHANCE} stats.
 * <ul>
 *   <li>A perfect block negates all damage; it is rolled before the normal block.</li>
 *   <li>A normal block lets through {@code guardBreak / (guardBreak + blockScore)} of the damage, where guard break is
 *       the configured base plus the attacker's {@link #STAT_GUARD_BREAK}.</li>
 *   <li>Both fire a floating-text hint ({@link PacketServerToClientCombatFloatingText}) and wear one point of
 *       durability off a player's shield.</li>
 * </ul>
 *
 * <p>Config values ({@link StatsConfigLoader#getBlockMaxChancePercent} and siblings) are server-authoritative;
 * clients read them from a synced table and fall back to the local config values when none was received.
 */
public final class ShieldBlockRules {

    private ShieldBlockRules() {
    }

    public static final String STAT_BLOCK_CHANCE = "block_chance";
    public static final String STAT_BLOCK_SCORE = "block_score";
    /** Chance that a hit is negated entirely, rolled before the block roll. */
    public static final String STAT_PERFECT_BLOCK_CHANCE = "perfect_block_chance";
    /** Attacker stat added to the base guard break, raising the share of damage that passes a block. */
    public static final String STAT_GUARD_BREAK = "guard_break";

    /** Keys of the block config values synced to clients. */
    private static final String SYNC_KEY_MAX_CHANCE = "block.max_chance_percent";
    private static final String SYNC_KEY_MAX_PERFECT_CHANCE = "block.max_perfect_chance_percent";
    private static final String SYNC_KEY_BASE_GUARD_BREAK = "block.base_guard_break";

    /**
     * -1 means no value was received; any value of 0 or more from a sync is used as-is.
     */
    private static volatile double clientMaxChancePercent = -1;
    private static volatile double clientMaxPerfectChancePercent = -1;
    private static volatile double clientBaseGuardBreak = -1;


    /**
     * The shield an entity blocks with. Players: a usable off-hand shield, else the weapon-slot shield.
     * Entities with virtual worn items: the usable shield piece only. Other mobs: off hand, then main hand.
     */
    public static ItemStack blockingShieldOf(LivingEntity entity) {
        if (entity == null) return ItemStack.f_41583_;
        if (entity instanceof Player player) {
            ItemStack off = WornItemStatRules.usableBy(player, player.m_21206_());
            if (WornItemStatRules.isShield(off)) return off;
            return mainHandBlockingShieldOf(player);
        }
        // Entities with virtual worn items block only with the piece at index 4.
        ItemStack[] worn = WornItemStatRules.virtualWornItems(entity);
        if (worn != null) {
            ItemStack off = WornItemStatRules.usableBy(entity, WornItemStatRules.pieceAt(worn, 4));
            return WornItemStatRules.isShield(off) ? off : ItemStack.f_41583_;
        }
        ItemStack off = entity.m_21206_();
        if (WornItemStatRules.isShield(off)) return off;
        ItemStack main = entity.m_21205_();
        return WornItemStatRules.isShield(main) ? main : ItemStack.f_41583_;
    }

    /**
     * The shield in the player's weapon slot, used only when the off hand holds no shield.
     */
    public static ItemStack mainHandBlockingShieldOf(Player player) {
        // This checks the raw off-hand item, not the usable one. Any shield in the off hand
        // disables the weapon-slot shield, even one blockingShieldOf found unusable, and then
        // nothing blocks.
        if (player == null || WornItemStatRules.isShield(player.m_21206_())) return ItemStack.f_41583_;
        ItemStack mainHand = PlayerResourceFullRestorer.getWeaponSlotItem(player);
        return WornItemStatRules.isShield(mainHand) ? mainHand : ItemStack.f_41583_;
    }

    /**
     * Adds the block stats of a non-player entity's held shield into the caller's table.
     * <ul>
     *   <li>Entities with virtual worn items or no shield → no-op.</li>
     *   <li>Shield with block stats → those stats, added like a worn shield.</li>
     *   <li>Plain held shield → the configured unrolled mob shield chance, score and perfect block chance.</li>
     *   <li>Player → no-op.</li>
     * </ul>
     */
    public static void addHeldShieldBlockForMob(LivingEntity mob, Map<String, Double> stats) {
        // Players are skipped; their shield stats do not come from here.
        if (mob == null || stats == null || mob instanceof Player) return;
        // Virtual worn items already carry their shield's stats.
        if (WornItemStatRules.virtualWornItems(mob) != null) return;
        ItemStack held = blockingShieldOf(mob);
        if (held.m_41619_()) return;
        if (RPGItemNBTHelper.hasBlockStats(held)) WornItemStatRules.addBlockStats(stats, held);
        else {
            // merge adds to values already in the table instead of replacing them.
            stats.merge(STAT_BLOCK_CHANCE, StatsConfigLoader.getMobUnrolledShieldBlockChancePercent(), Double::sum);
            stats.merge(STAT_BLOCK_SCORE, StatsConfigLoader.getMobUnrolledShieldBlockScore(), Double::sum);
            stats.merge(STAT_PERFECT_BLOCK_CHANCE, StatsConfigLoader.getMobUnrolledShieldPerfectBlockChancePercent(), Double::sum);
        }
    }

    /**
     * Rolls the perfect block and then the block on a hit. A block plays the shield block effect and wears the
     * shield of a player.
     *
     * @return the damage that gets through the shield
     */
    public static double applyBlock(LivingEntity target, Map<String, Double> targetStats,
                                    LivingEntity attacker, Map<String, Double> attackerStats, double damage) {
        // Damage of 0 or less and calls on the client side pass through unchanged.
        if (target == null || damage <= 0 || target.m_9236_().m_5776_()) return damage;
        ItemStack shield = blockingShieldOf(target);
        if (shield.m_41619_()) return damage;

        // Use passed stats when given
        Map<String, Double> stats = targetStats != null ? targetStats : RPGCombatHandler.getCombatStats(target);
        ThreadLocalRandom rng = ThreadLocalRandom.current();

        // Example: a stat of 30 with a cap of 25 rolls at 25%.
        double perfectChance = Math.min(stats.getOrDefault(STAT_PERFECT_BLOCK_CHANCE, 0.0), StatsConfigLoader.getBlockMaxPerfectChancePercent());
        // nextDouble() * 100 lies in [0, 100), so a chance of 100 or more always succeeds.
        if (perfectChance > 0 && rng.nextDouble() * 100 < perfectChance) {
            // Floating text chosen by the target's level side, plus a particle puff.
            PacketServerToClientCombatFloatingText.sendAbove(target,
                    MobLevelGapRules.sideLevelOf(target) >= 0 ? (byte) 3 : (byte) 4);

            if (target.m_9236_() instanceof ServerLevel sl) {
                sl.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_(), 14, 0.35, 0.3, 0.35, 0.25);
            }
            onBlocked(target, shield);
            return 0.0;
        }

        double chance = Math.min(stats.getOrDefault(STAT_BLOCK_CHANCE, 0.0), StatsConfigLoader.getBlockMaxChancePercent());
        // This roll is separate from the perfect roll, so the overall chance of a normal block is
        // (1 - perfect) * chance. Example: 10% perfect and 40% block give 36%.
        if (chance <= 0 || rng.nextDouble() * 100 >= chance) return damage;

        double score = Math.max(0.0, stats.getOrDefault(STAT_BLOCK_SCORE, 0.0));
        // Guard break: configured base plus the attacker's guard_break stat.
        double guardBreak = StatsConfigLoader.getBlockBaseGuardBreak();
        if (attacker != null) {
            Map<String, Double> atk = attackerStats != null ? attackerStats : RPGCombatHandler.getCombatStats(attacker);
            guardBreak += Math.max(0.0, atk.getOrDefault(STAT_GUARD_BREAK, 0.0));
        }
        PacketServerToClientCombatFloatingText.sendAbove(target,
                MobLevelGapRules.sideLevelOf(target) >= 0 ? (byte) 5 : (byte) 8);
        onBlocked(target, shield);
        // The share of damage that passes is guardBreak / (guardBreak + score); no guard break lets all through.
        return guardBreak > 0 ? damage * guardBreak / (guardBreak + score) : damage;
    }

    /** A block fired: play the block effect and wear one durability point off a player's shield. */
    private static void onBlocked(LivingEntity target, ItemStack shield) {
        // Entity event 29: vanilla shield block effect for viewers.
        target.m_9236_().m_7605_(target, (byte) 29);
        // Only a server player's shield loses durability; mob shields never wear.
        if (target instanceof ServerPlayer serverPlayer && shield.m_41763_()) {
            EquipmentSlot slot = shield == serverPlayer.m_21206_() ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
            shield.m_41622_(1, serverPlayer, p -> p.m_21166_(slot));
        }
    }

    // ---- synced config values ----

    /** Cap on the block chance percent. */
    public static double maxChancePercent() {
        return clientValueOr(clientMaxChancePercent, StatsConfigLoader.getBlockMaxChancePercent());
    }

    public static double maxPerfectChancePercent() {
        return clientValueOr(clientMaxPerfectChancePercent, StatsConfigLoader.getBlockMaxPerfectChancePercent());
    }

    /** Base guard break added to every attacker's guard break. */
    public static double baseGuardBreak() {
        return clientValueOr(clientBaseGuardBreak, StatsConfigLoader.getBlockBaseGuardBreak());
    }

    /**
     * Clamps {@code block_chance} and {@code perfect_block_chance} in place to their caps.
     */
    public static void capChances(Map<String, Double> stats) {
        if (stats == null) return;
        Double chance = stats.get(STAT_BLOCK_CHANCE);
        // Keys that are absent stay absent; no cap entry is added.
        if (chance != null) stats.put(STAT_BLOCK_CHANCE, Math.min(chance, maxChancePercent()));
        Double perfect = stats.get(STAT_PERFECT_BLOCK_CHANCE);
        if (perfect != null) stats.put(STAT_PERFECT_BLOCK_CHANCE, Math.min(perfect, maxPerfectChancePercent()));
    }

    /**
     * Uses the synced value on the physical client when one was received, otherwise the local config value.
     */
    private static double clientValueOr(double client, double server) {
        boolean physicalClient = false;
        // A negative client value short-circuits before the distribution is read. Any exception
        // from that read falls back to the local value.
        try {
            physicalClient = client >= 0 && FMLEnvironment.dist.isClient();
        } catch (Exception ignored) {}
        // Outside the physical client, synced values are ignored even when set.
        return physicalClient ? client : server;
    }

    /** Puts the three block config values into the sync table. */
    public static void putSyncTable(Map<String, Double> table) {
        // These keys must match the ones applyClientTable reads, or clients keep their local
        // fallback.
        table.put(SYNC_KEY_MAX_CHANCE, StatsConfigLoader.getBlockMaxChancePercent());
        table.put(SYNC_KEY_MAX_PERFECT_CHANCE, StatsConfigLoader.getBlockMaxPerfectChancePercent());
        table.put(SYNC_KEY_BASE_GUARD_BREAK, StatsConfigLoader.getBlockBaseGuardBreak());
    }

    /** Client-side consumer; {@code -1} (key absent) keeps the local config fallback in play. */
    public static void applyClientTable(Map<String, Double> table) {
        Double chance = table.get(SYNC_KEY_MAX_CHANCE);
        Double perfect = table.get(SYNC_KEY_MAX_PERFECT_CHANCE);
        Double guardBreak = table.get(SYNC_KEY_BASE_GUARD_BREAK);
        // Each key missing from a new table resets its value to -1, so values from an earlier
        // table do not linger.
        clientMaxChancePercent = chance == null ? -1 : chance;
        clientMaxPerfectChancePercent = perfect == null ? -1 : perfect;
        clientBaseGuardBreak = guardBreak == null ? -1 : guardBreak;
    }
}
