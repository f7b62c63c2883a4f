// Stand-in for Forge's LivingEvent: only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingEvent {
    public static class LivingJumpEvent {
    }
    public static class LivingTickEvent {
    }
}
