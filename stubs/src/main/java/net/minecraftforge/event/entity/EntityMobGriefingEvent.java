// Stand-in for Forge's EntityMobGriefingEvent: only the members this mod calls.
package net.minecraftforge.event.entity;

public class EntityMobGriefingEvent {
}
