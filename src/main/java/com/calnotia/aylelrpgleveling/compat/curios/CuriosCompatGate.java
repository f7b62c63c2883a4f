package com.calnotia.aylelrpgleveling.compat.curios;

import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

/**
 * Porte d'entree Curios : verifie la presence du mod via {@link ModList} puis
 * delegue les appels API a {@link CuriosEquippedItemsReader} uniquement si le
 * mod est charge.
 */
public final class CuriosCompatGate {

    /**
     * Checked once at class load, so each call only reads this flag.
     */
    private static final boolean LOADED = ModList.get().isLoaded("curios");

    private CuriosCompatGate() {
        // Utilitaire statique.
    }

    public static boolean isLoaded() {
        return LOADED;
    }

    /**
     * Parcourt les objets portes dans les slots Curios de l'entite, si le mod
     * Curios est present. Toute erreur de l'API Curios est ignoree.
     */
    public static void forEachEquippedCurio(LivingEntity entity, Consumer<ItemStack> consumer) {
        if (!LOADED || entity == null) {
            return;
        }
        // The reader class, with its Curios imports, is only reached past the LOADED check.
        // Catching Throwable also covers linkage errors from a mismatched Curios API, which then
        // count as no items.
        try {
            CuriosEquippedItemsReader.forEachEquippedCurio(entity, consumer);
        } catch (Throwable e) {
            // API Curios inattendue : aucun objet Curios n'est pris en compte.
        }
    }
}
