package com.calnotia.aylelrpgleveling.api.event;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired on the Forge event bus when an NPC casts one of its element's spells.
 * The origin, direction and range are computed before the event fires; a
 * listener that actually performs the cast reports it via {@link #setHandled()}.
 */
public class CalnotiaNpcSpellCastEvent extends Event {
    /**
     * Listeners compare these values as plain strings. Renaming one breaks every listener that
     * matches on the old value.
     */
    public static final String ELEMENT_FIRE = "fire";
    public static final String ELEMENT_WATER = "water";
    public static final String ELEMENT_WIND = "wind";

    /**
     * Nothing in this class ties a spell ID to its element. Pairing, for example, wind with a
     * fireball relies on whoever builds the event.
     */
    public static final String SPELL_FIREBALL = "fireball";
    public static final String SPELL_AQUATIC_ORB = "aquatic_orb";
    public static final String SPELL_BIG_FIREBALL = "big_fireball";
    public static final String SPELL_WATER_BUBBLE = "water_bubble";
    public static final String SPELL_TORNADO = "tornado";

    /**
     * Distinguishes a real cast from a demo cast.
     */
    public enum Mode {
        /** Real cast. */
        EXECUTE,
        /** Demo cast. */
        DEMO,
    }

    private final LivingEntity caster;
    @Nullable
    private final LivingEntity target;
    private final String element;
    private final String spellId;
    private final Mode mode;
    private final Vec3 origin;
    private final Vec3 direction;
    private final double range;
    /**
     * This starts false and only setHandled changes it. Nothing resets it, so once one listener
     * claims the cast, every later listener sees it handled.
     */
    private boolean handled;

    /**
     * Target may be null, while the other arguments are stored with no check. Vec3 is immutable,
     * so the caller's origin and direction cannot shift after construction.
     */
    public CalnotiaNpcSpellCastEvent(LivingEntity caster, @Nullable LivingEntity target, String element, String spellId, Mode mode,
                                  Vec3 origin, Vec3 direction, double range) {
        this.caster = caster;
        this.target = target;
        this.element = element;
        this.spellId = spellId;
        this.mode = mode;
        this.origin = origin;
        this.direction = direction;
        this.range = range;
    }

    /** The NPC executing this cast. */
    public LivingEntity getCaster() {
        return caster;
    }

    /** The cast's target, or {@code null} if there is none. */
    @Nullable
    public LivingEntity getTarget() {
        return target;
    }

    /** One of {@link #ELEMENT_FIRE}, {@link #ELEMENT_WATER}, {@link #ELEMENT_WIND}. */
    public String getElement() {
        return element;
    }

    /** One of {@link #SPELL_FIREBALL}, {@link #SPELL_AQUATIC_ORB}, etc. */
    public String getSpellId() {
        return spellId;
    }

    /** Whether this is a real cast or a demo. */
    public Mode getMode() {
        return mode;
    }

    /** The origin of this cast's projectile/effect. */
    public Vec3 getOrigin() {
        return origin;
    }

    /** The direction this cast fires along. */
    public Vec3 getDirection() {
        return direction;
    }

    /** The range of this cast. */
    public double getRange() {
        return range;
    }

    /** Whether a listener has already performed this cast. */
    public boolean isHandled() {
        return handled;
    }

    /**
     * This is one-way and there is no way to clear it. Listeners that check isHandled first can
     * skip a cast another listener already performed.
     */
    public void setHandled() {
        this.handled = true;
    }
}
