package com.calnotia.aylelrpgleveling.stats;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Per-class base walk factors for the player <b>Movement Speed</b> stat.
 *
 * <p>Keys are {@code move.*} entries of the loaded value table.
 */
public final class PlayerMovementSpeedRules {
    public static final String BASE_CLASS_PREFIX = "move.base.class.";
    public static final String BASE_NO_CLASS = "move.base.no_class";
    public static final String BASE_UNKNOWN_CLASS = "move.base.unknown_class";
    public static final String BONUS_MAX_PERCENT = "move.bonus_max_percent";
    public static final String BONUS_HALF_PERCENT = "move.bonus_half_percent";
    public static final String MAX_WALK_MULTIPLIER = "move.max_walk_multiplier";
    public static final String MIN_WALK_MULTIPLIER = "move.min_walk_multiplier";
    /** Optional per-pet base walk factor; {@code move.base.pet_default} is the fallback for other tames. */
    public static final String BASE_PET_PREFIX = "move.base.pet.";
    public static final String BASE_PET_DEFAULT = "move.base.pet_default";
    /**
     * Hostile-mob-only walk curve ({@code move.mob.*}): same half-saturation shape as the player
     * bonus curve, but with its own base and ceiling.
     */
    public static final String MOB_BONUS_MAX_PERCENT = "move.mob.bonus_max_percent";
    public static final String MOB_BONUS_HALF_PERCENT = "move.mob.bonus_half_percent";
    public static final String MOB_MAX_WALK_MULTIPLIER = "move.mob.max_walk_multiplier";
    /** Vanilla walking speed in blocks per second at a walk multiplier of 1. */
    public static final double VANILLA_WALK_BLOCKS_PER_SECOND = 4.317D;

    /**
     * Blocks per second of a mob walking with the given movement speed attribute.
     */
    public static double mobBlocksPerSecond(final double attributeSpeed) {
        final double speed = Math.max(0.0D, attributeSpeed);
        // Squared response: an attribute of 0.316 gives 43.17 * 0.1 = 4.317 blocks/s (multiplier
        // 1). A negative attribute is clamped first so that squaring cannot turn it into a
        // positive speed.
        return 43.17D * speed * speed;
    }

    private static volatile Map<String, Double> table = Map.of();

    private PlayerMovementSpeedRules() {
    }

    public static void apply(final Map<String, Double> values) {
        // The copy is swapped in as a whole through the volatile field, so later edits to the
        // caller's map are not seen. Map.copyOf rejects null keys and values.
        table = values == null ? Map.of() : Map.copyOf(values);
        // Cached mount lookups depend on the table, so reset them with it.
        MOUNT_BONUS_CACHE.clear();
        MOUNT_FORBIDDEN_CACHE.clear();
        WILD_FLYING_CACHE.clear();
    }

    public static double baseForClass(final String classId) {
        if (classId == null || classId.isEmpty()) {
            // The 0.01 floor keeps every multiplier built on this base positive.
            return Math.max(0.01D, table.getOrDefault(BASE_NO_CLASS, 1.0D));
        }
        // The class id is used as given, with no lower-casing, unlike the mount keys.
        Double key = table.get(BASE_CLASS_PREFIX + classId);
        if (key == null) {
            key = table.getOrDefault(BASE_UNKNOWN_CLASS, 1.0D);
        }
        return Math.max(0.01D, key);
    }

    public static double statBonusPercent(final double movementSpeedStat) {
        final double raw = Math.max(0.0D, movementSpeedStat) * 100.0D;
        final double max = table.getOrDefault(BONUS_MAX_PERCENT, 40.0D);
        final double half = table.getOrDefault(BONUS_HALF_PERCENT, 100.0D);
        if (max <= 0.0D || half <= 0.0D) {
            return raw;
        }
        // Saturating curve: stat 1.0 gives raw 100, and 40 * 100 / (100 + 100) = 20%. It
        // approaches max but never reaches it. A non-positive max or half falls back to the raw,
        // uncapped percent.
        return max * raw / (raw + half);
    }

