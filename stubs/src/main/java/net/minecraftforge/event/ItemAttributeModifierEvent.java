// Stand-in for Forge's ItemAttributeModifierEvent: only the members this mod calls.
package net.minecraftforge.event;

public class ItemAttributeModifierEvent {
}
