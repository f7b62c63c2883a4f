// Stand-in for Forge's PartEntity: only the members this mod calls.
package net.minecraftforge.entity;

import net.minecraft.world.entity.Entity;

/** One part of a multi-part entity (the dragon's head, for one); hits on it go to the parent. */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.m_6095_(), parent.m_9236_());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
