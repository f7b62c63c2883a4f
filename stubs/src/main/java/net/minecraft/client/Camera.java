// Stand-in for Minecraft's Camera: only the members this mod calls.
package net.minecraft.client;

import org.joml.Quaternionf;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Where the view is: position, yaw and pitch, and the entity it follows. */
public class Camera {
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
    private float yRot;
    private float xRot;
    private Entity entity;
    private final Quaternionf rotation = new Quaternionf();

    // getPosition
    public Vec3 m_90583_() {
        return position;
    }

    // getYRot
    public float m_90590_() {
        return yRot;
    }

    // getEntity
    public Entity m_90592_() {
        return entity;
    }

    // rotation
    public Quaternionf m_253121_() {
        return rotation;
    }

    /** Host side: puts the camera at the entity's eyes, looking where it looks. */
    public void follow(Entity entity, float partialTick) {
        this.entity = entity;
        this.position = entity.m_20299_(partialTick);
        place(position, entity.m_146908_(), entity.m_146909_());
    }

    /** Host side: puts the camera at a position with a yaw and pitch in degrees. */
    public void place(Vec3 position, float yRot, float xRot) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0.0F);
    }
}
