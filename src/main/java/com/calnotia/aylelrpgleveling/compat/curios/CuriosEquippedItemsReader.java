package com.calnotia.aylelrpgleveling.compat.curios;

import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Lecture reelle des objets portes dans les slots Curios.
 *
 * <p>Cette classe reference directement l'API {@code top.theillusivec4.curios}
 * (CuriosApi, ICuriosItemHandler). Elle ne doit donc etre utilisee que via
 * {@link CuriosCompatGate}, apres confirmation de la presence du mod.
 */
final class CuriosEquippedItemsReader {

    private CuriosEquippedItemsReader() {
        // Utilitaire statique.
    }

    /** Parcourt les objets Curios portes par l'entite, un seul par type d'objet. */
    static void forEachEquippedCurio(LivingEntity entity, Consumer<ItemStack> consumer) {
        // Nothing is visited if the entity has no Curios inventory.
        CuriosApi.getCuriosInventory(entity).ifPresent((ICuriosItemHandler handler) -> {
            // Collecte via l'inventaire d'objets equipes (tous les slots remplis).
            IItemHandlerModifiable equipped = handler.getEquippedCurios();
            int slots = equipped.getSlots();
            // Allocated only when the first item is kept. It is sized to slots because each slot
            // adds at most one entry.
            Item[] seen = null;
            int seenCount = 0;
            for (int i = 0; i < slots; i++) {
                ItemStack stack = equipped.getStackInSlot(i);
                if (stack.m_41619_()) {
                    continue;
                }
                Item item = stack.m_41720_();
                // Items are compared by identity, so two stacks of the same item count once
                // whatever their size or data. The first stack in slot order is the one passed on.
                boolean duplicate = false;
                for (int j = 0; j < seenCount; j++) {
                    if (seen[j] == item) {
                        duplicate = true;
                        break;
                    }
                }
                if (duplicate) {
                    continue;
                }
                if (seen == null) {
                    seen = new Item[slots];
                }
                seen[seenCount++] = item;
                consumer.accept(stack);
            }
        });
    }
}
