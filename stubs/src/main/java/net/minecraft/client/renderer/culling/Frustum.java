// Stand-in for Minecraft's Frustum: only the members this mod calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The view volume: here an axis-aligned box around the camera (everything inside is visible). */
public class Frustum {
    private final AABB bounds;

    public Frustum(AABB bounds) {
        this.bounds = bounds;
    }

    // isVisible
    public boolean m_113029_(AABB box) {
        return bounds.m_82381_(box);
    }
}
