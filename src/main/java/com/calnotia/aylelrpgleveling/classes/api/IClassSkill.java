package com.calnotia.aylelrpgleveling.classes.api;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/**
 * Shared base of active and passive skills. The default getSkillLevel returns 1 for every card
 * tier, so a single-level skill need not override it.
 */
public interface IClassSkill {
    /** Identifiant unique du skill */
    String getId();

    /** Clé de traduction du nom du skill */
    String getNameKey();

    /** Tier requis pour débloquer ce skill */
    int getRequiredTier();

    /**
     * Description du skill selon son niveau actuel, sous forme de lignes.
     * {@code data} peut etre {@code null} hors contexte joueur.
     */
    List<Component> getDescription(int skillLevel, @Nullable PlayerRPGData data);

    /**
     * Niveau de skill debloque par la carte du tier donne. Par defaut 1.
     * L'implementation peut ignorer le parametre si son skill n'a qu'un seul niveau.
     */
    default int getSkillLevel(int cardTier) { return 1; }
}
