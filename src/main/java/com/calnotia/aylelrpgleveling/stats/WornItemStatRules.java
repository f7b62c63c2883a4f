package com.calnotia.aylelrpgleveling.stats;

import com.calnotia.aylelrpgleveling.api.event.CalnotiaPetWornItemsChangedEvent;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGData;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGDataProvider;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.client.hud.StatsConfigClientCache;
import com.calnotia.aylelrpgleveling.combat.ShieldBlockRules;
import com.calnotia.aylelrpgleveling.config.ItemStatsConfigLoader;
import com.calnotia.aylelrpgleveling.config.StatsConfigLoader;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemClassifier;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemNBTHelper;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Shared rule set deciding which worn equipment grants which stat, for
 * players and pets alike.
 *
 *   worn array → addBonusMajorStats → set bonuses → derived combat stats
 *
 * Worn array slot layout:
 * 0=head 1=chest 2=legs 3=feet 4=offhand 5=weapon.
 */
public final class WornItemStatRules {

    /**
     * Slot indices must match the worn array layout used by every loop below.
     */
    public static final int SLOT_HEAD = 0;
    public static final int SLOT_CHEST = 1;
    public static final int SLOT_LEGS = 2;
    public static final int SLOT_FEET = 3;
    /** Offhand slot — normally the shield. */
    public static final int SLOT_OFFHAND = 4;
    /** Main-hand weapon slot. */
    public static final int SLOT_WEAPON = 5;
    public static final int SLOT_COUNT = 6;

    /**
     * NBT int tag on a piece of equipment: an explicit required level that,
     * when positive, beats the rarity-tier default.
     */
    public static final String REQUIRED_LEVEL_OVERRIDE_KEY = "aylelrpg_required_level";

    /** Client-cache global key prefix, followed by the rarity name. */
    public static final String REQUIRED_LEVEL_GLOBAL_PREFIX = "required_level_";

    /** "Level unknown" for wearers without a tracked level: every requirement passes. */
    public static final int UNKNOWN_WEARER_LEVEL = Integer.MAX_VALUE;

    private WornItemStatRules() {}

    /**
     * Write path for a pet's worn gear, server side only. Stores the list
     * when a piece broke, then fires CalnotiaPetWornItemsChangedEvent so every
     * stat sink refreshes. A null pet or list is ignored.
     */
    public static void onWornItemsChangedInPlace(LivingEntity pet, ItemStack[] worn, boolean pieceBroken) {
        // Client-side calls are dropped, so the capability and the event stay
        // server-authoritative.
        if (pet == null || worn == null || pet.m_9236_().f_46443_) return;
        if (pieceBroken) {
            // The list is stored again only when a piece broke. Otherwise the event still fires,
            // so sinks refresh from the gear already held.
            pet.getCapability(MobRPGDataProvider.MOB_RPG_DATA).ifPresent(mob -> mob.setWornItems(worn));
        }
        MinecraftForge.EVENT_BUS.post(new CalnotiaPetWornItemsChangedEvent(pet, pieceBroken));
    }

    /** A non-player entity's virtual worn-item list; null for players, null entities or mobs without one. */
    public static ItemStack[] virtualWornItems(LivingEntity entity) {
        // Players never have a virtual list, and meetsLevelRequirement depends on this null.
        if (entity == null || entity instanceof Player) return null;
        return entity.getCapability(MobRPGDataProvider.MOB_RPG_DATA).resolve()
                .map(MobRPGData::getWornItems)
                .orElse(null);
    }

    /** Max enchantment level across the worn ARMOR slots (0..3). */
    public static int armorEnchantmentLevel(ItemStack[] worn, Enchantment enchantment) {
        int max = 0;
        // Only slots 0..3. The offhand and weapon enchantments are never counted here.
        for (int slot = SLOT_HEAD; slot <= SLOT_FEET; slot++) {
            ItemStack stack = pieceAt(worn, slot);
            if (stack.m_41619_()) continue;
            max = Math.max(max, EnchantmentHelper.m_44843_(enchantment, stack));
        }
        return max;
    }

