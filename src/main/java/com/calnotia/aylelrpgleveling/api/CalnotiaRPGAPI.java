/*
 * Exposes the mod's RPG systems to other code as one static facade: player and mob stats, mana and
 * endurance, item rarity and drops, combat effects, spell damage, parties, dimensions, the valens
 * economy and NPC notoriety. Most methods read the player or mob capability and fall back to a
 * fixed default when it is absent, or pass the call straight to a manager class. Some registries
 * live here: item stack factories, dimension rules, block protection checks, companion restorers
 * and sources, and the notoriety interest, letter card and page providers. Config values are taken
 * from the client cache on a client distribution once it has loaded, and from the server loaders
 * otherwise. Client-only members depend on fields that exist only on the client distribution.
 */
package com.calnotia.aylelrpgleveling.api;

import com.calnotia.aylelrpgleveling.api.economy.IValensProvider;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaPlayerGearRepairPulseEvent;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaStealthActionFailedEvent;
import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.api.type.WeaponType;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGData;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGDataProvider;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.handler.FacelessDisguiseManager;
import com.calnotia.aylelrpgleveling.classes.handler.FacelessTraitPresenceFilter;
import com.calnotia.aylelrpgleveling.classes.skill.archer.ArcherOeilDuChasseurSkill;
import com.calnotia.aylelrpgleveling.classes.skill.assassin.AssassinOmbresAffameesSkill;
import com.calnotia.aylelrpgleveling.classes.skill.bard.BardMuseSkill;
import com.calnotia.aylelrpgleveling.classes.skill.mage.MageChargesArcaniquesSkill;
import com.calnotia.aylelrpgleveling.classes.skill.voleur.StealthActionDuel;
import com.calnotia.aylelrpgleveling.classes.skill.voleur.VoleurPickpocketSkill;
import com.calnotia.aylelrpgleveling.client.hud.BoostEffectTimerHudRenderer;
import com.calnotia.aylelrpgleveling.client.hud.StatsConfigClientCache;
import com.calnotia.aylelrpgleveling.client.target.TargetLockClientState;
import com.calnotia.aylelrpgleveling.combat.AlterationEffectManager;
import com.calnotia.aylelrpgleveling.combat.AutoAttackRules;
import com.calnotia.aylelrpgleveling.combat.BleedEffectManager;
import com.calnotia.aylelrpgleveling.combat.CharmEffectManager;
import com.calnotia.aylelrpgleveling.combat.EnchantmentStatBonusRules;
import com.calnotia.aylelrpgleveling.combat.EntityShieldClientCache;
import com.calnotia.aylelrpgleveling.combat.FearEffectManager;
import com.calnotia.aylelrpgleveling.combat.FrostEffectManager;
import com.calnotia.aylelrpgleveling.combat.GuaranteedDodgeManager;
import com.calnotia.aylelrpgleveling.combat.MagicRainZoneRegistry;
import com.calnotia.aylelrpgleveling.combat.PoisonEffectManager;
import com.calnotia.aylelrpgleveling.combat.RPGWeaponTypeClassifier;
import com.calnotia.aylelrpgleveling.combat.ShieldAbsorbManager;
import com.calnotia.aylelrpgleveling.combat.SnowBurialEffectManager;
import com.calnotia.aylelrpgleveling.combat.SpellSupportEffectManager;
import com.calnotia.aylelrpgleveling.combat.TauntEffectManager;
import com.calnotia.aylelrpgleveling.combat.ThiefThreadMarkManager;
import com.calnotia.aylelrpgleveling.combat.target.PlayerCombatTargetLockManager;
import com.calnotia.aylelrpgleveling.compat.econ.MerchantEconomyHandler;
import com.calnotia.aylelrpgleveling.config.BossLootConfigLoader;
import com.calnotia.aylelrpgleveling.config.EquipmentSetBonusConfigLoader;
import com.calnotia.aylelrpgleveling.config.FusionConfigLoader;
import com.calnotia.aylelrpgleveling.config.GrimoireConfigLoader;
import com.calnotia.aylelrpgleveling.config.ItemStatsConfigLoader;
import com.calnotia.aylelrpgleveling.config.JsonConfigManager;
import com.calnotia.aylelrpgleveling.config.LevelingConfigLoader;
import com.calnotia.aylelrpgleveling.config.MobScalingConfigLoader;
import com.calnotia.aylelrpgleveling.config.NpcNotorietyCommonConfigLoader;
import com.calnotia.aylelrpgleveling.config.NpcNotorietyRewardConfigLoader;
import com.calnotia.aylelrpgleveling.config.StatsConfigLoader;
import com.calnotia.aylelrpgleveling.data.ClassKillRankingData;
import com.calnotia.aylelrpgleveling.data.NpcNotorietySavedData;
import com.calnotia.aylelrpgleveling.data.PlayerNameDirectoryData;
import com.calnotia.aylelrpgleveling.drop.DropPoolBuilder;
import com.calnotia.aylelrpgleveling.drop.DropPoolRegistry;
import com.calnotia.aylelrpgleveling.economy.PlayerItemSourceRegistry;
import com.calnotia.aylelrpgleveling.effect.ModMobEffects;
import com.calnotia.aylelrpgleveling.handler.MobAttackCadenceHandler;
import com.calnotia.aylelrpgleveling.handler.MobKillGrantsPlayerXPHandler;
import com.calnotia.aylelrpgleveling.handler.MobLevelOnSpawnHandler;
import com.calnotia.aylelrpgleveling.handler.MobRPGDataAttachOnSpawnHandler;
import com.calnotia.aylelrpgleveling.handler.NpcNotorietyMilestoneRewardGranter;
import com.calnotia.aylelrpgleveling.handler.RPGCombatHandler;
import com.calnotia.aylelrpgleveling.handler.UnrolledItemBasicRollOnInventoryEntryHandler;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemNBTHelper;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemStatRoller;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemTooltipHelper;
import com.calnotia.aylelrpgleveling.item.rpg.RPGStaffItem;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerExternalProgressBonusRegistry;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerRPGLevelManager;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerStatPointSpender;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerXPCurveCalculator;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestItemSourceSnapshot;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientAngelWingsState;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientShowXpGainLine;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncNpcNotoriety;
import com.calnotia.aylelrpgleveling.party.PartyClientCache;
import com.calnotia.aylelrpgleveling.party.PartyLootManager;
import com.calnotia.aylelrpgleveling.party.PartyManager;
import com.calnotia.aylelrpgleveling.party.PartySavedData;
import com.calnotia.aylelrpgleveling.stats.PlayerDerivedStatCalculator;
import com.calnotia.aylelrpgleveling.stats.PlayerEquipmentSetBonusTracker;
import com.calnotia.aylelrpgleveling.stats.PlayerMovementSpeedRules;
import com.calnotia.aylelrpgleveling.stats.WornItemStatRules;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.Tags;
import net.minecraftforge.common.util.LogicalSidedProvider;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Every member is static and the class keeps no instance state. Its registries are
 * ConcurrentHashMap or CopyOnWriteArrayList instances, so registration and lookup may run on
 * different threads without extra locking; the grimoire tab list is the one exception and is
 * guarded by its own monitor.
 */
public class CalnotiaRPGAPI {

    /**
     * Used only by getItemRarityName to accept a name from getDeclaredRarityName. Any other name
     * makes that lookup return null. rollSellValueFromAnyRarity's own interface branch does not
     * apply this filter.
     */
    private static final Set<String> VALID_RARITIES = Set.of(
            "BASIQUE", "COMMUN", "COMMUN_RARE", "RARE",
            "LEGENDAIRE", "MYTHIQUE", "DIVIN");

    /**
     * Per-item suppliers used by createItemStack in place of a plain constructor. Passing a null
     * factory to registerItemStackFactory removes the entry, so each item has at most one factory.
     */
    private static final Map<Item, Supplier<ItemStack>> STACK_FACTORIES = new ConcurrentHashMap<>();

    /**
     * Boolean key in the stack's tag. markUnsellable writes it and isUnsellable reads it; a stack
     * without the key reads as sellable.
     */
    public static final String UNSELLABLE_TAG = "CalnotiaRPGUnsellable";


    /**
     * Both grimoire lists are created only when FMLEnvironment.dist is the client and are null
     * otherwise. Every method that touches them is marked client-only. Pages are plain appends,
     * while tabs are deduplicated by id and kept sorted.
     */
    private static final List<IGrimoirePage> GRIMOIRE_PAGES = FMLEnvironment.dist.isClient()
            ? new ArrayList<>() : null;
    private static final List<IGrimoirePage> GRIMOIRE_TABS = FMLEnvironment.dist.isClient()
            ? new ArrayList<>() : null;

    /**
     * Caches, per entity type, whether a probe instance turned out to be a RangedAttackMob.
     * Nothing in this class removes entries, so each type is probed at most once after a level
     * becomes available.
     */
    private static final Map<EntityType<?>, Boolean> RANGED_PET_BY_TYPE = new ConcurrentHashMap<>();

    /**
     * Sentinel returned by consumePetMana and consumePetEndurance when the current value is below
     * the cost. A successful call returns current - cost with current >= cost > 0, which is never
     * negative, so the two cases cannot be confused.
     */
    public static final float RESOURCE_INSUFFICIENT = -1.0F;

    /**
     * Key in the entity's persistent data under which markAsSummon stores the summoner UUID and
     * from which getSummonerUuid reads it back.
     */
    public static final String SUMMONER_TAG = "aylelrpg_summoner";

    /**
     * Rules keyed by the dimension's resource key, read by the flight and bonus checks that start
     * from a Level.
     */
    private static final Map<ResourceKey<Level>, DimensionRules> DIMENSION_RULES = new ConcurrentHashMap<>();
    /**
     * The same rules keyed by the dimension id string. getRequiredLevelForDimension receives only
     * a string, so it reads this map. registerDimensionRules writes both maps together.
     */
    private static final Map<String, DimensionRules> DIMENSION_RULES_BY_ID = new ConcurrentHashMap<>();

    /**
     * Rank values returned by getMobRank. An uninitialized mob or one without the capability
     * reports MOB_RANK_NORMAL, and isBoss treats MOB_RANK_BOSS as conclusive.
     */
    public static final int MOB_RANK_NORMAL = 0;
    public static final int MOB_RANK_ELITE = 1;
    public static final int MOB_RANK_PRIMAL = 2;
    public static final int MOB_RANK_BOSS = 3;

    /**
     * Restorers run in registration order by restoreCompanionResources, each receiving the
     * companion and the fraction to restore.
     */
    private static final List<BiConsumer<LivingEntity, Double>> COMPANION_RESOURCE_RESTORERS =
            new CopyOnWriteArrayList<>();

    public static final String PROJECTILE_TAG_HITS_ALLIES = "aylelrpg_hits_allies";

    /**
     * Predicates combined with OR by isBlockProtected: the block counts as protected as soon as
     * one of them says so.
     */
    private static final List<BiPredicate<ServerLevel, BlockPos>> BLOCK_PROTECTIONS =
            new CopyOnWriteArrayList<>();

    /**
     * Client-side suppliers of the local player's companions, merged by getClientOwnCompanions.
     */
    private static final List<Supplier<List<PartyCompanionInfo>>> CLIENT_OWN_COMPANION_SOURCES =
            new CopyOnWriteArrayList<>();


    public static final String PLAYER_INVENTORY_SOURCE_ID = "aylelrpgleveling:inventory";

    /**
     * One source per NPC type; registering again for the same type replaces the earlier source.
     */
    private static final Map<String, ToLongFunction<ServerPlayer>> INTEREST_SOURCES =
            new ConcurrentHashMap<>();

    /**
     * Per NPC type, a function from a rarity name to candidate card stacks. A later registration
     * for the same type replaces the earlier one.
     */
    private static final Map<String, Function<String, List<ItemStack>>> LETTER_CARD_OPTIONS =
            new ConcurrentHashMap<>();
    /**
     * Per NPC type, a function that adjusts a card before it is handed to the player. Failures
     * fall back to the unchanged card in finishNotorietyLetterCard.
     */
    private static final Map<String, BiFunction<ServerPlayer, ItemStack, ItemStack>>
            LETTER_CARD_FINISHERS = new ConcurrentHashMap<>();

    /**
     * Page providers keyed by NPC type, filled by registerNpcNotorietyPage and read by
     * getNpcNotorietyPage and getNpcNotorietyPageTypes.
     */
    private static final Map<String, NpcNotorietyPageProvider> NOTORIETY_PAGES =
            new ConcurrentHashMap<>();

    /**
     * Style codes passed to showAngelWings. That method forwards the code in the packet without
     * checking it against these three values.
     */
    public static final int ANGEL_WINGS_STYLE_PROTECTION = 0;
    public static final int ANGEL_WINGS_STYLE_AVATAR = 1;
    public static final int ANGEL_WINGS_STYLE_ANGEL = 2;

    /**
     * Equivalent to getPlayerDerivedStat(player, "drop_rate"). A player without the RPG capability
     * gets 0.0, meaning no bonus.
     */
    public static double getPlayerDropRateBonus(Player player) {
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
            .map(data -> data.getDerivedStat("drop_rate"))
            .orElse(0.0);
    }

    /**
     * Returns 0 when the capability is absent. Mobs fall back to level 1 in getMobLevel instead.
     */
    public static int getPlayerLevel(Player player) {
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
            .map(data -> data.getLevel())
            .orElse(0);
    }

    /**
     * Reads one derived stat by name from the player's capability. A missing capability yields
     * 0.0; what an unknown stat name yields depends on PlayerRPGData.getDerivedStat.
     */
    public static double getPlayerDerivedStat(Player player, String statName) {
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
            .map(data -> data.getDerivedStat(statName))
            .orElse(0.0);
    }

    /**
     * Returns 0 when there is no capability or when m_41619_ reports true for the equipped card.
     * Otherwise it returns the card level stored on that stack.
     */
    public static int getEquippedCardTier(Player player) {
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
            .map(data -> {
                ItemStack card = data.getEquippedCardStack();
                if (card.m_41619_()) return 0;
                return ClassCardItem.getCardLevel(card);
            })
            .orElse(0);
    }

