// Stand-in for Forge's LivingChangeTargetEvent: only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingChangeTargetEvent {
}
