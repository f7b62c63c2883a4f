// Stand-in for Minecraft's MobEffectUtil: only the members this mod calls.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public class MobEffectUtil {
    // formatDuration: the effect's time left, scaled by factor, as m:ss (h:mm:ss past an hour).
    public static Component m_267641_(MobEffectInstance instance, float factor) {
        if (instance.m_267577_()) {
            return Component.m_237115_("effect.duration.infinite");
        }
        int totalSeconds = (int) Math.floor(instance.m_19557_() * factor) / 20;
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        String text = hours > 0
                ? String.format(java.util.Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(java.util.Locale.ROOT, "%d:%02d", minutes, seconds);
        return Component.m_237113_(text);
    }
}
