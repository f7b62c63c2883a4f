package com.calnotia.aylelrpgleveling.combat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

/**
 * Client cache of entity shield amounts received from the server, keyed by entity id.
 */
public final class EntityShieldClientCache {

    private static final Map<Integer, Float> SHIELDS = new HashMap<>();

    private EntityShieldClientCache() {
    }

    public static void set(final int entityId, final float amount) {
        // Amounts of zero or below remove the entry, so the map only holds positive shields.
        if (amount > 0.0F) {
            SHIELDS.put(entityId, amount);
        } else {
            SHIELDS.remove(entityId);
        }
    }

    /**
     * Displayed shield: the synced shield amount plus the entity's absorption amount.
     *
     * @return 0.0F for a null entity
     */
    public static float getShieldAmount(final LivingEntity entity) {
        if (entity == null) {
            return 0.0F;
        }
        final Float own = SHIELDS.get(entity.m_19879_());
        // Example: a synced shield of 4.0 plus 2.0 absorption displays as 6.0. Without a synced
        // entry, only the absorption is shown.
        return (own == null ? 0.0F : own) + entity.m_6103_();
    }

    public static void clear() {
        SHIELDS.clear();
    }
}
