// Stand-in for Minecraft's Enchantment: only the members this mod calls.
package net.minecraft.world.item.enchantment;

public abstract class Enchantment {
    public enum Rarity {
        ;
    }
}
