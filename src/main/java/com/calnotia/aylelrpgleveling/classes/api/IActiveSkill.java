package com.calnotia.aylelrpgleveling.classes.api;

import net.minecraft.server.level.ServerPlayer;

/**
 * Skill actif : lancé par le joueur.
 */
public interface IActiveSkill extends IClassSkill {
    /** Coût en mana */
    int getManaCost();

    /** Durée du cast en ticks avant que l'effet se déclenche */
    int getCastDurationTicks();

    /** Nombre d'instances simultanées autorisées selon le niveau de skill. */
    int getMaxActiveInstances(int skillLevel);

    /** Exécute l'effet du skill côté serveur, après le cast */
    void onCastComplete(ServerPlayer player);

    /** Cooldown en ticks (20 ticks = 1 seconde) */
    int getCooldownTicks();
}
