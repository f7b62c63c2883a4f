package com.calnotia.aylelrpgleveling.capability.player;

import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.classes.config.NecromancerConfigLoader;
import com.calnotia.aylelrpgleveling.client.hud.StatsConfigClientCache;
import com.calnotia.aylelrpgleveling.config.LevelingConfigLoader;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.stats.ExternalStatBonusHolder;
import com.calnotia.aylelrpgleveling.stats.PlayerDerivedStatCalculator;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Default implementation of {@link PlayerRPGData}.
 */
public class PlayerRPGDataImpl implements PlayerRPGData {

    /**
     * Starts at 1, so a fresh player is granted exactly the initial stat points.
     */
    private int level         = 1;
    private long currentXP    = 0L;
    private boolean initialPointsGranted = false;
    private boolean dirty     = false;

    private float currentMana      = -1f;
    private float currentEndurance = -1f;
    private boolean resourcesDirty = false;

    // --- Necromancer Soul Harvest ---
    private long   totalSoulsCollected = 0L;
    private int    soulHarvestThreshold   = 1000;
    private int    soulHarvestTiersEarned  = 0;
    private long   soulsSinceLastTier      = 0L;
    private static final String SOUL_HARVEST_CLASS_ID = "necromancer";
    /**
     * Holds either the locally computed bonus or the server's map, and soulBonusFromServer says
     * which. Once that flag is set, nothing here clears it, so the local formula is no longer used
     * on this instance.
     */
    private EnumMap<MajorStatType, Integer> soulBonusCache = null;
    private boolean soulBonusFromServer = false;

    // --- Total stats = spent + card + soul + external bonus; getSpentStat returns raw attributes ---
    private final EnumMap<MajorStatType, Integer> spentStats = new EnumMap<>(MajorStatType.class);

    /**
     * Card bonus cache — derived from equippedCardStack lazily.
     * Rebuilt whenever equippedCardStack changes.
     */
    private EnumMap<MajorStatType, Integer> cardBonusCache = null;

    // --- Derived stats cache (invalidated when its inputs change) ---
    private Map<String, Double> derivedStatsCache = null;
    /**
     * Starts true so the first getDerivedStat call computes the cache.
     */
    private boolean derivedStatsDirty = true;

    // --- External stat bonuses ---
    private final ExternalStatBonusHolder externalStatBonuses = new ExternalStatBonusHolder();

    // --- Class Card fields ---
    /** The currently active class ID, or null if none. */
    private String activeClassId = null;

    /** The last class card unequipped. */
    private String lastUnequippedClassId = null;

    /** Per-card progression maps:
     *  classLevels          — per-card level.
     *  classXPMap           — per-card XP.
     *  classAvailablePoints — per-card unspent stat points.
     *  classSpentStats      — per-card allocated stat attributes. */
    private final Map<String, Integer> classLevels           = new HashMap<>();
    private final Map<String, Long>    classXPMap               = new HashMap<>();
    private final Map<String, Integer> classAvailablePoints     = new HashMap<>();
    private final Map<String, EnumMap<MajorStatType, Integer>> classSpentStats = new HashMap<>();

    /**
     * The ItemStack of the currently equipped class card.
     * The empty stack if no card is equipped.
     */
    private ItemStack equippedCardStack =
        ItemStack.f_41583_;

    // --- Container tracking (treasure containers) ---
    /** Set of container BlockPos (as Long) that this player has already opened. */
    private final Set<Long> openedContainers = new HashSet<>();

    // --- Active skill slots (5 slots) ---
    /** Skill IDs (or null) for each slot. */
    private final String[] skillSlots = new String[5];

    // --- Pickpocket cooldowns: targetUUID → absolute game-time tick when CD expires ---
    private final Map<UUID, Long> pickpocketCooldowns = new HashMap<>();
    // --- Angry NPCs: npcUUID → expiry game-time tick ---
    private final Map<UUID, Long> npcAngerMap = new HashMap<>();
    // --- Active skill cooldowns: skillId → absolute game-time tick when CD expires (0 = ready) ---
    private final Map<String, Long> skillCooldowns = new HashMap<>();

    // --- Successful pickpocket counters ---
    private long pickpocketSuccessNpc = 0L;
    private long pickpocketSuccessPlayer = 0L;

