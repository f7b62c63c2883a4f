// Stand-in for Minecraft's ArmorItem: only the members this mod calls.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    public enum Type {
        ;
    }
}
