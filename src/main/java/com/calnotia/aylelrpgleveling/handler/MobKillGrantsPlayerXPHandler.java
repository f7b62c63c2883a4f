package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGDataProvider;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.config.LevelingConfigLoader;
import com.calnotia.aylelrpgleveling.config.MobScalingConfigLoader;
import com.calnotia.aylelrpgleveling.config.PartyConfigLoader;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerExternalProgressBonusRegistry;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerRPGLevelManager;
import com.calnotia.aylelrpgleveling.party.PartyManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Crédite l'XP classe d'un MOB RPG TUÉ par un joueur.
 *
 * <p>Formule (cf. {@link #computeXpReward}) : {@code mobXpReward ×
 * rarityXpMultiplier × rang × (malus spawner) × mobXpPercent%} où :
 * <ul>
 *   <li>{@code mobXpReward} = base XP de la courbe du niveau du MOB, borné
 *       au niveau du joueur plus l'écart configuré</li>
 *   <li>{@code rarityXpMultiplier} = config par rareté (défaut = valeur enum,
 *       cf. Rarity.getXpMultiplier)</li>
 *   <li>{@code mobXpPercent} = pourcentage ajustable : 100 = égal, 50 = moitié,
 *       200 = double.</li>
 * </ul>
 *
 * Conditions : mob RPG non invoqué par un joueur ET killer = ServerPlayer (ou son
 * invocation) AVEC classe active. Bonus de dimension, partage de groupe et bonus
 * "frappé par le mob" appliqués ensuite.
 */
@Mod.EventBusSubscriber
public class MobKillGrantsPlayerXPHandler {

  /**
   * Joueurs frappés par chaque mob, pour le bonus d'XP hit (cf.
   * "xp_bonus_when_hit_by_mob_percent") — clé = mob, WEAK : l'entrée est retirée
   * à la mort du mob, et un mob disparu sans mort libère ainsi son entrée au GC.
   */
  private static final java.util.Map<LivingEntity, java.util.Set<java.util.UUID>>
      PLAYERS_HIT_BY_MOB = new java.util.WeakHashMap<>();

  /**
   * A hit is recorded even if another listener canceled the attack. Nothing is stored while the
   * bonus percent is zero or negative, so the map stays empty.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
  public static void onLivingAttack(net.minecraftforge.event.entity.living.LivingAttackEvent event) {
    if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) return;
    if (!(event.getSource().m_7639_() instanceof Mob mob)) return;
    if (MobScalingConfigLoader.getXpBonusWhenHitByMobPercent() <= 0.0) return;
    // One entry per player UUID, so repeated hits from the same mob add nothing.
    PLAYERS_HIT_BY_MOB.computeIfAbsent(mob, m -> new java.util.HashSet<>(2))
        .add(player.m_20148_());
  }

  private static double hitBonusMultiplier(java.util.Set<java.util.UUID> hitPlayers,
      ServerPlayer player) {
    if (hitPlayers == null || !hitPlayers.contains(player.m_20148_())) return 1.0;
    // Example: 50 percent gives a multiplier of 1.5.
    return 1.0 + MobScalingConfigLoader.getXpBonusWhenHitByMobPercent() / 100d;
  }

  /**
   * Joueur crédité de la kill pour l'XP classe, ou null : direct, projectile, puis
   * invocation du joueur.
   * <p>
   * Filtres : mob RPG AND killer joueur avec classe. Les invocations du joueur ne
   * donnent JAMAIS d'XP.
   */
  public static ServerPlayer findXpRecipient(LivingDeathEvent event) {
    LivingEntity mob = event.getEntity();
    ServerPlayer player = findKillCreditPlayer(event);
    if (player == null) return null;
    // A mob summoned by a player never gives XP, even when a different player kills it.
    if (!MobLevelOnSpawnHandler.isRpgScaledMob(mob)) return null;
    if (MobLevelOnSpawnHandler.isPlayerSummon(mob)) return null;
    boolean hasActiveClass = player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
        .map(d -> d.getActiveClassId() != null && !d.getActiveClassId().isEmpty())
        .orElse(false);
    return hasActiveClass ? player : null;
  }

  /** Crédit de kill y compris les invocations du joueur. */
  public static ServerPlayer findKillCreditPlayer(LivingDeathEvent event) {
    LivingEntity mob = event.getEntity();
    net.minecraft.world.entity.Entity sourceEntity = event.getSource().m_7639_();
    if (sourceEntity == null && event.getSource().m_269533_(net.minecraft.tags.DamageTypeTags.f_268549_)) {
      sourceEntity = mob.m_21232_();
    }
    if (sourceEntity instanceof ServerPlayer sp) return sp;
    // A projectile whose owner is a player credits that player.
    if (event.getSource().m_7640_()
        instanceof net.minecraft.world.entity.projectile.Projectile projectile
        && projectile.m_19749_() instanceof ServerPlayer ownerPlayer) {
      return ownerPlayer;
    }
    // Last resort is the online owner of a companion. Returns null when nothing matches.
    return findCompanionOwner(sourceEntity);
  }

  /**
   * Propriétaire d'une invocation SANS résoudre de joueur en ligne : l'UUID du
   * propriétaire ({@link OwnableEntity}), sinon celui de l'invocateur stocké sur
   * l'entité ({@link CalnotiaRPGAPI#getSummonerUuid}).
   */
  public static java.util.UUID findCompanionOwnerId(net.minecraft.world.entity.Entity companion) {
    // Players are excluded so that a player is never treated as someone's companion.
    if (companion == null || companion instanceof Player) return null;
    if (companion instanceof OwnableEntity ownable) {
      java.util.UUID owner = ownable.m_21805_();
      // A null owner falls through to the stored summoner UUID.
      if (owner != null) return owner;
    }
    return CalnotiaRPGAPI.getSummonerUuid(companion);
  }

  /**
   * Propriétaire joueur en ligne d'une invocation, ou null si l'entité n'est pas un
   * compagnon d'un joueur en ligne. Deux formes selon l'entité :
   * <ul>
   *   <li>{@link OwnableEntity} dont le propriétaire est un joueur ;</li>
   *   <li>entité portant l'UUID de son invocateur, résolu sur le serveur
   *       ({@link CalnotiaRPGAPI#getSummonerUuid}).</li>
   * </ul>
   */
  public static ServerPlayer findCompanionOwner(net.minecraft.world.entity.Entity companion) {
    if (companion == null || companion instanceof Player) return null;
    if (companion instanceof OwnableEntity ownable
        && ownable.m_269323_() instanceof ServerPlayer sp) {
      return sp;
    }
    // getSummonerUuid retourne null pour les entités non invoquées.
    java.util.UUID summoner = CalnotiaRPGAPI.getSummonerUuid(companion);
    // Without a summoner UUID or a server to look the player up on, there is no owner.
    if (summoner == null || companion.m_20194_() == null) return null;
    return companion.m_20194_().m_6846_().m_11259_(summoner);
  }

  @SubscribeEvent
  public static void onLivingDeath(LivingDeathEvent event) {
    // Consomme l'état "frappé par" du mob quoi qu'il arrive (pas de fuite).
    java.util.Set<java.util.UUID> hitPlayers =
        PLAYERS_HIT_BY_MOB.isEmpty() ? null : PLAYERS_HIT_BY_MOB.remove(event.getEntity());
    ServerPlayer player = findXpRecipient(event);
    if (player == null) return;

    LivingEntity mob = event.getEntity();
    // Niveau de REFERENCE du partage : le plus haut parmi les membres eligibles du
    // groupe a portee du kill (killer inclus). La formule XP MOB est calculee avec ce
    // niveau.
    List<ServerPlayer> sharers = new ArrayList<>();
    // Members without an active class neither share the XP nor raise the reference level.
    for (ServerPlayer member : PartyManager.getMembersNear(player, mob)) {
      if (hasActiveClass(member)) sharers.add(member);
    }
    // Starts from the killer's level, so the reference level is never below it.
    int referenceLevel = CalnotiaRPGAPI.getPlayerLevel(player);
    for (ServerPlayer member : sharers) {
      referenceLevel = Math.max(referenceLevel, CalnotiaRPGAPI.getPlayerLevel(member));
    }
    // Bonus d'XP de la dimension du mob, appliqué au total, en solo comme en partage.
    double dimBonus = CalnotiaRPGAPI.getDimensionXpBonusPercent(mob.m_9236_());
    long totalXp = computeXpReward(mob, referenceLevel);
    if (dimBonus > 0) {
      // Example: 100 XP with a 25 percent dimension bonus gives 125.
      totalXp = Math.round(totalXp * (1.0 + dimBonus / 100.0));
    }

    // With zero or one classed sharer the solo path is taken, so the killer is still paid even
    // when the nearby list holds nobody with a class.
    if (sharers.size() > 1) {
      // Partage : total × (1 + N × pct), divisé entre les membres ; bonus hit et
      // bonus externes appliqués ensuite à chaque part.
      double shareBonus = 1.0 + PartyConfigLoader.getBonusPercentPerMember() / 100.0 * sharers.size();
      // Example: 3 sharers at 10 percent each gives a multiplier of 1.3, so 200 XP becomes 260.
      // That splits to 86 each, and the remainder is dropped.
      grantPartyShares(sharers, Math.round(totalXp * shareBonus), hitPlayers);
      return;
    }

    // Solo (ou un seul membre classé) : XP du killer seul.
    double hitBonus = hitBonusMultiplier(hitPlayers, player);
    // Same order as each party share: hit bonus first, then external bonuses.
    long finalXp = Math.round(totalXp * hitBonus);
    finalXp = PlayerExternalProgressBonusRegistry.applyPlayerXpBonus(player, finalXp);
    PlayerRPGLevelManager.addXP(player, finalXp);

    // Feedback tchat "XP +X", avec mention du bonus hit le cas échéant.
    CalnotiaRPGAPI.showXpGainLine(player, "class",
        (hitBonus > 1.0
            ? Component.m_237110_("chat.aylelrpgleveling.xp.mob_gain_hit",
                finalXp, hitBonusPercentText())
            : Component.m_237110_("chat.aylelrpgleveling.xp.mob_gain", finalXp))
            .m_130940_(net.minecraft.ChatFormatting.GREEN));
  }

  /** Pourcentage du bonus hit prêt à afficher ("50", "12.5"). */
  private static String hitBonusPercentText() {
    double percent = MobScalingConfigLoader.getXpBonusWhenHitByMobPercent();
    // Whole values print without decimals, others with one decimal. Locale.ROOT keeps the
    // separator a dot. Example: 50.0 prints "50", 12.5 prints "12.5".
    return percent == Math.floor(percent)
        ? String.valueOf((long) percent)
        : String.format(java.util.Locale.ROOT, "%.1f", percent);
  }

  /**
   * Divise l'XP boostée entre les membres eligibles à parts égales, réduite selon
   * l'écart de niveau avec le membre le plus haut, puis bonus hit et bonus externes
   * par membre.
   */
  private static void grantPartyShares(List<ServerPlayer> sharers, long boostedTotal,
      java.util.Set<java.util.UUID> hitPlayers) {
    // Integer division drops the remainder. The floor of 1 stops a small total from producing zero
    // shares.
    long share = Math.max(1, boostedTotal / sharers.size());
    // Écart de niveau relatif au plus haut niveau du groupe.
    int groupLevel = 0;
    for (ServerPlayer member : sharers) {
      groupLevel = Math.max(groupLevel, CalnotiaRPGAPI.getPlayerLevel(member));
    }
    for (ServerPlayer member : sharers) {
      long memberShare = share;
      int gap = groupLevel - CalnotiaRPGAPI.getPlayerLevel(member);
      // Multiplying before dividing keeps integer precision. Example: a share of 86 at 50 percent
      // gives 43. A result of 0 skips the member, chat line included.
      memberShare = memberShare
          * PartyConfigLoader.getLowMemberXpPercentForGap(gap) / 100L;
      if (memberShare <= 0) continue;
      // Bonus hit propre au membre qui a été frappé.
      double memberHitBonus = hitBonusMultiplier(hitPlayers, member);
      memberShare = Math.round(memberShare * memberHitBonus);
      // Bonus externes, comme en solo, appliqués à la part.
      memberShare = PlayerExternalProgressBonusRegistry.applyPlayerXpBonus(member, memberShare);
      PlayerRPGLevelManager.addXP(member, memberShare);
      CalnotiaRPGAPI.showXpGainLine(member, "class",
          (memberHitBonus > 1.0
              ? Component.m_237110_("chat.aylelrpgleveling.xp.mob_gain_party_hit",
                  memberShare, hitBonusPercentText())
              : Component.m_237110_("chat.aylelrpgleveling.xp.mob_gain_party", memberShare))
              .m_130940_(net.minecraft.ChatFormatting.GREEN));
    }
  }

  private static boolean hasActiveClass(ServerPlayer player) {
    String classId = CalnotiaRPGAPI.getActiveClassId(player);
    return classId != null && !classId.isEmpty();
  }

  /**
   * XP classe gagnée pour un mob donné, sans cap de niveau (base du niveau 1 si le
   * mob n'a pas de données RPG).
   */
  public static long computeXpReward(LivingEntity mob) {
    // Sans contexte joueur : formule pure sur le niveau brut du mob (aucun cap).
    return computeXpReward(mob, Integer.MAX_VALUE);
  }

  /**
   * XP classe gagnée pour un mob donné, cap au niveau joueur (reference). Le
   * niveau du mob utilisé pour la courbe est borné à {@code playerLevel + écart
   * configuré}.
   */
  public static long computeXpReward(LivingEntity mob, int playerLevel) {
    // A one-element array because the lambda cannot assign a local variable.
    final long[] xpToGive = {0L};
    mob.getCapability(MobRPGDataProvider.MOB_RPG_DATA).ifPresent(data -> {
      // Données non initialisées : base du niveau 1. Sinon base de la courbe MOB.
      if (!data.isInitialized()) {
        xpToGive[0] = MobScalingConfigLoader.getXpReward(1);
        return;
      }
      int mobLevel = data.getLevel();
      // Cap niveau : le niveau du mob compté est borné au niveau du joueur plus
      // l'écart configuré. Négatif en config = désactivé. Le cap ne s'applique que
      // si un niveau joueur est fourni (playerLevel != MAX_VALUE).
      int xpCap = LevelingConfigLoader.getMobXpLevelCapAbovePlayer();
      if (xpCap >= 0 && playerLevel != Integer.MAX_VALUE) {
        // A player level below 1 counts as 1. Example: player level 10 with a cap of 5 counts a
        // level 30 mob as level 15.
        mobLevel = Math.min(mobLevel, Math.max(1, playerLevel) + xpCap);
      }
      double xp = MobScalingConfigLoader.getXpReward(mobLevel);
      // Multiplicateur de rareté (config, sinon valeur de l'enum).
      xp *= MobScalingConfigLoader.getRarityXpMultiplier(data.getRarity().name(),
          data.getRarity().getXpMultiplier());
      // Multiplicateur de rang.
      xp *= MobLevelOnSpawnHandler.rankMultiplierOf(data);
      // Mobs de spawner : pourcentage d'XP configuré.
      if (data.getDerivedStat("from_spawner") >= 1.0) {
        // Example: 25 percent turns 80 XP into 20.
        xp *= MobScalingConfigLoader.getSpawnerXpPercent() / 100.0;
      }
      xp *= MobScalingConfigLoader.getMobXpPercent() / 100.0;
      // The floor of 1 means an initialized mob always gives XP. It also keeps 0 below meaning
      // only that the capability is absent.
      xpToGive[0] = Math.max(1L, Math.round(xp));
    });
    if (xpToGive[0] == 0L) {
      // Mob sans capability : on lui donne quand même l'XP de base du niveau 1.
      xpToGive[0] = MobScalingConfigLoader.getXpReward(1);
    }
    return xpToGive[0];
  }
}
