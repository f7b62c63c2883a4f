// Stand-in for Forge's RenderNameTagEvent: only the members this mod calls.
package net.minecraftforge.client.event;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

/** An entity's name tag may be drawn: result ALLOW forces it, DENY hides it, DEFAULT leaves it. */
public class RenderNameTagEvent extends Event {
    private final Entity entity;
    private final Component content;

    public RenderNameTagEvent(Entity entity, Component content) {
        this.entity = entity;
        this.content = content;
    }

    public Entity getEntity() {
        return entity;
    }
}
