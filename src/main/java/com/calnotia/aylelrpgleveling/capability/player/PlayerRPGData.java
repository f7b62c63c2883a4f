package com.calnotia.aylelrpgleveling.capability.player;

import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.stats.ExternalStatBonusHolder;

import java.util.Map;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

/**
 * Persistent RPG leveling data stored per player as a Forge Capability.
 */
public interface PlayerRPGData {

    // --- Level ---
    int getLevel();
    /**
     * Stored without bounds; point derivation treats any level below 1 as level 1.
     */
    void setLevel(int level);

    // --- XP ---
    long getCurrentXP();
    void setCurrentXP(long xp);
    /**
     * Adds to the stored XP as given, so a negative amount lowers it; no level change happens
     * here.
     */
    void addXP(long amount);

    // --- Stats ---
    int getAvailableStatPoints();

    // NO-OP: available points are derived live from
    // initialStatPoints + (level - 1) * statPointsPerLevel minus the summed
    // spent stats (see getAvailableStatPoints).
    @Deprecated
    void setAvailableStatPoints(int points);
    /**
     * Total value of the given major stat: spent points plus card bonus,
     * Soul Harvest bonus and external major bonus.
     */
    int getMajorStat(MajorStatType type);

    /** Raw distributed points in the given major stat (attributes only, no card bonus). */
    int getSpentStat(MajorStatType type);

    /**
     * Sets the distributed portion of a major stat (clamped to at least 0).
     * Invalidates the derived-stats cache (inputs changed) and marks dirty.
     */
    void setSpentStat(MajorStatType type, int value);

    /**
     * @deprecated Writes {@code value - cardBonus} through {@link #setSpentStat}.
     * Since {@code getMajorStat} also adds soul and external bonuses, writing
     * its output back here does not round-trip.
     */
    @Deprecated
    void setMajorStat(MajorStatType type, int value);

    boolean isInitialPointsGranted();
    void setInitialPointsGranted(boolean granted);
    /**
     * Returns a derived stat value calculated from major stats.
     * Results are cached and recomputed only after the cache is invalidated.
     */
    double getDerivedStat(String statName);

    /**
     * Invalidates the derived-stats cache so the next read recomputes it.
     */
    void invalidateDerivedStatsCache();

    /**
     * External stat bonuses consumed by the shared derived-stat calculator.
     */
    ExternalStatBonusHolder getExternalStatBonuses();

    // --- Resources ---
    float getCurrentMana();
    void setCurrentMana(float mana);

    float getCurrentEndurance();
    void setCurrentEndurance(float endurance);

    // --- Dirty flag (for sync optimization) ---
    boolean isDirty();
    /**
     * Only clearDirty resets this flag; no setter clears it.
     */
    void markDirty();
    void clearDirty();

    /**
     * Dirty flag for resource-only changes (mana / endurance).
     * Set by setCurrentMana / setCurrentEndurance.
     * Separate from the main dirty flag.
     */
    boolean isResourcesDirty();
    void    clearResourcesDirty();

    // --- Class Card ---
    String getActiveClassId();
    /**
     * Changing the class drops the cached soul bonus because that bonus depends on the active
     * class.
     */
    void setActiveClassId(String classId);

    String getLastUnequippedClassId();
    void setLastUnequippedClassId(String classId);

    // --- Per-Card Progression (RPG Core mode) ---

    int getClassLevel(String classId);
    /**
     * An unknown card reads as level 0 here, but its available points are derived as if it were
     * level 1.
     */
    void setClassLevel(String classId, int level);

    long getClassXP(String classId);
    void setClassXP(String classId, long xp);

    /**
     * Derived from the card's level and spent stats; it goes negative when spent exceeds granted.
     */
    int getClassAvailableStatPoints(String classId);

