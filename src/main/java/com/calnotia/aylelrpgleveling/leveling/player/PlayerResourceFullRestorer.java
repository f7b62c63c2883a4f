package com.calnotia.aylelrpgleveling.leveling.player;

import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.client.hud.StatsConfigClientCache;
import com.calnotia.aylelrpgleveling.config.LevelingConfigLoader;
import com.calnotia.aylelrpgleveling.stats.PlayerDerivedStatCalculator;
import com.calnotia.aylelrpgleveling.stats.PlayerEquipmentSetBonusTracker;
import com.calnotia.aylelrpgleveling.stats.WornItemStatRules;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Plein de vie, nourriture, Mana (max) et Endurance (max), alignes sur les stats et l'equipement actuels.
 * Centralise aussi le calcul des stats derivees (majeures + bonus jumelage + bonus carte) pour eviter
 * les divergences entre callers.
 */
public final class PlayerResourceFullRestorer {
    private PlayerResourceFullRestorer() {
    }

    /**
     * The main hand is not listed. The weapon is always read from hotbar slot 0, whichever slot is
     * selected.
     */
    private static final EquipmentSlot[] WORN_EQUIPMENT_SLOTS = {
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET,
            EquipmentSlot.OFFHAND
    };
    private static final int WEAPON_HOTBAR_SLOT = 0;
    /**
     * A single global override that substitutes a stack for hotbar slot 0 for one player, so stats
     * can be evaluated as if another weapon were held there.
     */
    private static net.minecraft.world.entity.player.Player weaponSlotOverridePlayer;
    private static ItemStack weaponSlotOverrideStack = ItemStack.f_41583_;

    /**
     * Returns the previous player and stack pair. Pass it to endWeaponSlotOverride so nested
     * overrides unwind correctly. A null stack becomes ItemStack.EMPTY.
     */
    public static Object[] beginWeaponSlotOverride(net.minecraft.world.entity.player.Player player, ItemStack stack) {
        Object[] previous = new Object[]{weaponSlotOverridePlayer, weaponSlotOverrideStack};
        weaponSlotOverridePlayer = player;
        weaponSlotOverrideStack = stack != null ? stack : ItemStack.f_41583_;
        return previous;
    }

    public static void endWeaponSlotOverride(Object[] previous) {
        weaponSlotOverridePlayer = (net.minecraft.world.entity.player.Player) previous[0];
        weaponSlotOverrideStack = (ItemStack) previous[1];
    }

    public static ItemStack getWeaponSlotItem(net.minecraft.world.entity.player.Player player) {
        return WornItemStatRules.usableBy(player, getWeaponSlotItemIgnoringLevel(player));
    }

    /**
     * Skips the usableBy filter that getWeaponSlotItem applies.
     */
    public static ItemStack getWeaponSlotItemIgnoringLevel(net.minecraft.world.entity.player.Player player) {
        if (player == null) return ItemStack.f_41583_;
        // Identity comparison, so only the exact player object receives the override.
        if (player == weaponSlotOverridePlayer) return weaponSlotOverrideStack;
        return player.m_150109_().m_8020_(WEAPON_HOTBAR_SLOT);
    }

    /**
     * Total utile : majeures de base + bonus de l'equipement porte
     * (via {@link #addEquippedBonusStats}).
     */
    public static EnumMap<MajorStatType, Integer> buildTotalMajorStats(net.minecraft.world.entity.player.Player player, PlayerRPGData data) {
        EnumMap<MajorStatType, Integer> totals = new EnumMap<>(MajorStatType.class);
        for (MajorStatType stat : MajorStatType.values()) {
            totals.put(stat, data.getMajorStat(stat));
        }
        addEquippedBonusStats(player, totals);
        return totals;
    }

    /**
     * Ajoute les bonus de stats majeures de l'equipement porte (armure, offhand, arme du slot 0
     * et Curios) via les helpers de WornItemStatRules.
     */
    public static void addEquippedBonusStats(net.minecraft.world.entity.player.Player player,
                                             EnumMap<MajorStatType, Integer> into) {
        // A null player or map makes this a no-op.
        if (player == null || into == null) return;
        for (EquipmentSlot slot : WORN_EQUIPMENT_SLOTS) {
            addBonusStats(into, WornItemStatRules.usableBy(player, player.m_6844_(slot)));
        }
        addBonusStats(into, getWeaponSlotItem(player));
        com.calnotia.aylelrpgleveling.compat.curios.CuriosCompatGate.forEachEquippedCurio(player, stack ->
                addBonusStats(into, stack));
    }

