/*
 * Declares the mod's enchantments in a Forge deferred register under the "aylelrpgleveling"
 * namespace: two armor protections on the four armor slots and a penetration enchantment on both
 * hands, each an uncommon RPGStatBonusEnchantment. Penetration's item category is a custom one
 * that asks the weapon classifier about each item, so the items that accept it follow whatever the
 * classifier returns. Static fields run in order, so the slot arrays and RPG_WEAPON must be
 * declared before the registrations whose suppliers use them.
 */
package com.calnotia.aylelrpgleveling.enchantment;

import com.calnotia.aylelrpgleveling.api.type.WeaponType;
import com.calnotia.aylelrpgleveling.combat.RPGWeaponTypeClassifier;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Enchantements du mod. */
public final class ModEnchantments {

    /**
     * Entries are created only once this register is attached to the mod event bus; the suppliers
     * below run then, not at class load.
     */
    public static final DeferredRegister<Enchantment> ENCHANTMENTS =
            DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, "aylelrpgleveling");

    /** Slots d'armure. */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /** Protection physique, sur les armures. */
    public static final RegistryObject<Enchantment> PHYSICAL_PROTECTION = ENCHANTMENTS.register("physical_protection",
            () -> new RPGStatBonusEnchantment(Enchantment.Rarity.UNCOMMON,
                    EnchantmentCategory.ARMOR, ARMOR_SLOTS, 4, "protection"));

    /** Protection magique, sur les armures. */
    public static final RegistryObject<Enchantment> MAGIC_PROTECTION = ENCHANTMENTS.register("magic_protection",
            () -> new RPGStatBonusEnchantment(Enchantment.Rarity.UNCOMMON,
                    EnchantmentCategory.ARMOR, ARMOR_SLOTS, 4, "protection"));

    /** Slots des mains. */
    private static final EquipmentSlot[] WEAPON_SLOTS = {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};

    /**
     * Categorie des armes reconnues par {@link RPGWeaponTypeClassifier#getWeaponType}, boucliers
     * ({@link WeaponType#BOUCLIER}) exclus.
     */
    public static final EnchantmentCategory RPG_WEAPON = EnchantmentCategory.create(
            "AYLELRPGLEVELING_WEAPON",
            item -> {
                // The classifier takes a stack, so a fresh one-item stack without NBT is built
                // from the bare item; the test sees only the item, not tags a real stack may
                // carry.
                WeaponType weaponType = RPGWeaponTypeClassifier.getWeaponType(new ItemStack(item));
                // A null type means the classifier does not recognise the item; shields are also
                // refused, so neither can take Penetration.
                return weaponType != null && weaponType != WeaponType.BOUCLIER;
            });

    /** Penetration, sur les armes de {@link #RPG_WEAPON}. */
    public static final RegistryObject<Enchantment> PENETRATION = ENCHANTMENTS.register("penetration",
            () -> new RPGStatBonusEnchantment(Enchantment.Rarity.UNCOMMON,
                    RPG_WEAPON, WEAPON_SLOTS, 4,
                    null));

    /**
     * Holds only static registrations and is never instantiated.
     */
    private ModEnchantments() {}
}
