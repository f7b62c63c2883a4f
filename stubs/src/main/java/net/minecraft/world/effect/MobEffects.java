// Stand-in for Minecraft's MobEffects: only the members this mod calls.
package net.minecraft.world.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffects {
    // SLOW_FALLING
    public static final MobEffect f_19591_ = named("slow_falling", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF3CFB9));
    // MOVEMENT_SPEED
    public static final MobEffect f_19596_ = named("speed", new MobEffect(MobEffectCategory.BENEFICIAL, 0x7CAFC6))
            .m_19472_(Attributes.f_22279_, "91AEAA56-376B-4498-935B-2F7F68070635", 0.2D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL);
    // MOVEMENT_SLOWDOWN
    public static final MobEffect f_19597_ = named("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x5A6C81))
            .m_19472_(Attributes.f_22279_, "7107DE5E-7CE8-4030-940E-514C1F160890", -0.15D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL);
    // HEAL (instant health): heals 4 << amplifier, or hurts undead.
    public static final MobEffect f_19601_ = named("instant_health", new Instant(MobEffectCategory.BENEFICIAL, 0xF82423, true));
    // HARM (instant damage): hurts 6 << amplifier, or heals undead.
    public static final MobEffect f_19602_ = named("instant_damage", new Instant(MobEffectCategory.HARMFUL, 0x430A09, false));
    // JUMP
    public static final MobEffect f_19603_ = named("jump_boost", new MobEffect(MobEffectCategory.BENEFICIAL, 0x22FF4C));
    // REGENERATION: one health every 50 >> amplifier ticks.
    public static final MobEffect f_19605_ = named("regeneration", new Periodic(MobEffectCategory.BENEFICIAL, 0xCD5CAB, 50) {
        @Override
        public void m_6742_(LivingEntity entity, int amplifier) {
            if (entity.m_21223_() < entity.m_21233_()) entity.m_5634_(1.0F);
        }
    });
    // FIRE_RESISTANCE
    public static final MobEffect f_19607_ = named("fire_resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0xE49A3A));
    // WATER_BREATHING
    public static final MobEffect f_19608_ = named("water_breathing", new MobEffect(MobEffectCategory.BENEFICIAL, 0x2E5299));
    // INVISIBILITY
    public static final MobEffect f_19609_ = named("invisibility", new MobEffect(MobEffectCategory.BENEFICIAL, 0x7F8392));
    // NIGHT_VISION
    public static final MobEffect f_19611_ = named("night_vision", new MobEffect(MobEffectCategory.BENEFICIAL, 0x1F1FA1));
    // POISON: one magic damage every 25 >> amplifier ticks, never below one health.
    public static final MobEffect f_19614_ = named("poison", new Periodic(MobEffectCategory.HARMFUL, 0x4E9331, 25) {
        @Override
        public void m_6742_(LivingEntity entity, int amplifier) {
            if (entity.m_21223_() > 1.0F) entity.m_6469_(new DamageSource(DamageTypes.f_268515_, null, null), 1.0F);
        }
    });
    // WITHER: one wither damage every 40 >> amplifier ticks.
    public static final MobEffect f_19615_ = named("wither", new Periodic(MobEffectCategory.HARMFUL, 0x352A27, 40) {
        @Override
        public void m_6742_(LivingEntity entity, int amplifier) {
            entity.m_6469_(new DamageSource(DamageTypes.f_268493_, null, null), 1.0F);
        }
    });
    // ABSORPTION: LivingEntity grants 4 absorption per level while it lasts.
    public static final MobEffect f_19617_ = named("absorption", new MobEffect(MobEffectCategory.BENEFICIAL, 0x2552A5));
    // GLOWING
    public static final MobEffect f_19619_ = named("glowing", new MobEffect(MobEffectCategory.NEUTRAL, 0x94A061));

    private static MobEffect named(String name, MobEffect effect) {
        effect.vanillaName = name;
        // Vanilla effects are in the effect registry under minecraft:<name>, as in the game.
        ForgeRegistries.MOB_EFFECTS.register(new ResourceLocation("minecraft", name), effect);
        return effect;
    }

    // An effect that works once every (interval >> amplifier) ticks.
    private static class Periodic extends MobEffect {
        private final int interval;

        Periodic(MobEffectCategory category, int color, int interval) {
            super(category, color);
            this.interval = interval;
        }

        @Override
        public boolean m_6584_(int duration, int amplifier) {
            int every = interval >> amplifier;
            return every <= 0 || duration % every == 0;
        }
    }

    // Instant health / instant damage: works once, on the tick after it is added.
    private static class Instant extends MobEffect {
        private final boolean heals;

        Instant(MobEffectCategory category, int color, boolean heals) {
            super(category, color);
            this.heals = heals;
        }

        @Override
        public boolean m_8093_() {
            return true;
        }

        @Override
        public boolean m_6584_(int duration, int amplifier) {
            return duration >= 1;
        }

        @Override
        public void m_6742_(LivingEntity entity, int amplifier) {
            if (heals != entity.m_21222_()) {
                entity.m_5634_((float) Math.max(4 << amplifier, 0));
            } else {
                entity.m_6469_(new DamageSource(DamageTypes.f_268515_, null, null), (float) (6 << amplifier));
            }
        }
    }
}
