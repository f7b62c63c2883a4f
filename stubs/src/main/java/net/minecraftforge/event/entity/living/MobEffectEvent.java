// Stand-in for Forge's MobEffectEvent: only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class MobEffectEvent {
    public static class Added {
    }
    public static class Applicable {
    }
    public static class Expired {
    }
    public static class Remove {
    }
}
