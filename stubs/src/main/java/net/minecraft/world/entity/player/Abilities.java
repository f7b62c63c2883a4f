// Stand-in for Minecraft's Abilities: only the members this mod calls.
package net.minecraft.world.entity.player;

public class Abilities {
    // instabuild: the player is in creative mode (blocks and items are not used up)
    public boolean f_35937_;

    public Abilities() {
    }
}
