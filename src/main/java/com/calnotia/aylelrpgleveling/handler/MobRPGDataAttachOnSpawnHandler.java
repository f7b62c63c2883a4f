package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.capability.mob.MobRPGDataProvider;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Attache la capability MobRPGData aux LivingEntity éligibles : mobs RPG
 * (cf. MobLevelOnSpawnHandler.isRpgScaledMob) et types porteurs de stats
 * enregistrés.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MobRPGDataAttachOnSpawnHandler {

  /**
   * The key under which the capability is attached; it is also used to detect an attachment that
   * already exists.
   */
  private static final ResourceLocation MOB_RPG_DATA_KEY =
      new ResourceLocation("aylelrpgleveling", "mob_rpg_data");

  /**
   * Types porteurs de stats enregistrés : ils reçoivent la capability même s'ils ne
   * sont pas des mobs RPG.
   */
  private static final Set<EntityType<?>> STAT_CARRIER_TYPES =
      Collections.newSetFromMap(new ConcurrentHashMap<>());

  /**
   * Enregistre un type comme porteur de capability. Idempotent (Set).
   *
   * retourne vrai si le type a été ajouté, faux s'il était déjà présent ou null.
   */
  public static boolean registerStatCarrierType(EntityType<?> type) {
    // The set is backed by a ConcurrentHashMap, which rejects null keys, so null is refused before
    // add.
    if (type == null) return false;
    return STAT_CARRIER_TYPES.add(type);
  }

  public static boolean isStatCarrierType(EntityType<?> type) {
    return type != null && STAT_CARRIER_TYPES.contains(type);
  }

  @SubscribeEvent
  public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
    if (!(event.getObject() instanceof LivingEntity livingEntity)) return;

    // Porteur de capability : type enregistré OU mob RPG.
    boolean eligible = STAT_CARRIER_TYPES.contains(livingEntity.m_6095_())
        || MobLevelOnSpawnHandler.isRpgScaledMob(livingEntity);
    if (!eligible) return;

    // Skips when the key is already present, so the entity keeps a single provider.
    if (event.getCapabilities().containsKey(MOB_RPG_DATA_KEY)) return;

    MobRPGDataProvider provider = new MobRPGDataProvider(livingEntity.m_6095_());
    event.addCapability(MOB_RPG_DATA_KEY, provider);
    // The provider is invalidated together with the entity's capabilities.
    event.addListener(provider::invalidate);
  }
}
