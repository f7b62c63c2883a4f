/*
 * Gathers, on the server, the stat conversion factors, caps, global numbers, custom XP thresholds,
 * enchantment and mob-effect bonus rules, multi-target damage tables, weapon-type tables and a
 * flat table of named doubles, then carries them to the client. fromConfig fills a packet, encode
 * writes it, decode reads it back in exactly the same order, and handle queues applyOnClient,
 * which pushes each part into static client-side caches and rule classes. The conversion, cap and
 * global sections carry no keys: their layout comes from the order of MajorStatType.values(),
 * DERIVED_NAMES and GLOBAL_NAMES, so both sides need the same arrays and enum order. Every other
 * section is prefixed with its size.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.client.hud.StatsConfigClientCache;
import com.calnotia.aylelrpgleveling.combat.AutoAttackRules;
import com.calnotia.aylelrpgleveling.combat.EnchantmentStatBonusRules;
import com.calnotia.aylelrpgleveling.combat.FrostEffectManager;
import com.calnotia.aylelrpgleveling.combat.MobEffectStatBonusRules;
import com.calnotia.aylelrpgleveling.combat.MobLevelGapRules;
import com.calnotia.aylelrpgleveling.combat.MultiTargetAttackRules;
import com.calnotia.aylelrpgleveling.combat.PotionPotencyRules;
import com.calnotia.aylelrpgleveling.combat.RPGWeaponTypeClassifier;
import com.calnotia.aylelrpgleveling.combat.ShieldBlockRules;
import com.calnotia.aylelrpgleveling.config.ItemStatsConfigLoader;
import com.calnotia.aylelrpgleveling.config.LevelingConfigLoader;
import com.calnotia.aylelrpgleveling.config.MobScalingConfigLoader;
import com.calnotia.aylelrpgleveling.config.PotionPotencyConfigLoader;
import com.calnotia.aylelrpgleveling.config.StatsConfigLoader;
import com.calnotia.aylelrpgleveling.enchantment.EnchantmentCountLimitRules;
import com.calnotia.aylelrpgleveling.enchantment.MendingTimedRepairRules;
import com.calnotia.aylelrpgleveling.stats.PlayerMovementSpeedRules;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Envoie au client la configuration des conversions, les caps, les globals (base_mana, base_endurance, etc.),
 * les seuils d'XP personnalisés et les tables de règles associées.
 */
public class PacketServerToClientSyncStatsConfig {

    /**
     * Wire order of the 25 derived stat names. encode writes one double per name for each major
     * stat and then one cap per name, and decode reads them back by position, so adding, removing
     * or reordering a name changes the layout on both sides. With N major stats these two sections
     * take 25 × N + 25 doubles.
     */
    private static final String[] DERIVED_NAMES = {
        "physical_damage", "magic_damage", "ranged_damage", "hp_max", "mana_max", "endurance",
        "attack_speed", "physical_dodge", "magic_dodge", "physical_precision", "magic_precision", "crit_rate",
        "crit_power", "movement_speed", "alteration_resistance", "drop_rate", "mana_regen_bonus",
        "endurance_regen_bonus", "physical_armor", "magic_armor", "armor_pen_physical", "armor_pen_magical",
        "alteration_power", "block_score", "guard_break"
    };
    /**
     * Wire order of the 24 global values. A key absent from the globals map is sent as 0.0, and a
     * key built in fromConfig but not listed here is never sent, so a required_level_ entry only
     * travels when its rarity name matches one of these suffixes.
     */
    private static final String[] GLOBAL_NAMES = {
        "offhand_weapon_damage_percent",
        "base_mana", "base_endurance", "initial_stat_points", "stat_points_per_level", "levels_per_tier", "base_hp", "pet_base_resources_percent",
        "xp_curve_type", "xp_base", "xp_exponent", "xp_flat_per_level",
        "thorns_reflect_percent_per_level",
        "multi_target_max_extra_targets", "multi_target_sweeping_extra_per_level", "multi_target_whirlwind_extra_per_level",
        "armor_scaling_constant",
        "required_level_BASIQUE", "required_level_COMMUN", "required_level_COMMUN_RARE", "required_level_RARE",
        "required_level_LEGENDAIRE", "required_level_MYTHIQUE", "required_level_DIVIN"
    };

    /** Seuils d'XP pour curve=custom. Vide sinon. */
    private final int[] xpCustomThresholds;