    /** Active RPG set bonuses of a non-player entity from its MobRPGData; NONE for players and null. */
    public static PlayerActiveEquipmentSetBonuses wornSetBonuses(LivingEntity entity) {
        if (entity == null || entity instanceof Player) {
            return PlayerActiveEquipmentSetBonuses.NONE;
        }
        return entity.getCapability(MobRPGDataProvider.MOB_RPG_DATA).resolve()
                .map(MobRPGData::getWornSetBonuses)
                .orElse(PlayerActiveEquipmentSetBonuses.NONE);
    }

    public static ItemStack pieceAt(ItemStack[] worn, int slot) {
        // Null arrays, out-of-range slots and null entries all become EMPTY, so callers can call
        // isEmpty without null checks.
        if (worn == null || slot < 0 || slot >= worn.length) return ItemStack.f_41583_;
        ItemStack stack = worn[slot];
        return stack == null ? ItemStack.f_41583_ : stack;
    }

    /** Base major-stat bonuses from one RPG item. */
    public static void addBonusMajorStats(EnumMap<MajorStatType, Integer> totals, ItemStack stack) {
        if (totals == null || !RPGItemNBTHelper.hasRPGStats(stack)) return;
        Map<MajorStatType, Integer> bonusStats = RPGItemNBTHelper.getBonusStats(stack);
        // Values are summed across pieces, so two +3 STR items give 6.
        bonusStats.forEach((type, value) -> totals.merge(type, value, Integer::sum));
    }

    /** Elemental % bonuses (damage + resistance) from one item's explicit NBT modifiers. */
    public static void addElementStats(Map<String, Double> stats, ItemStack stack) {
        if (stats == null || !RPGItemNBTHelper.hasRPGStats(stack)) return;
        RPGItemNBTHelper.forEachElementDamagePercent(stack,
                (element, percent) -> stats.merge(ElementStatKeys.damageKey(element), percent, Double::sum));
        RPGItemNBTHelper.forEachElementResistancePercent(stack,
                (element, percent) -> stats.merge(ElementStatKeys.resistanceKey(element), percent, Double::sum));
    }

    /** Explicit physical/magic armor from one RPG item. */
    public static void addArmorStats(Map<String, Double> stats, ItemStack stack) {
        if (stats == null || !RPGItemNBTHelper.hasRPGStats(stack)) return;
        stats.merge("physical_armor", (double) RPGItemNBTHelper.getPhysicalArmor(stack), Double::sum);
        stats.merge("magic_armor", (double) RPGItemNBTHelper.getMagicArmor(stack), Double::sum);
    }

    /** Block stats — shields only; only positive values are added. */
    public static void addBlockStats(Map<String, Double> stats, ItemStack stack) {
        if (stats == null || !isShield(stack) || !RPGItemNBTHelper.hasRPGStats(stack)) return;
        double blockChance = RPGItemNBTHelper.getBlockChance(stack);
        double blockScore = RPGItemNBTHelper.getBlockScore(stack);
        double perfectBlockChance = RPGItemNBTHelper.getPerfectBlockChance(stack);
        // Zero or negative values are skipped, so the map gains no block key from a shield that
        // lacks it.
        if (blockChance > 0.0) stats.merge("block_chance", blockChance, Double::sum);
        if (blockScore > 0.0) stats.merge("block_score", blockScore, Double::sum);
        if (perfectBlockChance > 0.0) stats.merge("perfect_block_chance", perfectBlockChance, Double::sum);
    }

