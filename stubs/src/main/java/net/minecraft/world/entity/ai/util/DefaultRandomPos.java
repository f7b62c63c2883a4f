// Stand-in for Minecraft's DefaultRandomPos: only the members this mod calls.
package net.minecraft.world.entity.ai.util;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    // getPos: a random spot within horizontal range and vertical range of the mob
    public static Vec3 m_148403_(PathfinderMob mob, int horizontalRange, int verticalRange) {
        RandomSource random = mob.m_217043_();
        double angle = random.m_188500_() * Math.PI * 2.0D;
        double distance = 1.0D + random.m_188500_() * (horizontalRange - 1);
        double dy = random.m_188503_(2 * verticalRange + 1) - verticalRange;
        return new Vec3(mob.m_20185_() + Math.cos(angle) * distance, mob.m_20186_() + dy,
                mob.m_20189_() + Math.sin(angle) * distance);
    }

    // getPosAway: a random spot within range, on the far side of the mob from the given point
    public static Vec3 m_148407_(PathfinderMob mob, int horizontalRange, int verticalRange, Vec3 awayFrom) {
        double dx = mob.m_20185_() - awayFrom.f_82479_;
        double dz = mob.m_20189_() - awayFrom.f_82481_;
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 1.0E-4D) return m_148403_(mob, horizontalRange, verticalRange);
        RandomSource random = mob.m_217043_();
        // up to 45 degrees either side of the straight line away
        double angle = Math.atan2(dz, dx) + (random.m_188500_() - 0.5D) * Math.PI / 2.0D;
        double distance = horizontalRange / 2.0D + random.m_188500_() * horizontalRange / 2.0D;
        double dy = random.m_188503_(2 * verticalRange + 1) - verticalRange;
        return new Vec3(mob.m_20185_() + Math.cos(angle) * distance, mob.m_20186_() + dy,
                mob.m_20189_() + Math.sin(angle) * distance);
    }
}
