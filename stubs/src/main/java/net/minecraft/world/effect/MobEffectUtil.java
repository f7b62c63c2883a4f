// Stand-in for Minecraft's MobEffectUtil: only the members this mod calls.
package net.minecraft.world.effect;

public class MobEffectUtil {
}
