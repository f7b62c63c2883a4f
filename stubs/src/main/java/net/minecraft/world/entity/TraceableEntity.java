// Stand-in for Minecraft's TraceableEntity: only the members this mod calls.
package net.minecraft.world.entity;

public interface TraceableEntity {
    // getOwner
    Entity m_19749_();
}
