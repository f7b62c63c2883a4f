package com.calnotia.aylelrpgleveling.classes.skill.mage;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.MageConfigLoader;
import com.calnotia.aylelrpgleveling.classes.skill.mage_eau.MageEauFaveurDesFlotsSkill;
import com.calnotia.aylelrpgleveling.classes.tier.MageSkillTierTable;
import com.calnotia.aylelrpgleveling.entity.projectile.ArcaneEchoBoltEntity;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Mage skill — <b>Écho Arcanique</b> (passive).
 *
 * <p>Every {@code echo.hitsNeeded} counted <b>hits</b> launch an {@link ArcaneEchoBoltEntity}
 * from the mage's <b>free hand</b> toward the target. When it lands it deals arcane spell damage
 * and grants a Charges-Arcaniques charge via {@link MageChargesArcaniquesSkill#addCharges}.</p>
 *
 * <p>Hits caused by echo damage itself are never counted (see {@link #isEchoHitInProgress}).</p>
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public class MageEchoArcaniqueSkill implements IPassiveSkill {

    /**
     * Shared instance; per-player data lives in the static STATES map.
     */
    public static final MageEchoArcaniqueSkill INSTANCE = new MageEchoArcaniqueSkill();

    public static final String ID = "mage.echo_arcanique";
    private static final String NAME = "skill.aylelrpgleveling.mage.echo_arcanique.name";

    /** Damage element of the echo hit. */
    public static final String ECHO_ELEMENT = "arcane";

    /** Per-player echo state (server-side). */
    private static final class EchoState {
        /** Hits counted since the last echo orb was launched. */
        int hits;
        /** Tick of the last counted hit — only one hit per tick is counted. */
        int lastCountTick = Integer.MIN_VALUE;
    }

    /** Per-player echo state, keyed by UUID (cleared on logout + death). */
    private static final Map<UUID, EchoState> STATES = new HashMap<>();

    /** Set while echo damage is being dealt, so hits caused by it are not counted. */
    private static boolean echoHitInProgress;

    /**
     * @return whether echo damage is currently being dealt through {@link #dealEchoDamage}
     */
    public static boolean isEchoHitInProgress() {
        // A single global flag rather than a per-player one, set only for the duration of one
        // dealSpellDamage call.
        return echoHitInProgress;
    }

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return NAME; }
    @Override public int getRequiredTier() { return MageSkillTierTable.INSTANCE.getUnlockTier(ID); }
    @Override public int getSkillLevel(int cardTier) { return MageSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier); }

    /**
     * Counts a landed hit. Every {@code echo.hitsNeeded}-th hit launches an orb from the mage's
     * free hand; other hits only advance the counter.
     *
     * @param target the entity that received the counted hit — the echo orb flies toward it
     */
    public static void onHitLanded(ServerPlayer attacker, LivingEntity target) {
        // Hits caused by this skill's own echo damage never tick the counter.
        if (echoHitInProgress) return;
        // Targets that are null or fail m_6084_ are not counted.
        if (target == null || !target.m_6084_()) return;
        int skillLevel = skillLevelOf(attacker);
        if (skillLevel <= 0) return;
        // Count at most one hit per server tick.
        int now = attacker.f_8924_.m_129921_();
        // State is created on the first counted hit.
        EchoState st = STATES.computeIfAbsent(attacker.m_20148_(), u -> new EchoState());
        // Several hits in one tick, such as from an area attack, advance the counter once.
        if (st.lastCountTick == now) return;
        st.lastCountTick = now;
        st.hits++;
        // Example: with hitsNeeded 3, hits one and two return here and the third launches an orb.
        // A value of 1 or less launches on every counted hit.
        if (st.hits < MageConfigLoader.getEchoHitsNeeded()) return;
        // The counter resets before the orb spawns, so hits during its flight start the next
        // cycle.
        st.hits = 0;
        // The orb is a real projectile launched from the free hand.
        attacker.m_9236_().m_7967_(
                ArcaneEchoBoltEntity.launch(attacker, target, skillLevel, freeHand(attacker)));
    }

    /**
     * Origin of the echo orb: the mage's <b>free hand</b> — a torso-level point slightly ahead,
     * offset horizontally to the side opposite the main arm.
     */
    private static Vec3 freeHand(ServerPlayer caster) {
        // Converted to radians for the sin/cos below.
        float yaw = (float) Math.toRadians(caster.m_146908_());
        // The orb leaves from the side opposite the main arm: +1 along "left" when m_5737_ is
        // RIGHT.
        double freeSide = caster.m_5737_() == HumanoidArm.RIGHT ? 1.0 : -1.0;
        // At yaw 0, forward is (0, 0, 1) and left is (1, 0, 0).
        Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 left    = new Vec3( Math.cos(yaw), 0, Math.sin(yaw));
        // Example: a 1.8-tall player gets an origin about 1.12 up, 0.45 ahead and 0.38 to the free
        // side.
        return caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.62, 0)
                .m_82549_(forward.m_82490_(0.45))
                .m_82549_(left.m_82490_(0.38 * freeSide));
    }

    /**
     * Applies the echo's hit — called when the orb lands. Flagged {@link #echoHitInProgress} so
     * this skill's counter ignores the resulting damage, then grants one Charges-Arcaniques charge.
     *
     * @param orb the orb dealing the hit
     */
    public static void dealEchoDamage(ServerPlayer attacker, LivingEntity target, Entity orb, int skillLevel) {
        // Set before damage so any onHitLanded call triggered by this damage returns at once.
        echoHitInProgress = true;
        try {
            CalnotiaRPGAPI.dealSpellDamage(attacker, target, orb,
                    MageConfigLoader.getEchoBaseDamage(skillLevel),
                    MageConfigLoader.getEchoRatioPercent(skillLevel),
                    false, ECHO_ELEMENT);
        } finally {
            // The finally clears the flag even if damage throws. A flag stuck on would stop every
            // player's hits from counting.
            echoHitInProgress = false;
        }
        // Granted after the flag is cleared and outside the try, so a throwing damage call grants
        // no charge.
        MageChargesArcaniquesSkill.addCharges(attacker, 1);
    }

    /**
     * Same lookup as in MageChargesArcaniquesSkill, but for this skill's ID.
     */
    private static int skillLevelOf(ServerPlayer player) {
        PlayerRPGData data = player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).orElse(null);
        if (data == null) return 0;
        ItemStack card = data.getEquippedCardStack();
        if (card == null || card.m_41619_()) return 0;
        return ClassCardItem.getSkillLevel(card, ID);
    }

    /** Drop a player's echo counter on death. */
    @SubscribeEvent
    public static void onPlayerDeathClearHits(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The counter restarts from zero after respawn.
            STATES.remove(player.m_20148_());
        }
    }

    /** Drop a player's echo counter on disconnect so {@code STATES} does not keep one entry per player. */
    @SubscribeEvent
    public static void onPlayerLoggedOutForgetHits(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().m_20148_());
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData data) {
        // Locked tiers, with skill level 0, still show the level-1 values.
        int skillLevel = Math.max(1, getSkillLevel(cardTier));
        return List.of(
                Component.m_237110_("skill.aylelrpgleveling.mage.echo_arcanique.desc",
                        MageConfigLoader.getEchoHitsNeeded(),
                        MageEauFaveurDesFlotsSkill.format(MageConfigLoader.getEchoBaseDamage(skillLevel)),
                        MageEauFaveurDesFlotsSkill.format(MageConfigLoader.getEchoRatioPercent(skillLevel)))
        );
    }

    /**
     * Counting and launching go through onHitLanded and dealEchoDamage, not this hook.
     */
    @Override public Class<? extends Event> getTriggerEventClass() { return Event.class; }
    @Override public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int cardTier) {}
}
