/*
 * Defines a stationary NPC that opens a card-fusion menu when used, can be picked back up as an
 * item by its owner or by a player passing the isAdmin check, and defends nearby players by
 * casting spells at hostile mobs. A single server tick method, m_8024_, drives four timers in a
 * fixed order: the fusion animation cues, a delayed spell release, a periodic scan for prey, and
 * weighted idle animations. The timers gate each other through shared state. fusionTick >= 0
 * blocks both defense and idle, castCountdown >= 0 blocks both, and busyTicks only blocks idle.
 * playFusion is called from outside to start a fusion. Every spell is first posted as a
 * CalnotiaNpcSpellCastEvent, and the built-in projectile spawns only when no handler marks the
 * event handled.
 */
package com.calnotia.aylelrpgleveling.entity;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.NpcNotorietyPageSpec;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaNpcSpellCastEvent;
import com.calnotia.aylelrpgleveling.config.ClassMasterConfigLoader;
import com.calnotia.aylelrpgleveling.handler.MobKillGrantsPlayerXPHandler;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.menu.ClassMasterFusionMenu;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Class Master: a mage NPC who fuses class cards, plays idle animations in spare time, and
 * casts spells at hostile mobs that come close.
 *
 * <p>He never takes damage. The defense targets hostile mobs only; tamed mobs, player-owned
 * companions, vanilla bosses and anything from the {@code aylelrpgpets} namespace are left alone.</p>
 */
public class ClassMasterEntity extends PathfinderMob implements GeoEntity {

    /** Registry id of this NPC's notoriety page. */
    public static final String NOTORIETY_NPC_TYPE = "class_master";

    /** Greeting milestones shown on the notoriety page. */
    private static final int[] GREETING_MILESTONES = {5, 10, 15, 20, 25, 30};

    /**
     * Registers this NPC's notoriety page: the fusion earn line, the common rarity points and the
     * greeting milestones.
     */
    public static void registerNotorietyPage() {
        // The page contents come from a function of the player passed to commonNotorietyPage,
        // which combines one fusion earn line, the shared rarity point table and
        // GREETING_MILESTONES; NOTORIETY_NPC_TYPE is used both as the registry key and as the
        // page's NPC type.
        CalnotiaRPGAPI.registerNpcNotorietyPage(NOTORIETY_NPC_TYPE, CalnotiaRPGAPI.commonNotorietyPage(
                NOTORIETY_NPC_TYPE, player -> NpcNotorietyPageSpec.withGreetingMilestones(
                        java.util.List.of(NpcNotorietyPageSpec.fusionEarnLine("gui.aylelrpgleveling.notoriety_page.earn.class_master")),
                        NpcNotorietyPageSpec.commonRarityPoints(), GREETING_MILESTONES)));
    }

    // Synced to clients so other players see the card used in the fusion.
    private static final EntityDataAccessor<ItemStack> DATA_FUSION_CARD =
            SynchedEntityData.m_135353_(ClassMasterEntity.class, EntityDataSerializers.f_135033_);

    /**
     * Name of the second animation controller; every triggerAnim call in this class targets it, so
     * registerControllers must register it under this same string.
     */
    private static final String ACTION_CONTROLLER = "action";
    /**
     * Played by the "idle" controller, whose handler always continues it whatever the action
     * controller is doing.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.class_master.idle");

    // Every non-looping action, in controller registration order.
    private static final String[] ACTIONS = {
            "read_fire", "read_water", "read_wind", "inspect",
            "cast_fire", "cast_water", "cast_wind", "sky_fire", "sky_water",
            "fusion_mage_ok", "fusion_mage_ko", "fusion_ranged_ok", "fusion_ranged_ko",
            "fusion_melee_ok", "fusion_melee_ko"
    };

    // Animation durations and cue points, in ticks.
    private static final int READ_TICKS = 180;   // read_*
    private static final int INSPECT_TICKS = 152; // inspect
    /**
     * CAST_TICKS (28) outlasts CAST_RELEASE_TICKS (12), so busyTicks keeps idle actions blocked
     * for 16 more ticks after the projectile leaves.
     */
    private static final int CAST_TICKS = 28;    // cast_*
    /** Ticks from the start of a cast_* animation to the projectile release. */
    private static final int CAST_RELEASE_TICKS = 12;
    private static final int SKY_TICKS = 36;     // sky_*
    /** Ticks from the start of a sky_* animation to the demo spell release. */
    private static final int SKY_RELEASE_TICKS = 18;
    /**
     * This is both the busyTicks length and the fusionTick value at which tickFusion ends the
     * fusion and clears the card, so the sound ticks (50, 54) and the burst tick (63) must stay
     * below it.
     */
    private static final int FUSION_TICKS = 92;  // fusion_*
    /** Tick of the fusion animation on which the success sound plays. */
    private static final int FUSION_SUCCESS_SOUND_TICK = 54;
    /** Tick of the fusion animation on which the failure sound plays. */
    private static final int FUSION_FAIL_SOUND_TICK = 50;
    /** Tick of the fusion animation on which the particle bursts fire. */
    private static final int FUSION_BURST_TICK = 63;

