package com.calnotia.aylelrpgleveling.drop;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.card.ClassCardRegistry;
import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.config.ItemStatsConfigLoader;
import com.calnotia.aylelrpgleveling.config.JsonConfigManager;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemClassifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Alimente {@link DropPoolRegistry} au démarrage du serveur : items du leveling,
 * items déclarés dans les sections {@code vanilla_pool} du JSON externe et, au
 * scellement, items de mods tiers (scan optionnel).
 *
 * <p>Source de raretés : JSON externe, lu via
 * {@link ItemStatsConfigLoader#getAvailableRarities}.</p>
 */
public final class DropPoolBuilder {

    private DropPoolBuilder() {}

    /**
     * Construit le pool mutable (vidé au préalable). Appelé depuis
     * {@link DropPoolInitHandler} avant le scellement.
     */
    public static void build() {
        // Clearing first makes every call rebuild from empty, so a later server start in the same
        // process does not add to the previous pool.
        DropPoolRegistry.clear();
        // The third-party scan skips anything already in the registry, so both passes here take
        // precedence over it.
        registerLevelingItems();
        registerVanillaPoolItems();
    }

    /**
     * Scelle le pool : enregistre les items de mods tiers (optionnel), puis fige la sélection.
     * Appelé depuis {@link DropPoolInitHandler} au {@code ServerStartedEvent}.
     */
    public static void sealPool() {
        // The scan must stay before seal(), which freezes the selection.
        if (JsonConfigManager.isExternalItemScanEnabled()) {
            scanExternalItems();
        }
        DropPoolRegistry.seal();
    }

    /**
     * Indique si l'item est un planeur (elytra ou assimilé). Toute erreur lors
     * du test est traitée comme « pas un planeur ».
     */
    private static boolean isGlider(Item item) {
        if (item instanceof ElytraItem) return true;
        try {
            // canElytraFly is called with a null entity. An override that needs the entity throws,
            // and the catch turns that into false.
            return item.canElytraFly(new ItemStack(item), null);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Injecte les items vanilla et de mods tiers déclarés dans les sections
     * {@code vanilla_pool} de {@code item_stats.json}, pour chacune de leurs
     * raretés déclarées. Les items inconnus ou blacklistés sont ignorés.
     */
    private static void registerVanillaPoolItems() {
        for (Map.Entry<String, List<MobRarity>> entry : ItemStatsConfigLoader.getVanillaPoolItems().entrySet()) {
            ResourceLocation key = ResourceLocation.m_135820_(entry.getKey());
            // The item registry is defaulted, so getValue alone does not give null for an unknown
            // key. containsKey filters those keys out first.
            if (key == null || !ForgeRegistries.ITEMS.containsKey(key)) continue;
            Item item = ForgeRegistries.ITEMS.getValue(key);
            // The blacklist is matched against the raw JSON key string, not the parsed location.
            if (item == null || JsonConfigManager.isBlacklisted(entry.getKey())) continue;
            // Planeurs/élytres : catégorie misc.
            DropPoolEntry.Category category = isGlider(item)
                    ? DropPoolEntry.Category.MISC : DropPoolEntry.Category.EXTERNAL_EQUIPMENT;
            // One entry is added per listed rarity, so an empty list adds nothing.
            for (MobRarity rarity : entry.getValue()) {
                DropPoolRegistry.register(new DropPoolEntry(item, rarity, category,
                        dimensionFor(entry.getKey()), null, 1.0));
            }
        }
    }

    /** Items d'invocation de PNJ : jamais dans le pool (voir {@link #registerItem}). */
    private static final Set<String> NPC_PLACER_ITEMS = Set.of(
            "aylelrpgleveling:class_master",
            "aylelrpgleveling:item_buyer",
            "aylelrpgspells:spell_master",
            "aylelrpgpets:pet_master",
            "aylelrpgjobs:job_master",
            "aylelrpgdrops:collector_master",
            "aylelrpgdrops:artefact_master",
            "aylelrpgeconomy:goblin_banker");

    private static void registerLevelingItems() {
        for (RegistryObject<? extends Item> reg : ModItems.ITEMS.getEntries()) {
            // Unbound registry objects are skipped, because get() throws on them.
            if (!reg.isPresent()) continue;
            registerItem(reg.get());
        }
    }

    /**
     * Admet UN item au pool selon les règles d'admission (blacklist, invocation
     * de PNJ exclue, carte de classe, raretés du JSON externe, rareté déclarée)
     * et renvoie le nombre d'entrées réellement ajoutées.
     */
    public static int registerItem(Item item) {
        return registerItem(item, null);
    }

    /**
     * Admission avec supplier optionnel : transmis à l'entrée des items externes
     * dont seule la rareté est déclarée. {@code null} ⇒ comportement par défaut.
     */
    public static int registerItem(Item item, Supplier<ItemStack> visualFactory) {
        // Clé complète : supporte les items tiers ("namespace:chemin").
        ResourceLocation registryName = ForgeRegistries.ITEMS.getKey(item);
        // Items without a registry key are never admitted.
        if (registryName == null) return 0;
        String registryKey = registryName.toString();

        if (JsonConfigManager.isBlacklisted(registryKey)) return 0;

        // Invocations de PNJ : JAMAIS dans le pool, quelle que soit la voie.
        if (NPC_PLACER_ITEMS.contains(registryKey)) return 0;

        // Clé de stats préfixée "calnotia:" ; la clé complète sert de repli plus bas.
        String statsKey = "calnotia:" + registryName.m_135815_();

        // Restriction de dimension lue dans le JSON externe.
        DropPoolEntry.DimensionConstraint dimension = JsonConfigManager.isNetherOnlyItem(registryKey)
                ? DropPoolEntry.DimensionConstraint.NETHER_ONLY
                : DropPoolEntry.DimensionConstraint.ANY;

        // Cards are decided here and never reach the JSON lookup. A card with no ClassCardRegistry
        // definition is still admitted.
        if (item instanceof ClassCardItem card) {
            // Cartes réservées aux récompenses : jamais dans le pool aléatoire.
            IClassCard definition = ClassCardRegistry.get(card.getCardId());
            if (definition != null && definition.isRewardOnly()) return 0;
            MobRarity rarity = toMobRarity(card.getRarity());
            if (rarity == null) return 0; // rareté sans équivalent dans le pool : ignorée
            return DropPoolRegistry.register(new DropPoolEntry(item, rarity, DropPoolEntry.Category.CARD, dimension, null, 1.0)) ? 1 : 0;
        }

        // statsKey keeps only the path, so items from different namespaces with the same path read
        // the same "calnotia:" entry. The full key is only a fallback.
        List<MobRarity> rarities = ItemStatsConfigLoader.getAvailableRarities(statsKey);
        // effectiveKey follows whichever key produced rarities. When neither does, it stays the
        // "calnotia:" key, and the boss-loot check below tests that key.
        String effectiveKey = statsKey;
        if (rarities.isEmpty()) {
            // Repli : l'item peut être déclaré par sa clé "namespace:chemin".
            List<MobRarity> byRegistryKey = ItemStatsConfigLoader.getAvailableRarities(registryKey);
            if (!byRegistryKey.isEmpty()) {
                rarities = byRegistryKey;
                effectiveKey = registryKey;
            }
        }
        // Réservé au butin de boss : jamais dans le pool.
        if (ItemStatsConfigLoader.isBossLootOnly(effectiveKey)) {
            return 0;
        }
        // The boss-loot exclusion sits before this and every later branch, so it also blocks the
        // tooltip and declared-rarity paths. Only registrations the registry accepts are counted,
        // so the result can be below rarities.size().
        if (!rarities.isEmpty()) {
            // Source de rareté déclarée dans le JSON externe (voie standard).
            int count = 0;
            for (MobRarity r : rarities) {
                if (DropPoolRegistry.register(new DropPoolEntry(item, r, DropPoolEntry.Category.EQUIPMENT, dimension, effectiveKey, 1.0))) count++;
            }
            return count;
        }

        // Item sans entrée JSON mais portant sa propre rareté de tooltip.
        if (item instanceof TooltipStyle.RarityStyledItem styled) {
            // The tooltip rarity is mapped by constant name. A name with no MobRarity counterpart
            // drops the item.
            MobRarity rarity = toMobRarity(styled.getRarity());
            if (rarity == null) return 0;
            return DropPoolRegistry.register(new DropPoolEntry(item, rarity, DropPoolEntry.Category.MISC, dimension, null, 1.0)) ? 1 : 0;
        }

        // Item tiers dont seule la rareté est déclarée : admis en misc, avec le
        // supplier éventuel.
        MobRarity externalRarity = readExternalRarity(item);
        // visualFactory reaches only this path; every other entry is built without it.
        if (externalRarity != null) {
            return DropPoolRegistry.register(new DropPoolEntry(item, externalRarity,
                    DropPoolEntry.Category.MISC, dimension, null, 1.0, visualFactory)) ? 1 : 0;
        }

        return 0;
    }

    /**
     * Rareté déclarée par un mod tiers (via {@link CalnotiaRPGAPI#getDeclaredRarityName}).
     * Toute erreur ou tout nom inconnu donne {@code null}.
     */
    private static MobRarity readExternalRarity(Item item) {
        try {
            String name = CalnotiaRPGAPI.getDeclaredRarityName(item);
            if (name == null) return null;
            // Alias de COMMUNE_RARE vers COMMUN_RARE avant le parse.
            name = name.replace("COMMUNE_RARE", "COMMUN_RARE");
            return MobRarity.valueOf(name);
        } catch (Exception e) {
            return null; // nom inconnu ou erreur : l'item est simplement écarté
        }
    }

    /**
     * Unité du scan relatif : armes à l'item, armures au matériau. Le score et
     * le départage sont ceux du premier item rencontré de l'unité.
     */
    private static final class ScoredUnit {
        final double score;
        final double tiebreak;
        final List<Item> items = new ArrayList<>();
        /**
         * Stays null until assignQuotas runs. For a non-empty list, every unit gets a rarity
         * there.
         */
        MobRarity rarity;

        ScoredUnit(double score, double tiebreak) {
            this.score = score;
            this.tiebreak = tiebreak;
        }

        boolean sameRank(ScoredUnit other) {
            // This must compare exactly as the sort in assignQuotas does (Double.compare on score,
            // then tiebreak), so exact ties sit next to each other and form one group.
            return Double.compare(score, other.score) == 0
                    && Double.compare(tiebreak, other.tiebreak) == 0;
        }
    }

    // ── Scan des items tiers ─────────────────────────────────────────────────

    /**
     * Parcourt {@link ForgeRegistries#ITEMS} pour admettre les items des autres mods.
     *
     * <p>Les items déclarés nominativement dans le JSON sont admis en priorité. Ensuite,
     * deux régimes :</p>
     * <ul>
     *   <li><b>Absolu</b> (classement relatif désactivé) : rareté la plus haute dont le
     *       seuil est atteint par les attributs natifs, sans quota.</li>
     *   <li><b>Relatif</b> (classement activé) : armes et matériaux d'armure triés par
     *       score puis répartis selon les quotas ; les armes de tir sont enregistrées
     *       jusqu'au verrou de rareté configuré.</li>
     * </ul>
     */
    private static void scanExternalItems() {
        List<ScoredUnit> weapons = new ArrayList<>();
        Map<String, ScoredUnit> armorsByMaterial = new LinkedHashMap<>();
        // nominal and rangedRegistered count accepted registrations, not items.
        int nominal = 0;
        int skipped = 0;
        int rangedRegistered = 0;

        for (Item item : ForgeRegistries.ITEMS) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            if (id == null) continue;
            if ("aylelrpgleveling".equals(id.m_135827_())) continue; // propres items : déjà traités par build()
            if (JsonConfigManager.isNamespaceExcludedFromScan(id.m_135827_())) continue;
            String key = id.toString();
            if (JsonConfigManager.isBlacklisted(key)) continue;
            // Invocations de PNJ : hors pool quel que soit le régime de scan.
            if (NPC_PLACER_ITEMS.contains(key)) continue;
            // Déjà admis par le balayage principal (JSON maison, carte…) ou par un addon.
            if (DropPoolRegistry.contains(item)) continue;

            // Planeurs : jamais admis par le scan.
            if (isGlider(item)) {
                continue;
            }

            // Réservé au butin de boss : jamais au balayage du pool.
            if (ItemStatsConfigLoader.isBossLootOnly(key)) {
                continue;
            }

            // Item déclaré nominativement dans le JSON : quel que soit le régime de
            // scan, admission prioritaire avec ses raretés déclarées.
            List<MobRarity> nominalRarities = ItemStatsConfigLoader.getAvailableRarities(key);
            // Nominal items bypass both regimes, every quota and every cap. Their rarities come
            // straight from the JSON.
            if (!nominalRarities.isEmpty()) {
                for (MobRarity rarity : nominalRarities) {
                    if (DropPoolRegistry.register(new DropPoolEntry(item, rarity,
                            DropPoolEntry.Category.EQUIPMENT, dimensionFor(key), key, 1.0))) nominal++;
                }
                continue;
            }

            // Régime ABSOLU (classement désactivé) : l'item est admis à la plus
            // haute rareté dont le seuil est atteint, sans quota.
            if (!ItemStatsConfigLoader.isRelativeClassificationEnabled()) {
                // Absolute mode registers during the loop and collects nothing for a quota pass.
                // Its registrations are not counted.
                MobRarity absoluteRarity;
                try {
                    absoluteRarity = classifyByNativeAttributes(item);
                } catch (Throwable ignored) {
                    skipped++;
                    continue;
                }
                // When no threshold is reached, the item is left out and not counted as skipped.
                if (absoluteRarity == null) continue;
                DropPoolRegistry.register(new DropPoolEntry(item, absoluteRarity,
                        DropPoolEntry.Category.EXTERNAL_EQUIPMENT, dimensionFor(key), null, 1.0));
                continue;
            }

            // The order of tests matters. An armor slot is checked before any weapon test, and
            // ranged is checked before the generic weapon test, so a ranged item never joins the
            // quota ranking.
            try {
                ItemStack probe = new ItemStack(item);
                if (RPGItemClassifier.getArmorSlot(probe) != null) {
                    String material = RPGItemClassifier.getArmorMaterialKey(probe);
                    if (material == null) continue; // armure sans identité stable de matériau
                    // Only the first item seen for a material supplies score and tiebreak. Later
                    // pieces just join its list and share its rarity.
                    ScoredUnit unit = armorsByMaterial.computeIfAbsent(material,
                            m -> new ScoredUnit(RPGItemClassifier.getArmorScore(probe),
                                    RPGItemClassifier.getArmorDurability(probe)));
                    unit.items.add(item);
                } else if (RPGItemClassifier.isRangedWeapon(probe)) {
                    // Arme de tir : raretés successives jusqu'au verrou configurable.
                    rangedRegistered += registerRangedWeapon(item, key);
                } else if (RPGItemClassifier.isWeapon(probe)) {
                    ScoredUnit unit = new ScoredUnit(RPGItemClassifier.getWeaponScore(probe), probe.m_41776_());
                    unit.items.add(item);
                    weapons.add(unit);
                }
            } catch (Throwable ignored) {
                // Any throw during classification skips the item and counts it.
                skipped++;
            }
        }

        // Absolute mode already registered everything inside the loop, so only the summary is
        // logged.
        if (!ItemStatsConfigLoader.isRelativeClassificationEnabled()) {
            CalnotiaRPGLevelingMod.LOGGER.info(
                    "[CalnotiaRPGLeveling] Scan des items tiers : mode ABSOLU, {} entrées nominatives, {} items écartés.",
                    nominal, skipped);
            return;
        }

        // Armures : une unité par matériau, quota appliqué au niveau du matériau.
        List<ScoredUnit> armors = new ArrayList<>(armorsByMaterial.values());

        // Weapons and armors are ranked separately, each with its own cap and quotas.
        assignQuotas(weapons, true);
        assignQuotas(armors, false);

        int registered = 0;
        // Every item of a unit takes the unit's rarity, so all pieces of one armor material share
        // a rarity.
        for (List<ScoredUnit> group : List.of(weapons, armors)) {
            for (ScoredUnit unit : group) {
                if (unit.rarity == null) continue; // unité sans rareté attribuée
                for (Item member : unit.items) {
                    ResourceLocation id = ForgeRegistries.ITEMS.getKey(member);
                    if (id == null || !DropPoolRegistry.register(new DropPoolEntry(member, unit.rarity,
                            DropPoolEntry.Category.EXTERNAL_EQUIPMENT, dimensionFor(id.toString()), null, 1.0))) continue;
                    registered++;
                }
            }
        }

        CalnotiaRPGLevelingMod.LOGGER.info(
                "[CalnotiaRPGLeveling] Scan des items tiers : {} entrées, {} armes, {} matériaux d'armure, {} entrées d'armes de tir, {} nominatives, {} items écartés.",
                registered, weapons.size(), armors.size(), rangedRegistered, nominal, skipped);
        logDistribution("ARMES", weapons);
        logDistribution("ARMURES", armors);
    }

    /** Dimension d'un item externe selon la restriction déclarée dans le JSON. */
    private static DropPoolEntry.DimensionConstraint dimensionFor(String itemKey) {
        return JsonConfigManager.isNetherOnlyItem(itemKey)
                ? DropPoolEntry.DimensionConstraint.NETHER_ONLY
                : DropPoolEntry.DimensionConstraint.ANY;
    }

    /**
     * Enregistre une arme de tir sur chaque rareté de {@link #RARITY_ORDER}, de
     * BASIQUE jusqu'au verrou {@link ItemStatsConfigLoader#getExternalRangedMaxRarity()}
     * inclus (toutes si le verrou n'est pas dans l'ordre). Renvoie le nombre d'entrées ajoutées.
     */
    private static int registerRangedWeapon(Item item, String itemKey) {
        // A cap missing from RARITY_ORDER, or null, never matches, so all seven ranks are
        // registered.
        MobRarity RANGED_CAP = ItemStatsConfigLoader.getExternalRangedMaxRarity();
        DropPoolEntry.DimensionConstraint dimension = dimensionFor(itemKey);
        int count = 0;
        for (MobRarity r : RARITY_ORDER) {
            if (DropPoolRegistry.register(new DropPoolEntry(item, r,
                    DropPoolEntry.Category.EXTERNAL_EQUIPMENT, dimension, null, 1.0))) count++;
            // The break comes after registering, so the cap rank is included. Example: with cap
            // RARE, the ranks are BASIQUE, COMMUN, COMMUN_RARE and RARE, giving at most 4 entries.
            if (r == RANGED_CAP) break;
        }
        return count;
    }

    /**
     * Répartit les unités d'un type de pièce en raretés : tri croissant par score
     * (puis départage), raretés ouvertes jusqu'au verrou dont le quota est positif,
     * quotas normalisés en découpage positionnel. Les groupes d'égalité exacte ne
     * sont jamais séparés.
     */
    private static void assignQuotas(List<ScoredUnit> units, boolean isWeapon) {
        // With nothing to rank, caps and quotas are not read.
        if (units.isEmpty()) return;
        // The sort is ascending, so the lowest scores take the lowest open rarity.
        units.sort((a, b) -> {
            int byScore = Double.compare(a.score, b.score);
            return byScore != 0 ? byScore : Double.compare(a.tiebreak, b.tiebreak);
        });
        MobRarity cap = isWeapon ? ItemStatsConfigLoader.getExternalWeaponMaxRarity()
                : ItemStatsConfigLoader.getExternalArmorMaxRarity();
        // Defaults to the top rank, so a cap absent from RARITY_ORDER opens every rarity.
        int lastRank = RARITY_ORDER.length - 1;
        for (int i = 0; i < RARITY_ORDER.length; i++) {
            if (RARITY_ORDER[i] == cap) { lastRank = i; break; }
        }

        List<MobRarity> rarities = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        double totalWeight = 0.0;
        for (int i = 0; i <= lastRank; i++) {
            double w = isWeapon ? ItemStatsConfigLoader.getExternalWeaponQuota(RARITY_ORDER[i])
                    : ItemStatsConfigLoader.getExternalArmorQuota(RARITY_ORDER[i]);
            if (w <= 0) continue; // quota nul => rang sauté
            rarities.add(RARITY_ORDER[i]);
            weights.add(w);
            totalWeight += w;
        }
        if (rarities.isEmpty() || totalWeight <= 0) {
            // Garde-fou : verrou ou quotas invalides => le type joue en plancher.
            for (ScoredUnit unit : units) unit.rarity = MobRarity.BASIQUE;
            return;
        }

        // Bornes intérieures (le dernier rang prend le reste).
        double[] bounds = new double[rarities.size() - 1];
        // Example: 10 units, open ranks BASIQUE, COMMUN and RARE with quotas 5, 3 and 2. The total
        // is 10 and bounds = {5.0, 8.0}. Positions 0–4 get BASIQUE, 5–7 COMMUN and 8–9 RARE. With
        // a single open rank, bounds is empty and every unit gets that rank.
        double cumulative = 0.0;
        for (int i = 0; i < rarities.size() - 1; i++) {
            cumulative += weights.get(i) / totalWeight;
            bounds[i] = cumulative * units.size();
        }

        int position = 0;
        int i = 0;
        while (i < units.size()) {
            int end = i;
            while (end + 1 < units.size() && units.get(end + 1).sameRank(units.get(i))) {
                end++;
            }
            int rank = 0;
            // A tie group takes the rank of its first position, even when it spans a bound. With
            // bounds {5.0, 8.0}, a group at positions 4–8 is all BASIQUE. The next group starts at
            // 9 and jumps straight to RARE, so COMMUN gets none.
            while (rank < bounds.length && position >= bounds[rank]) {
                rank++;
            }
            MobRarity rarity = rarities.get(rank);
            for (int j = i; j <= end; j++) {
                units.get(j).rarity = rarity;
            }
            // position counts units, not items.
            position += (end - i + 1);
            i = end + 1;
        }
    }

    private static void logDistribution(String kind, List<ScoredUnit> units) {
        // This counts units, not items, so an armor material counts once whatever its number of
        // pieces. A null rarity matches no rank and is left out.
        int[] counts = new int[RARITY_ORDER.length];
        for (ScoredUnit unit : units) {
            for (int i = 0; i < RARITY_ORDER.length; i++) {
                if (RARITY_ORDER[i] == unit.rarity) {
                    counts[i]++;
                    break;
                }
            }
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < RARITY_ORDER.length; i++) {
            if (line.length() > 0) line.append(" | ");
            line.append(RARITY_ORDER[i].name()).append(":").append(counts[i]);
        }
        CalnotiaRPGLevelingMod.LOGGER.info("[CalnotiaRPGLeveling] Répartition {} (unités) : {}", kind, line);
    }

    /** Rangs ordinaux du pool, du plancher au plafond. */
    private static final MobRarity[] RARITY_ORDER = {
            MobRarity.BASIQUE, MobRarity.COMMUN, MobRarity.COMMUN_RARE, MobRarity.RARE,
            MobRarity.LEGENDAIRE, MobRarity.MYTHIQUE, MobRarity.DIVIN };

    /**
     * Régime ABSOLU : rareté d'un armement externe d'après ses attributs natifs.
     * Pour une armure, le score total du set ({@link RPGItemClassifier#getArmorSetTotal}) ;
     * pour une arme, son score d'arme. Renvoie {@code null} si aucun seuil n'est
     * atteint ou si l'item n'est ni arme ni armure.
     */
    private static MobRarity classifyByNativeAttributes(Item item) {
        ItemStack probe = new ItemStack(item);
        if (RPGItemClassifier.getArmorSlot(probe) != null) {
            // An armor piece is rated on its set total, not on the single piece.
            return rarityForScore(RPGItemClassifier.getArmorSetTotal(probe), false);
        }
        if (RPGItemClassifier.isWeapon(probe)) {
            return rarityForScore(RPGItemClassifier.getWeaponScore(probe), true);
        }
        return null;
    }

    /** Rareté maximale dont le seuil est atteint (seuil inclus), sinon {@code null}. */
    private static MobRarity rarityForScore(double score, boolean isWeapon) {
        // The scan runs top-down, so the highest rarity whose threshold is met wins even if the
        // thresholds do not increase. No cap applies in this regime.
        for (int i = RARITY_ORDER.length - 1; i >= 0; i--) {
            MobRarity r = RARITY_ORDER[i];
            double threshold = isWeapon
                    ? ItemStatsConfigLoader.getExternalWeaponRarityThreshold(r)
                    : ItemStatsConfigLoader.getExternalArmorRarityThreshold(r);
            if (score >= threshold) return r;
        }
        return null;
    }

    /** Mappe la rareté de tooltip vers la rareté du pool (même nom de constante). */
    private static MobRarity toMobRarity(TooltipStyle.Rarity rarity) {
        if (rarity == null) return null;
        try {
            // valueOf throws IllegalArgumentException for a name MobRarity lacks; that becomes
            // null.
            return MobRarity.valueOf(rarity.name());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
