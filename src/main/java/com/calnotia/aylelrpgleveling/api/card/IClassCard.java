package com.calnotia.aylelrpgleveling.api.card;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.classes.api.IClassSkill;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Interface pour les données-définitions d'une classe.
 *
 * Un {@link IClassCard} est la fiche descriptive d'une classe : son identifiant,
 * sa rareté, ses bonus de stats, sa description RP.
 */
public interface IClassCard {

    /** Identifiant unique de la carte. */
    String getCardId();

    /** Clé de traduction du nom de la classe. */
    String getTranslationKey();

    /** Rareté de la carte. */
    TooltipStyle.Rarity getRarity();

    /**
     * Bonus de stats majeures pour un niveau donné.
     */
    Map<MajorStatType, Integer> getStatBonuses(int classLevel);

    /**
     * Niveau de classe maximal pour le niveau donné.
     */
    int getMaxClassLevel(int classLevel);

    /**
     * Texte de rôleplay / lore de la classe. Chaîne vide par défaut.
     */
    default String getRpDescription() {
        // Cards without lore return an empty string rather than null.
        return "";
    }

    /**
     * Compétences de classe pour un palier donné. Liste vide par défaut.
     */
    default List<IClassSkill> getSkillsForTier(int classLevel) {
        // The default ignores classLevel, so a card that does not override this has no skills at
        // any tier.
        return java.util.Collections.emptyList();
    }

    /**
     * Indique si la carte porte le trait « faceless ».
     */
    default boolean hasFacelessTrait() {
        return false;
    }

    /**
     * Conversions de stats propres à la classe :
     * Map : stat majeure → (clé dérivée → bonus par point).
     */
    default Map<MajorStatType, Map<String, Double>> getClassStatConversions() {
        // An empty map means the class adds nothing on top of the global conversions.
        return java.util.Collections.emptyMap();
    }

    /**
     * Si vrai : les auto-attaques de la classe sont magiques.
     */
    default boolean hasMagicalAutoAttacks() {
        // Cards opt in by overriding; the default keeps auto-attacks non-magical.
        return false;
    }

    /**
     * Si vrai : classe obtenue uniquement via une récompense.
     */
    default boolean isRewardOnly() {
        // False by default, so a card that does not override this is not limited to rewards.
        return false;
    }
}
