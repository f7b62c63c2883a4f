package com.calnotia.aylelrpgleveling.api.card;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registre des cartes de classe disponibles.
 *
 * Un addon enregistre ses propres cartes avec une classe qui implémente IClassCard
 * et appelle ClassCardRegistry.register(card).
 *
 * Ordre d'affichage : ordre d'enregistrement (LinkedHashMap).
 */
public class ClassCardRegistry {

    /**
     * The insertion order of this map is the display order that getAll returns. A map without
     * ordering would lose that order.
     */
    private static final Map<String, IClassCard> REGISTRY = new LinkedHashMap<>();

    private ClassCardRegistry() {}

    /**
     * Enregistre une carte de classe.
     *
     * @param card l'implémentation de la carte (doit avoir un ID unique)
     * @throws IllegalArgumentException si un ID identique est déjà enregistré
     */
    public static synchronized void register(IClassCard card) {
        String id = card.getCardId();
        // A duplicate ID is rejected, not overwritten, so the first card registered under an ID
        // keeps it.
        if (REGISTRY.containsKey(id)) {
            throw new IllegalArgumentException(
                    "ClassCardRegistry : une carte avec l'id '" + id + "' est déjà enregistrée.");
        }
        REGISTRY.put(id, card);
    }

    /**
     * Retourne la carte associée à cet ID, ou {@code null} si inconnue.
     */
    public static IClassCard get(String cardId) {
        // An unknown ID, including one not registered yet, returns null.
        return REGISTRY.get(cardId);
    }

    /**
     * Retourne toutes les cartes enregistrées (ordre d'enregistrement).
     * La collection retournée est non modifiable.
     */
    public static Collection<IClassCard> getAll() {
        // This is a read-only view, not a snapshot. Cards registered later appear in it.
        return Collections.unmodifiableCollection(REGISTRY.values());
    }

    /**
     * Retourne {@code true} si une carte est enregistrée pour cet ID.
     */
    public static boolean isRegistered(String cardId) {
        return REGISTRY.containsKey(cardId);
    }
}
