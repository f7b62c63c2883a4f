// Stand-in for Minecraft's DamageTypeTags: only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/** Damage type tags; which damage types each holds is decided by the DamageSource stand-in. */
public class DamageTypeTags {
    /** BYPASSES_INVULNERABILITY */
    public static final TagKey<DamageType> f_268738_ = create("bypasses_invulnerability");
    /** IS_EXPLOSION */
    public static final TagKey<DamageType> f_268415_ = create("is_explosion");
    /** BYPASSES_ARMOR */
    public static final TagKey<DamageType> f_268490_ = create("bypasses_armor");
    /** IS_FIRE */
    public static final TagKey<DamageType> f_268745_ = create("is_fire");
    /** The tag whose deaths credit the last attacker when no entity caused them (read by the mod as such). */
    public static final TagKey<DamageType> f_268549_ = create("is_fall");

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> create(String name) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", name));
    }
}