    /** Height above the feet of the fusion particle bursts. */
    private static final double SEAL_HEIGHT = 2.9;
    /** Vanilla bosses the master never targets. */
    private static final Set<String> BOSS_IDS = Set.of(
            "minecraft:ender_dragon", "minecraft:wither", "minecraft:warden");
    /**
     * Indexed by a random value bounded by its length in tickDefense; releaseSpell maps "water" to
     * 1, "wind" to 2 and anything else to 0.
     */
    private static final String[] ELEMENTS = {"fire", "water", "wind"};

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Holds either a translation key beginning with "npc." or a literal name; setNpcName and the
     * menu title in m_6071_ both branch on that prefix.
     */
    private String npcName = "npc.class_master.default_name";
    /**
     * A null value means unowned, and then only a player passing the m_20310_(2) check in the
     * sneak branch of m_6071_ can pick the NPC up.
     */
    private UUID ownerUUID = null;
    private String ownerName = "";

    // Timing state (server-side, not synced or persisted).
    private int busyTicks = 0;
    /**
     * The first defense scan happens on the 40th call of tickDefense; later periods come from
     * ClassMasterConfigLoader.
     */
    private int scanCooldown = 40;
    /**
     * The first idle roll happens on the 200th call; later delays are drawn between the configured
     * minimum and maximum.
     */
    private int idleCooldown = 200;
    /** Ticks until the pending spell launches; -1 = nothing wound up. */
    private int castCountdown = -1;
    /**
     * castElement, castDemo and castTarget form the wind-up payload; startCast or the sky_* idle
     * branch writes it, and releaseSpell reads it once.
     */
    private String castElement = "fire";
    private boolean castDemo = false;
    /**
     * This reference is held only during the wind-up: releaseSpell clears it before validating,
     * and playFusion clears it when a fusion interrupts.
     */
    private LivingEntity castTarget = null;
    /** Ticks elapsed in the current fusion animation; -1 = none running. */
    private int fusionTick = -1;
    /**
     * Selects the sound tick and the particle set in tickFusion; it only matters while fusionTick
     * >= 0.
     */
    private boolean fusionSuccess = false;

