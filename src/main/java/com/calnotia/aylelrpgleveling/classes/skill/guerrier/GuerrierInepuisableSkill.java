package com.calnotia.aylelrpgleveling.classes.skill.guerrier;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.GuerrierConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.GuerrierSkillTierTable;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

/**
 * Guerrier — <b>Inépuisable</b> (passive).
 *
 * <p>Grants bonus damage while the player is exhausted (see
 * {@link GuerrierConfigLoader#getInepuisableExhaustedDamagePercent}).</p>
 *
 * <p>There is no reactive trigger event — this class only supplies identity, the description and
 * the {@link IPassiveSkill} plumbing; the bonus itself is applied outside this class.</p>
 */
public class GuerrierInepuisableSkill implements IPassiveSkill {

    /**
     * Shared stateless instance; the class holds no per-player data.
     */
    public static final GuerrierInepuisableSkill INSTANCE = new GuerrierInepuisableSkill();
    public static final String ID = "guerrier.inepuisable";
    private static final String NAME = "skill.aylelrpgleveling.guerrier.inepuisable.name";

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return NAME; }
    @Override public int getRequiredTier() { return GuerrierSkillTierTable.INSTANCE.getUnlockTier(ID); }
    @Override public int getSkillLevel(int cardTier) { return GuerrierSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier); }

    /** Current level of this skill on the given equipped card (0 when there is no card). */
    public static int getLevel(ItemStack equippedCard) {
        // A null or m_41619_ card yields level 0 before the card itself is queried.
        if (equippedCard == null || equippedCard.m_41619_()) return 0;
        return ClassCardItem.getSkillLevel(equippedCard, ID);
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData data) {
        // Values follow the level that cardTier would give, not the card the player has equipped.
        double dmgPercent = GuerrierConfigLoader.getInepuisableExhaustedDamagePercent(getSkillLevel(cardTier));
        return List.of(
                Component.m_237110_("skill.aylelrpgleveling.guerrier.inepuisable.desc", format(dmgPercent))
        );
    }

    private static String format(double v) {
        // Whole numbers print without decimals (15.0 gives "15", 12.5 gives "12.5"). String.format
        // follows the default locale, so the separator may be a comma.
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format("%.1f", v);
    }

    /**
     * With the base Event class and an empty onEvent, any dispatch through this hook has no
     * effect.
     */
    @Override public Class<? extends Event> getTriggerEventClass() { return Event.class; }
    @Override public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int cardTier) {
        // Nothing to do here — the bonus is not applied through this hook. See class Javadoc.
    }
}