    /**
     * Every stat gets an explicit 0, so sums and lookups never meet a missing key.
     */
    public PlayerRPGDataImpl() {
        for (MajorStatType stat : MajorStatType.values()) {
            spentStats.put(stat, 0);
        }
    }

    /**
     * Returns the card bonus for this stat.
     * Derives from equippedCardStack lazily.
     */
    private int getCardBonus(MajorStatType stat) {
        // Only setEquippedCardStack nulls this cache. Changes made to the stack itself, such as
        // its card level, are not seen until the stack is set again.
        if (cardBonusCache == null) {
            EnumMap<MajorStatType, Integer> bonuses = new EnumMap<>(MajorStatType.class);
            // Derives bonuses from the equipped card stack
            IClassCard card = ClassCardItem.getClassCard(equippedCardStack);
            // A stack that is not a class card yields an empty map, so every card bonus reads 0.
            if (card != null) {
                int tier = ClassCardItem.getCardLevel(equippedCardStack);
                card.getStatBonuses(tier).forEach((s, b) -> {
                    // Null entries are skipped because an EnumMap rejects a null key.
                    if (s != null && b != null) {
                        bonuses.put(s, b);
                    }
                });
            }
            cardBonusCache = bonuses;
        }
        return cardBonusCache.getOrDefault(stat, 0);
    }

    // --- Level ---

    @Override
    public int getLevel() { return level; }

    @Override
    public void setLevel(int level) {
        this.level = level;
        markDirty();
    }

    // --- XP ---

    @Override
    public long getCurrentXP() { return currentXP; }

    @Override
    public void setCurrentXP(long xp) {
        this.currentXP = xp;
        markDirty();
    }

    @Override
    public void addXP(long amount) {
        this.currentXP += amount;
        markDirty();
    }

    // --- Stats ---

    @Override
    public int getAvailableStatPoints() {
        // No card and no class → nothing to allocate.
        boolean noCard = equippedCardStack.m_41619_();
        // An empty class ID counts as no class.
        boolean noClass = activeClassId == null || activeClassId.isEmpty();
        // Both must be missing to return 0; a card alone or a class alone enables the level-based
        // count.
        if (noCard && noClass) {
            return 0;
        }
        // Derive from level progression: N = initial + (level-1)*perLevel - sum(spent).
        return computeAvailablePoints(level, spentStats.values());
    }

    @Override
    @Deprecated
    public void setAvailableStatPoints(int points) {
        // Intentional no-op — see interface comment.
    }

    /** Shared derivation: N = initial + max(0,level-1)*perLevel - sum(spent). */
    private static int computeAvailablePoints(int lvl, Iterable<Integer> spent) {
        int initial;
        int perLevel;
        // The client uses its cache once it is loaded. Before that, and on the server, the local
        // config loader supplies the values.
        if (FMLEnvironment.dist.isClient()
                && StatsConfigClientCache.isLoaded()) {
            initial = StatsConfigClientCache.getInitialStatPoints();
            perLevel = StatsConfigClientCache.getStatPointsPerLevel();
        } else {
            initial = LevelingConfigLoader.getInitialStatPoints();
            perLevel = LevelingConfigLoader.getStatPointsPerLevel();
        }
        // Example: initial 5, perLevel 3, level 4 grants 5 + 3*3 = 14; with 10 spent, 4 remain.
        // Level 0 or below grants only the initial points. The result is not clamped and can be
        // negative.
        int granted = initial + Math.max(0, lvl - 1) * perLevel;
        int used = 0;
        // Null values count as 0.
        for (Integer v : spent) used += (v == null ? 0 : v);
        return granted - used;
    }

    @Override
    public boolean isInitialPointsGranted() { return initialPointsGranted; }

    @Override
    public void setInitialPointsGranted(boolean granted) {
        this.initialPointsGranted = granted;
        markDirty();
    }

    @Override
    public int getMajorStat(MajorStatType stat) {
        // Soul and external bonuses are included. Their changes must also invalidate the derived
        // cache.
        return spentStats.getOrDefault(stat, 0)
             + getCardBonus(stat) + getSoulBonus(stat)
             + externalStatBonuses.getMajorBonus(stat);
    }

    @Override
    public int getSpentStat(MajorStatType stat) {
        return spentStats.getOrDefault(stat, 0);
    }

