/*
 * Enchantment whose max level and conflicts come from constructor arguments. Its cost window
 * starts 11 higher for each level. An optional group name makes it incompatible with other
 * RPGStatBonusEnchantment instances in the same group. In the protection group, it is also
 * incompatible with any ProtectionEnchantment except the fall type.
 */
package com.calnotia.aylelrpgleveling.enchantment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraft.world.item.enchantment.ProtectionEnchantment;

public class RPGStatBonusEnchantment extends Enchantment {

    /** Grupo que conflita com Protection / Prot. Fogo / Blast / Projectile (mas não Fall). */
    public static final String GROUP_PROTECTION = "protection";

    private final int maxLevel;
    private final String exclusiveGroup;

    public RPGStatBonusEnchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots, int maxLevel, String exclusiveGroup) {
        super(rarity, category, slots);
        this.maxLevel = maxLevel;
        this.exclusiveGroup = exclusiveGroup;
    }

    @Override
    public int m_6586_() {
        return maxLevel;
    }

    @Override
    public int m_6183_(int level) {
        // The minimum grows by 11 per level: level 1 gives 1, and level 3 gives 1 + 2 * 11 = 23.
        return 1 + (level - 1) * 11;
    }

    @Override
    public int m_6175_(int level) {
        // The maximum is always 11 above the minimum, so level 3 accepts 23 to 34.
        return m_6183_(level) + 11;
    }

    @Override
    protected boolean m_5975_(Enchantment other) {
        // With a null group, both exclusions are skipped and only the superclass rule decides.
        if (exclusiveGroup != null) {
            if (other instanceof RPGStatBonusEnchantment rpg && exclusiveGroup.equals(rpg.exclusiveGroup)) {
                return false;
            }
            // Protection vanilla / fire / blast / projectile (Fall permanece compatível)
            if (GROUP_PROTECTION.equals(exclusiveGroup) && other instanceof ProtectionEnchantment
                    && ((ProtectionEnchantment) other).f_45124_ != ProtectionEnchantment.Type.FALL) {
                return false;
            }
        }
        return super.m_5975_(other);
    }
}
