// Stand-in for Minecraft's ThornsEnchantment: only the members this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;

public class ThornsEnchantment extends Enchantment {
    public ThornsEnchantment(Rarity rarity, EquipmentSlot... slots) {
        super(rarity, EnchantmentCategory.ARMOR, slots);
    }

    @Override
    public int m_6586_() {
        return 3;
    }

    /** shouldHit: each level gives a 15% chance to strike back */
    public static boolean m_220316_(int level, RandomSource random) {
        return level > 0 && random.m_188501_() < 0.15F * level;
    }

    /** getDamage: 1 to 4, or level - 10 past level 10 */
    public static int m_220319_(int level, RandomSource random) {
        return level > 10 ? level - 10 : 1 + random.m_188503_(4);
    }
}
