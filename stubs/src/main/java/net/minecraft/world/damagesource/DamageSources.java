// Stand-in for Minecraft's DamageSources: only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Builds each source straight from a type key, unlike Minecraft's, which takes a RegistryAccess
 * and looks each damage type up in the registry.
 */
public class DamageSources {
    // One per level (Level.damageSources()).
    public DamageSources() {
    }

    // playerAttack
    public DamageSource m_269075_(Player player) {
        return new DamageSource(DamageTypes.f_268464_, player, player);
    }

    // indirectMagic(direct, causing)
    public DamageSource m_269104_(Entity direct, Entity causing) {
        return new DamageSource(DamageTypes.f_268530_, direct, causing);
    }

    // mobAttack
    public DamageSource m_269333_(LivingEntity mob) {
        return new DamageSource(DamageTypes.f_268566_, mob, mob);
    }

    // thorns
    public DamageSource m_269374_(Entity wearer) {
        return new DamageSource(DamageTypes.f_268440_, wearer, wearer);
    }

    // mobProjectile(projectile, shooter)
    public DamageSource m_269390_(Entity projectile, LivingEntity shooter) {
        return new DamageSource(DamageTypes.MOB_PROJECTILE, projectile, shooter);
    }
}
