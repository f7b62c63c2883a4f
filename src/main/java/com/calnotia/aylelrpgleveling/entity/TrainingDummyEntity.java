package com.calnotia.aylelrpgleveling.entity;

import com.calnotia.aylelrpgleveling.config.PartyConfigLoader;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientDummyDamageNumber;

import java.util.ArrayDeque;
import java.util.Arrays;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Training dummy that measures DPS, total damage, and a fight timer.
 *
 * <h2>Computation model</h2>
 * <ul>
 *   <li>Only player-credited damage (player, player-owned projectile, companion) or damage
 *       bypassing invulnerability is accepted. No AI, no knockback.</li>
 *   <li><b>Total</b> = sum of all counted damage since the fight started.</li>
 *   <li><b>Timer</b> starts on the first hit; after {@code dummyResetTicks} without a hit the
 *       measure stops and the next hit starts a fresh fight.</li>
 *   <li><b>DPS</b> = damage of the hits within the last {@code dummyDpsWindowTicks}, divided by
 *       the window or by the elapsed time plus one second if that is shorter (at least one second).</li>
 * </ul>
 */
public class TrainingDummyEntity extends PathfinderMob implements GeoEntity {

    /**
     * Four values are synced so clients can show the meter; the fight state below them stays on
     * the server.
     */
    private static final EntityDataAccessor<Float> DATA_DPS =
            SynchedEntityData.m_135353_(TrainingDummyEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_TOTAL =
            SynchedEntityData.m_135353_(TrainingDummyEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_SECONDS =
            SynchedEntityData.m_135353_(TrainingDummyEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_ACTIVE =
            SynchedEntityData.m_135353_(TrainingDummyEntity.class, EntityDataSerializers.f_135035_);

    private static final String CONTROLLER = "reaction";
    private static final software.bernie.geckolib.core.animation.RawAnimation IDLE =
            software.bernie.geckolib.core.animation.RawAnimation.begin()
                    .thenLoop("animation.training_dummy.idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Server: tick the fight started ({@code -1} = idle). */
    private long startTick = -1L;
    /** Server: tick of the last accounted hit. */
    private long lastHitTick = -1L;
    /** Server: sum of counted damage (all kinds) for the current fight. */
    private double total;
    /** Server: per-kind totals for the report, indexed by kind 0–3. */
    private final double[] kinds = new double[4];
    /** Server: counted hits inside the DPS window: {tick, amount}. */
    private final ArrayDeque<double[]> recent = new ArrayDeque<>();

    public TrainingDummyEntity(EntityType<? extends TrainingDummyEntity> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.m_21557_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 1000.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_DPS, 0F);
        this.f_19804_.m_135372_(DATA_TOTAL, 0F);
        this.f_19804_.m_135372_(DATA_SECONDS, 0);
        this.f_19804_.m_135372_(DATA_ACTIVE, false);
    }

    /* ------------------------------------------------------------------ */
    /* Synced getters                                                      */
    /* ------------------------------------------------------------------ */

    public float getDisplayedDps() { return this.f_19804_.m_135370_(DATA_DPS); }
    public float getDisplayedTotal() { return this.f_19804_.m_135370_(DATA_TOTAL); }
    public int getDisplayedSeconds() { return this.f_19804_.m_135370_(DATA_SECONDS); }
    public boolean isMeasuring() { return this.f_19804_.m_135370_(DATA_ACTIVE); }

    /* ------------------------------------------------------------------ */
    /* Damage filtering                                                    */
    /* ------------------------------------------------------------------ */

    /** Only damage credited to a player (directly, by projectile or via a companion) or damage
     *  bypassing invulnerability goes through; everything else is ignored. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // This check runs before any attacker is read, so such damage needs no source entity at
        // all.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        Entity direct = source.m_7639_();
        // Checked in order: a direct player, a projectile whose owner is a player, then a
        // companion owner lookup, which is reached only when there is a direct entity.
        boolean fromPlayer = direct instanceof Player
                || (source.m_7640_() instanceof Projectile proj && proj.m_19749_() instanceof Player)
                || (direct != null
                && com.calnotia.aylelrpgleveling.handler.MobKillGrantsPlayerXPHandler
                        .findCompanionOwnerId(direct) != null);
        return fromPlayer && super.m_6469_(source, amount);
    }

    /* ------------------------------------------------------------------ */
    /* Hit accounting (server)                                             */
    /* ------------------------------------------------------------------ */

    /** Records one counted hit. {@code kind} indexes the report totals; kind 3 shows style 3 and skips the impact effects. */
    public void onTrainingHit(ServerPlayer attacker, float amount, int kind, boolean crit, boolean magic) {
        // kind must be 0–3, since it indexes the four-slot kinds array directly.
        long now = this.m_9236_().m_46467_();

        // A gap longer than the reset window since the last accounted hit starts a fresh fight.
        if (startTick < 0L || now - lastHitTick > PartyConfigLoader.getDummyResetTicks()) {
            resetMeasure(now);
        }
        // These steps run after the reset, so the current hit is the first entry of the new fight
        // rather than being cleared by it.
        lastHitTick = now;
        total += amount;
        kinds[kind] += amount;
        recent.addLast(new double[] { now, amount });

        // The hit is already queued, so the refreshed DPS includes it.
        refreshDisplay(now);
        triggerAnim(CONTROLLER, crit ? "crit" : "hit");

        // Style priority: kind 3 wins over crit, and crit wins over magic. A crit magic hit
        // therefore shows style 2.
        byte style = kind == 3 ? (byte) 3
                : crit ? (byte) 2
                : magic ? (byte) 1
                : (byte) 0;
        CalnotiaRPGNetworkChannel.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY.with(() -> this),
                new PacketServerToClientDummyDamageNumber(this.m_19879_(), amount, style));

        // Impact FX: block particles around head height plus a hit sound.
        if (this.m_9236_() instanceof ServerLevel sl && kind != 3) {
            sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50335_.m_49966_()),
                    this.m_20185_(), this.m_20186_() + 1.3, this.m_20189_(),
                    crit ? 14 : 6, 0.25D, 0.3D, 0.25D, 0.1D);
            sl.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(),
                    SoundEvents.f_12634_, SoundSource.NEUTRAL, 0.6F, crit ? 0.7F : 1.0F);
        }
    }

    /**
     * Per-fight state is cleared here, but lastHitTick is left for the caller to set.
     */
    private void resetMeasure(long now) {
        startTick = now;
        total = 0;
        Arrays.fill(kinds, 0D);
        recent.clear();
    }

    /** Drops hits older than the DPS window and pushes fresh synced values. */
    private void refreshDisplay(long now) {
        int window = PartyConfigLoader.getDummyDpsWindowTicks();
        while (!recent.isEmpty() && recent.peekFirst()[0] < now - window) recent.pollFirst();
        double sum = 0;
        for (double[] hit : recent) sum += hit[1];
        // Ramp-up: before a full window has elapsed, divide by the real elapsed span so the
        // first seconds aren't understated. One-second floor avoids divide-by-zero on hit #1.
        double span = Math.max(1, Math.min(window, now - startTick + 20L) / 20.0);
        this.f_19804_.m_135381_(DATA_DPS, (float) (sum / span));
        this.f_19804_.m_135381_(DATA_TOTAL, (float) total);
        // Seconds are truncated, so 39 elapsed ticks show 1.
        this.f_19804_.m_135381_(DATA_SECONDS, (int) ((now - startTick) / 20L));
        this.f_19804_.m_135381_(DATA_ACTIVE, true);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Only the server runs the timeout, and only while a fight is shown. The other synced
        // values keep their last numbers.
        if (this.m_9236_().m_5776_() || !isMeasuring()) return;
        long now = this.m_9236_().m_46467_();
        // startTick is cleared so the next hit goes through resetMeasure and starts a new fight.
        if (now - lastHitTick > PartyConfigLoader.getDummyResetTicks()) {
            this.f_19804_.m_135381_(DATA_ACTIVE, false);
            this.f_19804_.m_135381_(DATA_DPS, 0F);
            startTick = -1L;
        } else if (now % 10L == 0L) {
            // Keep the meter decaying between hits.
            refreshDisplay(now);
        }
    }

    /* ------------------------------------------------------------------ */
    /* Interaction                                                         */
    /* ------------------------------------------------------------------ */

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Only the main-hand call acts, so one click isn't handled twice. The client reports
        // success and leaves the work to the server.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (this.m_9236_().m_5776_()) return InteractionResult.SUCCESS;

        if (player.m_6144_()) {
            // Only op level 2 can pick the dummy up; it is handed back as an item.
            if (player instanceof ServerPlayer sp && sp.m_20310_(2)) {
                ItemStack dummy = new ItemStack(ModItems.TRAINING_DUMMY.get());
                // If the inventory call returns false, the stack goes to m_19983_ instead, so it
                // isn't lost before the dummy is removed.
                if (!player.m_150109_().m_36054_(dummy)) this.m_19983_(dummy);
                this.m_146870_();
                return InteractionResult.CONSUME;
            }
            player.m_5661_(
                    Component.m_237115_("entity.aylelrpgleveling.training_dummy.admin_only")
                            .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }

        // The report is shown only while a fight is live. After a timeout, the stale per-kind
        // totals stay hidden until the next hit resets them.
        if (!isMeasuring()) {
            player.m_213846_(Component.m_237115_("entity.aylelrpgleveling.training_dummy.idle_hint")
                    .m_130940_(ChatFormatting.GRAY));
            return InteractionResult.CONSUME;
        }
        // The total comes from the server-side double, not the synced float, so large sums keep
        // full precision in the report.
        player.m_213846_(Component.m_237110_("entity.aylelrpgleveling.training_dummy.report",
                fmt(total), fmt(getDisplayedDps()), getDisplayedSeconds(),
                fmt(kinds[0]), fmt(kinds[1]), fmt(kinds[2]), fmt(kinds[3]))
                .m_130940_(ChatFormatting.GOLD));
        return InteractionResult.CONSUME;
    }

    /** Thousands as spaces — readable big numbers without any unit suffix. */
    private static String fmt(double value) {
        // Locale.ROOT fixes the grouping separator as a comma so the replace always matches. For
        // example, 1234567.8 becomes "1,234,568" and then "1 234 568".
        return String.format(java.util.Locale.ROOT, "%,.0f", value).replace(',', ' ');
    }

    /* ------------------------------------------------------------------ */
    /* Stats / feel                                                        */
    /* ------------------------------------------------------------------ */

    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_6063_() { return false; }
    @Override public boolean m_5829_() { return true; }
    @Override public void m_147240_(double strength, double x, double z) {}
    @Override protected void m_7324_(Entity entity) {}
    @Override public boolean m_6785_(double distance) { return false; }
    @Override protected boolean m_6125_() { return false; }

    /* ------------------------------------------------------------------ */
    /* GeckoLib                                                            */
    /* ------------------------------------------------------------------ */

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "idle", 5,
                state -> state.setAndContinue(IDLE)));
        // This controller plays nothing by itself; it runs only the "hit" and "crit" animations
        // triggered from onTrainingHit.
        controllers.add(new AnimationController<>(this, CONTROLLER, 0, state -> PlayState.STOP)
                .triggerableAnim("hit", software.bernie.geckolib.core.animation.RawAnimation.begin()
                        .thenPlay("animation.training_dummy.hit"))
                .triggerableAnim("crit", software.bernie.geckolib.core.animation.RawAnimation.begin()
                        .thenPlay("animation.training_dummy.crit")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }
}