    public ClassMasterEntity(EntityType<? extends ClassMasterEntity> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.m_20340_(true);
        // Hands the default key to m_6593_ as a translatable component, so a fresh NPC has that
        // name before setNpcName or m_7378_ runs.
        this.m_6593_(Component.m_237115_(this.npcName));
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the PathfinderMob defaults and overrides two attributes; since m_8099_ adds
        // no movement goals either, the zero value keeps the NPC in place.
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                // He does not travel anywhere.
                .m_22268_(Attributes.f_22279_, 0.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registers the synced slot with an empty stack, so clients read an empty card until
        // playFusion sets one.
        this.f_19804_.m_135372_(DATA_FUSION_CARD, ItemStack.f_41583_);
    }

    /** The card used in the current fusion (EMPTY when none runs); synced to clients. */
    public ItemStack getFusionCard() {
        return this.f_19804_.m_135370_(DATA_FUSION_CARD);
    }

    @Override
    protected void m_8099_() {
        // Only look goals are added: the NPC turns toward players within 8 blocks or glances
        // around, but never walks.
        this.f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(2, new RandomLookAroundGoal(this));
        // No idle wandering: with zero movement speed the NPC stays in place.
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // The client side only reports success; the pickup, the menu and the notoriety sync are
        // all decided on the server.
        if (this.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!(this.m_9236_() instanceof ServerLevel)) {
            return InteractionResult.PASS;
        }

        // Sneaking is the pickup path, and every sneaking player returns CONSUME here, so a sneak
        // never opens the menu, even for players who are not allowed to pick up.
        if (player.m_6144_()) {
            boolean isOwner = this.ownerUUID != null && this.ownerUUID.equals(player.m_20148_());
            boolean isAdmin = player instanceof ServerPlayer sp && sp.m_20310_(2);
            if (!isOwner && !isAdmin) {
                return InteractionResult.CONSUME;
            }

            // The item is handed out only when m_7500_ is false; if m_36054_ returns false, the
            // same stack goes to m_36176_ instead.
            if (!player.m_7500_()) {
                ItemStack item = new ItemStack(ModItems.CLASS_MASTER.get());
                if (!player.m_150109_().m_36054_(item)) {
                    player.m_36176_(item, false);
                }
            }

            // Runs after the item hand-off, so the player receives the item before m_146870_ acts
            // on this NPC.
            this.m_146870_();
            return InteractionResult.CONSUME;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // The menu title is sent as a plain String, so resolve a translation key here.
            String resolvedName = this.npcName.startsWith("npc.")
                    ? Component.m_237115_(this.npcName).getString()
                    : this.npcName;
            // The buffer carries the name, the NPC's block position and its UUID.
            NetworkHooks.openScreen(serverPlayer, new SimpleMenuProvider(
                    (containerId, playerInventory, menuPlayer) -> new ClassMasterFusionMenu(
                            containerId, playerInventory, resolvedName, this.m_20183_(), this.m_20148_()),
                    Component.m_237113_(resolvedName)),
                    buf -> {
                        // The buffer is written in this order: the name capped at 64 characters,
                        // the block position, then the UUID. Whatever reads it must take the same
                        // three values in the same order.
                        buf.m_130072_(resolvedName, 64);
                        buf.m_130064_(this.m_20183_());
                        buf.m_130077_(this.m_20148_());
                    });
            // Sync the player's notoriety with this NPC.
            CalnotiaRPGAPI.syncNpcNotoriety(serverPlayer, NOTORIETY_NPC_TYPE);
            return InteractionResult.CONSUME;
        }

        // A player that is not a ServerPlayer reaches this line on a server level and gets PASS.
        return InteractionResult.PASS;
    }

    // ── Server ticking ──────────────────────────────────────────────────────────────────────

    /** Server side: starts the fusion animation for the given card and outcome. */
    public void playFusion(String kind, boolean success, ItemStack card) {
        // Does nothing when m_5776_ is true for the level, so the animation, sounds and synced
        // card are only driven from the other side.
        if (this.m_9236_().m_5776_()) {
            return;
        }
        // Stores card.m_255036_(1) in the synced slot, where it stays until tickFusion clears it
        // at tick 92.
        this.f_19804_.m_135381_(DATA_FUSION_CARD, card.m_255036_(1));
        // kind must be mage, ranged or melee to form an id listed in ACTIONS; for example, kind
        // "ranged" with success true gives "fusion_ranged_ok".
        this.triggerAnim(ACTION_CONTROLLER, "fusion_" + kind + (success ? "_ok" : "_ko"));
        // tickFusion increments the counter before checking it, so starting from 0 the fail sound
        // plays on the 50th call, the success sound on the 54th and the burst on the 63rd.
        this.fusionTick = 0;
        this.fusionSuccess = success;
        this.busyTicks = FUSION_TICKS;
        // A fusion interrupts whatever was winding up.
        this.castCountdown = -1;
        this.castTarget = null;
        this.playSound(CalnotiaRPGLevelingMod.CLASS_MASTER_FUSION_CHARGE.get(), 1.0f);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        // busyTicks stops at zero and only gates tickIdleActions.
        if (this.busyTicks > 0) {
            this.busyTicks--;
        }
        this.tickFusion(serverLevel);
        // The pending cast runs before defense, so a release on this call leaves castCountdown at
        // -1 and a scan that is due can start the next cast on the same call.
        this.tickPendingCast(serverLevel);
        this.tickDefense(serverLevel);
        // Idle runs last, so a cast that defense just started already blocks it through
        // castCountdown.
        this.tickIdleActions();
    }

    private void tickFusion(ServerLevel level) {
        if (this.fusionTick < 0) {
            return;
        }
        // The counter is incremented before any check, so tick 0 itself never fires a cue.
        this.fusionTick++;
        if (this.fusionSuccess && this.fusionTick == FUSION_SUCCESS_SOUND_TICK) {
            this.playSound(CalnotiaRPGLevelingMod.CLASS_MASTER_FUSION_SUCCESS.get(), 1.0f);
        } else if (!this.fusionSuccess && this.fusionTick == FUSION_FAIL_SOUND_TICK) {
            this.playSound(CalnotiaRPGLevelingMod.CLASS_MASTER_FUSION_FAIL.get(), 1.0f);
        }
        // The burst fires once at tick 63 for both outcomes: success sends three particle types
        // (40, 80 and 1 particles), and failure sends two (25 and 20), with the second placed 0.4
        // lower.
        if (this.fusionTick == FUSION_BURST_TICK) {
            // Particle burst above the NPC, sent to all nearby players.
            double particleY = this.m_20186_() + SEAL_HEIGHT;
            if (this.fusionSuccess) {
                level.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), particleY, this.m_20189_(), 40, 0.5, 0.4, 0.5, 0.12);
                level.m_8767_(ParticleTypes.f_123809_, this.m_20185_(), particleY, this.m_20189_(), 80, 0.8, 0.6, 0.8, 0.6);
                level.m_8767_(ParticleTypes.f_123747_, this.m_20185_(), particleY, this.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
            } else {
                level.m_8767_(ParticleTypes.f_123762_, this.m_20185_(), particleY, this.m_20189_(), 25, 0.6, 0.3, 0.6, 0.02);
                level.m_8767_(ParticleTypes.f_123809_, this.m_20185_(), particleY - 0.4, this.m_20189_(), 20, 0.8, 0.3, 0.8, 0.2);
            }
        }
        // The end check uses >= rather than ==, so the fusion still closes even if the counter
        // somehow passes 92.
        if (this.fusionTick >= FUSION_TICKS) {
            this.fusionTick = -1;
            this.f_19804_.m_135381_(DATA_FUSION_CARD, ItemStack.f_41583_);
        }
    }

