/*
 * Converts a player's RPG progress held in PlayerRPGDataImpl to and from a CompoundTag, keyed by
 * the string constants below. serialize builds a fresh tag from the data's getters. deserialize
 * pushes values back through setters into an existing object and never clears it first, so a field
 * whose key is absent keeps whatever the object already held. A version number written with every
 * save lets deserialize adapt older layouts for mana, endurance and spent stats. The two methods
 * agree only through these key strings, one literal key and the slot count of five, so a change to
 * a key or layout in one method needs the matching change in the other.
 */
package com.calnotia.aylelrpgleveling.capability.player;

import com.calnotia.aylelrpgleveling.api.type.MajorStatType;

import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class PlayerRPGDataSerializer {

    /**
     * Written into every saved tag. deserialize compares the stored value against thresholds 1 and
     * 8, and a tag with no version key counts as version 0.
     */
    private static final int DATA_VERSION = 10;

    private static final String KEY_DATA_VERSION = "rpg_data_version";
    private static final String KEY_LEVEL        = "rpg_level";
    private static final String KEY_XP           = "rpg_xp";
    private static final String KEY_STAT_POINTS  = "rpg_stat_points";
    private static final String KEY_INITIAL_POINTS_GRANTED = "rpg_initial_points_granted";
    /**
     * Global spent stats are stored under this prefix plus the enum constant name, with one key
     * per MajorStatType value.
     */
    private static final String KEY_STATS_PREFIX = "rpg_stat_";
    private static final String KEY_CURRENT_MANA = "rpg_current_mana";
    private static final String KEY_CURRENT_ENDURANCE = "rpg_current_endurance";

    private static final String KEY_ACTIVE_CLASS = "rpg_active_class";
    private static final String KEY_LAST_UNEQUIPPED_CLASS = "rpg_last_unequipped_class";
    /**
     * Per-class keys are built from this prefix, the class id, then one of the suffixes below, so
     * for class id "mage" the level key is "rpg_class_mage_level". The points suffix is still
     * recognised on load but is never written.
     */
    private static final String KEY_CLASS_DATA_PREFIX = "rpg_class_";
    private static final String KEY_CLASS_LEVEL_SUFFIX = "_level";
    private static final String KEY_CLASS_XP_SUFFIX = "_xp";
    private static final String KEY_CLASS_POINTS_SUFFIX = "_points";
    private static final String KEY_CLASS_STAT_SUFFIX = "_stat_";

    private static final String KEY_TOTAL_SOULS = "rpg_total_souls";
    private static final String KEY_SOUL_TIERS = "rpg_soul_tiers";
    private static final String KEY_SOULS_SINCE_TIER = "rpg_souls_since_tier";
    private static final String KEY_EQUIPPED_CARD = "rpg_equipped_card";
    private static final String KEY_SKILL_SLOTS = "rpg_skill_slots";
    private static final String KEY_PICKPOCKET_COOLDOWNS = "rpg_pickpocket_cooldowns";
    private static final String KEY_NPC_ANGER = "rpg_npc_anger";
    private static final String KEY_PICKPOCKET_SUCCESS_NPC = "rpg_pickpocket_success_npc";
    private static final String KEY_PICKPOCKET_SUCCESS_PLAYER = "rpg_pickpocket_success_player";
    private static final String KEY_SKILL_COOLDOWNS = "rpg_skill_cooldowns";

    /**
     * Every MajorStatType gets a global stat key, even when its value is zero. The set of classes
     * saved is the key set of getClassLevelsMap, and XP and class stats are looked up for each of
     * those ids.
     */
    public static CompoundTag serialize(PlayerRPGDataImpl data) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_(KEY_DATA_VERSION, DATA_VERSION);
        tag.m_128405_(KEY_LEVEL, data.getLevel());
        tag.m_128356_(KEY_XP, data.getCurrentXP());
        tag.m_128379_(KEY_INITIAL_POINTS_GRANTED, data.isInitialPointsGranted());

        for (MajorStatType stat : MajorStatType.values()) {
            tag.m_128405_(KEY_STATS_PREFIX + stat.name(), data.getSpentStat(stat));
        }

        tag.m_128350_(KEY_CURRENT_MANA, data.getCurrentMana());
        tag.m_128350_(KEY_CURRENT_ENDURANCE, data.getCurrentEndurance());

        // Null ids are left out rather than written, and on load a missing key leaves the current
        // value untouched.
        if (data.getActiveClassId() != null) tag.m_128359_(KEY_ACTIVE_CLASS, data.getActiveClassId());
        if (data.getLastUnequippedClassId() != null) tag.m_128359_(KEY_LAST_UNEQUIPPED_CLASS, data.getLastUnequippedClassId());

        for (Map.Entry<String, Integer> entry : data.getClassLevelsMap().entrySet()) {
            String classId = entry.getKey();
            String prefix = KEY_CLASS_DATA_PREFIX + classId;
            tag.m_128405_(prefix + KEY_CLASS_LEVEL_SUFFIX, entry.getValue());
            tag.m_128356_(prefix + KEY_CLASS_XP_SUFFIX, data.getClassXP(classId));

            for (MajorStatType stat : MajorStatType.values()) {
                int spent = data.getClassSpentStat(classId, stat);
                // Only positive spent amounts are written, so on load an absent class stat key
                // means nothing is added for that stat.
                if (spent > 0) {
                    tag.m_128405_(prefix + KEY_CLASS_STAT_SUFFIX + stat.name(), spent);
                }
            }
        }

        // The card compound is written only when m_41619_ reports false for the equipped stack.
        // Without the key, loading keeps the current card.
        if (!data.getEquippedCardStack().m_41619_()) {
            tag.m_128365_(KEY_EQUIPPED_CARD, data.getEquippedCardStack().m_41739_(new CompoundTag()));
        }

        // The opened-container set is flattened to a primitive long array under a literal key,
        // which deserialize must repeat exactly.
        long[] containers = data.getOpenedContainersRaw().stream().mapToLong(Long::longValue).toArray();
        tag.m_128388_("rpg_opened_containers", containers);

        // Serialize skill slots
        String[] slots = new String[5];
        // Null slots become empty strings, so the joined string always has exactly five fields.
        // For example, slots {"a", null, null, null, null} give "a,,,,".
        for (int i = 0; i < 5; i++) {
            slots[i] = data.getSkillSlot(i) != null ? data.getSkillSlot(i) : "";
        }
        tag.m_128359_(KEY_SKILL_SLOTS, String.join(",", slots));

        CompoundTag pickpocketTag = new CompoundTag();
        // UUID keys are stored in their string form and parsed back with UUID.fromString on load.
        for (Map.Entry<UUID, Long> entry : data.getPickpocketCooldownsRaw().entrySet()) {
            pickpocketTag.m_128356_(entry.getKey().toString(), entry.getValue());
        }
        tag.m_128365_(KEY_PICKPOCKET_COOLDOWNS, pickpocketTag);

        // NPC Anger timestamps
        CompoundTag angerTag = new CompoundTag();
        for (Map.Entry<UUID, Long> entry : data.getNpcAngerMapRaw().entrySet()) {
            angerTag.m_128356_(entry.getKey().toString(), entry.getValue());
        }
        tag.m_128365_(KEY_NPC_ANGER, angerTag);

        // Skill cooldowns
        CompoundTag skillCooldownTag = new CompoundTag();
        // Skill ids are used directly as tag keys and are read back without any parsing.
        for (Map.Entry<String, Long> entry : data.getSkillCooldownsRaw().entrySet()) {
            skillCooldownTag.m_128356_(entry.getKey(), entry.getValue());
        }
        tag.m_128365_(KEY_SKILL_COOLDOWNS, skillCooldownTag);

        tag.m_128356_(KEY_PICKPOCKET_SUCCESS_NPC, data.getPickpocketSuccessNpc());
        tag.m_128356_(KEY_PICKPOCKET_SUCCESS_PLAYER, data.getPickpocketSuccessPlayer());

        tag.m_128356_(KEY_TOTAL_SOULS, data.getTotalSoulsCollected());
        tag.m_128405_(KEY_SOUL_TIERS, data.getSoulHarvestTiersEarned());
        tag.m_128356_(KEY_SOULS_SINCE_TIER, data.getSoulsSinceLastTier());

        return tag;
    }

    public static void deserialize(PlayerRPGDataImpl data, CompoundTag tag) {
        int savedVersion = tag.m_128441_(KEY_DATA_VERSION) ? tag.m_128451_(KEY_DATA_VERSION) : 0;

        // Saves older than version 1 get mana and endurance set to -1 here. The later read of
        // saved values is skipped for them, so they keep -1.
        if (savedVersion < 1) {
            data.setCurrentMana(-1f);
            data.setCurrentEndurance(-1f);
        }

        if (tag.m_128441_(KEY_EQUIPPED_CARD)) data.setEquippedCardStack(ItemStack.m_41712_(tag.m_128469_(KEY_EQUIPPED_CARD)));
        if (tag.m_128441_(KEY_LEVEL)) data.setLevel(tag.m_128451_(KEY_LEVEL));
        if (tag.m_128441_(KEY_XP)) data.setCurrentXP(tag.m_128454_(KEY_XP));
        if (tag.m_128441_(KEY_INITIAL_POINTS_GRANTED)) {
            data.setInitialPointsGranted(tag.m_128471_(KEY_INITIAL_POINTS_GRANTED));
        }

        for (MajorStatType stat : MajorStatType.values()) {
            String key = KEY_STATS_PREFIX + stat.name();
            if (tag.m_128441_(key)) {
                int saved = tag.m_128451_(key);
                if (savedVersion >= 8) {
                    // v8+: saves store the spent value.
                    data.setSpentStat(stat, saved);
                } else {
                    // Older saves store the stat value rather than the spent amount;
                    // setMajorStat converts it.
                    data.setMajorStat(stat, saved);
                }
            }
        }

        if (savedVersion >= 1) {
            if (tag.m_128441_(KEY_CURRENT_MANA)) data.setCurrentMana(tag.m_128457_(KEY_CURRENT_MANA));
            if (tag.m_128441_(KEY_CURRENT_ENDURANCE)) data.setCurrentEndurance(tag.m_128457_(KEY_CURRENT_ENDURANCE));
        }

        if (tag.m_128441_(KEY_ACTIVE_CLASS)) data.setActiveClassId(tag.m_128461_(KEY_ACTIVE_CLASS));
        if (tag.m_128441_(KEY_LAST_UNEQUIPPED_CLASS)) data.setLastUnequippedClassId(tag.m_128461_(KEY_LAST_UNEQUIPPED_CLASS));

        // Every key that begins with the class prefix is decoded by testing suffixes in this
        // order: level, XP, points, then each stat suffix. For "rpg_class_mage_xp", stripping the
        // prefix leaves "mage_xp", and removing "_xp" yields class "mage". Stat values go through
        // addClassSpentStat rather than a plain set.
        for (String key : tag.m_128431_()) {
            if (!key.startsWith(KEY_CLASS_DATA_PREFIX)) continue;
            String withoutPrefix = key.substring(KEY_CLASS_DATA_PREFIX.length());

            if (withoutPrefix.endsWith(KEY_CLASS_LEVEL_SUFFIX)) {
                String classId = withoutPrefix.substring(0, withoutPrefix.length() - KEY_CLASS_LEVEL_SUFFIX.length());
                data.setClassLevel(classId, tag.m_128451_(key));
            } else if (withoutPrefix.endsWith(KEY_CLASS_XP_SUFFIX)) {
                String classId = withoutPrefix.substring(0, withoutPrefix.length() - KEY_CLASS_XP_SUFFIX.length());
                data.setClassXP(classId, tag.m_128454_(key));
            } else if (withoutPrefix.endsWith(KEY_CLASS_POINTS_SUFFIX)) {
                // Legacy points entries are ignored.
            } else {
                // Each stat suffix is "_stat_" plus a stat name. The first match wins and stops
                // the loop, and a key that matches no suffix is ignored.
                for (MajorStatType stat : MajorStatType.values()) {
                    String statSuffix = KEY_CLASS_STAT_SUFFIX + stat.name();
                    if (withoutPrefix.endsWith(statSuffix)) {
                        String classId = withoutPrefix.substring(0, withoutPrefix.length() - statSuffix.length());
                        data.addClassSpentStat(classId, stat, tag.m_128451_(key));
                        break;
                    }
                }
            }
        }

        if (tag.m_128441_("rpg_opened_containers")) {
            for (long pos : tag.m_128467_("rpg_opened_containers")) data.markContainerOpened(pos);
        }

        if (tag.m_128441_(KEY_SKILL_SLOTS)) {
            // The -1 limit keeps trailing empty fields, so "a,,,," splits into five entries rather
            // than one. At most five entries are applied, and empty ones become null.
            String[] slots = tag.m_128461_(KEY_SKILL_SLOTS).split(",", -1);
            for (int i = 0; i < Math.min(slots.length, 5); i++) {
                data.setSkillSlot(i, slots[i].isEmpty() ? null : slots[i]);
            }
        }

        if (tag.m_128441_(KEY_PICKPOCKET_COOLDOWNS)) {
            CompoundTag pickpocketTag = tag.m_128469_(KEY_PICKPOCKET_COOLDOWNS);
            for (String key : pickpocketTag.m_128431_()) {
                // A key that is not a valid UUID throws IllegalArgumentException and is skipped on
                // its own, so one bad key does not stop the others from loading.
                try {
                    UUID uuid = UUID.fromString(key);
                    data.setPickpocketCooldown(uuid, pickpocketTag.m_128454_(key));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        if (tag.m_128441_(KEY_NPC_ANGER)) {
            CompoundTag angerTag = tag.m_128469_(KEY_NPC_ANGER);
            for (String key : angerTag.m_128431_()) {
                try {
                    UUID uuid = UUID.fromString(key);
                    data.setNpcAngry(uuid, angerTag.m_128454_(key));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        if (tag.m_128441_(KEY_SKILL_COOLDOWNS)) {
            CompoundTag skillCooldownTag = tag.m_128469_(KEY_SKILL_COOLDOWNS);
            for (String key : skillCooldownTag.m_128431_()) {
                data.setSkillCooldown(key, skillCooldownTag.m_128454_(key));
            }
        }

        if (tag.m_128441_(KEY_PICKPOCKET_SUCCESS_NPC)) data.setPickpocketSuccessNpc(tag.m_128454_(KEY_PICKPOCKET_SUCCESS_NPC));
        if (tag.m_128441_(KEY_PICKPOCKET_SUCCESS_PLAYER)) data.setPickpocketSuccessPlayer(tag.m_128454_(KEY_PICKPOCKET_SUCCESS_PLAYER));

        if (tag.m_128441_(KEY_TOTAL_SOULS)) data.setTotalSoulsCollected(tag.m_128454_(KEY_TOTAL_SOULS));
        if (tag.m_128441_(KEY_SOUL_TIERS)) data.setSoulHarvestTiersEarned(tag.m_128451_(KEY_SOUL_TIERS));
        if (tag.m_128441_(KEY_SOULS_SINCE_TIER)) data.setSoulsSinceLastTier(tag.m_128454_(KEY_SOULS_SINCE_TIER));

        // Runs last, after every setter above, so the object is left marked clean with the loaded
        // values.
        data.clearDirty();
    }
}
