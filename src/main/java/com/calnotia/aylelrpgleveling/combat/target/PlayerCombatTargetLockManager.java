package com.calnotia.aylelrpgleveling.combat.target;

import com.calnotia.aylelrpgleveling.api.CalnotiaPlayerTargetLockChangedEvent;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncLockedTargets;
import com.calnotia.aylelrpgleveling.party.PartyManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Holds one enemy lock and one ally lock per player UUID, as direct entity references that are
 * cleared on logout, dimension change and server stop.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class PlayerCombatTargetLockManager {

    // ---- Constants ----
    public static final double LOCK_RANGE = 40.0;
    private static final double AUTO_SWITCH_RANGE = 20.0;   // radius for picking a replacement after a kill
    private static final double TAB_HALF_ANGLE = 75.0;      // view frustum for Tab cycling
    private static final double LOOK_MARGIN = 0.4;          // crosshair ray “thickness”
    private static final int CHECK_INTERVAL = 10;           // ~0.5s between validity checks


    // Independent enemy and ally locks per player.
    private static final Map<UUID, LivingEntity> ENEMY = new HashMap<>();
    private static final Map<UUID, LivingEntity> ALLY = new HashMap<>();
    private static int tickCounter;

    private PlayerCombatTargetLockManager() {
    }

    // ---- Queries ----

    public static LivingEntity getLockedEnemy(ServerPlayer player) {
        if (ENEMY.isEmpty() || player == null)
            return null;
        LivingEntity e = ENEMY.get(player.m_20148_());
        // Invalid locks read as null here but stay in the map until the periodic check clears
        // them.
        return isStillValid(player, e) ? e : null;
    }

    public static LivingEntity getLockedAlly(ServerPlayer player) {
        if (ALLY.isEmpty() || player == null)
            return null;
        LivingEntity e = ALLY.get(player.m_20148_());
        // Party membership can change after locking, so the ally check is repeated on every read.
        return isStillValid(player, e) && PartyManager.areAllies(player, e) ? e : null;
    }

    /**
     * True if {@code player} has a clear line of sight to {@code target} (eye-to-eye or
     * eye-to-center raycast unobstructed).
     */
    public static boolean canSee(ServerPlayer player, LivingEntity target) {
        if (player == null || target == null || player.m_9236_() != target.m_9236_())
            return false;
        Vec3 eye = player.m_146892_();
        // Either the eye ray or the ray to the box centre being clear is enough.
        return clear(player, eye, target.m_146892_())
                || clear(player, eye, target.m_20191_().m_82399_());
    }

    private static boolean clear(ServerPlayer player, Vec3 from, Vec3 to) {
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    // ---- Input ----

    /**
     * Tab press: lock whatever enemy the player is looking directly at, or otherwise cycle
     * to the next enemy (by distance) in the view frustum after the current one. With no
     * enemy in view and nothing under the crosshair, the lock is cleared.
     */
    public static void handleTabPress(ServerPlayer player) {
        LivingEntity current = getLockedEnemy(player);
        LivingEntity look = enemyUnderCrosshair(player);
        // A crosshair target that is already locked falls through to cycling, so pressing Tab
        // again on it moves on.
        if (look != null && look != current) {
            setEnemy(player, look);
            return;
        }
        List<LivingEntity> ahead = visibleEnemies(player, LOCK_RANGE, TAB_HALF_ANGLE, true);
        if (ahead.isEmpty()) {
            // The lock is kept when the crosshair enemy is the current one but nothing hostile is
            // in the cone.
            if (look == null)
                setEnemy(player, null);
        } else {
            // A current lock that is missing from the list gives index -1, so (-1 + 1) % n picks
            // the nearest enemy; the last entry wraps to 0, e.g. index 2 of 3 gives 0.
            int index = current == null ? -1 : ahead.indexOf(current);
            setEnemy(player, ahead.get((index + 1) % ahead.size()));
        }
    }

    /**
     * Click on an ally in the world: lock them if we can see them and they are within lock range.
     * Does NOT clear the enemy lock.
     */
    public static void handleAllyClick(ServerPlayer player, int entityId) {
        Entity e = player.m_9236_().m_6815_(entityId);
        if (!(e instanceof Player ally) || ally == player || !PartyManager.areAllies(player, ally))
            return;
        // The bound is 40 * 40 = 1600, compared without a square root.
        if (player.m_20280_(ally) > LOCK_RANGE * LOCK_RANGE || !canSee(player, ally))
            return;
        // Toggle: clicking the already-locked ally clears it, otherwise lock them.
        setAlly(player, ALLY.get(player.m_20148_()) == ally ? null : ally);
    }

    /**
     * Locks {@code target} as the active enemy target. Returns false, without touching the
     * lock, when the target isn't a valid in-range enemy.
     */
    public static boolean lockEnemy(ServerPlayer player, LivingEntity target) {
        // Clearing (target == null) always succeeds; anything else must be a valid in-range enemy.
        if (target != null
                && (!isLockableEnemy(player, target) || player.m_20280_(target) > LOCK_RANGE * LOCK_RANGE))
            return false;
        setEnemy(player, target);
        return true;
    }

    // ---- Targeting helpers ----

    /** A living, non-ally, non-dead entity that may be locked as an enemy. */
    public static boolean isLockableEnemy(ServerPlayer player, LivingEntity e) {
        if (e == null || e == player || !e.m_6084_() || e.m_213877_() || e.m_5833_())
            return false;
        if (e instanceof ArmorStand)
            return false;
        if (e.m_9236_() != player.m_9236_() || PartyManager.areAllies(player, e))
            return false;
        if (e instanceof Player other) {
            if (other.m_7500_())
                return false;
            // Another player is lockable only when both of these checks pass; any other non-ally
            // living entity is.
            if (player.f_8924_.m_129799_() && player.m_7099_(other))
                return true;
            return false;
        }
        return true;
    }

    /**
     * The nearest visible, lockable enemy whose (slightly inflated) hitbox is crossed by the
     * look ray within lock range. Multipart entities resolve to their parent.
     */
    private static LivingEntity enemyUnderCrosshair(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(LOCK_RANGE));
        // Box swept along the whole look ray to gather candidates.
        AABB sweep = player.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1.0);
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity entity : player.m_9236_().m_6249_(player, sweep, en -> !en.m_5833_() && en.m_6087_())) {
            // A hit on a part locks its parent, while the hit test below still uses the part's own
            // box.
            Entity owner = entity instanceof PartEntity<?> part ? part.getParent() : entity;
            if (!(owner instanceof LivingEntity living) || !isLockableEnemy(player, living))
                continue;
            // Each side of the box grows by LOOK_MARGIN, so the ray may pass up to 0.4 blocks
            // beside the hitbox and still count.
            Optional<Vec3> hit = entity.m_20191_().m_82400_(LOOK_MARGIN).m_82371_(eye, end);
            if (hit.isEmpty())
                continue;
            double d = eye.m_82557_(hit.get());
            // Keeps the nearest hit point; line of sight is only checked for candidates that would
            // win.
            if (!(d >= bestDist) && canSee(player, living)) {
                best = living;
                bestDist = d;
            }
        }
        return best;
    }

    /**
     * Enemies inside a range + view-angle frustum, nearest first, optionally gated by hostility.
     * halfAngleDegrees of 180 disables the angle test.
     */
    private static List<LivingEntity> visibleEnemies(ServerPlayer player, double range, double halfAngleDegrees,
                                                     boolean hostileOnly) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20252_(1.0F);
        // With 75 degrees, cos is about 0.259, so an enemy passes when its direction dotted with
        // the look vector is at least 0.259, a 150-degree cone in all.
        double cos = Math.cos(Math.toRadians(halfAngleDegrees));
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : player.m_9236_().m_45976_(LivingEntity.class,
                player.m_20191_().m_82400_(range))) {
            if (!isLockableEnemy(player, e))
                continue;
            if (player.m_20280_(e) > range * range)
                continue;
            if (hostileOnly && !isHostileTo(player, e))
                continue;
            Vec3 to = e.m_20191_().m_82399_().m_82546_(eye);
            if (halfAngleDegrees < 180.0 && to.m_82541_().m_82526_(look) < cos)
                continue;
            if (!canSee(player, e))
                continue;
            out.add(e);
        }
        // Sorting nearest first gives Tab its cycling order and gives loseEnemy its replacement.
        out.sort(Comparator.comparingDouble(player::m_20280_));
        return out;
    }

    private static boolean isHostileTo(ServerPlayer player, LivingEntity e) {
        return e instanceof Enemy
                || e instanceof Player
                || (e instanceof Mob mob && mob.m_5448_() == player);
    }

    private static void setEnemy(ServerPlayer player, LivingEntity target) {
        // put and remove both return the old value, so an identity match means the lock did not
        // change, and neither packet nor event is sent. Clearing a player with no lock is
        // therefore silent.
        LivingEntity previous = target == null ? ENEMY.remove(player.m_20148_()) : ENEMY.put(player.m_20148_(), target);
        if (previous == target)
            return;
        sync(player);
        MinecraftForge.EVENT_BUS
                .post(new CalnotiaPlayerTargetLockChangedEvent(player, target, false));
    }

    private static void setAlly(ServerPlayer player, LivingEntity ally) {
        LivingEntity previous = ally == null ? ALLY.remove(player.m_20148_()) : ALLY.put(player.m_20148_(), ally);
        if (previous == ally)
            return;
        sync(player);
        MinecraftForge.EVENT_BUS
                .post(new CalnotiaPlayerTargetLockChangedEvent(player, ally, true));
    }

    private static void sync(ServerPlayer player) {
        LivingEntity enemy = ENEMY.get(player.m_20148_());
        LivingEntity ally = ALLY.get(player.m_20148_());
        // The packet always carries both locks, with -1 meaning none, so changing either one
        // resends both.
        CalnotiaRPGNetworkChannel.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketServerToClientSyncLockedTargets(
                        enemy == null ? -1 : enemy.m_19879_(),
                        ally == null ? -1 : ally.m_19879_()));
    }

    /** A lock stays valid while the entity is alive, not removed, in the player's dimension
     * and within lock range. Line of sight is not re-checked. */
    private static boolean isStillValid(ServerPlayer player, LivingEntity e) {
        return e != null
                && e.m_6084_()
                && !e.m_213877_()
                && e.m_9236_() == player.m_9236_()
                && player.m_20280_(e) <= LOCK_RANGE * LOCK_RANGE;
    }

    /** Enemy lost: if it died or was removed, auto-switch to the nearest OTHER visible enemy
     * within 20 blocks, otherwise clear. Allies are never auto-targeted. */
    private static void loseEnemy(ServerPlayer player, LivingEntity lost) {
        // Only a dead or removed target triggers a replacement; a living one that went out of
        // range or changed dimension just clears the lock.
        boolean gone = lost == null || !lost.m_6084_() || lost.m_213877_();
        LivingEntity next = null;
        if (gone) {
            // 180 degrees turns off the angle test, so the replacement can be behind the player,
            // but only within 20 blocks, hostile and in sight.
            for (LivingEntity e : visibleEnemies(player, AUTO_SWITCH_RANGE, 180.0, true)) {
                if (e != lost) {
                    next = e;
                    break;
                }
            }
        }
        setEnemy(player, next);
    }

    // ---- Events ----

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (ENEMY.isEmpty() || event.getEntity().m_9236_().m_5776_())
            return;
        LivingEntity dead = event.getEntity();
        // Only the players locking `dead` need to react.
        List<UUID> owners = null;
        // Owners are collected before acting because loseEnemy rewrites ENEMY, which must not
        // happen while its entry set is being iterated.
        for (Map.Entry<UUID, LivingEntity> en : ENEMY.entrySet()) {
            if (en.getValue() != dead)
                continue;
            if (owners == null)
                owners = new ArrayList<>(2);
            owners.add(en.getKey());
        }
        // Without a server the owning players cannot be looked up, so the locks are left as they
        // are.
        if (owners == null || dead.m_20194_() == null)
            return;
        for (UUID id : owners) {
            ServerPlayer player = dead.m_20194_().m_6846_().m_11259_(id);
            if (player != null)
                loseEnemy(player, dead);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || (ENEMY.isEmpty() && ALLY.isEmpty()))
            return;
        // The counter runs only while some lock exists, so the first check can come up to 10 ticks
        // after a lock is set.
        if (++tickCounter % CHECK_INTERVAL != 0)
            return;
        // Changes are collected first and applied after iterating, since they modify the maps.
        List<Runnable> changes = null;
        Iterator<Map.Entry<UUID, LivingEntity>> enemyIt = ENEMY.entrySet().iterator();
        while (enemyIt.hasNext()) {
            Map.Entry<UUID, LivingEntity> entry = enemyIt.next();
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            // Players no longer on the server lose their entry silently, without a packet or
            // event.
            if (player == null) {
                enemyIt.remove();
                continue;
            }
            LivingEntity e = entry.getValue();
            if (isStillValid(player, e))
                continue;
            if (changes == null)
                changes = new ArrayList<>(2);
            changes.add(() -> loseEnemy(player, e));
        }
        Iterator<Map.Entry<UUID, LivingEntity>> allyIt = ALLY.entrySet().iterator();
        while (allyIt.hasNext()) {
            Map.Entry<UUID, LivingEntity> entry = allyIt.next();
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            if (player == null) {
                allyIt.remove();
                continue;
            }
            LivingEntity e = entry.getValue();
            // An ally lock is dropped when it goes out of range or the two stop being allies.
            if (isStillValid(player, e) && PartyManager.areAllies(player, e))
                continue;
            if (changes == null)
                changes = new ArrayList<>(2);
            changes.add(() -> setAlly(player, null));
        }
        if (changes != null)
            changes.forEach(Runnable::run);
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // No sync or event on logout, since the player has no client left to receive it.
        ENEMY.remove(event.getEntity().m_20148_());
        ALLY.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Clearing sends a packet and an event only if a lock existed.
            setEnemy(player, null);
            setAlly(player, null);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ENEMY.clear(); // entity references must not survive across worlds
        ALLY.clear();
    }
}
