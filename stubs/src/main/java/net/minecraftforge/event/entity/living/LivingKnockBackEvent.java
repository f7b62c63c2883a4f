// Stand-in for Forge's LivingKnockBackEvent: only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingKnockBackEvent {
}
