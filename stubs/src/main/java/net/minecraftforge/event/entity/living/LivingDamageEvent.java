// Stand-in for Forge's LivingDamageEvent: only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingDamageEvent {
}
