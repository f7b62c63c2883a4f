// Stand-in for Forge's EntityMountEvent: only the members this mod calls.
package net.minecraftforge.event.entity;

public class EntityMountEvent {
}