    /**
     * Base walk factor for a tamed pet type; unknown types use {@link #BASE_PET_DEFAULT}, not the class base.
     */
    public static double baseForPetType(final EntityType<?> type) {
        final double fallback = Math.max(0.01D, table.getOrDefault(BASE_PET_DEFAULT, 1.0D));
        if (type == null) {
            return fallback;
        }
        final ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (key == null) {
            return fallback;
        }
        final Double v = table.get(BASE_PET_PREFIX + key);
        return v == null ? fallback : Math.max(0.01D, v);
    }

    /** Hostile mob walk multiplier using the same soft-cap shape as the player bonus curve. */
    public static double mobWalkMultiplier(final double base, final double movementSpeedStat) {
        final double max = table.getOrDefault(MOB_BONUS_MAX_PERCENT, 40.0D);
        final double half = table.getOrDefault(MOB_BONUS_HALF_PERCENT, 100.0D);
        final double maxWalk = table.getOrDefault(MOB_MAX_WALK_MULTIPLIER, 1.35D);
        final double raw = Math.max(0.0D, movementSpeedStat) * 100.0D;
        final double pct = (max <= 0.0D || half <= 0.0D) ? raw : (max * raw / (raw + half));
        final double mult = Math.max(0.01D, base) * (1.0D + pct / 100.0D);
        // The mob ceiling is raised to at least the shared minimum so that the clamp range is
        // never inverted. Only the floor is shared with the player curve.
        return Math.max(minWalkMultiplier(), Math.min(Math.max(minWalkMultiplier(), maxWalk), mult));
    }

    public static double walkMultiplier(final String classId, final double movementSpeedStat) {
        // For example, base 1.0 and stat 1.0 give 1.0 * 1.20 = 1.2, kept within [0.5, 1.4] by
        // default.
        final double mult = baseForClass(classId) * (1.0D + statBonusPercent(movementSpeedStat) / 100.0D);
        return Math.max(minWalkMultiplier(), Math.min(maxWalkMultiplier(), mult));
    }

    public static double petWalkMultiplier(final EntityType<?> type, final double movementSpeedStat) {
        final double mult = baseForPetType(type) * (1.0D + statBonusPercent(movementSpeedStat) / 100.0D);
        return Math.max(minWalkMultiplier(), Math.min(maxWalkMultiplier(), mult));
    }

    public static double petWalkBlocksPerSecond(final EntityType<?> type, final double movementSpeedStat) {
        return VANILLA_WALK_BLOCKS_PER_SECOND * petWalkMultiplier(type, movementSpeedStat);
    }

    public static double petAttributeMultiplier(final EntityType<?> type, final double vanillaBaseSpeed,
            final double movementSpeedStat) {
        // Written as a negated comparison so that NaN also returns 1 instead of dividing by zero
        // or yielding NaN.
        if (!(vanillaBaseSpeed > 0.0001D)) {
            return 1.0D;
        }
        // Attribute whose mobBlocksPerSecond equals the pet's wanted walk speed.
        final double desiredAttribute = Math.sqrt(0.1D * petWalkMultiplier(type, movementSpeedStat));
        // Inverse of mobBlocksPerSecond. For example, a multiplier of 1.4 needs attribute
        // sqrt(0.14) = 0.374, and with a base of 0.25 the returned factor is 1.497.
        return desiredAttribute / vanillaBaseSpeed;
    }

    public static double minWalkMultiplier() {
        return Math.max(0.01D, table.getOrDefault(MIN_WALK_MULTIPLIER, 0.5D));
    }

    public static double maxWalkMultiplier() {
        // Never below the minimum, so clamps using both bounds stay ordered.
        return Math.max(minWalkMultiplier(), table.getOrDefault(MAX_WALK_MULTIPLIER, 1.4D));
    }

    /**
     * Extra multiplicative bonus applied on top of the walk multiplier, never past the maximum.
     * Only positive fractions add — a negative value never slows the player.
     */
    public static double withPercentBonus(final double walk, final double bonusFraction) {
        if (bonusFraction <= 0.0D) {
            return walk;
        }
        // The outer max keeps a walk that is already above the ceiling from being pulled down by a
        // bonus.
        return Math.max(walk, Math.min(maxWalkMultiplier(), walk * (1.0D + bonusFraction)));
    }

