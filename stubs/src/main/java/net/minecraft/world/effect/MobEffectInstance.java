// Stand-in for Minecraft's MobEffectInstance: only the members this mod calls.
package net.minecraft.world.effect;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    private final MobEffect effect;
    // duration in ticks; -1 is infinite
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;
    // The weaker but longer effect this one covers; it takes over when this one runs out.
    private MobEffectInstance hiddenEffect;
    private final Optional<FactorData> factorData;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true, true, null, Optional.empty());
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this(effect, duration, amplifier, ambient, visible, showIcon, null, Optional.empty());
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible,
                             boolean showIcon, MobEffectInstance hiddenEffect, Optional<FactorData> factorData) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
        this.hiddenEffect = hiddenEffect;
        this.factorData = factorData;
    }

    /** Host side: the instance as the effect packet carries it to the client (without the hidden one). */
    public MobEffectInstance(MobEffectInstance sent) {
        this(sent.effect, sent.duration, sent.amplifier, sent.ambient, sent.visible, sent.showIcon, null, sent.factorData);
    }

    // getEffect
    public MobEffect m_19544_() {
        return effect;
    }

    // getDuration
    public int m_19557_() {
        return duration;
    }

    // getAmplifier
    public int m_19564_() {
        return amplifier;
    }

    // isAmbient
    public boolean m_19571_() {
        return ambient;
    }

    // getDescriptionId
    public String m_19576_() {
        return effect.descriptionId();
    }

    // isInfiniteDuration
    public boolean m_267577_() {
        return duration == -1;
    }

    /**
     * update: merges an instance of the same effect added on top of this one. A stronger one
     * takes over (this one is kept underneath if it lasts longer); an equal one extends the
     * duration; a weaker but longer one is kept underneath. Returns whether anything changed.
     * Called by LivingEntity.addEffect.
     */
    public boolean m_19558_(MobEffectInstance other) {
        boolean changed = false;
        if (other.amplifier > amplifier) {
            if (lastsLongerThan(other)) {
                MobEffectInstance previousHidden = hiddenEffect;
                hiddenEffect = copy();
                hiddenEffect.hiddenEffect = previousHidden;
            }
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.lastsLongerThan(this)) {
            if (other.amplifier == amplifier) {
                duration = other.duration;
                changed = true;
            } else if (hiddenEffect == null) {
                hiddenEffect = other.copy();
            } else {
                hiddenEffect.m_19558_(other);
            }
        }
        if (!other.ambient && ambient || changed) {
            ambient = other.ambient;
            changed = true;
        }
        if (other.visible != visible) {
            visible = other.visible;
            changed = true;
        }
        if (other.showIcon != showIcon) {
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    /**
     * tick: runs the effect's work when due and counts one tick down. When this instance runs
     * out and covers a hidden one, that one takes its place (onHiddenPromoted is told). Returns
     * whether the instance is still active. Called by LivingEntity each tick.
     */
    public boolean m_19552_(LivingEntity entity, Runnable onHiddenPromoted) {
        if (duration != 0) {
            if (effect.m_6584_(duration, amplifier)) {
                effect.m_6742_(entity, amplifier);
            }
            if (!m_267577_()) duration--;
            if (hiddenEffect != null) hiddenEffect.tickHidden();
            if (duration == 0 && hiddenEffect != null) {
                MobEffectInstance next = hiddenEffect;
                amplifier = next.amplifier;
                duration = next.duration;
                ambient = next.ambient;
                visible = next.visible;
                showIcon = next.showIcon;
                hiddenEffect = next.hiddenEffect;
                onHiddenPromoted.run();
            }
        }
        return duration != 0;
    }

    private void tickHidden() {
        if (!m_267577_() && duration > 0) duration--;
        if (hiddenEffect != null) hiddenEffect.tickHidden();
    }

    private boolean lastsLongerThan(MobEffectInstance other) {
        return m_267577_() ? !other.m_267577_() : !other.m_267577_() && duration > other.duration;
    }

    private MobEffectInstance copy() {
        return new MobEffectInstance(effect, duration, amplifier, ambient, visible, showIcon,
                hiddenEffect == null ? null : hiddenEffect.copy(), factorData);
    }

    @Override
    public String toString() {
        return m_19576_() + (amplifier > 0 ? " x " + (amplifier + 1) : "") + ", Duration: "
                + (m_267577_() ? "infinite" : duration);
    }

    // Factor data of effects that fade in and out (darkness); no effect here carries any.
    public static class FactorData {
    }
}
