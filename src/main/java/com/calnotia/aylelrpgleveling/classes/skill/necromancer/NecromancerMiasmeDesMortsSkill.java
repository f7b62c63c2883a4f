/*
 * Runs a passive necromancer skill whose real work happens in a static death listener rather than
 * in the skill interface's event hook. When a living entity dies, the listener resolves the
 * killing player, either directly, through a projectile's owner, or through a companion's owner.
 * It reads the skill level from that player's equipped card and spawns at most one remains entity
 * per victim, of the kind configured for the victim's type. The tooltip reads its numbers from the
 * shared miasma settings, and those settings' per-level methods compute the mana figures.
 */
package com.calnotia.aylelrpgleveling.classes.skill.necromancer;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.NecromancerConfigLoader;
import com.calnotia.aylelrpgleveling.classes.skill.mage_eau.MageEauFaveurDesFlotsSkill;
import com.calnotia.aylelrpgleveling.classes.tier.NecromancerSkillTierTable;
import com.calnotia.aylelrpgleveling.entity.NecromancerRemainsEntity;
import com.calnotia.aylelrpgleveling.handler.MobKillGrantsPlayerXPHandler;
import com.calnotia.aylelrpgleveling.handler.NecromancerSoulHarvestHandler;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public class NecromancerMiasmeDesMortsSkill implements IPassiveSkill {
    public static final NecromancerMiasmeDesMortsSkill INSTANCE = new NecromancerMiasmeDesMortsSkill();
    public static final String ID = "necromancer.miasme_des_morts";

    private static final String NAME = "skill.aylelrpgleveling.necromancer.miasme_des_morts.name";

    // Victims that already left remains, so each death spawns at most one.
    private static final Set<net.minecraft.world.entity.LivingEntity> ALREADY_LEFT_REMAINS =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    private NecromancerMiasmeDesMortsSkill() {}

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return NAME; }

    @Override
    public int getRequiredTier() {
        return NecromancerSkillTierTable.INSTANCE.getUnlockTier(ID);
    }

    @Override
    public int getSkillLevel(int cardTier) {
        return NecromancerSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier);
    }

    /**
     * Lowest priority lets every other listener cancel the death first, and the cancel check below
     * then honours their decision.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;

        ServerPlayer necromancer = resolveKiller(event.getSource());
        // A player whose own death resolves back to himself gets no remains.
        if (necromancer == null || necromancer == victim) return;

        // Only victims for which the soul-harvest handler's hasRPGLevel returns true can leave
        // remains.
        if (!NecromancerSoulHarvestHandler.hasRPGLevel(victim)) return;

        var cap = necromancer.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).resolve();
        // Without the player data capability the lookup falls back to the constant stack, so the
        // card level read below decides alone whether anything happens.
        ItemStack card = cap.map(PlayerRPGData::getEquippedCardStack).orElse(ItemStack.f_41583_);
        int skillLevel = ClassCardItem.getSkillLevel(card, ID);
        // A level of zero or below ends the handler before the victim is recorded, so a later
        // death event for the same victim can still be handled.
        if (skillLevel <= 0) return;

        // Set.add returns false for a victim already recorded, so a repeated death event cannot
        // spawn a second remains; the weak keys let entries vanish once the entity is no longer
        // referenced.
        if (!ALREADY_LEFT_REMAINS.add(victim)) return;

        byte kind = NecromancerConfigLoader.getRemainsKind(victim.m_6095_());
        // Kind 2 picks one of the two remains kinds at random.
        if (kind == 2) {
            kind = victim.m_217043_().m_188499_() ? (byte) 1 : (byte) 0;
        }
        // Any kind other than 1 is passed as 0, so a configured value of 5 spawns kind 0.
        NecromancerRemainsEntity.spawn(necromancer, victim, kind == 1 ? (byte) 1 : (byte) 0, skillLevel);
    }

    @Nullable
    private static ServerPlayer resolveKiller(DamageSource source) {
        Entity author = source.m_7639_();
        if (author instanceof ServerPlayer sp) return sp;
        if (source.m_7640_() instanceof Projectile projectile) {
            if (projectile.m_19749_() instanceof ServerPlayer sp) return sp;
        }
        ServerPlayer ownerOfCompanion = MobKillGrantsPlayerXPHandler.findCompanionOwner(author);
        return ownerOfCompanion;
    }

    @Override
    public java.util.List<Component> getDescription(int cardTier, @Nullable PlayerRPGData data) {
        // Clamping to 1 lets the tooltip show real mana numbers even for a card tier whose table
        // level is 0.
        int level = Math.max(1, getSkillLevel(cardTier));
        NecromancerConfigLoader.MiasmeSettings s = NecromancerConfigLoader.getMiasme();
        return java.util.List.of(
            Component.m_237110_("skill.aylelrpgleveling.necromancer.miasme_des_morts.desc",
                    s.maxRemains, MageEauFaveurDesFlotsSkill.format(s.spawnCooldownTicks / 20.0)),
            Component.m_237110_("skill.aylelrpgleveling.necromancer.miasme_des_morts.corpse",
                    MageEauFaveurDesFlotsSkill.format(s.cloudDurationTicks / 20.0),
                    MageEauFaveurDesFlotsSkill.format(s.cloudManaPercentPerSecond(level)),
                    MageEauFaveurDesFlotsSkill.format(s.cloudRadius)),
            Component.m_237110_("skill.aylelrpgleveling.necromancer.miasme_des_morts.bones",
                    MageEauFaveurDesFlotsSkill.format(s.bonesTriggerRadius),
                    MageEauFaveurDesFlotsSkill.format(s.bonesManaPercent(level)),
                    MageEauFaveurDesFlotsSkill.format(s.bonesExplosionRadius))
        );
    }

    /**
     * The skill acts only through onLivingDeath, so the interface trigger is the base Event type
     * and onEvent does nothing.
     */
    @Override public Class<? extends Event> getTriggerEventClass() { return Event.class; }
    @Override public void onEvent(Event e, ServerPlayer p, PlayerRPGData d, int t) {}
}
