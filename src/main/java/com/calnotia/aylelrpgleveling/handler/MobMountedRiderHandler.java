package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.capability.mob.MobRPGDataProvider;

import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Quand un monstre MONTE une monture, son profil bascule vers une entrée virtuelle
 * de cavalier, en conservant son niveau et son rang :
 *  - Zombie montant une Chicken → chicken_jockey ;
 *  - Skeleton montant une AbstractHorse → skeleton_horseman ;
 *  - Skeleton montant un Spider → spider_jockey.
 *
 * Hors de ces cas (autre type de cavalier, autre monture, descente) : rien. Les
 * montures elles-mêmes ne sont jamais touchées.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling",
    bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MobMountedRiderHandler {

  @SubscribeEvent
  public static void onEntityMount(EntityMountEvent event) {
    if (event.getLevel().m_5776_()) return;

    // Seul le montage est traité.
    if (!event.isMounting()) return;

    // Only Monster riders are handled; the mount's own profile is never changed here.
    if (!(event.getEntityMounting() instanceof Monster rider)) return;

    String virtualProfileId = resolveVirtualProfile(rider, event);
    if (virtualProfileId == null) return;

    // Capability du cavalier : même niveau, rang conservé.
    int level = rider.getCapability(MobRPGDataProvider.MOB_RPG_DATA)
        .map(d -> d.getLevel()).orElse(1);
    // Without the capability, level falls back to 1 and rank to the aylelrpg_primal persistent
    // flag: 2 when set, otherwise 0.
    int rank = rider.getCapability(MobRPGDataProvider.MOB_RPG_DATA)
        .map(MobLevelOnSpawnHandler::rankOf)
        .orElse(rider.getPersistentData().m_128471_("aylelrpg_primal")
            ? 2 : 0);

    // Level and rank are carried over, so only the profile itself changes.
    MobLevelOnSpawnHandler.applyMobProfile(rider, virtualProfileId, level, rank);
  }

  /** Profil virtuel jockey selon (type du cavalier, type de la monture), sinon null. */
  private static String resolveVirtualProfile(Monster rider, EntityMountEvent event) {
    // A skeleton on any other mount returns null here and never reaches the zombie check.
    if (rider instanceof Skeleton) {
      if (event.getEntityBeingMounted() instanceof AbstractHorse) {
        return "aylelrpgleveling:skeleton_horseman";
      }
      if (event.getEntityBeingMounted() instanceof Spider) {
        return "aylelrpgleveling:spider_jockey";
      }
      return null;
    }
    if (rider instanceof Zombie
        && event.getEntityBeingMounted() instanceof Chicken) {
      return "aylelrpgleveling:chicken_jockey";
    }
    return null;
  }

}