    @Override
    public void setSpentStat(MajorStatType stat, int value) {
        // Negative values are stored as 0. The derived cache is flagged because the totals
        // changed.
        spentStats.put(stat, Math.max(0, value));
        derivedStatsDirty = true;
        markDirty();
    }

    @Override
    @Deprecated
    public void setMajorStat(MajorStatType stat, int value) {
        // Delegates to the spent-stat write path, removing the card bonus.
        setSpentStat(stat, value - getCardBonus(stat));
    }

    @Override
    public double getDerivedStat(String statName) {
        if (derivedStatsDirty || derivedStatsCache == null) {
            // Inputs: effective majors + external derived-% bonuses.
            EnumMap<MajorStatType, Integer> totals = new EnumMap<>(MajorStatType.class);
            for (MajorStatType s : MajorStatType.values()) {
                // The external holder is mutated through getExternalStatBonuses, not through this
                // class. After it changes, invalidateDerivedStatsCache must be called or the old
                // values stay cached.
                totals.put(s, getMajorStat(s));
            }
            derivedStatsCache = PlayerDerivedStatCalculator.calculate(
                    totals, externalStatBonuses.getDerivedPercentBonuses());
            derivedStatsDirty = false;
        }
        // Stat names the calculator did not produce read as 0.0.
        return derivedStatsCache.getOrDefault(statName, 0.0);
    }

    @Override
    public void invalidateDerivedStatsCache() { this.derivedStatsDirty = true; }

    @Override
    public ExternalStatBonusHolder getExternalStatBonuses() { return externalStatBonuses; }

    // --- Resources ---

    @Override
    public float getCurrentMana() { return currentMana; }

    @Override
    public void setCurrentMana(float mana) {
        this.currentMana = mana;
        resourcesDirty = true;  // Resource-only path — never marks main dirty
    }

    @Override
    public float getCurrentEndurance() { return currentEndurance; }

    @Override
    public void setCurrentEndurance(float endurance) {
        this.currentEndurance = endurance;
        resourcesDirty = true;  // Resource-only path — never marks main dirty
    }

    // --- Dirty ---

    @Override
    public boolean isDirty() { return dirty; }

    @Override
    public void markDirty() { this.dirty = true; }

    @Override
    public void clearDirty() { this.dirty = false; }

    @Override
    public boolean isResourcesDirty() { return resourcesDirty; }

    @Override
    public void clearResourcesDirty() { resourcesDirty = false; }

    // --- Class Card ---

    @Override
    public String getActiveClassId() { return activeClassId; }

    @Override
    public void setActiveClassId(String classId) {
        // Clearing the soul cache also drops a server-supplied bonus. getSoulBonus then returns 0
        // until the server applies one again.
        this.activeClassId = classId;
        // Invalidate soul bonus cache when class changes
        this.soulBonusCache = null;
        this.derivedStatsDirty = true;
        markDirty();
    }

    @Override
    public String getLastUnequippedClassId() { return lastUnequippedClassId; }

    @Override
    public void setLastUnequippedClassId(String classId) {
        this.lastUnequippedClassId = classId;
        markDirty();
    }

    // --- Per-Card Progression ---

    @Override public int  getClassLevel(String id)           { return classLevels.getOrDefault(id, 0); }
    @Override public void setClassLevel(String id, int v)    { classLevels.put(id, v); markDirty(); }
    @Override public long getClassXP(String id)              { return classXPMap.getOrDefault(id, 0L); }
    @Override public void setClassXP(String id, long v)      { classXPMap.put(id, v); markDirty(); }
    @Override
    public int  getClassAvailableStatPoints(String id) {
        // Derive from the per-card level and spent stats. Never stored independently.
        EnumMap<MajorStatType, Integer> spent = classSpentStats.get(id);
        // A card with no stored level counts as level 1. A card with no spent map sums to 0.
        return computeAvailablePoints(classLevels.getOrDefault(id, 1),
            spent == null ? List.of() : spent.values());
    }
    @Override @Deprecated public void setClassAvailableStatPoints(String id, int v) { /* no-op */ }
    @Override public int  getClassSpentStat(String id, MajorStatType s) {
        EnumMap<MajorStatType, Integer> m = classSpentStats.get(id);
        return m == null ? 0 : m.getOrDefault(s, 0);
    }
    @Override public void addClassSpentStat(String id, MajorStatType s, int d) {
        // merge inserts the amount when the stat has no entry yet.
        classSpentStats.computeIfAbsent(id, k -> new EnumMap<>(MajorStatType.class))
            .merge(s, d, Integer::sum); markDirty();
    }
    @Override public void setClassSpentStat(String id, MajorStatType s, int v) {
        // The value is stored unclamped and with no card bonus removed.
        classSpentStats.computeIfAbsent(id, k -> new EnumMap<>(MajorStatType.class))
            .put(s, v); markDirty();
    }