    /** Weapon damage + armor penetration, optionally scaled (the offhand weapon counts at a config percent). */
    public static void addWeaponStats(Map<String, Double> stats, ItemStack weapon, double damageRatio) {
        if (stats == null || !RPGItemNBTHelper.hasRPGStats(weapon)) return;
        // Unlike the block stats, these keys are merged even when the value is 0.
        stats.merge("physical_damage", (double) RPGItemNBTHelper.getPhysicalDamage(weapon) * damageRatio, Double::sum);
        stats.merge("magic_damage", (double) RPGItemNBTHelper.getMagicDamage(weapon) * damageRatio, Double::sum);
        stats.merge("armor_pen_physical", (double) RPGItemNBTHelper.getArmorPenPhysical(weapon) * damageRatio, Double::sum);
        stats.merge("armor_pen_magical", (double) RPGItemNBTHelper.getArmorPenMagical(weapon) * damageRatio, Double::sum);
    }

    /** Active set-bonus element + alteration scaling. */
    public static void addSetBonusStats(Map<String, Double> stats, PlayerActiveEquipmentSetBonuses setBonuses) {
        // NONE is matched by identity, and the alteration key is added only when non-zero.
        if (stats == null || setBonuses == null || setBonuses == PlayerActiveEquipmentSetBonuses.NONE) return;
        if (setBonuses.getAlterationPower() != 0.0) {
            stats.merge("alteration_power", setBonuses.getAlterationPower(), Double::sum);
        }
        setBonuses.getElementDamagePercent().forEach((element, percent) ->
                stats.merge(ElementStatKeys.damageKey(element), percent, Double::sum));
        setBonuses.getElementResistancePercent().forEach((element, percent) ->
                stats.merge(ElementStatKeys.resistanceKey(element), percent, Double::sum));
    }

    /**
     * Offhand weapon-damage eligibility rule: a non-empty, non-shield offhand
     * counts as a weapon; otherwise EMPTY.
     */
    public static ItemStack offhandWeapon(ItemStack offhand) {
        if (offhand == null || offhand.m_41619_()) return ItemStack.f_41583_;
        if (isShield(offhand)) return ItemStack.f_41583_;
        return offhand;
    }

    /** True for any shield item or stack that uses the block use-animation. */
    public static boolean isShield(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        if (stack.m_41720_() instanceof ShieldItem) return true;
        // The use-animation check also covers blocking items that do not extend ShieldItem.
        return stack.m_41780_() == UseAnim.BLOCK;
    }

    // ------------------------------------------------------------------
    // Item level requirement
    // ------------------------------------------------------------------

    /**
     * Item classes the level requirement applies to: armor, shields,
     * tridents, items classified as weapons, and any stack carrying
     * physical, magic or ranged damage. Everything else bypasses the gate.
     */
    public static boolean isLevelGatedType(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        if (stack.m_41720_() instanceof ArmorItem) return true;
        if (isShield(stack)) return true;
        if (stack.m_41720_() instanceof TridentItem) return true;
        if (RPGItemClassifier.isWeapon(stack)) return true;
        // Fallback for items of any other class that carry damage stats in their NBT.
        return RPGItemNBTHelper.getPhysicalDamage(stack) > 0.0
                || RPGItemNBTHelper.getMagicDamage(stack) > 0.0
                || RPGItemNBTHelper.getRangedDamage(stack) > 0.0;
    }

    /**
     * The level requirement of one piece. 0 (no gate) for non-gated item
     * classes and for items without RPG stats; otherwise the item's
     * requirement (explicit NBT beats the rarity default).
     */
    public static int requiredLevel(ItemStack piece) {
        int required = rawRequiredLevel(piece);
        // 0, 1, or negative: no gate.
        if (required <= 1 || !isLevelGatedType(piece)) return 0;
        return required;
    }

