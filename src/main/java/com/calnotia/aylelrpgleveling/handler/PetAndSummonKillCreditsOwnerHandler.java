/*
 * Gives a player the kill when a pet or summon they own kills something. On the server, when a
 * victim's kill credit belongs to a non-player entity, the handler asks
 * MobKillGrantsPlayerXPHandler.findCompanionOwner for that entity's owning player. The owner then
 * gets the kill attributed to them, and their killed-entity statistic is raised once. A weak
 * victim set, checked through ClassKillCountOnDeathHandler.markOnce, stops the same victim from
 * being credited twice.
 */
package com.calnotia.aylelrpgleveling.handler;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class PetAndSummonKillCreditsOwnerHandler {

    /**
     * Victims already credited. The set is weakly keyed, so dead entities leave it once they are
     * garbage collected.
     */
    private static final Set<LivingEntity> ALREADY_CREDITED = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * LOWEST priority runs this after other death listeners, including ones that may cancel or
     * change the event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeathCreditOwner(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;

        LivingEntity killCredit = victim.m_21232_();
        // Kills credited directly to a player are skipped here; only a non-player killer can lead
        // to an owner.
        if (killCredit == null || killCredit instanceof Player) return;

        ServerPlayer owner = MobKillGrantsPlayerXPHandler.findCompanionOwner(killCredit);
        // Skips the case where the owner itself is the victim.
        if (owner == null || owner == victim) return;

        // If markOnce reports this victim as already handled, processing stops, so repeated death
        // events give no extra credit.
        if (!ClassKillCountOnDeathHandler.markOnce(ALREADY_CREDITED, victim)) return;

        Stat<EntityType<?>> killedStat = Stats.f_12986_.m_12902_(victim.m_6095_());
        // Reads the stat before the kill is attributed, so the code can tell whether attribution
        // already raised it.
        int before = owner.m_8951_().m_13015_(killedStat);

        owner.m_5993_(victim, 0, event.getSource());

        // Incrémente la statistique si l'attribution du kill ne l'a pas déjà fait
        if (owner.m_8951_().m_13015_(killedStat) == before) {
            owner.m_36246_(killedStat);
        }
    }
}