    private void tickPendingCast(ServerLevel level) {
        if (this.castCountdown < 0) {
            return;
        }
        // The post-decrement means a countdown of 12 is seen as 12, 11 and so on down to 1,
        // returning each time; the 13th call sees 0, which also leaves the counter at -1, and
        // releases the spell. startCast runs later in the tick than this method, so the first
        // decrement happens on the following call.
        if (this.castCountdown-- > 0) {
            return;
        }
        this.castCountdown = -1;
        this.releaseSpell(level);
    }

    private void tickDefense(ServerLevel level) {
        // The pre-decrement means that if the config period is 0 or 1, the next decrement already
        // reaches 0 or below, and a scan runs on every call.
        if (--this.scanCooldown > 0) {
            return;
        }
        // The cooldown is reset before the enabled and busy checks, so disabled defense or a
        // running fusion still waits a full period before looking again.
        this.scanCooldown = ClassMasterConfigLoader.getDefenseScanTicks();
        // Only a fusion or a pending wind-up blocks a scan; busyTicks does not, so a defensive
        // cast can cut into a read or inspect animation.
        if (!ClassMasterConfigLoader.isDefenseEnabled() || this.fusionTick >= 0 || this.castCountdown >= 0) {
            return;
        }
        int radius = ClassMasterConfigLoader.getDefenseRadius();
        // A configured radius of 0 or less turns the scan off even when defense is enabled.
        if (radius <= 0) {
            return;
        }
        Mob prey = findPrey(level, radius);
        if (prey == null) {
            return;
        }
        // Random element each time.
        String element = ELEMENTS[this.m_217043_().m_188503_(ELEMENTS.length)];
        this.startCast(element, prey);
    }