    // ---- Mount bonus (per-mount percent faster than the rider's sprint) --------------------
    public static final String MOUNT_BONUS_PREFIX = "move.mount.bonus.";
    public static final String MOUNT_BONUS_VANILLA_DEFAULT = "move.mount.bonus_vanilla_default";
    public static final String MOUNT_BONUS_OTHER_MODS = "move.mount.bonus_other_mods_default";
    public static final String MOUNT_RIDER_SPRINT_FACTOR = "move.mount.rider_sprint_factor";
    public static final String MOUNT_MAX_MULTIPLIER = "move.mount.max_multiplier";
    /** Full entity id or namespace key whose mounts can never be ridden. */
    public static final String MOUNT_FORBIDDEN_PREFIX = "move.mount.forbidden.";
    /**
     * When positive, any namespace that is neither {@code minecraft}, one of the {@code aylelrpg*}
     * namespaces nor an allowed mod is forbidden.
     */
    public static final String MOUNT_BLOCK_ALL_OTHER_MODS = "move.mount.block_all_other_mods";
    public static final String MOUNT_WILD_FLYING_PREFIX = "move.mount.wild_flying.";
    public static final String MOUNT_WILD_FLYING_MIN_DISTANCE = "move.mount.wild_flying_min_distance";
    /** Course bonus percent while gliding. */
    public static final String GLIDE_BONUS_PERCENT = "move.mount.glide_bonus_percent";

    private static final Map<EntityType<?>, Double> MOUNT_BONUS_CACHE = new ConcurrentHashMap<>();
    private static final Map<EntityType<?>, Boolean> MOUNT_FORBIDDEN_CACHE = new ConcurrentHashMap<>();
    private static final Map<EntityType<?>, Boolean> WILD_FLYING_CACHE = new ConcurrentHashMap<>();

    private static ResourceLocation keyOf(final EntityType<?> type) {
        return type == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(type);
    }

    /** Percent faster than the rider's sprint: explicit entry, else vanilla-minecraft default, else other-mod default. */
    public static double mountBonusPercent(final EntityType<?> type) {
        // A null type is neither looked up nor cached; ConcurrentHashMap does not accept null
        // keys.
        if (type == null) {
            return 0.0D;
        }
        final Map<String, Double> snapshot = table;
        final Double hit = MOUNT_BONUS_CACHE.get(type);
        if (hit != null) {
            return hit;
        }
        final ResourceLocation key = keyOf(type);
        // The key is lower-cased, so table entries must be written in lower case to match.
        final Double own = key == null ? null : table.get(MOUNT_BONUS_PREFIX + key.toString().toLowerCase(Locale.ROOT));
        final double value;
        if (own != null) {
            value = own;
        } else if (key != null && "minecraft".equals(key.m_135827_())) {
            value = table.getOrDefault(MOUNT_BONUS_VANILLA_DEFAULT, 3.0D);
        } else {
            value = table.getOrDefault(MOUNT_BONUS_OTHER_MODS, 5.0D);
        }
        // Floored at -90 so a mount keeps at least 10% of the rider's sprint speed. The result
        // stays cached per type until apply clears it.
        final double floored = Math.max(-90.0D, value);
        MOUNT_BONUS_CACHE.put(type, floored);
        // A table swapped in while this value was computed makes it stale, so it is not kept.
        if (table != snapshot) {
            MOUNT_BONUS_CACHE.remove(type, floored);
        }
        return floored;
    }

