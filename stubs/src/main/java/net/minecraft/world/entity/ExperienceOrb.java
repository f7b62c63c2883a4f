// Stand-in for Minecraft's ExperienceOrb: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    private static final EntityType<ExperienceOrb> TYPE =
            EntityType.Builder.<ExperienceOrb>m_20704_(ExperienceOrb::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20712_("experience_orb");

    // value: the experience the orb gives
    public int f_20770_;
    // How many orbs of this value were merged into this one.
    private int count = 1;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(TYPE, level);
        m_6034_(x, y, z);
        this.f_20770_ = value;
    }

    // readAdditionalSaveData (public on the orb, whose count the mod reads and writes through a tag)
    @Override
    public void m_7378_(CompoundTag tag) {
        this.f_20770_ = tag.m_128451_("Value");
        this.count = Math.max(tag.m_128451_("Count"), 1);
    }

    // addAdditionalSaveData
    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128405_("Value", f_20770_);
        tag.m_128405_("Count", count);
    }

    @Override
    public boolean m_6097_() {
        return false;
    }
}