    /** The item's own requirement before the gated-type filter. */
    private static int rawRequiredLevel(ItemStack piece) {
        if (piece == null || piece.m_41619_() || !RPGItemNBTHelper.hasRPGStats(piece)) return 0;
        // Explicit per-item override wins over the rarity default.
        CompoundTag tag = piece.m_41783_();
        // Tag type 3 is the NBT int type, so an override stored under another type is ignored.
        if (tag != null && tag.m_128425_(REQUIRED_LEVEL_OVERRIDE_KEY, 3)) {
            int fromTag = tag.m_128451_(REQUIRED_LEVEL_OVERRIDE_KEY);
            // A zero or negative override falls through to the rarity default instead of removing
            // the gate.
            if (fromTag > 0) return fromTag;
        }
        return requiredLevelForRarity(RPGItemNBTHelper.getRarity(piece));
    }

    /**
     * The required level for an item of this rarity tier, from the client
     * cache when loaded, else the item-stats config. 1 or less means no gate (0).
     */
    public static int requiredLevelForRarity(MobRarity rarity) {
        if (rarity == null) return 0;
        boolean useClient = false;
        // Any exception while probing the client side falls back to the item-stats config.
        try {
            useClient = FMLEnvironment.dist.isClient()
                    && StatsConfigClientCache.isLoaded();
        } catch (Exception ignored) {
        }
        // The client cache holds doubles, so the value is rounded: 9.6 becomes 10.
        int required = useClient
                ? (int) Math.round(StatsConfigClientCache.getGlobal(
                        REQUIRED_LEVEL_GLOBAL_PREFIX + rarity.name(), 0.0))
                : ItemStatsConfigLoader.getRequiredLevelForRarity(rarity);
        // 0, 1, or negative: no gate.
        return required <= 1 ? 0 : required;
    }

