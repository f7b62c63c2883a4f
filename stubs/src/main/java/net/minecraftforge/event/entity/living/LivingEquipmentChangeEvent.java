// Stand-in for Forge's LivingEquipmentChangeEvent: only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingEquipmentChangeEvent {
}
