// Stand-in for Minecraft's ExperienceOrb: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerXpEvent;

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

    // playerTouch: one of the merged orbs gives its experience, at most every other tick
    @Override
    public void m_6123_(Player player) {
        if (m_9236_().m_5776_() || player.f_36101_ != 0) return;
        // Forge: PlayerXpEvent.PickupXp; cancelled, the orb stays.
        if (MinecraftForge.EVENT_BUS.post(new PlayerXpEvent.PickupXp(player, this))) return;
        player.f_36101_ = 2;
        player.m_7938_(this, 1);
        if (f_20770_ > 0) player.m_6756_(f_20770_);
        if (--count <= 0) m_146870_();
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