    /**
     * Keyed by lowercased major stat name, then by derived stat name, giving the conversion factor
     * for that pair.
     */
    private final Map<String, Map<String, Double>> conversions;
    private final Map<String, Double> caps;
    private final Map<String, Double> globals;
    /**
     * Enchantment name to its condition string and per-level percentages by stat; each rule goes
     * out as name, condition, count and then key/value pairs.
     */
    private final Map<String, EnchantmentStatBonusRules.Rule> enchantmentRules;
    /**
     * Effect key to a map of stat name to percentage, sent as key, count and pairs.
     */
    private final Map<String, Map<String, Double>> effectRules;
    /**
     * These stay empty unless fromConfig fills them, so a packet built by the constructor alone
     * still encodes zero-length arrays and empty maps.
     */
    private double[] sweepingDamagePercents = new double[0];
    private double[] whirlwindDamagePercents = new double[0];
    private Map<String, String> weaponTypeByItem = Map.of();
    private Map<String, String> weaponTypeByCategory = Map.of();
    /**
     * One flat table of named doubles shared by several rule classes. Besides auto-attack and
     * movement values it receives the potion potency table, the level gap, the frost, shield and
     * mending sync tables and the two enchantment limits, and each client class reads its own keys
     * from it.
     */
    private Map<String, Double> autoAttackRules = Map.of();

    /**
     * Null thresholds or rule maps become empty values so encode can take their length or size
     * directly. conversions, caps and globals are stored as given and must not be null, since
     * encode calls getOrDefault on them.
     */
    public PacketServerToClientSyncStatsConfig(Map<String, Map<String, Double>> conversions, Map<String, Double> caps, Map<String, Double> globals, int[] xpCustomThresholds, Map<String, EnchantmentStatBonusRules.Rule> enchantmentRules, Map<String, Map<String, Double>> effectRules) {
        this.conversions = conversions;
        this.caps = caps;
        this.globals = globals;
        this.xpCustomThresholds = xpCustomThresholds != null ? xpCustomThresholds : new int[0];
        this.enchantmentRules = enchantmentRules != null ? enchantmentRules : Map.of();
        this.effectRules = effectRules != null ? effectRules : Map.of();
    }

