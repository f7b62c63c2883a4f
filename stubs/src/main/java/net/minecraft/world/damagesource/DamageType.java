// Stand-in for Minecraft's DamageType (the type behind a DamageSource's holder): only the members this mod calls.
package net.minecraft.world.damagesource;

public final class DamageType {
    private DamageType() {
    }
}
