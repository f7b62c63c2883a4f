// Stand-in for Minecraft's Enchantments: only the members this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.SwordItem;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla enchantments the mod names, each registered under its id when this class loads. */
public class Enchantments {
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private static final EquipmentSlot[] ALL_SLOTS = EquipmentSlot.values();
    private static final EquipmentSlot[] MAIN_HAND = {EquipmentSlot.MAINHAND};

    private static final EnchantmentCategory WEAPON =
            EnchantmentCategory.create("WEAPON", item -> item instanceof SwordItem);
    /**
     * Takes axes as well as swords, whereas vanilla Sweeping Edge goes only on swords.
     */
    private static final EnchantmentCategory SWEEPING_WEAPON =
            EnchantmentCategory.create("SWEEPING_WEAPON", item -> item instanceof SwordItem || item instanceof AxeItem);
    private static final EnchantmentCategory BREAKABLE =
            EnchantmentCategory.create("BREAKABLE", item -> item.m_41475_());

    /** MENDING */
    public static final Enchantment f_44962_ = register("mending",
            new LeveledEnchantment(BREAKABLE, ALL_SLOTS, 1));
    /** THORNS */
    public static final Enchantment f_44972_ = register("thorns",
            new ThornsEnchantment(Enchantment.Rarity.UNCOMMON, ARMOR_SLOTS));
    /** KNOCKBACK */
    public static final Enchantment f_44980_ = register("knockback",
            new LeveledEnchantment(WEAPON, MAIN_HAND, 2));
    /** FIRE_ASPECT */
    public static final Enchantment f_44981_ = register("fire_aspect",
            new LeveledEnchantment(WEAPON, MAIN_HAND, 2));
    /** SWEEPING_EDGE */
    public static final Enchantment f_44983_ = register("sweeping",
            new LeveledEnchantment(SWEEPING_WEAPON, MAIN_HAND, 3));

    private static Enchantment register(String path, Enchantment enchantment) {
        ForgeRegistries.ENCHANTMENTS.register(ResourceLocation.m_135820_("minecraft:" + path), enchantment);
        return enchantment;
    }

    /** A vanilla enchantment that differs from the base only by its highest level. */
    private static final class LeveledEnchantment extends Enchantment {
        private final int maxLevel;

        LeveledEnchantment(EnchantmentCategory category, EquipmentSlot[] slots, int maxLevel) {
            // Every enchantment built here is uncommon, whereas vanilla makes Mending, Fire Aspect
            // and Sweeping Edge rare.
            super(Rarity.UNCOMMON, category, slots);
            this.maxLevel = maxLevel;
        }

        @Override
        public int m_6586_() {
            return maxLevel;
        }
    }
}
