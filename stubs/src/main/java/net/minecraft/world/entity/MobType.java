// Stand-in for Minecraft's MobType: only the members this mod calls.
package net.minecraft.world.entity;

public class MobType {
    // UNDEFINED: the type of a mob that is none of the others
    public static final MobType f_21640_ = new MobType();
    // UNDEAD
    public static final MobType f_21641_ = new MobType();
    // ARTHROPOD
    public static final MobType f_21642_ = new MobType();
    // WATER
    public static final MobType f_21644_ = new MobType();
}