    private void tickIdleActions() {
        if (--this.idleCooldown > 0) {
            return;
        }
        int min = ClassMasterConfigLoader.getIdleMinTicks();
        int max = ClassMasterConfigLoader.getIdleMaxTicks();
        // For example, min 200 and max 400 pass 201 as the bound, the same exclusive-bound use as
        // ELEMENTS.length in tickDefense, so delays run from 200 to 400; when max <= min, the
        // delay is exactly min.
        this.idleCooldown = min + (max > min ? this.m_217043_().m_188503_(max - min + 1) : 0);

        // The delay is reset before these checks, so the roll keeps its rhythm while the NPC is
        // busy or idle actions are disabled.
        if (!ClassMasterConfigLoader.areIdleActionsEnabled() || this.busyTicks > 0 || this.fusionTick >= 0 || this.castCountdown >= 0) {
            return;
        }
        // Only act out while someone is around to watch.
        if (this.m_9236_().m_45930_(this, ClassMasterConfigLoader.getIdlePlayerRadius()) == null) {
            return;
        }

        List<java.util.Map.Entry<String, Integer>> weights = ClassMasterConfigLoader.getIdleActionWeights();
        int total = 0;
        for (java.util.Map.Entry<String, Integer> w : weights) {
            total += w.getValue();
        }
        // An empty weight list, or weights summing to 0 or less, means no action.
        if (total <= 0) {
            return;
        }
        // Example: weights read_fire 3 and inspect 1 give a total of 4. A roll of 2 drops to -1 on
        // read_fire and picks it; a roll of 3 drops to 0 on read_fire, then to -1 on inspect, and
        // picks inspect.
        int roll = this.m_217043_().m_188503_(total);
        String action = null;
        for (java.util.Map.Entry<String, Integer> w : weights) {
            roll -= w.getValue();
            if (roll < 0) {
                action = w.getKey();
                break;
            }
        }
        if (action == null) {
            return;
        }
        // Only the read_*, inspect and sky_* ids act; configured ids such as cast_fire or fusion_*
        // fall to default and set no busyTicks.
        switch (action) {
            case "read_fire", "read_water", "read_wind" -> {
                this.triggerAnim(ACTION_CONTROLLER, action);
                this.busyTicks = READ_TICKS;
            }
            case "inspect" -> {
                this.triggerAnim(ACTION_CONTROLLER, action);
                this.busyTicks = INSPECT_TICKS;
            }
            // Sky actions reuse the cast pipeline as a demo: with a countdown of 18, a null target
            // and castDemo true, releaseSpell takes the demo branch.
            case "sky_fire", "sky_water" -> {
                this.triggerAnim(ACTION_CONTROLLER, action);
                this.busyTicks = SKY_TICKS;
                this.castElement = action.equals("sky_fire") ? "fire" : "water";
                this.castDemo = true;
                this.castTarget = null;
                this.castCountdown = SKY_RELEASE_TICKS;
            }
            default -> { /* unknown id in config: ignore */ }
        }
    }

    // ── Spells ──────────────────────────────────────────────────────────────────────────────

    private void startCast(String element, LivingEntity target) {
        // The NPC turns toward the target before the animation starts, and turns again at release
        // in case the target has moved.
        this.faceTowards(target);
        this.triggerAnim(ACTION_CONTROLLER, "cast_" + element);
        this.busyTicks = CAST_TICKS;
        this.castElement = element;
        this.castDemo = false;
        this.castTarget = target;
        this.castCountdown = CAST_RELEASE_TICKS;
    }

