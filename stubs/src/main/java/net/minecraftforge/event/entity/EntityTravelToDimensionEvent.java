// Stand-in for Forge's EntityTravelToDimensionEvent: only the members this mod calls.
package net.minecraftforge.event.entity;

public class EntityTravelToDimensionEvent {
}
