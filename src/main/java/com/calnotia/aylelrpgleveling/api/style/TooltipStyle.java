package com.calnotia.aylelrpgleveling.api.style;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * API stable de style pour les tooltips d'items du framework.
 *
 * Expose l'enum {@link Rarity} comme type stable pour les addons.
 *
 * Un addon peut :
 *   1. Implémenter {@link RarityStyledItem} sur ses items
 *   2. Utiliser {@link #buildTranslatedItemName} pour le nom traduit
 *   3. Utiliser {@link #addStandardTranslatedTooltip} pour la structure Rareté / RP / Effet
 *   4. Utiliser {@link #addRarityLabelGrayValueLine} pour les lignes de stats
 */
public class TooltipStyle {

    // ── Enum de rareté stable ──────────────────────────────────────────────

    /**
     * Enum de rareté stable pour les addons.
     *
     * Chaque niveau possède une clé de traduction ({@code tooltip.aylelrpgleveling.rarity.*})
     * utilisée pour l'affichage multilingue.
     */
    public enum Rarity {
        /**
         * These constants match MobRarity one for one, in the same order and with the same
         * colours. Only the key prefix differs ("tooltip." instead of "api."), so each enum needs
         * its own language entries.
         */
        BASIQUE      ("tooltip.aylelrpgleveling.rarity.basic",        ChatFormatting.GRAY),
        COMMUN       ("tooltip.aylelrpgleveling.rarity.common",       ChatFormatting.GREEN),
        COMMUN_RARE  ("tooltip.aylelrpgleveling.rarity.uncommon_rare", ChatFormatting.DARK_GREEN),
        RARE         ("tooltip.aylelrpgleveling.rarity.rare",         ChatFormatting.BLUE),
        LEGENDAIRE   ("tooltip.aylelrpgleveling.rarity.legendary",    ChatFormatting.DARK_PURPLE),
        MYTHIQUE     ("tooltip.aylelrpgleveling.rarity.mythic",       ChatFormatting.GOLD),
        DIVIN        ("tooltip.aylelrpgleveling.rarity.divine",       ChatFormatting.RED);

        private final String translationKey;
        private final ChatFormatting color;

        Rarity(String translationKey, ChatFormatting color) {
            this.translationKey = translationKey;
            this.color = color;
        }

        /** Clé de traduction de ce niveau de rareté — ex : {@code "tooltip.aylelrpgleveling.rarity.uncommon_rare"} */
        public String getTranslationKey() { return translationKey; }

        /** Nom traduit du niveau de rareté au moment de l'appel. */
        public Component getTranslatedName() { return Component.m_237115_(translationKey); }

        /** Couleur Minecraft associée à ce niveau de rareté. */
        public ChatFormatting getColor() { return color; }
    }

    // ── Interface dédiée aux addons ────────────────────────────────────────

    /**
     * À implémenter par toute classe d'item qui veut un style de rareté géré par le framework.
     *
     * <pre>{@code
     * public class MonItem extends Item implements RarityStyledItem {
     *     public Rarity getRarity() { return Rarity.LEGENDAIRE; }
     * }
     * }</pre>
     */
    public interface RarityStyledItem {
        Rarity getRarity();
    }

    // ── Méthodes utilitaires ───────────────────────────────────────────────

    /**
     * Retourne la couleur ARGB de la bordure de tooltip pour la rareté donnée.
     * Alignée sur les couleurs de {@code MobRarity}.
     */
    public static int getBorderColor(Rarity rarity) {
        // The switch has no default, so a new Rarity constant fails to compile until it gets a
        // case here. The values equal MobRarity.getBorderColor for the constant of the same name,
        // so keep both tables in step. The 0xFF top byte is the alpha of each ARGB value.
        return switch (rarity) {
            case BASIQUE     -> 0xFF9E9E9E;
            case COMMUN      -> 0xFF55FF55;
            case COMMUN_RARE -> 0xFF1B5E20;
            case RARE        -> 0xFF3F51B5;
            case LEGENDAIRE  -> 0xFF9C27B0;
            case MYTHIQUE    -> 0xFFFF9800;
            case DIVIN       -> 0xFFD32F2F;
        };
    }

    /**
     * Construit un nom d'item traduit, stylisé avec la couleur et le gras de la rareté.
     *
     * @param translationKey la clé de traduction du nom exact de l'item
     * @param rarity         le style de rareté de l'item
     * @return un {@link Component} traduit côté client, prêt à être utilisé comme premier élément du tooltip
     */
    public static Component buildTranslatedItemName(String translationKey, Rarity rarity) {
        // Colour and bold are applied together, so every item name carries both styles.
        return Component.m_237115_(translationKey)
                .m_130944_(new ChatFormatting[]{ rarity.getColor(), ChatFormatting.BOLD });
    }

    /**
     * Ajoute un tooltip standard et entièrement traduit au style Rareté / RP / Effet.
     * Toutes les chaînes fixes (labels) sont résolues via des clés de traduction.
     * Les {@link Component}s transmis sont conservés tels quels, seul leur style est modifié.
     *
     * Structure :
     * <pre>
     *   Rareté : [Rareté] (label traduit via tooltip.aylelrpgleveling.rarity_label)
     *   [ligne vide]
     *   [lignes RP — en italique gris]
     *   [ligne vide]
     *   Effet : (traduit via tooltip.aylelrpgleveling.effect_label)
     *   [ligne d'effet 1]
     *   [ligne d'effet 2]
     * </pre>
     *
     * @param tooltip     la liste de tooltips (ajoutée)
     * @param rarity      le style de rareté de l'item
     * @param rpLines     lignes de lore/description
     * @param effectLines lignes d'effet
     */
    public static void addStandardTranslatedTooltip(
            List<Component> tooltip,
            Rarity rarity,
            List<Component> rpLines,
            List<Component> effectLines) {
        // Ligne de rareté : "Rareté : [Rareté]" — label traduit via tooltip.aylelrpgleveling.rarity_label
        tooltip.add(
                Component.m_237115_("tooltip.aylelrpgleveling.rarity_label")
                        .m_7220_(rarity.getTranslatedName().m_6881_().m_130940_(rarity.getColor()))
        );

        // Lignes RP — en italique, couleur GRAY
        tooltip.add(Component.m_237119_());
        // Every RP line comes out gray italic, whatever colour it carried. If rpLines is empty,
        // the two blank separators still follow each other.
        for (Component rp : rpLines) {
            tooltip.add(rp.m_6881_().m_130944_(
                    new ChatFormatting[]{ ChatFormatting.GRAY, ChatFormatting.ITALIC }
            ));
        }

        // Section Effet
        tooltip.add(Component.m_237119_());
        // The Effect label is added even when effectLines is empty. A caller with no effects still
        // gets a header with nothing under it.
        tooltip.add(
                Component.m_237115_("tooltip.aylelrpgleveling.effect_label")
                        .m_130940_(rarity.getColor())
        );
        // Effect lines take plain gray, with no italic, which sets them apart from the RP lines
        // above.
        for (Component effect : effectLines) {
            tooltip.add(effect.m_6881_().m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * Ajoute une ligne de tooltip avec un label coloré selon la rareté et une valeur en GRAY.
     * Le label et la valeur sont conservés tels quels, seul leur style est modifié.
     *
     * @param tooltip  la liste de tooltips (ajoutée)
     * @param rarity   le style de rareté (contrôle la couleur du label)
     * @param label    le label de la ligne
     * @param value    la valeur affichée après le label
     */
    public static void addRarityLabelGrayValueLine(
            List<Component> tooltip,
            Rarity rarity,
            Component label,
            Component value) {
        // This produces one line: the label in the rarity colour, followed directly by the value
        // in gray. Any separator, such as " : ", must be part of the label. The tooltip list must
        // accept additions.
        tooltip.add(
                label.m_6881_().m_130940_(rarity.getColor())
                     .m_7220_(value.m_6881_().m_130940_(ChatFormatting.GRAY))
        );
    }
}