    // --- Card Stack ---

    @Override
    public ItemStack getEquippedCardStack() {
        return equippedCardStack;
    }

    @Override
    public void setEquippedCardStack(ItemStack stack) {
        // Null is replaced so that later calls never see a null stack.
        this.equippedCardStack = (stack == null) ? ItemStack.f_41583_ : stack;
        // Invalidate card bonus cache on every card change
        this.cardBonusCache = null;
        this.derivedStatsDirty = true;
        markDirty();
    }

    // --- Internal access (for serializer / sync) ---

    public Map<String, Integer> getClassLevelsMap()                 { return classLevels; }
    /**
     * These return the live maps; edits made through them do not call markDirty.
     */
    public Map<String, Long>    getClassXPMapRaw()                  { return classXPMap; }
    public Map<String, Integer> getClassAvailablePointsMap()        { return classAvailablePoints; }
    public Map<String, EnumMap<MajorStatType, Integer>> getClassSpentStatsMap() { return classSpentStats; }

    // --- Container tracking ---
    /** Returns true if the container at the given packed BlockPos has already been opened by this player. */
    @Override
    public boolean hasOpenedContainer(long packedPos) { return openedContainers.contains(packedPos); }
    /** Marks the container at the given packed BlockPos as opened by this player. */
    @Override
    public void markContainerOpened(long packedPos) { openedContainers.add(packedPos); markDirty(); }
    /** Returns the raw set of opened container positions. */
    public Set<Long> getOpenedContainersRaw() { return openedContainers; }

    // --- Active skill slots ---
    @Override
    public String getSkillSlot(int slotIndex) {
        // An out-of-range index reads like an empty slot.
        if (slotIndex < 0 || slotIndex >= skillSlots.length) return null;
        return skillSlots[slotIndex];
    }
    @Override
    public void setSkillSlot(int slotIndex, String skillId) {
        if (slotIndex < 0 || slotIndex >= skillSlots.length) return;
        skillSlots[slotIndex] = skillId;
        markDirty();
    }
    @Override
    public void clearAllSkillSlots() {
        for (int i = 0; i < skillSlots.length; i++) skillSlots[i] = null;
        markDirty();
    }

    // --- Pickpocket cooldowns ---
    @Override
    public boolean isPickpocketOnCooldown(UUID targetUuid, long currentGameTick) {
        Long expireAt = pickpocketCooldowns.get(targetUuid);
        return expireAt != null && currentGameTick < expireAt;
    }
    @Override
    public void setPickpocketCooldown(UUID targetUuid, long expireGameTick) {
        pickpocketCooldowns.put(targetUuid, expireGameTick);
        markDirty();
    }
    @Override
    public boolean isNpcAngry(UUID npcUuid, long currentGameTick) {
        Long expireAt = npcAngerMap.get(npcUuid);
        return expireAt != null && currentGameTick < expireAt;
    }
    @Override
    public void setNpcAngry(UUID npcUuid, long expireGameTick) {
        npcAngerMap.put(npcUuid, expireGameTick);
        markDirty();
    }
    @Override
    public void purgeExpiredPickpocketEntries(long currentGameTick) {
        // Entries are purged at their expiry tick, the same tick at which the strict check already
        // reports them as expired. Both maps are always purged, and the data is marked dirty only
        // if something was removed.
        boolean removed = pickpocketCooldowns.entrySet().removeIf(e -> e.getValue() <= currentGameTick);
        removed |= npcAngerMap.entrySet().removeIf(e -> e.getValue() <= currentGameTick);
        if (removed) markDirty();
    }
    /** Raw map access. */
    public Map<UUID, Long> getPickpocketCooldownsRaw() { return pickpocketCooldowns; }
    public Map<UUID, Long> getNpcAngerMapRaw()         { return npcAngerMap; }

