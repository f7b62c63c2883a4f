package com.calnotia.aylelrpgleveling.combat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Data-driven table for the potion potency model. The enabled flag, potency max,
 * {@code effectId → mode} policy and the per-potion tuning numbers arrive as a flat
 * name → number map.
 *
 * <p>There is a server table and an optional client table; getters take a
 * {@code clientSide} flag and use the client table when it is set, the server table
 * otherwise. An unset table is {@link Table#DEFAULT}.</p>
 *
 * <p>Modes are stored as doubles: {@link #CODE_NONE} 0, {@link #CODE_MAGNITUDE} 1,
 * {@link #CODE_DURATION} 2, {@link #CODE_AUTO} 3 (registry heuristic). Every getter
 * passes its own fallback for unseeded keys.</p>
 */
public final class PotionPotencyRules {

    /** Numeric potency tag on a stack; absent means no potency. */
    public static final String NBT_POTION_POTENCY = "aylelrpg_potency";

    public static final String KEY_ENABLED = "potency.enabled";
    public static final String KEY_MAX = "potency.max";
    public static final String KEY_DEFAULT_MODE = "potency.default_mode";
    /** {@code potency.mode.<mobEffectId>} → mode code; missing = {@code default_mode}. */
    public static final String KEY_MODE_PREFIX = "potency.mode.";

    public static final double CODE_NONE = 0.0;
    public static final double CODE_MAGNITUDE = 1.0;
    public static final double CODE_DURATION = 2.0;
    public static final double CODE_AUTO = 3.0;

    // -------- Tunable key spaces. Each getter passes its own fallback for unseeded keys. --------

    /** {@code potion.harm.levels} rows with {@code potion.harm.base.N} / {@code potion.harm.ratio.N}. */
    public static final String KEY_HARM_LEVELS = "potion.harm.levels";
    public static final String KEY_HARM_BASE_PREFIX = "potion.harm.base.";
    public static final String KEY_HARM_RATIO_PREFIX = "potion.harm.ratio.";

    public static final String KEY_POISON_CAN_KILL = "potion.poison.can_kill";
    /** Per potion id override: {@code potion.poison.pct.<id>} / {@code ...dur.<id>}. */
    public static final String KEY_POISON_PCT_PREFIX = "potion.poison.pct.";
    public static final String KEY_POISON_DUR_PREFIX = "potion.poison.dur.";
    /** {@code potion.poison.levels} rows with {@code .level_pct.N} / {@code .level_dur.N}. */
    public static final String KEY_POISON_LEVELS = "potion.poison.levels";
    public static final String KEY_POISON_LEVEL_PCT = "potion.poison.level_pct.";
    public static final String KEY_POISON_LEVEL_DUR = "potion.poison.level_dur.";

    public static final String KEY_REGEN_POTION = "potion.regen.potion";
    public static final String KEY_REGEN_AMBIENT = "potion.regen.ambient";
    public static final String KEY_REGEN_DEFAULT = "potion.regen.default";
    /** Per item id override: {@code potion.regen.item.<itemId>}. */
    public static final String KEY_REGEN_ITEM_PREFIX = "potion.regen.item.";

    /** {@code potion.heal.levels} rows with {@code potion.heal.pct.N}. */
    public static final String KEY_HEAL_LEVELS = "potion.heal.levels";
    public static final String KEY_HEAL_PCT_PREFIX = "potion.heal.pct.";

    /** Max stack size for the potion items; default 16, clamped to 1..64. */
    public static final String KEY_MAX_STACK_SIZE = "potion.max_stack_size";

    /** How potency scales an effect. */
    public enum PotencyMode {
        NONE, MAGNITUDE, DURATION
    }

    private PotionPotencyRules() {
    }

    private record Table(boolean enabled, double max, double defaultMode,
                         Map<String, Double> modes, Map<String, Double> raw) {
        /**
         * Unconfigured: enabled, potency capped at 1.0, every effect resolved by the auto
         * heuristic.
         */
        static final Table DEFAULT = new Table(true, 1.0, CODE_AUTO, Map.of(), Map.of());
    }

    // Server copy: used for server gameplay. Client copy: when null, client-side
    // lookups fall back to the server copy.
    private static volatile Table serverTable = Table.DEFAULT;
    private static volatile Table clientTable = null;

    /** (Re)build the server-side table; {@code null} yields the defaults. */
    public static void setServerTable(Map<String, Double> flat) {
        serverTable = fromFlat(flat);
    }

    /** (Re)build the client table from the delivered map and reapply the potion
     * max stack size. */
    public static void setClientTable(Map<String, Double> flat) {
        clientTable = fromFlat(flat);
        applyPotionStackSize();
    }

    /** Drop the client table and reapply the potion max stack size from the server table. */
    public static void clearClientTable() {
        clientTable = null;
        applyPotionStackSize();
    }

    /** Writes {@code KEY_MAX_STACK_SIZE} (default 16, clamped to 1..64) into the max stack
     * size of the potion, splash potion and lingering potion items, using the client
     * table when present, the server table otherwise. */
    public static void applyPotionStackSize() {
        // Read the volatile once so the null check and the use see the same table.
        Table client = clientTable;
        Table active = client != null ? client : serverTable;
        // The value is rounded, then clamped. 15.6 gives 16, 0 gives 1, 100 gives 64.
        int size = (int) Math.round(active.raw().getOrDefault(KEY_MAX_STACK_SIZE, 16.0));
        size = Math.max(1, Math.min(64, size));
        Items.f_42589_.f_41370_ = size;
        Items.f_42736_.f_41370_ = size;
        Items.f_42739_.f_41370_ = size;
    }

    private static Table fromFlat(Map<String, Double> flat) {
        if (flat == null) {
            return Table.DEFAULT;
        }
        Map<String, Double> modes = new HashMap<>();
        for (Map.Entry<String, Double> entry : flat.entrySet()) {
            // Null keys or values are skipped. The prefix is stripped, so
            // "potency.mode.minecraft:speed" is stored as "minecraft:speed".
            if (entry.getKey() != null && entry.getKey().startsWith(KEY_MODE_PREFIX)
                && entry.getValue() != null) {
                modes.put(entry.getKey().substring(KEY_MODE_PREFIX.length()), entry.getValue());
            }
        }
        // Map.copyOf throws on a null key or value, so the whole flat map must be free of nulls.
        return new Table(
            flat.getOrDefault(KEY_ENABLED, 1.0) != 0.0,
            Math.max(0.0, flat.getOrDefault(KEY_MAX, 1.0)),
            flat.getOrDefault(KEY_DEFAULT_MODE, CODE_AUTO),
            Map.copyOf(modes),
            // Immutable copy of the whole map for the raw lookups.
            Map.copyOf(flat));
    }

    private static Table table(boolean clientSide) {
        // Single read of the volatile, as in applyPotionStackSize.
        Table client = clientTable;
        return clientSide && client != null ? client : serverTable;
    }

    /** Stack potency, capped at the table's max; 0 when the tag is absent or not
     * positive, or the framework is disabled. */
    public static double potencyOf(ItemStack stack, boolean clientSide) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) {
            return 0.0;
        }
        CompoundTag tag = stack.m_41783_();
        // 99 = any numeric tag type
        if (tag == null || !tag.m_128425_(NBT_POTION_POTENCY, 99)) {
            return 0.0;
        }
        Table current = table(clientSide);
        if (!current.enabled()) {
            return 0.0;
        }
        double value = tag.m_128459_(NBT_POTION_POTENCY);
        // The negated test also turns NaN into 0.
        if (!(value > 0.0)) {
            return 0.0;
        }
        // Capped at the table max. A tag of 3.0 with max 1.0 gives 1.0.
        return Math.min(value, current.max());
    }

    /** Resolved mode for an effect: explicit config entry, else {@code default_mode},
     * and {@link #CODE_AUTO} resolves through {@link #autoMode} (a config entry can
     * still pin any effect explicitly). */
    public static PotencyMode modeOf(MobEffect effect, boolean clientSide) {
        if (effect == null) {
            return PotencyMode.NONE;
        }
        Table current = table(clientSide);
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        Double code = id == null ? null : current.modes().get(id.toString());
        if (code == null) {
            code = current.defaultMode();
        }
        // The boxed code is unboxed and compared exactly. Any other value, such as 4 or 1.5, falls
        // through to NONE.
        if (code == CODE_MAGNITUDE) {
            return PotencyMode.MAGNITUDE;
        }
        if (code == CODE_DURATION) {
            return PotencyMode.DURATION;
        }
        if (code == CODE_AUTO) {
            return autoMode(effect, id);
        }
        return PotencyMode.NONE;
    }

    // -------- Tunable values; each passes its fallback for unseeded keys. --------

    /** Harming base for the given level; 10.0 when unseeded. */
    public static double harmingBase(int amplifier, boolean clientSide) {
        return byLevel(table(clientSide).raw(), KEY_HARM_LEVELS, KEY_HARM_BASE_PREFIX, amplifier, 10.0);
    }

    /** Harming magic-power damage percent for the given level; 75.0 when unseeded. */
    public static double harmingMagicPowerPercent(int amplifier, boolean clientSide) {
        return byLevel(table(clientSide).raw(), KEY_HARM_LEVELS, KEY_HARM_RATIO_PREFIX, amplifier, 75.0);
    }

    /** Instant-heal scaling factor from the per-level percent {@code potion.heal.pct.N},
     * amplifier clamped 0..20. Unseeded → 1.0. */
    public static double healingLevelFactor(int amplifier, boolean clientSide) {
        // The level is clamped to 0..20. A negative amplifier uses row 0.
        int L = Math.max(0, Math.min(amplifier, 20));
        // The -1 fallback marks "no percent". Any negative seeded percent is treated the same and
        // yields 1.0.
        double pct = byLevel(table(clientSide).raw(), KEY_HEAL_LEVELS, KEY_HEAL_PCT_PREFIX, L, -1.0);
        if (pct < 0) {
            return 1.0;
        }
        // scaled against 4 << level
        return pct * 0.2 / (4 << L);
    }

    /** Whether poison may kill; true when unseeded. */
    public static boolean poisonCanKill(boolean clientSide) {
        return table(clientSide).raw().getOrDefault(KEY_POISON_CAN_KILL, 1.0) != 0.0;
    }

    /**
     * Poison recipe as {@code {healthPct, durationSec}}. A per-potion pair
     * ({@code potion.poison.pct.<id>} and {@code potion.poison.dur.<id>}, both required)
     * wins; otherwise the level rows {@code potion.poison.levels} with
     * {@code level_pct.N} / {@code level_dur.N} are used, falling back to 6 / 10.
     * Values are clamped to at least 0.
     */
    public static double[] poisonRecipe(String potionId, int amplifier, boolean clientSide) {
        Map<String, Double> raw = table(clientSide).raw();
        if (potionId != null) {
            Double pct = raw.get(KEY_POISON_PCT_PREFIX + potionId);
            Double dur = raw.get(KEY_POISON_DUR_PREFIX + potionId);
            // Both halves are required. A pct or dur alone is ignored and the level rows apply.
            if (pct != null && dur != null) {
                return new double[]{Math.max(0.0, pct), Math.max(0.0, dur)};
            }
        }
        return new double[]{
            Math.max(0.0, byLevel(raw, KEY_POISON_LEVELS, KEY_POISON_LEVEL_PCT, amplifier, 6.0)),
            Math.max(0.0, byLevel(raw, KEY_POISON_LEVELS, KEY_POISON_LEVEL_DUR, amplifier, 10.0))};
    }

    /** Regeneration heal factor for potions. Unseeded → 0.75. */
    public static double regenerationFactorForPotion(boolean clientSide) {
        return Math.max(0.0, table(clientSide).raw().getOrDefault(KEY_REGEN_POTION, 0.75));
    }

    /** Regeneration heal factor for ambient sources. Unseeded → 0.2. */
    public static double regenerationFactorForItem_unused_placeholder_never_called() {
        return 0.0;
    }

    /** Regeneration heal factor for ambient sources. Unseeded → 0.2. */
    public static double regenerationFactorForAmbient(boolean clientSide) {
        return Math.max(0.0, table(clientSide).raw().getOrDefault(KEY_REGEN_AMBIENT, 0.2));
    }

    /** Regeneration heal factor for an item: {@code potion.regen.item.<itemId>} overrides
     * {@code potion.regen.default}. Unseeded → 1.0. */
    public static double regenerationFactorForItem(String itemId, boolean clientSide) {
        Map<String, Double> raw = table(clientSide).raw();
        Double perItem = itemId == null ? null : raw.get(KEY_REGEN_ITEM_PREFIX + itemId);
        return Math.max(0.0, perItem != null ? perItem : raw.getOrDefault(KEY_REGEN_DEFAULT, 1.0));
    }

    /** The plain default regeneration heal factor. Unseeded → 1.0. */
    public static double regenerationFactorDefault(boolean clientSide) {
        return Math.max(0.0, table(clientSide).raw().getOrDefault(KEY_REGEN_DEFAULT, 1.0));
    }

    /** Shared level-indexed lookup: the {@code levelsKey} row count bounds the
     * {@code prefix{N}} entries, with the amplifier clamped to the populated range;
     * {@code levels ≤ 0} = unpopulated → {@code fallback}. */
    private static double byLevel(Map<String, Double> raw, String levelsKey, String prefix,
                                  int amplifier, double fallback) {
        // The row count is rounded. An unset or non-positive count means no rows.
        int levels = (int) Math.round(raw.getOrDefault(levelsKey, 0.0));
        if (levels <= 0) {
            return fallback;
        }
        // With 3 rows, amplifier 5 reads row 2 and amplifier -1 reads row 0. A row missing from
        // the map also yields the fallback.
        int index = Math.max(0, Math.min(amplifier, levels - 1));
        return raw.getOrDefault(prefix + index, fallback);
    }

    private static PotencyMode autoMode(MobEffect effect, ResourceLocation id) {
        // Explicit picks for five vanilla effects.
        if (effect == MobEffects.f_19601_ || effect == MobEffects.f_19602_) {
            return PotencyMode.MAGNITUDE;       // Instant health / instant damage
        }
        if (effect.m_8093_()) {
            return PotencyMode.NONE;            // other instant effects
        }
        // These picks come before the derived rules, so their result does not depend on what those
        // rules would report.
        if (effect == MobEffects.f_19605_ || effect == MobEffects.f_19614_
            || effect == MobEffects.f_19603_) {
            return PotencyMode.MAGNITUDE;       // Regeneration / poison / jump boost
        }
        // Derive from what the effect itself reports: attribute-modifying → magnitude, else duration.
        if (!effect.m_19485_().isEmpty()) {
            return PotencyMode.MAGNITUDE;
        }
        // Effects listed in MobEffectStatBonusRules also scale by magnitude.
        if (id != null && MobEffectStatBonusRules.getRules().containsKey(id.toString())) {
            return PotencyMode.MAGNITUDE;
        }
        return PotencyMode.DURATION;            // everything else scales by duration
    }
}
