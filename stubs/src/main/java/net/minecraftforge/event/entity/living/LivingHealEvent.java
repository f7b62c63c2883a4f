// Stand-in for Forge's LivingHealEvent: only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingHealEvent {
}
