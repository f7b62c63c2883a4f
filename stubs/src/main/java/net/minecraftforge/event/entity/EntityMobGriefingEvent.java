// Stand-in for Forge's EntityMobGriefingEvent: only the members this mod calls.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;

/** Its result decides whether the entity may change blocks: DENY forbids, ALLOW permits, DEFAULT follows the game rule. */
public class EntityMobGriefingEvent extends EntityEvent {
    public EntityMobGriefingEvent(Entity entity) {
        super(entity);
    }
}
