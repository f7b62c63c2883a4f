/*
 * Replaces vanilla combat damage with damage computed from the RPG stats of players and
 * initialized RPG mobs, adding level-gap misses, dodges, crits, armor, shield blocks, extra hits
 * and class skills along the way. A hit passes through four stages. LivingAttackEvent may cancel
 * it. LivingHurtEvent at normal priority computes the RPG amount and pushes a pending-hit record.
 * The same event at lowest priority stores that amount and hands the vanilla amount back.
 * LivingDamageEvent at highest priority restores the RPG amount and settles absorption. Spells and
 * soul waves wrap their damage calls in begin and end methods that fill thread-local context,
 * which these handlers read.
 */
package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.calnotia.aylelrpgleveling.api.IMagicProjectile;
import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaAssassinShadowDoubleStrikeEvent;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaPlayerDodgedAttackEvent;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGData;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGDataProvider;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.config.GuerrierConfigLoader;
import com.calnotia.aylelrpgleveling.classes.skill.archer.ArcherOeilDuChasseurSkill;
import com.calnotia.aylelrpgleveling.classes.skill.archer.ArcherRicochetSkill;
import com.calnotia.aylelrpgleveling.classes.skill.assassin.AssassinDoubleDOmbreSkill;
import com.calnotia.aylelrpgleveling.classes.skill.assassin.AssassinOmbresAffameesSkill;
import com.calnotia.aylelrpgleveling.classes.skill.chevalier.ChevalierBanniereSkill;
import com.calnotia.aylelrpgleveling.classes.skill.chevalier.ChevalierParadeDeSurvieSkill;
import com.calnotia.aylelrpgleveling.classes.skill.guerrier.GuerrierInepuisableSkill;
import com.calnotia.aylelrpgleveling.classes.skill.mage.MageChargesArcaniquesSkill;
import com.calnotia.aylelrpgleveling.classes.skill.mage.MageEchoArcaniqueSkill;
import com.calnotia.aylelrpgleveling.classes.skill.mage_eau.MageEauFaveurDesFlotsSkill;
import com.calnotia.aylelrpgleveling.combat.AlterationEffectManager;
import com.calnotia.aylelrpgleveling.combat.AutoAttackRules;
import com.calnotia.aylelrpgleveling.combat.EnchantmentStatBonusRules;
import com.calnotia.aylelrpgleveling.combat.GuaranteedDodgeManager;
import com.calnotia.aylelrpgleveling.combat.MobEffectStatBonusRules;
import com.calnotia.aylelrpgleveling.combat.MobLevelGapRules;
import com.calnotia.aylelrpgleveling.combat.MultiTargetAttackRules;
import com.calnotia.aylelrpgleveling.combat.RPGWeaponTypeClassifier;
import com.calnotia.aylelrpgleveling.combat.ShieldBlockRules;
import com.calnotia.aylelrpgleveling.compat.bettercombat.BetterCombatCompat;
import com.calnotia.aylelrpgleveling.config.StatsConfigLoader;
import com.calnotia.aylelrpgleveling.entity.projectile.RPGMageBoltEntity;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemClassifier;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemNBTHelper;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientCombatFloatingText;
import com.calnotia.aylelrpgleveling.party.PartyManager;
import com.calnotia.aylelrpgleveling.stats.ElementStatKeys;
import com.calnotia.aylelrpgleveling.stats.WornItemStatRules;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ThornsEnchantment;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityStruckByLightningEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class RPGCombatHandler {

    /**
     * Armor slots whose usable RPG items add armor stats to a player's combat map, visited in this
     * order by buildPlayerCombatStats.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /**
     * Public percent-penetration stat keys; the stat lookups in this class use the same strings
     * written out literally, so both sides must change together.
     */
    public static final String KEY_ARMOR_PEN_PHYSICAL_PERCENT = "armor_pen_physical_percent";
    public static final String KEY_ARMOR_PEN_MAGICAL_PERCENT  = "armor_pen_magical_percent";

    /**
     * True while this class deals the extra hits or shadow strike of an outer hit; nested hurt
     * handling then skips the damage formula and melee-swing bookkeeping and reuses the amount the
     * outer hit computed.
     */
    private static final ThreadLocal<Boolean> PROCESSING_DOUBLE_HIT = ThreadLocal.withInitial(() -> false);
    /**
     * Positive while a soul wave is dealt. It turns off auto-attack scaling, extra hits, shadow
     * strikes and swing tracking, and multiplies the final damage; 0 means no wave.
     */
    private static final ThreadLocal<Double> SOUL_WAVE_MULTIPLIER = ThreadLocal.withInitial(() -> 0.0);
    /**
     * Vanilla amount of the outer hit, copied into each nested hit's pending record so every
     * nested hit hands back the same vanilla amount at the lowest-priority hurt stage.
     */
    private static final ThreadLocal<Float> DOUBLE_HIT_VANILLA_AMOUNT = ThreadLocal.withInitial(() -> 0.0f);

    /**
     * STARTED marks a record pushed when the hurt stage sets the RPG amount; RPG_CAPTURED marks
     * one whose RPG amount the lowest-priority hurt listener has stored before swapping in the
     * vanilla amount.
     */
    private static final int STAGE_STARTED = 1;
    private static final int STAGE_RPG_CAPTURED = 2;
    /**
     * Caps both the pending stack and the recycle pool. MIN_VANILLA_AMOUNT keeps the vanilla
     * amount handed back above zero.
     */
    private static final int MAX_PENDING_HITS = 32;
    private static final float MIN_VANILLA_AMOUNT = 0.01f;

    /**
     * Per-thread stack of hits between their hurt and damage stages, newest at the head. A nested
     * hit (extra hit, shadow strike, thorns) sits above its outer hit and is resolved before it.
     */
    private static final ThreadLocal<ArrayDeque<PendingRpgHit>> PENDING_HITS =
            ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Reusable PendingRpgHit objects; recycle clears their entity references before returning them
     * here.
     */
    private static final ThreadLocal<ArrayDeque<PendingRpgHit>> PENDING_HIT_POOL =
            ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Per-player record of the targets one melee swing has hit in the current tick; the weak keys
     * let departed player objects be collected.
     */
    private static final Map<Player, MeleeSwing> MELEE_SWINGS = new WeakHashMap<>();

    /**
     * Names of attribute modifiers whose amounts betterCombatAttackMultiplier folds into melee
     * damage when Better Combat is loaded.
     */
    private static final String BC_COMBO_MODIFIER_NAME = "COMBO_DAMAGE_MULTIPLIER";
    private static final String BC_DUAL_WIELDING_MODIFIER_NAME = "DUAL_WIELDING_DAMAGE_MULTIPLIER";

    /**
     * Victim id, attacker id, tick and amount of the last RPG hit that reached the damage stage.
     * Thorns reflection and getLastRpgHitAmount only trust them within the same tick. These are
     * plain statics, not thread-local.
     */
    private static int lastRpgHitVictimId = Integer.MIN_VALUE;
    private static int lastRpgHitAttackerId = Integer.MIN_VALUE;
    private static int lastRpgHitTick = Integer.MIN_VALUE;
    private static float lastRpgHitAmount = 0f;

    /**
     * Spell settings for the current thread; they only apply to a hit whose DamageSource is the
     * very object passed to beginSpellHit.
     */
    private static final ThreadLocal<SpellHitContext> SPELL_HIT = ThreadLocal.withInitial(SpellHitContext::new);

    /**
     * Weapon slots counted as equipped weapons; slot 0 is read through
     * PlayerResourceFullRestorer.getWeaponSlotItem rather than the inventory.
     */
    private static final List<Integer> WEAPON_SLOTS = List.of(0);

    /**
     * ItemStack field of ThrownTrident found by reflection on first use; when none is found or it
     * cannot be opened it stays null, and thrown tridents then read as the f_41583_ stack.
     */
    private static Field thrownTridentStackField;

    /**
     * Set before the search runs, so a failed search is never retried.
     */
    private static boolean thrownTridentStackFieldResolved;

    /**
     * Last unarmed swing strength per player, tagged with its tick; meleeSwingCharge ignores
     * entries from any other tick.
     */
    private static final Map<UUID, SwingCharge> SWING_CHARGE = new HashMap<>();

    /**
     * Stack and tick of each player's last thrown-trident hit. For player lightning with no weapon
     * tag, resolveLightningDamage uses that trident as the weapon when the strike lands within
     * CHANNELING_TRIDENT_WINDOW_TICKS of the hit; a hit at tick 100 covers lightning up to tick
     * 140.
     */
    private static final Map<UUID, ItemStack> LAST_THROWN_TRIDENT = new HashMap<>();
    private static final Map<UUID, Integer> LAST_THROWN_TRIDENT_TICK = new HashMap<>();
    private static final int CHANNELING_TRIDENT_WINDOW_TICKS = 40;

    /**
     * Hand-off from the lightning-strike event to the hurt stage for one victim in one tick;
     * resolveLightningDamage reads it and then clears it on every call.
     */
    private static int pendingLightningVictimId = Integer.MIN_VALUE;
    private static int pendingLightningTick;
    private static ServerPlayer pendingLightningCause;
    private static boolean pendingLightningFromWeaponTag;

    /**
     * One-element array, so the crit flag of the hit in progress can be set and read in place;
     * resolveCrit sets it and handleLivingHurt clears it at the start of each hit.
     */
    private static final ThreadLocal<boolean[]> LAST_HIT_CRIT = ThreadLocal.withInitial(() -> new boolean[1]);

    /**
     * Owner chains are followed for at most four links. OWNER_GETTERS caches each class's
     * reflective getOwner, or an empty Optional when it has none, so the reflection runs once per
     * class.
     */
    private static final int MAX_OWNER_DEPTH = 4;
    private static final Map<Class<?>, Optional<Method>> OWNER_GETTERS = new ConcurrentHashMap<>();

    /**
     * Game time of the last external-effect hit on each target, used to space such hits by a
     * configured cooldown; the weak keys drop entities that are gone.
     */
    private static final Map<LivingEntity, Long> LAST_EXTERNAL_EFFECT_HIT = new WeakHashMap<>();

    /**
     * Call before dealing soul wave damage and pair it with endSoulWave; a negative multiplier
     * clamps to 0, which reads as no wave.
     */
    public static void beginSoulWave(double multiplier) {
        SOUL_WAVE_MULTIPLIER.set(Math.max(0.0, multiplier));
    }

    public static void endSoulWave() {
        SOUL_WAVE_MULTIPLIER.set(0.0);
    }

    /**
     * Opens a spell hit for this thread; only hits carrying this exact source are treated as
     * spells. Negative base and ratio clamp to 0. Secondary, armor-ignore and ranged settings
     * reset so nothing carries over from the last spell. Call the setters next, then deal the
     * damage, then endSpellHit.
     */
    public static void beginSpellHit(DamageSource source, double baseDamage, double ratioPercent,
                                     boolean physical, String element) {
        SpellHitContext ctx = SPELL_HIT.get();
        ctx.source = source;
        ctx.baseDamage = Math.max(0.0, baseDamage);
        ctx.ratioPercent = Math.max(0.0, ratioPercent);
        ctx.physical = physical;
        ctx.element = element;
        ctx.resolvedAmount = 0.0;
        ctx.secondaryBase = 0.0;
        ctx.secondaryRatio = 0.0;
        ctx.armorIgnorePercent = 0.0;
        ctx.ranged = false;
    }

    /**
     * Marks the open spell as ranged. Physical ranged spells then take power from ranged_damage
     * and the ranged weapon instead of physical_damage, and add the weapon's flat penetration.
     */
    public static void setSpellHitRanged() {
        SPELL_HIT.get().ranged = true;
    }

    /**
     * Clamped to 0..100; withSpellArmorIgnore stacks it with the attacker's percent penetration.
     */
    public static void setSpellHitArmorIgnorePercent(double percent) {
        SPELL_HIT.get().armorIgnorePercent = Math.max(0, Math.min(100, percent));
    }

    // Stacks the spell's armor ignore multiplicatively with the attacker's percent penetration.
    private static double withSpellArmorIgnore(double attackerPenPercent, SpellHitContext spell) {
        // Example: attacker 20% and spell 50% keep 0.8 times 0.5 = 0.4 of the armor, which gives
        // 60% penetration. With no spell or no ignore, the attacker's value passes through
        // unclamped.
        if (spell == null || spell.armorIgnorePercent <= 0) return attackerPenPercent;
        double kept = (1.0 - Math.max(0, Math.min(100, attackerPenPercent)) / 100.0)
                * (1.0 - spell.armorIgnorePercent / 100.0);
        return 100.0 * (1.0 - kept);
    }

    /**
     * Works like beginSpellHit but also sets a second damage part of the other school, which makes
     * the spell hybrid. handleLivingHurt adds hybridSecondaryDamage and rolls one crit for both
     * parts.
     */
    public static void beginHybridSpellHit(DamageSource source, double baseDamage, double ratioPercent,
                                           boolean physical, String element,
                                           double secondaryBase, double secondaryRatio) {
        beginSpellHit(source, baseDamage, ratioPercent, physical, element);
        SpellHitContext ctx = SPELL_HIT.get();
        ctx.secondaryBase = Math.max(0.0, secondaryBase);
        ctx.secondaryRatio = Math.max(0.0, secondaryRatio);
    }

    /**
     * RPG amount of the spell's last hit that reached the damage stage, or 0 after beginSpellHit
     * if none did; endSpellHit leaves it in place, so callers can still read it after closing.
     */
    public static double getLastSpellHitDamage() {
        return SPELL_HIT.get().resolvedAmount;
    }

    /**
     * Clears source and element so later hits stop matching; the numeric fields stay until the
     * next begin.
     */
    public static void endSpellHit() {
        SpellHitContext ctx = SPELL_HIT.get();
        ctx.source = null;
        ctx.element = null;
    }

    /**
     * Compares by identity, so a different DamageSource object of the same damage type is not a
     * spell hit.
     */
    private static SpellHitContext spellHitFor(DamageSource source) {
        SpellHitContext ctx = SPELL_HIT.get();
        return (ctx.source != null && ctx.source == source) ? ctx : null;
    }

    public static String getSpellElement(DamageSource source) {
        SpellHitContext ctx = spellHitFor(source);
        return ctx != null ? ctx.element : null;
    }

    public static boolean isSpellHit(DamageSource source) {
        return source != null && spellHitFor(source) != null;
    }

    /**
     * Stack in the first WEAPON_SLOTS entry; the f_41583_ stack if the list is empty.
     */
    private static ItemStack getPrimaryWeapon(Player player) {
        if (WEAPON_SLOTS.isEmpty()) return ItemStack.f_41583_;
        return weaponInSlot(player, WEAPON_SLOTS.get(0));
    }

    /**
     * Gathers each weapon-slot stack for which m_41619_ is false; buildPlayerCombatStats adds
     * these at full ratio.
     */
    private static List<ItemStack> getEquippedWeapons(Player player) {
        List<ItemStack> weapons = new ArrayList<>();
        for (int slot : WEAPON_SLOTS) {
            ItemStack stack = weaponInSlot(player, slot);
            if (!stack.m_41619_()) {
                weapons.add(stack);
            }
        }
        return weapons;
    }

    /**
     * Slot 0 reads the dedicated weapon slot; any other index reads the player's inventory.
     */
    private static ItemStack weaponInSlot(Player player, int slot) {
        return slot == 0
                ? PlayerResourceFullRestorer.getWeaponSlotItem(player)
                : player.m_150109_().m_8020_(slot);
    }

    // Returns null when the hit is not a player's thrown trident, otherwise the trident's stack (or empty).
    private static ItemStack thrownTridentStackFor(DamageSource source) {
        // Only a trident whose causing entity is a Player qualifies, so callers may cast the
        // causing entity to Player whenever the result is non-null.
        if (!(source.m_7640_() instanceof ThrownTrident trident)) return null;
        if (!(source.m_7639_() instanceof Player)) return null;
        if (!thrownTridentStackFieldResolved) {
            thrownTridentStackFieldResolved = true;
            // The first declared ItemStack-typed field of ThrownTrident is taken as the trident's
            // stack.
            for (Field f : ThrownTrident.class.getDeclaredFields()) {
                if (f.getType() == ItemStack.class) {
                    try {
                        f.setAccessible(true);
                        thrownTridentStackField = f;
                    } catch (Throwable t) {
                        CalnotiaRPGLevelingMod.LOGGER.error("[CalnotiaRPGLeveling] Trident : champ illisible", t);
                    }
                    break;
                }
            }
        }
        Field field = thrownTridentStackField;
        if (field == null) {
            return ItemStack.f_41583_;
        }
        try {
            Object stack = field.get(trident);
            // A value that is not an ItemStack, or a failed read, gives the f_41583_ stack rather
            // than null, so the caller still knows the hit came from a player's trident.
            return stack instanceof ItemStack s ? s : ItemStack.f_41583_;
        } catch (Throwable ignored) {
            return ItemStack.f_41583_;
        }
    }

    /**
     * Fires as a player starts an attack. If the usable main-hand item counts as unarmed,
     * m_36403_(0.5f) is stored with the tick so handleLivingHurt can scale the unarmed hit; any
     * other item drops the stale entry.
     */
    @SubscribeEvent
    public static void onPlayerAttackEntityRecordSwingCharge(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().m_5776_()) return;
        if (!AutoAttackRules.isUnarmed(WornItemStatRules.usableBy(player, player.m_21205_()))) {
            SWING_CHARGE.remove(player.m_20148_());
            return;
        }
        SWING_CHARGE.put(player.m_20148_(), new SwingCharge(player.m_36403_(0.5f), currentServerTick(player)));
    }

    /**
     * A boat or minecart hit by a player gets 2.5 extra damage from a source built by m_269075_.
     * Players for whom m_7500_ or m_5833_ holds are skipped.
     */
    @SubscribeEvent
    public static void onPlayerHitVehicleAddWear(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().m_5776_() || player.m_7500_() || player.m_5833_()) return;
        Entity target = event.getTarget();
        if (target instanceof Boat || target instanceof AbstractMinecart) {
            target.m_6469_(player.m_269291_().m_269075_(player), 2.5f);
        }
    }

    /**
     * Keeps the swing-charge map from holding entries for players who have left.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOutForgetSwingCharge(PlayerEvent.PlayerLoggedOutEvent event) {
        SWING_CHARGE.remove(event.getEntity().m_20148_());
    }

    // Squared attack strength of the swing recorded this tick; 1 when none was recorded.
    private static double meleeSwingCharge(Player player) {
        // Example: a half-charged swing (0.5) gives 0.25. A missing entry, or one from another
        // tick, gives full damage.
        SwingCharge swing = SWING_CHARGE.get(player.m_20148_());
        if (swing == null || swing.tick() != currentServerTick(player)) return 1.0;
        double strength = Math.max(0.0, Math.min(1.0, swing.strength()));
        return strength * strength;
    }

    /**
     * Drops the player's channeling-trident memory on logout.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOutForgetTrident(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_THROWN_TRIDENT.remove(event.getEntity().m_20148_());
        LAST_THROWN_TRIDENT_TICK.remove(event.getEntity().m_20148_());
    }

    /**
     * Records who caused the lightning so the hurt stage can compute RPG damage. When m_147158_
     * gives no player, a UUID tag on the bolt may still name one. A strike on the cause itself or
     * on one of its allies is cancelled before any damage.
     */
    @SubscribeEvent
    public static void onEntityStruckByLightning(EntityStruckByLightningEvent event) {
        Entity struck = event.getEntity();
        if (struck.m_9236_().m_5776_()) return;
        ServerPlayer cause = event.getLightning().m_147158_();
        boolean fromWeaponTag = false;
        if (cause == null) {
            cause = playerTaggedOnLightning(event.getLightning());
            fromWeaponTag = cause != null;
        }
        if (cause != null && (struck == cause || isAllyOfLightningCause(cause, struck))) {
            event.setCanceled(true);
            return;
        }
        // Only the last living entity struck is remembered; a second strike in the same tick on
        // another entity overwrites it.
        if (struck instanceof LivingEntity living) {
            pendingLightningVictimId = living.m_19879_();
            pendingLightningTick = currentServerTick(living);
            pendingLightningCause = cause;
            pendingLightningFromWeaponTag = fromWeaponTag;
        }
    }

    // Lightning summoned by a tagged weapon carries the wielder's UUID as an entity tag.
    private static ServerPlayer playerTaggedOnLightning(LightningBolt lightning) {
        // Tags of exactly 36 characters, the length of a hyphenated UUID string, are tried as
        // player UUIDs. The first online match wins, and malformed tags are skipped.
        MinecraftServer server = lightning.m_20194_();
        if (server == null) return null;
        for (String tag : lightning.m_19880_()) {
            if (tag.length() != 36) continue;
            try {
                ServerPlayer player = server.m_6846_().m_11259_(UUID.fromString(tag));
                if (player != null) return player;
            } catch (IllegalArgumentException ignored) {
                // not a UUID tag
            }
        }
        return null;
    }

    /**
     * An ally is either accepted by the struck entity's m_7307_ check against the cause, or in the
     * cause's party according to PartyManager.
     */
    private static boolean isAllyOfLightningCause(ServerPlayer cause, Entity struck) {
        if (struck.m_7307_(cause)) return true;
        return PartyManager.areAllies(cause, struck);
    }

    // Returns -1 when vanilla lightning damage should be kept.
    private static double resolveLightningDamage(LivingEntity target) {
        ServerPlayer cause = null;
        boolean fromWeaponTag = false;
        // The pending record only counts for the same victim id and tick. It is cleared either
        // way, so it can never apply to a later strike.
        if (pendingLightningVictimId == target.m_19879_()
                && pendingLightningTick == currentServerTick(target)) {
            cause = pendingLightningCause;
            fromWeaponTag = pendingLightningFromWeaponTag;
        }
        pendingLightningVictimId = Integer.MIN_VALUE;
        pendingLightningCause = null;
        pendingLightningFromWeaponTag = false;

        if (cause != null && !cause.m_213877_()) {
            // Lightning from a tagged weapon deals a configured percent of the wielder's
            // physical_damage, reduced by the target's physical armor; e.g. 200 at 50% is 100
            // before armor.
            if (fromWeaponTag) {
                Map<String, Double> wielderStats = getCombatStats(cause);
                Map<String, Double> targetStats = getCombatStats(target);
                double damage = wielderStats.getOrDefault("physical_damage", 0.0)
                        * StatsConfigLoader.getTaggedWeaponLightningPhysicalPercent() / 100.0;
                damage *= armorReduction(targetStats.getOrDefault("physical_armor", 0.0),
                        wielderStats.getOrDefault("armor_pen_physical", 0.0),
                        wielderStats.getOrDefault("armor_pen_physical_percent", 0.0));
                return Math.max(0.0, damage);
            }
            // Other player lightning uses magic_damage. A trident thrown within the window goes to
            // beginWeaponSlotOverride for the stat reads, and the finally block ends the override
            // even if a read throws.
            ItemStack trident = null;
            Integer tridentTick = LAST_THROWN_TRIDENT_TICK.get(cause.m_20148_());
            if (tridentTick != null && currentServerTick(target) - tridentTick <= CHANNELING_TRIDENT_WINDOW_TICKS) {
                trident = LAST_THROWN_TRIDENT.get(cause.m_20148_());
            }
            Object[] weaponOverride = trident != null
                    ? PlayerResourceFullRestorer.beginWeaponSlotOverride(cause, trident) : null;
            try {
                Map<String, Double> casterStats = getCombatStats(cause);
                Map<String, Double> targetStats = getCombatStats(target);
                double damage = casterStats.getOrDefault("magic_damage", 0.0)
                        * StatsConfigLoader.getChannelingLightningMagicPercent() / 100.0;
                damage *= armorReduction(targetStats.getOrDefault("magic_armor", 0.0),
                        casterStats.getOrDefault("armor_pen_magical", 0.0),
                        casterStats.getOrDefault("armor_pen_magical_percent", 0.0));
                return Math.max(0.0, damage);
            } finally {
                if (weaponOverride != null) PlayerResourceFullRestorer.endWeaponSlotOverride(weaponOverride);
            }
        }
        // Lightning without a player cause: players lose a configured percent of their m_21233_
        // value, and other entities keep the vanilla amount through the -1 result.
        return (target instanceof Player)
                ? target.m_21233_() * StatsConfigLoader.getNaturalLightningPlayerMaxHealthPercent() / 100.0
                : -1.0;
    }

    /**
     * Offhand item as filtered by WornItemStatRules for this player; its weapon stats count at the
     * offhand ratio.
     */
    private static ItemStack getOffhandWeapon(Player player) {
        return WornItemStatRules.offhandWeapon(WornItemStatRules.usableBy(player, player.m_6844_(EquipmentSlot.OFFHAND)));
    }

    private static boolean isShield(ItemStack stack) {
        return WornItemStatRules.isShield(stack);
    }

    /**
     * Entry of the attack stage. A player's thrown trident is passed as the weapon-slot override,
     * so dodge and precision read the trident's stats; the override ends in finally.
     */
    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        ItemStack tridentStatOverride = thrownTridentStackFor(event.getSource());
        if (tridentStatOverride == null) {
            handleLivingAttack(event);
            return;
        }
        Object[] weaponOverride = PlayerResourceFullRestorer.beginWeaponSlotOverride(
                (Player) event.getSource().m_7639_(), tridentStatOverride);
        try {
            handleLivingAttack(event);
        } finally {
            PlayerResourceFullRestorer.endWeaponSlotOverride(weaponOverride);
        }
    }

    private static void handleLivingAttack(LivingAttackEvent event) {
        // Alteration tick damage is never missed or dodged here. Damage of type f_268440_ is left
        // to the thorns path of the hurt stage.
        if (AlterationEffectManager.isTickInProgress()) return;
        if (event.getSource().m_276093_(DamageTypes.f_268440_)) return;
        DamageSource source = event.getSource();
        LivingEntity target  = event.getEntity();

        LivingEntity attacker = getAttackerEntity(source);
        // Hits with no player or initialized RPG mob behind them keep vanilla attack handling.
        if (attacker == null) return;

        // Mana staves only deal damage through their bolts.
        if (spellHitFor(source) == null && attacker instanceof Player player) {
            ItemStack heldItem = player.m_21205_();
            if (RPGWeaponTypeClassifier.isManaStaff(heldItem)) {
                Entity direct = source.m_7640_();
                // A swing with the staff itself has the player as the direct entity and is
                // cancelled; hits through its bolts or IMagicProjectile entities go through.
                if (!(direct instanceof RPGMageBoltEntity) && !IMagicProjectile.is(direct)) {
                    event.setCanceled(true);
                    return;
                }
            }
        }

        AttackSchool school = resolveAttackSchool(source, attacker);
        // NONE means the RPG rules do not handle this hit, so vanilla attack handling goes on.
        if (school == AttackSchool.NONE) return;
        boolean isPhysical = (school == AttackSchool.PHYSICAL);

        // External-effect hits on one target are spaced by a configured cooldown in m_46467_ time,
        // and only hits that pass refresh the stamp. Example: cooldown 10 and last hit at 100
        // cancels a hit at 105 and allows one at 110.
        if (isExternalEffectHit(source, attacker)) {
            long cadenceTick = target.m_9236_().m_46467_();
            Long cadenceLast = LAST_EXTERNAL_EFFECT_HIT.get(target);
            if (cadenceLast != null && cadenceTick - cadenceLast
                    < StatsConfigLoader.getExternalEffectTargetCooldownTicks()) {
                event.setCanceled(true);
                return;
            }
            LAST_EXTERNAL_EFFECT_HIT.put(target, cadenceTick);
        }

        // When the target is more levels above the attacker than the margin allows, the gap gives
        // a chance to cancel. The player sees an action-bar message: missed for physical hits,
        // resisted for magical ones.
        int gapLevels = MobLevelGapRules.levelsBeyondMargin(target, attacker);
        if (gapLevels > 0
                && ThreadLocalRandom.current().nextDouble() < MobLevelGapRules.missChance(gapLevels)) {
            event.setCanceled(true);
            if (attacker instanceof ServerPlayer missed) {
                missed.m_5661_(Component.m_237115_(isPhysical
                        ? "message.aylelrpgleveling.level_gap.missed"
                        : "message.aylelrpgleveling.level_gap.resisted")
                        .m_130940_(ChatFormatting.GRAY), true);
            }
            return;
        }

        // Stats are rebuilt for each hit. An entity without RPG data yields an empty map, whose
        // lookups read as zero.
        Map<String, Double> attackerStats = getCombatStats(attacker);
        Map<String, Double> defenderStats = getCombatStats(target);

        double dodgeChance;
        double precisionStat;
        if (isPhysical) {
            dodgeChance = defenderStats.getOrDefault("physical_dodge", 0.0);
            precisionStat = attackerStats.getOrDefault("physical_precision", 0.0);
        } else {
            dodgeChance = defenderStats.getOrDefault("magic_dodge", 0.0);
            precisionStat = attackerStats.getOrDefault("magic_precision", 0.0);
        }

        // A guaranteed dodge skips the roll. Otherwise the roll only happens when the defender's
        // dodge is positive.
        boolean guaranteedDodge = GuaranteedDodgeManager.isActive(target);
        if (guaranteedDodge || dodgeChance > 0) {
            // Logistic curve over the dodge - precision gap.
            double effectiveDodge = guaranteedDodge ? 1.0 : 1.0 / (1.0 + Math.exp(-(dodgeChance - Math.max(0.0, precisionStat)) / StatsConfigLoader.getDodgeGapScale()));
            if (guaranteedDodge || ThreadLocalRandom.current().nextDouble() < effectiveDodge) {
                event.setCanceled(true);

                // Floating text above the target uses one of two codes chosen by the sign of its
                // side level. The dodge-streak feat is then told, and a player target also gets
                // the dodge event posted.
                PacketServerToClientCombatFloatingText.sendAbove(target, MobLevelGapRules.sideLevelOf(target) >= 0 ? (byte) 0 : (byte) 1);
                LongestDodgeStreakFeatHandler.onPlayerDodged(target, attacker);
                if (target instanceof ServerPlayer dodgingPlayer) {
                    MinecraftForge.EVENT_BUS.post(new CalnotiaPlayerDodgedAttackEvent(dodgingPlayer, attacker, isPhysical));
                }
            }
        }

        // When no dodge happened, a ChevalierParadeDeSurvieSkill deflect can still cancel the
        // attack.
        if (!event.isCanceled() && ChevalierParadeDeSurvieSkill.tryDeflect(target)) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs at lowest priority and, like any listener without receiveCanceled, only sees attacks
     * not yet cancelled, so dodged hits use no target slot. A melee swing may reach its first
     * target plus the allowed extra targets in one tick; repeat or surplus targets are cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingAttackMultiTarget(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) return;

        DamageSource source = event.getSource();
        if (!(source.m_7639_() instanceof Player swinger)) return;
        if (!isMeleeSwing(source, swinger)) return;

        if (!registerSwingTarget(swinger, target)) {
            event.setCanceled(true);
        }
    }

    /**
     * Entry of the hurt stage. A player's thrown-trident hit stores the trident and tick for
     * channeling lightning, then runs the hurt logic with the trident as the weapon-slot override.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        ItemStack thrownTrident = thrownTridentStackFor(event.getSource());
        if (thrownTrident == null) {
            handleLivingHurt(event);
            return;
        }
        Player thrower = (Player) event.getSource().m_7639_();
        LAST_THROWN_TRIDENT.put(thrower.m_20148_(), thrownTrident);
        LAST_THROWN_TRIDENT_TICK.put(thrower.m_20148_(), currentServerTick(thrower));
        Object[] weaponOverride = PlayerResourceFullRestorer.beginWeaponSlotOverride(thrower, thrownTrident);
        try {
            handleLivingHurt(event);
        } finally {
            PlayerResourceFullRestorer.endWeaponSlotOverride(weaponOverride);
        }
    }

    /**
     * Whether the hit being processed on this thread rolled a crit; the damage-stage listener
     * reads it to show crit floating text.
     */
    public static boolean wasCurrentHitCritical() {
        return LAST_HIT_CRIT.get()[0];
    }

    private static void handleLivingHurt(LivingHurtEvent event) {
        // Cleared first, because resolveCrit only ever sets the flag; otherwise one crit would
        // carry over to the next hit.
        LAST_HIT_CRIT.get()[0] = false;
        DamageSource source = event.getSource();
        LivingEntity target  = event.getEntity();

        // Nested extra or shadow hit: the outer hit already computed its amount, so only the
        // shield block applies, and the record reuses the outer vanilla amount.
        if (PROCESSING_DOUBLE_HIT.get()) {
            beginPendingHit(target, source, DOUBLE_HIT_VANILLA_AMOUNT.get());
            event.setAmount(blockedAmount(ShieldBlockRules.applyBlock(target, null, getAttackerEntity(source), null, event.getAmount())));
            return;
        }

        // Alteration tick damage takes the amount AlterationEffectManager prepared; the vanilla
        // share handed back is MIN_VANILLA_AMOUNT.
        if (AlterationEffectManager.isTickInProgress()) {
            beginPendingHit(target, source, MIN_VANILLA_AMOUNT);
            event.setAmount((float) Math.max(0.0, AlterationEffectManager.getTickAmount()));
            return;
        }

        // Damage of type f_268440_ goes to handleThornsReflect, which scales from the last RPG
        // hit.
        if (source.m_276093_(DamageTypes.f_268440_)) {
            handleThornsReflect(event, source, target);
            return;
        }

        // Damage of type f_268450_ goes to resolveLightningDamage. A negative result keeps the
        // vanilla amount and pushes no record; otherwise at least 0.1 is dealt.
        if (source.m_276093_(DamageTypes.f_268450_)) {
            double lightningDamage = resolveLightningDamage(target);
            if (lightningDamage >= 0) {
                beginPendingHit(target, source, event.getAmount());
                event.setAmount((float) Math.max(0.1, lightningDamage));
            }
            return;
        }

        LivingEntity attacker = getAttackerEntity(source);
        if (attacker == null) return;

        // Arrows other than tridents use the ranged formula, then the shield block with no stat
        // maps.
        if (source.m_7640_() instanceof AbstractArrow arrow && !(arrow instanceof ThrownTrident)) {
            beginPendingHit(target, source, event.getAmount());
            handleRangedDamage(event, arrow, attacker);
            event.setAmount(blockedAmount(ShieldBlockRules.applyBlock(target, null, attacker, null, event.getAmount())));
            return;
        }

        AttackSchool school = resolveAttackSchool(source, attacker);
        if (school == AttackSchool.NONE) return;
        boolean isPhysical = (school == AttackSchool.PHYSICAL);
        // From here on the hit gets a pending record holding the incoming vanilla amount, which
        // the lowest-priority hurt listener hands back later.
        PendingRpgHit pending = beginPendingHit(target, source, event.getAmount());

        Map<String, Double> attackerStats = getCombatStats(attacker);
        Map<String, Double> defenderStats = getCombatStats(target);
        // baseDamage stays 0, so auto attacks draw all their damage from stats.
        float baseDamage = 0f;

        SpellHitContext spell = spellHitFor(source);
        boolean hybrid = spell != null && spell.isHybrid();
        // An auto attack is any non-spell hit outside a soul wave. It is unarmed when the player
        // is also the direct entity and its usable m_21205_ item counts as unarmed.
        boolean autoAttack = spell == null && SOUL_WAVE_MULTIPLIER.get() <= 0;
        boolean unarmedHit = autoAttack && attacker instanceof Player
                && source.m_7640_() == attacker
                && AutoAttackRules.isUnarmed(WornItemStatRules.usableBy(attacker, attacker.m_21205_()));
        boolean externalEffect = autoAttack && isExternalEffectHit(source, attacker);
        // Spells use 1 because ratioPercent does their scaling. Unarmed hits use the unarmed ratio
        // times the swing charge; e.g. ratio 0.5 with a half swing (0.25) gives 0.125. Other auto
        // attacks use autoAttackDamageFactor, and external-effect hits then keep only a configured
        // fraction.
        double autoFactor = !autoAttack ? 1.0 : unarmedHit
                ? AutoAttackRules.unarmedRatio() * meleeSwingCharge((Player) attacker)
                : autoAttackDamageFactor(attacker);
        if (externalEffect) autoFactor *= StatsConfigLoader.getExternalEffectDamageFraction();
        // An RPG offhand weapon with damage of the other school splits the auto attack into two
        // parts; unarmed, external-effect and non-auto hits never split.
        double offhandOtherPower = !autoAttack || unarmedHit || externalEffect ? 0.0 :
                offhandOtherSchoolPower(attacker, isPhysical, attackerStats);
        boolean splitAuto = offhandOtherPower > 0;
        // Hybrid and split hits roll the crit once for both damage parts.
        boolean sharedCritRoll = hybrid || splitAuto;
        // The shared roll happens once, before either part. The formula calls then get a crit rate
        // of 0, so they do not roll a second time.
        double sharedCrit = sharedCritRoll
                ? resolveCrit(attackerStats.getOrDefault("crit_rate", 0.0), attackerStats.getOrDefault("crit_power", 0.0))
                : 1.0;
        double critRateForFormula = sharedCritRoll ? 0 : attackerStats.getOrDefault("crit_rate", 0.0);

        double finalDamage;
        if (isPhysical) {
            // Physical ranged spells take power from rangedSpellPower and add the ranged weapon's
            // flat penetration; other physical hits use physical_damage as adjusted by
            // EnchantmentStatBonusRules for this target.
            boolean rangedSpell = spell != null && spell.ranged;
            double physicalStat = rangedSpell ? rangedSpellPower(attacker, attackerStats, source, target)
                    : EnchantmentStatBonusRules.statAgainstHit(attackerStats, attacker, "physical_damage", source, target);
            // Spells deal baseDamage plus power times ratioPercent/100; e.g. base 10 plus 150% of
            // 40 power gives 70. Auto attacks deal power times autoFactor.
            finalDamage = calculatePhysicalDamage(
                    spell != null ? spell.baseDamage : baseDamage,
                    spell != null ? physicalStat * spell.ratioPercent / 100.0 : physicalStat * autoFactor,
                    critRateForFormula,
                    attackerStats.getOrDefault("crit_power", 0.0),
                    EnchantmentStatBonusRules.statAgainstHit(defenderStats, target, "physical_armor", source, attacker),
                    attackerStats.getOrDefault("armor_pen_physical", 0.0)
                            + (rangedSpell ? rangedSpellWeaponPen(attacker) : 0.0),
                    withSpellArmorIgnore(attackerStats.getOrDefault("armor_pen_physical_percent", 0.0), spell));
        } else {
            double magicStat = EnchantmentStatBonusRules.statAgainstHit(attackerStats, attacker, "magic_damage", source, target);
            finalDamage = calculateMagicalDamage(
                    spell != null ? spell.baseDamage : baseDamage,
                    spell != null ? magicStat * spell.ratioPercent / 100.0 : magicStat * autoFactor,
                    critRateForFormula,
                    attackerStats.getOrDefault("crit_power", 0.0),
                    EnchantmentStatBonusRules.statAgainstHit(defenderStats, target, "magic_armor", source, attacker),
                    attackerStats.getOrDefault("armor_pen_magical", 0.0),
                    withSpellArmorIgnore(attackerStats.getOrDefault("armor_pen_magical_percent", 0.0), spell));
        }

        if (isPhysical) {
            // Exhaustion only lowers physical damage.
            finalDamage *= exhaustionMultiplier(attacker);
        }

        if (hybrid) {
            // Hybrid: the main part and the other school's part each take the shared crit.
            finalDamage *= sharedCrit;
            finalDamage += hybridSecondaryDamage(spell, !isPhysical, attacker, attackerStats, target, defenderStats, source) * sharedCrit;
        }

        if (splitAuto) {
            finalDamage *= sharedCrit;
            finalDamage += offhandOtherSchoolDamage(offhandOtherPower * autoFactor, !isPhysical,
                    attacker, attackerStats, target, defenderStats, source) * sharedCrit;
        }

        // Element bonus: e.g. +20% multiplies by 1.2, floored at 0 below -100%. The defender's
        // resistance for that element then goes through
        // AlterationEffectManager.elementDamageMultiplier.
        if (spell != null && spell.element != null) {
            Double elementDamage = attackerStats.get(ElementStatKeys.damageKey(spell.element));
            if (elementDamage != null && elementDamage != 0.0) {
                finalDamage *= Math.max(0.0, 1.0 + elementDamage / 100.0);
            }
            Double elementResistance = defenderStats.get(ElementStatKeys.resistanceKey(spell.element));
            finalDamage *= AlterationEffectManager.elementDamageMultiplier(
                    target, spell.element, elementResistance != null ? elementResistance : 0.0);
        }

        // Every spell hit by a player applies and stacks ArcherOeilDuChasseurSkill, then
        // MageChargesArcaniquesSkill's spell multiplier.
        if (spell != null && attacker instanceof ServerPlayer hunter) {
            finalDamage *= ArcherOeilDuChasseurSkill.applyAndStack(hunter);
        }
        if (spell != null && attacker instanceof ServerPlayer arcaneCaster) {
            finalDamage *= MageChargesArcaniquesSkill.spellDamageMultiplier(arcaneCaster);
        }
        // A soul wave multiplies the whole result; e.g. 0.5 halves it.
        double waveMult = SOUL_WAVE_MULTIPLIER.get();
        if (waveMult > 0) {
            finalDamage *= waveMult;
        }

        // Only direct, armed, non-external auto attacks may raise the ChevalierBanniereSkill
        // banner.
        if (autoAttack && !unarmedHit && !externalEffect && attacker instanceof ServerPlayer sentinel
                && source.m_7640_() == attacker) {
            ChevalierBanniereSkill.tryRaiseBanner(sentinel);
        }

        // Direct player melee: Better Combat combo and dual-wield modifiers multiply the damage,
        // and secondary swing targets take the configured extra-target percent. The primary target
        // gets -1 and keeps full damage.
        if (attacker instanceof Player swinger && isMeleeSwing(source, swinger)) {
            finalDamage *= betterCombatAttackMultiplier(swinger);
            double extraTargetPercent = getExtraTargetDamagePercent(swinger, target);
            if (extraTargetPercent >= 0) {
                finalDamage *= extraTargetPercent / 100.0;
            }
        }

        // ShieldBlockRules may reduce the amount. blockedAmount turns a full block into 0 and
        // floors any other amount at 0.1.
        event.setAmount(blockedAmount(ShieldBlockRules.applyBlock(
                target, defenderStats, attacker, attackerStats, finalDamage)));

        if (attacker instanceof ServerPlayer echoing) {
            MageEchoArcaniqueSkill.onHitLanded(echoing, target);
        }

        // Without Better Combat, a player's hit that is not a spell, soul wave or thrown trident
        // may earn extra hits from attack_speed.
        if (!BetterCombatCompat.isLoaded() && attacker instanceof Player && SOUL_WAVE_MULTIPLIER.get() <= 0
                && spell == null && !(source.m_7640_() instanceof ThrownTrident)) {
            double attackSpeed = attackerStats.getOrDefault("attack_speed", 0.0);
            if (attackSpeed > 0.0) {
                // Every full 100% grants an extra hit; the remainder is a chance for one more.
                double chance = attackSpeed * StatsConfigLoader.getDoubleHitChancePerPercent();
                // Example: a chance of 150 gives one sure extra hit and a 50% roll for a second.
                // Each deals the configured percent of finalDamage taken before the shield block,
                // at least 0.1.
                int extraHits = (int) (chance / 100.0);
                double leftover = chance - extraHits * 100.0;
                if (ThreadLocalRandom.current().nextDouble(100.0) < leftover) extraHits++;
                if (extraHits > 0) {
                    float secondHitDamage = (float) (finalDamage * StatsConfigLoader.getDoubleHitDamagePercent() / 100.0);
                    // The outer crit flag is saved and restored, because nested hurt handling may
                    // reset it and the outer hit's damage stage still reads it.
                    boolean outerCrit = wasCurrentHitCritical();
                    PROCESSING_DOUBLE_HIT.set(true);
                    DOUBLE_HIT_VANILLA_AMOUNT.set(pending.vanillaAmount);
                    try {
                        // Extra hits stop once the target's m_6084_ check fails; each m_6469_ call
                        // runs with PROCESSING_DOUBLE_HIT set.
                        for (int i = 0; i < extraHits && target.m_6084_(); i++) {
                            target.m_6469_(source, Math.max(0.1f, secondHitDamage));
                        }
                    } finally {
                        LAST_HIT_CRIT.get()[0] = outerCrit;
                        PROCESSING_DOUBLE_HIT.set(false);
                        DOUBLE_HIT_VANILLA_AMOUNT.set(0.0f);
                    }
                }
            }
        }

        // An assassin's hit that is not a spell, soul wave or thrown trident may echo a share of
        // finalDamage onto a victim from pickVictim, which also gets the post-block amount. The
        // echo uses the same nested-hit path, then the shadow strike event is posted.
        if (attacker instanceof ServerPlayer assassin
                && spell == null && SOUL_WAVE_MULTIPLIER.get() <= 0 && !(source.m_7640_() instanceof ThrownTrident)) {
            double shadowPart = AssassinDoubleDOmbreSkill.roll(assassin);
            if (shadowPart > 0.0) {
                LivingEntity shadowVictim = AssassinDoubleDOmbreSkill.pickVictim(assassin, target, event.getAmount());
                if (shadowVictim != null) {
                    float shadowDamage = (float) (finalDamage * shadowPart);
                    boolean shadowOuterCrit = wasCurrentHitCritical();
                    PROCESSING_DOUBLE_HIT.set(true);
                    DOUBLE_HIT_VANILLA_AMOUNT.set(pending.vanillaAmount);
                    try {
                        shadowVictim.m_6469_(source, Math.max(0.1f, shadowDamage));
                    } finally {
                        LAST_HIT_CRIT.get()[0] = shadowOuterCrit;
                        PROCESSING_DOUBLE_HIT.set(false);
                        DOUBLE_HIT_VANILLA_AMOUNT.set(0.0f);
                    }
                    MinecraftForge.EVENT_BUS.post(new CalnotiaAssassinShadowDoubleStrikeEvent(assassin, shadowVictim));
                }
            }
        }
    }

    /**
     * Players never start shield use through the item; blocking is done by ShieldBlockRules
     * instead.
     */
    @SubscribeEvent
    public static void onShieldUseStart(LivingEntityUseItemEvent.Start event) {
        if (event.getEntity() instanceof Player && isShield(event.getItem())) {
            event.setCanceled(true);
        }
    }

    /**
     * Vanilla shield blocking is cancelled for hits this class computes, which leaves
     * ShieldBlockRules.applyBlock as their only block; other hits keep vanilla blocking.
     */
    @SubscribeEvent
    public static void onShieldBlock(ShieldBlockEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) return;
        DamageSource source = event.getDamageSource();
        LivingEntity attacker = getAttackerEntity(source);
        if (attacker != null && isHandledByRpgEngine(source, attacker)) {
            event.setCanceled(true);
        }
    }

    // Hands the vanilla amount back for the rest of the hurt pipeline; the RPG amount is restored on LivingDamageEvent.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurtResolved(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) return;
        // Looks for the STARTED record for this target and source; records pushed after it and
        // left behind are recycled. With no match the hit was never RPG-handled, so only the pet
        // armor wear applies, using the event amount.
        PendingRpgHit hit = findPendingHit(target, event.getSource(), STAGE_STARTED, true);
        if (hit == null) {
            wearPetWornArmor(target, event.getSource(), event.getAmount());
            return;
        }
        float rpgAmount = event.getAmount();
        // A zero, negative or NaN amount (a full block, for instance) pops the record, now on top,
        // and leaves the event amount as it is.
        if (!(rpgAmount > 0.0f)) {
            recycle(PENDING_HITS.get().pop());
            return;
        }
        hit.rpgAmount = rpgAmount;
        // Absorption is read here, before the damage stage, where it is recomputed from the RPG
        // amount.
        hit.absorptionBefore = target.m_6103_();
        hit.stage = STAGE_RPG_CAPTURED;
        // The rest of vanilla hurt handling runs on the vanilla amount, floored at
        // MIN_VANILLA_AMOUNT; pet armor wear and pet weapon effects use it too.
        float vanillaAmount = Math.max(hit.vanillaAmount, MIN_VANILLA_AMOUNT);
        event.setAmount(vanillaAmount);
        wearPetWornArmor(target, event.getSource(), vanillaAmount);
        wearPetWornWeaponOnMeleeHit(event.getSource(), target);
    }

    /**
     * For non-player entities with virtual worn items, each ArmorItem piece in slots 0-3 whose
     * m_41763_ holds gets m_41622_ with max(1, amount / 4), fraction dropped; e.g. 10 gives 2 and
     * 3 gives 1. Sources tagged f_268490_ wear nothing, f_268745_ sources skip items whose
     * m_41475_ holds, and a piece reporting m_41619_ afterwards sets the broken flag.
     */
    private static void wearPetWornArmor(LivingEntity target, DamageSource source, float amount) {
        if (amount <= 0.0f || target instanceof Player || source == null) return;
        if (source.m_269533_(DamageTypeTags.f_268490_)) return;
        ItemStack[] worn = WornItemStatRules.virtualWornItems(target);
        if (worn == null) return;
        int damage = (int) Math.max(1.0f, amount / 4.0f);
        boolean anyWorn = false;
        boolean broken = false;
        for (int slot = 0; slot <= 3; slot++) {
            ItemStack piece = WornItemStatRules.pieceAt(worn, slot);
            if (!piece.m_41619_() && piece.m_41720_() instanceof ArmorItem
                    && (!source.m_269533_(DamageTypeTags.f_268745_) || !piece.m_41720_().m_41475_())
                    && piece.m_41763_()) {
                piece.m_41622_(damage, target, e -> {});
                anyWorn = true;
                if (piece.m_41619_()) broken = true;
            }
        }
        if (anyWorn) {
            WornItemStatRules.onWornItemsChangedInPlace(target, worn, broken);
        }
    }

    /**
     * A non-player attacker's direct, non-spell hit outside the f_268440_ type with a worn slot-5
     * weapon: its f_44981_ level times 4 goes to the target's m_20254_. Its f_44980_ level times
     * 0.5 sets an m_147240_ push along the attacker's yaw, converted to radians by 0.017453292. If
     * m_41763_ holds, the item's m_7579_ runs and the change is synced back.
     */
    private static void wearPetWornWeaponOnMeleeHit(DamageSource source, LivingEntity target) {
        if (source == null || !(source.m_7639_() instanceof LivingEntity attacker)) return;
        if (attacker instanceof Player || source.m_7640_() != attacker) return;
        if (source.m_276093_(DamageTypes.f_268440_) || spellHitFor(source) != null) return;
        ItemStack[] worn = WornItemStatRules.virtualWornItems(attacker);
        if (worn == null) return;
        ItemStack weapon = WornItemStatRules.pieceAt(worn, 5);
        if (weapon.m_41619_()) return;
        int fireAspect = EnchantmentHelper.m_44843_(Enchantments.f_44981_, weapon);
        if (fireAspect > 0) {
            target.m_20254_(fireAspect * 4);
        }
        int knockback = EnchantmentHelper.m_44843_(Enchantments.f_44980_, weapon);
        if (knockback > 0) {
            float yaw = attacker.m_146908_() * 0.017453292f;
            target.m_147240_(knockback * 0.5f, Mth.m_14031_(yaw), -Mth.m_14089_(yaw));
        }
        if (!weapon.m_41763_()) return;
        weapon.m_41720_().m_7579_(weapon, target, attacker);
        WornItemStatRules.onWornItemsChangedInPlace(attacker, worn, weapon.m_41619_());
    }

    /**
     * Runs first on the damage stage. Restores the RPG amount stored at the lowest hurt priority,
     * records it as the last RPG hit for thorns and getLastRpgHitAmount, and settles absorption
     * from it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDamageRestoreRpgAmount(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) return;
        PendingRpgHit hit = findPendingHit(target, event.getSource(), STAGE_RPG_CAPTURED, true);
        if (hit == null) return;
        float rpgAmount = hit.rpgAmount;
        float absorptionBefore = hit.absorptionBefore;
        Entity hitAttacker = hit.source.m_7639_();
        // A spell hit's resolvedAmount, read by getLastSpellHitDamage, is the RPG amount before
        // absorption.
        SpellHitContext spellHit = spellHitFor(hit.source);
        if (spellHit != null) {
            spellHit.resolvedAmount = rpgAmount;
        }
        recycle(PENDING_HITS.get().pop());
        lastRpgHitVictimId = target.m_19879_();
        lastRpgHitAttackerId = hitAttacker != null ? hitAttacker.m_19879_() : Integer.MIN_VALUE;
        lastRpgHitTick = currentServerTick(target);
        lastRpgHitAmount = rpgAmount;
        // Example: an RPG amount of 10 against 4 absorption leaves absorption at 0 and deals 6;
        // against 15 absorption it leaves 5 and deals 0.
        float absorbed = Math.min(absorptionBefore, rpgAmount);
        target.m_7911_(absorptionBefore - absorbed);
        event.setAmount(rpgAmount - absorbed);
        // Crit floating text uses a second pair of codes, chosen like the dodge text by the sign
        // of the target's side level.
        if (wasCurrentHitCritical()) {
            PacketServerToClientCombatFloatingText.sendAbove(target,
                    MobLevelGapRules.sideLevelOf(target) >= 0 ? (byte) 6 : (byte) 7);
        }
        triggerPetWornThorns(target, hitAttacker);
    }

    /**
     * Thorns for non-player wearers of virtual armor. Each piece with f_44972_ rolls
     * ThornsEnchantment.m_220316_ on its own. A success damages the attacker by m_220319_ and
     * applies m_41622_ of 2 to a random enchanted piece, not necessarily the one that rolled.
     * Self-hits and attackers failing m_6084_ are skipped.
     */
    private static void triggerPetWornThorns(LivingEntity wearer, Entity attackerEntity) {
        if (wearer instanceof Player || !(attackerEntity instanceof LivingEntity attacker)) return;
        if (attacker == wearer || !attacker.m_6084_()) return;
        ItemStack[] worn = WornItemStatRules.virtualWornItems(wearer);
        if (worn == null) return;
        List<ItemStack> thornPieces = null;
        for (int slot = 0; slot <= 3; slot++) {
            ItemStack piece = WornItemStatRules.pieceAt(worn, slot);
            if (!piece.m_41619_() && EnchantmentHelper.m_44843_(Enchantments.f_44972_, piece) > 0) {
                if (thornPieces == null) thornPieces = new ArrayList<>(4);
                thornPieces.add(piece);
            }
        }
        if (thornPieces == null) return;
        RandomSource random = wearer.m_217043_();
        boolean broken = false;
        boolean changed = false;
        for (ItemStack piece : new ArrayList<>(thornPieces)) {
            int level = EnchantmentHelper.m_44843_(Enchantments.f_44972_, piece);
            if (!ThornsEnchantment.m_220316_(level, random)) continue;
            attacker.m_6469_(wearer.m_269291_().m_269374_(wearer), ThornsEnchantment.m_220319_(level, random));
            ItemStack damaged = thornPieces.get(random.m_188503_(thornPieces.size()));
            if (damaged.m_41763_() && !damaged.m_41619_()) {
                damaged.m_41622_(2, wearer, e -> {});
                changed = true;
                if (damaged.m_41619_()) broken = true;
            }
        }
        if (changed) {
            WornItemStatRules.onWornItemsChangedInPlace(wearer, worn, broken);
        }
    }

    /**
     * Second part of a hybrid spell: secondaryBase plus the other school's power times
     * secondaryRatio/100, reduced by that school's armor and, when physical, by exhaustion. The
     * caller applies the crit. Zero or NaN raw damage returns 0 early.
     */
    private static double hybridSecondaryDamage(SpellHitContext spell, boolean secondaryPhysical, LivingEntity attacker,
                                                Map<String, Double> attackerStats, LivingEntity target,
                                                Map<String, Double> defenderStats, DamageSource source) {
        String attackKey = secondaryPhysical ? "physical_damage" : "magic_damage";
        String armorKey = secondaryPhysical ? "physical_armor" : "magic_armor";
        double attack = EnchantmentStatBonusRules.statAgainstHit(attackerStats, attacker, attackKey, source, target);
        double damage = spell.secondaryBase + attack * spell.secondaryRatio / 100.0;
        if (!(damage > 0.0)) return 0.0;
        damage *= armorReduction(EnchantmentStatBonusRules.statAgainstHit(defenderStats, target, armorKey, source, attacker),
                attackerStats.getOrDefault(secondaryPhysical ? "armor_pen_physical" : "armor_pen_magical", 0.0),
                attackerStats.getOrDefault(secondaryPhysical ? "armor_pen_physical_percent"
                        : "armor_pen_magical_percent", 0.0));
        if (secondaryPhysical) {
            damage *= exhaustionMultiplier(attacker);
        }
        return Math.max(0.0, damage);
    }

    /**
     * -1 unless the last RPG hit came from this attacker, landed on this victim and fell in the
     * current tick.
     */
    public static double getLastRpgHitAmount(LivingEntity attacker, LivingEntity victim) {
        if (attacker == null || victim == null) return -1.0;
        if (lastRpgHitVictimId == victim.m_19879_() && lastRpgHitAttackerId == attacker.m_19879_()
                && lastRpgHitTick == currentServerTick(victim)) {
            return lastRpgHitAmount;
        }
        return -1.0;
    }

    /**
     * For other LivingHurtEvent listeners. After the lowest-priority capture the event holds the
     * vanilla amount, so the stored rpgAmount is returned; before it, the event amount is already
     * the RPG amount. Never discards records.
     */
    public static float getResolvedRpgDamage(LivingHurtEvent event) {
        PendingRpgHit hit = findPendingHit(event.getEntity(), event.getSource(), STAGE_RPG_CAPTURED, false);
        return hit != null ? hit.rpgAmount : event.getAmount();
    }

    /**
     * Follows handleLivingHurt's routing: damage of type f_268440_ is not handled, non-trident
     * arrows are, and so is any other hit that resolves to an attack school.
     */
    private static boolean isHandledByRpgEngine(DamageSource source, LivingEntity attacker) {
        if (source.m_276093_(DamageTypes.f_268440_)) return false;
        if (source.m_7640_() instanceof AbstractArrow arrow && !(arrow instanceof ThrownTrident)) return true;
        return resolveAttackSchool(source, attacker) != AttackSchool.NONE;
    }

    /**
     * A melee swing is a player's direct hit of type f_268464_, outside nested hits and soul
     * waves.
     */
    private static boolean isMeleeSwing(DamageSource source, Player player) {
        return !PROCESSING_DOUBLE_HIT.get() && SOUL_WAVE_MULTIPLIER.get() <= 0
                && source.m_276093_(DamageTypes.f_268464_) && source.m_7640_() == player;
    }

    // Returns false when the swing already hit this target or has no extra targets left.
    private static boolean registerSwingTarget(Player player, LivingEntity target) {
        // A new tick starts a new swing. The f_44983_ level of the usable item in inventory slot 0
        // sets how many extra targets are allowed and the damage percent they take.
        int tick = currentServerTick(player);
        MeleeSwing swing = MELEE_SWINGS.computeIfAbsent(player, p -> new MeleeSwing());
        if (swing.tick != tick) {
            swing.tick = tick;
            swing.targetCount = 0;
            int sweepingLevel = EnchantmentHelper.m_44843_(Enchantments.f_44983_,
                    WornItemStatRules.usableBy(player, player.m_150109_().m_8020_(0)));
            int whirlwindLevel = 0;
            swing.allowedExtraTargets = MultiTargetAttackRules.getExtraTargets(sweepingLevel, whirlwindLevel);
            swing.extraTargetDamagePercent = MultiTargetAttackRules.getExtraTargetDamagePercent(sweepingLevel,
                    whirlwindLevel);
        }
        // Index 0 is the primary target. With 2 extra targets allowed, targets arriving at counts
        // 0, 1 and 2 are accepted, and a fourth is refused since 3 > 2. The id array doubles when
        // it is full.
        int id = target.m_19879_();
        for (int i = 0; i < swing.targetCount; i++) {
            if (swing.targetIds[i] == id) return false;
        }
        if (swing.targetCount > swing.allowedExtraTargets) return false;
        if (swing.targetCount == swing.targetIds.length) {
            swing.targetIds = Arrays.copyOf(swing.targetIds, swing.targetCount * 2);
        }
        swing.targetIds[swing.targetCount++] = id;
        return true;
    }

    // Damage percent for secondary targets of the current swing; -1 for the primary target or no swing.
    private static double getExtraTargetDamagePercent(Player player, LivingEntity target) {
        MeleeSwing swing = MELEE_SWINGS.get(player);
        if (swing == null || swing.tick != currentServerTick(player)) return -1.0;
        int id = target.m_19879_();
        // Starts at 1, so the primary target is never scaled down.
        for (int i = 1; i < swing.targetCount; i++) {
            if (swing.targetIds[i] == id) return swing.extraTargetDamagePercent;
        }
        return -1.0;
    }

    /**
     * Multiplies by (1 + m_22218_()) for each matching modifier on the attack attribute; e.g. 0.2
     * and 0.5 give 1.2 times 1.5 = 1.8. The result is floored at 0.
     */
    private static double betterCombatAttackMultiplier(Player player) {
        if (!BetterCombatCompat.isLoaded()) return 1.0;
        AttributeInstance attackDamage = player.m_21051_(Attributes.f_22281_);
        if (attackDamage == null) return 1.0;
        double multiplier = 1.0;
        for (AttributeModifier modifier : attackDamage.m_22122_()) {
            String name = modifier.m_22214_();
            if (BC_COMBO_MODIFIER_NAME.equals(name) || BC_DUAL_WIELDING_MODIFIER_NAME.equals(name)) {
                multiplier *= 1.0 + modifier.m_22218_();
            }
        }
        return Math.max(0.0, multiplier);
    }

    // Thorns reflect a share of the RPG hit the wearer just took from this target.
    private static void handleThornsReflect(LivingHurtEvent event, DamageSource source, LivingEntity target) {
        // Only reflects when the wearer took an RPG hit from this target in the same tick;
        // otherwise the vanilla amount stands and no record is pushed. The level is the higher of
        // m_44836_ and the virtual worn items' level. Example: 30 damage, level 2, 10% per level
        // reflects 6.
        if (!(source.m_7639_() instanceof LivingEntity wearer)) return;
        if (lastRpgHitVictimId != wearer.m_19879_() || lastRpgHitAttackerId != target.m_19879_()
                || lastRpgHitTick != currentServerTick(target)) return;
        int level = EnchantmentHelper.m_44836_(Enchantments.f_44972_, wearer);
        ItemStack[] wornPieces = WornItemStatRules.virtualWornItems(wearer);
        if (wornPieces != null) {
            level = Math.max(level, WornItemStatRules.armorEnchantmentLevel(wornPieces, Enchantments.f_44972_));
        }
        double reflected = lastRpgHitAmount * level
                * EnchantmentStatBonusRules.getThornsReflectPercentPerLevel() / 100.0;
        beginPendingHit(target, source, event.getAmount());
        event.setAmount((float) Math.max(0.0, reflected));
    }

    /**
     * Pushes a STARTED record holding the vanilla amount that will be handed back later.
     */
    private static PendingRpgHit beginPendingHit(LivingEntity target, DamageSource source, float vanillaAmount) {
        PendingRpgHit hit = pushPendingHit(target, source, STAGE_STARTED);
        hit.vanillaAmount = vanillaAmount;
        return hit;
    }

    private static PendingRpgHit pushPendingHit(LivingEntity target, DamageSource source, int stage) {
        ArrayDeque<PendingRpgHit> stack = PENDING_HITS.get();
        int tick = currentServerTick(target);
        // Drop stale entries from older ticks and keep the stack bounded.
        while (!stack.isEmpty() && (stack.peekLast().tick != tick || stack.size() >= MAX_PENDING_HITS)) {
            recycle(stack.pollLast());
        }
        PendingRpgHit hit = PENDING_HIT_POOL.get().poll();
        if (hit == null) {
            hit = new PendingRpgHit();
        }
        hit.target = target;
        hit.source = source;
        hit.tick = tick;
        hit.stage = stage;
        hit.vanillaAmount = 0.0f;
        hit.rpgAmount = 0.0f;
        hit.absorptionBefore = 0.0f;
        stack.push(hit);
        return hit;
    }

    /**
     * Scans from newest to oldest, matching target and source by identity along with stage and
     * tick. With discardAbove, the newer records above the match are recycled, leaving the match
     * on top for the caller to pop.
     */
    private static PendingRpgHit findPendingHit(LivingEntity target, DamageSource source, int stage,
                                                boolean discardAbove) {
        ArrayDeque<PendingRpgHit> stack = PENDING_HITS.get();
        if (stack.isEmpty()) return null;
        int tick = currentServerTick(target);
        int depth = 0;
        PendingRpgHit found = null;
        for (PendingRpgHit hit : stack) {
            if (hit.target == target && hit.source == source && hit.stage == stage && hit.tick == tick) {
                found = hit;
                break;
            }
            depth++;
        }
        if (found != null && discardAbove) {
            for (int i = 0; i < depth; i++) {
                recycle(stack.pop());
            }
        }
        return found;
    }

    /**
     * Clears the entity references so pooled records keep nothing alive; records past 32 in the
     * pool are not kept.
     */
    private static void recycle(PendingRpgHit hit) {
        hit.target = null;
        hit.source = null;
        ArrayDeque<PendingRpgHit> pool = PENDING_HIT_POOL.get();
        if (pool.size() < MAX_PENDING_HITS) {
            pool.push(hit);
        }
    }

    /**
     * Tick value from the entity's MinecraftServer via m_129921_, or 0 without a server. Hits,
     * swings, trident throws and lightning are matched on equality of this value.
     */
    private static int currentServerTick(LivingEntity entity) {
        MinecraftServer server = entity.m_20194_();
        return server == null ? 0 : server.m_129921_();
    }

    /**
     * Ranged weapon for ranged spells: the weapon slot for players, the m_21205_ item for others.
     * A non-ranged item gives the f_41583_ stack.
     */
    private static ItemStack rangedSpellWeapon(LivingEntity attacker) {
        ItemStack stack = attacker instanceof Player player ? getPrimaryWeapon(player) : attacker.m_21205_();
        return isRangedWeapon(stack) ? stack : ItemStack.f_41583_;
    }

    /**
     * Rescales ranged_damage so the bow's own unconditional enchant percent counts, then adds the
     * bow's RPG ranged damage at the same factor. If factor gave 1.1 before and 1.2 after, a base
     * of 110 becomes 120. A factorBefore of 0 leaves the base unscaled.
     */
    private static double rangedSpellPower(LivingEntity attacker, Map<String, Double> stats, DamageSource source,
                                           LivingEntity target) {
        double socle = EnchantmentStatBonusRules.statAgainstHit(stats, attacker, "ranged_damage", source, target);
        ItemStack bow = rangedSpellWeapon(attacker);
        if (bow.m_41619_()) return socle;
        double before = stats.getOrDefault("ranged_damage_enchant_percent", 0.0);
        double total = before + EnchantmentStatBonusRules.unconditionalPercentOnStack(bow, "ranged_damage");
        double factorBefore = EnchantmentStatBonusRules.factor(before);
        double factorTotal = EnchantmentStatBonusRules.factor(total);
        if (factorBefore > 0.0) {
            socle = socle / factorBefore * factorTotal;
        }
        double weapon = RPGItemNBTHelper.hasRPGStats(bow) ? RPGItemNBTHelper.getRangedDamage(bow) * factorTotal : 0.0;
        return socle + weapon;
    }

    private static double rangedSpellWeaponPen(LivingEntity attacker) {
        ItemStack bow = rangedSpellWeapon(attacker);
        return !bow.m_41619_() && RPGItemNBTHelper.hasRPGStats(bow) ? RPGItemNBTHelper.getArmorPenPhysical(bow) : 0.0;
    }

    /**
     * base plus bonus, times the crit multiplier, times the armor multiplier, floored at 0.1;
     * calculateMagicalDamage uses the same formula.
     */
    private static double calculatePhysicalDamage(double base, double bonus, double critChance, double critPower,
                                                  double armor, double armorPen, double armorPenPercent) {
        double damage = base + bonus;
        damage *= resolveCrit(critChance, critPower);
        damage *= armorReduction(armor, armorPen, armorPenPercent);
        return Math.max(damage, 0.1);
    }

    /**
     * The caster's magic_damage after the target's magic armor, with no crit. Returns 0 without
     * positive power; a self-target reuses one stat map.
     */
    public static double magicPowerHitWithoutCrit(LivingEntity caster, LivingEntity target) {
        if (caster == null || target == null) return 0.0;
        Map<String, Double> attackerStats = getCombatStats(caster);
        Map<String, Double> defenderStats = caster == target ? attackerStats : getCombatStats(target);
        double power = attackerStats.getOrDefault("magic_damage", 0.0);
        if (!(power > 0.0)) return 0.0;
        return power * armorReduction(defenderStats.getOrDefault("magic_armor", 0.0),
                attackerStats.getOrDefault("armor_pen_magical", 0.0),
                attackerStats.getOrDefault("armor_pen_magical_percent", 0.0));
    }

    public static double calculateMagicalDamage(double base, double bonus, double critChance, double critPower,
                                                double armor, double armorPen, double armorPenPercent) {
        double damage = base + bonus;
        damage *= resolveCrit(critChance, critPower);
        damage *= armorReduction(armor, armorPen, armorPenPercent);
        return Math.max(damage, 0.1);
    }

    /**
     * The crit rate is a percent: 25 means a 25% roll. A crit sets the current hit's flag and
     * multiplies by 1 + crit_power/100, so 50 power gives 1.5. A rate of 0 or less never rolls.
     */
    private static double resolveCrit(double critRate, double critPower) {
        if (critRate <= 0.0) return 1.0;
        if (ThreadLocalRandom.current().nextDouble(100.0) < critRate) {
            LAST_HIT_CRIT.get()[0] = true;
            return 1.0 + Math.max(0.0, critPower) / 100.0;
        }
        return 1.0;
    }

    /**
     * Percent of the attacker's power after the target's armor, with no crit. Non-physical cases
     * reuse magicPowerHitWithoutCrit, and a percent of 0 or less gives 0.
     */
    public static double computePowerBasedAlterationDamage(LivingEntity attacker, LivingEntity target, double percent,
                                                           boolean physical) {
        if (attacker == null || target == null || percent <= 0.0) return 0.0;
        if (!physical) {
            return magicPowerHitWithoutCrit(attacker, target) * percent / 100.0;
        }
        Map<String, Double> attackerStats = getCombatStats(attacker);
        Map<String, Double> defenderStats = attacker == target ? attackerStats : getCombatStats(target);
        double power = attackerStats.getOrDefault(physical ? "physical_damage" : "magic_damage", 0.0);
        if (!(power > 0.0)) return 0.0;
        double reduction = armorReduction(defenderStats.getOrDefault(physical ? "physical_armor" : "magic_armor", 0.0),
                attackerStats.getOrDefault(physical ? "armor_pen_physical" : "armor_pen_magical", 0.0),
                attackerStats.getOrDefault(physical ? "armor_pen_physical_percent" : "armor_pen_magical_percent", 0.0));
        return Math.max(0.0, power * percent / 100.0 * reduction);
    }

    /**
     * Returns {physical power floored at 0, flat pen, percent pen}, so reduceByPhysicalArmor can
     * later use the attacker's values as they were at snapshot time.
     */
    public static double[] snapshotPhysicalAttack(LivingEntity attacker) {
        if (attacker == null) return new double[]{0.0, 0.0, 0.0};
        Map<String, Double> stats = getCombatStats(attacker);
        return new double[]{
                Math.max(0.0, stats.getOrDefault("physical_damage", 0.0)),
                stats.getOrDefault("armor_pen_physical", 0.0),
                stats.getOrDefault("armor_pen_physical_percent", 0.0)
        };
    }

    /**
     * Applies the target's current physical armor to a raw amount with the given penetration; a
     * non-positive raw amount gives 0.
     */
    public static double reduceByPhysicalArmor(LivingEntity target, double raw, double flatPen, double percentPen) {
        if (target == null || raw <= 0.0) return 0.0;
        double armor = getCombatStats(target).getOrDefault("physical_armor", 0.0);
        return Math.max(0.0, raw * armorReduction(armor, flatPen, percentPen));
    }

    // Damage multiplier k / (k + effective armor), after percent then flat penetration.
    private static double armorReduction(double armor, double flatPen, double percentPen) {
        // Percent pen is clamped to 0..100 and applied first, then flat pen. Example with k = 100:
        // armor 200, 25% and 50 flat leave 100 effective armor, so the multiplier is 100 / 200 =
        // 0.5. Armor that is fully pierced gives 1.
        if (armor <= 0.0) return 1.0;
        double pct = Math.max(0.0, Math.min(percentPen, 100.0));
        double effective = armor * (1.0 - pct / 100.0) - Math.max(0.0, flatPen);
        if (effective <= 0.0) return 1.0;
        double k = StatsConfigLoader.getArmorScalingConstant();
        return k / (k + effective);
    }

    /**
     * Only a player with endurance at or below 0 is affected. GuerrierInepuisableSkill can raise
     * the multiplier to its configured percent but never below the base; e.g. a base of 0.5 with
     * 70% gives 0.7.
     */
    private static double exhaustionMultiplier(LivingEntity attacker) {
        if (!(attacker instanceof Player player)) return 1.0;
        double[] malus = {1.0};
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            if (data.getCurrentEndurance() <= 0.0f) {
                double multiplier = StatsConfigLoader.getExhaustedDamageMultiplier();
                int tireless = GuerrierInepuisableSkill.getLevel(data.getEquippedCardStack());
                if (tireless > 0) {
                    multiplier = Math.max(multiplier,
                            GuerrierConfigLoader.getInepuisableExhaustedDamagePercent(tireless) / 100.0);
                }
                malus[0] = multiplier;
            }
        });
        return malus[0];
    }

    /**
     * Full stat map for a hit: base stats, then unconditional enchantment bonuses. An entity
     * without RPG data gives an empty map, which reads as zeros.
     */
    public static Map<String, Double> getCombatStats(LivingEntity entity) {
        Map<String, Double> stats = buildCombatStatsBeforeEnchantments(entity);
        EnchantmentStatBonusRules.applyUnconditional(entity, stats);
        return stats;
    }

    private static Map<String, Double> buildCombatStatsBeforeEnchantments(LivingEntity entity) {
        if (entity instanceof Player player) {
            return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                    .map(data -> buildPlayerCombatStats(player, data))
                    .orElseGet(HashMap::new);
        }
        return entity.getCapability(MobRPGDataProvider.MOB_RPG_DATA)
                .map(data -> buildMobCombatStats(entity, data))
                .orElseGet(HashMap::new);
    }

    /**
     * Copies derived mob stats. Block stats appear only when a block or perfect-block chance is
     * positive, and a held shield may then add to them.
     */
    private static Map<String, Double> buildMobCombatStats(LivingEntity entity, MobRPGData data) {
        Map<String, Double> stats = new HashMap<>();
        stats.put("physical_damage", data.getDerivedStat("physical_damage"));
        stats.put("magic_damage", data.getDerivedStat("magic_damage"));
        stats.put("ranged_damage", data.getDerivedStat("ranged_damage"));
        stats.put("crit_rate", data.getDerivedStat("crit_rate"));
        stats.put("crit_power", data.getDerivedStat("crit_power"));
        stats.put("physical_dodge", data.getDerivedStat("physical_dodge"));
        stats.put("magic_dodge", data.getDerivedStat("magic_dodge"));
        stats.put("physical_precision", data.getDerivedStat("physical_precision"));
        stats.put("magic_precision", data.getDerivedStat("magic_precision"));
        stats.put("physical_armor", data.getDerivedStat("physical_armor"));
        stats.put("magic_armor", data.getDerivedStat("magic_armor"));
        stats.put("armor_pen_physical", data.getDerivedStat("armor_pen_physical"));
        stats.put("armor_pen_magical", data.getDerivedStat("armor_pen_magical"));
        stats.put("alteration_resistance", data.getDerivedStat("alteration_resistance"));
        stats.put("alteration_power", data.getDerivedStat("alteration_power"));
        stats.put("guard_break", data.getDerivedStat("guard_break"));
        double petBlockChance = data.getDerivedStat("block_chance");
        double petPerfectChance = data.getDerivedStat("perfect_block_chance");
        if (petBlockChance > 0.0 || petPerfectChance > 0.0) {
            stats.put("block_chance", petBlockChance);
            stats.put("perfect_block_chance", petPerfectChance);
            stats.put("block_score", data.getDerivedStat("block_score"));
        }
        ShieldBlockRules.addHeldShieldBlockForMob(entity, stats);
        return stats;
    }

    /**
     * Adds, in order: derived stats, usable RPG armor, the offhand item's armor and block, the
     * main-hand blocking shield, each weapon slot at full ratio and the offhand weapon at the
     * configured ratio. Skill bonuses apply last, to the totals.
     */
    private static Map<String, Double> buildPlayerCombatStats(Player player, PlayerRPGData data) {
        Map<String, Double> stats = new HashMap<>(PlayerResourceFullRestorer.buildDerivedStats(player, data));
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack equipped = WornItemStatRules.usableBy(player, player.m_6844_(slot));
            if (RPGItemNBTHelper.hasRPGStats(equipped)) {
                WornItemStatRules.addArmorStats(stats, equipped);
            }
        }
        ItemStack offHand = WornItemStatRules.usableBy(player, player.m_6844_(EquipmentSlot.OFFHAND));
        if (RPGItemNBTHelper.hasRPGStats(offHand)) {
            WornItemStatRules.addArmorStats(stats, offHand);
            WornItemStatRules.addBlockStats(stats, offHand);
        }
        ItemStack mainShield = ShieldBlockRules.mainHandBlockingShieldOf(player);
        if (RPGItemNBTHelper.hasRPGStats(mainShield)) {
            WornItemStatRules.addArmorStats(stats, mainShield);
            WornItemStatRules.addBlockStats(stats, mainShield);
        }
        for (ItemStack weapon : getEquippedWeapons(player)) {
            if (RPGItemNBTHelper.hasRPGStats(weapon)) {
                WornItemStatRules.addWeaponStats(stats, weapon, 1.0);
            }
        }
        ItemStack offhandWeapon = getOffhandWeapon(player);
        if (RPGItemNBTHelper.hasRPGStats(offhandWeapon)) {
            double offhandRatio = offhandWeaponRatio(data);
            WornItemStatRules.addWeaponStats(stats, offhandWeapon, offhandRatio);
        }
        double flowFavorPercent = MageEauFaveurDesFlotsSkill.getActiveBonusPercent(player, data.getEquippedCardStack());
        if (flowFavorPercent > 0.0) {
            stats.put("magic_damage", stats.getOrDefault("magic_damage", 0.0) * (1.0 + flowFavorPercent / 100.0));
        }
        // MageEauFaveurDesFlotsSkill scales magic_damage. AssassinOmbresAffameesSkill stacks
        // percent pen multiplicatively; e.g. 20% and 30% give 1 - 0.8 times 0.7 = 44%.
        double hungryShadowsPen = AssassinOmbresAffameesSkill.getArmorPenPercent(player, data.getEquippedCardStack());
        if (hungryShadowsPen > 0.0) {
            double current = stats.getOrDefault("armor_pen_physical_percent", 0.0);
            stats.put("armor_pen_physical_percent",
                    100.0 * (1.0 - (1.0 - current / 100.0) * (1.0 - Math.min(100.0, hungryShadowsPen) / 100.0)));
        }
        return stats;
    }

    /**
     * A non-positive amount (full block) gives 0; any positive amount is at least 0.1.
     */
    private static float blockedAmount(double afterBlock) {
        return afterBlock <= 0.0 ? 0.0f : (float) Math.max(0.1, afterBlock);
    }

    /**
     * Tries, in order: the causing entity if it is a player or initialized RPG mob, an arrow's
     * m_19749_ entity, then the owner chains of another mod's causing or direct entity. Null means
     * there is no RPG attacker.
     */
    private static LivingEntity getAttackerEntity(DamageSource source) {
        LivingEntity attacker = asRpgAttacker(source.m_7639_());
        if (attacker != null) return attacker;
        if (source.m_7640_() instanceof AbstractArrow arrow) {
            LivingEntity shooter = asRpgAttacker(arrow.m_19749_());
            if (shooter != null) return shooter;
        }
        attacker = ownerOfExternalEntity(source.m_7639_());
        if (attacker != null) return attacker;
        return ownerOfExternalEntity(source.m_7640_());
    }

    /**
     * Entity types whose namespace is neither minecraft nor starts with aylelrpg count as
     * external.
     */
    private static boolean isExternalModEntity(Entity entity) {
        if (entity == null) return false;
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        String namespace = id.m_135827_();
        return !"minecraft".equals(namespace) && !namespace.startsWith("aylelrpg");
    }

    // Walks the owner chain of another mod's entity up to the first RPG-capable attacker.
    private static LivingEntity ownerOfExternalEntity(Entity entity) {
        if (!isExternalModEntity(entity)) return null;
        int depth = 0;
        Entity owner;
        // Example: a summon owned by a device owned by a player returns the player at the second
        // link. A missing or self-owning link ends the walk with null.
        for (Entity current = entity; depth < MAX_OWNER_DEPTH && current != null; current = owner, depth++) {
            owner = ownerOf(current);
            if (owner == null || owner == current) return null;
            LivingEntity rpg = asRpgAttacker(owner);
            if (rpg != null) return rpg;
        }
        return null;
    }

    /**
     * Checks OwnableEntity, TraceableEntity and Projectile first, then a public no-argument
     * getOwner returning an Entity, found by reflection once per class. Any failure gives null.
     */
    private static Entity ownerOf(Entity entity) {
        if (entity instanceof OwnableEntity ownable) return ownable.m_269323_();
        if (entity instanceof TraceableEntity traceable) return traceable.m_19749_();
        if (entity instanceof Projectile projectile) return projectile.m_19749_();
        Optional<Method> getter = OWNER_GETTERS.computeIfAbsent(entity.getClass(), type -> {
            try {
                Method method = type.getMethod("getOwner");
                if (method.getParameterCount() == 0 && Entity.class.isAssignableFrom(method.getReturnType())) {
                    method.setAccessible(true);
                    return Optional.of(method);
                }
            } catch (Throwable ignored) {
                // no usable getOwner
            }
            return Optional.empty();
        });
        if (getter.isEmpty()) return null;
        try {
            Object owner = getter.get().invoke(entity);
            return owner instanceof Entity e ? e : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // A player's hit dealt through another mod's entity or damage type.
    private static boolean isExternalEffectHit(DamageSource source, LivingEntity attacker) {
        if (!(attacker instanceof Player)) return false;
        if (spellHitFor(source) != null) return false;
        // Checks the direct entity (or the causing one when there is none), then the causing
        // entity, then the damage type's namespace; a damage type outside minecraft and aylelrpg
        // also counts.
        Entity direct = source.m_7640_() != null ? source.m_7640_() : source.m_7639_();
        if (direct != attacker && isExternalModEntity(direct)) return true;
        if (source.m_7639_() != attacker && isExternalModEntity(source.m_7639_())) return true;
        String damageNamespace = source.m_269150_().m_203543_().map(key -> key.m_135782_().m_135827_())
                .orElse("minecraft");
        return !"minecraft".equals(damageNamespace) && !damageNamespace.startsWith("aylelrpg");
    }

    /**
     * Players always qualify; other living entities only once their mob RPG data is initialized.
     */
    private static LivingEntity asRpgAttacker(Entity entity) {
        if (entity instanceof Player player) return player;
        if (entity instanceof LivingEntity living) {
            boolean hasStats = living.getCapability(MobRPGDataProvider.MOB_RPG_DATA)
                    .map(data -> data.isInitialized()).orElse(false);
            return hasStats ? living : null;
        }
        return null;
    }

    /**
     * Order matters, and an open spell decides first. Without a living causing entity, only
     * external-effect hits get a school: magical when tagged f_268490_ or f_268415_, else
     * physical. Then thrown tridents are magical; mobs with magic_attacks above 0.5 are magical; a
     * player's direct hit with a TridentItem in m_21205_ is physical; magical-card players are
     * magical; so is a weapon with magic but no physical damage.
     */
    private static AttackSchool resolveAttackSchool(DamageSource source, LivingEntity attacker) {
        SpellHitContext spell = spellHitFor(source);
        if (spell != null) {
            return spell.physical ? AttackSchool.PHYSICAL : AttackSchool.MAGICAL;
        }
        boolean isPhysical = isPhysicalAttack(source);
        boolean isMagical = isMagicalAttack(source);
        if (!isPhysical && !isMagical) {
            if (attacker == null || !isExternalEffectHit(source, attacker)) return AttackSchool.NONE;
            isMagical = source.m_269533_(DamageTypeTags.f_268490_) || source.m_269533_(DamageTypeTags.f_268415_);
            isPhysical = !isMagical;
        }
        if (source.m_7640_() instanceof ThrownTrident) return AttackSchool.MAGICAL;
        if (!(attacker instanceof Player) && attacker != null
                && attacker.getCapability(MobRPGDataProvider.MOB_RPG_DATA)
                .map(data -> data.getDerivedStat("magic_attacks") > 0.5).orElse(false)) {
            return AttackSchool.MAGICAL;
        }
        if (isPhysical && attacker instanceof Player tridentHolder && source.m_7640_() == tridentHolder
                && tridentHolder.m_21205_().m_41720_() instanceof TridentItem) {
            return AttackSchool.PHYSICAL;
        }
        if (isPhysical && attacker instanceof Player autoPlayer
                && source.m_7640_() == autoPlayer && hasMagicalAutoAttacks(autoPlayer)) {
            return AttackSchool.MAGICAL;
        }
        if (isPhysical && attacker instanceof Player player) {
            ItemStack mainHand = getPrimaryWeapon(player);
            if (RPGItemNBTHelper.hasRPGStats(mainHand)) {
                double physDmg = RPGItemNBTHelper.getPhysicalDamage(mainHand);
                double magicDmg = RPGItemNBTHelper.getMagicDamage(mainHand);
                if (magicDmg > 0.0 && physDmg == 0.0) return AttackSchool.MAGICAL;
            }
        }
        return isPhysical ? AttackSchool.PHYSICAL : AttackSchool.MAGICAL;
    }

    /**
     * For a living causing entity exactly one of the two tests holds, split by the f_268490_ and
     * f_268415_ tags; without one, both are false.
     */
    private static boolean isPhysicalAttack(DamageSource source) {
        if (!(source.m_7639_() instanceof LivingEntity)) return false;
        return !source.m_269533_(DamageTypeTags.f_268490_) && !source.m_269533_(DamageTypeTags.f_268415_);
    }

    private static boolean isMagicalAttack(DamageSource source) {
        if (!(source.m_7639_() instanceof LivingEntity)) return false;
        return source.m_269533_(DamageTypeTags.f_268490_) || source.m_269533_(DamageTypeTags.f_268415_);
    }

    /**
     * Bow behind an arrow: the weapon slot for players, slot 5 for entities with virtual worn
     * items, and otherwise the m_21205_ item, then the m_21206_ item. A non-ranged item gives the
     * f_41583_ stack.
     */
    private static ItemStack getRangedWeaponFromShooter(AbstractArrow arrow) {
        if (!(arrow.m_19749_() instanceof LivingEntity shooter)) return ItemStack.f_41583_;
        if (shooter instanceof Player player) {
            ItemStack equipped = getPrimaryWeapon(player);
            return isRangedWeapon(equipped) ? equipped : ItemStack.f_41583_;
        }
        ItemStack[] wornPieces = WornItemStatRules.virtualWornItems(shooter);
        if (wornPieces != null) {
            ItemStack wornWeapon = WornItemStatRules.usableBy(shooter, WornItemStatRules.pieceAt(wornPieces, 5));
            return isRangedWeapon(wornWeapon) ? wornWeapon : ItemStack.f_41583_;
        }
        ItemStack main = shooter.m_21205_();
        if (isRangedWeapon(main)) return main;
        ItemStack off = shooter.m_21206_();
        if (isRangedWeapon(off)) return off;
        return ItemStack.f_41583_;
    }

    /**
     * Each arrow newly spawned, not loaded, by a non-player with a ranged slot-5 weapon for which
     * m_41763_ holds applies m_41622_ of 1 to that weapon.
     */
    @SubscribeEvent
    public static void onPetWornRangedWeaponShot(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || event.loadedFromDisk()) return;
        if (!(event.getEntity() instanceof AbstractArrow arrow)) return;
        if (!(arrow.m_19749_() instanceof LivingEntity shooter) || shooter instanceof Player) return;
        ItemStack[] worn = WornItemStatRules.virtualWornItems(shooter);
        if (worn == null) return;
        ItemStack weapon = WornItemStatRules.pieceAt(worn, 5);
        if (isRangedWeapon(weapon) && weapon.m_41763_()) {
            weapon.m_41622_(1, shooter, e -> {});
            WornItemStatRules.onWornItemsChangedInPlace(shooter, worn, weapon.m_41619_());
        }
    }

    private static boolean isRangedWeapon(ItemStack stack) {
        return RPGItemClassifier.isRangedWeapon(stack);
    }

    /**
     * Ricochet arrows deal their stored base damage with crit and armor, and stack
     * ArcherOeilDuChasseurSkill without applying it. Other arrows scale the bow's damage,
     * ranged_damage and bow pen by draw charge.
     */
    private static void handleRangedDamage(LivingHurtEvent event, AbstractArrow arrow, LivingEntity attacker) {
        ItemStack bow = getRangedWeaponFromShooter(arrow);
        if (ArcherRicochetSkill.isRicochetArrow(arrow)) {
            Map<String, Double> shooterStats = getCombatStats(attacker);
            double ricochetArmor = EnchantmentStatBonusRules.statAgainstHit(getCombatStats(event.getEntity()),
                    event.getEntity(), "physical_armor", event.getSource(), attacker);
            double ricochetPen = shooterStats.getOrDefault("armor_pen_physical", 0.0)
                    + (RPGItemNBTHelper.hasRPGStats(bow) ? RPGItemNBTHelper.getArmorPenPhysical(bow) : 0.0);
            double ricochetDamage = calculatePhysicalDamage(ArcherRicochetSkill.getRicochetBaseDamage(arrow), 0.0,
                    shooterStats.getOrDefault("crit_rate", 0.0),
                    shooterStats.getOrDefault("crit_power", 0.0), ricochetArmor, ricochetPen,
                    shooterStats.getOrDefault("armor_pen_physical_percent", 0.0));
            if (attacker instanceof ServerPlayer ricochetShooter) {
                ArcherOeilDuChasseurSkill.stackOnly(ricochetShooter);
            }
            event.setAmount((float) Math.max(0.1, ricochetDamage));
            return;
        }
        // Vanilla arrow damage relative to a full draw gives the charge ratio.
        double vanillaDamage = event.getAmount();
        // Example: 4.5 vanilla damage against a configured 9 gives 0.5. A non-positive maximum
        // means full charge, and no vanilla damage with a positive maximum means 0. Non-players
        // always count as full charge.
        double maxVanilla = StatsConfigLoader.getBowMaxVanillaDamage();
        double chargeRatio = maxVanilla > 0.0 && vanillaDamage > 0.0 ? Math.min(vanillaDamage / maxVanilla, 1.0)
                : maxVanilla > 0.0 ? 0.0 : 1.0;
        if (!(attacker instanceof Player)) {
            chargeRatio = 1.0;
        }
        double weaponRangedDmg = 0.0;
        double weaponArmorPen = 0.0;
        if (RPGItemNBTHelper.hasRPGStats(bow)) {
            weaponRangedDmg = RPGItemNBTHelper.getRangedDamage(bow) * chargeRatio;
            weaponArmorPen = RPGItemNBTHelper.getArmorPenPhysical(bow) * chargeRatio;
        }
        Map<String, Double> attackerStats = getCombatStats(attacker);
        double rangedBonus = attackerStats.getOrDefault("ranged_damage", 0.0) * chargeRatio;
        double rangedPercentBefore = attackerStats.getOrDefault("ranged_damage_enchant_percent", 0.0);
        double rangedPercentTotal = rangedPercentBefore
                + EnchantmentStatBonusRules.unconditionalPercentOnStack(bow, "ranged_damage");
        double factorBefore = EnchantmentStatBonusRules.factor(rangedPercentBefore);
        double factorTotal = EnchantmentStatBonusRules.factor(rangedPercentTotal);
        // Same rescaling as rangedSpellPower: the bow's own unconditional percent is added to
        // ranged_damage by dividing out the old factor and multiplying by the new one.
        if (factorBefore > 0.0) {
            rangedBonus = rangedBonus / factorBefore * factorTotal;
        }
        weaponRangedDmg *= factorTotal;
        double critChance = attackerStats.getOrDefault("crit_rate", 0.0);
        double critPower = attackerStats.getOrDefault("crit_power", 0.0);
        double targetArmor = EnchantmentStatBonusRules.statAgainstHit(getCombatStats(event.getEntity()),
                event.getEntity(), "physical_armor", event.getSource(), attacker);
        double armorPen = weaponArmorPen + attackerStats.getOrDefault("armor_pen_physical", 0.0);
        double hunterEyeMultiplier = 1.0;
        ServerPlayer archer = null;
        // ArcherOeilDuChasseurSkill applies only to player shots where a bow was found and no
        // spell is open.
        if (attacker instanceof ServerPlayer shooter && !bow.m_41619_() && spellHitFor(event.getSource()) == null) {
            archer = shooter;
            hunterEyeMultiplier = ArcherOeilDuChasseurSkill.applyAndStack(shooter);
        }
        double finalDamage = calculatePhysicalDamage(weaponRangedDmg + rangedBonus, 0.0, critChance, critPower,
                targetArmor, armorPen, attackerStats.getOrDefault("armor_pen_physical_percent", 0.0))
                * hunterEyeMultiplier;
        double exhaustion = exhaustionMultiplier(attacker);
        finalDamage *= exhaustion;
        double autoFactor = spellHitFor(event.getSource()) == null ? autoAttackDamageFactor(attacker) : 1.0;
        finalDamage *= autoFactor;
        event.setAmount((float) Math.max(0.1, finalDamage));
        if (attacker instanceof ServerPlayer echoShooter) {
            MageEchoArcaniqueSkill.onHitLanded(echoShooter, event.getEntity());
        }
        if (archer != null) {
            // The ricochet is given the damage before crit and armor, times the same skill,
            // exhaustion and auto-attack multipliers as the main hit.
            double preArmorDamage = (weaponRangedDmg + rangedBonus) * hunterEyeMultiplier * exhaustion * autoFactor;
            ArcherRicochetSkill.tryRicochet(archer, equippedCardOf(archer), event.getEntity(), preArmorDamage);
        }
    }

    /**
     * Base auto-attack scale, times an effect factor when effects grant an auto_attack_damage
     * percent.
     */
    public static double autoAttackDamageFactor(LivingEntity attacker) {
        if (attacker == null) return 1.0;
        double base = baseAutoAttackDamageFactor(attacker);
        double effectPercent = MobEffectStatBonusRules.getEffectPercent(attacker, "auto_attack_damage");
        return effectPercent == 0.0 ? base : base * EnchantmentStatBonusRules.factor(effectPercent);
    }

    /**
     * Players: class ratio times (1 + weapon percent/100), floored at 0; e.g. 0.8 with +25% gives
     * 1.0. Stat-carrier types by m_6095_ use their type ratio; other mobs use auto_attack_ratio
     * when positive, else 1.
     */
    private static double baseAutoAttackDamageFactor(LivingEntity attacker) {
        if (attacker instanceof Player player) {
            PlayerRPGData data = player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).orElse(null);
            String classId = data == null ? null : data.getActiveClassId();
            double weaponPercent = AutoAttackRules.weaponAutoDamagePercentOf(getPrimaryWeapon(player));
            return AutoAttackRules.ratioForClass(classId) * Math.max(0.0, 1.0 + weaponPercent / 100.0);
        }
        if (MobRPGDataAttachOnSpawnHandler.isStatCarrierType(attacker.m_6095_())) {
            return AutoAttackRules.ratioForPetType(attacker.m_6095_());
        }
        return attacker.getCapability(MobRPGDataProvider.MOB_RPG_DATA).map(data -> {
            double ratio = data.getDerivedStat("auto_attack_ratio");
            return ratio > 0.0 ? ratio : 1.0;
        }).orElse(1.0);
    }

    /**
     * The f_41583_ stack when the player has no RPG data or no card.
     */
    private static ItemStack equippedCardOf(Player player) {
        PlayerRPGData data = player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).orElse(null);
        if (data == null) return ItemStack.f_41583_;
        ItemStack card = data.getEquippedCardStack();
        return card == null ? ItemStack.f_41583_ : card;
    }

    /**
     * True only when the equipped card resolves to a class card that declares magical auto
     * attacks; such a player's direct physical hits become magical.
     */
    public static boolean hasMagicalAutoAttacks(Player player) {
        ItemStack cardStack = equippedCardOf(player);
        if (cardStack.m_41619_()) return false;
        IClassCard card = ClassCardItem.getClassCard(cardStack);
        return card != null && card.hasMagicalAutoAttacks();
    }

    /**
     * The configured offhand percent as a fraction; e.g. 50 gives 0.5.
     */
    private static double offhandWeaponRatio(PlayerRPGData data) {
        return StatsConfigLoader.getOffhandWeaponDamagePercent() / 100.0;
    }

    // Power of the other school granted by an offhand weapon, used to split an auto attack.
    private static double offhandOtherSchoolPower(LivingEntity attacker, boolean mainPhysical,
                                                  Map<String, Double> attackerStats) {
        if (!(attacker instanceof Player player)) return 0.0;
        ItemStack offhand = getOffhandWeapon(player);
        if (!RPGItemNBTHelper.hasRPGStats(offhand)) return 0.0;
        // Requires an RPG offhand weapon with damage of the other school and positive power in
        // that school. Returns that power times the offhand ratio; the caller then multiplies it
        // by autoFactor.
        double otherWeaponDamage = mainPhysical ? RPGItemNBTHelper.getMagicDamage(offhand)
                : RPGItemNBTHelper.getPhysicalDamage(offhand);
        if (otherWeaponDamage <= 0.0) return 0.0;
        double power = attackerStats.getOrDefault(mainPhysical ? "magic_damage" : "physical_damage", 0.0);
        if (power <= 0.0) return 0.0;
        return power * player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map(RPGCombatHandler::offhandWeaponRatio)
                .orElse(StatsConfigLoader.getOffhandWeaponDamagePercent() / 100.0);
    }

    /**
     * Other-school part of a split auto attack. It has no base and no crit roll, since the caller
     * applies the shared crit. It uses that school's armor and pen, with exhaustion only when
     * physical.
     */
    private static double offhandOtherSchoolDamage(double amount, boolean physical, LivingEntity attacker,
                                                   Map<String, Double> attackerStats, LivingEntity target,
                                                   Map<String, Double> defenderStats, DamageSource source) {
        if (physical) {
            return calculatePhysicalDamage(0.0, amount, 0.0, 0.0,
                    EnchantmentStatBonusRules.statAgainstHit(defenderStats, target, "physical_armor", source, attacker),
                    attackerStats.getOrDefault("armor_pen_physical", 0.0),
                    attackerStats.getOrDefault("armor_pen_physical_percent", 0.0))
                    * exhaustionMultiplier(attacker);
        }
        return calculateMagicalDamage(0.0, amount, 0.0, 0.0,
                EnchantmentStatBonusRules.statAgainstHit(defenderStats, target, "magic_armor", source, attacker),
                attackerStats.getOrDefault("armor_pen_magical", 0.0),
                attackerStats.getOrDefault("armor_pen_magical_percent", 0.0));
    }

    /**
     * One RPG hit between its stages; target and source are compared by identity with the event's.
     */
    private static final class PendingRpgHit {
        LivingEntity target;
        DamageSource source;
        int tick;
        int stage;
        float vanillaAmount;
        float rpgAmount;
        float absorptionBefore;
    }

    /**
     * Targets of one player's swing in one tick, with index 0 as the primary target.
     */
    private static final class MeleeSwing {
        int tick = Integer.MIN_VALUE;
        int targetCount;
        int[] targetIds = new int[4];
        int allowedExtraTargets;
        double extraTargetDamagePercent;
    }

    /**
     * Per-thread spell settings; isHybrid holds once either secondary value is positive.
     */
    private static final class SpellHitContext {
        DamageSource source;
        double baseDamage;
        double ratioPercent;
        boolean physical;
        String element;
        double resolvedAmount;
        double secondaryBase;
        double secondaryRatio;
        double armorIgnorePercent;
        boolean ranged;

        boolean isHybrid() {
            return secondaryBase > 0.0 || secondaryRatio > 0.0;
        }
    }

    /**
     * Attack strength read when the swing began, with its tick.
     */
    private record SwingCharge(float strength, int tick) {}

    /**
     * NONE leaves the hit to vanilla handling.
     */
    private enum AttackSchool {
        PHYSICAL,
        MAGICAL,
        NONE
    }
}