    private void releaseSpell(ServerLevel level) {
        // Only these two strings get their own ids; "fire" or any unknown element becomes 0.
        byte elementId = switch (this.castElement) {
            case "water" -> 1;
            case "wind" -> 2;
            default -> 0;
        };
        if (this.castDemo) {
            // Announce the demo first: if a handler takes the event, the default projectile is skipped.
            Vec3 origin = this.palmPosition(2.9); // arm held up at head: cast above the head
            // Only sky_fire or sky_water reach this branch, so 0 maps to "big_fireball"; any id
            // other than 1 would also map there.
            String spellId = elementId == 1 ? "water_bubble" : "big_fireball";
            // A demo has no target and points straight up from the above-head origin, with a fixed
            // range of 24.
            CalnotiaNpcSpellCastEvent event = new CalnotiaNpcSpellCastEvent(this, null, this.castElement,
                    spellId, CalnotiaNpcSpellCastEvent.Mode.DEMO, origin, new Vec3(0, 1, 0),
                    24.0);
            MinecraftForge.EVENT_BUS.post(event);
            if (!event.isHandled()) {
                level.m_7967_(ClassMasterSpellProjectileEntity.demo(level, this, elementId, origin));
            }
            return;
        }
        // The target is read and cleared before validation, so even a fizzled cast leaves no
        // reference behind.
        LivingEntity target = this.castTarget;
        this.castTarget = null;
        int radius = ClassMasterConfigLoader.getDefenseRadius();
        // The limit uses the radius read now. For example, radius 12 allows a squared distance of
        // 16 * 16 = 256, so a target 15 blocks away (225) is still hit and one 17 blocks away
        // (289) fizzles.
        if (target == null || !target.m_6084_() || target.m_213877_() || target.m_9236_() != this.m_9236_()
                || target.m_20280_(this) > (double) (radius + 4) * (radius + 4)) {
            return; // wind-up fizzled: the target escaped during the 0.6s channel
        }
        this.faceTowards(target);
        Vec3 origin = this.palmPosition(1.55); // hand in front of the chest at the throw frames
        // Aims from the palm at the centre of the target's bounding box, normalized to a unit
        // direction.
        Vec3 dir = target.m_20191_().m_82399_().m_82546_(origin).m_82541_();
        // Each element id maps to its own execute spell, unlike the two-way demo mapping.
        String spellId = switch (elementId) {
            case 1 -> "aquatic_orb";
            case 2 -> "tornado";
            default -> "fireball";
        };
        CalnotiaNpcSpellCastEvent event = new CalnotiaNpcSpellCastEvent(this, target, this.castElement,
                spellId, CalnotiaNpcSpellCastEvent.Mode.EXECUTE, origin, dir, radius + 8.0);
        MinecraftForge.EVENT_BUS.post(event);
        if (!event.isHandled()) {
            level.m_7967_(ClassMasterSpellProjectileEntity.execute(level, this, target, elementId, origin));
        }
    }

    /** World position of a palm raised {@code height} blocks above the feet, slightly off-center. */
    private Vec3 palmPosition(double height) {
        float yaw = this.f_20883_ * 0.017453292F;
        // (fx, fz) = (-a, b) and (lx, lz) = (b, a) have a dot product of -ab + ab = 0, so the two
        // offsets are at right angles.
        double fx = -Mth.m_14031_(yaw);
        double fz = Mth.m_14089_(yaw);
        double lx = Mth.m_14089_(yaw);
        double lz = Mth.m_14031_(yaw);
        // The palm sits 0.8 along the first vector and 0.3 along the second, with height added
        // directly to the feet's Y.
        return new Vec3(this.m_20185_() + fx * 0.8 + lx * 0.3, this.m_20186_() + height, this.m_20189_() + fz * 0.8 + lz * 0.3);
    }

    private void faceTowards(LivingEntity target) {
        // Only horizontal differences are used, so the target's height does not change the yaw.
        double dx = target.m_20185_() - this.m_20185_();
        double dz = target.m_20189_() - this.m_20189_();
        float yaw = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0f;
        // The same yaw goes to m_146922_ and to both fields so none of the rotations lags behind
        // the others.
        this.m_146922_(yaw);
        this.f_20883_ = yaw;
        this.f_20885_ = yaw;
        this.m_21563_().m_24960_(target, 30.0f, 30.0f);
    }

    private Mob findPrey(ServerLevel level, int radius) {
        // Only pay for the scan when a player is within radius + 16 blocks.
        if (level.m_45930_(this, radius + 16.0) == null) {
            return null;
        }
        // The query box is a cube, so its corners reach past the radius; the squared-distance
        // start value below drops those mobs.
        AABB box = this.m_20191_().m_82400_(radius);
        List<Mob> found = level.m_6443_(Mob.class, box, ClassMasterEntity::isValidPrey);
        Mob best = null;
        // Starting at radius squared rejects far corners: at radius 10, a mob offset by (10, 0,
        // 10) has a squared distance of 200, which exceeds 100.
        double bestDist = (double) radius * radius;
        for (Mob candidate : found) {
            double d = candidate.m_20280_(this);
            // The <= comparison lets a later candidate at an equal distance win, and a candidate
            // must also pass m_142582_.
            if (d <= bestDist && this.m_142582_(candidate)) {
                bestDist = d;
                best = candidate;
            }
        }
        return best;
    }

