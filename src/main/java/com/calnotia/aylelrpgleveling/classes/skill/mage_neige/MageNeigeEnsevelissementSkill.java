package com.calnotia.aylelrpgleveling.classes.skill.mage_neige;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.MageNeigeConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.MageNeigeSkillTierTable;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Passive descriptor for the {@code mage_neige.ensevelissement} skill.
 *
 * <p>This class is a pure {@link com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill} — it
 * holds no runtime state and contributes no event hooks.
 *
 * <p>Tier/level values come from {@link MageNeigeSkillTierTable}; description values come from
 * {@link MageNeigeConfigLoader}.
 */
public class MageNeigeEnsevelissementSkill implements IPassiveSkill {

    /**
     * Shared stateless instance.
     */
    public static final MageNeigeEnsevelissementSkill INSTANCE = new MageNeigeEnsevelissementSkill();

    public static final String ID = "mage_neige.ensevelissement";
    private static final String NAME = "skill.aylelrpgleveling.mage_neige.ensevelissement.name";

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return NAME; }

    @Override
    public int getRequiredTier() {
        return MageNeigeSkillTierTable.INSTANCE.getUnlockTier(ID);
    }

    @Override
    public int getSkillLevel(int cardTier) {
        return MageNeigeSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier);
    }

    /**
     * Dynamic description for the menu and card. Snow cap and slow are
     * tier-independent; the burial duration is resolved from the skill's computed level
     * ({@code skill.aylelrpgleveling.mage_neige.ensevelissement.desc}).
     */
    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData playerData) {
        int skillLevel = getSkillLevel(cardTier);
        // Argument order must match the translation placeholders. Max stacks is passed as a raw
        // int; the others go through format.
        return List.of(Component.m_237110_(
                "skill.aylelrpgleveling.mage_neige.ensevelissement.desc",
                format(MageNeigeConfigLoader.getSnowSlowPercentPerStack()),
                MageNeigeConfigLoader.getSnowMaxStacks(),
                format(MageNeigeConfigLoader.getBurialTicks(skillLevel) / 20.0),
                format(MageNeigeConfigLoader.getBurstBaseDamage()),
                format(MageNeigeConfigLoader.getBurstMagicRatioPercent())));
    }

    /** Renders a number compactly: integral values without a decimal part ("1"), fractions to 1dp. */
    static String format(double value) {
        // Exact equality with rint: 3.0 gives "3", 2.5 gives "2.5". %.1f rounds half up, so 2.25
        // gives "2.3". It uses the default locale, which may print a comma. NaN is never equal, so
        // it gives "NaN".
        return value == Math.rint(value)
                ? String.valueOf((long) value)
                : String.format("%.1f", value);
    }

    @Override public Class<? extends Event> getTriggerEventClass() { return Event.class; }
    @Override public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int cardTier) {}
}
