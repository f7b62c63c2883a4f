package com.calnotia.aylelrpgleveling.classes.skill.guerrier;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.GuerrierConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.GuerrierSkillTierTable;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Guerrier — <b>Peau de Fer</b> (passive skill).
 *
 * <p>Every time the player takes damage, a percentage of that hit is <b>absorbed</b> by spending
 * some of their remaining {@code currentEndurance} — up to what they currently have.</p>
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public class GuerrierPeauDeFerSkill implements IPassiveSkill {

    public static final GuerrierPeauDeFerSkill INSTANCE = new GuerrierPeauDeFerSkill();

    public static final String ID = "guerrier.peau_de_fer";

    private static final String NAME = "skill.aylelrpgleveling.guerrier.peau_de_fer.name";

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return NAME; }
    @Override public int getRequiredTier() { return GuerrierSkillTierTable.INSTANCE.getUnlockTier(ID); }
    @Override public int getSkillLevel(int cardTier) { return GuerrierSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier); }

    /** Percent of incoming damage absorbed at {@code skillLevel}. */
    public static double getAbsorbPercent(int skillLevel) {
        return GuerrierConfigLoader.getPeauDeFerAbsorbPercent(skillLevel);
    }

    /**
     * Runs at {@link EventPriority#HIGH}. Skips cancelled or non-positive hits and damage that
     * bypasses invulnerability, then drains {@code currentEndurance} (floored at 0) to absorb part
     * of the hit and lowers {@code event.setAmount()} by the absorbed amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingDamageEvent event) {
        // Only server players are handled, so the endurance change and the reduced damage happen
        // on the server alone.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A cancelled hit is neither reduced nor charged against endurance.
        if (event.isCanceled()) return;

        float amount = event.getAmount();
        // The negated comparison also rejects NaN, not just zero and negative amounts.
        if (!(amount > 0.0F)) return;
        // Sources with this tag keep their full damage and cost no endurance.
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;

        PlayerRPGData data = player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).orElse(null);
        if (data == null) return;

        int skillLevel = ClassCardItem.getSkillLevel(data.getEquippedCardStack(), ID);
        if (skillLevel <= 0) return;

        float endurance = data.getCurrentEndurance();
        // Returning early with no endurance leaves the hit untouched.
        if (!(endurance > 0.0F)) return;

        double epPerHp = GuerrierConfigLoader.getPeauDeFerEndurancePerHealth();
        // A ratio of zero or below, or NaN, would divide by zero or invert the cost at the
        // affordable-absorb step, so the skill does nothing instead.
        if (!(epPerHp > 0.0)) return;

        // Damage absorbed, in "health points to block", capped by what endurance can actually pay for.
        double dmgPercent = getAbsorbPercent(skillLevel);
        // Example: a 10 HP hit at 30% wants 3 HP absorbed; with 4 endurance and 2 endurance per HP
        // only 2 HP is affordable, so 2 HP is absorbed, endurance falls to 0 and the hit becomes
        // 8.
        double wantedAbsorb = amount * dmgPercent / 100.0;
        double maxAffordableAbsorb = endurance / epPerHp;
        double absorbHp = Math.min(wantedAbsorb, maxAffordableAbsorb);
        // A percent of zero or below absorbs nothing and spends no endurance.
        if (!(absorbHp > 0.0)) return;

        double enduranceSpent = absorbHp * epPerHp;
        // The zero floor covers rounding when the whole pool is spent.
        data.setCurrentEndurance((float) Math.max(0.0, endurance - enduranceSpent));
        // Final damage is clamped to a zero floor.
        event.setAmount((float) Math.max(0.0, amount - absorbHp));
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData data) {
        int skillLevel = getSkillLevel(cardTier);
        double dmgPercent = getAbsorbPercent(skillLevel);
        // The endurance-per-health ratio is one global value; only the percent depends on the
        // level.
        double epPerHp = GuerrierConfigLoader.getPeauDeFerEndurancePerHealth();
        return List.of(
                Component.m_237110_("skill.aylelrpgleveling.guerrier.peau_de_fer.desc",
                        format(dmgPercent), format(epPerHp))
        );
    }

    private static String format(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format("%.1f", v);
    }

    @Override public Class<? extends Event> getTriggerEventClass() { return Event.class; }
    @Override public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int cardTier) {
        // Nothing to do — see onLivingDamage above.
    }
}