    /**
     * The wearer's level: a player's character level, or a mob's worn-items
     * level; UNKNOWN_WEARER_LEVEL when null or untracked.
     */
    public static int wearerLevel(LivingEntity wearer) {
        // A null wearer counts as unknown, so every requirement passes.
        if (wearer == null) return UNKNOWN_WEARER_LEVEL;
        if (wearer instanceof Player player) {
            return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).resolve()
                    .map(PlayerRPGData::getLevel)
                    .orElse(UNKNOWN_WEARER_LEVEL);
        }
        return wearer.getCapability(MobRPGDataProvider.MOB_RPG_DATA).resolve()
                .map(MobRPGData::getWornItemsLevel)
                .orElse(UNKNOWN_WEARER_LEVEL);
    }

    /**
     * Whether this wearer meets the item's requirement. Creative and
     * spectator players always do, as do non-player entities without a
     * virtual worn-item list and null wearers. Items of a non-gated class
     * always count as met.
     */
    public static boolean meetsLevelRequirement(LivingEntity wearer, ItemStack piece) {
        // Raw requirement, before the gated-type filter; the filter is applied last.
        int required = rawRequiredLevel(piece);
        // Pieces without RPG stats, or with a requirement of 0 or 1, pass before any capability
        // lookup.
        if (required <= 1) return true;
        if (wearer == null) return true;
        if (wearer instanceof Player player) {
            if (player.m_7500_() || player.m_5833_()) return true;
        } else if (virtualWornItems(wearer) == null) {
            // A non-player entity without a virtual gear list is never level-gated.
            return true;
        }
        // UNKNOWN_WEARER_LEVEL is Integer.MAX_VALUE, so an untracked wearer always passes here.
        if (wearerLevel(wearer) >= required) return true;
        // Only reached when the wearer's level is below the requirement: a non-gated item class
        // still counts as met, so the cheaper checks above settle most calls before the classifier
        // runs.
        return !isLevelGatedType(piece);
    }

    /** The piece when usable, EMPTY otherwise. */
    public static ItemStack usableBy(LivingEntity wearer, ItemStack piece) {
        if (piece == null || piece.m_41619_()) return ItemStack.f_41583_;
        return meetsLevelRequirement(wearer, piece) ? piece : ItemStack.f_41583_;
    }

    /**
     * The worn pieces usable at the given level. Returns the input array
     * itself when nothing is unusable, otherwise a clone with the unmet
     * slots emptied. null in → null out.
     */
    public static ItemStack[] usablePieces(ItemStack[] worn, int wearerLevel) {
        if (worn == null) return null;
        // Copy on write: the array is cloned only at the first unmet slot, so callers may get back
        // the very array they passed in and must not modify it.
        ItemStack[] usable = null;
        for (int i = 0; i < worn.length; i++) {
            ItemStack piece = pieceAt(worn, i);
            int required = requiredLevel(piece);
            // requiredLevel already returns 0 for non-gated classes, so only gated pieces can be
            // emptied. A wearer level of UNKNOWN_WEARER_LEVEL never empties a slot.
            if (required > 1 && wearerLevel < required) {
                if (usable == null) {
                    usable = worn.clone();
                }
                usable[i] = ItemStack.f_41583_;
            }
        }
        // Example: at level 5, a chest requiring 10 gives a clone whose slot 1 is EMPTY, and every
        // other slot refers to the same stacks as the input.
        return usable == null ? worn : usable;
    }

    // ------------------------------------------------------------------
    // Worn-gear stat gathering
    // ------------------------------------------------------------------

    /** Sum the flat bonus major stats from each worn piece (slots 0..5). */
    public static void addWornBonusMajorStats(ItemStack[] worn, EnumMap<MajorStatType, Integer> out) {
        if (worn == null) return;
        // Walks a fixed six slots; pieceAt makes shorter arrays read as EMPTY.
        for (int i = 0; i < 6; i++) {
            addBonusMajorStats(out, pieceAt(worn, i));
        }
    }

    /**
     * Compute the derived combat stats (elements, set-bonus stats, physical/
     * magical armor, block, weapon damage and armor pen) into the given map.
     */
    public static void addWornDerivedStats(ItemStack[] worn, Map<String, Double> stats,
                                           PlayerActiveEquipmentSetBonuses setBonuses) {
        if (worn == null || stats == null) return;

        // Elements — all equipped items.
        for (int i = 0; i < 6; i++) {
            addElementStats(stats, pieceAt(worn, i));
        }

        // Set-bonus alteration + elements.
        addSetBonusStats(stats, setBonuses);

        // Armor (slots 0-4: head/chest/legs/feet/offhand).
        for (int i = 0; i <= 4; i++) {
            // The offhand's explicit armor counts too, so a shield adds armor as well as block
            // stats.
            addArmorStats(stats, pieceAt(worn, i));
        }

        // Block stats — shields only.
        addBlockStats(stats, pieceAt(worn, 4));

        // Runs after every block stat is merged, so it sees the summed totals, and before the
        // weapon stats, which it never sees.
        ShieldBlockRules.capChances(stats);

        // Weapon damage + armor pen: main hand at 100%, offhand at the config %.
        addWeaponStats(stats, pieceAt(worn, 5), 1.0);
        // A shield in the offhand yields EMPTY here, which has no RPG stats, so it adds nothing.
        addWeaponStats(stats, offhandWeapon(pieceAt(worn, 4)), baseOffhandWeaponRatio());
    }

    /**
     * The configured offhand-weapon damage ratio (percent / 100), from the
     * client cache when loaded, else the server config.
     */
    public static double baseOffhandWeaponRatio() {
        boolean useClient = false;
        try {
            useClient = FMLEnvironment.dist.isClient()
                    && StatsConfigClientCache.isLoaded();
        } catch (Exception ignored) {
        }
        // 50.0 is used when the cache lacks the key.
        double percent = useClient
                ? StatsConfigClientCache.getGlobal(
                        "offhand_weapon_damage_percent", 50.0)
                : StatsConfigLoader.getOffhandWeaponDamagePercent();
        // Example: 50 percent gives a ratio of 0.5, so an offhand weapon with 8 physical damage
        // adds 4.
        return percent / 100.0;
    }

}
