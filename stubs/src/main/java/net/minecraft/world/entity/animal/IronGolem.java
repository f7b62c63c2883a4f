// Stand-in for Minecraft's IronGolem: only the members this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class IronGolem extends PathfinderMob implements NeutralMob {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    // isAngry: a golem is angry while it has someone to go after
    @Override
    public boolean m_21660_() {
        return m_5448_() != null;
    }
}