    /**
     * Per-tick speed cap for the mount: the rider's sprint speed raised by the mount's bonus
     * percent, clamped by the mount multiplier ceiling over vanilla sprint speed.
     */
    public static double mountMaxBlocksPerTick(final EntityType<?> type, final double riderWalkAttribute) {
        final double sprintFactor = Math.max(0.1D, table.getOrDefault(MOUNT_RIDER_SPRINT_FACTOR, 1.3D));
        // Dividing by 0.1 scales against the vanilla player walk attribute. For example, attribute
        // 0.1 with sprint 1.3 gives 5.612 blocks/s, a 3% bonus makes 5.780, and the cap is 1.5 *
        // 5.612 = 8.418, so the result is 0.289 blocks/tick.
        final double baseBps = Math.max(0.0D, riderWalkAttribute) / 0.1D
                * VANILLA_WALK_BLOCKS_PER_SECOND * sprintFactor;
        final double wantedBps = baseBps * (1.0D + mountBonusPercent(type) / 100.0D);
        final double maxMult = Math.max(0.1D, table.getOrDefault(MOUNT_MAX_MULTIPLIER, 1.5D));
        // The cap depends only on table values, not on the rider, so fast riders hit the same
        // ceiling.
        final double capBps = maxMult * VANILLA_WALK_BLOCKS_PER_SECOND * sprintFactor;
        // There are 20 ticks per second.
        return Math.min(wantedBps, capBps) / 20.0D;
    }

    /**
     * Gliding top speed in blocks/tick from the walk attribute, raised by the glide bonus
     * percent and clamped by the same ceiling as {@link #mountMaxBlocksPerTick}.
     */
    public static double glideMaxBlocksPerTick(final double walkAttribute) {
        final double sprintFactor = Math.max(0.1D, table.getOrDefault(MOUNT_RIDER_SPRINT_FACTOR, 1.3D));
        final double courseBps = Math.max(0.0D, walkAttribute) / 0.1D
                * VANILLA_WALK_BLOCKS_PER_SECOND * sprintFactor;
        final double wantedBps = courseBps * (1.0D + glideBonusPercent() / 100.0D);
        final double capBps = Math.max(0.1D, table.getOrDefault(MOUNT_MAX_MULTIPLIER, 1.5D))
                * VANILLA_WALK_BLOCKS_PER_SECOND * sprintFactor;
        return Math.min(wantedBps, capBps) / 20.0D;
    }

    public static double glideBonusPercent() {
        return Math.max(-90.0D, table.getOrDefault(GLIDE_BONUS_PERCENT, 15.0D));
    }

    /** True when the mount's id or namespace is forbidden, or its mod is blocked as another mod. */
    public static boolean isMountForbidden(final EntityType<?> type) {
        if (type == null) {
            return false;
        }
        final Boolean hit = MOUNT_FORBIDDEN_CACHE.get(type);
        if (hit != null) {
            return hit;
        }
        final ResourceLocation key = keyOf(type);
        boolean forbidden = false;
        if (key != null) {
            final String namespace = key.m_135827_().toLowerCase(Locale.ROOT);
            final String full = key.toString().toLowerCase(Locale.ROOT);
            // Only the presence of the key counts; its value is ignored. An explicit entry wins
            // before the other-mods rule.
            if (table.containsKey(MOUNT_FORBIDDEN_PREFIX + full)
                    || table.containsKey(MOUNT_FORBIDDEN_PREFIX + namespace)) {
                forbidden = true;
            } else if (table.getOrDefault(MOUNT_BLOCK_ALL_OTHER_MODS, 0.0D) > 0.0D
                    && !"minecraft".equals(namespace)
                    && !namespace.startsWith("aylelrpg")
                    && !table.containsKey(MOUNT_ALLOWED_MOD_PREFIX + namespace)) {
                forbidden = true;
            }
        }
        MOUNT_FORBIDDEN_CACHE.put(type, forbidden);
        return forbidden;
    }

    public static final String MOUNT_ALLOWED_MOD_PREFIX = "move.mount.allowed_mod.";

    public static double wildFlyingMountMinDistance(final EntityType<?> type) {
        if (type == null) {
            return 0.0D;
        }
        // Only list membership is cached. The distance is read from the table on every call.
        Boolean listed = WILD_FLYING_CACHE.get(type);
        if (listed == null) {
            final ResourceLocation key = keyOf(type);
            listed = key != null && table.containsKey(MOUNT_WILD_FLYING_PREFIX + key.toString().toLowerCase(Locale.ROOT));
            WILD_FLYING_CACHE.put(type, listed);
        }
        // Listed types get a distance of at least 0 (20000 by default). Unlisted and null types
        // get 0.
        return listed
                ? Math.max(0.0D, table.getOrDefault(MOUNT_WILD_FLYING_MIN_DISTANCE, 20000.0D))
                : 0.0D;
    }
}
