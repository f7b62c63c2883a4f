package com.calnotia.aylelrpgleveling.classes.api;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Skill passif : effet déclenché automatiquement via un event Forge.
 */
public interface IPassiveSkill extends IClassSkill {
    /**
     * Appelé quand l'event correspondant se déclenche.
     * @param event L'event Forge déclenché
     * @param player Le joueur serveur
     * @param data Les données RPG du joueur
     * @param skillLevel Niveau de skill équipé. L'implémentation peut l'ignorer si son skill n'a qu'un seul niveau.
     */
    void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int skillLevel);

    /** Classe de l'event Forge auquel ce skill réagit */
    Class<? extends Event> getTriggerEventClass();
}