    // --- Pickpocket success counters ---
    @Override public long getPickpocketSuccessNpc()                 { return pickpocketSuccessNpc; }
    @Override public void setPickpocketSuccessNpc(long v)           { this.pickpocketSuccessNpc = v; markDirty(); }
    @Override public long getPickpocketSuccessPlayer()              { return pickpocketSuccessPlayer; }
    @Override public void setPickpocketSuccessPlayer(long v)        { this.pickpocketSuccessPlayer = v; markDirty(); }

    // --- Active skill cooldowns (generic, keyed by skill ID) ---
    @Override
    public long getSkillCooldownExpireTick(String skillId) {
        Long v = skillCooldowns.get(skillId);
        // A missing ID reads as 0, which means ready.
        return v == null ? 0L : v;
    }
    @Override
    public void setSkillCooldown(String skillId, long expireGameTick) {
        skillCooldowns.put(skillId, expireGameTick);
        markDirty();
    }
    /** Raw map access. */
    public Map<String, Long> getSkillCooldownsRaw() { return skillCooldowns; }

    // --- Necromancer passive: Soul Harvest ---

    @Override
    public long getTotalSoulsCollected() { return totalSoulsCollected; }

    @Override
    public void setTotalSoulsCollected(long souls) {
        this.totalSoulsCollected = souls;
        markDirty();
    }

    @Override
    public int getSoulHarvestThreshold() { return soulHarvestThreshold; }

    @Override
    public void setSoulHarvestThreshold(int threshold) {
        this.soulHarvestThreshold = threshold;
    }

    @Override
    public int getSoulHarvestTiersEarned() { return soulHarvestTiersEarned; }

    @Override
    public void setSoulHarvestTiersEarned(int tiers) {
        // Dropping the soul cache makes the bonus pick up the new tier count.
        this.soulHarvestTiersEarned = Math.max(0, tiers);
        soulBonusCache = null;
        derivedStatsDirty = true;
        markDirty();
    }

    @Override
    public long getSoulsSinceLastTier() { return soulsSinceLastTier; }

    @Override
    public void setSoulsSinceLastTier(long souls) {
        this.soulsSinceLastTier = Math.max(0L, souls);
        markDirty();
    }

    /**
     * Returns the Soul Harvest bonus for a stat.
     * Uses the server-supplied bonus once one has been applied; otherwise
     * tiers * configured per-tier bonus, only when activeClassId equals
     * SOUL_HARVEST_CLASS_ID. NOT persisted — cached until invalidated.
     */
    @Override
    public int getSoulBonus(MajorStatType type) {
        // A server-supplied bonus takes precedence, so the class and tier checks below are
        // skipped.
        if (soulBonusFromServer) {
            return soulBonusCache == null ? 0 : soulBonusCache.getOrDefault(type, 0);
        }
        // These checks run before the cache, so a local bonus is built only for the matching class
        // with at least one tier.
        if (soulHarvestTiersEarned <= 0) return 0;
        if (!SOUL_HARVEST_CLASS_ID.equals(activeClassId)) return 0;
        if (soulBonusCache == null) {
            EnumMap<MajorStatType, Integer> bonuses =
                new EnumMap<>(MajorStatType.class);
            NecromancerConfigLoader.getSoulHarvestRewards()
                .forEach((s, perTier) -> {
                    if (s != null && perTier != null) {
                        // Example: 2 per tier with 3 tiers earned gives 6.
                        bonuses.put(s, perTier * soulHarvestTiersEarned);
                    }
                });
            soulBonusCache = bonuses;
        }
        return soulBonusCache.getOrDefault(type, 0);
    }

    @Override
    public void applySoulBonusFromServer(Map<MajorStatType, Integer> bonus) {
        // The input is copied so later edits to the caller's map are not seen. A null map or null
        // entries leave those stats at 0.
        EnumMap<MajorStatType, Integer> received =
            new EnumMap<>(MajorStatType.class);
        if (bonus != null) {
            bonus.forEach((s, v) -> {
                if (s != null && v != null) received.put(s, v);
            });
        }
        soulBonusCache = received;
        soulBonusFromServer = true;
        // This does not mark the data dirty.
        derivedStatsDirty = true;
    }
}
