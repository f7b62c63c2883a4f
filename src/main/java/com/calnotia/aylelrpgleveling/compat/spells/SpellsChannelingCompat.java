package com.calnotia.aylelrpgleveling.compat.spells;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Acces optionnel a l'etat de canalisation d'CalnotiaRPGSpells. Resolu par
 * reflexion pour ne pas dependre directement des classes de ce mod.
 */
public final class SpellsChannelingCompat {

    private static final String MANAGER_CLASS = "com.calnotia.aylelrpgspells.handler.ChanneledSpellManager";

    private static Method isChannelingMethod = null;
    /**
     * resolved is set before the lookup, so a missing class or method is searched for only once.
     * After that, isChanneling always returns false.
     */
    private static boolean resolved = false;
    private static boolean available = false;

    private SpellsChannelingCompat() {
        // Utilitaire statique.
    }

    /** Vrai si le joueur est en train de canaliser un sort. */
    public static boolean isChanneling(ServerPlayer player) {
        if (player == null || !resolve()) {
            return false;
        }
        try {
            // Called statically with the value of m_20148_ as the UUID argument. Any invocation
            // error counts as not channeling.
            return (boolean) isChannelingMethod.invoke(null, player.m_20148_());
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean resolve() {
        if (resolved) {
            return available;
        }
        resolved = true;
        try {
            Class<?> manager = Class.forName(MANAGER_CLASS);
            isChannelingMethod = manager.getMethod("isChanneling", UUID.class);
            available = true;
        } catch (Throwable ignored) {
            available = false;
        }
        return available;
    }
}
