package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGData;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGDataProvider;
import com.calnotia.aylelrpgleveling.config.MobScalingConfigLoader;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncMobData;
import com.calnotia.aylelrpgleveling.stats.PlayerDerivedStatCalculator;

import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Assigns level, rank and stat profile to RPG-scaled mobs when they join a
 * server level, profiles player summons from their owner, re-applies imposed
 * profiles stored on the entity's NBT, and syncs the result to clients.
 *
 * <p>The rank decision:</p>
 * <ul>
 *   <li>Boss tag ({@value #BOSS_TAG}) &rarr; {@code rank_3}.</li>
 *   <li>Otherwise the per-mob boss spawn chance gates an extra roll &mdash;
 *       hit mobs become persistent rank_3 bosses.</li>
 *   <li>Then one uniform roll: {@code < rank_spawn_chance.rank_2} &rarr; rank_2;
 *       the next {@code < rank_spawn_chance.rank_1} &rarr; rank_1;
 *       otherwise rank_0.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MobLevelOnSpawnHandler {

    // source of the rank rolls
    private static final java.util.Random RANDOM = new java.util.Random();
    // MajorStatType.values() allocates a fresh array per call; cache once
    private static final MajorStatType[] STATS = MajorStatType.values();

    // identifies the walk-speed modifier applied by applyWalkMultiplier
    private static final UUID MOVEMENT_SPEED_MODIFIER_UUID = UUID.fromString("d4e5f6a7-b8c9-0123-defa-123456789013");

    // per entity type: whether its default attributes give a positive attack damage
    private static final java.util.Map<net.minecraft.world.entity.EntityType<?>, Boolean> ATTACK_CAPABLE_BY_TYPE =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Derived stat (1.0) marking a mob profiled as a player summon. */
    public static final String PLAYER_SUMMON_KEY = "player_summon";

    // ---- Imposed-profile tags ----

    /** Pre-set this tag on a mob entity to force it to spawn as a boss (rank_3). */
    public static final String BOSS_TAG = "aylelrpg_boss";

    /** Persistent NBT flag set on mobs spawned by a mob spawner (see {@link #onFinalizeSpawn}). */
    public static final String FROM_SPAWNER_TAG = "aylelrpg_from_spawner";

    /** Bit added to the wired mob rank when a NON-boss mob has rank_3 (see {@link #wireRank}). */
    public static final int NON_RETURNING_BOSS_FLAG = 16;

    /** Integer NBT keys carrying an imposed profile (level + rank). */
    public static final String IMPOSED_LEVEL_TAG = "aylelrpg_imposed_level";
    public static final String IMPOSED_RANK_TAG = "aylelrpg_imposed_rank";

    /** Optional double NBT key overriding the rank multipliers for this mob. */
    public static final String IMPOSED_MULTIPLIER_TAG = "aylelrpg_imposed_multiplier";

    /** Derived-stat mirrors of the imposed multiplier and the rank. */
    public static final String IMPOSED_MULTIPLIER_KEY = "imposed_multiplier";
    public static final String MOB_RANK_KEY = "mob_rank";

    /** Derived stat mirroring the {@value #FROM_SPAWNER_TAG} tag. */
    public static final String FROM_SPAWNER_KEY = "from_spawner";

    /** Derived stat (0/1) mirroring {@code MobScalingConfigLoader.isMagicAttacker} for the mob. */
    public static final String MAGIC_ATTACKS_KEY = "magic_attacks";

    /** Derived stat mirroring the per-mob auto-attack ratio from the mob scaling config. */
    public static final String AUTO_ATTACK_RATIO_KEY = "auto_attack_ratio";

    private static final String[] POWER_STATS = {
            "physical_damage", "magic_damage", "ranged_damage"
    };

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {

        // logical server only
        if (event.getLevel().m_5776_()) return;

        if (!(event.getEntity() instanceof LivingEntity mob)) return;

        // only RPG-scaled mobs get a profile
        if (!isRpgScaledMob(mob)) return;

        String entityId = getEntityId(mob);

        mob.getCapability(MobRPGDataProvider.MOB_RPG_DATA).ifPresent(data -> {

            // Only data not yet initialized is profiled. Every profile path below ends by marking
            // the data initialized, so a later join returns here.
            if (data.isInitialized()) return; // avoid reinitializing

            // Imposed-profile path: a mob carrying the imposed-level tag
            // re-applies that profile instead of rolling a fresh one.
            CompoundTag imposedTags = mob.getPersistentData();
            // Order matters: an imposed profile wins over player-summon profiling, and both win
            // over the random rank roll.
            if (imposedTags.m_128441_(IMPOSED_LEVEL_TAG)) {
                // The imposed level is clamped to at least 1 even if the tag holds 0 or a negative
                // value.
                int imposedLevel = Math.max(1, imposedTags.m_128451_(IMPOSED_LEVEL_TAG));
                data.setLevel(imposedLevel);
                applyMobProfile(mob, entityId, imposedLevel, imposedTags.m_128451_(IMPOSED_RANK_TAG));
                return;
            }

            // Player-summoned creatures get a borrowed profile from their owner,
            // not the hostile-mob rank roll.
            ServerPlayer owner = findPlayerOwner(mob);
            if (owner != null) {
                applyPlayerSummonProfile(mob, owner);
                return;
            }

            // hostile mob: roll a rank, then derive the level
            int rank = decideRank(mob, entityId);
            int level = calculateLevel(mob, entityId, rank);
            data.setLevel(level);

            applyMobProfile(mob, entityId, level, rank);
        });
    }

    /**
     * Finds the player that owns this mob, or {@code null} if it has none.
     * Covers {@link OwnableEntity} and {@link TraceableEntity} owners and
     * registered summoner UUIDs.
     */
    public static ServerPlayer findPlayerOwner(LivingEntity mob) {
        // A player is never treated as anyone's summon.
        if (mob == null || mob instanceof Player) return null;

        // mobs registered by this mod are never treated as summons
        if (isCalnotiaRpgCreature(mob)) return null;

        if (mob instanceof OwnableEntity ownable && ownable.m_269323_() instanceof ServerPlayer player)
            return player;

        if (mob instanceof TraceableEntity traceable && traceable.m_19749_() instanceof ServerPlayer player)
            return player;
        UUID ownerUUID = CalnotiaRPGAPI.getSummonerUuid(mob);
        if (ownerUUID != null && mob.m_20194_() != null)
            return mob.m_20194_().m_6846_().m_11259_(ownerUUID);
        return null;
    }

    /** True for entity types whose namespace starts with {@code aylelrpg}. */
    private static boolean isCalnotiaRpgCreature(LivingEntity mob) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        return key != null && key.m_135827_().startsWith("aylelrpg");
    }

    /** True if this mob has an owner, a player owner as traceable entity, or a registered summoner. */
    public static boolean isPlayerSummon(LivingEntity mob) {
        if (mob == null || mob instanceof Player) return false;
        // This check is looser than findPlayerOwner. Any non-null owner value counts, even one
        // that does not resolve to a ServerPlayer, and mod creatures are not excluded.
        if (mob instanceof OwnableEntity ownable && ownable.m_21805_() != null) return true;
        if (mob instanceof TraceableEntity traceable && traceable.m_19749_() instanceof Player) return true;
        return CalnotiaRPGAPI.getSummonerUuid(mob) != null;
    }

    /**
     * Profiles a player summon from its owner: the owner's combat stats scaled
     * by the configured player-summon percentage, the owner's level, the
     * configured rarity and per-mob fields (magic attacks, auto-attack ratio,
     * attack-speed bases, walk speed), and max health as that share of the
     * owner's. Major stats are zeroed.
     */
    public static void applyPlayerSummonProfile(LivingEntity mob, ServerPlayer owner) {
        double fraction = com.calnotia.aylelrpgleveling.config.MobScalingConfigLoader
                .getPlayerSummonStatsPercent() / 100.0;
        String entityId = getEntityId(mob);
        java.util.Map<String, Double> ownerSnap = com.calnotia.aylelrpgleveling.handler.RPGCombatHandler.getCombatStats(owner);
        int ownerLevel = Math.max(1, CalnotiaRPGAPI.getPlayerLevel(owner));
        // summons are never primal
        mob.getPersistentData().m_128473_("aylelrpg_primal");

        mob.getCapability(MobRPGDataProvider.MOB_RPG_DATA).ifPresent(data -> {
            double mobVanillaHP = vanillaMaxHealth(mob, data);
            data.setLevel(ownerLevel);
            data.setRarity(com.calnotia.aylelrpgleveling.config.MobScalingConfigLoader
                    .getRarityForMob(entityId, mobVanillaHP));
            data.setPrimal(false);
            // Major stats are zeroed so the summon's strength comes only from the owner snapshot
            // copied below.
            for (MajorStatType stat : STATS) data.setMajorStat(stat, 0);
            for (java.util.Map.Entry<String, Double> entry : ownerSnap.entrySet()) {
                Double value = entry.getValue();
                // Each owner combat stat is scaled by the summon share, and null values become 0.
                // Example: at 50 percent, an owner physical_damage of 40 gives 20.
                data.setDerivedStat(entry.getKey(), value == null ? 0d : value * fraction);
            }
            // summon markers: rank 0, not from a spawner, flagged as player summon
            data.setDerivedStat(MOB_RANK_KEY, 0);
            data.setDerivedStat(FROM_SPAWNER_KEY, 0);
            data.setDerivedStat(PLAYER_SUMMON_KEY, 1.0);
            // magic-split mirror
            data.setDerivedStat(MAGIC_ATTACKS_KEY,
                    com.calnotia.aylelrpgleveling.config.MobScalingConfigLoader.isMagicAttacker(entityId, mobVanillaHP) ? 1.0 : 0.0);
            // auto_attack_ratio mirror
            data.setDerivedStat(AUTO_ATTACK_RATIO_KEY,
                    com.calnotia.aylelrpgleveling.config.MobScalingConfigLoader.getAutoAttackRatioForMob(entityId, mobVanillaHP));
            data.setDerivedStat("attack_speed_base",
                    com.calnotia.aylelrpgleveling.config.MobScalingConfigLoader
                            .getAttackSpeedBaseForMob(entityId, mobVanillaHP, false));
            data.setDerivedStat("ranged_attack_speed_base",
                    com.calnotia.aylelrpgleveling.config.MobScalingConfigLoader
                            .getAttackSpeedBaseForMob(entityId, mobVanillaHP, true));
            // Example: an owner with 30 max HP at 50 percent gives 15. The result never drops
            // below 1.
            double summonHpMax = Math.max(1.0, owner.m_21233_() * fraction);
            // A mob without a max-health attribute keeps its vanilla health.
            if (mob.m_21051_(Attributes.f_22276_) != null) {
                mob.m_21051_(Attributes.f_22276_).m_22100_(summonHpMax);
                mob.m_21153_((float) summonHpMax);
            }
            applyWalkMultiplier(mob, mobWalkMultiplier(
                    com.calnotia.aylelrpgleveling.config.MobScalingConfigLoader.getMovementSpeedBaseForMob(entityId, mobVanillaHP),
                    data.getDerivedStat("movement_speed")));
            // The data is marked initialized before the sync so the join handler never rolls a
            // hostile profile over it.
            data.setInitialized(true);
            // sync to tracking clients with rank 0
            com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel.CHANNEL.send(
                    PacketDistributor.TRACKING_ENTITY.with(() -> mob),
                    new com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncMobData(
                            mob.m_19879_(), data.getLevel(), data.getRarity(), 0));
        });
    }

    /**
     * Profiles owned mobs that were not yet profiled as player summons when
     * they are attacked or attack. Runs at HIGHEST priority, ahead of other
     * listeners.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttackProfileNewPlayerSummons(net.minecraftforge.event.entity.living.LivingAttackEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        refreshIfNewPlayerSummon(event.getEntity());
        // The attacker is refreshed too, so a summon is profiled whether it attacks or is
        // attacked.
        if (event.getSource().m_7639_() instanceof LivingEntity attacker)
            refreshIfNewPlayerSummon(attacker);
    }

    private static void refreshIfNewPlayerSummon(LivingEntity mob) {
        // This is a cheap type filter that runs before the owner lookup.
        if (!(mob instanceof OwnableEntity) && !(mob instanceof TraceableEntity)) return;
        ServerPlayer owner = findPlayerOwner(mob);
        if (owner == null || !isRpgScaledMob(mob)) return;
        // A mob without the capability counts as known, so nothing is applied to it. A mob first
        // profiled as hostile and later owned is re-profiled here, because its player_summon stat
        // is below 1.
        boolean known = mob.getCapability(MobRPGDataProvider.MOB_RPG_DATA)
                .map(d -> d.getDerivedStat(PLAYER_SUMMON_KEY) >= 1.0).orElse(true);
        if (!known) applyPlayerSummonProfile(mob, owner);
    }

    /**
     * Rank sent to clients: rank_3 on a mob that is not a boss per
     * {@code BossStructureSpawnAndRespawnHandler.isBoss} carries the
     * {@value #NON_RETURNING_BOSS_FLAG} bit.
     */
    private static int wireRank(LivingEntity mob, int rank) {
        // The flag is OR-ed into the rank, so a non-boss rank_3 is sent as 3 | 16 = 19. Receivers
        // must mask off bit 16 to recover the rank.
        return rank == 3 && !BossStructureSpawnAndRespawnHandler.isBoss(mob)
                ? rank | NON_RETURNING_BOSS_FLAG : rank;
    }

    // ==================== IMPOSED PROFILES ====================

    /** Writes the imposed-profile tags. {@code multiplier > 0} also imposes the exact tier multiplier. */
    public static void writeImposedProfile(LivingEntity mob, int level, int rank, double multiplier) {
        CompoundTag tags = mob.getPersistentData();
        tags.m_128405_(IMPOSED_LEVEL_TAG, Math.max(1, level));
        // The rank is clamped to 0 through 3 and the level to at least 1, so the imposed path
        // never replays an out-of-range value.
        tags.m_128405_(IMPOSED_RANK_TAG, Math.max(0, Math.min(3, rank)));
        // A multiplier of 0 or less removes any stale override left by an earlier write.
        if (multiplier > 0) tags.m_128347_(IMPOSED_MULTIPLIER_TAG, multiplier);
        else tags.m_128473_(IMPOSED_MULTIPLIER_TAG);
    }

    /** The imposed tier-multiplier override, or 0 when absent. */
    private static double imposedMultiplierOf(LivingEntity mob) {
        CompoundTag tags = mob.getPersistentData();
        // A negative stored value reads as 0, which callers treat as no override.
        return tags.m_128441_(IMPOSED_MULTIPLIER_TAG) ? Math.max(0, tags.m_128459_(IMPOSED_MULTIPLIER_TAG)) : 0;
    }

    /** The mob's effective tier multiplier (imposed override, else the configured rank multiplier). */
    public static double rankMultiplierOf(MobRPGData data) {
        // This reads the mirror written by applyMobProfile, not the NBT tag, so it follows the
        // multiplier actually used.
        double imposed = data.getDerivedStat(IMPOSED_MULTIPLIER_KEY);
        return imposed > 0 ? imposed : MobScalingConfigLoader
                .getRankMultiplier(rankOf(data), "multiplier");
    }

    /**
     * Decides a rank for a freshly spawned hostile mob. Boss tag and the
     * per-mob boss roll force rank_3; otherwise one uniform roll walks the
     * ordered rank_2 &rarr; rank_1 chances, defaulting to rank_0 &mdash; the
     * uniform boundaries make the configured probabilities exact.
     */
    private static int decideRank(LivingEntity mob, String entityId) {
        if (mob.getPersistentData().m_128471_(BOSS_TAG)) return 3;
        // per-mob boss roll
        double bossChance = MobScalingConfigLoader.getBossSpawnChance(entityId);
        // A zero chance skips the draw, so it consumes no random number.
        if (bossChance > 0 && RANDOM.nextDouble() < bossChance) {
            // A rolled boss is made persistent. A mob that gets rank_3 from the boss tag is not
            // made persistent here.
            if (mob instanceof Mob vanilla) vanilla.m_21530_(); // bosses never despawn
            return 3;
        }
        double roll = RANDOM.nextDouble();
        double chance2 = MobScalingConfigLoader.getRankSpawnChance(2);
        if (roll < chance2) return 2;
        // The chances are cumulative on a single roll. Example: rank_2 0.05 and rank_1 0.2 give
        // rank_2 below 0.05, rank_1 from 0.05 to 0.25, and rank_0 otherwise. If the two chances
        // sum to 1 or more, rank_0 never occurs.
        if (roll < chance2 + MobScalingConfigLoader.getRankSpawnChance(1)) return 1;
        return 0;
    }

    // ==================== SPAWNER TAGGING ====================

    /** Tags mobs coming from a spawner so the {@value #FROM_SPAWNER_KEY} derived stat can mirror it. */
    @SubscribeEvent
    public static void onFinalizeSpawn(net.minecraftforge.event.entity.living.MobSpawnEvent.FinalizeSpawn event) {
        // Only spawner spawns are tagged. applyMobProfile reads this tag once while building the
        // profile, so the tag must be set before then.
        if (event.getSpawnType() == net.minecraft.world.entity.MobSpawnType.SPAWNER) {
            event.getEntity().getPersistentData().m_128379_(FROM_SPAWNER_TAG, true);
        }
    }

    // ==================== PROFILE APPLICATION ====================

    /** Boolean-primal convenience overload (rank 2 when {@code isPrimal}). */
    public static void applyMobProfile(LivingEntity mob, String entityId, int level, boolean isPrimal) {
        // True maps to rank_2 and false to rank_0. Rank_1 and rank_3 are unreachable through this
        // overload.
        applyMobProfile(mob, entityId, level, isPrimal ? 2 : 0);
    }

    /**
     * Builds the mob's profile: rarity, major stats from base stats x tier
     * plus level-up patterns, scaled by the rank multiplier -> derived stats
     * -> damage and HP rank multipliers -> mirrored stats -> max health ->
     * walk speed -> flat armor and armor penetration. Marks rank_2 mobs
     * primal on the persistent NBT and syncs to tracking clients.
     */
    public static void applyMobProfile(LivingEntity mob, String entityId, int level, int rank) {
        mob.getCapability(MobRPGDataProvider.MOB_RPG_DATA).ifPresent(data -> {
            double mobVanillaHP = vanillaMaxHealth(mob, data);

            MobRarity mobRarity = MobScalingConfigLoader.getRarityForMob(entityId, mobVanillaHP);
            data.setRarity(mobRarity);
            // A mob is primal exactly when its rank is 2.
            data.setPrimal(rank == 2);

            // an imposed multiplier overrides the configured rank multiplier
            double imposedMult = imposedMultiplierOf(mob);
            // An imposed multiplier replaces all three rank multipliers (multiplier,
            // damage_multiplier and hp_multiplier), not only this one.
            double rankMult = imposedMult > 0 ? imposedMult
                    : MobScalingConfigLoader.getRankMultiplier(rank, "multiplier");
            java.util.EnumMap<MajorStatType, Double> base = MobScalingConfigLoader.getBaseStatsForMob(entityId, mobVanillaHP);
            // tier = ceil(level / levelsPerTier); each pattern line applies once per
            // full cycle of gained levels, the first leftover lines once more
            double[][] levelUpPatterns = MobScalingConfigLoader.getLevelUpPatterns(entityId, mobVanillaHP);
            int levelsPerTier = Math.max(1, com.calnotia.aylelrpgleveling.config.LevelingConfigLoader.getLevelsPerTier());
            // This is ceiling division without floating point. Example: level 12 with 5 levels per
            // tier gives (12 + 4) / 5 = 3. Levels 1 to 5 give tier 1, and the max keeps the tier
            // at least 1.
            int eraTier = Math.max(1, (level + levelsPerTier - 1) / levelsPerTier);
            int upsPerPattern = levelUpPatterns.length;
            int levelsSinceBase = Math.max(0, level - 1);
            int fullCycles = upsPerPattern == 0 ? 0 : levelsSinceBase / upsPerPattern;
            int extraSidesIdx = upsPerPattern == 0 ? 0 : levelsSinceBase % upsPerPattern;
            java.util.EnumMap<MajorStatType, Integer> resolvedStats = new java.util.EnumMap<>(MajorStatType.class);
            for (MajorStatType stat : STATS) {
                double total = base.getOrDefault(stat, 0.0) * eraTier;
                for (int idx = 0; idx < levelUpPatterns.length; idx++) {
                    total += levelUpPatterns[idx][stat.ordinal()] * (fullCycles + (idx < extraSidesIdx ? 1 : 0));
                }
                // The tiny epsilon stops a product such as 2.9999999 from flooring to 2. The rank
                // multiplier is applied once here, so every derived stat computed below already
                // carries it.
                int leveled = (int) Math.floor(total * rankMult + 1e-9);
                resolvedStats.put(stat, leveled);
                data.setMajorStat(stat, leveled);
            }

            Map<String, Double> derivedOut = PlayerDerivedStatCalculator.calculate(resolvedStats);
            for (Map.Entry<String, Double> entry : derivedOut.entrySet())
                data.setDerivedStat(entry.getKey(), entry.getValue());

            // power stats use the damage multiplier instead of the rank multiplier
            double damageMult = imposedMult > 0 ? imposedMult
                    : MobScalingConfigLoader.getRankMultiplier(rank, "damage_multiplier");
            // The derived stats already hold rankMult, so multiplying by damageMult / rankMult
            // swaps one factor for the other. Example: rankMult 2 and damageMult 3 scale the power
            // stats by 1.5. When the two are equal, the loop is skipped as a no-op.
            if (Math.abs(damageMult - rankMult) > 1e-9) {
                for (String powerStat : POWER_STATS) {
                    data.setDerivedStat(powerStat, data.getDerivedStat(powerStat) * damageMult / rankMult);
                }
            }

            // mirrors for rank, imposed multiplier and spawner origin
            data.setDerivedStat(MOB_RANK_KEY, rank);
            // This mirror lets rankMultiplierOf recover an imposed override later. A value of 0
            // means none.
            data.setDerivedStat(IMPOSED_MULTIPLIER_KEY, imposedMult);
            data.setDerivedStat(FROM_SPAWNER_KEY,
                    mob.getPersistentData().m_128471_(FROM_SPAWNER_TAG) ? 1.0 : 0.0);
            // magic-split mirror
            data.setDerivedStat(MAGIC_ATTACKS_KEY,
                    MobScalingConfigLoader.isMagicAttacker(entityId, mobVanillaHP) ? 1.0 : 0.0);
            // auto_attack_ratio mirror
            data.setDerivedStat(AUTO_ATTACK_RATIO_KEY,
                    MobScalingConfigLoader.getAutoAttackRatioForMob(entityId, mobVanillaHP));
            data.setDerivedStat("attack_speed_base",
                    MobScalingConfigLoader.getAttackSpeedBaseForMob(entityId, mobVanillaHP, false));
            data.setDerivedStat("ranged_attack_speed_base",
                    MobScalingConfigLoader.getAttackSpeedBaseForMob(entityId, mobVanillaHP, true));

            // max health: base HP plus the rank-unscaled derived hp_max,
            // scaled by the rank's HP multiplier, at least 1
            double hpMultiplier = imposedMult > 0 ? imposedMult
                    : MobScalingConfigLoader.getRankMultiplier(rank, "hp_multiplier");
            // Dividing by rankMult removes the rank scaling already in hp_max before hpMultiplier
            // is applied. Example: base 20, hp_max 40 at rankMult 2 and hpMultiplier 1.5 give (20
            // + 20) * 1.5 = 60.
            double leveledHpMax = Math.max(1.0, (MobScalingConfigLoader.getBaseHpForMob(entityId, mobVanillaHP)
                    + data.getDerivedStat("hp_max") / rankMult) * hpMultiplier);
            if (mob.m_21051_(Attributes.f_22276_) != null) {
                mob.m_21051_(Attributes.f_22276_).m_22100_(leveledHpMax);
                mob.m_21153_((float) leveledHpMax);
            }

            // walk speed from the configured base and the movement_speed stat
            applyWalkMultiplier(mob, mobWalkMultiplier(
                    MobScalingConfigLoader.getMovementSpeedBaseForMob(entityId, mobVanillaHP),
                    data.getDerivedStat("movement_speed")));
            // flat armor and armor penetration bases scale with the rank multiplier
            double mobPhysPen = MobScalingConfigLoader.getBaseArmorPenPhysicalForMob(entityId, mobVanillaHP) * rankMult;
            double mobMagPen = MobScalingConfigLoader.getBaseArmorPenMagicalForMob(entityId, mobVanillaHP) * rankMult;
            double physicalArmor = MobScalingConfigLoader.getBasePhysicalArmorForMob(entityId, mobVanillaHP) * rankMult;
            double magicalArmor = MobScalingConfigLoader.getBaseMagicalArmorForMob(entityId, mobVanillaHP) * rankMult;
            // Mob armor and penetration bases are added on top of the values from the derived-stat
            // calculation.
            data.setDerivedStat("armor_pen_physical",
                    data.getDerivedStat("armor_pen_physical") + mobPhysPen);
            data.setDerivedStat("armor_pen_magical",
                    data.getDerivedStat("armor_pen_magical") + mobMagPen);
            data.setDerivedStat("physical_armor",
                    data.getDerivedStat("physical_armor") + physicalArmor);
            data.setDerivedStat("magic_armor",
                    data.getDerivedStat("magic_armor") + magicalArmor);

            // Only rank_2 writes the persistent primal flag. Other ranks leave that tag as it was.
            if (rank == 2) {
                mob.getPersistentData().m_128379_("aylelrpg_primal", true);
            }

            // The data is initialized before the sync, so a player who starts tracking now also
            // receives the profile.
            data.setInitialized(true);

            // sync to tracking clients
            CalnotiaRPGNetworkChannel.CHANNEL.send(
                    PacketDistributor.TRACKING_ENTITY.with(() -> mob),
                    new PacketServerToClientSyncMobData(mob.m_19879_(), data.getLevel(),
                            data.getRarity(), wireRank(mob, rank)));
        });
    }

    /**
     * Reprofiles an existing mob as a boss: sets the boss tag, clears the
     * primal flag, makes the mob persistent and re-applies a rank_3 profile
     * at the boss level.
     */
    public static void reprofileAsBoss(LivingEntity mob) {
        // The boss tag is set before the profile is rebuilt, so later profile reads see the mob as
        // tagged.
        mob.getPersistentData().m_128379_(BOSS_TAG, true);
        // bosses are never primal
        mob.getPersistentData().m_128473_("aylelrpg_primal");
        if (mob instanceof Mob vanilla) vanilla.m_21530_(); // bosses never despawn
        String entityId = getEntityId(mob);
        mob.getCapability(MobRPGDataProvider.MOB_RPG_DATA).ifPresent(data -> {
            // Configured boss types get their fixed level, while others keep the position-based
            // level.
            int level = calculateLevel(mob, entityId, 3);
            data.setLevel(level);
            applyMobProfile(mob, entityId, level, 3);
        });
    }

    // ==================== DERIVED HELPERS ====================

    /**
     * The mob's current rank 0..3. Reads the {@value #MOB_RANK_KEY} derived
     * stat, falling back to 2 for primal data with no rank set.
     */
    public static int rankOf(MobRPGData data) {
        // Rounding absorbs floating drift in the stored double. Primal data whose rank reads 0 is
        // reported as rank_2.
        int rank = (int) Math.round(data.getDerivedStat(MOB_RANK_KEY));
        if (rank == 0 && data.isPrimal()) return 2;
        return rank;
    }

    /** Walk-speed multiplier from a base value and the {@code movement_speed} stat (see PlayerMovementSpeedRules). */
    public static double mobWalkMultiplier(double base, double movementSpeedStat) {
        return com.calnotia.aylelrpgleveling.stats.PlayerMovementSpeedRules.mobWalkMultiplier(
                base, movementSpeedStat);
    }

    /** Sets the move-speed MULTIPLY_TOTAL modifier to {@code walkMultiplier - 1}; none when that is 0. */
    public static void applyWalkMultiplier(LivingEntity mob, double walkMultiplier) {
        AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        // The old modifier is removed first, so reapplying replaces the modifier rather than
        // stacking it. A multiplier of 1 also clears a stale modifier.
        speed.m_22120_(MOVEMENT_SPEED_MODIFIER_UUID);
        double boost = walkMultiplier - 1.0;
        // With MULTIPLY_TOTAL, a walk multiplier of 1.25 adds 0.25, so the final speed is 1.25
        // times the base.
        if (Math.abs(boost) < 1e-9) return;
        speed.m_22125_(new AttributeModifier(MOVEMENT_SPEED_MODIFIER_UUID,
                "aylelrpg_mob_move_speed", boost, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /** When a player starts tracking a profiled mob, send them its level, rarity and rank. */
    @SubscribeEvent
    public static void onPlayerStartTracking(net.minecraftforge.event.entity.player.PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof LivingEntity target)) return;
        if (target.m_9236_().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        if (!isRpgScaledMob(target)) return; // only RPG-scaled mobs

        target.getCapability(MobRPGDataProvider.MOB_RPG_DATA).ifPresent(data -> {
            // Uninitialized mobs are skipped. The profile sync after the join covers players
            // already tracking the mob.
            if (!data.isInitialized()) return; // not profiled yet

            CalnotiaRPGNetworkChannel.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new PacketServerToClientSyncMobData(
                            target.m_19879_(), data.getLevel(), data.getRarity(), wireRank(target, rankOf(data)))
            );
        });
    }

    // ==================== INTERNAL HELPERS ====================

    /** Fixed level for configured bosses at rank_3; otherwise the position-based level. */
    private static int calculateLevel(LivingEntity mob, String entityId, int rank) {
        // A rank_3 mob whose type is not a configured boss still uses the position-based level.
        if (rank == 3 && MobScalingConfigLoader.isBoss(entityId)) {
            return MobScalingConfigLoader.getFixedBossLevel(entityId);
        }
        return levelForPosition(mob.m_9236_(), mob.m_20185_(), mob.m_20189_());
    }

    /** Configured level for a position in the given level's dimension. */
    public static int levelForPosition(net.minecraft.world.level.Level level, double x, double z) {
        return MobScalingConfigLoader.getLevelForPosition(
                level.m_46472_().m_135782_().toString(), x, z);
    }

    /**
     * RPG-scaled mobs: not players or stat carriers, and either in the
     * {@code MONSTER} category, a species with a positive default attack
     * damage, or listed in the mob scaling config.
     */
    public static boolean isRpgScaledMob(LivingEntity mob) {
        if (mob instanceof Player) return false;
        if (MobRPGDataAttachOnSpawnHandler.isStatCarrierType(mob.m_6095_())) return false;
        // The cheaper category check runs before the cached attribute lookup and the config
        // lookup.
        if (mob.m_6095_().m_20674_() == net.minecraft.world.entity.MobCategory.MONSTER) return true;
        if (canSpeciesAttack(mob.m_6095_())) return true;
        return MobScalingConfigLoader.hasMobTypeConfig(getEntityId(mob));
    }

    /** Whether the species' default attributes include a positive attack damage; cached per type. */
    private static boolean canSpeciesAttack(net.minecraft.world.entity.EntityType<?> type) {
        Boolean cached = ATTACK_CAPABLE_BY_TYPE.get(type);
        if (cached != null) return cached;
        @SuppressWarnings("unchecked")
        net.minecraft.world.entity.EntityType<? extends LivingEntity> livingType =
                (net.minecraft.world.entity.EntityType<? extends LivingEntity>) type;
        var supplier = net.minecraft.world.entity.ai.attributes.DefaultAttributes.m_22297_(livingType);
        // A type without default attributes, or without an attack-damage entry, is cached as not
        // capable.
        boolean capable = supplier != null && supplier.m_22258_(Attributes.f_22281_)
                && supplier.m_22253_(Attributes.f_22281_) > 0;
        // Two threads may compute the same type at once. Both store the same result.
        ATTACK_CAPABLE_BY_TYPE.put(type, capable);
        return capable;
    }

    /**
     * Max health before scaling: the current one on a first profile, else the default of the
     * entity's type, or the current one when the type has none.
     */
    private static double vanillaMaxHealth(LivingEntity mob, MobRPGData data) {
        if (!data.isInitialized()) return mob.m_21233_();
        @SuppressWarnings("unchecked")
        net.minecraft.world.entity.EntityType<? extends LivingEntity> livingType =
                (net.minecraft.world.entity.EntityType<? extends LivingEntity>) mob.m_6095_();
        var supplier = net.minecraft.world.entity.ai.attributes.DefaultAttributes.m_22297_(livingType);
        return supplier != null && supplier.m_22258_(Attributes.f_22276_)
                ? supplier.m_22253_(Attributes.f_22276_) : mob.m_21233_();
    }

    /** namespace:path id of the entity's type, or {@code "unknown"}. */
    public static String getEntityId(LivingEntity entity) {
        ResourceLocation loc = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // For unregistered types, "unknown" is passed on to the config lookups.
        return loc != null ? loc.toString() : "unknown";
    }
}