    /**
     * Returns null both when the capability is missing and when the capability holds a null class
     * id, so callers cannot tell the two cases apart.
     */
    public static String getActiveClassId(Player player) {
        PlayerRPGData data = player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).orElse(null);
        return data == null ? null : data.getActiveClassId();
    }


    /**
     * Decided by FacelessTraitPresenceFilter from the player's traits, independently of any class
     * data read elsewhere in this facade.
     */
    public static boolean isFaceless(Player player) {
        return FacelessTraitPresenceFilter.hasFacelessTrait(player);
    }

    /**
     * The disguise methods below all pass through to FacelessDisguiseManager. preferredFirst and
     * max are handed over unchanged, so their ordering and limit rules are applied there.
     */
    public static List<DisguiseCandidate> getDisguiseCandidates(ServerPlayer player, UUID preferredFirst, int max) {
        return FacelessDisguiseManager.getCandidates(player, preferredFirst, max);
    }

    public static boolean canDisguiseAs(ServerPlayer player, UUID targetId) {
        return FacelessDisguiseManager.canDisguiseAs(player, targetId);
    }

    public static boolean startDisguise(ServerPlayer player, UUID targetId) {
        return FacelessDisguiseManager.start(player, targetId);
    }

    public static void endDisguise(ServerPlayer player) {
        FacelessDisguiseManager.end(player);
    }

    public static boolean isDisguised(Player player) {
        return FacelessDisguiseManager.isDisguised(player);
    }

    public static String getDisguiseName(Player player) {
        return FacelessDisguiseManager.getDisguiseName(player);
    }


    /**
     * Rolls a sell value for an explicit rarity name through the public entry point of
     * RPGItemStatRoller.
     */
    public static void rollSellValue(ItemStack stack, String rarityName) {
        RPGItemStatRoller.rollSellValuePublic(stack, rarityName);
    }

    /**
     * Tries rarity sources in order: first getItemRarityName (rolled stats, external rarity, then
     * a declared rarity filtered by VALID_RARITIES), then a direct TooltipStyle.RarityStyledItem
     * check whose name is not filtered. Returns true only if a sell value was rolled.
     */
    public static boolean rollSellValueFromAnyRarity(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        String rarityName = getItemRarityName(stack);
        if (rarityName != null) {
            rollSellValue(stack, rarityName);
            return true;
        }
        if (stack.m_41720_() instanceof TooltipStyle.RarityStyledItem rarityItem) {
            rollSellValue(stack, rarityItem.getRarity().name());
            return true;
        }
        return false;
    }

    /**
     * DropPoolBuilder.registerItem returns a count, and this reports success only when it is above
     * zero. A null item is refused before the builder is called.
     */
    public static boolean registerDroppableItem(Item item) {
        if (item == null) return false;
        return DropPoolBuilder.registerItem(item) > 0;
    }

    /**
     * Same as the single-argument overload, but the builder also receives the factory that makes
     * the stacks for this item's drops.
     */
    public static boolean registerDroppableItem(Item item, Supplier<ItemStack> stackFactory) {
        if (item == null) return false;
        return DropPoolBuilder.registerItem(item, stackFactory) > 0;
    }

    /**
     * Hands the registry a supplier rather than a fixed number, so the registry reads the factor
     * whenever it asks the supplier.
     */
    public static void setDropWeightFactor(Item item, DoubleSupplier factor) {
        DropPoolRegistry.setWeightFactor(item, factor);
    }

    /**
     * A null item is ignored. A null factory removes any existing factory for the item instead of
     * storing null.
     */
    public static void registerItemStackFactory(Item item, Supplier<ItemStack> factory) {
        if (item == null) return;
        if (factory == null) {
            STACK_FACTORIES.remove(item);
        } else {
            STACK_FACTORIES.put(item, factory);
        }
    }

    /**
     * Uses the registered factory when it returns a usable stack and clamps the count to that
     * stack's limit. Otherwise it builds a plain stack with the full requested count, unclamped.
     * Example: count 100 and a factory stack whose m_41741_ is 64 gives 64; with no factory it
     * gives new ItemStack(item, 100).
     */
    public static ItemStack createItemStack(Item item, int count) {
        // A null item or a count of zero or less returns ItemStack.f_41583_ without consulting any
        // factory.
        if (item == null || count <= 0) return ItemStack.f_41583_;
        Supplier<ItemStack> factory = STACK_FACTORIES.get(item);
        if (factory != null) {
            try {
                ItemStack made = factory.get();
                // A factory result that is null or for which m_41619_ is true is skipped, and the
                // plain stack is built instead.
                if (made != null && !made.m_41619_()) {
                    // The requested count is capped at m_41741_ of the produced stack, so a
                    // factory cannot push a stack above its own limit through this path.
                    made.m_41764_(Math.min(count, made.m_41741_()));
                    return made;
                }
            } catch (RuntimeException ignored) {
                // A failing factory falls back to a plain stack.
            }
        }
        return new ItemStack(item, count);
    }

    /**
     * Null stacks and stacks for which m_41619_ is true are left untouched. Otherwise the flag is
     * written through m_41784_ as true.
     */
    public static void markUnsellable(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return;
        stack.m_41784_().m_128379_(UNSELLABLE_TAG, true);
    }

    /**
     * m_41782_ is checked before m_41783_ is read, so a stack with no tag returns false rather
     * than reading a missing tag.
     */
    public static boolean isUnsellable(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41782_()
                && stack.m_41783_().m_128471_(UNSELLABLE_TAG);
    }

    /**
     * Reports the sealed state kept by DropPoolRegistry.
     */
    public static boolean isDropPoolSealed() {
        return DropPoolRegistry.isSealed();
    }

    /**
     * Makes one independent roll against the rarity's configured rate, from the mob table when
     * isMob is true and from the container table otherwise. The isNether argument does not affect
     * the result. Example: a rate of 0.25 passes on roughly one call in four, a rate of 1.0 or
     * more always passes, and 0 or less never does.
     */
    @Deprecated
    public static boolean shouldItemDrop(ItemStack stack, boolean isNether, boolean isMob) {
        if (stack == null || stack.m_41619_()) return false;
        String rarityName = getItemRarityName(stack);
        if (rarityName == null) return false;
        double dropRate = isMob
                ? JsonConfigManager.getMobDropRateForRarity(rarityName)
                : JsonConfigManager.getContainerDropRateForRarity(rarityName);
        if (dropRate <= 0) return false;
        // nextDouble lies in [0, 1), and the comparison uses <=, so any rate of 1.0 or more passes
        // every time.
        return ThreadLocalRandom.current().nextDouble() <= dropRate;
    }

    /**
     * Falls back to level 1 when the mob has no RPG capability, unlike the player lookup, which
     * falls back to 0.
     */
    public static int getMobLevel(Mob mob) {
        return mob.getCapability(MobRPGDataProvider.MOB_RPG_DATA)
            .map(data -> data.getLevel())
            .orElse(1);
    }

    /**
     * A null level yields 1. Otherwise the zone level comes from the same position rule
     * MobLevelOnSpawnHandler uses when mobs spawn.
     */
    public static int getZoneLevelAt(Level level, double x, double z) {
        if (level == null) return 1;
        return MobLevelOnSpawnHandler.levelForPosition(level, x, z);
    }

    /**
     * Returns the enum name of the highest rarity the item stats config allows for that mob level.
     */
    public static String getMaxRarityNameForMobLevel(int mobLevel) {
        return ItemStatsConfigLoader.getMaxRarityForLevel(mobLevel).name();
    }

    /**
     * Precedence: stacks with rolled RPG stats report their rolled rarity, then an external rarity
     * stored on the stack, then a rarity declared by the item class. The declared name counts only
     * if it is in VALID_RARITIES, and null means no source matched.
     */
    public static String getItemRarityName(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        if (RPGItemNBTHelper.hasRPGStats(stack)) {
            return RPGItemNBTHelper.getRarity(stack).name();
        }
        String external = RPGItemNBTHelper.getExternalRarity(stack);
        if (external != null) return external;
        String rarityName = getDeclaredRarityName(stack.m_41720_());
        // A declared enum name outside VALID_RARITIES is treated as having no rarity rather than
        // being passed on.
        if (rarityName != null && VALID_RARITIES.contains(rarityName)) return rarityName;
        return null;
    }

    // Reads getRarity() reflectively from any implemented interface named "*$RarityStyledItem".
    public static String getDeclaredRarityName(Item item) {
        // A null item has no declared rarity.
        if (item == null) return null;
        try {
            // Walks the class chain up to Object and, for each class, inspects only the interfaces
            // that class itself declares. An interface inherited by another interface is not seen.
            for (Class<?> current = item.getClass(); current != null && current != Object.class;
                 current = current.getSuperclass()) {
                for (Class<?> implemented : current.getInterfaces()) {
                    if (!implemented.getName().endsWith("$RarityStyledItem")) continue;
                    Object rarity = implemented.getMethod("getRarity").invoke(item);
                    // The first matching interface decides the answer. A getRarity result that is
                    // not an Enum gives null rather than continuing the search.
                    return rarity instanceof Enum<?> enumRarity ? enumRarity.name() : null;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    public static String getItemRarityNameOnInventoryEntry(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        if (RPGItemNBTHelper.hasRPGStats(stack)) {
            return RPGItemNBTHelper.getRarity(stack).name();
        }
        // Stacks that neither carry RPG stats nor qualify for the inventory-entry roll have no
        // rarity here.
        if (!UnrolledItemBasicRollOnInventoryEntryHandler.isEligibleForInventoryEntryRoll(stack)) {
            return null;
        }
        MobRarity rarity = RPGItemStatRoller.predictBasicRollRarity(stack);
        return rarity == null ? null : rarity.name();
    }

    /**
     * Rolls stats from caller-supplied min and max pairs for physical and magical damage and for
     * attack and magic penetration percent. Each pair is handed to RPGItemStatRoller in the same
     * order.
     */
    public static void rollRPGItemStats(ItemStack stack, String rarityName,
                                        double physicalDamageMin, double physicalDamageMax,
                                        double magicalDamageMin, double magicalDamageMax,
                                        double attackPenPercentMin, double attackPenPercentMax,
                                        double magicPenPercentMin, double magicPenPercentMax) {
        RPGItemStatRoller.rollFromExternalStats(stack, rarityName,
                physicalDamageMin, physicalDamageMax, magicalDamageMin, magicalDamageMax,
                attackPenPercentMin, attackPenPercentMax, magicPenPercentMin, magicPenPercentMax);
    }

    /**
     * Registers a default stats entry for a registry name through the item stats config loader's
     * satellite defaults.
     */
    public static void registerItemStatsDefaults(String registryName,
            JsonObject head) {
        ItemStatsConfigLoader.registerSatelliteDefaults(registryName, head);
    }

    /**
     * Returns null when RPGWeaponTypeClassifier does not classify the stack.
     */
    public static String getWeaponTypeName(ItemStack stack) {
        WeaponType type = RPGWeaponTypeClassifier.getWeaponType(stack);
        return type == null ? null : type.name();
    }

    /**
     * Null stacks and stacks for which m_41619_ is true report 0 without reading NBT.
     */
    public static int getRolledDurability(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return 0;
        return RPGItemNBTHelper.getRolledDurability(stack);
    }

    /**
     * Builds the display name for the description id using the stack's rarity styling, through
     * RPGItemTooltipHelper.
     */
    public static Component getRarityStyledName(String descriptionId, ItemStack stack) {
        return RPGItemTooltipHelper.buildName(descriptionId, stack);
    }

    /**
     * Adds a set definition under setId to the equipment set config loader's defaults.
     */
    public static void registerEquipmentSetDefaults(String setId,
            JsonObject definition) {
        EquipmentSetBonusConfigLoader.registerSatelliteDefaults(setId, definition);
    }

    /**
     * Adds a boss loot entry for an entity id to the boss loot config loader's defaults.
     */
    public static void registerBossLootDefaults(String entityId,
            JsonObject entry) {
        BossLootConfigLoader.registerSatelliteDefaults(entityId, entry);
    }

    /**
     * Counts the pieces of the given set the player currently has equipped, as tracked by
     * PlayerEquipmentSetBonusTracker.
     */
    public static int getEquippedSetPieceCount(Player player, String setId) {
        return PlayerEquipmentSetBonusTracker.getEquippedPieces(player, setId);
    }


    /**
     * Lets RPGStaffItem decide whether the player can pay for a staff shot and deduct the cost.
     */
    @Deprecated
    public static boolean tryPayStaffShotMana(Player player, ItemStack staff) {
        return RPGStaffItem.tryPayShotMana(player, staff);
    }

    /**
     * Returns 80 ticks for a null stack or one for which m_41619_ is true. Otherwise the cooldown
     * is looked up by the item's registry key string, and an empty id is passed when the item has
     * no key.
     */
    @Deprecated
    public static int getStaffShotCooldownTicks(ItemStack staff) {
        if (staff == null || staff.m_41619_()) return 80;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(staff.m_41720_());
        return ItemStatsConfigLoader.getBoltCooldownTicks(key == null ? "" : key.toString());
    }


    /**
     * Attack rate computed from the player's spent stat points by PlayerStatPointSpender.
     */
    public static double getAttacksPerSecond(ServerPlayer player) {
        return PlayerStatPointSpender.getAttacksPerSecond(player);
    }

    /**
     * Damage factor for auto attacks of any living entity, as computed by RPGCombatHandler.
     */
    public static double getAutoAttackDamageFactor(LivingEntity entity) {
        return RPGCombatHandler.autoAttackDamageFactor(entity);
    }


    /**
     * Appends without checking for duplicates. The list exists only on the client distribution.
     */
    @Deprecated
    @OnlyIn(Dist.CLIENT)
    public static void registerGrimoirePage(IGrimoirePage page) {
        GRIMOIRE_PAGES.add(page);
    }

    /**
     * Returns a read-only view, so pages registered later still appear through a view obtained
     * earlier.
     */
    @Deprecated
    @OnlyIn(Dist.CLIENT)
    public static List<IGrimoirePage> getGrimoirePages() {
        return Collections.unmodifiableList(GRIMOIRE_PAGES);
    }


    /**
     * Tabs without an id, or with an empty id, are ignored, and a tab whose id is already present
     * is dropped, so the first registration for an id wins. The list is re-sorted after every
     * insertion while the lock is held.
     */
    @OnlyIn(Dist.CLIENT)
    public static void registerGrimoireTab(IGrimoirePage tab) {
        if (tab == null || tab.getTabId() == null || tab.getTabId().isEmpty()) return;
        synchronized (GRIMOIRE_TABS) {
            for (IGrimoirePage existant : GRIMOIRE_TABS) {
                if (existant.getTabId().equals(tab.getTabId())) return;
            }
            GRIMOIRE_TABS.add(tab);
            sortGrimoireTabs();
        }
    }

    /**
     * Returns an immutable copy taken under the same lock, so callers can iterate it while other
     * threads register tabs.
     */
    @OnlyIn(Dist.CLIENT)
    public static List<IGrimoirePage> getGrimoireTabs() {
        synchronized (GRIMOIRE_TABS) {
            return List.copyOf(GRIMOIRE_TABS);
        }
    }

    /**
     * Orders by effective sort key and then by tab id, so two tabs with the same key keep a stable
     * alphabetical order.
     */
    @OnlyIn(Dist.CLIENT)
    private static void sortGrimoireTabs() {
        GRIMOIRE_TABS.sort(Comparator.comparingInt(CalnotiaRPGAPI::effectiveSortKey)
                .thenComparing(IGrimoirePage::getTabId));
    }

    // Tabs with a configured custom order come before all others, in that order.
    @OnlyIn(Dist.CLIENT)
    private static int effectiveSortKey(IGrimoirePage tab) {
        int customIndex = GrimoireConfigLoader.getCustomOrderIndex(tab.getTabId());
        // Configured tabs are shifted to the bottom of the int range. Example: custom indexes 0
        // and 1 become Integer.MIN_VALUE and Integer.MIN_VALUE + 1, while a tab without a custom
        // index keeps its own sort order, such as 10.
        return customIndex >= 0 ? Integer.MIN_VALUE + customIndex : tab.getSortOrder();
    }


    /**
     * Reads the stored current mana and returns 0 when the capability is absent.
     */
    public static float getPlayerCurrentMana(Player player) {
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
            .map(data -> data.getCurrentMana()).orElse(0f);
    }

    /**
     * Maximum mana is the configured base mana plus the derived "mana_max" stat. Example: base 100
     * and mana_max 50 give 150.
     */
    public static float getPlayerMaxMana(Player player) {
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
            .map(data -> (float) LevelingConfigLoader.getBaseMana() + (float) data.getDerivedStat("mana_max"))
            .orElse(0f);
    }

    /**
     * All or nothing: if the current mana is below the amount, nothing is spent and the result is
     * false. A successful spend marks the data dirty so the change is flagged for saving and
     * syncing.
     */
    public static boolean consumeMana(Player player, int amount) {
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
            .map(data -> {
                if (data.getCurrentMana() < amount) return false;
                data.setCurrentMana(data.getCurrentMana() - amount);
                data.markDirty();
                return true;
            })
            .orElse(false);
    }

    /**
     * Float overload with the same all-or-nothing rule, for costs that are not whole numbers.
     */
    public static boolean consumeMana(Player player, float amount) {
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
            .map(data -> {
                if (data.getCurrentMana() < amount) return false;
                data.setCurrentMana(data.getCurrentMana() - amount);
                data.markDirty();
                return true;
            })
            .orElse(false);
    }

    /**
     * Returns the mana actually added, capped at the maximum. Example: 90 of 100 with 25 requested
     * sets 100 and returns 10. Mana already at or above the maximum is left as it is, and the
     * result is 0. The maximum is computed before the capability is opened.
     */
    public static float restorePlayerMana(Player player, float amount) {
        if (amount <= 0F) return 0F;
        float max = getPlayerMaxMana(player);
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
            .map(data -> {
                float before = data.getCurrentMana();
                float after = Math.min(max, before + amount);
                // When the current mana is above the maximum, min() gives a value below it, and
                // this check keeps the method from lowering mana.
                if (after <= before) return 0F;
                data.setCurrentMana(after);
                data.markDirty();
                return after - before;
            })
            .orElse(0F);
    }

    /**
     * crit_rate is treated as a percentage: a roll in [0, 100) below it crits. Example: crit_rate
     * 25 and crit_power 50 give a 25% chance of 1.5 and 1.0 otherwise. A negative crit_power is
     * clamped, so a crit never drops under 1.0.
     */
    public static double rollMagicCritMultiplier(Player player) {
        double critRate = getPlayerDerivedStat(player, "crit_rate");
        if (critRate <= 0) return 1.0;
        if (ThreadLocalRandom.current().nextDouble(100.0) < critRate) {
            double critPower = getPlayerDerivedStat(player, "crit_power");
            return 1.0 + Math.max(0.0, critPower) / 100.0;
        }
        return 1.0;
    }

    /**
     * Reads the stored current endurance and returns 0 when the capability is absent.
     */
    public static float getPlayerCurrentEndurance(Player player) {
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
            .map(data -> data.getCurrentEndurance()).orElse(0f);
    }

    /**
     * Maximum endurance is the configured base endurance plus the derived "endurance" stat.
     */
    public static float getPlayerMaxEndurance(Player player) {
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
            .map(data -> (float) LevelingConfigLoader.getBaseEndurance() + (float) data.getDerivedStat("endurance"))
            .orElse(0f);
    }

    /**
     * Same all-or-nothing rule as consumeMana, applied to endurance.
     */
    public static boolean consumeEndurance(Player player, int amount) {
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
            .map(data -> {
                if (data.getCurrentEndurance() < amount) return false;
                data.setCurrentEndurance(data.getCurrentEndurance() - amount);
                data.markDirty();
                return true;
            })
            .orElse(false);
    }

    /**
     * Float overload of consumeEndurance with the same behavior.
     */
    public static boolean consumeEndurance(Player player, float amount) {
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
            .map(data -> {
                if (data.getCurrentEndurance() < amount) return false;
                data.setCurrentEndurance(data.getCurrentEndurance() - amount);
                data.markDirty();
                return true;
            })
            .orElse(false);
    }

    /**
     * Written as !(amount > 0F), which rejects NaN as well as zero and negatives.
     */
    public static float restoreEndurance(Player player, float amount) {
        if (player == null || !(amount > 0F)) return 0F;
        float max = getPlayerMaxEndurance(player);
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
            .map(data -> {
                // A negative stored value counts as 0 here, so restoring from below zero starts at
                // zero. Example: current 80, max 100 and amount 50 restore 20, and 20 is returned.
                float current = Math.max(0F, data.getCurrentEndurance());
                // When the current value is above the maximum, max - current is negative and the
                // amount restored clamps to 0, so nothing changes.
                float restored = Math.max(0F, Math.min(amount, max - current));
                if (restored <= 0F) return 0F;
                data.setCurrentEndurance(current + restored);
                data.markDirty();
                return restored;
            })
            .orElse(0F);
    }


    /**
     * Reports whether MerchantEconomyHandler has a valens provider available.
     */
    public static boolean isValensEconomyAvailable() {
        return MerchantEconomyHandler.isValensAvailable();
    }

    /**
     * A null player yields -1. MerchantEconomyHandler's method name also marks a negative value as
     * its answer when no balance is available.
     */
    public static long getValensBalance(ServerPlayer player) {
        if (player == null) return -1L;
        return MerchantEconomyHandler.getValensBalanceOrNegative(player);
    }

    /**
     * Looks up a balance by UUID through the server, so it can be used for players who are not
     * online as a ServerPlayer.
     */
    public static long getValensBalance(MinecraftServer server, UUID playerUuid) {
        return MerchantEconomyHandler.getValensBalance(server, playerUuid);
    }

    /**
     * A zero or negative amount succeeds without contacting the economy. A null player fails.
     * Otherwise the withdrawal goes through the server and UUID taken from the player.
     */
    public static boolean tryWithdrawValens(ServerPlayer player, long amount) {
        if (amount <= 0L) return true;
        if (player == null) return false;
        return MerchantEconomyHandler.tryWithdrawValens(player.m_20194_(), player.m_20148_(), amount);
    }

    /**
     * Unlike the player overload, amounts and null values are passed on unchecked.
     */
    public static boolean tryWithdrawValens(MinecraftServer server, UUID playerUuid, long amount) {
        return MerchantEconomyHandler.tryWithdrawValens(server, playerUuid, amount);
    }

    /**
     * Same pre-checks as tryWithdrawValens: a non-positive amount returns true, and a null player
     * returns false.
     */
    public static boolean depositValens(ServerPlayer player, long amount) {
        if (amount <= 0L) return true;
        if (player == null) return false;
        return MerchantEconomyHandler.depositValens(player.m_20194_(), player.m_20148_(), amount);
    }

    /**
     * Passes the deposit straight to MerchantEconomyHandler with no pre-checks on the amount.
     */
    public static boolean depositValens(MinecraftServer server, UUID playerUuid, long amount) {
        return MerchantEconomyHandler.depositValens(server, playerUuid, amount);
    }

    /**
     * Returns whatever MerchantEconomyHandler.registerProvider reports for this provider.
     */
    public static boolean registerValensProvider(IValensProvider provider) {
        return MerchantEconomyHandler.registerProvider(provider);
    }

    /**
     * Tells MerchantEconomyHandler that the player's balance changed elsewhere.
     */
    public static void notifyValensBalanceChanged(MinecraftServer server, UUID playerUuid) {
        MerchantEconomyHandler.notifyBalanceChanged(server, playerUuid);
    }


    /**
     * Stat carrier types receive RPG stats when they spawn. Several methods below, such as
     * setExternalStatBonus, applySummonStatsFromOwner and setPetWornItems, only act on these
     * types.
     */
    public static boolean registerStatCarrierType(EntityType<?> type) {
        return MobRPGDataAttachOnSpawnHandler.registerStatCarrierType(type);
    }


    /**
     * Reads from the client cache once it has loaded on a client distribution, and from the
     * server-side leveling config otherwise. getInitialStatPoints and getMaxLevelForTier choose
     * their source the same way.
     */
    public static int getStatPointsPerLevel() {
        return useClientConfigCache()
                ? StatsConfigClientCache.getStatPointsPerLevel()
                : LevelingConfigLoader.getStatPointsPerLevel();
    }

    public static int getInitialStatPoints() {
        return useClientConfigCache()
                ? StatsConfigClientCache.getInitialStatPoints()
                : LevelingConfigLoader.getInitialStatPoints();
    }

    /**
     * Maximum level is the tier times the levels per tier. Example: tier 3 with 10 levels per tier
     * gives 30, and tier 0 gives 0.
     */
    public static int getMaxLevelForTier(int tier) {
        int levelsPerTier = useClientConfigCache()
                ? StatsConfigClientCache.getLevelsPerTier()
                : LevelingConfigLoader.getLevelsPerTier();
        return tier * levelsPerTier;
    }

    /**
     * Cost of the next level taken from the XP curve alone, without needing a player.
     */
    public static long getXPRequiredForNextLevel(int currentLevel) {
        return PlayerXPCurveCalculator.getXPRequiredForNextLevel(currentLevel);
    }

    /**
     * Grants a share of the XP needed for the player's next level, and only to players with a
     * non-empty active class. The !(fraction > 0.0) test also rejects NaN.
     */
    public static long grantPlayerXpFractionOfLevel(ServerPlayer player, double fraction) {
        if (player == null || !(fraction > 0.0)) return 0L;
        boolean hasClass = player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map(data -> data.getActiveClassId() != null && !data.getActiveClassId().isEmpty())
                .orElse(false);
        if (!hasClass) return 0L;
        long needed = PlayerRPGLevelManager.getXPRequiredForNextLevel(player);
        // The grant is rounded and never below 1. Example: 1200 needed at 0.25 gives 300, while
        // 100 needed at 0.001 rounds to 0 and is raised to 1.
        long amount = Math.max(1L, Math.round(needed * fraction));
        PlayerRPGLevelManager.addXP(player, amount);
        return amount;
    }

    public static double getFusionFailureChance(String rarityName, int playerTier) {
        return FusionConfigLoader.getFailureChance(rarityName, playerTier);
    }


    /**
     * Writes every MajorStatType, using 0 for stats missing from the map, so the call replaces the
     * full stat set rather than merging into it. It then recomputes derived stats, applies walking
     * speed to stat carrier types, and marks the data initialized.
     */
    public static boolean applyMajorStats(LivingEntity entity, Map<MajorStatType, Integer> majorStats) {
        if (entity == null || majorStats == null) return false;
        return entity.getCapability(MobRPGDataProvider.MOB_RPG_DATA)
                .map(data -> {
                    EnumMap<MajorStatType, Integer> full =
                            new EnumMap<>(MajorStatType.class);
                    for (MajorStatType stat : MajorStatType.values()) {
                        int value = majorStats.getOrDefault(stat, 0);
                        full.put(stat, value);
                        data.setMajorStat(stat, value);
                    }
                    data.recalculateDerivedStats();
                    if (MobRPGDataAttachOnSpawnHandler.isStatCarrierType(entity.m_6095_())) {
                        applyPetWalk(entity, data.getDerivedStat("movement_speed"));
                    }
                    data.setInitialized(true);
                    return true;
                })
                .orElse(false);
    }

    /**
     * Converts a pet's attack speed points into attacks per second through a whole number of ticks
     * between attacks. Example: 10 ticks gives 2.0 for a melee pet, while a ranged pet is held at
     * 20 ticks and so at 1.0.
     */
    public static double getPetAttacksPerSecond(EntityType<?> type, double attackSpeedPoints) {
        boolean ranged = isRangedPetType(type);
        double attacksPerSecond = AutoAttackRules.attacksPerSecondFromBase(
                AutoAttackRules.baseSpeedForPetType(type, ranged), attackSpeedPoints);
        int ticks = AutoAttackRules.ticksBetweenAttacks(attacksPerSecond);
        // Ranged pets never attack more than once per second.
        if (ranged) {
            ticks = Math.max(ticks, 20);
        }
        // 20.0 is the number of game ticks per second, so the result reflects the rounded tick
        // interval rather than the raw rate.
        return 20.0 / ticks;
    }

    /**
     * Walking speed multiplier for a pet type at the given movement speed stat, from
     * PlayerMovementSpeedRules.
     */
    public static double getPetWalkMultiplier(EntityType<?> type, double movementSpeed) {
        return PlayerMovementSpeedRules.petWalkMultiplier(type, movementSpeed);
    }

    /**
     * Does nothing when the creature lacks the Attributes.f_22279_ attribute. Otherwise the
     * multiplier is derived from the type, the attribute's m_22115_ value and the movement stat.
     */
    private static void applyPetWalk(LivingEntity creature, double movementSpeed) {
        AttributeInstance speed = creature.m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        MobLevelOnSpawnHandler.applyWalkMultiplier(creature,
                PlayerMovementSpeedRules.petAttributeMultiplier(
                        creature.m_6095_(), speed.m_22115_(), movementSpeed));
    }

    /**
     * Returns 0 for a null type or for a type whose default attributes lack Attributes.f_22279_.
     * Only then is the blocks-per-second figure computed.
     */
    public static double getPetWalkBlocksPerSecond(EntityType<?> type, double movementSpeed) {
        if (type == null) return 0.0;
        AttributeSupplier attributes = DefaultAttributes.m_22297_(type);
        if (attributes == null || !attributes.m_22258_(Attributes.f_22279_)) return 0.0;
        return PlayerMovementSpeedRules.petWalkBlocksPerSecond(type, movementSpeed);
    }

    /**
     * Damage is the type's ratio times the stat, and a negative stat counts as 0. Example: ratio
     * 0.8 and stat 50 give 40.
     */
    public static double getPetAutoAttackDamage(EntityType<?> type, double stat) {
        return AutoAttackRules.ratioForPetType(type) * Math.max(0.0, stat);
    }

    // Creates a throwaway instance once per type to see whether it is a ranged attacker.
    private static boolean isRangedPetType(EntityType<?> type) {
        // A null type is treated as melee.
        if (type == null) return false;
        Boolean cached = RANGED_PET_BY_TYPE.get(type);
        if (cached != null) return cached;

        Level level = levelForTypeProbe();
        // With no level to create a probe in, the answer is false but is not cached, so a later
        // call can still probe.
        if (level == null) return false;
        boolean ranged;
        try {
            Entity probe = type.m_20615_(level);
            ranged = probe instanceof RangedAttackMob;
            if (probe != null) probe.m_146870_();
        } catch (Throwable t) {
            ranged = false;
        }
        RANGED_PET_BY_TYPE.put(type, ranged);
        return ranged;
    }

    /**
     * Prefers the server's m_129783_ level when the server reports m_18695_, then the client world
     * on a client distribution, and otherwise returns null.
     */
    private static Level levelForTypeProbe() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null && server.m_18695_()) return server.m_129783_();
        if (FMLEnvironment.dist.isClient()) {
            try {
                return LogicalSidedProvider.CLIENTWORLD.get(LogicalSide.CLIENT).orElse(null);
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    /**
     * Derived stat from the mob capability, or 0 for a null entity or one without the capability.
     */
    public static double getEntityDerivedStat(LivingEntity entity, String name) {
        if (entity == null) return 0;
        return entity.getCapability(MobRPGDataProvider.MOB_RPG_DATA)
                .map(data -> data.getDerivedStat(name))
                .orElse(0.0);
    }

    /**
     * Pet maximum is the configured pet base plus the pet's derived stat. Example: a pet base hp
     * of 40 and hp_max 25 give 65. getPetMaxMana and getPetMaxEndurance follow the same pattern.
     */
    public static float getPetMaxHealth(LivingEntity pet) {
        return (float) LevelingConfigLoader.getPetBaseHp()
                + (float) getEntityDerivedStat(pet, "hp_max");
    }

    public static float getPetMaxMana(LivingEntity pet) {
        return (float) LevelingConfigLoader.getPetBaseMana()
                + (float) getEntityDerivedStat(pet, "mana_max");
    }

    public static float getPetMaxEndurance(LivingEntity pet) {
        return (float) LevelingConfigLoader.getPetBaseEndurance()
                + (float) getEntityDerivedStat(pet, "endurance");
    }

    /**
     * Same as the two-argument overload with no percentage bonuses.
     */
    public static Map<String, Double> calculateDerivedStats(Map<MajorStatType, Integer> majorStats) {
        return calculateDerivedStats(majorStats, null);
    }

    /**
     * Fills in every MajorStatType, using 0 for missing entries, before calling the calculator. A
     * null map is treated as all zeros.
     */
    public static Map<String, Double> calculateDerivedStats(Map<MajorStatType, Integer> majorStats,
                                                            Map<String, Double> derivedPercentBonuses) {
        EnumMap<MajorStatType, Integer> full = new EnumMap<>(MajorStatType.class);
        for (MajorStatType stat : MajorStatType.values()) {
            full.put(stat, majorStats == null ? 0 : majorStats.getOrDefault(stat, 0));
        }
        return PlayerDerivedStatCalculator.calculate(full, derivedPercentBonuses);
    }

    /**
     * Like the two-argument version, but the calculator also applies the pet type's stat
     * affinities as conversions.
     */
    public static Map<String, Double> calculateDerivedStats(Map<MajorStatType, Integer> majorStats,
                                                            Map<String, Double> derivedPercentBonuses,
                                                            EntityType<?> petType) {
        EnumMap<MajorStatType, Integer> full = new EnumMap<>(MajorStatType.class);
        for (MajorStatType stat : MajorStatType.values()) {
            full.put(stat, majorStats == null ? 0 : majorStats.getOrDefault(stat, 0));
        }
        return PlayerDerivedStatCalculator.calculateWithConversions(full, derivedPercentBonuses,
                AutoAttackRules.petStatAffinities(petType));
    }

    /**
     * Per major stat, the derived stats it feeds for the pet type and their factors, as defined by
     * AutoAttackRules.
     */
    public static Map<MajorStatType, Map<String, Double>> getPetStatAffinities(EntityType<?> petType) {
        return AutoAttackRules.petStatAffinities(petType);
    }

    /**
     * Always true outside a client distribution. On a client it becomes true once the stats cache
     * has loaded. Any error during the check reads as not ready.
     */
    public static boolean areStatsConfigReadyForClient() {
        try {
            if (!FMLEnvironment.dist.isClient()) return true;
            return StatsConfigClientCache.isLoaded();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Chooses the client cache only on a client distribution once it has loaded. Any error falls
     * back to the server-side loaders.
     */
    private static boolean useClientConfigCache() {
        try {
            return FMLEnvironment.dist.isClient() && StatsConfigClientCache.isLoaded();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Pet base is the player base scaled by the configured percentage and rounded to a whole
     * number. Example: base hp 155 at 33% is 51.15, which becomes 51.
     */
    private static float petBaseFromClientCache(double playerBase) {
        return Math.round(playerBase * StatsConfigClientCache.getPetBaseResourcesPercent() / 100.0);
    }

    /**
     * Uses the client cache when it is active, and LevelingConfigLoader's pet value otherwise.
     * getPetBaseMana and getPetBaseEndurance make the same choice.
     */
    public static float getPetBaseHealth() {
        if (useClientConfigCache()) {
            return petBaseFromClientCache(StatsConfigClientCache.getBaseHp());
        }
        return LevelingConfigLoader.getPetBaseHp();
    }

    public static float getPetBaseMana() {
        if (useClientConfigCache()) {
            return petBaseFromClientCache(StatsConfigClientCache.getBaseMana());
        }
        return LevelingConfigLoader.getPetBaseMana();
    }

    public static float getPetBaseEndurance() {
        if (useClientConfigCache()) {
            return petBaseFromClientCache(StatsConfigClientCache.getBaseEndurance());
        }
        return LevelingConfigLoader.getPetBaseEndurance();
    }

    // A negative current value means "not yet initialized" and yields the maximum.
    public static float regeneratePetMana(LivingEntity pet, float currentMana) {
        // A null pet returns the value it was given, so a caller's stored value stays as it was.
        if (pet == null) return currentMana;
        float max = getPetMaxMana(pet);
        // A pet with no positive maximum always reports 0 mana.
        if (max <= 0F) return 0F;
        if (currentMana < 0F) return max;
        if (currentMana >= max) return max;
        // One call adds one full step: a flat amount, plus a percentage of the maximum, plus the
        // pet's bonus. The caller decides how often to call. Example: flat 2, 5% of 100 and a
        // bonus of 1 add 8, so 95 becomes min(103, 100) = 100.
        float regen = (float) StatsConfigLoader.getResourceRegen("mana_regen_per_second")
                + max * (float) (StatsConfigLoader.getResourceRegen("mana_regen_percent_of_max") / 100.0)
                + (float) getEntityDerivedStat(pet, "mana_regen_bonus");
        return Math.min(currentMana + regen, max);
    }

    /**
     * Same steps as regeneratePetMana, using the endurance settings and the pet's
     * endurance_regen_bonus.
     */
    public static float regeneratePetEndurance(LivingEntity pet, float currentEndurance) {
        if (pet == null) return currentEndurance;
        float max = getPetMaxEndurance(pet);
        if (max <= 0F) return 0F;
        if (currentEndurance < 0F) return max;
        if (currentEndurance >= max) return max;
        float regen = (float) StatsConfigLoader.getResourceRegen("endurance_regen_per_second")
                + max * (float) (StatsConfigLoader.getResourceRegen("endurance_regen_percent_of_max") / 100.0)
                + (float) getEntityDerivedStat(pet, "endurance_regen_bonus");
        return Math.min(currentEndurance + regen, max);
    }

    /**
     * Works only on the value passed in and does not change the pet. A cost of zero or less leaves
     * the value unchanged, and a shortfall returns RESOURCE_INSUFFICIENT without spending
     * anything.
     */
    public static float consumePetMana(LivingEntity pet, float current, float cost) {
        if (pet == null) return current;
        if (cost <= 0F) return current;
        if (current < cost) return RESOURCE_INSUFFICIENT;
        return current - cost;
    }

    /**
     * Same rules as consumePetMana, for endurance.
     */
    public static float consumePetEndurance(LivingEntity pet, float current, float cost) {
        if (pet == null) return current;
        if (cost <= 0F) return current;
        if (current < cost) return RESOURCE_INSUFFICIENT;
        return current - cost;
    }

    /**
     * Sets a named bonus on a player or on a stat carrier mob. The one-element arrays carry the
     * result out of the lambdas. Nothing is refreshed unless the bonus container reports a change,
     * and a null or empty source is refused.
     */
    public static boolean setExternalStatBonus(LivingEntity entity, String source,
                                               Map<MajorStatType, Integer> majorBonuses,
                                               Map<String, Double> derivedBonusesPercent) {
        if (entity == null || source == null || source.isEmpty()) return false;
        // For players the refresh happens outside the capability lambda, after the container has
        // been updated.
        if (entity instanceof ServerPlayer player) {
            final boolean[] changed = {false};
            player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
                changed[0] = data.getExternalStatBonuses()
                        .set(source, majorBonuses, derivedBonusesPercent);
            });
            if (changed[0]) refreshPlayerAfterBonusChange(player);
            return changed[0];
        }
        // Mobs that are not stat carrier types are refused before their capability is opened.
        if (!MobRPGDataAttachOnSpawnHandler.isStatCarrierType(entity.m_6095_())) return false;
        final boolean[] changed = {false};
        entity.getCapability(MobRPGDataProvider.MOB_RPG_DATA).ifPresent(data -> {
            if (!data.getExternalStatBonuses().set(source,
                    majorBonuses, derivedBonusesPercent)) return;
            data.recalculateDerivedStats();
            changed[0] = true;
        });
        return changed[0];
    }

    /**
     * Removes a named bonus and refreshes only on change. Unlike setExternalStatBonus, it does not
     * check isStatCarrierType for mobs, and only a null source is refused.
     */
    public static boolean removeExternalStatBonus(LivingEntity entity, String source) {
        if (entity == null || source == null) return false;
        if (entity instanceof ServerPlayer player) {
            final boolean[] changed = {false};
            player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
                changed[0] = data.getExternalStatBonuses().remove(source);
            });
            if (changed[0]) refreshPlayerAfterBonusChange(player);
            return changed[0];
        }
        final boolean[] changed = {false};
        entity.getCapability(MobRPGDataProvider.MOB_RPG_DATA).ifPresent(data -> {
            if (!data.getExternalStatBonuses().remove(source)) return;
            data.recalculateDerivedStats();
            changed[0] = true;
        });
        return changed[0];
    }

    /**
     * The derived stat cache is invalidated before the attribute modifiers are applied, so they
     * are built from the changed bonuses. The client sync then runs last, after both.
     */
    private static void refreshPlayerAfterBonusChange(ServerPlayer player) {
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            data.invalidateDerivedStatsCache();
            PlayerStatPointSpender.applyAttributeModifiers(player, data);
        });
        PlayerRPGLevelManager.syncPlayerDataToClient(player);
    }


    /**
     * Nothing is stored if either argument is null. The UUID is written under SUMMONER_TAG with
     * m_128362_.
     */
    public static void markAsSummon(Entity summon, UUID summonerUuid) {
        if (summon == null || summonerUuid == null) return;
        summon.getPersistentData().m_128362_(SUMMONER_TAG, summonerUuid);
    }

    /**
     * Copies each of the owner's combat stats scaled by the fraction, with negative fractions
     * treated as 0 and null values as 0. It takes the owner's level, at least 1, and applies
     * walking speed. Example: fraction 0.5 turns an owner stat of 40 into 20.
     */
    public static boolean applySummonStatsFromOwner(LivingEntity summon, Player owner, double fraction) {
        if (summon == null || owner == null) return false;
        if (!MobRPGDataAttachOnSpawnHandler.isStatCarrierType(summon.m_6095_())) return false;
        final double part = Math.max(0.0, fraction);
        final Map<String, Double> ownerStats = RPGCombatHandler.getCombatStats(owner);
        final int ownerLevel = getPlayerLevel(owner);

        return summon.getCapability(MobRPGDataProvider.MOB_RPG_DATA)
                .map(data -> {
                    for (Map.Entry<String, Double> entry : ownerStats.entrySet()) {
                        Double value = entry.getValue();
                        data.setDerivedStat(entry.getKey(), value == null ? 0.0 : value * part);
                    }
                    data.setLevel(Math.max(1, ownerLevel));
                    // mana_max is overwritten after the copy, using the owner's full maximum mana
                    // from PlayerResourceFullRestorer times the fraction rather than the copied
                    // mana_max.
                    data.setDerivedStat("mana_max", part * PlayerResourceFullRestorer.maxMana(ownerStats));
                    applyPetWalk(summon, data.getDerivedStat("movement_speed"));
                    data.setInitialized(true);
                    return true;
                })
                .orElse(false);
    }

    /**
     * A null creature gives 0. Otherwise the interval comes from MobAttackCadenceHandler for melee
     * or ranged attacks.
     */
    public static int getAttackIntervalTicks(Mob creature, boolean ranged) {
        if (creature == null) return 0;
        return MobAttackCadenceHandler.intervalTicks(creature, ranged);
    }


    /**
     * pvp picks the PLAYERS metric and otherwise CREATURES. A null server gives 0.
     */
    public static long getPlayerClassKills(MinecraftServer server, UUID player, String classId, boolean pvp) {
        if (server == null) return 0L;
        return ClassKillRankingData.get(server).getPlayerClassKills(player, classId,
                pvp ? ClassKillRankingData.Metric.PLAYERS : ClassKillRankingData.Metric.CREATURES);
    }

    public static long getClassKillTotal(MinecraftServer server, String classId, boolean pvp) {
        if (server == null) return 0L;
        return ClassKillRankingData.get(server).getClassTotal(classId,
                pvp ? ClassKillRankingData.Metric.PLAYERS : ClassKillRankingData.Metric.CREATURES);
    }


    /**
     * An entry in the leveling config takes precedence over registered dimension rules. Negative
     * rule values count as 0, and an unknown or null id needs level 0.
     */
    public static int getRequiredLevelForDimension(String dimensionId) {
        if (dimensionId == null) return 0;
        if (LevelingConfigLoader.hasRequiredLevelForDimension(dimensionId)) {
            return LevelingConfigLoader.getRequiredLevelForDimension(dimensionId);
        }
        DimensionRules rules = DIMENSION_RULES_BY_ID.get(dimensionId);
        return rules == null ? 0 : Math.max(0, rules.requiredLevel());
    }

    /**
     * Players for whom m_7500_ or m_5833_ is true may always enter, as may anyone when the
     * required level is 0. Example: required 20 with player level 19 refuses entry.
     */
    public static boolean canEnterDimension(Player player, String dimensionId) {
        if (player == null || player.m_7500_() || player.m_5833_()) return true;
        int required = getRequiredLevelForDimension(dimensionId);
        return required <= 0 || getPlayerLevel(player) >= required;
    }

    /**
     * Writes both maps, using the key's m_135782_ string for the id map, so both lookups stay in
     * step. A null dimension or null rules are ignored.
     */
    public static void registerDimensionRules(ResourceKey<Level> dimension, DimensionRules rules) {
        if (dimension == null || rules == null) return;
        DIMENSION_RULES.put(dimension, rules);
        DIMENSION_RULES_BY_ID.put(dimension.m_135782_().toString(), rules);
    }

    @Nullable
    public static DimensionRules getDimensionRules(ResourceKey<Level> dimension) {
        if (dimension == null) return null;
        return DIMENSION_RULES.get(dimension);
    }

    /**
     * Rules are looked up through the level's m_46472_ key, and a level without rules allows
     * flight.
     */
    public static boolean isFlightForbiddenInDimension(Level level) {
        DimensionRules rules = level == null ? null : DIMENSION_RULES.get(level.m_46472_());
        return rules != null && rules.flightForbidden();
    }

    /**
     * Negative configured bonuses are clamped to 0, and levels without rules get 0.
     */
    public static double getDimensionXpBonusPercent(Level level) {
        DimensionRules rules = level == null ? null : DIMENSION_RULES.get(level.m_46472_());
        return rules == null ? 0 : Math.max(0, rules.xpBonusPercent());
    }

    public static double getDimensionValensBonusPercent(Level level) {
        DimensionRules rules = level == null ? null : DIMENSION_RULES.get(level.m_46472_());
        return rules == null ? 0 : Math.max(0, rules.valensBonusPercent());
    }

    /**
     * Per-dimension settings: minimum player level, whether flight is forbidden, and XP and valens
     * bonuses in percent.
     */
    public record DimensionRules(int requiredLevel, boolean flightForbidden, double xpBonusPercent, double valensBonusPercent) {}

    /**
     * Reads the summon's mana_max as written by applySummonStatsFromOwner, clamped at 0.
     */
    public static double getSummonMaxMana(LivingEntity summon) {
        if (summon == null) return 0.0;
        return summon.getCapability(MobRPGDataProvider.MOB_RPG_DATA)
                .map(data -> Math.max(0.0, data.getDerivedStat("mana_max")))
                .orElse(0.0);
    }

    /**
     * Same formula as regeneratePetMana's step, but per second and based on the summon's mana_max.
     * Example: flat 2, 5% of 60 and a bonus of 0 give 5 per second. A summon with no mana
     * regenerates 0.
     */
    public static double getSummonManaRegenPerSecond(LivingEntity summon) {
        if (summon == null) return 0.0;
        return summon.getCapability(MobRPGDataProvider.MOB_RPG_DATA)
                .map(data -> {
                    double max = Math.max(0.0, data.getDerivedStat("mana_max"));
                    if (max <= 0.0) return 0.0;
                    return Math.max(0.0,
                            StatsConfigLoader.getResourceRegen("mana_regen_per_second")
                            + max * StatsConfigLoader.getResourceRegen("mana_regen_percent_of_max") / 100.0
                            + data.getDerivedStat("mana_regen_bonus"));
                })
                .orElse(0.0);
    }

    /**
     * Returns null unless m_128403_ reports a UUID under SUMMONER_TAG.
     */
    public static UUID getSummonerUuid(Entity entity) {
        if (entity == null) return null;
        CompoundTag data = entity.getPersistentData();
        return data.m_128403_(SUMMONER_TAG) ? data.m_128342_(SUMMONER_TAG) : null;
    }

    /**
     * Returns the registered effect instance from ModMobEffects, as getMagicResistanceEffect does
     * for magic resistance.
     */
    public static MobEffect getPhysicalResistanceEffect() {
        return ModMobEffects.PHYSICAL_RESISTANCE.get();
    }

    public static MobEffect getMagicResistanceEffect() {
        return ModMobEffects.MAGIC_RESISTANCE.get();
    }

    /**
     * baseTicks is the starting duration handed to FearEffectManager, which applies its own rules
     * to it.
     */
    public static boolean applyFear(LivingEntity source, LivingEntity target, int baseTicks) {
        return FearEffectManager.apply(source, target, baseTicks);
    }

    public static boolean isFeared(LivingEntity entity) {
        return FearEffectManager.isFeared(entity);
    }

    /**
     * Takes a plain Entity so client code can check any rendered entity, not only living ones.
     */
    public static boolean isFearedClient(Entity entity) {
        return FearEffectManager.isFearedClient(entity);
    }

    /**
     * Makes the target focus on the taunter for the given number of ticks, through
     * TauntEffectManager.
     */
    public static boolean applyTaunt(LivingEntity taunter, LivingEntity target, int ticks) {
        return TauntEffectManager.apply(taunter, target, ticks);
    }

    public static boolean isTaunted(LivingEntity entity) {
        return TauntEffectManager.isTaunted(entity);
    }

    /**
     * Gives the taunter a percentage damage reduction for a number of ticks.
     */
    public static void grantTauntDamageReduction(LivingEntity taunter, int ticks, double percent) {
        TauntEffectManager.grantDamageReduction(taunter, ticks, percent);
    }

    /**
     * totalDamage is spread by BleedEffectManager over durationTicks.
     */
    public static boolean applyBleed(LivingEntity attacker, LivingEntity target, double totalDamage, int durationTicks) {
        return BleedEffectManager.apply(attacker, target, totalDamage, durationTicks);
    }

    /**
     * percent scales the attacker's physical or magical power into damage, according to the
     * physical flag.
     */
    public static double computePowerBasedAlterationDamage(LivingEntity attacker, LivingEntity target,
                                                           double percent, boolean physical) {
        return RPGCombatHandler.computePowerBasedAlterationDamage(attacker, target, percent, physical);
    }

    /**
     * hitDamage is passed with the mark so ThiefThreadMarkManager can base later effects on it.
     */
    public static void addThiefBladeMark(ServerPlayer thief, LivingEntity target, double hitDamage) {
        ThiefThreadMarkManager.addMark(thief, target, hitDamage);
    }

    public static void setAssassinShadowCount(ServerPlayer player, int count) {
        AssassinOmbresAffameesSkill.setShadowCount(player, count);
    }

    /**
     * A null player reads as 0 shadows. Otherwise the count is looked up by UUID.
     */
    public static int getAssassinShadowCount(ServerPlayer player) {
        return player == null ? 0 : AssassinOmbresAffameesSkill.getShadowCount(player.m_20148_());
    }

    public static int getThiefBladeMarks(ServerPlayer thief, LivingEntity target) {
        return ThiefThreadMarkManager.getMarks(thief, target);
    }

    /**
     * For the given ticks, GuaranteedDodgeManager treats the player's dodges as guaranteed.
     */
    public static void grantGuaranteedDodge(ServerPlayer player, int ticks) {
        GuaranteedDodgeManager.grant(player, ticks);
    }

    /**
     * Returns the message VoleurPickpocketSkill gives when this target cannot be pickpocketed by
     * this thief.
     */
    public static Component getPickpocketBlockedMessage(ServerPlayer thief, LivingEntity target) {
        return VoleurPickpocketSkill.getBlockedMessage(thief, target);
    }

    public static void tryPickpocket(ServerPlayer thief, LivingEntity target) {
        VoleurPickpocketSkill.resolveFromSpell(thief, target);
    }

    /**
     * Same as the two-argument overload, but with caller-supplied tuning numbers for
     * VoleurPickpocketSkill.
     */
    public static void tryPickpocket(ServerPlayer thief, LivingEntity target, PickpocketTuning tuning) {
        VoleurPickpocketSkill.resolveFromSpell(thief, target, tuning);
    }

    /**
     * Only the success flag of the duel result reaches the caller.
     */
    public static boolean resolveStealthAction(ServerPlayer thief, LivingEntity target,
                                               CalnotiaStealthActionFailedEvent.Action action) {
        return StealthActionDuel.resolve(thief, target, action).success();
    }

    public static boolean rollStealthDuel(ServerPlayer thief, LivingEntity target) {
        return StealthActionDuel.rollPlainDuel(thief, target);
    }

    /**
     * Returns the array produced by RPGCombatHandler, describing the attacker's physical attack at
     * the moment of the call.
     */
    public static double[] snapshotPhysicalAttack(LivingEntity attacker) {
        return RPGCombatHandler.snapshotPhysicalAttack(attacker);
    }

    /**
     * Applies the target's physical armor to raw damage after flat and percentage penetration, as
     * RPGCombatHandler computes it.
     */
    public static double reduceByPhysicalArmor(LivingEntity target, double raw, double flatPen, double percentPen) {
        return RPGCombatHandler.reduceByPhysicalArmor(target, raw, flatPen, percentPen);
    }

    /**
     * Applies the class poison with a damage per second over durationTicks and returns
     * PoisonEffectManager's result.
     */
    public static int applyClassPoison(LivingEntity attacker, LivingEntity target, double damagePerSecond,
                                       int durationTicks) {
        return PoisonEffectManager.apply(attacker, target, damagePerSecond, durationTicks);
    }

    public static MobEffect getClassPoisonEffect() {
        return PoisonEffectManager.effect();
    }

    /**
     * Adds count extra stacks of the archer skill for the player.
     */
    public static void grantHunterEyeStacks(ServerPlayer player, int count) {
        ArcherOeilDuChasseurSkill.grantExtraStacks(player, count);
    }

    public static MobEffect getFearEffect() {
        return ModMobEffects.FEAR.get();
    }

    // The effect amplifier encodes the percentage (amplifier + 1 = percent).
    public static boolean applyArmorBreak(LivingEntity source, LivingEntity target, double percent, int ticks) {
        // The !(percent >= 1.0) test rejects NaN and anything under 1%. Dead targets, those for
        // which m_6084_ is false, and non-positive durations are refused too.
        if (target == null || !target.m_6084_() || ticks <= 0 || !(percent >= 1.0)) return false;
        // Example: 30% becomes amplifier 29, 1.4% rounds to 1 and becomes 0, and 300% is capped at
        // 254.
        int amplifier = (int) Math.max(0L, Math.min(254L, Math.round(percent) - 1L));
        // The effect is shown with particles and an icon, and is applied through m_147207_ with
        // source passed as the entity credited for it.
        return target.m_147207_(new MobEffectInstance(ModMobEffects.ARMOR_BREAK.get(), ticks, amplifier,
                false, true, true), source);
    }

    /**
     * Uses the same percentage encoding and checks as applyArmorBreak, but on the entity itself
     * and with particles hidden.
     */
    public static boolean applyDrawnBlade(LivingEntity entity, double percent, int ticks) {
        if (entity == null || !entity.m_6084_() || ticks <= 0 || !(percent >= 1.0)) return false;
        int amplifier = (int) Math.max(0L, Math.min(254L, Math.round(percent) - 1L));
        MobEffect effect = ModMobEffects.DRAWN_BLADE.get();
        // The old effect is removed first, so a weaker or shorter new instance replaces it instead
        // of being merged with the one already present.
        entity.m_21195_(effect);
        return entity.m_7292_(new MobEffectInstance(effect, ticks, amplifier, false, false, true));
    }

    public static MobEffect getArmorBreakEffect() {
        return ModMobEffects.ARMOR_BREAK.get();
    }

    public static MobEffect getDrawnBladeEffect() {
        return ModMobEffects.DRAWN_BLADE.get();
    }

    /**
     * Applies charm through CharmEffectManager, which adjusts baseTicks by its own rules.
     */
    public static boolean applyCharm(LivingEntity source, LivingEntity target, int baseTicks) {
        return CharmEffectManager.apply(source, target, baseTicks);
    }

    public static boolean isCharmed(LivingEntity entity) {
        return CharmEffectManager.isCharmed(entity);
    }

    public static boolean isCharmedClient(Entity entity) {
        return CharmEffectManager.isCharmedClient(entity);
    }

    public static MobEffect getCharmEffect() {
        return ModMobEffects.CHARM.get();
    }

    /**
     * Adds frost stacks through FrostEffectManager; enough stacks can freeze the target.
     */
    public static boolean addFrostStacks(LivingEntity source, LivingEntity target, int count) {
        return FrostEffectManager.addStacks(source, target, count);
    }

    public static int getFrostStacks(LivingEntity entity) {
        return FrostEffectManager.getStacks(entity);
    }

    public static boolean isFrozen(LivingEntity entity) {
        return FrostEffectManager.isFrozen(entity);
    }

    public static boolean isFrozenClient(Entity entity) {
        return FrostEffectManager.isFrozenClient(entity);
    }

    /**
     * Client-side stack count for rendering, taking any entity.
     */
    public static int getFrostStacksClient(Entity entity) {
        return FrostEffectManager.getStacksClient(entity);
    }

    public static double getFrostSlowPercentPerStack() {
        return FrostEffectManager.getSlowPercentPerStack();
    }

    public static int getFrostMaxStacks() {
        return FrostEffectManager.getMaxStacks();
    }

    /**
     * Converts the configured stack duration from ticks to seconds at 20 ticks per second.
     * Example: 60 ticks gives 3.0. getFrostFreezeSeconds converts the same way.
     */
    public static double getFrostStackSeconds() {
        return FrostEffectManager.getStackTicks() / 20.0;
    }

    public static double getFrostFreezeSeconds() {
        return FrostEffectManager.getFreezeTicks() / 20.0;
    }

    /**
     * Reports the frost config switch that makes bosses immune.
     */
    public static boolean areBossesFrostImmune() {
        return FrostEffectManager.areBossesImmune();
    }

    // The line key is capped at 32 characters.
    public static void showXpGainLine(ServerPlayer player, String line, Component text) {
        if (player == null || line == null || line.isEmpty() || text == null) return;
        // The line is sent only to this player's client. Example: a 40-character key keeps its
        // first 32 characters.
        CalnotiaRPGNetworkChannel.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketServerToClientShowXpGainLine(line.length() > 32 ? line.substring(0, 32) : line, text));
    }

    /**
     * Enemy locked by the player on the server, or whatever PlayerCombatTargetLockManager returns
     * when nothing is locked.
     */
    public static LivingEntity getLockedEnemyTarget(ServerPlayer player) {
        return PlayerCombatTargetLockManager.getLockedEnemy(player);
    }

    public static LivingEntity getLockedAllyTarget(ServerPlayer player) {
        return PlayerCombatTargetLockManager.getLockedAlly(player);
    }

    /**
     * Returns whether the lock manager accepted this target as the player's enemy lock.
     */
    public static boolean lockEnemyTarget(ServerPlayer player, LivingEntity target) {
        return PlayerCombatTargetLockManager.lockEnemy(player, target);
    }

    /**
     * Uses the lock manager's own visibility rule for targeting.
     */
    public static boolean canSeeForTargeting(ServerPlayer player, LivingEntity target) {
        return PlayerCombatTargetLockManager.canSee(player, target);
    }

    /**
     * Id of the enemy locked on this client, as tracked by TargetLockClientState.
     */
    public static int getClientLockedEnemyId() {
        return TargetLockClientState.getLockedEnemyId();
    }

    /**
     * Adds snow stacks through SnowBurialEffectManager, which decides when a target becomes
     * buried.
     */
    public static boolean addSnowStacks(LivingEntity source, LivingEntity target, int count) {
        return SnowBurialEffectManager.addStacks(source, target, count);
    }

    public static int getSnowStacks(LivingEntity entity) {
        return SnowBurialEffectManager.getStacks(entity);
    }

    public static boolean isSnowBuried(LivingEntity entity) {
        return SnowBurialEffectManager.isBuried(entity);
    }

    /**
     * The held-under-snow check is kept by SnowBurialEffectManager apart from isSnowBuried.
     */
    public static boolean isHeldUnderSnow(LivingEntity entity) {
        return SnowBurialEffectManager.isHeldUnderSnow(entity);
    }

    public static MobEffect getSnowChillEffect() {
        return SnowBurialEffectManager.chill();
    }

    public static int getArcaneCharges(ServerPlayer player) {
        return MageChargesArcaniquesSkill.getCharges(player);
    }

    public static int addArcaneCharges(ServerPlayer player, int count) {
        return MageChargesArcaniquesSkill.addCharges(player, count);
    }

    /**
     * Returns MageChargesArcaniquesSkill's result when the player's charges are spent.
     */
    public static int consumeArcaneCharges(ServerPlayer player) {
        return MageChargesArcaniquesSkill.consumeCharges(player);
    }

    /**
     * Mana cost multiplier the mage skill applies for the player's current charges.
     */
    public static double getArcaneManaCostMultiplier(ServerPlayer player) {
        return MageChargesArcaniquesSkill.manaCostMultiplier(player);
    }

    /**
     * The alternance methods read and spend the same counter as the arcane charge methods.
     */
    public static int getAlternanceStacks(ServerPlayer player) {
        return getArcaneCharges(player);
    }

    public static int consumeAlternanceStacks(ServerPlayer player) {
        return consumeArcaneCharges(player);
    }

    public static MobEffect getFrostChillEffect() {
        return ModMobEffects.FROST_CHILL.get();
    }

    public static MobEffect getFrozenEffect() {
        return ModMobEffects.FROZEN.get();
    }

    /**
     * A plain spell hit, sent through the hybrid path with no secondary part, not ranged and
     * ignoring no armor.
     */
    public static boolean dealSpellDamage(LivingEntity caster, LivingEntity target, Entity directEntity,
                                          double baseDamage, double ratioPercent, boolean physical, String element) {
        return dealHybridSpellDamage(caster, target, directEntity, baseDamage, ratioPercent, physical, 0.0, 0.0,
                element);
    }

    /**
     * The secondary base and ratio add a second damage part. Every public spell damage method ends
     * in dealSpellHit.
     */
    public static boolean dealHybridSpellDamage(LivingEntity caster, LivingEntity target, Entity directEntity,
                                                double baseDamage, double ratioPercent, boolean physical,
                                                double secondaryBase, double secondaryRatio, String element) {
        return dealSpellHit(caster, target, directEntity, baseDamage, ratioPercent, physical, secondaryBase,
                secondaryRatio, element, 0.0, false);
    }

    /**
     * Ranged spell hits are always physical.
     */
    public static boolean dealRangedSpellDamage(LivingEntity caster, LivingEntity target, Entity directEntity,
                                                double baseDamage, double ratioPercent, String element) {
        return dealSpellHit(caster, target, directEntity, baseDamage, ratioPercent, true, 0.0, 0.0, element, 0.0, true);
    }

    /**
     * armorIgnorePercent is staged only when positive, so 0 leaves the armor calculation
     * unchanged.
     */
    public static boolean dealSpellDamageIgnoringArmor(LivingEntity caster, LivingEntity target, Entity directEntity,
                                                       double baseDamage, double ratioPercent, boolean physical,
                                                       String element, double armorIgnorePercent) {
        return dealSpellHit(caster, target, directEntity, baseDamage, ratioPercent, physical, 0.0, 0.0, element,
                armorIgnorePercent, false);
    }

    // The spell parameters are staged in RPGCombatHandler for the duration of the hurt call.
    private static boolean dealSpellHit(LivingEntity caster, LivingEntity target, Entity directEntity,
                                        double baseDamage, double ratioPercent, boolean physical,
                                        double secondaryBase, double secondaryRatio, String element,
                                        double armorIgnorePercent, boolean ranged) {
        // Both caster and target are required.
        if (caster == null || target == null) return false;
        // Does nothing on a level for which m_5776_ is true or against a target for which m_6084_
        // is false.
        if (target.m_9236_().m_5776_() || !target.m_6084_()) return false;
        // Without a projectile or other direct entity, the caster is both the direct and the
        // credited source.
        Entity direct = directEntity != null ? directEntity : caster;
        DamageSources sources = target.m_9236_().m_269111_();
        DamageSource source;
        if (physical) {
            // A physical hit uses m_269390_ with direct and caster when they differ, and m_269333_
            // when the caster struck directly. A magic hit always uses m_269104_.
            source = direct != caster ? sources.m_269390_(direct, caster) : sources.m_269333_(caster);
        } else {
            source = sources.m_269104_(direct, caster);
        }
        // f_19802_ is reset to 0 before the hurt call. executeHostileByNpc resets it the same way
        // before each of its damage steps.
        target.f_19802_ = 0;
        // The staged values, and the armor ignore and ranged markers set next, are held in
        // RPGCombatHandler, so they must be set before the hurt call they apply to.
        RPGCombatHandler.beginHybridSpellHit(source, baseDamage, ratioPercent, physical, element, secondaryBase,
                secondaryRatio);
        if (armorIgnorePercent > 0.0) {
            RPGCombatHandler.setSpellHitArmorIgnorePercent(armorIgnorePercent);
        }
        if (ranged) {
            RPGCombatHandler.setSpellHitRanged();
        }
        // endSpellHit runs in finally, so a hurt call that throws does not leave staged spell
        // values behind for the next hit.
        try {
            return target.m_6469_(source, 1.0F);
        } finally {
            RPGCombatHandler.endSpellHit();
        }
    }

    /**
     * Reads the damage figure RPGCombatHandler recorded for the most recent spell hit.
     */
    public static double getLastSpellHitDamage() {
        return RPGCombatHandler.getLastSpellHitDamage();
    }

    /**
     * Starts a burn dealing damagePerSecond for durationTicks, through AlterationEffectManager.
     */
    public static boolean applyBurn(LivingEntity attacker, LivingEntity target, double damagePerSecond,
                                    int durationTicks) {
        return AlterationEffectManager.applyBurn(attacker, target, damagePerSecond, durationTicks);
    }

    /**
     * The target comes first here, but AlterationEffectManager.scaleDuration receives ticks first
     * and then the target and source.
     */
    public static int scaleAlterationDuration(LivingEntity target, LivingEntity source, int ticks) {
        return AlterationEffectManager.scaleDuration(ticks, target, source);
    }

    /**
     * Reports whether AlterationEffectManager is currently processing an alteration tick.
     */
    public static boolean isAlterationTickInProgress() {
        return AlterationEffectManager.isTickInProgress();
    }

    /**
     * Argument order is swapped for dealExternalTick, which takes the target before the attacker.
     */
    public static boolean dealAlterationTickDamage(LivingEntity attacker, LivingEntity target, double amount) {
        return AlterationEffectManager.dealExternalTick(target, attacker, amount);
    }

    /**
     * Each owner has one zone; setting again hands the new radius, height and duration to
     * MagicRainZoneRegistry.
     */
    public static void setMagicRainZone(Entity owner, double radius, double verticalRange, boolean requiresOpenSky,
                                        int durationTicks) {
        MagicRainZoneRegistry.set(owner, radius, verticalRange, requiresOpenSky, durationTicks);
    }

    public static void clearMagicRainZone(Entity owner) {
        MagicRainZoneRegistry.clear(owner);
    }

    public static boolean isInMagicRain(Entity entity) {
        return MagicRainZoneRegistry.isInMagicRain(entity);
    }

    // An explicit boss setting in the mob scaling config takes precedence over the other sources.
    public static boolean isBoss(LivingEntity entity) {
        // A null entity is never a boss.
        if (entity == null) return false;
        // An initialized mob at MOB_RANK_BOSS is a boss before any config is consulted, so the
        // explicit setting cannot override this rank.
        if (getMobRank(entity) == MOB_RANK_BOSS) return true;
        String id = MobLevelOnSpawnHandler.getEntityId(entity);
        if (MobScalingConfigLoader.getBossSetting(id) != null) return false;
        if (MobScalingConfigLoader.isBoss(id)) return true;
        if (BossLootConfigLoader.getBoss(id) != null) return true;
        // Last fallback: the type is in Forge's BOSSES entity type tag.
        return entity.m_6095_().m_204039_(Tags.EntityTypes.BOSSES);
    }

    /**
     * An uninitialized mob, or one without the capability, has multiplier 1.0, and no mob is
     * reported below 1.0.
     */
    public static double getMobRankMultiplier(LivingEntity entity) {
        if (entity == null) return 1.0;
        return entity.getCapability(MobRPGDataProvider.MOB_RPG_DATA)
                .map(data -> data.isInitialized()
                        ? Math.max(1.0, MobLevelOnSpawnHandler.rankMultiplierOf(data)) : 1.0)
                .orElse(1.0);
    }

    /**
     * Null entities report BASIQUE. Base health comes from m_21172_ when the entity has the
     * Attributes.f_22276_ attribute, and from m_21233_ otherwise, and then the scaling config
     * picks the rarity from the id and that health.
     */
    public static String getMobRarityName(LivingEntity entity) {
        if (entity == null) return MobRarity.BASIQUE.name();
        String id = MobLevelOnSpawnHandler.getEntityId(entity);
        double baseHp = entity.m_21051_(Attributes.f_22276_) == null
                ? entity.m_21233_()
                : entity.m_21172_(Attributes.f_22276_);
        return MobScalingConfigLoader.getRarityForMob(id, baseHp).name();
    }

    /**
     * Finds the player credited with the kill for a death event, or null when
     * MobKillGrantsPlayerXPHandler finds none.
     */
    @Nullable
    public static ServerPlayer findKillCreditPlayer(LivingDeathEvent event) {
        return MobKillGrantsPlayerXPHandler.findKillCreditPlayer(event);
    }

    /**
     * Returns the rank only once the mob data is initialized, and MOB_RANK_NORMAL otherwise.
     */
    public static int getMobRank(LivingEntity entity) {
        if (entity == null) return MOB_RANK_NORMAL;
        return entity.getCapability(MobRPGDataProvider.MOB_RPG_DATA)
                .map(data -> data.isInitialized() ? MobLevelOnSpawnHandler.rankOf(data) : 0)
                .orElse(0);
    }

    /**
     * The profile can only be imposed on the server and before the mob data is initialized. Once
     * initialized, or on a level for which m_5776_ is true, it returns false and writes nothing.
     */
    public static boolean imposeMobLevelBeforeSpawn(LivingEntity mob, int level, int rank, double statMultiplier) {
        if (mob == null || mob.m_9236_().m_5776_()) return false;
        boolean initialized = mob.getCapability(MobRPGDataProvider.MOB_RPG_DATA)
                .map(MobRPGData::isInitialized)
                .orElse(false);
        if (initialized) return false;
        MobLevelOnSpawnHandler.writeImposedProfile(mob, level, rank, statMultiplier);
        return true;
    }

    /**
     * Mobs not scaled by the RPG system give 0 XP.
     */
    public static long getMobXpReward(LivingEntity mob) {
        if (mob == null) return 0L;
        if (!MobLevelOnSpawnHandler.isRpgScaledMob(mob)) return 0L;
        return MobKillGrantsPlayerXPHandler.computeXpReward(mob);
    }

    /**
     * Estimates XP from the zone level at the position rather than from a real mob. The level is
     * raised to at least 1 and the reward is never below 1.
     */
    public static long getMobXpRewardAt(Level level, double x, double z) {
        if (level == null) return 0L;
        int mobLevel = MobLevelOnSpawnHandler.levelForPosition(level, x, z);
        long xp = MobScalingConfigLoader.getXpReward(Math.max(1, mobLevel));
        return Math.max(1L, xp);
    }

    /**
     * serverPartyOf returns null when m_20194_ is null for the player, so on the client these
     * party queries report no party.
     */
    public static boolean isInParty(Player player) {
        return serverPartyOf(player) != null;
    }

    /**
     * An empty list means no party.
     */
    public static List<UUID> getPartyMemberIds(Player player) {
        PartySavedData.Party party = serverPartyOf(player);
        return party == null ? List.of() : party.getMemberIds();
    }

    public static UUID getPartyLeaderId(Player player) {
        PartySavedData.Party party = serverPartyOf(player);
        return party == null ? null : party.getLeaderId();
    }

    /**
     * A player is never a party member of themselves, even when in a party.
     */
    public static boolean arePartyMembers(Player first, Player second) {
        if (first == null || second == null || first.m_20148_().equals(second.m_20148_())) return false;
        PartySavedData.Party party = serverPartyOf(first);
        return party != null && party.isMember(second.m_20148_());
    }

    /**
     * Ally check for any two entities, as decided by PartyManager.
     */
    public static boolean areAllies(Entity first, Entity second) {
        return PartyManager.areAllies(first, second);
    }

    /**
     * Whether the player may pick up the item under the party loot rules.
     */
    public static boolean canPickUpLoot(ItemEntity item, Player player) {
        return PartyLootManager.canPickUp(item, player);
    }

    /**
     * Lets PartyLootManager hand the item to the player picking it up.
     */
    public static boolean handOverPartyLoot(ItemEntity item, ServerPlayer picker) {
        return PartyLootManager.handOver(item, picker);
    }

    /**
     * Client-side check against the party members cached by PartyClientCache.
     */
    public static boolean isClientPartyMember(UUID playerId) {
        return PartyClientCache.isMember(playerId);
    }


    /**
     * Null restorers are ignored. Restorers are never removed once added.
     */
    public static void registerCompanionResourceRestorer(BiConsumer<LivingEntity, Double> restorer) {
        if (restorer != null) COMPANION_RESOURCE_RESTORERS.add(restorer);
    }

    /**
     * Fractions of zero or less, and NaN, do nothing. A restorer that throws ends the loop, and
     * the exception reaches the caller.
     */
    public static void restoreCompanionResources(LivingEntity companion, double fraction) {
        if (companion == null || !(fraction > 0)) return;
        for (BiConsumer<LivingEntity, Double> restorer : COMPANION_RESOURCE_RESTORERS) {
            restorer.accept(companion, fraction);
        }
    }

    /**
     * Support multiplier from BardMuseSkill for the player.
     */
    public static double getSupportPowerMultiplier(Player player) {
        return BardMuseSkill.getSupportMultiplier(player);
    }

    /**
     * The shield is keyed by caster and source string so getShieldAmountFromSource can read one
     * contribution back.
     */
    public static float applyShield(LivingEntity target, Entity caster, String source,
                                    double amount, int durationTicks) {
        return ShieldAbsorbManager.applyShield(target, caster, source, amount, durationTicks);
    }

    public static int extendBeneficialDuration(LivingEntity source, int ticks) {
        return AlterationEffectManager.extendBeneficialDuration(ticks, source);
    }

    /**
     * Server-side total shield on the entity. getClientShieldAmount reads the client cache
     * instead.
     */
    public static float getShieldAmount(LivingEntity entity) {
        return ShieldAbsorbManager.getShieldAmount(entity);
    }

    public static float getShieldAmountFromSource(LivingEntity entity, Entity caster, String source) {
        return ShieldAbsorbManager.getSourceShieldAmount(entity, caster, source);
    }

    public static float getClientShieldAmount(LivingEntity entity) {
        return EntityShieldClientCache.getShieldAmount(entity);
    }

    /**
     * Adds to an existing shield through ShieldAbsorbManager.addToShield, unlike applyShield.
     */
    public static float addShield(LivingEntity target, Entity caster, String source,
                                  double amount, int durationTicks) {
        return ShieldAbsorbManager.addToShield(target, caster, source, amount, durationTicks);
    }

    /**
     * Also hands ShieldAbsorbManager a slow to apply on burst, given as slowTicks and
     * slowAmplifier.
     */
    public static float applyShieldWithBurstSlow(LivingEntity target, Entity caster, String source,
                                                 double amount, int durationTicks,
                                                 int slowTicks, int slowAmplifier) {
        return ShieldAbsorbManager.applyShieldWithBurstSlow(
                target, caster, source, amount, durationTicks, slowTicks, slowAmplifier);
    }


    /**
     * Null checks are ignored. Checks are never removed once added.
     */
    public static void registerBlockProtection(BiPredicate<ServerLevel, BlockPos> isProtected) {
        if (isProtected != null) BLOCK_PROTECTIONS.add(isProtected);
    }

    // A check that throws counts as protecting the block.
    public static boolean isBlockProtected(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return false;
        // The first check that reports protection ends the loop, so later checks do not run.
        for (BiPredicate<ServerLevel, BlockPos> check : BLOCK_PROTECTIONS) {
            try {
                if (check.test(level, pos)) return true;
            } catch (Throwable broken) {
                return true;
            }
        }
        return false;
    }


    /**
     * The method reference adapts the lister to the functional type
     * PartyManager.addCompanionLister expects.
     */
    public static void registerPartyCompanionLister(
            Function<ServerPlayer, List<PartyCompanionInfo>> lister) {
        if (lister == null) return;
        PartyManager.addCompanionLister(lister::apply);
    }

    public static void registerClientOwnCompanionSource(
            Supplier<List<PartyCompanionInfo>> source) {
        if (source != null) CLIENT_OWN_COMPANION_SOURCES.add(source);
    }

    /**
     * A single source's list is returned as it comes. Several sources are merged in registration
     * order into a new list, and null results are skipped.
     */
    public static List<PartyCompanionInfo> getClientOwnCompanions() {
        if (CLIENT_OWN_COMPANION_SOURCES.isEmpty()) return List.of();
        if (CLIENT_OWN_COMPANION_SOURCES.size() == 1) {
            List<PartyCompanionInfo> only = CLIENT_OWN_COMPANION_SOURCES.get(0).get();
            return only == null ? List.of() : only;
        }
        List<PartyCompanionInfo> all = new ArrayList<>();
        for (Supplier<List<PartyCompanionInfo>> source : CLIENT_OWN_COMPANION_SOURCES) {
            List<PartyCompanionInfo> part = source.get();
            if (part != null) all.addAll(part);
        }
        return all;
    }

    /**
     * Reports the lowest y of a client HUD column to PartyClientCache.
     */
    public static void reportClientHudColumnBottom(int bottomY) {
        PartyClientCache.reportHudColumnBottom(bottomY);
    }

    /**
     * Walk bonus keyed by source, so several sources can contribute separately.
     */
    public static void setPlayerExternalWalkBonus(ServerPlayer player, String source, double fraction) {
        PlayerStatPointSpender.setExternalWalkBonus(player, source, fraction);
    }

    /**
     * Glide bonus percentage from PlayerMovementSpeedRules.
     */
    public static double getGlideBonusPercent() {
        return PlayerMovementSpeedRules.glideBonusPercent();
    }


    /**
     * Registers a lister for the sources of a player's items in PlayerItemSourceRegistry.
     */
    public static void registerPlayerItemSourceLister(IPlayerItemSource.Lister lister) {
        PlayerItemSourceRegistry.register(lister);
    }

    public static List<IPlayerItemSource> getPlayerItemSources(ServerPlayer player) {
        return PlayerItemSourceRegistry.getSources(player);
    }

    /**
     * includeWeaponSlot is passed to the registry, which decides whether the weapon slot is
     * listed.
     */
    public static List<IPlayerItemSource> getPlayerItemSources(ServerPlayer player, boolean includeWeaponSlot) {
        return PlayerItemSourceRegistry.getSources(player, includeWeaponSlot);
    }

    public static IPlayerItemSource findPlayerItemSource(ServerPlayer player, String sourceId, boolean includeWeaponSlot) {
        return PlayerItemSourceRegistry.findSource(player, sourceId, includeWeaponSlot);
    }


    /**
     * A filter registered under an id, which sendPlayerItemSourceSnapshot names by that id.
     */
    public static void registerPlayerItemSourceFilter(String filterId, Predicate<ItemStack> predicate) {
        PlayerItemSourceRegistry.registerFilter(filterId, predicate);
    }

    public static List<PlayerItemSourceSnapshotEntry> collectPlayerItemSourceSnapshot(
            ServerPlayer player, Predicate<ItemStack> filter) {
        return PlayerItemSourceRegistry.collectSnapshot(player, filter);
    }

    /**
     * Sends the snapshot for the filter registered under filterId to the player.
     */
    public static void sendPlayerItemSourceSnapshot(ServerPlayer player, String filterId) {
        PacketClientToServerRequestItemSourceSnapshot.sendSnapshot(player, filterId);
    }

    public static long countPlayerItemsInSources(ServerPlayer player, Predicate<ItemStack> filter) {
        return PlayerItemSourceRegistry.countMatching(player, filter);
    }

    /**
     * Takes up to amount matching items across the player's sources and returns the registry's
     * count of what was taken.
     */
    public static long removePlayerItemsFromSources(ServerPlayer player, Predicate<ItemStack> filter, long amount) {
        return PlayerItemSourceRegistry.removeMatching(player, filter, amount);
    }

    /**
     * Null for a null player or when m_20194_ is null. Otherwise the party is looked up on that
     * server by the player's UUID.
     */
    private static PartySavedData.Party serverPartyOf(Player player) {
        if (player == null || player.m_20194_() == null) return null;
        return PartyManager.getPartyOf(player.m_20194_(), player.m_20148_());
    }


    public static double getNotorietyCurveFactor() {
        return NpcNotorietyCommonConfigLoader.getFactor();
    }

    public static double getNotorietyCurveExponent() {
        return NpcNotorietyCommonConfigLoader.getExponent();
    }

    /**
     * Points for one item of the rarity, from the notoriety config, which also handles a null
     * rarity.
     */
    public static long getNotorietyRarityPoints(@Nullable String rarityName) {
        return NpcNotorietyCommonConfigLoader.getRarityPoints(rarityName);
    }

    /**
     * Points are the rarity value times the count, then scaled. Example: 5 points times 3 items at
     * speed 1.5 is 22.5, which rounds to 23. A count of zero or less earns nothing.
     */
    public static long notorietyPointsForItems(String npcType, @Nullable String rarityName, long count) {
        if (count <= 0) return 0L;
        return notorietyPointsScaled(npcType, getNotorietyRarityPoints(rarityName) * count);
    }

    /**
     * Base is rarity points times the configured card count times the attempted tier, at least 1.
     * A failure keeps only the configured fraction. Example: 5 × 3 × 2 = 30, or 15 at a 0.5
     * failure fraction. The result is at least 1 even when the raw base is 0.
     */
    public static long notorietyPointsForFusion(String npcType, @Nullable String rarityName, int attemptedTier, boolean success) {
        double base = (double) getNotorietyRarityPoints(rarityName)
                * NpcNotorietyCommonConfigLoader.getFusionCardCount()
                * Math.max(1, attemptedTier);
        if (!success) base *= NpcNotorietyCommonConfigLoader.getFusionFailureFraction();
        return Math.max(1L, notorietyPointsScaled(npcType, Math.round(base)));
    }

    /**
     * Any positive raw amount earns at least one point. Example: 10 raw points at speed 0.04 gives
     * 0.4, which rounds to 0 and is raised to 1.
     */
    public static long notorietyPointsScaled(String npcType, long rawPoints) {
        if (rawPoints <= 0) return 0L;
        return Math.max(1L, Math.round(rawPoints * NpcNotorietyCommonConfigLoader.getSpeed(npcType)));
    }

    /**
     * Reads the stored points from the f_8924_ server's saved data and turns them into a snapshot
     * with the configured curve.
     */
    public static NpcNotorietySnapshot getNpcNotoriety(ServerPlayer player, String npcType) {
        long points = NpcNotorietySavedData.get(player.f_8924_)
                .getPoints(npcType, player.m_20148_());
        return NpcNotorietySnapshot.compute(points, getNotorietyCurveFactor(), getNotorietyCurveExponent());
    }

    /**
     * The factor and exponent arguments are not used; the configured curve applies.
     */
    @Deprecated
    public static NpcNotorietySnapshot getNpcNotoriety(ServerPlayer player, String npcType, double factor, double exponent) {
        return getNpcNotoriety(player, npcType);
    }

    /**
     * Order: the points are stored, a snapshot is built from the returned total, the client is
     * synced, and then the rewards up to the new level are granted.
     */
    public static NpcNotorietySnapshot addNpcNotorietyPoints(ServerPlayer player, String npcType, long points) {
        long total = NpcNotorietySavedData.get(player.f_8924_)
                .addPoints(npcType, player.m_20148_(), points);
        NpcNotorietySnapshot snapshot = NpcNotorietySnapshot.compute(total, getNotorietyCurveFactor(), getNotorietyCurveExponent());
        PacketServerToClientSyncNpcNotoriety.send(player, npcType, snapshot);
        NpcNotorietyMilestoneRewardGranter.grantMissedRewards(player, npcType, snapshot.level());
        return snapshot;
    }

    /**
     * Ignores factor and exponent and delegates to the three-argument form.
     */
    @Deprecated
    public static NpcNotorietySnapshot addNpcNotorietyPoints(ServerPlayer player, String npcType, long points, double factor, double exponent) {
        return addNpcNotorietyPoints(player, npcType, points);
    }

    /**
     * Resends the current snapshot without changing points and grants any milestone rewards not
     * yet given for the current level.
     */
    public static void syncNpcNotoriety(ServerPlayer player, String npcType) {
        NpcNotorietySnapshot snapshot = getNpcNotoriety(player, npcType);
        PacketServerToClientSyncNpcNotoriety.send(player, npcType, snapshot);
        NpcNotorietyMilestoneRewardGranter.grantMissedRewards(player, npcType, snapshot.level());
    }

    @Deprecated
    public static void syncNpcNotoriety(ServerPlayer player, String npcType, double factor, double exponent) {
        syncNpcNotoriety(player, npcType);
    }


    /**
     * Null arguments are ignored, and a second source for a type replaces the first.
     */
    public static void registerNotorietyInterestSource(String npcType, ToLongFunction<ServerPlayer> source) {
        if (npcType == null || source == null) return;
        INTEREST_SOURCES.put(npcType, source);
    }

    // Returns -1 when no source is registered for the type.
    public static long getNotorietyInterestSource(String npcType, ServerPlayer player) {
        ToLongFunction<ServerPlayer> source = npcType == null ? null : INTEREST_SOURCES.get(npcType);
        // A null player also gives -1, the same value as an unregistered type.
        return source == null || player == null ? -1L : source.applyAsLong(player);
    }


    /**
     * Null arguments are ignored, and a later registration for a type replaces the earlier one.
     */
    public static void registerNotorietyLetterCardOptions(String npcType, Function<String, List<ItemStack>> options) {
        if (npcType == null || options == null) return;
        LETTER_CARD_OPTIONS.put(npcType, options);
    }

    /**
     * Same replacement rule as for letter card options.
     */
    public static void registerNotorietyLetterCardFinisher(String npcType,
            BiFunction<ServerPlayer, ItemStack, ItemStack> finisher) {
        if (npcType == null || finisher == null) return;
        LETTER_CARD_FINISHERS.put(npcType, finisher);
    }

    /**
     * Returns the original card when there is no finisher, when the finisher returns null or a
     * stack for which m_41619_ is true, or when it throws a RuntimeException.
     */
    public static ItemStack finishNotorietyLetterCard(String npcType, ServerPlayer player, ItemStack card) {
        BiFunction<ServerPlayer, ItemStack, ItemStack> finisher =
                npcType == null ? null : LETTER_CARD_FINISHERS.get(npcType);
        if (finisher == null) return card;
        try {
            ItemStack out = finisher.apply(player, card);
            return out != null && !out.m_41619_() ? out : card;
        } catch (RuntimeException e) {
            return card;
        }
    }

    /**
     * Returns an empty list for an unknown type, a null rarity, a null result or a
     * RuntimeException from the option function.
     */
    public static List<ItemStack> getNotorietyLetterCardOptions(String npcType, String rarityName) {
        Function<String, List<ItemStack>> options = npcType == null ? null : LETTER_CARD_OPTIONS.get(npcType);
        if (options == null || rarityName == null) return List.of();
        try {
            List<ItemStack> out = options.apply(rarityName);
            return out == null ? List.of() : out;
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    /**
     * Registers an effect, with the icon to show for it, with BoostEffectTimerHudRenderer.
     */
    public static void registerHudTimerEffect(Supplier<MobEffect> effect, Supplier<ItemStack> icon) {
        BoostEffectTimerHudRenderer.register(effect, icon);
    }

    /**
     * Client-side snapshot last received through PacketServerToClientSyncNpcNotoriety for the
     * type.
     */
    public static NpcNotorietySnapshot getClientNpcNotoriety(String npcType) {
        return PacketServerToClientSyncNpcNotoriety.clientSnapshot(npcType);
    }

    // Players with equal points share the same rank.
    public static List<NpcNotorietyRankingEntry> getNpcNotorietyRanking(MinecraftServer server, String npcType,
                                                                         int limit) {
        // Returns an empty list for a null server or type, or for a limit of zero or less.
        if (server == null || npcType == null || limit <= 0) return List.of();
        List<Map.Entry<UUID, Long>> top = NpcNotorietySavedData.get(server).getTop(npcType, limit);
        PlayerNameDirectoryData names = PlayerNameDirectoryData.get(server);
        List<NpcNotorietyRankingEntry> out = new ArrayList<>(top.size());
        int rank = 0;
        // Long.MIN_VALUE as the starting value makes the first entry always start rank 1.
        long previous = Long.MIN_VALUE;
        for (int i = 0; i < top.size(); i++) {
            Map.Entry<UUID, Long> entry = top.get(i);
            long points = entry.getValue();
            // Competition ranking: the rank only advances when points change, and then jumps to
            // the position. Example: 100, 100, 80 give ranks 1, 1, 3.
            if (points != previous) {
                rank = i + 1;
                previous = points;
            }
            out.add(new NpcNotorietyRankingEntry(rank, entry.getKey(), names.getPlayerName(entry.getKey()),
                    NpcNotorietySnapshot.compute(points, getNotorietyCurveFactor(), getNotorietyCurveExponent())));
        }
        return out;
    }

    /**
     * Ignores factor and exponent and delegates to the three-argument ranking.
     */
    @Deprecated
    public static List<NpcNotorietyRankingEntry> getNpcNotorietyRanking(MinecraftServer server, String npcType,
                                                                         int limit, double factor, double exponent) {
        return getNpcNotorietyRanking(server, npcType, limit);
    }

    /**
     * Returns 0 for null arguments; otherwise the rank comes from the saved notoriety data.
     */
    public static int getNpcNotorietyRank(MinecraftServer server, String npcType, UUID player) {
        if (server == null || npcType == null || player == null) return 0;
        return NpcNotorietySavedData.get(server).getRank(npcType, player);
    }

    /**
     * Number of players the saved data counts as ranked for the type, or 0 for null arguments.
     */
    public static int getNpcNotorietyRankedPlayerCount(MinecraftServer server, String npcType) {
        if (server == null || npcType == null) return 0;
        return NpcNotorietySavedData.get(server).getRankedPlayerCount(npcType);
    }

    /**
     * Null arguments are ignored, and each type keeps only its latest provider.
     */
    public static void registerNpcNotorietyPage(String npcType, NpcNotorietyPageProvider provider) {
        if (npcType == null || provider == null) return;
        NOTORIETY_PAGES.put(npcType, provider);
    }

    /**
     * Checks every level from 1 to maxLevel and keeps those with gifts. Example: gifts at 5 and 10
     * with maxLevel 12 give [5, 10]. With no reward config or a maxLevel of zero or less, the
     * result is empty.
     */
    public static int[] getNpcNotorietyGiftLevels(String npcType, int maxLevel) {
        NpcNotorietyRewardConfigLoader.NpcRewards rewards =
                NpcNotorietyRewardConfigLoader.get(npcType);
        if (rewards == null || maxLevel <= 0) return new int[0];
        List<Integer> levels = new ArrayList<>();
        for (int level = 1; level <= maxLevel; level++) {
            if (!rewards.giftsFor(level).isEmpty()) levels.add(level);
        }
        int[] out = new int[levels.size()];
        for (int i = 0; i < out.length; i++) out[i] = levels.get(i);
        return out;
    }

    @Nullable
    public static NpcNotorietyPageProvider getNpcNotorietyPage(String npcType) {
        return npcType == null ? null : NOTORIETY_PAGES.get(npcType);
    }

    /**
     * Returns an immutable copy, so later registrations do not show up in a set already obtained.
     */
    public static Set<String> getNpcNotorietyPageTypes() {
        return Set.copyOf(NOTORIETY_PAGES.keySet());
    }

    /**
     * Builds a provider whose snapshot and ranking use the configured curve. Integer.MAX_VALUE as
     * the limit makes the ranking list every ranked player, while the page contents come from the
     * given function.
     */
    public static NpcNotorietyPageProvider commonNotorietyPage(String npcType,
            Function<ServerPlayer, NpcNotorietyPageSpec> page) {
        return new NpcNotorietyPageProvider() {
            @Override
            public NpcNotorietySnapshot snapshot(ServerPlayer player) {
                return getNpcNotoriety(player, npcType);
            }

            @Override
            public NpcNotorietyPageSpec page(ServerPlayer player) {
                return page.apply(player);
            }

            @Override
            public List<NpcNotorietyRankingEntry> ranking(MinecraftServer server) {
                return getNpcNotorietyRanking(server, npcType, Integer.MAX_VALUE);
            }
        };
    }

    /**
     * Ignores the factor and exponent suppliers and builds the same provider as the two-argument
     * form.
     */
    @Deprecated
    public static NpcNotorietyPageProvider commonNotorietyPage(String npcType,
            DoubleSupplier factor, DoubleSupplier exponent,
            Function<ServerPlayer, NpcNotorietyPageSpec> page) {
        return commonNotorietyPage(npcType, page);
    }

    // Deals overwhelming damage, then kills outright if the target survived. Players are never affected.
    public static void executeHostileByNpc(LivingEntity npc, @Nullable Entity projectile, LivingEntity target) {
        // Does nothing on a level for which m_5776_ is true, or against a target that is null or
        // for which m_6084_ is false.
        if (npc == null || target == null || !target.m_6084_() || target.m_9236_().m_5776_()) return;
        if (target instanceof Player) return;
        target.f_19802_ = 0;
        // The damage is credited to the NPC, with the projectile as the direct entity when there
        // is one.
        DamageSource source = npc.m_269291_().m_269104_(projectile != null ? projectile : npc, npc);
        // Damage is four times the sum of m_21233_ and m_6103_, plus 10. Example: 20 and 0 give
        // 90.
        target.m_6469_(source, (target.m_21233_() + target.m_6103_()) * 4 + 10.0F);
        // If the target still reports m_6084_ after the hit, f_19802_ is reset and m_6074_ is
        // called.
        if (target.m_6084_()) {
            target.f_19802_ = 0;
            target.m_6074_();
        }
    }


    /**
     * The false flag sends the healing through the magic power path; getPhysicalResistanceEffect's
     * counterpart below passes true.
     */
    public static float healWithMagicPower(LivingEntity caster, LivingEntity target, double base,
                                           double ratioPercent, boolean canCrit) {
        return SpellSupportEffectManager.healWithPower(caster, target, base, ratioPercent, false, canCrit);
    }

    public static float healWithPhysicalPower(LivingEntity caster, LivingEntity target, double base,
                                              double ratioPercent, boolean canCrit) {
        return SpellSupportEffectManager.healWithPower(caster, target, base, ratioPercent, true, canCrit);
    }

    /**
     * Keyed bonus, so several keys can be active on one entity at the same time.
     */
    public static void grantHealingReceivedBonus(LivingEntity entity, String key, int ticks, double percent) {
        SpellSupportEffectManager.grantHealingReceivedBonus(entity, key, ticks, percent);
    }

    public static void grantDamageTakenReduction(LivingEntity entity, String key, int ticks, double percent) {
        SpellSupportEffectManager.grantDamageTakenReduction(entity, key, ticks, percent);
    }

    /**
     * Clears only the reduction stored under this key.
     */
    public static void clearDamageTakenReduction(LivingEntity entity, String key) {
        SpellSupportEffectManager.clearDamageTakenReduction(entity, key);
    }

    /**
     * Returns whether SpellSupportEffectManager removed a harmful effect from the target.
     */
    public static boolean removeOneHarmfulEffect(LivingEntity target) {
        return SpellSupportEffectManager.removeOneHarmfulEffect(target);
    }


    /**
     * Only runs on the server side. The packet goes to every client tracking the entity and to the
     * entity itself, with a negative duration sent as 0.
     */
    public static void showAngelWings(LivingEntity entity, int style, int durationTicks) {
        if (entity == null || entity.m_9236_().m_5776_()) return;
        CalnotiaRPGNetworkChannel.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new PacketServerToClientAngelWingsState(
                        entity.m_19879_(), style, Math.max(0, durationTicks)));
    }


    /**
     * Index of each slot in the worn item arrays. PET_WORN_SLOT_COUNT is the array length
     * getPetWornItems builds.
     */
    public static final int PET_WORN_SLOT_HEAD = 0;
    public static final int PET_WORN_SLOT_CHEST = 1;
    public static final int PET_WORN_SLOT_LEGS = 2;
    public static final int PET_WORN_SLOT_FEET = 3;
    public static final int PET_WORN_SLOT_OFFHAND = 4;
    public static final int PET_WORN_SLOT_WEAPON = 5;
    public static final int PET_WORN_SLOT_COUNT = 6;

    /**
     * Only non-player stat carrier types on the server side accept worn items. The array is handed
     * to the mob data as it is.
     */
    public static boolean setPetWornItems(LivingEntity pet, ItemStack[] worn) {
        if (pet == null || pet instanceof Player || pet.m_9236_().m_5776_()) return false;
        if (!MobRPGDataAttachOnSpawnHandler.isStatCarrierType(pet.m_6095_())) return false;
        return pet.getCapability(MobRPGDataProvider.MOB_RPG_DATA)
                .map(data -> {
                    data.setWornItems(worn);
                    return true;
                })
                .orElse(false);
    }

    /**
     * The level is set before the items, and its result is ignored, so the return value reflects
     * only the item update.
     */
    public static boolean setPetWornItems(LivingEntity pet, ItemStack[] worn, int petLevel) {
        setPetWornItemsLevel(pet, petLevel);
        return setPetWornItems(pet, worn);
    }

    /**
     * Same server-side and stat-carrier checks as setPetWornItems.
     */
    public static boolean setPetWornItemsLevel(LivingEntity pet, int petLevel) {
        if (pet == null || pet instanceof Player || pet.m_9236_().m_5776_()) return false;
        if (!MobRPGDataAttachOnSpawnHandler.isStatCarrierType(pet.m_6095_())) return false;
        return pet.getCapability(MobRPGDataProvider.MOB_RPG_DATA)
                .map(data -> {
                    data.setWornItemsLevel(petLevel);
                    return true;
                })
                .orElse(false);
    }

    /**
     * Required level of a stack, as read by WornItemStatRules.
     */
    public static int getItemRequiredLevel(ItemStack stack) {
        return WornItemStatRules.requiredLevel(stack);
    }

    // A level of 0 or less removes the requirement.
    public static void setItemRequiredLevel(ItemStack stack, int level) {
        // Null stacks and stacks for which m_41619_ is true are ignored.
        if (stack == null || stack.m_41619_()) return;
        String key = "aylelrpg_required_level";
        // A positive level is written through m_41784_. Otherwise the key is removed only when
        // m_41782_ reports a tag, so a stack without a tag is left without one.
        if (level > 0) {
            stack.m_41784_().m_128405_(key, level);
        } else if (stack.m_41782_()) {
            stack.m_41783_().m_128473_(key);
        }
    }

    /**
     * Whether the wearer's level meets the stack's requirement, as decided by WornItemStatRules.
     */
    public static boolean meetsItemRequiredLevel(LivingEntity wearer, ItemStack stack) {
        return WornItemStatRules.meetsLevelRequirement(wearer, stack);
    }

    /**
     * Keeps only the pieces usable at wearerLevel, as decided by WornItemStatRules.
     */
    public static ItemStack[] getUsablePetWornItems(ItemStack[] worn, int wearerLevel) {
        return WornItemStatRules.usablePieces(worn, wearerLevel);
    }

    /**
     * Returns one m_41777_ copy per slot, so changing the result does not touch the pet's stored
     * pieces. pieceAt supplies the piece for each index.
     */
    public static ItemStack[] getPetWornItems(LivingEntity pet) {
        ItemStack[] copy = new ItemStack[PET_WORN_SLOT_COUNT];
        ItemStack[] worn = WornItemStatRules.virtualWornItems(pet);
        for (int i = 0; i < PET_WORN_SLOT_COUNT; i++) {
            copy[i] = WornItemStatRules.pieceAt(worn, i).m_41777_();
        }
        return copy;
    }

    /**
     * Bonuses are collected into a separate map and then added into totals. Example: STR 10 in
     * totals plus a bonus of 3 gives 13, and stats missing from totals are inserted.
     */
    public static void addPetWornItemMajorStats(ItemStack[] worn, Map<MajorStatType, Integer> totals) {
        if (worn == null || totals == null) return;
        EnumMap<MajorStatType, Integer> bonus = new EnumMap<>(MajorStatType.class);
        WornItemStatRules.addWornBonusMajorStats(worn, bonus);
        bonus.forEach((stat, value) -> totals.merge(stat, value, Integer::sum));
    }

    /**
     * Adds the worn items' derived stats, including set bonuses computed from the same pieces, and
     * then the enchantment bonuses that apply unconditionally.
     */
    public static void addPetWornItemDerivedStats(ItemStack[] worn, Map<String, Double> derived) {
        if (worn == null || derived == null) return;
        WornItemStatRules.addWornDerivedStats(worn, derived, PlayerEquipmentSetBonusTracker.computeForPieces(worn));
        EnchantmentStatBonusRules.applyUnconditionalForPieces(worn, derived);
    }



    // Reduction follows armor / (k + armor), with k the configured armor scaling constant.
    public static double getArmorDamageReductionPercent(double armor) {
        // Zero or negative armor gives no reduction.
        if (armor <= 0) return 0d;
        double k;
        // Uses the client cache's constant, with a default of 100, on a loaded client, and the
        // server config otherwise.
        if (areStatsConfigReadyForClient() && FMLEnvironment.dist.isClient()) {
            k = StatsConfigClientCache.getGlobal("armor_scaling_constant", 100d);
        } else {
            k = StatsConfigLoader.getArmorScalingConstant();
        }
        // A non-positive constant falls back to 100, which also prevents division by zero.
        if (k <= 0d) k = 100d;
        // Example: 50 armor with a constant of 100 gives 100 × (1 − 100/150) ≈ 33.3%. The
        // reduction approaches 100% but never reaches it.
        return 100d * (1d - k / (k + armor));
    }


    /**
     * Adds an external provider of player XP bonuses to PlayerExternalProgressBonusRegistry.
     */
    public static void registerPlayerXpBonusProvider(
            PlayerExternalProgressBonusRegistry.PlayerXpBonusProvider provider) {
        PlayerExternalProgressBonusRegistry.registerPlayerXpBonusProvider(provider);
    }

    public static void registerPetXpShareBonusProvider(
            PlayerExternalProgressBonusRegistry.PetXpShareBonusProvider provider) {
        PlayerExternalProgressBonusRegistry.registerPetXpShareBonusProvider(provider);
    }

    /**
     * Combined XP bonus fraction for the player from the registered providers.
     */
    public static double getPlayerXpBonusFraction(ServerPlayer player) {
        return PlayerExternalProgressBonusRegistry.playerXpBonusFraction(player);
    }

    /**
     * deadPet is passed to the registry so providers can treat a dead pet's share differently.
     */
    public static double getPlayerPetXpShareBonus(ServerPlayer owner, boolean deadPet) {
        return PlayerExternalProgressBonusRegistry.petXpShareBonus(owner, deadPet);
    }


    /**
     * Posts a CalnotiaPlayerGearRepairPulseEvent on the Forge event bus so listeners can repair
     * gear. Null players and fractions of zero or less are ignored.
     */
    public static void announcePlayerGearRepairPulse(ServerPlayer player, double fraction) {
        if (player == null || fraction <= 0) return;
        MinecraftForge.EVENT_BUS.post(
                new CalnotiaPlayerGearRepairPulseEvent(player, fraction));
    }

    /**
     * Requires a stack for which m_41619_ is false and both m_41763_ and m_41768_ are true.
     * Example: m_41776_ of 250 at fraction 0.1 restores 25. At least 1 point is restored, and the
     * value written never goes below 0.
     */
    public static boolean repairItemByFraction(ItemStack stack, double fraction) {
        if (stack == null || stack.m_41619_() || !stack.m_41763_() || !stack.m_41768_()
                || fraction <= 0) return false;
        int restore = Math.max(1, (int) Math.round(stack.m_41776_() * fraction));
        stack.m_41721_(Math.max(0, stack.m_41773_() - restore));
        return true;
    }

    /**
     * Every piece is processed, because |= does not short-circuit. The change notice is sent once,
     * and only if at least one piece was repaired.
     */
    public static boolean repairPetWornItems(LivingEntity pet, double fraction) {
        if (pet == null || pet.m_9236_().m_5776_()) return false;
        ItemStack[] worn = WornItemStatRules.virtualWornItems(pet);
        if (worn == null) return false;
        boolean repaired = false;
        for (ItemStack piece : worn) repaired |= repairItemByFraction(piece, fraction);
        if (repaired) WornItemStatRules.onWornItemsChangedInPlace(pet, worn, false);
        return repaired;
    }

    /**
     * Tuning for pickpocketing: the player steal percent, villager rate and range, and the jackpot
     * chance and range.
     */
    public record PickpocketTuning(double playerStealPercent,
                                   double villagerLevelRatePercent,
                                   int villagerMin,
                                   int villagerMax,
                                   double jackpotChancePercent,
                                   int jackpotMin,
                                   int jackpotMax) {
        /**
         * Default values for the tuning fields, listed in the order the record declares them.
         */
        public static final PickpocketTuning DEFAULT = new PickpocketTuning(5.0, 5.0, 1, 5, 0.1D, 100, 500);
    }

    /**
     * A candidate identity for a disguise, with its online state and skin texture data.
     */
    public record DisguiseCandidate(UUID id, String name, boolean online, String skinTextures) {}

    public record PartyCompanionInfo(LivingEntity entity, String customName, String speciesKey, int level,
                                     float mana, float maxMana) {

        /**
         * Convenience constructor for companions without tracked mana, setting both mana values to
         * 0.
         */
        public PartyCompanionInfo(LivingEntity entity, String customName, String speciesKey, int level) {
            this(entity, customName, speciesKey, level, 0.0f, 0.0f);
        }
    }

    /**
     * Entries with equal points share the same rank. playerName may be null when the name
     * directory has no name for the UUID.
     */
    public record NpcNotorietyRankingEntry(int rank, UUID playerUuid,
                                           @Nullable String playerName, NpcNotorietySnapshot notoriety) {}

}