    private static void addBonusStats(EnumMap<MajorStatType, Integer> totals, ItemStack piece) {
        WornItemStatRules.addBonusMajorStats(totals, piece);
    }

    /**
     * Construit la map de stats derivees : majeures (base + equipement) + bonus externes en
     * pourcentage + carte equipee ({@link PlayerDerivedStatCalculator}), puis les stats
     * elementaires et de set de l'equipement.
     */
    public static Map<String, Double> buildDerivedStats(net.minecraft.world.entity.player.Player player, PlayerRPGData data) {
        Map<String, Double> derived = PlayerDerivedStatCalculator.calculate(
                buildTotalMajorStats(player, data),
                data.getExternalStatBonuses().getDerivedPercentBonuses(),
                data.getEquippedCardStack());
        addEquipmentElementAndSetStats(player, derived);
        return derived;
    }

    /**
     * Ajoute dans la meme map les stats elementaires des pieces equipees + les bonus de set.
     */
    public static void addEquipmentElementAndSetStats(net.minecraft.world.entity.player.Player player, Map<String, Double> derived) {
        if (player == null) return;
        for (EquipmentSlot slot : WORN_EQUIPMENT_SLOTS) {
            addElementStats(derived, WornItemStatRules.usableBy(player, player.m_6844_(slot)));
        }
        addElementStats(derived, getWeaponSlotItem(player));
        com.calnotia.aylelrpgleveling.compat.curios.CuriosCompatGate.forEachEquippedCurio(player, stack ->
                addElementStats(derived, stack));
        // Set bonuses come from PlayerEquipmentSetBonusTracker, not from the pieces iterated
        // above.
        WornItemStatRules.addSetBonusStats(derived, PlayerEquipmentSetBonusTracker.get(player));
    }

    private static void addElementStats(Map<String, Double> derived, ItemStack piece) {
        WornItemStatRules.addElementStats(derived, piece);
    }

    /** Max mana = base (config) + bonus derive Mana max. */
    public static float maxMana(Map<String, Double> derived) {
        // On the client, the base comes from the server-sent cache once it is loaded; otherwise
        // from the config. A missing "mana_max" key adds 0.
        float base = readBaseFromClientCache()
                ? (float) StatsConfigClientCache.getBaseMana()
                : LevelingConfigLoader.getBaseMana();
        return base + derivedOrZero(derived, "mana_max");
    }

    /** Max endurance = base (config) + bonus derive Endurance. */
    public static float maxEndurance(Map<String, Double> derived) {
        float base = readBaseFromClientCache()
                ? (float) StatsConfigClientCache.getBaseEndurance()
                : LevelingConfigLoader.getBaseEndurance();
        return base + derivedOrZero(derived, "endurance");
    }

    /**
     * Cote client, utilise les bases recues du serveur (StatsConfigClientCache) quand elles sont
     * chargees ; sinon {@link LevelingConfigLoader}.
     */
    private static boolean readBaseFromClientCache() {
        // Any error while checking the side or the cache falls back to the config base. On a
        // dedicated server, isClient() short-circuits the check.
        try {
            return FMLEnvironment.dist.isClient() && StatsConfigClientCache.isLoaded();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static float derivedOrZero(Map<String, Double> derived, String key) {
        Double value = derived.get(key);
        return value == null ? 0f : value.floatValue();
    }

    /**
     * Restaure le joueur a plein (vie + nourriture + mana + endurance basees sur les stats actuelles)
     * et marque les donnees comme modifiees.
     */
    public static Map<String, Double> restoreAll(ServerPlayer player, PlayerRPGData data) {
        // Food is set to 20 and saturation to 5.0, fixed values unrelated to stats.
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
        player.m_36324_().m_38717_(5.0F);

        // Mana and endurance here use the full derived stats from buildDerivedStats, which is
        // also the returned map.
        Map<String, Double> derived = buildDerivedStats(player, data);
        data.setCurrentMana(PlayerResourceFullRestorer.maxMana(derived));
        data.setCurrentEndurance(PlayerResourceFullRestorer.maxEndurance(derived));
        // Marks the data as modified after mana and endurance change.
        data.markDirty();

        return derived;
    }

}
