package com.calnotia.aylelrpgleveling.classes.skill.paladin;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.PaladinConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.PaladinSkillTierTable;
import com.calnotia.aylelrpgleveling.handler.PlayerFoodHealingScalingHandler;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

/**
 * Compétence passive du Paladin : <b>Bénédiction de Lumière</b>.
 *
 * <p>L’effet est une régénération de vie d’un pourcentage de
 * {@code maxHealth} qui dépend du niveau de compétence, lu depuis
 * {@link PaladinConfigLoader}. La régénération est appliquée par
 * {@link #applyRegen} via
 * {@link PlayerFoodHealingScalingHandler#healExact}.</p>
 */
public class PaladinBenedictionLumiereSkill implements IPassiveSkill {

    public static final PaladinBenedictionLumiereSkill INSTANCE = new PaladinBenedictionLumiereSkill();

    public static final String ID = "paladin.benediction_lumiere";
    private static final String NAME = "skill.aylelrpgleveling.paladin.benediction_lumiere.name";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getNameKey() {
        return NAME;
    }

    @Override
    public int getRequiredTier() {
        // Palier de déblocage lu depuis PaladinSkillTierTable.
        return PaladinSkillTierTable.INSTANCE.getUnlockTier(ID);
    }

    @Override
    public int getSkillLevel(int cardTier) {
        return PaladinSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier);
    }

    // ─── Valeurs lues depuis PaladinConfigLoader ───

    /**
     * Pourcentage de {@code maxHealth} régénéré pour le niveau de
     * compétence donné, lu depuis la config.
     */
    public static double getRegenPercent(int skillLevel) {
        return PaladinConfigLoader.getBenedictionRegenPercent(skillLevel);
    }

    /**
     * Régénération instantanée d’un pourcentage de {@code maxHealth}
     * selon le niveau de compétence de la carte équipée. Sans effet si le
     * joueur est mort, déjà à fond, sans niveau de compétence ou si le
     * pourcentage n’est pas positif.
     */
    public static void applyRegen(ServerPlayer player, ItemStack equippedCard) {
        // Dead players are never healed.
        if (!player.m_6084_()) return;
        // At full health this returns before the card or the config is read.
        if (player.m_21223_() >= player.m_21233_()) return; // déjà à fond

        int skillLevel = ClassCardItem.getSkillLevel(equippedCard, ID);
        // A card that lacks this skill yields level 0 or less, and nothing is healed.
        if (skillLevel <= 0) return;

        double percent = getRegenPercent(skillLevel);
        // The test is written negated so that NaN is rejected too, which "percent <= 0" would let
        // through.
        if (!(percent > 0.0)) return; // désactivé via la config

        // The heal scales with max health: 20 max health at 12.5 percent heals 2.5.
        float healAmount = (float) (player.m_21233_() * percent / 100.0);
        PlayerFoodHealingScalingHandler.healExact(player, healAmount);
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData data) {
        // The percent shown follows the skill level of the given card tier, not the equipped card.
        String percent = format(getRegenPercent(getSkillLevel(cardTier)));
        return List.of(Component.m_237110_("skill.aylelrpgleveling.paladin.benediction_lumiere.desc", percent));
    }

    /** {@code 12.0 → "12"}, {@code 2.5 → "2.5"}, {@code 1.004 → "1.00"}. */
    static String format(double value) {
        // Whole values drop their decimals, values with one decimal keep one, and all others are
        // rounded to two. Locale.ROOT keeps the dot as separator whatever the server locale.
        if (value == Math.rint(value)) return String.valueOf((long) value);
        if (value * 10 == Math.rint(value * 10)) return String.format(Locale.ROOT, "%.1f", value);
        return String.format(Locale.ROOT, "%.2f", value);
    }

    // ─── IPassiveSkill : aucun déclencheur propre ───────────────────────────
    @Override
    public Class<? extends Event> getTriggerEventClass() {
        return Event.class;
    }

    @Override
    public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int cardTier) {
        // no-op — la régénération passe par applyRegen.
    }
}