    /**
     * NO-OP: available points are derived live from
     * initialStatPoints + (classLevel - 1) * statPointsPerLevel minus the summed
     * spent stats. Never stores a value.
     */
    @Deprecated
    void setClassAvailableStatPoints(String classId, int points);
    /**
     * Raw distributed points in the given major stat for this card (attributes only, no card bonus).
     */
    int getClassSpentStat(String classId, MajorStatType type);
    /**
     * The amount is merged as given; a negative amount subtracts.
     */
    void addClassSpentStat(String classId, MajorStatType type, int amount);
    /**
     * Sets the raw attribute value for the given card. Card bonus is NOT added.
     */
    void setClassSpentStat(String classId, MajorStatType type, int value);
    
    /**
     * Checks if a treasure container at the given packed BlockPos has already been opened by this player.
     */
    boolean hasOpenedContainer(long packedPos);
    
    /**
     * Marks a treasure container at the given packed BlockPos as opened by this player.
     */
    void markContainerOpened(long packedPos);

    /**
     * Returns the ItemStack of the currently equipped class card, or the empty stack if none.
     * Card stat bonuses are derived from this stack.
     */
    ItemStack getEquippedCardStack();
    /**
     * Null is stored as the empty stack. Every call rebuilds the card bonus and derived stats,
     * even for the same stack.
     */
    void setEquippedCardStack(ItemStack stack);

    // --- Active Skill Slots ---
    String getSkillSlot(int slotIndex);       // 0–4
    /**
     * Indices outside 0–4 are ignored; a null skill ID empties the slot.
     */
    void setSkillSlot(int slotIndex, String skillId);
    void clearAllSkillSlots();

    // --- Pickpocket Cooldowns ---
    boolean isPickpocketOnCooldown(UUID targetUuid, long currentGameTick);
    /**
     * A cooldown holds while the current tick is strictly below expireGameTick. At that tick the
     * target is free again.
     */
    void setPickpocketCooldown(UUID targetUuid, long expireGameTick);
    boolean isNpcAngry(UUID npcUuid, long currentGameTick);
    void setNpcAngry(UUID npcUuid, long expireGameTick);
    /** Remove expired cooldown and anger entries. */
    void purgeExpiredPickpocketEntries(long currentGameTick);
    long getPickpocketSuccessNpc();
    void setPickpocketSuccessNpc(long count);
    long getPickpocketSuccessPlayer();
    void setPickpocketSuccessPlayer(long count);

    // --- Active Skill Cooldowns (generic, keyed by skill ID) ---
    long getSkillCooldownExpireTick(String skillId);  // absolute game tick when CD expires; 0 = ready
    /**
     * Storing 0 reads back as ready, the same as an ID that was never set.
     */
    void setSkillCooldown(String skillId, long expireGameTick);

    // --- Necromancer passive: Soul Harvest ---

    /** Total souls collected. */
    long getTotalSoulsCollected();

    void setTotalSoulsCollected(long souls);

    /** Configured number of souls required for each Soul Harvest tier. */
    int getSoulHarvestThreshold();

    void setSoulHarvestThreshold(int threshold);

    /** Permanent number of Soul Harvest tiers earned. */
    int getSoulHarvestTiersEarned();

    /**
     * Negative tiers are clamped to 0. A change drops the cached soul bonus so it is recomputed.
     */
    void setSoulHarvestTiersEarned(int tiers);

    /** Progress accumulated toward the next Soul Harvest tier. */
    long getSoulsSinceLastTier();

    /**
     * Clamped to at least 0.
     */
    void setSoulsSinceLastTier(long souls);

    /**
     * Returns the Soul Harvest stat bonus for a given stat,
     * or 0 if the passive is not active for the current class.
     * NOT persisted — computed from activeClassId + tiers earned,
     * unless a server-supplied bonus has been applied.
     */
    int getSoulBonus(MajorStatType type);

    /**
     * Stores a Soul Harvest bonus transmitted by the server; from then on it
     * replaces the locally computed bonus.
     */
    void applySoulBonusFromServer(Map<MajorStatType, Integer> bonus);
}
