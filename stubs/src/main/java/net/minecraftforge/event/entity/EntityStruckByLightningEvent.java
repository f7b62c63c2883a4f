// Stand-in for Forge's EntityStruckByLightningEvent: only the members this mod calls.
package net.minecraftforge.event.entity;

public class EntityStruckByLightningEvent {
}
