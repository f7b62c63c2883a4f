// Stand-in for Minecraft's SoundEvents: only the members this mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** The vanilla sounds the mod plays, each named after its field (nothing is played here). */
public class SoundEvents {
    /**
     * Each sound is named minecraft:<field name>, unlike Minecraft, where the location is the
     * sound's dotted path (such as entity.player.hurt) and the event is registered; nothing here
     * is registered.
     */
    public static final SoundEvent f_11668_ = vanilla("f_11668_");
    public static final SoundEvent f_11669_ = vanilla("f_11669_");
    public static final SoundEvent f_11679_ = vanilla("f_11679_");
    public static final SoundEvent f_11699_ = vanilla("f_11699_");
    public static final SoundEvent f_11710_ = vanilla("f_11710_");
    public static final SoundEvent f_11713_ = vanilla("f_11713_");
    public static final SoundEvent f_11736_ = vanilla("f_11736_");
    public static final SoundEvent f_11739_ = vanilla("f_11739_");
    public static final SoundEvent f_11767_ = vanilla("f_11767_");
    public static final SoundEvent f_11769_ = vanilla("f_11769_");
    public static final SoundEvent f_11778_ = vanilla("f_11778_");
    public static final SoundEvent f_11823_ = vanilla("f_11823_");
    public static final SoundEvent f_11862_ = vanilla("f_11862_");
    public static final SoundEvent f_11983_ = vanilla("f_11983_");
    public static final SoundEvent f_12001_ = vanilla("f_12001_");
    public static final SoundEvent f_12275_ = vanilla("f_12275_");
    public static final SoundEvent f_12278_ = vanilla("f_12278_");
    public static final SoundEvent f_12423_ = vanilla("f_12423_");
    public static final SoundEvent f_12474_ = vanilla("f_12474_");
    public static final SoundEvent f_12482_ = vanilla("f_12482_");
    public static final SoundEvent f_12503_ = vanilla("f_12503_");
    public static final SoundEvent f_12505_ = vanilla("f_12505_");
    public static final SoundEvent f_12506_ = vanilla("f_12506_");
    public static final SoundEvent f_12514_ = vanilla("f_12514_");
    public static final SoundEvent f_12563_ = vanilla("f_12563_");
    public static final SoundEvent f_12634_ = vanilla("f_12634_");
    public static final SoundEvent f_144048_ = vanilla("f_144048_");
    public static final SoundEvent f_144053_ = vanilla("f_144053_");
    public static final SoundEvent f_144200_ = vanilla("f_144200_");
    public static final SoundEvent f_144203_ = vanilla("f_144203_");
    public static final SoundEvent f_144205_ = vanilla("f_144205_");
    public static final SoundEvent f_144242_ = vanilla("f_144242_");
    public static final SoundEvent f_144243_ = vanilla("f_144243_");

    private SoundEvents() {
    }

    private static SoundEvent vanilla(String name) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", name));
    }
}
