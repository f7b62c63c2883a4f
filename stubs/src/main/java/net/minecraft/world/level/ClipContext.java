// Stand-in for Minecraft's ClipContext: only the members this mod calls.
package net.minecraft.world.level;

public class ClipContext {
    public enum Block {
        ;
    }
    public enum Fluid {
        ;
    }
}
