/*
 * Lets hostile mobs overlook a player whose equipped class card grants PasDeLOmbreSkill. When such
 * a mob tries to switch its target to that player, the switch is cancelled if the player is
 * outside the configured range, if the mob is still on its retry cooldown, or if a percentage roll
 * fails. Hurting a hostile mob records the attacker in alertedMobs and makes that player the mob's
 * target, so later target changes toward the same player skip the stealth checks. Both maps are
 * keyed by mob UUID, shared by all the static handlers, and cleared for a mob when it dies.
 */
package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.api.card.ClassCardRegistry;
import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.config.DiscretionConfigLoader;
import com.calnotia.aylelrpgleveling.classes.skill.assassin.PasDeLOmbreSkill;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public class MobStealthTargetHandler {

    /**
     * Maps a mob UUID to the game time before which that mob may not roll detection again. A
     * failed roll stores the current game time plus the cooldown in ticks.
     */
    private static final Map<UUID, Long> mobDetectionCooldowns = new ConcurrentHashMap<>();
    /**
     * Maps a mob UUID to the UUID of the skilled player who last hurt it. Each mob keeps one
     * alerter, and a later hit overwrites it.
     */
    private static final Map<UUID, UUID> alertedMobs = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onPlayerDamageMob(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (mob.m_9236_().m_5776_()) return;
        DamageSource source = event.getSource();
        if (!(source.m_7639_() instanceof ServerPlayer player)) return;
        boolean isHostile = mob.m_6095_().m_20674_() == MobCategory.MONSTER
                || mob instanceof Enemy;
        if (!isHostile) return;
        int discretionLevel = getActiveDiscretionLevel(player);
        if (discretionLevel <= 0) return;
        // The alerter is recorded before m_6710_ is called. If that call raises a change-target
        // event, onMobChangeTarget then finds this player already recorded and returns without
        // cancelling.
        alertedMobs.put(mob.m_20148_(), player.m_20148_());
        mob.m_6710_(player);
    }

    @SubscribeEvent
    public static void onMobChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (mob.m_9236_().m_5776_()) return;
        UUID mobId = mob.m_20148_();
        LivingEntity newTarget = event.getNewTarget();
        // A non-player target, or no target, ends the alert, so the mob has to be hurt again
        // before it can lock onto a stealthy player.
        if (!(newTarget instanceof ServerPlayer player)) {
            alertedMobs.remove(mobId);
            return;
        }
        UUID alerter = alertedMobs.get(mobId);
        if (alerter != null && alerter.equals(player.m_20148_())) return;
        // An alert recorded for a different player is dropped, and this player goes through the
        // full stealth checks.
        if (alerter != null) alertedMobs.remove(mobId);
        boolean isHostile = mob.m_6095_().m_20674_() == MobCategory.MONSTER
                || mob instanceof Enemy;
        if (!isHostile) return;
        if (!player.m_6047_()) return;
        int discretionLevel = getActiveDiscretionLevel(player);
        if (discretionLevel <= 0) return;
        double range = DiscretionConfigLoader.getRangeBlocks(discretionLevel);
        // The value is compared with the range squared. With an 8-block range the limit is 64.
        // Cancelling here does not start a cooldown.
        if (mob.m_20280_(player) > range * range) {
            event.setCanceled(true);
            return;
        }
        long gameTime = mob.m_9236_().m_46467_();
        Long wakeTick = mobDetectionCooldowns.get(mobId);
        if (wakeTick != null && wakeTick > gameTime) {
            event.setCanceled(true);
            return;
        }
        double chance = DiscretionConfigLoader.getDetectionChance(discretionLevel);
        if (mob.m_9236_().m_46462_()) chance *= DiscretionConfigLoader.getNightMultiplier();
        // The roll is scaled by 100 so it matches chance as a percentage. For example, chance 20
        // with a night multiplier of 1.5 becomes 30, so rolls below 30 let the mob acquire the
        // target.
        double roll = mob.m_217043_().m_188500_() * 100.0;
        if (roll < chance) {
            mobDetectionCooldowns.remove(mobId);
        } else {
            // Seconds are converted to ticks at 20 per second. With 3 seconds, every target
            // attempt by this mob during the next 60 ticks is cancelled without a roll.
            int cooldownTicks = DiscretionConfigLoader.getCooldownSeconds() * 20;
            mobDetectionCooldowns.put(mobId, gameTime + cooldownTicks);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onMobDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) return;
        UUID id = mob.m_20148_();
        alertedMobs.remove(id);
        mobDetectionCooldowns.remove(id);
    }

    /**
     * Returns the PasDeLOmbreSkill level for the equipped card's tier. It returns 0 when the
     * capability is absent, no card is equipped, the item is not a ClassCardItem, the card id is
     * not registered, or that tier's skills lack the skill. Callers treat 0 or less as no stealth.
     */
    private static int getActiveDiscretionLevel(ServerPlayer player) {
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).map(data -> {
            ItemStack equipped = data.getEquippedCardStack();
            if (equipped.m_41619_()) return 0;
            Item equippedItem = equipped.m_41720_();
            if (equippedItem instanceof ClassCardItem cardItem) {
                IClassCard card = ClassCardRegistry.get(cardItem.getCardId());
                if (card == null) return 0;
                int tier = ClassCardItem.getCardLevel(equipped);
                boolean hasSkill = card.getSkillsForTier(tier).stream()
                        .anyMatch(s -> s.getId().equals(PasDeLOmbreSkill.INSTANCE.getId()));
                if (!hasSkill) return 0;
                return PasDeLOmbreSkill.INSTANCE.getSkillLevel(tier);
            }
            return 0;
        }).orElse(0);
    }
}
