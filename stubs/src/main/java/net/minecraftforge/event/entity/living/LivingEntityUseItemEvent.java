// Stand-in for Forge's LivingEntityUseItemEvent: only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingEntityUseItemEvent {
    public static class Finish {
    }
    public static class Start {
    }
    public static class Stop {
    }
    public static class Tick {
    }
}
