package com.calnotia.aylelrpgleveling.client.target;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Holds the client's locked enemy and ally ids and keeps a glowing outline on the
 * locked enemy through the entity's shared glowing flag.
 *
 * <p>The flag's value from before the lock is remembered and put back when the
 * outline moves to another entity. {@link #tickGlow()} sets it again every tick.
 *
 * <p>State is cleared on logout.
 */
@OnlyIn(Dist.CLIENT)
public final class TargetLockClientState {

    /** {@code Entity.DATA_SHARED_FLAGS_ID} bit for "glowing outline". */
    private static final int GLOWING_FLAG = 6;

    /**
     * -1 means no lock. entity() returns null for any negative id, so both getters give null.
     */
    private static int enemyId = -1;
    private static int allyId = -1;

    /** The entity the lock flagged for glow, and whether it was already glowing. */
    private static Entity glowing;
    /**
     * Read only while glowing is non-null, and refreshGlow writes it whenever glowing is set.
     */
    private static boolean glowingBefore;

    // Resolved once; a failed lookup disables the outline for good.
    private static Method setSharedFlag;
    private static Method getSharedFlag;
    private static boolean reflectionFailed;

    private TargetLockClientState() {
    }

    /** Stores the latest locked ids and moves the outline to the new enemy. */
    public static void apply(int enemy, int ally) {
        enemyId = enemy;
        allyId = ally;
        refreshGlow();
    }

    public static LivingEntity getLockedEnemy() {
        return entity(enemyId);
    }

    public static LivingEntity getLockedAlly() {
        return entity(allyId);
    }

    /** Raw entity id, or -1. */
    public static int getLockedEnemyId() {
        return enemyId;
    }

    public static int getLockedAllyId() {
        return allyId;
    }

    private static LivingEntity entity(int id) {
        Minecraft mc = Minecraft.m_91087_();
        if (id < 0 || mc.f_91073_ == null) {
            return null;
        }
        Entity e = mc.f_91073_.m_6815_(id);
        return e instanceof LivingEntity living && living.m_6084_() ? living : null;
    }

    /** Re-asserts the outline each tick and follows the enemy when it changes. */
    static void tickGlow() {
        LivingEntity target = getLockedEnemy();
        // Compared by identity. An id that stops resolving (entity() returns null) also counts as
        // a change, and that clears the outline.
        if (target != glowing) {
            // The resolved enemy changed: move the outline, keeping its prior flag.
            refreshGlow();
            return;
        }
        if (target != null) {
            setFlag(target, true);
        }
    }

    /** Moves the outline to whatever currently holds the enemy slot, if anything. */
    private static void refreshGlow() {
        // The old entity gets its own earlier flag back. This must run before glowing is
        // overwritten below.
        if (glowing != null && !glowing.m_213877_()) {
            setFlag(glowing, glowingBefore);
        }
        glowing = getLockedEnemy();
        if (glowing != null) {
            // Read before the flag is forced on, so a later restore puts back the entity's own
            // state.
            glowingBefore = getFlag(glowing);
            setFlag(glowing, true);
        }
    }

    /** Forgets all lock state. */
    static void reset() {
        enemyId = -1;
        allyId = -1;
        // glowingBefore needs no reset: it is never read until refreshGlow has set glowing again.
        glowing = null;
    }

    /** Resolves the shared-flag accessors once. */
    private static boolean prepare() {
        // reflectionFailed is never cleared in this class, so the outline stays off for the rest
        // of the run.
        if (reflectionFailed) {
            return false;
        }
        // reflectionFailed is checked first, so a lookup that found the setter but not the getter
        // never reaches this return.
        if (setSharedFlag != null) {
            return true;
        }
        try {
            setSharedFlag = ObfuscationReflectionHelper.findMethod(
                    Entity.class, "m_20115_", int.class, boolean.class);
            getSharedFlag = ObfuscationReflectionHelper.findMethod(
                    Entity.class, "m_20291_", int.class);
            return true;
        } catch (Throwable notFound) {
            reflectionFailed = true;
            return false;
        }
    }

    private static void setFlag(Entity e, boolean value) {
        if (!prepare()) {
            return;
        }
        try {
            setSharedFlag.invoke(e, GLOWING_FLAG, value);
        } catch (Throwable ignored) {
            // Any failed call also stops every later set and get.
            reflectionFailed = true;
        }
    }

    private static boolean getFlag(Entity e) {
        if (!prepare()) {
            return false;
        }
        try {
            return (Boolean) getSharedFlag.invoke(e, GLOWING_FLAG);
        } catch (Throwable ignored) {
            // A failed read counts as not glowing, so a later restore turns the flag off.
            return false;
        }
    }
}
