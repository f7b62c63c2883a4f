// Stand-in for Minecraft's LookControl (returned by Mob.getLookControl): only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private boolean lookAtRequested;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    // setLookAt(entity, yMaxRotSpeed, xMaxRotAngle): turns the head toward the entity's eyes
    public void m_24960_(Entity target, float yMaxRotSpeed, float xMaxRotAngle) {
        this.wantedX = target.m_20185_();
        this.wantedY = target.m_146892_().f_82480_;
        this.wantedZ = target.m_20189_();
        this.lookAtRequested = true;
        double dx = wantedX - mob.m_20185_();
        double dz = wantedZ - mob.m_20189_();
        if (dx * dx + dz * dz > 1.0E-7D) {
            mob.m_5616_((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D));
        }
    }
}
