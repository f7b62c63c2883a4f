/*
 * Builds the tooltip for the whirlwind passive skill. The card tier becomes a skill level through
 * the Guerrier tier table, and that level is passed to MultiTargetAttackRules to get the number of
 * extra targets and the damage percent shown in the text. Since onEvent has an empty body, no
 * combat behaviour runs in this class.
 */
package com.calnotia.aylelrpgleveling.classes.skill.guerrier;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.tier.GuerrierSkillTierTable;
import com.calnotia.aylelrpgleveling.combat.MultiTargetAttackRules;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Coup tournoyant — {@code guerrier.coup_tournoyant}.
 *
 * <p>Le nombre de cibles supplémentaires et le pourcentage de dégâts
 * viennent de {@link MultiTargetAttackRules}.
 */
public class GuerrierCoupTournoyantSkill implements IPassiveSkill {

    public static final GuerrierCoupTournoyantSkill INSTANCE = new GuerrierCoupTournoyantSkill();
    public static final String ID = "guerrier.coup_tournoyant";
    private static final String NAME = "skill.aylelrpgleveling.guerrier.coup_tournoyant.name";

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return NAME; }
    @Override public int getRequiredTier() { return GuerrierSkillTierTable.INSTANCE.getUnlockTier(ID); }
    @Override public int getSkillLevel(int cardTier) { return GuerrierSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier); }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData data) {
        // The level from the tier table goes to both rules calls unchecked, so a level of zero is
        // passed through as it is.
        int level = getSkillLevel(cardTier);
        return List.of(Component.m_237110_(
                "skill.aylelrpgleveling.guerrier.coup_tournoyant.desc",
                MultiTargetAttackRules.getWhirlwindExtraTargets(level),
                formatPercent(MultiTargetAttackRules.getWhirlwindDamagePercent(level))));
    }

    /**
     * A whole value prints with no decimals, so 25.0 gives "25"; any other value prints with one
     * decimal, so 12.5 gives "12.5". String.format uses the default locale, so the decimal
     * separator may be a comma.
     */
    private static String formatPercent(double value) {
        return value == Math.rint(value)
                ? String.valueOf((long) value)
                : String.format("%.1f", value);
    }

    /**
     * Event.class with an empty onEvent means any event routed here is ignored.
     */
    @Override public Class<? extends Event> getTriggerEventClass() { return Event.class; }
    @Override public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int cardTier) {}
}
