// Stand-in for Minecraft's Potion: only the members this mod calls.
package net.minecraft.world.item.alchemy;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;

/** A potion type: the effects a potion of it gives. */
public class Potion {
    private final List<MobEffectInstance> effects;

    public Potion(MobEffectInstance... effects) {
        this.effects = List.of(effects);
    }

    /** getEffects */
    public List<MobEffectInstance> m_43488_() {
        return effects;
    }
}
