// Stand-in for Minecraft's ProtectionEnchantment: only the members this mod calls.
package net.minecraft.world.item.enchantment;

public class ProtectionEnchantment extends Enchantment {
    public enum Type {
        ;
    }
}
