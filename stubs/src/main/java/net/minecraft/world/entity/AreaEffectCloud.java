// Stand-in for Minecraft's AreaEffectCloud: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity implements TraceableEntity {
    private static final EntityType<AreaEffectCloud> TYPE =
            EntityType.Builder.<AreaEffectCloud>m_20704_(AreaEffectCloud::new, MobCategory.MISC).m_20699_(6.0F, 0.5F).m_20712_("area_effect_cloud");

    private Potion potion = new Potion();
    private LivingEntity owner;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
    }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(TYPE, level);
        m_6034_(x, y, z);
    }

    // getPotion
    public Potion m_146791_() {
        return potion;
    }

    // setPotion (host side: the game sets it when a lingering potion lands)
    public void m_19722_(Potion potion) {
        this.potion = potion;
    }

    // getOwner
    @Override
    public LivingEntity m_19749_() {
        return owner;
    }

    // setOwner (host side: the thrower of the lingering potion)
    public void m_19718_(LivingEntity owner) {
        this.owner = owner;
    }
}
