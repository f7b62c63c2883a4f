// Stand-in for Forge's LivingBreatheEvent: only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingBreatheEvent {
}
