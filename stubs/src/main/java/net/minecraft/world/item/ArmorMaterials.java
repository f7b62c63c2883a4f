// Stand-in for Minecraft's ArmorMaterials: only the members this mod calls.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * The vanilla armor materials. Their equip sounds are not played and their repair items are not
 * part of this host's item set, so those read as none.
 */
public enum ArmorMaterials implements ArmorMaterial {
    /**
     * Minecraft also has a turtle material, which this stub leaves out.
     */
    LEATHER("leather", 5, 1, 2, 3, 1, 15, 0.0F, 0.0F),
    CHAIN("chainmail", 15, 1, 4, 5, 2, 12, 0.0F, 0.0F),
    IRON("iron", 15, 2, 5, 6, 2, 9, 0.0F, 0.0F),
    GOLD("gold", 7, 1, 3, 5, 2, 25, 0.0F, 0.0F),
    DIAMOND("diamond", 33, 3, 6, 8, 3, 10, 2.0F, 0.0F),
    NETHERITE("netherite", 37, 3, 6, 8, 3, 15, 3.0F, 0.1F);

    private final String name;
    private final int durabilityMultiplier;
    private final int bootsDefense;
    private final int leggingsDefense;
    private final int chestplateDefense;
    private final int helmetDefense;
    private final int enchantmentValue;
    private final float toughness;
    private final float knockbackResistance;

    ArmorMaterials(String name, int durabilityMultiplier, int bootsDefense, int leggingsDefense,
                   int chestplateDefense, int helmetDefense, int enchantmentValue, float toughness,
                   float knockbackResistance) {
        this.name = name;
        this.durabilityMultiplier = durabilityMultiplier;
        this.bootsDefense = bootsDefense;
        this.leggingsDefense = leggingsDefense;
        this.chestplateDefense = chestplateDefense;
        this.helmetDefense = helmetDefense;
        this.enchantmentValue = enchantmentValue;
        this.toughness = toughness;
        this.knockbackResistance = knockbackResistance;
    }

    @Override
    public int m_266425_(ArmorItem.Type type) {
        return type.baseDurability * durabilityMultiplier;
    }

    @Override
    public int m_7366_(ArmorItem.Type type) {
        return switch (type) {
            case HELMET -> helmetDefense;
            case CHESTPLATE -> chestplateDefense;
            case LEGGINGS -> leggingsDefense;
            case BOOTS -> bootsDefense;
        };
    }

    @Override
    public int m_6646_() {
        return enchantmentValue;
    }

    @Override
    public SoundEvent m_7344_() {
        // Minecraft returns the material's equip sound here.
        return null;
    }

    @Override
    public Ingredient m_6230_() {
        // Minecraft returns the material's repair item here, such as leather or iron ingots.
        return new Ingredient(List.of());
    }

    @Override
    public String m_6082_() {
        return name;
    }

    @Override
    public float m_6651_() {
        return toughness;
    }

    @Override
    public float m_6649_() {
        return knockbackResistance;
    }
}
