package com.calnotia.aylelrpgleveling.handler;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Periodic tick handler for iron and snow golems carrying an
 * {@code aylelrpg_aggro_uuid} mark.
 *
 * <p>Every 200 ticks: once {@code aylelrpg_aggro_expire} has passed, the
 * mark is removed and a player target is cleared. Otherwise, a golem
 * without a target is set on the marked player if that player is online,
 * alive and within {@link #SCAN_RADIUS} blocks; a missing or dead player,
 * or an invalid UUID, removes the mark.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GolemAggroTickHandler {

    private static final double SCAN_RADIUS = 64.0;

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;

        // Only iron and snow golems use the aggro mark.
        if (!(event.getEntity() instanceof IronGolem) && !(event.getEntity() instanceof SnowGolem)) return;
        Mob golem = (Mob) event.getEntity();

        // Only check every 200 ticks (10s) to limit overhead.
        if (golem.f_19797_ % 200 != 0) return;

        CompoundTag nbt = golem.getPersistentData();
        // Golems without the mark stop here.
        if (!nbt.m_128441_("aylelrpg_aggro_uuid")) return;

        long currentTick = golem.m_9236_().m_46467_();
        long expireTick = nbt.m_128454_("aylelrpg_aggro_expire");

        // Expiry is checked first, so an expired mark is cleared even while the golem is busy.
        // Only a player target is dropped.
        if (currentTick >= expireTick) {
            nbt.m_128473_("aylelrpg_aggro_uuid");
            nbt.m_128473_("aylelrpg_aggro_expire");
            if (golem.m_5448_() instanceof ServerPlayer) {
                golem.m_6710_(null);
            }
            return;
        }

        // Leave a golem that already has a target alone.
        if (golem.m_5448_() != null) return;

        String uuidStr = nbt.m_128461_("aylelrpg_aggro_uuid");
        try {
            UUID thiefUuid = UUID.fromString(uuidStr);
            // This return leaves the mark in place for the next check.
            if (!(golem.m_9236_() instanceof ServerLevel)) return;

            ServerPlayer thief = ((ServerLevel) golem.m_9236_()).m_7654_()
                    .m_6846_().m_11259_(thiefUuid);
            // A player who is offline or dead loses the mark before it expires, and logging back
            // in doesn't restore it.
            if (thief == null || !thief.m_6084_()) {
                nbt.m_128473_("aylelrpg_aggro_uuid");
                nbt.m_128473_("aylelrpg_aggro_expire");
                return;
            }

            // 64 * 64 = 4096. A player out of range keeps the mark and is checked again 200 ticks
            // later.
            if (golem.m_20280_(thief) <= SCAN_RADIUS * SCAN_RADIUS) {
                golem.m_6710_(thief);
            }
        } catch (IllegalArgumentException ignored) {
            // A malformed UUID string drops the mark for good.
            nbt.m_128473_("aylelrpg_aggro_uuid");
            nbt.m_128473_("aylelrpg_aggro_expire");
        }
    }
}
