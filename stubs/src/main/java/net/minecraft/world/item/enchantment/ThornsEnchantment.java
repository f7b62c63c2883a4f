// Stand-in for Minecraft's ThornsEnchantment: only the members this mod calls.
package net.minecraft.world.item.enchantment;

public class ThornsEnchantment extends Enchantment {
}
