package com.calnotia.aylelrpgleveling.classes.skill.mage_neige;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.MageNeigeConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.MageNeigeSkillTierTable;
import com.calnotia.aylelrpgleveling.combat.SnowBurialEffectManager;
import com.calnotia.aylelrpgleveling.cooldown.SkillCooldownManager;
import com.calnotia.aylelrpgleveling.entity.SnowPowderBurstEntity;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Peau de Neige (mage neige).
 *
 * <p><b>Trigger:</b> when the mage is hit by a living attacker and the skill is off cooldown,
 * a snow powder cloud ({@link SnowPowderBurstEntity}) envelops the mage. While the cloud lasts,
 * any hit from a living attacker:
 * <ul>
 *   <li>Sees its damage cut by {@code reductionPercent} (scaled by skill level —
 *       {@link MageNeigeConfigLoader#getPowderReductionPercent(int)}).</li>
 *   <li>Stacks {@code stacksPerAttacker} snow stacks on the attacker, once per attacker
 *       and per cloud.</li>
 * </ul>
 * Duration, reduction, stacks and cooldown: see {@link MageNeigeConfigLoader}.
 *
 * <p>This skill doesn't use the generic skill trigger: {@code getTriggerEventClass()} is generic
 * and the reaction relies on a dedicated {@code @SubscribeEvent} handler.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public class MageNeigePeauDeNeigeSkill implements IPassiveSkill {

    /**
     * Shared instance. The cloud state lives in the static map, not in the instance.
     */
    public static final MageNeigePeauDeNeigeSkill INSTANCE = new MageNeigePeauDeNeigeSkill();

    public static final String ID         = "mage_neige.peau_de_neige";
    private static final String NAME      = "skill.aylelrpgleveling.mage_neige.peau_de_neige.name";

    /** A player's current state: expiration (game time) and the reduction fixed when the cloud was created. */
    private static final class Powder {
        /**
         * Game time at which the cloud ends (exclusive).
         */
        final long until;
        /**
         * Fixed at creation, so a level change mid-cloud leaves the current reduction as it is.
         */
        final double reductionPercent;
        /** Attackers who have already received stacks for this cloud (applied once each). */
        final Set<LivingEntity> snowed = Collections.newSetFromMap(new WeakHashMap<>());

        Powder(long until, double reductionPercent) {
            this.until = until;
            this.reductionPercent = reductionPercent;
        }
    }

    /** Server-only (referenced solely under @SubscribeEvent handlers): active state per player. */
    private static final Map<ServerPlayer, Powder> POWDERS = new WeakHashMap<>();

    @Override public String getId()      { return ID; }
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
     * Reaction to every hit on the mage: if a cloud is active (or can be started), reduce
     * damage and stack the attacker (once).
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingDamageEvent event) {
        // At HIGH priority the reduction applies before normal and lower handlers see the amount.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Written as !(amount > 0) so NaN amounts are skipped as well.
        if (event.isCanceled() || !(event.getAmount() > 0)) return;
        // Damage types in this tag are ignored.
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;

        Entity source = event.getSource().m_7639_();
        if (!(source instanceof LivingEntity attacker)) return;
        // Self-inflicted damage neither starts a cloud nor receives the reduction.
        if (attacker == player) return;

        // Start a new cloud when none is active or the current one has expired.
        long now = player.m_9236_().m_46467_();
        Powder powder = POWDERS.get(player);
        // A cloud made at tick 1000 lasting 100 ticks covers ticks 1000 to 1099. A hit at 1100
        // tries to start a new one. Expired state stays in the map until it is replaced.
        if (powder == null || now >= powder.until) {
            powder = burst(player, now);
            if (powder == null) return; // skill absent or on cooldown
        }

        // Reduction: amount * (1 - pct/100), never below zero.
        event.setAmount((float) Math.max(0, event.getAmount() * (1.0 - powder.reductionPercent / 100.0)));

        // Stacks: once per (player, attacker) and per cloud.
        if (!powder.snowed.contains(attacker)) {
            // The attacker is marked even when no stacks are given. Each distinct attacker adds
            // one weakly held entry, which lives no longer than this cloud or the attacker.
            powder.snowed.add(attacker);
            int stacks = MageNeigeConfigLoader.getPowderStacksPerAttacker();
            // Zero or negative config turns stacking off without disabling the reduction.
            if (stacks > 0) SnowBurialEffectManager.addStacks(player, attacker, stacks);
        }
    }

    /**
     * Creates the state (if the skill is available and off cooldown — otherwise returns
     * {@code null}): visual entity, sounds, and cooldown started.
     */
    private static Powder burst(ServerPlayer player, long now) {
        int skillLevel = ClassCardItem.getSkillLevel(
                player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                        .map(PlayerRPGData::getEquippedCardStack)
                        .orElse(ItemStack.f_41583_),
                ID);
        if (skillLevel <= 0) {
            // Without the skill, stale state is dropped, so a later re-equip starts fresh.
            POWDERS.remove(player);
            return null;
        }
        // While on cooldown the expired state is kept and the hit passes unreduced.
        if (!SkillCooldownManager.isReady(player, ID)) return null;
        // The cooldown runs from cloud creation, overlapping the duration. With cooldown 400, the
        // next cloud can start at the earliest 400 ticks after this one.
        SkillCooldownManager.start(player, ID, MageNeigeConfigLoader.getPowderCooldownTicks());

        int duration = MageNeigeConfigLoader.getPowderDurationTicks();
        Powder powder = new Powder(now + duration, MageNeigeConfigLoader.getPowderReductionPercent(skillLevel));
        // With weak keys, a player's entry disappears once nothing else references that player
        // object.
        POWDERS.put(player, powder);

        SnowPowderBurstEntity.spawn(player, duration);

        // Sound feedback.
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                SoundEvents.f_144200_, SoundSource.PLAYERS, 1.0f, 1.2f);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                SoundEvents.f_12474_, SoundSource.PLAYERS, 0.6f, 1.4f);

        return powder;
    }

    /** Description: dynamic values for the menu and card. */
    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData playerData) {
        // Durations are shown in seconds, ticks / 20; for example 60 ticks gives "3".
        int skillLevel = getSkillLevel(cardTier);
        return List.of(Component.m_237110_(
                "skill.aylelrpgleveling.mage_neige.peau_de_neige.desc",
                MageNeigeEnsevelissementSkill.format(MageNeigeConfigLoader.getPowderDurationTicks() / 20.0),
                MageNeigeEnsevelissementSkill.format(MageNeigeConfigLoader.getPowderReductionPercent(skillLevel)),
                MageNeigeConfigLoader.getPowderStacksPerAttacker(),
                MageNeigeEnsevelissementSkill.format(MageNeigeConfigLoader.getPowderCooldownTicks() / 20.0)));
    }

    // ── Trigger (no-op: the skill relies on its event handlers directly) ────

    @Override public Class<? extends Event> getTriggerEventClass() { return Event.class; }
    @Override public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int cardTier) {}
}
