package com.calnotia.aylelrpgleveling.api;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Source d'objets d'un joueur fournie par un système moddé, exposée sous forme de slots.
 */
public interface IPlayerItemSource {

    /** Identifiant du fournisseur. */
    String getId();

    /** Libellé d'affichage de la source. */
    Component getLabel();

    /** Nombre de slots que la source expose. */
    int getSlotCount();

    /** La pile au slot donné. */
    ItemStack getItem(int slot);

    /**
     * Retire {@code count} unités du slot donné et retourne la pile retirée.
     */
    ItemStack removeItem(int slot, int count);

    /**
     * Écrit une pile dans le slot donné. Par défaut la source n'accepte aucune écriture.
     * Retourne vrai si l'écriture a réussi.
     */
    default boolean setItem(int slot, ItemStack stack) {
        // Sources are read-only unless overridden. Callers must check the result, because false
        // means the stack was not stored and is still theirs to place.
        return false;
    }

    /** Fabrique des sources d'un joueur. */
    @FunctionalInterface
    interface Lister {
        /**
         * Collecte les sources du joueur et les ajoute à {@code out}.
         */
        void collect(ServerPlayer player, List<IPlayerItemSource> out);
    }
}
