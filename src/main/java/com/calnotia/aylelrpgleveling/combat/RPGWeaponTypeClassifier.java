/*
 * Resolves an item stack to a WeaponType from three sources tried in order: the item table
 * installed by setTables, the category table keyed by RPGWeaponWeightClassifier's category, then
 * built-in item class checks. Tables are replaced whole as immutable copies in volatile fields,
 * and each call reads a field once, so it works on a single snapshot. isManaStaff is narrower: it
 * checks the staff class, then only the registry-name entry.
 */
package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.api.type.WeaponType;
import com.calnotia.aylelrpgleveling.item.rpg.RPGConfiguredItem;
import com.calnotia.aylelrpgleveling.item.rpg.RPGStaffItem;

import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.registries.ForgeRegistries;

public final class RPGWeaponTypeClassifier {

    private RPGWeaponTypeClassifier() {
    }

    public static final String NO_TYPE = "AUCUN";

    private static volatile Map<String, String> itemTypes = Map.of();
    /**
     * Lookups lowercase the category with Locale.ROOT, so keys must be lowercase to ever match.
     */
    private static volatile Map<String, String> categoryTypes = Map.of();

    /**
     * A null argument gives an empty table. Map.copyOf throws NullPointerException on a null key
     * or value, and if only categories fails, the item table is already replaced.
     */
    public static void setTables(Map<String, String> items, Map<String, String> categories) {
        itemTypes = items == null ? Map.of() : Map.copyOf(items);
        categoryTypes = categories == null ? Map.of() : Map.copyOf(categories);
    }

    public static boolean isManaStaff(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        Item item = stack.m_41720_();
        if (item instanceof RPGStaffItem) {
            return true;
        }
        Map<String, String> items = itemTypes;
        if (items.isEmpty()) {
            return false;
        }
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        // A staff is found here only by its registry name, never by its config id.
        return key != null && WeaponType.fromName(items.get(key.toString())) == WeaponType.BATON;
    }

    public static WeaponType getWeaponType(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        Item item = stack.m_41720_();

        Map<String, String> items = itemTypes;
        if (!items.isEmpty()) {
            // The config id is tried before the registry name, so a configured item's own entry
            // wins over one for its registry name.
            if (item instanceof RPGConfiguredItem configured) {
                String declared = items.get(configured.getItemConfigId());
                if (declared != null) {
                    return WeaponType.fromName(declared);
                }
            }

            ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
            if (key != null) {
                String declared = items.get(key.toString());
                if (declared != null) {
                    return WeaponType.fromName(declared);
                }
            }
        }

        // Runs even when the item table is empty or has no entry for this item.
        String category = RPGWeaponWeightClassifier.getBetterCombatCategory(stack);
        if (category != null) {
            String mapped = categoryTypes.get(category.toLowerCase(Locale.ROOT));
            if (mapped != null) {
                return WeaponType.fromName(mapped);
            }
        }

        // Reached only when neither table gives an entry, e.g. a plain sword with no entry and no
        // mapped category yields EPEE_1_MAIN.
        if (item instanceof RPGStaffItem) {
            return WeaponType.BATON;
        }
        if (item instanceof TridentItem) {
            return WeaponType.TRIDENT;
        }
        if (item instanceof CrossbowItem) {
            return WeaponType.ARBALETE;
        }
        if (item instanceof BowItem) {
            return WeaponType.ARC;
        }
        if (item instanceof ShieldItem) {
            return WeaponType.BOUCLIER;
        }
        if (item instanceof SwordItem) {
            return WeaponType.EPEE_1_MAIN;
        }
        if (item instanceof AxeItem) {
            return WeaponType.HACHE_1_MAIN;
        }
        // Unclassified items give null, not NO_TYPE.
        return null;
    }
}