    /** Crée un paquet avec les données de la configuration chargée côté serveur. */
    public static PacketServerToClientSyncStatsConfig fromConfig() {
        // For each major stat, in enum order, a map with the loader's factor for every derived
        // name.
        Map<String, Map<String, Double>> conv = new HashMap<>();
        for (MajorStatType stat : MajorStatType.values()) {
            String statKey = stat.name().toLowerCase();
            Map<String, Double> m = new HashMap<>();
            for (String derived : DERIVED_NAMES) {
                m.put(derived, StatsConfigLoader.getConversion(statKey, derived));
            }
            conv.put(statKey, m);
        }
        Map<String, Double> caps = new HashMap<>();
        for (String derived : DERIVED_NAMES) {
            caps.put(derived, StatsConfigLoader.getCap(derived));
        }
        Map<String, Double> globals = new HashMap<>();
        globals.put("offhand_weapon_damage_percent", StatsConfigLoader.getOffhandWeaponDamagePercent());
        // One key per rarity, built as required_level_ plus the enum name, so a rarity named RARE
        // gives required_level_RARE.
        for (MobRarity r : MobRarity.values()) {
            globals.put("required_level_" + r.name(), (double) ItemStatsConfigLoader.getRequiredLevelForRarity(r));
        }
        globals.put("base_mana", (double) LevelingConfigLoader.getBaseMana());
        globals.put("base_endurance", (double) LevelingConfigLoader.getBaseEndurance());
        globals.put("initial_stat_points", (double) LevelingConfigLoader.getInitialStatPoints());
        globals.put("stat_points_per_level", (double) LevelingConfigLoader.getStatPointsPerLevel());
        globals.put("levels_per_tier", (double) LevelingConfigLoader.getLevelsPerTier());
        globals.put("base_hp", (double) LevelingConfigLoader.getBaseHp());
        globals.put("pet_base_resources_percent", LevelingConfigLoader.getPetBaseResourcesPercent());
        String curveType = LevelingConfigLoader.getXpCurveType();
        // The curve name travels as a number: "flat" gives 0.0, "custom" gives 2.0 and any other
        // name gives 1.0. A null name is swapped for the empty string first, since a switch on a
        // null String throws NullPointerException, so it also ends as 1.0.
        double curveCode = switch (curveType != null ? curveType : "") { case "flat" -> 0.0; case "custom" -> 2.0; default -> 1.0; };
        globals.put("xp_curve_type", curveCode);
        globals.put("xp_base", LevelingConfigLoader.getXpBase());
        globals.put("xp_exponent", LevelingConfigLoader.getXpExponent());
        globals.put("xp_flat_per_level", (double) LevelingConfigLoader.getXpFlatPerLevel());
        globals.put("thorns_reflect_percent_per_level", EnchantmentStatBonusRules.getThornsReflectPercentPerLevel());
        globals.put("multi_target_max_extra_targets", (double) MultiTargetAttackRules.getMaxExtraTargets());
        globals.put("multi_target_sweeping_extra_per_level", (double) MultiTargetAttackRules.getSweepingExtraTargetsPerLevel());
        globals.put("multi_target_whirlwind_extra_per_level", (double) MultiTargetAttackRules.getWhirlwindExtraTargetsPerLevel());
        globals.put("armor_scaling_constant", StatsConfigLoader.getArmorScalingConstant());
        // Thresholds are only read for the custom curve; otherwise an empty array goes out and
        // encode writes a length of 0.
        int[] customThresholds = (curveCode == 2.0) ? LevelingConfigLoader.getXpCustomThresholds() : new int[0];
        PacketServerToClientSyncStatsConfig packet = new PacketServerToClientSyncStatsConfig(conv, caps, globals, customThresholds, EnchantmentStatBonusRules.getRules(), MobEffectStatBonusRules.getRules());
        // These fields have no constructor parameter, so they are set after construction and
        // before the packet is returned.
        packet.sweepingDamagePercents = MultiTargetAttackRules.getSweepingDamagePercentByLevel();
        packet.whirlwindDamagePercents = MultiTargetAttackRules.getWhirlwindDamagePercentByLevel();
        packet.weaponTypeByItem = ItemStatsConfigLoader.getWeaponTypeByItem();
        packet.weaponTypeByCategory = ItemStatsConfigLoader.getWeaponTypeByBetterCombatCategory();
        packet.autoAttackRules = StatsConfigLoader.readAutoAttackAndMovementRulesFromConfig();
        // Later writes win: a potion, sync-table or enchant-limit key with the same name as an
        // earlier entry replaces it. The map from readAutoAttackAndMovementRulesFromConfig is
        // written into from here on, so it must accept puts.
        packet.autoAttackRules.putAll(PotionPotencyConfigLoader.getSyncTable());
        packet.autoAttackRules.put("level_gap.free_levels", (double) MobScalingConfigLoader.getLevelGapFreeLevels());
        FrostEffectManager.putSyncTable(packet.autoAttackRules);
        ShieldBlockRules.putSyncTable(packet.autoAttackRules);
        MendingTimedRepairRules.putSyncTable(packet.autoAttackRules);
        // Limites d'enchantement à synchroniser
        packet.autoAttackRules.put("enchant_limit_base", (double) StatsConfigLoader.getMaxEnchantmentsPerItem());
        packet.autoAttackRules.put("enchant_limit_max", (double) StatsConfigLoader.getMaxEnchantmentsWithBonus());
        return packet;
    }

    /**
     * Writes every section in a fixed order that decode mirrors step for step: conversions, caps,
     * globals, custom thresholds, enchantment rules, effect rules, sweeping and whirlwind
     * percents, the two weapon-type maps, then the flat rule table. One value too many or too few
     * shifts every later field.
     */
    public static void encode(PacketServerToClientSyncStatsConfig packet, FriendlyByteBuf buf) {
        for (MajorStatType stat : MajorStatType.values()) {
            String statKey = stat.name().toLowerCase();
            // A stat missing from the map gets an empty one, so all its slots go out as 0.0 and
            // the section keeps its fixed size.
            Map<String, Double> m = packet.conversions.getOrDefault(statKey, new HashMap<>());
            for (String derived : DERIVED_NAMES) {
                buf.writeDouble(m.getOrDefault(derived, 0.0));
            }
        }
        for (String derived : DERIVED_NAMES) {
            buf.writeDouble(packet.caps.getOrDefault(derived, 0.0));
        }
        for (String g : GLOBAL_NAMES) {
            buf.writeDouble(packet.globals.getOrDefault(g, 0.0));
        }
        // Each variable-length section starts with its count so decode knows how many entries
        // follow.
        buf.m_130130_(packet.xpCustomThresholds.length);
        for (int v : packet.xpCustomThresholds) {
            buf.m_130130_(v);
        }
        buf.m_130130_(packet.enchantmentRules.size());
        // HashMap order is arbitrary, but each key travels with its own values, so the order in
        // which rules arrive does not matter.
        for (Map.Entry<String, EnchantmentStatBonusRules.Rule> rule : packet.enchantmentRules.entrySet()) {
            buf.m_130070_(rule.getKey());
            buf.m_130070_(rule.getValue().condition());
            Map<String, Double> percents = rule.getValue().percentPerLevel();
            buf.m_130130_(percents.size());
            for (Map.Entry<String, Double> percent : percents.entrySet()) {
                buf.m_130070_(percent.getKey());
                buf.writeDouble(percent.getValue());
            }
        }
        buf.m_130130_(packet.effectRules.size());
        for (Map.Entry<String, Map<String, Double>> effect : packet.effectRules.entrySet()) {
            buf.m_130070_(effect.getKey());
            buf.m_130130_(effect.getValue().size());
            for (Map.Entry<String, Double> percent : effect.getValue().entrySet()) {
                buf.m_130070_(percent.getKey());
                buf.writeDouble(percent.getValue());
            }
        }
        writeDoubles(buf, packet.sweepingDamagePercents);
        writeDoubles(buf, packet.whirlwindDamagePercents);
        writeStringMap(buf, packet.weaponTypeByItem);
        writeStringMap(buf, packet.weaponTypeByCategory);
        writeDoubleMap(buf, packet.autoAttackRules);
    }

