package com.calnotia.aylelrpgleveling.compat.spells;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Lecture OPTIONNELLE de l'état "invisible / effacé" posé par le mod spells.
 * Réflexion uniquement : si aylelrpgspells est absent, les méthodes renvoient
 * false / 0.
 */
public final class SpellsStealthCompat {

    private static final String MANAGER_CLASS = "com.calnotia.aylelrpgspells.handler.InvisibilityStateManager";
    private static Method isInvisibleMethod = null;
    private static Method regenFactorMethod = null;
    private static boolean resolved = false;
    private static boolean available = false;

    private SpellsStealthCompat() {
    }

    /** Vrai si le joueur est "invisible/effacé" côté mod spells. */
    public static boolean isStealthed(ServerPlayer player) {
        if (player == null) return false;
        if (!resolve()) return false;
        try {
            // Any failure reads as not stealthed, including a null result or an exception thrown
            // inside the spells mod.
            return (Boolean) isInvisibleMethod.invoke(null, player.m_20148_());
        } catch (Throwable t) {
            return false;
        }
    }

    /** Facteur de régénération d'endurance effacé (0..1), 0 si inconnu. */
    public static double getStealthEnduranceRegenFactor(ServerPlayer player) {
        if (player == null) return 0.0;
        if (!resolve() || regenFactorMethod == null) return 0.0;
        try {
            // The value is clamped to 0..1, so 1.5 gives 1.0 and -0.2 gives 0.0.
            return Math.max(0.0, Math.min(1.0, ((Number) regenFactorMethod.invoke(null, player.m_20148_())).doubleValue()));
        } catch (Throwable t) {
            return 0.0;
        }
    }

    private static boolean resolve() {
        if (resolved) return available;
        // resolved is set before the lookup, so a failed Class.forName is never retried and the
        // first result holds for every later call.
        resolved = true;
        try {
            Class<?> manager = Class.forName(MANAGER_CLASS);
            isInvisibleMethod = manager.getMethod("isInvisible", UUID.class);
            try {
                // This method is optional: without it the mod still counts as available, and the
                // regen factor reads 0.
                regenFactorMethod = manager.getMethod("getStealthEnduranceRegenFactor", UUID.class);
            } catch (Throwable tooOld) {
                // Version antérieure du mod spells sans le facteur.
                regenFactorMethod = null;
            }
            available = true;
        } catch (Throwable t) {
            available = false;
        }
        return available;
    }
}
