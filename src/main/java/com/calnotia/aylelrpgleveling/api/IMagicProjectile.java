package com.calnotia.aylelrpgleveling.api;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Marks an entity as a magic projectile.
 */
public interface IMagicProjectile {

    /**
     * Tag: {@code #aylelrpgleveling:magic_projectiles}
     */
    TagKey<EntityType<?>> MAGIC_PROJECTILES_TAG = TagKey.m_203882_(
            Registries.f_256939_,
            new ResourceLocation("aylelrpgleveling", "magic_projectiles")
    );

    /** True if the entity implements this interface or its type is in the tag. */
    static boolean is(Entity entity) {
        // A null entity returns false instead of throwing.
        if (entity == null) return false;
        // The interface check comes first, so implementing classes need no tag entry; the tag
        // covers other entity types.
        if (entity instanceof IMagicProjectile) return true;
        return entity.m_6095_().m_204039_(MAGIC_PROJECTILES_TAG);
    }
}