    private static void writeDoubleMap(FriendlyByteBuf buf, Map<String, Double> values) {
        buf.m_130130_(values.size());
        for (Map.Entry<String, Double> entry : values.entrySet()) {
            buf.m_130070_(entry.getKey());
            buf.writeDouble(entry.getValue());
        }
    }

    /**
     * A negative count is clamped to 0, giving an empty map; a repeated key keeps its last value.
     */
    private static Map<String, Double> readDoubleMap(FriendlyByteBuf buf) {
        int size = Math.max(0, buf.m_130242_());
        Map<String, Double> values = new HashMap<>();
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so the key is read before its value,
            // matching the write order.
            values.put(buf.m_130277_(), buf.readDouble());
        }
        return values;
    }

    /**
     * Length, then each value in array order; readDoubles is its counterpart.
     */
    private static void writeDoubles(FriendlyByteBuf buf, double[] values) {
        buf.m_130130_(values.length);
        for (double value : values) buf.writeDouble(value);
    }

    private static void writeStringMap(FriendlyByteBuf buf, Map<String, String> values) {
        buf.m_130130_(values.size());
        for (Map.Entry<String, String> entry : values.entrySet()) {
            buf.m_130070_(entry.getKey());
            buf.m_130070_(entry.getValue());
        }
    }

    /**
     * Same layout as readDoubleMap, with key and value both read as strings in left-to-right
     * order.
     */
    private static Map<String, String> readStringMap(FriendlyByteBuf buf) {
        int size = Math.max(0, buf.m_130242_());
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < size; i++) values.put(buf.m_130277_(), buf.m_130277_());
        return values;
    }

    /**
     * A negative length is clamped to 0, giving an empty array.
     */
    private static double[] readDoubles(FriendlyByteBuf buf) {
        int size = Math.max(0, buf.m_130242_());
        double[] values = new double[size];
        for (int i = 0; i < size; i++) values[i] = buf.readDouble();
        return values;
    }

    /**
     * Reads fields back in exactly the order encode wrote them. Every major stat gets all derived
     * names and every global name gets a value, so on the client these maps are always complete,
     * with 0.0 where the server had no entry.
     */
    public static PacketServerToClientSyncStatsConfig decode(FriendlyByteBuf buf) {
        Map<String, Map<String, Double>> conv = new HashMap<>();
        for (MajorStatType stat : MajorStatType.values()) {
            String statKey = stat.name().toLowerCase();
            Map<String, Double> m = new HashMap<>();
            for (String derived : DERIVED_NAMES) {
                m.put(derived, buf.readDouble());
            }
            conv.put(statKey, m);
        }
        Map<String, Double> caps = new HashMap<>();
        for (String derived : DERIVED_NAMES) {
            caps.put(derived, buf.readDouble());
        }
        Map<String, Double> globals = new HashMap<>();
        for (String g : GLOBAL_NAMES) {
            globals.put(g, buf.readDouble());
        }
        // A negative length is clamped to 0 when sizing the array, and the loop then reads
        // nothing.
        int customLen = buf.m_130242_();
        int[] customThresholds = new int[Math.max(0, customLen)];
        for (int i = 0; i < customThresholds.length; i++) {
            customThresholds[i] = buf.m_130242_();
        }
        // A count of 0 or below leaves the loop, and the map, empty.
        int ruleCount = buf.m_130242_();
        Map<String, EnchantmentStatBonusRules.Rule> rules = new HashMap<>();
        for (int i = 0; i < ruleCount; i++) {
            String enchantment = buf.m_130277_();
            String condition = buf.m_130277_();
            int percentCount = buf.m_130242_();
            Map<String, Double> percents = new HashMap<>();
            for (int j = 0; j < percentCount; j++) {
                percents.put(buf.m_130277_(), buf.readDouble());
            }
            // A repeated enchantment name keeps the last rule read.
            rules.put(enchantment, new EnchantmentStatBonusRules.Rule(condition, percents));
        }
        int effectRuleCount = buf.m_130242_();
        Map<String, Map<String, Double>> effectRules = new HashMap<>();
        for (int i = 0; i < effectRuleCount; i++) {
            String effect = buf.m_130277_();
            int percentCount = buf.m_130242_();
            Map<String, Double> percents = new HashMap<>();
            for (int j = 0; j < percentCount; j++) percents.put(buf.m_130277_(), buf.readDouble());
            effectRules.put(effect, percents);
        }
        PacketServerToClientSyncStatsConfig packet = new PacketServerToClientSyncStatsConfig(conv, caps, globals, customThresholds, rules, effectRules);
        packet.sweepingDamagePercents = readDoubles(buf);
        packet.whirlwindDamagePercents = readDoubles(buf);
        packet.weaponTypeByItem = readStringMap(buf);
        packet.weaponTypeByCategory = readStringMap(buf);
        packet.autoAttackRules = readDoubleMap(buf);
        return packet;
    }

    /**
     * enqueueWork runs the body later on the main game thread, and DistExecutor only runs
     * applyOnClient on the client dist; the nested lambda is the Supplier<Runnable> shape
     * unsafeRunWhenOn takes. The packet is marked handled right away, before the queued work runs.
     */
    public static void handle(PacketServerToClientSyncStatsConfig packet, Supplier<NetworkEvent.Context> contextSupplier) {
        contextSupplier.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> applyOnClient(packet)));
        contextSupplier.get().setPacketHandled(true);
    }

    /**
     * Pushes each section into its client-side holder. Counts read from globals and from the flat
     * table are rounded to int, so a value sent as 2.6 becomes 3, and the third argument of each
     * getOrDefault is only used when its key is absent.
     */
    @OnlyIn(Dist.CLIENT)
    private static void applyOnClient(PacketServerToClientSyncStatsConfig packet) {
        StatsConfigClientCache.setConversions(packet.conversions);
        StatsConfigClientCache.setCaps(packet.caps);
        StatsConfigClientCache.setGlobals(packet.globals);
        StatsConfigClientCache.setXpCustomThresholds(packet.xpCustomThresholds);
        EnchantmentStatBonusRules.setRules(packet.enchantmentRules);
        MobEffectStatBonusRules.setRules(packet.effectRules);
        EnchantmentStatBonusRules.setThornsReflectPercentPerLevel(packet.globals.getOrDefault("thorns_reflect_percent_per_level", 3.0));
        MultiTargetAttackRules.set(
            (int) Math.round(packet.globals.getOrDefault("multi_target_max_extra_targets", 3.0)),
            (int) Math.round(packet.globals.getOrDefault("multi_target_sweeping_extra_per_level", 1.0)),
            packet.sweepingDamagePercents,
            (int) Math.round(packet.globals.getOrDefault("multi_target_whirlwind_extra_per_level", 1.0)),
            packet.whirlwindDamagePercents);
        RPGWeaponTypeClassifier.setTables(packet.weaponTypeByItem, packet.weaponTypeByCategory);
        // Each of these classes is given the whole flat table and picks out its own keys.
        AutoAttackRules.apply(packet.autoAttackRules);
        PlayerMovementSpeedRules.apply(packet.autoAttackRules);
        PotionPotencyRules.setClientTable(packet.autoAttackRules);
        MobLevelGapRules.applyClientTable(packet.autoAttackRules);
        FrostEffectManager.applyClientTable(packet.autoAttackRules);
        ShieldBlockRules.applyClientTable(packet.autoAttackRules);
        MendingTimedRepairRules.applyClientTable(packet.autoAttackRules);
        // Limites d'enchantement à appliquer
        EnchantmentCountLimitRules.setClientLimits(
            (int) Math.round(packet.autoAttackRules.getOrDefault("enchant_limit_base", 3.0)),
            (int) Math.round(packet.autoAttackRules.getOrDefault("enchant_limit_max", 6.0))
        );
    }
}
