// Stand-in for Minecraft's Mob: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    // goalSelector
    public final GoalSelector f_21345_ = new GoalSelector();
    private final LookControl lookControl;
    private final PathNavigation navigation;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.navigation = new PathNavigation(this);
        if (level != null && !level.m_5776_()) m_8099_();
    }

    // createMobAttributes
    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0D);
    }

    // registerGoals
    protected void m_8099_() {
    }

    // customServerAiStep
    protected void m_8024_() {
    }

    // getTarget
    public LivingEntity m_5448_() {
        return target;
    }

    // setTarget
    public void m_6710_(LivingEntity target) {
        // Forge: LivingChangeTargetEvent may change the new target; cancelled, the old one stays.
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target);
        if (!MinecraftForge.EVENT_BUS.post(event)) this.target = event.getNewTarget();
    }

    // getLookControl
    public LookControl m_21563_() {
        return lookControl;
    }

    // getNavigation
    public PathNavigation m_21573_() {
        return navigation;
    }

    // setPersistenceRequired
    public void m_21530_() {
        this.persistenceRequired = true;
    }

    // setNoAi
    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    // removeWhenFarAway
    public boolean m_6785_(double distanceToNearestPlayer) {
        return true;
    }

    // shouldDespawnInPeaceful
    protected boolean m_6125_() {
        return false;
    }

    // getAmbientSound: sounds are not played here
    protected SoundEvent m_7515_() {
        return null;
    }

    // mobInteract: a plain mob does nothing when a player uses it
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // finalizeSpawn: what spawning a mob settles; nothing varies here, so the group data passes on
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  SpawnGroupData spawnData, CompoundTag dataTag) {
        return spawnData;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().m_5776_() || noAi || !m_6084_()) return;
        navigation.m_7638_();
        m_8024_();
    }
}