    /** A mob the master is willing to punish: a hostile, not livestock or a pet. */
    private static boolean isValidPrey(Mob mob) {
        // Dead mobs and other Class Masters are rejected before any type lookup.
        if (!mob.m_6084_() || mob instanceof ClassMasterEntity) {
            return false;
        }
        // A mob counts as hostile by either its MONSTER category or the Enemy interface.
        boolean isMonster = mob.m_6095_().m_20674_() == MobCategory.MONSTER;
        if (!isMonster && !(mob instanceof Enemy)) {
            return false;
        }
        if (mob instanceof OwnableEntity owned && owned.m_21805_() != null) {
            return false; // vanilla tameable: a wolf gone rogue is left for its owner to deal with
        }
        if (MobKillGrantsPlayerXPHandler.findCompanionOwnerId(mob) != null) {
            return false; // a player-owned companion
        }
        // Bosses are matched by full registry id, and pets by namespace.
        ResourceLocation key = EntityType.m_20613_(mob.m_6095_());
        if (BOSS_IDS.contains(key.toString())) {
            return false;
        }
        // Everything from the aylelrpgpets namespace is left alone.
        return !key.m_135827_().equals("aylelrpgpets");
    }

    // ── Shared ──────────────────────────────────────────────────────────────────────────────

    private void playSound(SoundEvent sound, float volume) {
        // The sound plays 1.5 blocks above the feet at pitch 1.0, with no player passed.
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_() + 1.5, this.m_20189_(), sound, SoundSource.NEUTRAL, volume, 1.0f);
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Returns true for every damage source, without inspecting it.
        return true;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return true;
    }

    @Override
    protected SoundEvent m_7515_() {
        return null;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12506_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12505_;
    }

    @Override
    protected float m_6121_() {
        return 0.4f;
    }

    // ── GeckoLib ────────────────────────────────────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "idle", 5, state -> state.setAndContinue(IDLE)));
        // This controller's handler returns STOP, so it plays only animations started through
        // triggerAnim.
        AnimationController<ClassMasterEntity> action = new AnimationController<>(this, ACTION_CONTROLLER, 3,
                state -> PlayState.STOP);
        for (String anim : ACTIONS) {
            // Each id maps to "animation.class_master.<id>", so any name passed to triggerAnim has
            // to be listed in ACTIONS.
            action.triggerableAnim(anim, RawAnimation.begin().thenPlay("animation.class_master." + anim));
        }
        controllers.add(action);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // ── Ownership / persistence ─────────────────────────────────────────────────────────────

    public void setOwner(UUID uuid, String name) {
        // Both values are saved by m_7380_; nothing checks that they match.
        this.ownerUUID = uuid;
        this.ownerName = name;
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setNpcName(String name) {
        this.npcName = name;
        // This is the same "npc." prefix rule as the menu title: a key becomes translatable, and
        // anything else stays literal.
        if (name.startsWith("npc.")) {
            this.m_6593_(Component.m_237115_(name));
        } else {
            this.m_6593_(Component.m_237113_(name));
        }
        this.m_20340_(true);
    }

    public String getNpcName() {
        return npcName;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("NpcName", npcName);
        // The UUID is written only when one is set; m_7378_ checks m_128403_ before reading, so an
        // unowned NPC stays null after loading.
        if (ownerUUID != null) {
            tag.m_128362_("OwnerUUID", ownerUUID);
        }
        tag.m_128359_("OwnerName", ownerName);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("NpcName")) {
            // Loading goes through setNpcName so the displayed name is rebuilt with the right
            // component kind.
            this.setNpcName(tag.m_128461_("NpcName"));
        }
        if (tag.m_128403_("OwnerUUID")) {
            this.ownerUUID = tag.m_128342_("OwnerUUID");
        }
        // OwnerName is read without a presence check, unlike the other two keys.
        this.ownerName = tag.m_128461_("OwnerName");
    }
}
