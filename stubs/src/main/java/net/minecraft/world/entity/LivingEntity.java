// Stand-in for Minecraft's LivingEntity: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;

public abstract class LivingEntity extends Entity {
    private static final ResourceKey<DamageType> GENERIC_KILL =
            ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "generic_kill"));
    // Ticks an attacker is remembered for.
    private static final int HURT_MEMORY_TICKS = 100;
    // Absorption each level of the absorption effect grants.
    private static final float ABSORPTION_PER_LEVEL = 4.0F;

    // yBodyRot
    public float f_20883_;
    // yBodyRotO
    public float f_20884_;
    // yHeadRot
    public float f_20885_;
    // zza: forward input
    public float f_20902_;

    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    // What each slot held at the last check, to tell the changes (as copies).
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final Brain<LivingEntity> brain = new Brain<>();
    private float health;
    private float absorptionAmount;
    private boolean dead;
    private int deathTime;
    private float lastHurt;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private Player lastHurtByPlayer;
    private int lastHurtByPlayerTime;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private ItemStack useItem = ItemStack.f_41583_;
    private InteractionHand usedHand;
    private int useItemRemaining;
    private boolean swinging;
    private InteractionHand swingingArm;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private int autoSpinAttackTicks;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.m_22297_(type);
        this.attributes = new AttributeMap(supplier != null ? supplier : m_21183_().m_22265_(), this::onAttributeChanged);
        this.health = m_21233_();
    }

    // ---- attributes --------------------------------------------------------------------------

    // createLivingAttributes: what every living type starts with, Forge's swim speed included
    // (also what a living type without default attributes gets)
    public static AttributeSupplier.Builder m_21183_() {
        return new AttributeSupplier.Builder()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22278_, 0.0D)
                .m_22268_(Attributes.f_22279_, 0.7D)
                .m_22268_(Attributes.f_22284_, 0.0D)
                .m_22268_(Attributes.f_22285_, 0.0D)
                .m_22268_(ForgeMod.SWIM_SPEED.get(), 1.0D);
    }

    // getAttributes
    public AttributeMap m_21204_() {
        return attributes;
    }

    // getAttribute: null if this entity has no such attribute
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.m_22146_(attribute);
    }

    // getAttributeValue
    public double m_21133_(Attribute attribute) {
        return attributes.m_22146_(attribute).m_22135_();
    }

    // getAttributeBaseValue
    public double m_21172_(Attribute attribute) {
        return attributes.m_22146_(attribute).m_22115_();
    }

    private void onAttributeChanged(Attribute attribute) {
        // A lowered maximum takes the health down with it.
        if (attribute == Attributes.f_22276_ && health > m_21233_()) health = m_21233_();
    }

    // ---- health ------------------------------------------------------------------------------

    // getHealth
    public float m_21223_() {
        return health;
    }

    // getMaxHealth: the MAX_HEALTH attribute with its modifiers
    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    // setHealth: kept between 0 and the maximum
    public void m_21153_(float value) {
        this.health = Math.max(0.0F, Math.min(value, m_21233_()));
    }

    // heal
    public void m_5634_(float amount) {
        // Forge: LivingHealEvent may change the amount; cancelled, nothing is healed.
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getAmount() <= 0.0F) return;
        if (health > 0.0F) m_21153_(health + event.getAmount());
    }

    // getAbsorptionAmount
    public float m_6103_() {
        return absorptionAmount;
    }

    // setAbsorptionAmount
    public void m_7911_(float amount) {
        this.absorptionAmount = Math.max(0.0F, amount);
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    // isAttackable, isPickable, isPushable for the living
    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    public boolean m_6094_() {
        return m_6084_() && !m_5833_();
    }

    /**
     * hurt: refused while invulnerable to the source, dead, or within the invulnerability window
     * of a stronger hit; otherwise absorption takes what it can, the rest comes off the health,
     * attackers are remembered and the entity dies at zero health.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Forge: LivingAttackEvent; cancelled, the hit is refused.
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_6673_(source)) return false;
        if (m_9236_().m_5776_()) return false;
        if (health <= 0.0F) return false;
        if (source.m_269533_(DamageTypeTags.f_268745_) && m_21023_(MobEffects.f_19607_)) return false;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            actuallyHurt(source, amount);
        }
        f_19864_ = true;
        if (source.m_7639_() instanceof LivingEntity attacker) {
            m_6703_(attacker);
            if (attacker instanceof Player player) {
                lastHurtByPlayer = player;
                lastHurtByPlayerTime = HURT_MEMORY_TICKS;
            }
            attacker.lastHurtMob = this;
            attacker.lastHurtMobTimestamp = attacker.f_19797_;
        }
        // No totem of undying is checked before dying in this stub, unlike Minecraft, where a
        // totem held in either hand is used up and keeps the entity alive.
        if (health <= 0.0F) die(source);
        return true;
    }

    private void actuallyHurt(DamageSource source, float amount) {
        // Forge: LivingHurtEvent may change the amount; cancelled, nothing is taken.
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return;
        amount = hurt.getAmount();
        if (amount <= 0.0F) return;
        // Armor, the resistance effect and protection enchantments reduce nothing in this stub,
        // unlike Minecraft's actuallyHurt, which lowers the amount by them before absorption takes
        // its share.
        float afterAbsorption = Math.max(amount - absorptionAmount, 0.0F);
        m_7911_(absorptionAmount - (amount - afterAbsorption));
        // Forge: LivingDamageEvent with what is left after absorption; it may change it, or cancel it.
        LivingDamageEvent damage = new LivingDamageEvent(this, source, afterAbsorption);
        afterAbsorption = MinecraftForge.EVENT_BUS.post(damage) ? 0.0F : damage.getAmount();
        if (afterAbsorption != 0.0F) m_21153_(health - afterAbsorption);
    }

    private void die(DamageSource source) {
        // Forge: LivingDeathEvent; cancelled, the entity lives on.
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (dead) return;
        dead = true;
        LivingEntity killer = m_21232_();
        if (killer != null) killer.m_5993_(this, 0, source);
        // Hook (Forge): drops (LivingDropsEvent) and experience (LivingExperienceDropEvent) follow.
    }

    // kill
    @Override
    public void m_6074_() {
        m_6469_(new DamageSource(GENERIC_KILL, null, null), Float.MAX_VALUE);
    }

    // getKillCredit: the player, else the mob, that hurt this entity last
    public LivingEntity m_21232_() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }

    // setLastHurtByMob
    public void m_6703_(LivingEntity attacker) {
        this.lastHurtByMob = attacker;
        this.lastHurtByMobTimestamp = f_19797_;
    }

    // getLastHurtMob
    public LivingEntity m_21214_() {
        return lastHurtMob;
    }

    // getLastHurtMobTimestamp
    public int m_21215_() {
        return lastHurtMobTimestamp;
    }

    // knockback
    public void m_147240_(double strength, double x, double z) {
        // Forge: LivingKnockBackEvent; cancelled, there is no push.
        if (MinecraftForge.EVENT_BUS.post(new LivingKnockBackEvent(this))) return;
        // The Forge event is given only the entity, so listeners cannot change the strength or
        // direction here, unlike Forge, whose event carries the strength and both ratios that
        // knockback then reads back.
        AttributeInstance resistance = m_21051_(Attributes.f_22278_);
        strength *= 1.0D - (resistance == null ? 0.0D : resistance.m_22135_());
        if (strength <= 0.0D) return;
        f_19812_ = true;
        Vec3 motion = m_20184_();
        Vec3 push = new Vec3(x, 0.0D, z).m_82541_().m_82490_(strength);
        m_20334_(motion.f_82479_ / 2.0D - push.f_82479_,
                m_20096_() ? Math.min(0.4D, motion.f_82480_ / 2.0D + strength) : motion.f_82480_,
                motion.f_82481_ / 2.0D - push.f_82481_);
    }

    // doPush: entities push nothing here
    protected void m_7324_(Entity other) {
    }

    // hasLineOfSight: nothing solid between the eyes
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = m_146892_();
        Vec3 to = other.m_146892_();
        if (to.m_82554_(from) > 128.0D) return false;
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .m_6662_() == HitResult.Type.MISS;
    }

    // ---- effects -----------------------------------------------------------------------------

    // addEffect
    public boolean m_7292_(MobEffectInstance instance) {
        return m_147207_(instance, null);
    }

    // addEffect(instance, source)
    public boolean m_147207_(MobEffectInstance instance, Entity source) {
        if (!canBeAffected(instance)) return false;
        MobEffectInstance current = activeEffects.get(instance.m_19544_());
        // Forge: MobEffectEvent.Added (the instance held so far, the new one, its source).
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, current, instance, source));
        if (current == null) {
            activeEffects.put(instance.m_19544_(), instance);
            effectAdded(instance);
            return true;
        }
        if (current.m_19558_(instance)) {
            effectChanged(current);
            return true;
        }
        return false;
    }

    private boolean canBeAffected(MobEffectInstance instance) {
        // Forge: MobEffectEvent.Applicable; ALLOW or DENY settles it before the entity's own rule.
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, instance);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() != Event.Result.DEFAULT) return event.getResult() == Event.Result.ALLOW;
        MobEffect effect = instance.m_19544_();
        if (m_6336_() == MobType.f_21641_ && (effect == MobEffects.f_19605_ || effect == MobEffects.f_19614_)) {
            return false;
        }
        return !(m_6336_() == MobType.f_21642_ && effect == MobEffects.f_19614_);
    }

    // removeEffect
    public boolean m_21195_(MobEffect effect) {
        // Forge: MobEffectEvent.Remove; cancelled, the effect stays.
        if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, effect))) return false;
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        effectRemoved(removed);
        return true;
    }

    // hasEffect
    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    // getEffect
    public MobEffectInstance m_21124_(MobEffect effect) {
        return activeEffects.get(effect);
    }

    // getActiveEffects
    public Collection<MobEffectInstance> m_21220_() {
        return activeEffects.values();
    }

    // getActiveEffectsMap
    public Map<MobEffect, MobEffectInstance> m_21221_() {
        return activeEffects;
    }

    private void tickEffects() {
        List<MobEffectInstance> current = new ArrayList<>(activeEffects.values());
        for (MobEffectInstance instance : current) {
            if (activeEffects.get(instance.m_19544_()) != instance) continue;
            if (!instance.m_19552_(this, () -> effectChanged(instance))) {
                // Forge: MobEffectEvent.Expired.
                MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, instance));
                activeEffects.remove(instance.m_19544_());
                effectRemoved(instance);
            }
        }
    }

    private void effectAdded(MobEffectInstance instance) {
        if (m_9236_().m_5776_()) return;
        applyModifiers(instance);
        if (instance.m_19544_() == MobEffects.f_19617_) {
            m_7911_(Math.max(absorptionAmount, ABSORPTION_PER_LEVEL * (instance.m_19564_() + 1)));
        }
        setInvisibleFlag(m_21023_(MobEffects.f_19609_));
    }

    private void effectChanged(MobEffectInstance instance) {
        if (m_9236_().m_5776_()) return;
        removeModifiers(instance.m_19544_());
        applyModifiers(instance);
    }

    private void effectRemoved(MobEffectInstance instance) {
        if (m_9236_().m_5776_()) return;
        removeModifiers(instance.m_19544_());
        if (instance.m_19544_() == MobEffects.f_19617_) {
            m_7911_(absorptionAmount - ABSORPTION_PER_LEVEL * (instance.m_19564_() + 1));
        }
        setInvisibleFlag(m_21023_(MobEffects.f_19609_));
    }

    private void applyModifiers(MobEffectInstance instance) {
        MobEffect effect = instance.m_19544_();
        for (Map.Entry<Attribute, AttributeModifier> entry : effect.m_19485_().entrySet()) {
            AttributeInstance attribute = attributes.m_22146_(entry.getKey());
            if (attribute == null) continue;
            AttributeModifier template = entry.getValue();
            attribute.m_22120_(template.m_22209_());
            attribute.m_22118_(new AttributeModifier(template.m_22209_(),
                    instance.m_19576_() + " " + instance.m_19564_(),
                    effect.m_7048_(instance.m_19564_(), template), template.m_22217_()));
        }
    }

    private void removeModifiers(MobEffect effect) {
        for (Map.Entry<Attribute, AttributeModifier> entry : effect.m_19485_().entrySet()) {
            AttributeInstance attribute = attributes.m_22146_(entry.getKey());
            if (attribute != null) attribute.m_22120_(entry.getValue().m_22209_());
        }
    }

    // getMobType
    public MobType m_6336_() {
        return MobType.f_21640_;
    }

    // isInvertedHealAndHarm: healing hurts the undead and harm heals them
    public boolean m_21222_() {
        return m_6336_() == MobType.f_21641_;
    }

    // ---- equipment and item use --------------------------------------------------------------

    // getItemBySlot
    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    // setItemSlot (how the game equips an entity)
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    // getItemInHand
    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(slotOf(hand));
    }

    // getMainHandItem
    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    // getOffhandItem
    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    // broadcastBreakEvent(slot): only the break animation, which is not shown here
    public void m_21166_(EquipmentSlot slot) {
    }

    // broadcastBreakEvent(hand)
    public void m_21190_(InteractionHand hand) {
        m_21166_(slotOf(hand));
    }

    // swing
    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        // updateSelf is ignored and no animation reaches watching clients in this stub, unlike
        // Minecraft, whose swing broadcasts the arm swing when the entity is in a server level.
        this.swinging = true;
        this.swingingArm = hand;
    }

    // startUsingItem: uses the held stack for its use duration, then finishes it
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        // Forge: LivingEntityUseItemEvent.Start may change the duration; cancelled, the use does not start.
        LivingEntityUseItemEvent.Start start = new LivingEntityUseItemEvent.Start(this, stack, stack.m_41720_().m_8105_(stack));
        if (MinecraftForge.EVENT_BUS.post(start)) return;
        this.useItem = stack;
        this.usedHand = hand;
        this.useItemRemaining = start.getDuration();
    }

    // isUsingItem
    public boolean m_6117_() {
        return !useItem.m_41619_();
    }

    // getUseItem
    public ItemStack m_21211_() {
        return useItem;
    }

    private void tickUsingItem() {
        if (!m_6117_()) return;
        if (m_21120_(usedHand) != useItem) {
            stopUsingItem();
            return;
        }
        if (useItemRemaining > 0) {
            // Forge: LivingEntityUseItemEvent.Tick may change the ticks left; cancelled, the use stops.
            LivingEntityUseItemEvent.Tick tick = new LivingEntityUseItemEvent.Tick(this, useItem, useItemRemaining);
            if (MinecraftForge.EVENT_BUS.post(tick)) {
                stopUsingItem();
                return;
            }
            useItemRemaining = tick.getDuration();
        }
        // The held item's onUseTick is never called, and a crossbow finishes on the timer like any
        // item, unlike Minecraft, which ticks the item every use tick and leaves items used on
        // release to finish only when released.
        if (useItemRemaining > 0 && --useItemRemaining == 0) {
            ItemStack used = useItem;
            InteractionHand hand = usedHand;
            ItemStack before = used.m_41777_();
            ItemStack result = used.m_41720_().m_5922_(used, m_9236_(), this);
            // Forge: LivingEntityUseItemEvent.Finish, with the stack as it was and the result.
            LivingEntityUseItemEvent.Finish finish = new LivingEntityUseItemEvent.Finish(this, before, 0, result);
            MinecraftForge.EVENT_BUS.post(finish);
            result = finish.getResultStack();
            stopUsingItem();
            if (result != used) m_8061_(slotOf(hand), result);
        }
    }

    private void stopUsingItem() {
        this.useItem = ItemStack.f_41583_;
        this.usedHand = null;
        this.useItemRemaining = 0;
    }

    // Compares each slot with what it held at the last check; Forge posts LivingEquipmentChangeEvent per change.
    private void detectEquipmentChanges() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastEquipment.getOrDefault(slot, ItemStack.f_41583_);
            ItemStack now = m_6844_(slot);
            if (sameStack(last, now)) continue;
            lastEquipment.put(slot, now.m_41777_());
            MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, last, now));
            // The worn stacks' attribute modifiers follow the change.
            if (!last.m_41619_()) last.m_41638_(slot).forEach((attribute, modifier) -> {
                AttributeInstance instance = attributes.m_22146_(attribute);
                if (instance != null) instance.m_22120_(modifier.m_22209_());
            });
            if (!now.m_41619_()) now.m_41638_(slot).forEach((attribute, modifier) -> {
                AttributeInstance instance = attributes.m_22146_(attribute);
                if (instance == null) return;
                instance.m_22120_(modifier.m_22209_());
                instance.m_22118_(modifier);
            });
        }
    }

    private static boolean sameStack(ItemStack a, ItemStack b) {
        if (a.m_41619_() || b.m_41619_()) return a.m_41619_() && b.m_41619_();
        return a.m_41720_() == b.m_41720_() && a.m_41613_() == b.m_41613_()
                && Objects.equals(a.m_41783_(), b.m_41783_());
    }

    private static EquipmentSlot slotOf(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    // getMainArm
    public HumanoidArm m_5737_() {
        return mainArm;
    }

    // ---- body ----------------------------------------------------------------------------------

    // setYHeadRot
    public void m_5616_(float yHeadRot) {
        this.f_20885_ = yHeadRot;
    }

    // setYBodyRot
    public void m_5618_(float yBodyRot) {
        this.f_20883_ = yBodyRot;
    }

    // isFallFlying
    public boolean m_21255_() {
        return m_20291_(FLAG_FALL_FLYING);
    }

    // isSleeping: no bed is slept in here
    public boolean m_5803_() {
        return false;
    }

    // isAutoSpinAttack: spinning after a riptide throw, which nothing here starts
    public boolean m_21209_() {
        return autoSpinAttackTicks > 0;
    }

    // getScale
    public float m_6134_() {
        // Always 1 in this stub, unlike Minecraft, which gives a baby 0.5.
        return 1.0F;
    }

    // getBrain
    public Brain<?> m_6274_() {
        return brain;
    }

    // getSoundVolume
    protected float m_6121_() {
        return 1.0F;
    }

    // getHurtSound: sounds are not played here
    protected SoundEvent m_7975_(DamageSource source) {
        // Minecraft gives the generic hurt sound here, while this stub gives null.
        return null;
    }

    // getDeathSound
    protected SoundEvent m_5592_() {
        // Minecraft gives the generic death sound here, while this stub gives null.
        return null;
    }

    // ---- tick --------------------------------------------------------------------------------

    @Override
    public void m_8119_() {
        // Forge: LivingEvent.LivingTickEvent first; cancelled, the tick is skipped.
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        f_20884_ = f_20883_;
        swinging = false;
        if (m_9236_().m_5776_()) return;
        tickEffects();
        tickUsingItem();
        detectEquipmentChanges();
        if (f_19802_ > 0) f_19802_--;
        if (lastHurtByMob != null && (!lastHurtByMob.m_6084_() || f_19797_ - lastHurtByMobTimestamp > HURT_MEMORY_TICKS)) {
            lastHurtByMob = null;
        }
        if (lastHurtByPlayerTime > 0 && --lastHurtByPlayerTime == 0) lastHurtByPlayer = null;
        if (health <= 0.0F && !(this instanceof Player) && ++deathTime >= 20) {
            m_142687_(RemovalReason.KILLED);
        }
    }
}
