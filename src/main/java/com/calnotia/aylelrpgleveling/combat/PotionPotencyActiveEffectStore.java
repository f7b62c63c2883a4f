package com.calnotia.aylelrpgleveling.combat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Per-entity record of the {@code (potency, amplifier)} active for each potency-mode
 * effect, keyed by effect id and stored under a single root compound on the entity's
 * persistent data.
 *
 * <p>{@link #getActivePotency} checks the stored amplifier against the live
 * {@link MobEffectInstance} and treats the effect as plain (potency 0) on a mismatch.
 */
public final class PotionPotencyActiveEffectStore {

    /**
     * The root holds one compound per effect, keyed by the effect id string. Each record pairs a
     * potency with the amplifier it was set for.
     */
    public static final String NBT_ROOT = "aylelrpg_active_potion_potency";
    private static final String NBT_POTENCY = "p";
    private static final String NBT_AMPLIFIER = "amp";

    private static final String NBT_REGEN_ROOT = "aylelrpg_regeneration_heal_factor";
    private static final String NBT_REGEN_FACTOR = "f";

    private PotionPotencyActiveEffectStore() {
    }

    /**
     * Active potency for a potency-mode effect on this entity, or 0 (= plain vanilla) when
     * none is recorded, the effect is not active, or the stored amplifier no longer matches
     * the live instance.
     */
    public static double getActivePotency(LivingEntity entity, MobEffect effect) {
        if (entity == null || effect == null) {
            return 0.0;
        }
        // No live instance means any stored record is stale, so the effect counts as plain.
        MobEffectInstance active = entity.m_21124_(effect);
        if (active == null) {
            return 0.0;
        }
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        if (id == null) {
            return 0.0;
        }
        // The client reads only the mirror. Server-side persistent data is not consulted here.
        if (entity.m_9236_().m_5776_()) {
            // Client: only the mirrored snapshot, and only for the entity it was applied for
            // ({@link #applyClientSnapshot}). An active effect with no record is plain.
            if (entity.m_19879_() != clientEntityId) {
                return 0.0;
            }
            double[] rec = clientRecords.get(id.toString());
            // The mirror holds {potency, amplifier}. The stored amplifier is cast back to int and
            // must equal the live one, as on the server.
            return rec != null && (int) rec[1] == active.m_19564_() ? rec[0] : 0.0;
        }
        CompoundTag persisted = entity.getPersistentData();
        if (!persisted.m_128425_(NBT_ROOT, 10)) {
            return 0.0;
        }
        CompoundTag root = persisted.m_128469_(NBT_ROOT);
        String key = id.toString();
        if (!root.m_128425_(key, 10)) {
            return 0.0;
        }
        CompoundTag record = root.m_128469_(key);
        // A change of level (for example a stronger potion drunk over a weaker one) leaves the old
        // record unmatched, so potency reads 0 until it is rewritten.
        if (record.m_128451_(NBT_AMPLIFIER) != active.m_19564_()) {
            return 0.0;
        }
        // A stored negative potency reads as 0, the same as plain.
        return Math.max(0.0, record.m_128459_(NBT_POTENCY));
    }

    /**
     * {@code 1 + potency} when the effect has an active potency and its resolved mode is
     * {@link PotionPotencyRules.PotencyMode#MAGNITUDE}; otherwise 1.
     */
    public static double magnitudeFactor(LivingEntity entity, MobEffect effect) {
        double potency = getActivePotency(entity, effect);
        // With no potency the factor stays 1. A potency of 0.5 in MAGNITUDE mode gives 1.5.
        if (potency <= 0.0) {
            return 1.0;
        }
        boolean clientSide = entity.m_9236_().m_5776_();
        // The mode is resolved from the same side's table as the entity's level.
        if (PotionPotencyRules.modeOf(effect, clientSide)
            != PotionPotencyRules.PotencyMode.MAGNITUDE) {
            return 1.0;
        }
        return 1.0 + potency;
    }

    /** True if any potency-mode record exists on this entity. Server-side. */
    public static boolean hasAnyRecord(LivingEntity entity) {
        // Reads only persistent data, never the client mirror.
        return entity.getPersistentData().m_128425_(NBT_ROOT, 10);
    }

    /** Set/overwrite the record for {@code effect}. Server-side. */
    public static void setRecord(LivingEntity entity, MobEffect effect, double potency, int amplifier) {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        if (id == null) {
            return;
        }
        CompoundTag persisted = entity.getPersistentData();
        CompoundTag root = persisted.m_128469_(NBT_ROOT);
        CompoundTag record = new CompoundTag();
        record.m_128347_(NBT_POTENCY, potency);
        record.m_128405_(NBT_AMPLIFIER, amplifier);
        root.m_128365_(id.toString(), record);
        // Put the root back so the record is stored whether or not the root existed before.
        persisted.m_128365_(NBT_ROOT, root);
    }

    /**
     * Clear the record for one effect; drops the root if it empties. Returns whether
     * anything was removed. Server-side.
     */
    public static boolean removeRecord(LivingEntity entity, MobEffect effect) {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        if (id == null) {
            return false;
        }
        CompoundTag persisted = entity.getPersistentData();
        if (!persisted.m_128425_(NBT_ROOT, 10)) {
            return false;
        }
        CompoundTag root = persisted.m_128469_(NBT_ROOT);
        if (!root.m_128441_(id.toString())) {
            return false;
        }
        root.m_128473_(id.toString());
        // Dropping an empty root keeps hasAnyRecord false once the last record is gone.
        if (root.m_128456_()) {
            persisted.m_128473_(NBT_ROOT);
        }
        return true;
    }

    /**
     * Snapshot for the client sync: effect id → {@code [potency, amplifier]}, removing
     * stale records (effect gone or amplifier changed) from the entity as it goes.
     */
    public static Map<String, double[]> snapshotAndPrune(LivingEntity entity) {
        Map<String, double[]> out = new HashMap<>();
        CompoundTag persisted = entity.getPersistentData();
        if (!persisted.m_128425_(NBT_ROOT, 10)) {
            return out;
        }
        CompoundTag root = persisted.m_128469_(NBT_ROOT);
        // The keys are copied first because entries are removed inside the loop.
        for (String key : root.m_128431_().toArray(new String[0])) {
            CompoundTag record = root.m_128469_(key);
            // A key that does not parse gives no id, and its record is pruned.
            ResourceLocation id = ResourceLocation.m_135820_(key);
            MobEffect effect = id == null ? null : ForgeRegistries.MOB_EFFECTS.getValue(id);
            MobEffectInstance active = effect == null ? null : entity.m_21124_(effect);
            int amplifier = record.m_128451_(NBT_AMPLIFIER);
            // Pruned when the effect is unregistered, no longer active, or its amplifier differs
            // from the stored one.
            if (active == null || active.m_19564_() != amplifier) {
                root.m_128473_(key);
                continue;
            }
            out.put(key, new double[]{record.m_128459_(NBT_POTENCY), amplifier});
        }
        // Same as removeRecord: no empty root is left behind.
        if (root.m_128456_()) {
            persisted.m_128473_(NBT_ROOT);
        }
        return out;
    }

    // ---- regeneration heal factor ----

    public static void setRegenerationFactor(LivingEntity entity, double factor, int amplifier) {
        // A single record per entity, not keyed by effect. Each call replaces the previous factor.
        CompoundTag record = new CompoundTag();
        record.m_128347_(NBT_REGEN_FACTOR, factor);
        record.m_128405_(NBT_AMPLIFIER, amplifier);
        entity.getPersistentData().m_128365_(NBT_REGEN_ROOT, record);
    }

    public static void clearRegenerationFactor(LivingEntity entity) {
        CompoundTag persisted = entity.getPersistentData();
        if (persisted.m_128441_(NBT_REGEN_ROOT)) {
            persisted.m_128473_(NBT_REGEN_ROOT);
        }
    }

    /**
     * The registered factor (clamped to at least 0) for exactly {@code active}
     * (amplifier-guarded), or {@code fallback} when unset or stale.
     */
    public static double getRegenerationFactor(LivingEntity entity, MobEffectInstance active,
                                               double fallback) {
        CompoundTag persisted = entity.getPersistentData();
        if (active == null || !persisted.m_128425_(NBT_REGEN_ROOT, 10)) {
            return fallback;
        }
        CompoundTag record = persisted.m_128469_(NBT_REGEN_ROOT);
        // The factor applies only while the live instance has the amplifier it was recorded with.
        if (record.m_128451_(NBT_AMPLIFIER) != active.m_19564_()) {
            return fallback;
        }
        return Math.max(0.0, record.m_128459_(NBT_REGEN_FACTOR));
    }

    // ---- client mirror ----

    /** Entity whose snapshot is mirrored; {@code Integer.MIN_VALUE} marks "unset". */
    private static volatile int clientEntityId = Integer.MIN_VALUE;
    private static volatile Map<String, double[]> clientRecords = Map.of();

    /** Mirror one synced entity's potency set ({@code null} = none). */
    public static void applyClientSnapshot(int entityId, Map<String, double[]> records) {
        // The records are written before the id. A reader that sees the new id then also sees its
        // records.
        clientRecords = records == null ? Map.of() : Map.copyOf(records);
        clientEntityId = entityId;
    }

    /** Drop the mirror. */
    public static void clearClient() {
        // The id is reset before the records are emptied.
        clientEntityId = Integer.MIN_VALUE;
        clientRecords = Map.of();
    }
}
