// Stand-in for Forge's EntityLeaveLevelEvent: only the members this mod calls.
package net.minecraftforge.event.entity;

public class EntityLeaveLevelEvent {
}
