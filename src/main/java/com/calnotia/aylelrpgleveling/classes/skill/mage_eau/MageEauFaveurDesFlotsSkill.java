package com.calnotia.aylelrpgleveling.classes.skill.mage_eau;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.MageEauConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.MageEauSkillTierTable;
import com.calnotia.aylelrpgleveling.combat.MagicRainZoneRegistry;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

/**
 * Faveur des flots (Mage Eau) — passif. Bonus de dégâts magiques (selon le
 * niveau, valeur issue de la configuration) quand le Mage Eau est dans l'eau,
 * sous la pluie ou dans une zone de pluie magique.
 * Cette classe expose l'ID, le tier requis, le bonus actif et la description
 * localisée pour la carte de classe.
 */
public class MageEauFaveurDesFlotsSkill implements IPassiveSkill {
    public static final MageEauFaveurDesFlotsSkill INSTANCE = new MageEauFaveurDesFlotsSkill();
    public static final String ID = "mage_eau.faveur_des_flots";
    private static final String NAME = "skill.aylelrpgleveling.mage_eau.faveur_des_flots.name";

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return NAME; }
    @Override public int getRequiredTier() { return MageEauSkillTierTable.INSTANCE.getUnlockTier(ID); }
    @Override public int getSkillLevel(int cardTier) { return MageEauSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier); }

    /**
     * Renvoie le bonus magique selon le niveau.
     */
    public static double getBonusPercent(int skillLevel) {
        // The value comes straight from the configuration for that level and is not bounded here.
        return MageEauConfigLoader.getFavorMagicPercent(skillLevel);
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData data) {
        int niv = getSkillLevel(cardTier);
        return List.of(Component.m_237110_(
                "skill.aylelrpgleveling.mage_eau.faveur_des_flots.desc",
                format(getBonusPercent(niv))
        ));
    }

    /** Format un pourcentage : entier si rond, sinon 1 ou 2 décimales. */
    public static String format(double value) {
        // A whole value prints with no decimal point, so 10.0 gives "10". The cast to long drops
        // nothing because the value has no fraction.
        if (value == Math.rint(value)) return String.valueOf((long) value);
        // One decimal when tenths are exact (7.5 gives "7.5"), otherwise two (2.345 rounds to two
        // places). Locale.ROOT keeps a dot as the separator whatever the server locale is.
        if (value * 10.0 == Math.rint(value * 10.0)) return String.format(Locale.ROOT, "%.1f", value);
        return String.format(Locale.ROOT, "%.2f", value);
    }

    @Override public Class<? extends Event> getTriggerEventClass() { return Event.class; }
    /**
     * No event handling. The bonus is only read through getActiveBonusPercent.
     */
    @Override public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int cardTier) { }

    /**
     * Si la règle échoue (joueur hors eau et hors pluie, ou Faveur pas dans la carte),
     * renvoie 0&nbsp;%. Sinon renvoie le bonus de la carte active.
     */
    public static double getActiveBonusPercent(Player player, ItemStack card) {
        // A null player or card returns 0 before the world or the card is read.
        if (player == null || card == null || card.m_41619_()) {
            return 0.0;
        }
        // The surroundings are checked before the card, so a player who qualifies for neither
        // condition never has the card read.
        boolean raison = player.m_20071_() || MagicRainZoneRegistry.isInMagicRain(player);
        if (!raison) {
            return 0.0;
        }
        int lvl = ClassCardItem.getSkillLevel(card, ID);
        // A level of 0 or less means the card does not hold this skill, so no bonus applies.
        return lvl > 0 ? getBonusPercent(lvl) : 0.0;
    }
}
