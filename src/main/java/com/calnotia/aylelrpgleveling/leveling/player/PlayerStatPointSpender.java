package com.calnotia.aylelrpgleveling.leveling.player;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.combat.AutoAttackRules;
import com.calnotia.aylelrpgleveling.compat.bettercombat.BetterCombatCompat;
import com.calnotia.aylelrpgleveling.config.LevelingConfigLoader;
import com.calnotia.aylelrpgleveling.handler.PlayerWeaponPostureAttackSpeedHandler;
import com.calnotia.aylelrpgleveling.stats.PlayerMovementSpeedRules;
import com.calnotia.aylelrpgleveling.stats.WornItemStatRules;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Gère la dépense de points de stats par le joueur.
 *
 * Chaque point dépensé augmente la stat dépensée dans PlayerRPGData, puis
 * les AttributeModifiers dérivés (vie max, vitesse de marche, vitesse
 * d'attaque) sont recalculés.
 */
public class PlayerStatPointSpender {

    /**
     * IDs des AttributeModifiers appliqués par ce mod.
     *
     * - HP_MODIFIER_UUID     : ADD   → Attributes.MAX_HEALTH
     * - SPEED_MODIFIER_UUID  : MULT  → Attributes.MOVEMENT_SPEED
     */
    private static final UUID HP_MODIFIER_UUID     = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");
    private static final UUID SPEED_MODIFIER_UUID  = UUID.fromString("b2c3d4e5-f6a7-8901-bcde-ef1234567891");
    /**
     * Ancien modificateur additif de vitesse d'attaque : il n'est plus posé,
     * seulement retiré.
     */
    private static final UUID ATKSPE_MODIFIER_UUID      = UUID.fromString("c3d4e5f6-a7b8-9012-cdef-123456789012");
    /**
     * Modificateur additif DE BASE, posé seulement avec BetterCombat. Vaut
     * (vitesse cible - base de l'attribut - ajouts de l'item tenu).
     */
    private static final UUID ATKSPE_BASE_MODIFIER_UUID  = UUID.fromString("d4e5f6a7-b8c9-0123-defa-234567890123");

    /** Vie de base vanilla d'un joueur. */
    private static final double VANILLA_BASE_HP = 20.0;

    /**
     * Vitesse (attaques/s) calculée lors du dernier recalcul, PAR joueur
     * (WeakHashMap pour ne jamais retenir les entités déconnectées).
     */
    private static final Map<Player, Double> LAST_ATTACKS_PER_SECOND =
            new WeakHashMap<>();

    /**
     * Bonus de vitesse de marche EXTERNES par joueur et par cause, en
     * fractions (ex: 0.5 = +50%) — somme cumulée au recalcul.
     */
    private static final Map<UUID, Map<String, Double>> EXTERNAL_WALK_BONUS =
            new ConcurrentHashMap<>();

    /**
     * Ajoute ou retire le bonus de vitesse externe d'une CAUSE pour ce
     * joueur ({@code bonusFraction} <= 0 retire la cause), puis recalcule
     * les AttributeModifiers.
     *
     * @param player        joueur serveur cible
     * @param source        identifiant de la source
     * @param bonusFraction bonus à ajouter (ex: 0.50 = +50% de vitesse)
     */
    public static void setExternalWalkBonus(ServerPlayer player, String source, double bonusFraction) {
        if (player == null || source == null) return;
        // Bonuses are keyed by the player's UUID, so one cause set on a player object is found
        // again on any later object with the same UUID.
        UUID uuid = player.m_20148_();
        if (bonusFraction > 0) {
            // The same source replaces its earlier value instead of stacking.
            EXTERNAL_WALK_BONUS.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>())
                    .put(source, bonusFraction);
        } else {
            Map<String, Double> entry = EXTERNAL_WALK_BONUS.get(uuid);
            // If that source was not set, nothing changed, so the attribute recalculation is
            // skipped.
            if (entry == null || entry.remove(source) == null) return;
            // An empty inner map is dropped so players without causes leave no entry behind.
            if (entry.isEmpty()) EXTERNAL_WALK_BONUS.remove(uuid);
        }
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .ifPresent(data -> applyAttributeModifiers(player, data));
    }

    /** Somme des bonus de marche externes de ce joueur (0 si aucun). */
    private static double externalWalkBonus(ServerPlayer player) {
        Map<String, Double> entry = EXTERNAL_WALK_BONUS.get(player.m_20148_());
        if (entry == null) return 0.0;
        double total = 0.0;
        // Sources add up: 0.5 and 0.25 give 0.75, which withPercentBonus then combines with the
        // class multiplier.
        for (double value : entry.values()) {
            total += value;
        }
        return total;
    }

    /**
     * Multiplicateur de marche appliqué à l'attribut (1 + montant du
     * modificateur), ou {@code fallback} si le modificateur n'est pas posé.
     */
    public static double appliedWalkMultiplier(Player player, double fallback) {
        if (player == null) return fallback;
        var inst = player.m_21051_(Attributes.f_22279_);
        if (inst == null) return fallback;
        var m = inst.m_22111_(SPEED_MODIFIER_UUID);
        // An amount of 0.2 gives 1.2. Since applyModifier removes the modifier at amount 0, an
        // effective multiplier of exactly 1.0 also returns fallback.
        return m == null ? fallback : 1.0 + m.m_22218_();
    }
    /** Clé de sauvegarde de la vie à restaurer. */
    private static final String HEALTH_TO_RESTORE_TAG = "aylelrpg_health_to_restore";

    /** Mémorise la vie du joueur pour une restauration ultérieure. */
    public static void rememberHealthToRestore(ServerPlayer player, float health) {
        // Zero or negative health is never stored, so a dead player's value cannot overwrite a
        // remembered one.
        if (player != null && health > 0) {
            player.getPersistentData().m_128350_(HEALTH_TO_RESTORE_TAG, health);
        }
    }

    /**
     * Restaure la vie mémorisée (bornée à la vie max), puis efface la mémoire.
     */
    public static void restoreRememberedHealth(ServerPlayer player) {
        if (player == null || !player.getPersistentData().m_128441_(HEALTH_TO_RESTORE_TAG)) return;
        float stored = player.getPersistentData().m_128457_(HEALTH_TO_RESTORE_TAG);
        // The tag is removed before the alive check, so a stored value is used at most once and is
        // discarded if the player is dead.
        player.getPersistentData().m_128473_(HEALTH_TO_RESTORE_TAG);
        if (!player.m_6084_()) return;
        float target = Math.min(stored, player.m_21233_());
        // This only raises health and never lowers it.
        if (target > player.m_21223_()) {
            player.m_21153_(target);
        }
    }

    /**
     * Tente de dépenser 1 point dans la stat donnée.
     * Vérifie que le joueur a des points disponibles pour sa classe active.
     *
     * @return true si la dépense a réussi, false sinon (pas de classe active, 0 point, etc.)
     */
    public static boolean spendPoint(ServerPlayer player, MajorStatType stat) {
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).map(data -> {
            String classId = data.getActiveClassId();
            // Points are spent only toward an active class, because the per-class split below
            // needs a class id.
            if (classId == null || classId.isEmpty()) return false;

            // Vérifie qu'il reste des points disponibles
            if (data.getAvailableStatPoints() <= 0) return false;

            // Dépense le point
            int current = data.getSpentStat(stat);
            // The total spent stat and the per-class split are both incremented by 1 and must stay
            // in step.
            data.setSpentStat(stat, current + 1);
            // Persiste le split par classe
            data.addClassSpentStat(classId, stat, 1);
            // Applique le bonus immédiatement (HP / walk / attaques-s)
            applyAttributeModifiers(player, data);

            CalnotiaRPGLevelingMod.LOGGER.debug(
                    "[CalnotiaRPGLeveling] {} a investi 1 point en {} (valeur: {})",
                    player.m_7755_().getString(),
                    stat.name(),
                    data.getMajorStat(stat)
            );
            return true;
        }).orElse(false);
    }



    /**
     * Applique les AttributeModifiers Minecraft selon les stats du joueur :
     *   HP_MAX         → MAX_HEALTH      ADDITION   (baseHp + hp_max - 20)
     *   MOVEMENT_SPEED → MOVEMENT_SPEED  MULT_TOTAL (multiplicateur de marche - 1)
     *   ATTACK_SPEED   → voir {@link #refreshAttackSpeed}
     *
     * Les valeurs dérivées viennent de PlayerResourceFullRestorer.
     */
    public static void applyAttributeModifiers(ServerPlayer player, PlayerRPGData data) {
        // The derived stats are built once and reused for health, walk speed and attack speed.
        Map<String, Double> derived = PlayerResourceFullRestorer.buildDerivedStats(player, data);

        double hpMax = derived.getOrDefault("hp_max", 0.0);
        double baseHp = LevelingConfigLoader.getBaseHp();
        // HP de base configurable + bonus dérivé des points, relatif à la vie vanilla.
        double hpBonus = baseHp + hpMax - VANILLA_BASE_HP;
        // With baseHp 20 and hp_max 10, the modifier is +10, for 30 max health. With baseHp 16 and
        // hp_max 0, it is -4.
        applyModifier(player, Attributes.f_22276_, HP_MODIFIER_UUID,
                "aylelrpg_hp_bonus", hpBonus, AttributeModifier.Operation.ADDITION);

        // Avec un bonus négatif, clamper la vie courante au max effectif
        // évite un état "vie > max".
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }

        // Multiplicateur de marche de la classe, combiné aux bonus externes
        // via PlayerMovementSpeedRules.
        double speedBonus = derived.getOrDefault("movement_speed", 0.0);
        // A class multiplier of 1.2 becomes a MULTIPLY_TOTAL amount of 0.2, and a result of 1.0
        // leaves no modifier.
        double walkMult = PlayerMovementSpeedRules
                .withPercentBonus(
                        PlayerMovementSpeedRules
                                .walkMultiplier(data.getActiveClassId(), speedBonus),
                        externalWalkBonus(player));
        applyModifier(player, Attributes.f_22279_, SPEED_MODIFIER_UUID,
                "aylelrpg_move_speed", walkMult - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL);

        double attackSpeedBonus = derived.getOrDefault("attack_speed", 0.0);
        // This passes the stat already derived, so the derived stats are not rebuilt a second
        // time.
        applyAttackSpeed(player, data, attackSpeedBonus);
    }

    /**
     * Vitesse (attaques/s) courante de ce joueur. Retombe sur la base si
     * aucune donnée RPG n'est disponible.
     */
    public static double getAttacksPerSecond(ServerPlayer player) {
        // The cache has an entry only after a recalculation for this player object. Without one,
        // the attack speed is applied once, which fills the cache. Without RPG data, the base rate
        // is returned and nothing is cached.
        Double cached = LAST_ATTACKS_PER_SECOND.get(player);
        if (cached != null) return cached;
        // Aucun recalcul encore : applique une fois la vitesse effective.
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map(data -> refreshAttackSpeed(player, data))
                .orElse(AutoAttackRules.attacksPerSecond(null, 0.0, null, null));
    }

    /**
     * Recalcule et APPLIQUE l'attribut ATTACK_SPEED, puis renvoie la vitesse
     * (attaques/s) effective, calculée à partir des points, de l'item tenu
     * et de la posture d'arme.
     */
    public static double refreshAttackSpeed(ServerPlayer player, PlayerRPGData data) {
        Map<String, Double> derived = PlayerResourceFullRestorer.buildDerivedStats(player, data);
        return applyAttackSpeed(player, data, derived.getOrDefault("attack_speed", 0.0));
    }

    /**
     * Cœur d'application de la vitesse : calcule + applique les
     * modificateurs d'attribut. Voir {@link #refreshAttackSpeed}.
     */
    private static double applyAttackSpeed(ServerPlayer player, PlayerRPGData data,
                                           double stat) {
        // The unfiltered stack is kept because the attribute carries that item's own modifiers,
        // and those are subtracted below.
        ItemStack rawHeld = player.m_21205_();
        // Item tenu, filtré selon ce que le joueur peut utiliser.
        ItemStack held =
                WornItemStatRules.usableBy(player, rawHeld);
        double aps = AutoAttackRules
                .attacksPerSecondHolding(data.getActiveClassId(), stat, held,
                        PlayerWeaponPostureAttackSpeedHandler.resolvePosture(
                                held, WornItemStatRules
                                        .usableBy(player, player.m_21206_())));
        // The cache is filled before the attribute check, so callers get the rate even when the
        // attribute is missing.
        LAST_ATTACKS_PER_SECOND.put(player, aps);

        AttributeInstance attr =
                player.m_21051_(Attributes.f_22283_);
        if (attr == null) {
            return aps;
        }
        // Retire l'ancien modificateur et celui de posture ; sans BetterCombat,
        // retire aussi le modificateur de base.
        attr.m_22120_(ATKSPE_MODIFIER_UUID);
        attr.m_22120_(PlayerWeaponPostureAttackSpeedHandler.POSTURE_MODIFIER_UUID);
        // Without BetterCombat, only the rate is returned, and the attribute keeps none of this
        // mod's modifiers.
        if (!BetterCombatCompat.isLoaded()) {
            attr.m_22120_(ATKSPE_BASE_MODIFIER_UUID);
            return aps;
        }
        // Le modificateur de base vaut l'ajout à poser : cible - base de
        // l'attribut - ajouts de l'item tenu. 0 ajout pour du poing nu.
        double addition = aps - attr.m_22115_() - heldItemAttackSpeedAddition(rawHeld);
        applyModifier(player, Attributes.f_22283_, ATKSPE_BASE_MODIFIER_UUID,
                "aylelrpg_attack_speed", addition, AttributeModifier.Operation.ADDITION);
        return aps;
    }

    /**
     * Somme des ajouts (ADDITION) de vitesse d'attaque portés par l'item
     * tenu en main principale.
     */
    private static double heldItemAttackSpeedAddition(ItemStack held) {
        // An empty hand contributes nothing.
        if (held.m_41619_()) return 0.0;
        double sum = 0.0;
        for (AttributeModifier mod
                : held.m_41638_(EquipmentSlot.MAINHAND)
                .get(Attributes.f_22283_)) {
            // Only ADDITION modifiers are summed, because the base modifier is itself an addition
            // that offsets them.
            if (mod.m_22217_() == AttributeModifier.Operation.ADDITION) {
                sum += mod.m_22218_();
            }
        }
        return sum;
    }

    /**
     * Nettoyage : retire les modificateurs de vitesse d'attaque posés par ce mod.
     */
    public static void cleanupLegacyAttackSpeedModifier(ServerPlayer player) {
        AttributeInstance attr =
                player.m_21051_(Attributes.f_22283_);
        if (attr != null) {
            // Only the attack-speed modifiers are removed; the health and walk modifiers stay.
            attr.m_22120_(ATKSPE_MODIFIER_UUID);
            attr.m_22120_(ATKSPE_BASE_MODIFIER_UUID);
        }
    }

    // ── Utilitaire interne ───────────────────────────────────────────────────

    private static void applyModifier(ServerPlayer player,
                                     Attribute attribute,
                                     UUID uuid,
                                     String name,
                                     double amount,
                                     AttributeModifier.Operation operation) {
        var instance = player.m_21051_(attribute);
        // If the player lacks the attribute, nothing is applied.
        if (instance == null) return;
        // Retire l'ancien modifier s'il existe
        instance.m_22120_(uuid);
        // Un amount=0 = pas de modifier.
        if (amount != 0.0) {
            // The earlier removal is required, because adding a modifier whose UUID is already
            // present throws.
            instance.m_22118_(new AttributeModifier(uuid, name, amount, operation));
        }
    }
}
