package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.capability.mob.MobRPGData;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGDataProvider;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Server-side handler that swaps vanilla mob attack intervals for ones derived from RPG attack
 * speed. A missing countdown field, capability, goal or positive base leaves vanilla behaviour in
 * place.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MobAttackCadenceHandler {
  /** Base authored : attaques corps a corps / s. */
  public static final String MELEE_SPEED_BASE_KEY = "attack_speed_base";
  /** Base authored : attaques a distance / s. */
  public static final String RANGED_SPEED_BASE_KEY = "ranged_attack_speed_base";
  /** Temps de charge d'un tir d'arc vanilla a pleine puissance. */
  public static final int BOW_DRAW_TICKS = 20;

  /** Compte a rebours de MeleeAttackGoal avant la prochaine attaque au corps a corps. */
  private static final Field MELEE_TICKS_UNTIL_NEXT_ATTACK =
      findMeleeCooldownField();

  private MobAttackCadenceHandler() {}

  /**
   * Looked up once when the class loads. On failure it logs and returns null, which makes
   * onMobMeleeHit a no-op, so only melee cadence falls back to vanilla.
   */
  private static Field findMeleeCooldownField() {
    try {
      return ObfuscationReflectionHelper.findField(
          MeleeAttackGoal.class, "f_25548_");
    } catch (Exception e) {
      LogUtils.getLogger().error(
          "Calnotia RPG Leveling : compte a rebours de MeleeAttackGoal introuvable, "
              + "la vitesse d'attaque des monstres au corps a corps reste vanilla.", e);
      return null;
    }
  }

  /**
   * Apres une attaque au corps a corps d'un mob, remplace le compte a rebours de sa
   * MeleeAttackGoal par l'intervalle deduit de sa vitesse d'attaque.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
  public static void onMobMeleeHit(LivingAttackEvent event) {
    // Lowest priority with canceled events included, so this runs after other listeners and still
    // sets the countdown when the attack was canceled.
    if (MELEE_TICKS_UNTIL_NEXT_ATTACK == null) return;
    DamageSource source = event.getSource();
    if (!(source.m_7640_() instanceof Mob mob)) return;
    if (source.m_7639_() != mob) return;  // melee direct uniquement
    if (mob.m_9236_().m_5776_()) return;

    MeleeAttackGoal goal = findGoal(mob, MeleeAttackGoal.class);
    if (goal == null) return;

    // Zero or less means no data or no positive base, so the goal's own countdown is kept.
    int ticks = intervalTicks(mob, false);
    if (ticks <= 0) return;

    try {
      MELEE_TICKS_UNTIL_NEXT_ATTACK.setInt(goal, ticks);
    } catch (IllegalAccessException ignored) {
    }
  }

  /**
   * A chaque fleche tiree par un mob, regle l'intervalle minimal entre deux tirs de
   * son RangedBowAttackGoal d'apres sa vitesse d'attaque, temps de charge de l'arc
   * deduit.
   */
  @SubscribeEvent
  public static void onMobArrowFired(EntityJoinLevelEvent event) {
    if (event.getLevel().m_5776_()) return;
    if (!(event.getEntity() instanceof AbstractArrow arrow)) return;
    if (!(arrow.m_19749_() instanceof Mob mob)) return;

    RangedBowAttackGoal<?> goal = findGoal(mob, RangedBowAttackGoal.class);
    if (goal == null) return;

    int ticks = intervalTicks(mob, true);
    if (ticks <= 0) return;

    // Passes the time left after a full bow draw, so draw plus wait adds up to the interval.
    // Example: 30 ticks gives 10, and 20 or fewer gives 0, which leaves only the draw time.
    goal.m_25797_(Math.max(0, ticks - BOW_DRAW_TICKS));
  }

  /**
   * Compte de ticks entre deux attaques pour cette entite : base du type
   * (melee/distance) rescalee par le multiplicateur runtime
   * ({@code attack_speed}). Sans donnees ou avec une base non positive : 0
   * (comportement vanilla inchange).
   */
  public static int intervalTicks(Mob mob, boolean ranged) {
    MobRPGData data = mob.getCapability(MobRPGDataProvider.MOB_RPG_DATA).resolve().orElse(null);
    if (data == null) return 0;
    // Types porteurs enregistres : base fixe par type ; sinon base lue dans les stats du mob.
    double base = MobRPGDataAttachOnSpawnHandler.isStatCarrierType(mob.m_6095_())
        ? com.calnotia.aylelrpgleveling.combat.AutoAttackRules.baseSpeedForPetType(
            mob.m_6095_(), ranged)
        : data.getDerivedStat(ranged ? RANGED_SPEED_BASE_KEY : MELEE_SPEED_BASE_KEY);
    // Written as !(base > 0) so that NaN is rejected along with zero and negatives.
    if (!(base > 0.0)) return 0;
    double attacksPerSecond =
        com.calnotia.aylelrpgleveling.combat.AutoAttackRules.attacksPerSecondFromBase(
            base, data.getDerivedStat("attack_speed"));
    return com.calnotia.aylelrpgleveling.combat.AutoAttackRules.ticksBetweenAttacks(attacksPerSecond);
  }

  /**
   * Returns the first registered goal of the given type, subclasses included, or null if there is
   * none.
   */
  private static <T extends Goal> T findGoal(Mob mob, Class<T> type) {
    for (WrappedGoal wrapped : mob.f_21345_.m_148105_()) {
      Goal goal = wrapped.m_26015_();
      if (type.isInstance(goal)) return type.cast(goal);
    }
    return null;
  }
}
